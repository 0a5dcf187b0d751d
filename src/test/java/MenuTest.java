/*
 * Drives the started game through its main menu with simulated key presses, then checks canvas
 * fields, settings and RecordStores. Tests start the MIDlet through GameSteps or
 * toMainMenuWithSaves and move with choose and key, which wait on ready so no press reaches a
 * screen that is still opening. Texts are read through item and title, and records through stores
 * and rsad8. Menu items are identified by text id and screens by number. The emulator and its JAD
 * live for the whole JVM, so tearDown stops the MIDlet and restores WAP-LINK before the next test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

/** The jobs of the main menu, done with a player's keys in the started game. */
public class MenuTest {
    private static final int DOWN = GameSteps.DOWN, FIRE = GameSteps.FIRE;
    private static final int BACK_KEY = GameSteps.SOFT_LEFT, OK_KEY = GameSteps.SOFT_RIGHT;

    @After
    public void tearDown() throws Exception {
        MidletHarness.stop();
        if (GameMidlet.canvas != null) { // ended by notifyDestroyed alone: the host drops it
            MainCanvas.stopThread();
            GameMidlet.canvas = null;
        }
        // Puts WAP-LINK back because a value set or removed by one test would otherwise reach
        // every later test.
        wapLink("localhost:8080/");
    }

    // ---- one test per job ----

    @Test
    public void optionsFlipSoundAndVibration() throws Exception {
        GameSteps.toMainMenu();
        choose(264);
        GameMidlet store = c().gameMidlet;
        // On fresh records both settings read 1; each of the two fires below flips one of them to
        // 0.
        assertArrayEquals(new int[] {1, 1}, new int[] {store.getSetting(1), store.getSetting(2)});
        choose(306);
        choose(307);
        assertArrayEquals(new int[] {0, 0}, new int[] {store.getSetting(1), store.getSetting(2)});
        assertEquals(140, GameSteps.screen());
    }

    @Test
    public void languageReloadsTheStringsAndIsKept() throws Exception {
        GameSteps.toMainMenu();
        choose(264);
        choose(310);
        choose(252); // Deutsch has no sr_de.ini: sr.ini
        GameSteps.waitScreen(244);
        assertEquals("Main menu", title());
        choose(264);
        choose(310);
        choose(251);
        GameSteps.waitScreen(244);
        assertEquals("Menu principal", title());
        // Restarting with the records kept shows the choice was stored: startup goes straight to
        // screen 32.
        MidletHarness.stop();
        MidletHarness.start();
        GameSteps.waitScreen(32); // no language question
        assertEquals("Jouer avec le son ?", title());
    }

    @Test
    public void gameOptionChangeResetsThatModesSave() throws Exception {
        toMainMenuWithSaves();
        toGameOptions();
        choose(273);
        key(BACK_KEY);
        GameSteps.waitScreen(112);
        // Confirming the change should delete only that mode's save, "P", and leave "R".
        key(OK_KEY); // yes
        GameSteps.waitScreen(140);
        ready();
        assertEquals(1, c().gameMidlet.getSetting(5));
        assertFalse(stores().contains("P"));
        assertTrue(stores().contains("R"));
    }

    @Test
    public void resetAllClearsSavesAndBestScores() throws Exception {
        toMainMenuWithSaves();
        assertEquals(322, GameSteps.itemTexts(c())[0]); // Continue
        choose(264);
        choose(271);
        GameSteps.waitScreen(76);
        choose(260);
        GameSteps.waitScreen(244);
        ready();
        assertEquals(263, GameSteps.itemTexts(c())[0]);
        assertFalse(stores().contains("P") || stores().contains("R"));
        // The seed held 5000 at byte 2 of slot 2; the reset is expected to write 2000 there.
        assertEquals(2000, ByteBuffer.wrap(rsad8()[2]).getInt(2));
        assertArrayEquals(new int[] {0, 1}, new int[] {MainCanvas.modeFourBestScore, MainCanvas.modeTwoBestScore});
    }

    @Test
    public void helpShowsTheModesTextThenTheControls() throws Exception {
        GameSteps.toMainMenu();
        key(GameSteps.RIGHT); // mode 4
        // A single RIGHT from the start moves activeMask to 4, the mode whose help text begins
        // with "Cavern".
        assertTrue(MidletHarness.waitFor(() -> MainCanvas.activeMask == 4, 2000));
        choose(265);
        GameSteps.waitScreen(180);
        assertTrue(waitItem(0, "Cavern"));
        key(OK_KEY); // next
        assertTrue(waitItem(0, "Controls"));
        key(BACK_KEY); // previous
        assertTrue(waitItem(0, "Cavern"));
        key(BACK_KEY);
        GameSteps.waitScreen(244);
    }

    @Test
    public void aboutShowsItsText() throws Exception {
        GameSteps.toMainMenu();
        choose(266);
        GameSteps.waitScreen(96);
        assertTrue(waitItem(0, "Program"));
        key(FIRE);
        GameSteps.waitScreen(244);
    }

    @Test
    public void moreGamesOpensTheLinkAndEnds() throws Exception {
        GameSteps.toMainMenu();
        choose(-4000);
        GameSteps.waitScreen(308);
        assertEquals("More games", title()); // from url.dat
        assertEquals(0x204080, centrePixel()); // WapLink1.png
        key(FIRE);
        assertTrue(MidletHarness.waitFor(() -> MidletHarness.destroyed, 5000));
        assertEquals(Arrays.asList("http://localhost:8080/"), MidletHarness.platformRequests);
    }

    @Test
    public void exitSavesTheRecordsAndEnds() throws Exception {
        GameSteps.toMainMenu();
        choose(264);
        choose(307); // vibration off
        key(BACK_KEY);
        GameSteps.waitScreen(244);
        choose(267);
        assertTrue(MidletHarness.waitFor(() -> MidletHarness.destroyed, 5000));
        byte[][] slots = rsad8();
        // Slot lengths and bytes come from rsad8; the fired item cleared setting byte 2 of slot 1.
        assertEquals(2, slots[0].length); // score
        assertEquals(0, slots[1][2]); // settings
        assertEquals(3, slots[2][0]); // saveGame
    }

    // ---- the rules they rest on ----

    @Test
    public void toggleSuffixFollowsItsOwnSetting() throws Exception {
        GameSteps.toMainMenu();
        toGameOptions();
        choose(274);
        // waitItem polls because the item texts are rebuilt in a later frame, not when the key is
        // handled.
        assertTrue(waitItem(1, "River variant: On"));
        assertEquals("Jungle variant: Off", item(0));
        assertEquals("Cavern variant: Off", item(2));
    }

    @Test
    public void confirmScreenOnlyWhenAGameOptionChanged() throws Exception {
        toMainMenuWithSaves();
        toGameOptions();
        choose(274);
        // Firing again restores the old value, so BACK skips the confirm screen 112.
        key(FIRE); // on and off again: unchanged
        key(BACK_KEY);
        GameSteps.waitScreen(140);
        toGameOptions();
        choose(274);
        key(BACK_KEY);
        GameSteps.waitScreen(112);
        // BACK on screen 112 declines, so setting 6 and modeTwoVariant keep their old values and
        // "R" survives.
        key(BACK_KEY); // no: the old value comes back
        GameSteps.waitScreen(140);
        ready();
        assertEquals(0, c().gameMidlet.getSetting(6));
        assertFalse(MainCanvas.modeTwoVariant);
        assertTrue(stores().contains("R"));
    }

    @Test
    public void historyLeadsBackToTheMainMenuAndStopsThere() throws Exception {
        GameSteps.toMainMenu();
        choose(264);
        choose(310);
        GameSteps.waitScreen(128);
        key(BACK_KEY);
        GameSteps.waitScreen(140);
        toGameOptions();
        choose(275);
        key(BACK_KEY);
        GameSteps.waitScreen(112);
        key(OK_KEY);
        GameSteps.waitScreen(140);
        // Screens opened and left, such as 128 and 112, do not stay in the history.
        assertEquals(2, c().menuDepth); // [244, 140]
        key(BACK_KEY);
        GameSteps.waitScreen(244);
        // The main menu comes back with the cursor on the item it was left from, index 1.
        assertArrayEquals(new int[] {1, 1}, new int[] {c().menuDepth, c().cursorIndex}); // on Options again
        key(BACK_KEY); // nothing before the main menu
        key(DOWN);
        assertEquals(244, GameSteps.screen());
    }

    @Test
    public void moreGamesFollowsTheWapLinkProperty() throws Exception {
        wapLink("NO");
        GameSteps.toMainMenu();
        choose(-4000);
        GameSteps.waitScreen(296);
        assertEquals(0x404040, centrePixel()); // NoWapLink1.png
        key(FIRE);
        GameSteps.waitScreen(244);
        MidletHarness.stop();
        wapLink(null);
        GameSteps.toMainMenu();
        for (int i = 0; i < 6; i++) { // the item is hidden and the cursor skips it
            key(DOWN);
            assertNotEquals(-4000, GameSteps.itemTexts(c())[c().cursorIndex]);
        }
    }

    // ---- steps ----

    private static MainCanvas c() {
        return GameMidlet.canvas;
    }

    /** Waits until the shown menu takes keys (no task running, soft keys live). */
    private static void ready() {
        assertTrue("menu not ready", MidletHarness.waitFor(() -> {
            MainCanvas c = c();
            // The state must be 0x20001000 plus the low 12 bits of the screen. For example, screen
            // 244 (0xf4) gives 0x200010f4, the value GameSteps.toMainMenu waits for.
            return c != null && c.canvasState == (0x20001000 | c.currentScreen & 0xfff) && c.softKeysEnabled && c.menuBlock != null;
        }, 15000));
    }

    /** Presses a key on a ready menu and waits until a frame has handled it. */
    private static void key(int code) {
        ready();
        MidletHarness.press(code);
        // A null canvas counts as handled, because exit and More games end the MIDlet on this key.
        assertTrue(MidletHarness.waitFor(() -> c() == null
                || c().pressedKeyMask == 0 && MainCanvas.pendingPressedKeys == 0 && MainCanvas.pendingHeldKeys == 0, 5000));
        // Two more ticks of blinkCounter mean at least one full frame ran after the key was taken.
        final int frame = MainCanvas.blinkCounter;
        MidletHarness.waitFor(() -> MainCanvas.blinkCounter > frame + 1, 1000);
    }

    /** Moves the cursor down onto the item with this text id and fires it. */
    private static void choose(int textId) {
        // The loop stops after 12 presses; the assert below fails if the id was never under the
        // cursor.
        for (int i = 0; i < 12 && GameSteps.itemTexts(c())[c().cursorIndex] != textId; i++) {
            key(DOWN);
        }
        assertEquals(textId, GameSteps.itemTexts(c())[c().cursorIndex]);
        key(FIRE);
    }

    /** (Main menu,) options, game options (screen 52). */
    private static void toGameOptions() {
        // From the main menu, options (264) must be opened first; from screen 140 the item is
        // chosen directly.
        if (GameSteps.screen() == 244) {
            choose(264);
        }
        choose(269);
        GameSteps.waitScreen(52);
    }

    /** The text drawn for item i (its wrapped lines joined). */
    private static String item(int i) {
        ready();
        // textLines is only read once menuTextsStale has cleared. Entry 0 is the title, so item i
        // is entry i + 1.
        MidletHarness.waitFor(() -> !MainCanvas.menuTextsStale, 2000);
        return String.join(" ", MainCanvas.textLines[i + 1]);
    }

    private static boolean waitItem(int i, String start) {
        return MidletHarness.waitFor(() -> item(i).startsWith(start), 3000);
    }

    private static String title() {
        // Called only for its waiting, so that textLines is current.
        item(0);
        return String.join(" ", MainCanvas.textLines[0]);
    }

    private static int centrePixel() {
        int[] rgb = new int[1];
        // Reads one pixel at (120, 149) of the 240x320 shot; the mask drops the alpha byte.
        MidletHarness.screenshot().getRGB(rgb, 0, 1, 120, 149, 1, 1);
        return rgb[0] & 0xffffff;
    }

    private static List<String> stores() {
        String[] names = RecordStore.listRecordStores();
        // A null list, meaning no stores at all, becomes an empty list so contains works.
        return names == null ? Arrays.<String>asList() : Arrays.asList(names);
    }

    /** The slots of RSAD8: score, settings, saveGame. */
    private static byte[][] rsad8() throws Exception {
        // The record holds an int slot count, then for each slot an int length and that many
        // bytes.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameMidlet.readRecord("RSAD8")));
        byte[][] slots = new byte[in.readInt()][];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new byte[in.readInt()];
            in.readFully(slots[i]);
        }
        return slots;
    }

    /** Fresh records with a mode-1 save ("P"), a mode-2 save ("R") and best scores, then the main menu. */
    private static void toMainMenuWithSaves() throws Exception {
        MidletHarness.clearRecordStores();
        seed("P", save(197, 2)); // modeOneLives 2
        seed("R", save(274, 1)); // modeTwoSaveMarker 1
        // Count 3, slots of length 0, 0 and 15, then 15 bytes: 1 + 1 + 4 + 4 + 4 + 1. Totalled
        // with the four ints that is 31 bytes, the size allocated.
        seed("RSAD8", ByteBuffer.allocate(31).putInt(3).putInt(0).putInt(0).putInt(15)
                .put((byte) 3).put((byte) -1).putInt(5000).putInt(7).putInt(9).put((byte) 1).array());
        MidletHarness.start();
        GameSteps.waitScreen(128);
        // One FIRE per screen is enough here because waitScreen has seen each screen built.
        MidletHarness.press(FIRE);
        GameSteps.waitScreen(32);
        MidletHarness.press(FIRE);
        assertTrue(MidletHarness.waitFor(() -> {
            // OK is pressed on every poll, since a key that arrives while a screen opens is
            // dropped.
            MidletHarness.press(OK_KEY);
            return GameSteps.screen() == 244;
        }, 20000));
    }

    /** A version-3 save record of this size whose last int is last. */
    private static byte[] save(int size, int last) {
        byte[] b = new byte[size];
        b[0] = 3;
        // The int sits big-endian in the last four bytes; for size 197 these are bytes 193 to 196.
        ByteBuffer.wrap(b).putInt(size - 4, last);
        return b;
    }

    private static void seed(String name, byte[] b) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        rs.addRecord(b, 0, b.length);
        rs.closeRecordStore();
    }

    /** Sets (or with null removes) WAP-LINK in the JAD of the running harness. */
    private static void wapLink(String value) throws Exception {
        // init creates the emulator if needed, so the reflection below never reads a null field.
        MidletHarness.init();
        Field emulator = MidletHarness.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        // Both fields are private or protected, hence setAccessible. The attributes are changed in
        // place inside the emulator's loaded JAD.
        Attributes a = ((JadProperties) jad.get(emulator.get(null))).getMainAttributes();
        if (value == null) {
            a.remove(new Attributes.Name("WAP-LINK"));
        } else {
            a.putValue("WAP-LINK", value);
        }
    }
}
