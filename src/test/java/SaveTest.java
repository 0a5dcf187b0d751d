/*
 * Drives the game MIDlet through MidletHarness and GameSteps to check pausing, quitting with a
 * save, Continue, and the record stores read at the next start. The upper tests play through the
 * menus by pressing keys until a screen or game state appears, and set MainCanvas statics directly
 * to skip long stretches of play. The lower tests call MainCanvas's private save, load and menu
 * methods by reflection and check the bytes of records "P", "R", "H" and RSAD8 at fixed offsets.
 * Before a restart, tests overwrite the statics, so the checks that follow can only pass if the
 * records are read back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The pause menu, quitting to the main menu with a save, Continue, and what a new start of the
 * MIDlet reads back (records RSAD8, "P", "R", "H"). Mode 2's quit and Continue are in ModeTwoTest.
 */
public class SaveTest {
    /**
     * Key codes are copied from GameSteps so the test steps read short.
     */
    private static final int UP = GameSteps.UP, DOWN = GameSteps.DOWN, LEFT = GameSteps.LEFT, RIGHT = GameSteps.RIGHT,
            FIRE = GameSteps.FIRE, SOFT_LEFT = GameSteps.SOFT_LEFT, SOFT_RIGHT = GameSteps.SOFT_RIGHT;
    /**
     * These are menu text ids as returned by GameSteps.itemTexts. choose() matches the cursor's
     * item against them, so they must agree with the ids the menus build.
     */
    private static final int RESUME = 323, QUIT = 318, SOUND = 306, VIBRATION = 307, RESTART = 282, HELP = 265,
            CONTINUE = 322, NEW_GAME = 263;

    /**
     * Stops the MIDlet after each test. MainCanvas statics are not reset here, so each test sets
     * up what it checks.
     */
    @After
    public void tearDown() {
        MidletHarness.stop();
    }

    // ---- one test per job ----

    @Test
    public void pauseShowsTheProgressBoxAndResumeReturnsToTheSameState() throws Exception {
        newGame(1);
        MidletHarness.keyDown(RIGHT);
        assertTrue(MidletHarness.waitFor(() -> MainCanvas.modeOneScore == 4000, 10000)); // the first treasure
        MidletHarness.keyUp(RIGHT);
        pause();
        // Actor word 3 and the clock are sampled only after the pause menu is up, so both are the
        // values frozen by the pause.
        int x = MainCanvas.modeOneActors[3], clock = MainCanvas.playTimeMillis;
        assertArrayEquals(new int[] {RESUME, QUIT, SOUND, VIBRATION, RESTART, HELP}, GameSteps.itemTexts(c()));
        // A full progress bar row is 167 white pixels from x 37 at y 46. The text rows below only
        // need more than 20 white pixels, enough to show that text is drawn.
        assertTrue("the progress bar", MidletHarness.waitFor(() -> white(37, 46, 167, 1) == 167, 3000));
        assertTrue("the progress text", MidletHarness.waitFor(() -> white(40, 57, 160, MainCanvas.lineHeight) > 20, 3000));
        // The 300 ms sleep would let the clock move if the pause did not stop it.
        Thread.sleep(300);
        assertEquals(clock, MainCanvas.playTimeMillis);
        // Resume must land in game state 0 with the ready message pending again, not straight back
        // in play.
        choose(RESUME, () -> state() == 0);
        assertTrue("get ready again", MainCanvas.readyMessagePending);
        assertEquals(x, MainCanvas.modeOneActors[3]);
        assertEquals(clock, MainCanvas.playTimeMillis);
        assertEquals(4000, MainCanvas.modeOneScore);
        // The clock only moves again after the ready message is dismissed, which is why the clock
        // check follows playOne.
        playOne();
        assertTrue(MidletHarness.waitFor(() -> MainCanvas.playTimeMillis > clock, 2000));
    }

    @Test
    public void pauseMenuTogglesSoundAndVibrationAndOpensTheModesHelp() throws Exception {
        newGame(2);
        pause();
        GameMidlet store = c().gameMidlet;
        // Settings 1 and 2 are the sound and vibration flags. Both read 1 after newGame, and each
        // choice below flips one to 0.
        assertArrayEquals(new int[] {1, 1}, new int[] {store.getSetting(1), store.getSetting(2)});
        choose(SOUND, () -> store.getSetting(1) == 0);
        choose(VIBRATION, () -> store.getSetting(2) == 0);
        // item(3) is the fourth row of the pause menu, the vibration entry. Its text is rebuilt
        // after the toggle.
        assertTrue(MidletHarness.waitFor(() -> "Vibration: Off".equals(item(3)), 3000));
        // HELP opens screen 180, whose first line names the mode. SOFT_LEFT leads back to the
        // pause menu at screen 336.
        choose(HELP, () -> inMenu(180));
        assertTrue(MidletHarness.waitFor(() -> item(0).startsWith("River"), 3000));
        GameSteps.pressUntil(SOFT_LEFT, () -> inMenu(336));
        // In mode 2, resuming lands in state 11 and sets its own ready flag, not state 0 and
        // readyMessagePending as in mode 1.
        choose(RESUME, () -> state() == 11);
        assertTrue("get ready", MainCanvas.modeTwoReadyMessagePending);
    }

    @Test
    public void restartFromThePauseMenuStartsAnewBehindGetReady() throws Exception {
        newGame(2);
        // The test waits until dialogAnim[2] has both its 1 and 4 bits set, the sign that get
        // ready is showing, before it changes the score and lives.
        assertTrue(MidletHarness.waitFor(() -> (MainCanvas.dialogAnim[2] & 5) == 5, 5000));
        MainCanvas.modeTwoScore = 5000;
        MainCanvas.modeTwoLives = 1;
        pause();
        // Either state 10 or 11 ends the choice. The score of 1 and the three lives checked next
        // are what a new river game gives.
        choose(RESTART, () -> state() == 10 || state() == 11);
        assertEquals(1, MainCanvas.modeTwoScore);
        assertEquals(3, MainCanvas.modeTwoLives);
        assertTrue(MidletHarness.waitFor(() -> state() == 11 && (MainCanvas.dialogAnim[2] & 5) == 5, 5000));
        assertEquals("Get ready!", MainCanvas.textLines[0][0]);
    }

    @Test
    public void aQuitJungleGameIsSavedAndContinuedAfterARestart() throws Exception {
        newGame(1);
        MidletHarness.keyDown(RIGHT);
        // Walking right until screen 1 leaves the score at 4000, which the Continue check below
        // expects.
        assertTrue(MidletHarness.waitFor(() -> MainCanvas.modeOneScreen == 1, 10000));
        MidletHarness.keyUp(RIGHT);
        // Lives are set to 1 by hand, so the later check shows that the record, not a new game,
        // supplies the value.
        MainCanvas.modeOneLives = 1;
        // The 200 ms wait lets the game run past the key release before actor word 3 is sampled.
        Thread.sleep(200);
        int x = MainCanvas.modeOneActors[3];
        quit();
        // Quitting writes record P. Waiting for it keeps stop() from cutting the write short.
        assertTrue("saved", MidletHarness.waitFor(() -> GameMidlet.readRecord("P") != null, 3000));
        MidletHarness.stop();
        // The statics are scrambled after stopping, so the values checked after Continue can only
        // come from record P.
        MainCanvas.modeOneScore = 0;
        MainCanvas.modeOneScreen = 9;
        MainCanvas.modeOneLives = -1;
        MainCanvas.modeOneActors = null;
        GameSteps.toMainMenu(false);
        // With a save for the selected mode, Continue is the first item and New game the second.
        assertArrayEquals(new int[] {CONTINUE, NEW_GAME}, Arrays.copyOf(GameSteps.itemTexts(c()), 2));
        choose(NEW_GAME, () -> inMenu(0)); // asks first
        choose(261, () -> inMenu(244)); // no
        // Declining the new-game question returns to the main menu with the save intact, so
        // Continue still loads it.
        choose(CONTINUE, () -> state() == 0);
        assertEquals(4000, MainCanvas.modeOneScore);
        assertEquals(1, MainCanvas.modeOneScreen);
        assertEquals(1, MainCanvas.modeOneLives);
        assertEquals(x, MainCanvas.modeOneActors[3]);
    }

    @Test
    public void aQuitCavernGameIsContinuedAfterARestartAndTheResultsDiscardIt() throws Exception {
        newGame(4);
        // The statics are changed together while holding the canvas's monitor, as every block in
        // these tests that sets game statics does.
        synchronized (c()) {
            MainCanvas.modeFourLives = 2;
            MainCanvas.modeFourScore = 777;
            // actorData[4] gets 8192 in its high 16 bits and 3800 in its low 16 bits. roomOffset
            // is not set but awaited as 16 afterwards.
            MainCanvas.actorData[4] = 8192 << 16 | 3800;
        }
        assertTrue(MidletHarness.waitFor(() -> MainCanvas.roomOffset == 16, 3000));
        quit();
        assertTrue("saved", MidletHarness.waitFor(() -> GameMidlet.readRecord("H") != null, 3000));
        MidletHarness.stop();
        MainCanvas.modeFourLives = -1;
        MainCanvas.modeFourScore = 0;
        MainCanvas.roomOffset = 0;
        // Level 5 before the restart shows that Continue brings back the saved level 0.
        MainCanvas.modeFourLevel = 5;
        GameSteps.toMainMenu(false);
        // The last mode played, 4, is read at start, so the main menu opens with it selected.
        assertEquals(4, MainCanvas.activeMask);
        // Continue lands in state 23. getReadyFour then waits for state 24 with play running.
        choose(CONTINUE, () -> state() == 23);
        assertEquals(2, MainCanvas.modeFourLives);
        assertEquals(777, MainCanvas.modeFourScore);
        assertEquals(16, MainCanvas.roomOffset);
        assertEquals(0, MainCanvas.modeFourLevel);
        getReadyFour();
        // Zero lives with modeFourValues[6] at 100 lead to screens 384 and 352, which the FIRE
        // presses below step through.
        synchronized (c()) {
            MainCanvas.modeFourLives = 0;
            MainCanvas.modeFourValues[6] = 100;
        }
        GameSteps.pressUntil(FIRE, () -> inMenu(384));
        GameSteps.pressUntil(FIRE, () -> inMenu(352));
        GameSteps.pressUntil(SOFT_LEFT, () -> inMenu(244)); // no: the main menu
        // Leaving the results for the main menu deletes record H. With no save left, New game
        // heads the menu.
        assertTrue("the save is gone", MidletHarness.waitFor(() -> GameMidlet.readRecord("H") == null, 3000));
        assertEquals(NEW_GAME, GameSteps.itemTexts(c())[0]);
    }

    @Test
    public void bestScoreLanguageSettingsAndLastModeSurviveANewMidlet() throws Exception {
        newGame(4);
        pause();
        // Vibration is switched off from the pause menu, so the new MIDlet can only see it off if
        // it was stored.
        choose(VIBRATION, () -> c().gameMidlet.getSetting(2) == 0);
        choose(RESUME, () -> state() == 23);
        getReadyFour();
        synchronized (c()) {
            MainCanvas.modeFourLives = 0;
            MainCanvas.modeFourScore = 1234;
            MainCanvas.modeFourValues[6] = 100;
        }
        // Reaching screen 384 has already taken 1234 as the best score.
        GameSteps.pressUntil(FIRE, () -> inMenu(384));
        assertEquals(1234, MainCanvas.modeFourBestScore);
        MidletHarness.stop();
        // The best score, last mode and language are reset before the restart. languageIndex -1 is
        // also what loadGame leaves for a record of another version.
        MainCanvas.modeFourBestScore = 0;
        MainCanvas.activeMask = 1;
        MainCanvas.languageIndex = -1;
        MidletHarness.start();
        GameSteps.waitScreen(32); // the language is known
        GameSteps.toMainMenu(false);
        assertEquals(1234, MainCanvas.modeFourBestScore);
        assertEquals(4, MainCanvas.activeMask);
        assertEquals(0, MainCanvas.languageIndex);
        assertEquals(0, c().gameMidlet.getSetting(2));
    }

    // ---- the rules they rest on ----

    @Test
    public void eachRecordReadsBackAsWrittenAndAnotherVersionGivesDefaults() throws Exception {
        // toMainMenu(true) starts from empty records. Everything below runs while holding the
        // canvas's monitor.
        GameSteps.toMainMenu(true);
        synchronized (c()) {
            // "P": version, 28 ints of modeOneActors, 21 ints ending ... modeOneScore, clock, treasures, modeOneLives
            MainCanvas.modeOneActors = new int[28];
            MainCanvas.modeOneActors[27] = 127;
            MainCanvas.modeOneScore = 4321;
            MainCanvas.modeOneScreen = 7;
            MainCanvas.modeOneLives = 1;
            call("writeModeOneSave");
            byte[] p = GameMidlet.readRecord("P");
            // Record P is 197 bytes: 1 version byte, 28 ints (112 bytes) and 21 ints (84 bytes).
            // The score is int 45 after the version byte (28 + 17), at offset 181, and lives is
            // the last int, at 193.
            assertArrayEquals(new int[] {197, 3, 4321, 1}, new int[] {p.length, p[0], intAt(p, 1 + 45 * 4), intAt(p, 193)});
            MainCanvas.modeOneScore = 0;
            MainCanvas.modeOneScreen = 0;
            MainCanvas.modeOneLives = -1;
            call("loadModeOneSave");
            assertArrayEquals(new int[] {4321, 7, 1, 127}, new int[] {MainCanvas.modeOneScore, MainCanvas.modeOneScreen,
                    MainCanvas.modeOneLives, MainCanvas.modeOneActors[27]});
            // Setting the version byte to 4, unlike the 3 written, makes loading fall back to
            // score 2000, screen 0, lives -1 and no actors.
            p[0] = 4;
            c().gameMidlet.writeRecord("P", p);
            call("loadModeOneSave");
            assertArrayEquals(new int[] {2000, 0, -1}, new int[] {MainCanvas.modeOneScore, MainCanvas.modeOneScreen, MainCanvas.modeOneLives});
            assertNull(MainCanvas.modeOneActors);

            // "R": version, 42 ints of riverBands, 22 ints (score 14th), the checkpointWinding byte, 4 ints ending in modeTwoSaveMarker
            MainCanvas.riverBands = new int[42];
            MainCanvas.riverBands[41] = 41;
            MainCanvas.modeTwoScore = 23450;
            MainCanvas.modeTwoLives = 2;
            MainCanvas.modeTwoSaveMarker = 0;
            call("writeModeTwoSave", true);
            byte[] r = GameMidlet.readRecord("R");
            // Record R is 274 bytes: 1 + 42*4 + 22*4 + 1 + 4*4. The score is int 55 at offset 221,
            // lives is at 266 (third of the last four ints) and the marker at 270.
            assertArrayEquals(new int[] {274, 3, 23450, 2, 0}, new int[] {r.length, r[0], intAt(r, 1 + 55 * 4),
                    intAt(r, 266), intAt(r, 270)});
            MainCanvas.modeTwoScore = 0;
            MainCanvas.modeTwoLives = 0;
            MainCanvas.modeTwoSaveMarker = -1;
            call("loadModeTwoSave");
            assertArrayEquals(new int[] {23450, 2, 0, 41}, new int[] {MainCanvas.modeTwoScore, MainCanvas.modeTwoLives,
                    MainCanvas.modeTwoSaveMarker, MainCanvas.riverBands[41]});
            // Version 2 also gives defaults: three lives and marker -1, which means no river save.
            r[0] = 2;
            c().gameMidlet.writeRecord("R", r);
            call("loadModeTwoSave");
            assertArrayEquals(new int[] {3, -1}, new int[] {MainCanvas.modeTwoLives, MainCanvas.modeTwoSaveMarker});

            // "H": version, 8 ints (lives, level, room, state, ..., score, ...), then length-prefixed
            // actorData, modeFourValues and the three wall rows, then word 15 of each room
            MainCanvas.levelTable = new int[][] {new int[32], new int[48]};
            MainCanvas.modeFourLevel = 1;
            MainCanvas.levelRooms = new int[48];
            MainCanvas.levelRooms[31] = 0x40;
            MainCanvas.actorData = new int[96];
            MainCanvas.actorData[4] = 99;
            MainCanvas.wallRuns = new int[3][12];
            MainCanvas.modeFourLives = 2;
            MainCanvas.roomOffset = 16;
            MainCanvas.modeFourScore = 777;
            call("writeModeFourSave");
            byte[] h = GameMidlet.readRecord("H");
            // The length adds the version byte, 8 header ints, actorData's length word plus its 96
            // ints, 12 ints for modeFourValues with its length, three wall rows of 12 plus a
            // length each, and one word per 16-word room of the 48 in levelRooms. 0x40 at word 31
            // is word 15 of the second room, the next-to-last int.
            assertArrayEquals(new int[] {1 + 8 * 4 + 97 * 4 + 12 * 4 + 3 * 13 * 4 + 3 * 4, 3, 2, 1, 16, 777, 0x40},
                    new int[] {h.length, h[0], intAt(h, 1), intAt(h, 5), intAt(h, 9), intAt(h, 21), intAt(h, h.length - 8)});
            MainCanvas.modeFourLives = -1;
            MainCanvas.modeFourLevel = 0;
            MainCanvas.modeFourScore = 0;
            MainCanvas.actorData[4] = 0;
            call("loadModeFourSave");
            call("applyModeFourSave");
            assertArrayEquals(new int[] {2, 1, 16, 777, 99, 0x40}, new int[] {MainCanvas.modeFourLives, MainCanvas.modeFourLevel,
                    MainCanvas.roomOffset, MainCanvas.modeFourScore, MainCanvas.actorData[4], MainCanvas.levelRooms[31]});
            // A wrong version leaves modeFourLives at -1. buildMenuItems reads that as no cavern
            // save, as the case table further down shows.
            h[0] = 2;
            c().gameMidlet.writeRecord("H", h);
            call("loadModeFourSave");
            assertEquals(-1, MainCanvas.modeFourLives);

            // RSAD8 slot 2: version, language, best scores of modes 1, 4 and 2, last mode
            MainCanvas.modeFourBestScore = 1234;
            MainCanvas.activeMask = 4;
            call("saveGame");
            byte[] g = c().gameMidlet.getRecord(0);
            // RSAD8 is 15 bytes: version, language byte, three 4-byte best scores at offsets 2, 6
            // and 10, then the last mode at 14.
            assertArrayEquals(new int[] {15, 3, 0, 2000, 1234, 1, 4}, new int[] {g.length, g[0], g[1], intAt(g, 2),
                    intAt(g, 6), intAt(g, 10), g[14]});
            // Version 1 makes loadGame reset the best score, last mode and language to 0, 1 and
            // -1.
            g[0] = 1;
            c().gameMidlet.setRecord(0, g, false);
            call("loadGame");
            assertArrayEquals(new int[] {0, 1, -1}, new int[] {MainCanvas.modeFourBestScore, MainCanvas.activeMask, MainCanvas.languageIndex});
        }
    }

    @Test
    public void resumeInTheRiverCheckpointShowsItsMessageAgain() throws Exception {
        newGame(2);
        MainCanvas.bridgeCount = 19;
        MainCanvas.sectionRow = 31; // the next row is the twentieth bridge
        MainCanvas.invincibleCheat = true; // nothing on the way can end the test
        MidletHarness.keyDown(UP);
        assertTrue(MidletHarness.waitFor(() -> state() == 14, 10000));
        MidletHarness.keyUp(UP);
        pause();
        // The pause menu writes its items into textLines, row 1 included. Resuming in state 14
        // must put the checkpoint text back there.
        choose(RESUME, () -> state() == 14);
        assertEquals("Checkpoint!", MainCanvas.textLines[1][0]);
    }

    @Test
    public void continueIsOfferedOnlyForTheChosenModesSave() throws Exception {
        GameSteps.toMainMenu(true);
        // activeMask, modeOneLives (mode 1), modeTwoSaveMarker (mode 2), modeFourLives (mode 4), save shown
        int[][] cases = {{1, 2, -1, -1, 1}, {1, -1, 0, 3, 0}, {2, -1, 0, -1, 1}, {2, 2, -1, 3, 0}, {4, -1, -1, 3, 1},
            {4, 2, 0, -1, 0}};
        synchronized (c()) {
            // Each case sets the selected mode and the three save markers, then builds main menu
            // 244. Item 4 is Continue only when the selected mode's own marker shows a save. For
            // example, {2, -1, 0, -1, 1} shows it with modeTwoSaveMarker 0, while {2, 2, -1, 3, 0}
            // hides it even though modes 1 and 4 have saves.
            for (int[] k : cases) {
                MainCanvas.activeMask = (byte) k[0];
                MainCanvas.modeOneLives = k[1];
                MainCanvas.modeTwoSaveMarker = k[2];
                MainCanvas.modeFourLives = k[3];
                int[] menu = (int[]) call("buildMenuItems", 244);
                assertEquals(Arrays.toString(k), k[4] == 1, menu[4] == CONTINUE);
            }
        }
    }

    @Test
    public void loadStageFiveDeletesTheStoresOfActiveModesWithAnEmptySlot() throws Exception {
        GameSteps.toMainMenu(true);
        for (String name : new String[] {"P", "R", "H"}) {
            // Each store holds only a version byte. What counts is whether loadStage deletes it.
            c().gameMidlet.writeRecord(name, new byte[] {3});
        }
        synchronized (c()) {
            MainCanvas.modeOneLives = 2;
            MainCanvas.modeTwoSaveMarker = -1;
            MainCanvas.modeFourLives = 3;
            MainCanvas.activeMask = 7;
            // With all three modes active, loadStage(5) deletes only R, because modeTwoSaveMarker
            // -1 marks mode 2 empty. activeMask then drops to 1.
            MainCanvas.pendingSaveMask = -1;
            MainCanvas.purgeEmptySaves = true;
            call("loadStage", 5);
            assertEquals("[H, P]", stores());
            assertEquals("all modes fall back to mode 1", 1, MainCanvas.activeMask);
            MainCanvas.modeFourLives = -1;
            MainCanvas.modeOneLives = -1;
            MainCanvas.activeMask = 4;
            // Only mode 4 is active, and its store H goes. P stays although modeOneLives is -1,
            // and activeMask afterwards reads 2, the value given to pendingSaveMask.
            MainCanvas.pendingSaveMask = 2;
            MainCanvas.purgeEmptySaves = true;
            call("loadStage", 5);
            assertEquals("an inactive mode keeps its store", "[P]", stores());
            assertEquals(2, MainCanvas.activeMask);
            // a finished Jungle game (modeOneLives -2): its results lead to the main menu without the save
            MainCanvas.activeMask = 1;
            MainCanvas.modeOneLives = -2;
            // The store check waits outside the lock, for up to 5 seconds, until no one-letter
            // store is left.
            call("runCommand", 0x40000011);
        }
        assertTrue(MidletHarness.waitFor(() -> "[]".equals(stores()), 5000));
        assertEquals(NEW_GAME, GameSteps.itemTexts(c())[0]);
    }

    // ---- steps ----

    private static MainCanvas c() {
        return GameMidlet.canvas;
    }

    /** The game state (low 12 bits) while a game is shown, else -1. */
    private static int state() {
        int flags = c().canvasState;
        // Both the top nibble and bits 12-15 must be 2 for a game to count as shown. For example,
        // 0x2000200B gives state 11, while 0x1000200B gives -1.
        return (flags & 0xf000f000) == 0x20002000 ? flags & 0xfff : -1;
    }

    private static boolean inMenu(int screen) {
        // A menu counts as shown only when currentScreen matches, bits 12-15 are 1 and menuBlock
        // is built, so a screen that is still loading does not pass.
        return c().currentScreen == screen && (c().canvasState & 0xf000) == 0x1000 && c().menuBlock != null;
    }

    /** Moves the cursor onto the item with this text id, then fires until then holds. */
    private static void choose(int textId, BooleanSupplier then) {
        // At most 12 DOWN presses are made. Each waits until the cursor really moves, so a press
        // lost between frames is retried rather than counted.
        for (int i = 0; i < 12 && GameSteps.itemTexts(c())[c().cursorIndex] != textId; i++) {
            final int at = c().cursorIndex;
            GameSteps.pressUntil(DOWN, () -> c().cursorIndex != at);
        }
        assertEquals(textId, GameSteps.itemTexts(c())[c().cursorIndex]);
        final int screen = c().currentScreen;
        // FIRE repeats until the target holds or the menu is left. The final wait then allows 15 s
        // and reports the canvas state in hex on failure.
        GameSteps.pressUntil(FIRE, () -> then.getAsBoolean() || !inMenu(screen));
        assertTrue("item " + textId + " at " + Integer.toHexString(c().canvasState), MidletHarness.waitFor(then, 15000));
    }

    /** Fresh records, the main menu, the game of this mask, New game: in play behind "get ready". */
    private static void newGame(int mask) throws Exception {
        GameSteps.toMainMenu(true);
        GameSteps.pressUntil(mask == 4 ? RIGHT : LEFT, () -> MainCanvas.activeMask == mask);
        // state() turns non-negative once a game of any mode is shown.
        GameSteps.pressUntil(FIRE, () -> state() >= 0);
        if (mask == 1) {
            playOne();
        } else if (mask == 2) {
            assertTrue(MidletHarness.waitFor(() -> state() == 11, 15000));
        } else {
            assertTrue(MidletHarness.waitFor(() -> state() == 22, 15000)); // level select
            // Mode 4 play runs in state 24, which getReadyFour also waits for.
            GameSteps.pressUntil(FIRE, () -> state() == 24);
            getReadyFour();
        }
    }

    /** Mode 1: a held key that does nothing there ends "get ready". */
    private static void playOne() {
        MidletHarness.keyDown(DOWN);
        assertTrue(MidletHarness.waitFor(() -> !MainCanvas.readyMessagePending, 10000));
        MidletHarness.keyUp(DOWN);
    }

    /** Mode 4: the hero comes down, "get ready" shows, a held key starts play. */
    private static void getReadyFour() {
        assertTrue(MidletHarness.waitFor(() -> (MainCanvas.dialogAnim[2] & 5) == 5, 5000));
        MidletHarness.keyDown(48);
        // Key 48 stays held until state 24 is reached with bit 64 of actorData[0] clear, so play
        // is under way when the caller continues.
        assertTrue(MidletHarness.waitFor(() -> state() == 24 && (MainCanvas.actorData[0] & 64) == 0, 5000));
        MidletHarness.keyUp(48);
    }

    private static void pause() {
        // SOFT_LEFT is pressed until the pause menu, screen 336, is built.
        GameSteps.pressUntil(SOFT_LEFT, () -> inMenu(336));
    }

    /** Pause, Quit game, yes: the main menu. */
    private static void quit() {
        pause();
        // Quitting asks on screen 368. SOFT_RIGHT answers it, and the main menu at 244 follows.
        choose(QUIT, () -> inMenu(368));
        GameSteps.pressUntil(SOFT_RIGHT, () -> inMenu(244));
    }

    /** The text drawn for item i of the shown menu. */
    private static String item(int i) {
        // The result of this 2 s wait is ignored. On a timeout, the current lines are read anyway.
        MidletHarness.waitFor(() -> !MainCanvas.menuTextsStale, 2000);
        // Row 0 of textLines is not a menu item, so item i is row i + 1. An unset row gives an
        // empty string.
        String[] lines = MainCanvas.textLines[i + 1];
        return lines == null ? "" : String.join(" ", lines);
    }

    /** White pixels in this rectangle of the screen. */
    private static int white(int x, int y, int w, int h) {
        Image img = MidletHarness.screenshot();
        int[] px = new int[w * h];
        // getRGB fills px row by row with w as the scan length. Only the low 24 bits are compared,
        // so alpha does not matter.
        img.getRGB(px, 0, w, x, y, w, h);
        int n = 0;
        for (int p : px) {
            n += (p & 0xffffff) == 0xffffff ? 1 : 0;
        }
        return n;
    }

    private static Object call(String name, Object... args) throws Exception {
        // A method is matched on its name and argument count only. Method.invoke unboxes Integer
        // and Boolean arguments for primitive parameters, and NoSuchMethodException follows when
        // nothing matches.
        for (Method m : MainCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(c(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static int intAt(byte[] b, int at) {
        // Reads 4 big-endian bytes, ByteBuffer's default order, at a byte offset.
        return ByteBuffer.wrap(b).getInt(at);
    }

    private static String stores() {
        // listRecordStores gives null when no store exists. Only one-letter names are kept, which
        // leaves out RSAD8, and sorting gives a stable string such as [H, P].
        String[] names = RecordStore.listRecordStores();
        names = names == null ? new String[0] : names;
        Arrays.sort(names);
        return Arrays.toString(Arrays.stream(names).filter(n -> n.length() == 1).toArray());
    }
}
