/*
 * Runs the MIDlet through MidletHarness and checks how MainCanvas uses its pool of media players,
 * the vibration setting, and pauseApp and startApp. Tests reach a screen by pressing keys until
 * the canvas state changes (act), then require that state to hold for 200 ms (ready). They read
 * the private players and playerIds arrays by reflection to see which slot plays which sound id.
 * One test wraps the emulator's Device in a proxy that records vibrate calls and puts the real
 * device back afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Music, jingles, vibration and the phone's interruptions. */
public class SoundTest {
    // Canvas states (low bits of canvasState, outside loading): 0x1000 | menu screen, 0x2000 | game state.
    private static final int MAIN_MENU = 0x1000 | 244, OPTIONS = 0x1000 | 140, PAUSE = 0x1000 | 336,
            QUIT = 0x1000 | 368, JUNGLE = 0x2000, RIVER = 0x2000 | 10;

    @Before
    public void freshStatics() {
        // A phone starts every run in a new VM; here the statics of the last test survive.
        MainCanvas.currentTrack = 0;
    }

    @After
    public void tearDown() {
        MidletHarness.stop();
    }

    @Test
    public void aTrackStartsAPlayerOnlyWhileSoundIsOn() throws Exception {
        toMainMenu(false);
        // With sound refused at the prompt, track 233 is still made the current track, but no
        // player starts and no slot takes its id.
        assertTrue(MidletHarness.waitFor(() -> MainCanvas.currentTrack == 233, 3000));
        Thread.sleep(200);
        assertNull(playing());
        assertEquals(-1, slotOf(233));

        // Once sound is on and the main menu is back, that same track starts in the slot whose id
        // is 233.
        toggleOption(0, () -> GameMidlet.canvas.gameMidlet.musicOn); // Sound: On
        act(GameSteps.SOFT_LEFT, OPTIONS);
        ready(MAIN_MENU);
        assertTrue(MidletHarness.waitFor(() -> playing() != null, 3000));
        assertEquals(233, ids()[slotOf(playing())]);
    }

    @Test
    public void turningSoundOffStopsThePlayingPlayer() throws Exception {
        toMainMenu(true);
        assertTrue(MidletHarness.waitFor(() -> playing() != null, 3000));
        Player menu = playing();
        // Switching sound off closes the started player at once, before Options is left, and
        // nothing starts again on the main menu.
        toggleOption(0, () -> !GameMidlet.canvas.gameMidlet.musicOn); // Sound: Off
        assertEquals(Player.CLOSED, menu.getState());
        assertNull(playing());
        act(GameSteps.SOFT_LEFT, OPTIONS);
        ready(MAIN_MENU);
        Thread.sleep(300);
        assertNull(playing());
    }

    @Test
    public void vibrationFollowsItsSetting() throws Exception {
        MidletHarness.init();
        final Device device = DeviceFactory.getDevice();
        final List<Integer> vibrations = new CopyOnWriteArrayList<Integer>();
        // Each Device call is passed on to the real device, and only vibrate's argument is
        // recorded. A copy-on-write list lets entries be added from whatever thread calls vibrate
        // while the test thread reads.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, (proxy, m, args) -> {
                    if (m.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    return m.invoke(device, args);
                }));
        try {
            toMainMenu(true);
            // RIGHT selects mode 4 and a second RIGHT selects mode 2. ready between them lets the
            // menu settle before the next press.
            GameSteps.pressUntil(GameSteps.RIGHT, () -> MainCanvas.activeMask == 4);
            ready(MAIN_MENU);
            GameSteps.pressUntil(GameSteps.RIGHT, () -> MainCanvas.activeMask == 2);
            ready(MAIN_MENU);
            act(GameSteps.FIRE, MAIN_MENU); // River: New game
            ready(RIVER);
            assertTrue("no hit", playUntil(() -> MainCanvas.playerCrashed, 40000));
            // A crash with vibration on gives a vibrate call of 300.
            assertTrue(MidletHarness.waitFor(() -> vibrations.contains(300), 1000));

            pause();
            assertEquals(307, GameSteps.itemTexts(GameMidlet.canvas)[3]);
            // Item 3 of the pause menu is text 307, the vibration entry. Switching it off must
            // silence the next crash.
            toggleOption(3, () -> !GameMidlet.canvas.gameMidlet.vibrationOn); // Vibration: Off
            GameSteps.pressUntil(GameSteps.UP, () -> GameMidlet.canvas.cursorIndex == 0);
            act(GameSteps.FIRE, PAUSE); // Resume
            // Waiting for playerCrashed to clear first makes the next crash a new one.
            assertTrue(playUntil(() -> !MainCanvas.playerCrashed, 20000));
            vibrations.clear();
            assertTrue("no second hit", playUntil(() -> MainCanvas.playerCrashed, 40000));
            Thread.sleep(300);
            // The sleep gives a late vibrate call time to arrive before the list is checked.
            assertTrue(vibrations.toString(), vibrations.isEmpty());
        } finally {
            // The real device is restored even when an assertion fails, so later tests see no
            // proxy.
            DeviceFactory.setDevice(device);
        }
    }

    @Test
    public void pauseAppThenStartAppResumesTheGame() throws Exception {
        toMainMenu(true);
        act(GameSteps.FIRE, MAIN_MENU); // Jungle: New game
        ready(JUNGLE);
        final MainCanvas c = GameMidlet.canvas;
        assertTrue(MidletHarness.waitFor(() -> playing() != null, 3000));
        Player music = playing();
        assertEquals(235, ids()[slotOf(music)]);
        Thread loop = GameMidlet.gameThread;
        MIDletAccess access = MIDletBridge.getMIDletAccess(MidletHarness.midlet());

        // pauseApp must end the loop thread within 2 s, close the music and stop painting.
        // paintCount staying the same for 300 ms shows that no repaint happened.
        access.pauseApp();
        loop.join(2000);
        assertFalse(loop.isAlive());
        assertEquals(Player.CLOSED, music.getState());
        long painted = c.paintCount;
        Thread.sleep(300);
        assertEquals(painted, c.paintCount);

        // startApp keeps the same canvas but starts a new loop thread, and the game comes back
        // behind the pause menu rather than in play.
        access.startApp();
        ready(PAUSE); // the game comes back behind its pause menu
        assertSame(c, GameMidlet.canvas);
        assertNotSame(loop, GameMidlet.gameThread);
        assertTrue(c.paintCount > painted);
        act(GameSteps.FIRE, PAUSE); // Resume
        ready(JUNGLE);
        assertEquals(1, MainCanvas.activeMask);
        assertTrue(MidletHarness.waitFor(() -> playing() != null && ids()[slotOf(playing())] == 235, 3000));
    }

    @Test
    public void playerSlotsAreReusedReleasedOrNotTaken() throws Exception {
        toMainMenu(true);
        assertTrue(MidletHarness.waitFor(() -> playing() != null, 3000));
        final Player menu = playing();
        // The menu sound takes slot 0. When the game music takes slot 1, the menu player is closed
        // and its Player reference cleared, while its id stays.
        assertEquals(0, slotOf(menu));
        act(GameSteps.FIRE, MAIN_MENU); // Jungle: New game
        ready(JUNGLE);
        assertTrue(MidletHarness.waitFor(() -> playing() != null, 3000));
        assertEquals(1, slotOf(playing()));
        assertEquals(Player.CLOSED, menu.getState());
        assertNull(players()[0]);
        assertEquals(233, ids()[0]); // a closed slot keeps its sound for the next start

        pause();
        GameSteps.pressUntil(GameSteps.DOWN, () -> GameMidlet.canvas.cursorIndex == 1);
        act(GameSteps.FIRE, PAUSE); // Quit game
        ready(QUIT);
        act(GameSteps.SOFT_RIGHT, QUIT); // yes
        ready(MAIN_MENU);
        assertTrue(MidletHarness.waitFor(() -> playing() != null, 3000));
        // Back on the main menu, the menu track reuses slot 0 with a new Player, and slot 1 is
        // freed.
        assertEquals(0, slotOf(playing()));
        assertNotSame(menu, playing());
        assertNull(players()[1]);

        // A missing sound takes no slot; it only stops the sound before it.
        Method queue = MainCanvas.class.getDeclaredMethod("queueSound", int.class, int.class, int.class,
                boolean.class);
        queue.setAccessible(true);
        queue.invoke(GameMidlet.canvas, 0, 250, 1, false);
        assertNull(playing());
        assertEquals(-1, slotOf(250));
        // Volume 0 (setting 4) keeps a track silent.
        GameMidlet.canvas.gameMidlet.setSetting(4, 0);
        act(GameSteps.FIRE, MAIN_MENU); // Continue
        ready(JUNGLE);
        // currentTrack still changes to the game track, although volume 0 keeps any player from
        // starting.
        assertEquals(235, MainCanvas.currentTrack);
        Thread.sleep(300);
        assertNull(playing());
    }

    @Test
    public void playerUpdateReleasesAOneShotAtItsEndButKeepsALoop() throws Exception {
        toMainMenu(true);
        assertTrue(MidletHarness.waitFor(() -> playing() != null, 3000));
        Player menu = playing(); // 233 plays once
        MainCanvas c = GameMidlet.canvas;
        // Calling playerUpdate directly stands in for the media ending, without waiting for the
        // sound.
        c.playerUpdate(menu, PlayerListener.END_OF_MEDIA, null);
        assertEquals(Player.CLOSED, menu.getState());
        assertNull(players()[0]);

        act(GameSteps.FIRE, MAIN_MENU); // Jungle: New game, 235 loops
        ready(JUNGLE);
        assertTrue(MidletHarness.waitFor(() -> playing() != null, 3000));
        Player music = playing();
        // END_OF_MEDIA on a looping track keeps its player. Only STOPPED for the player in the
        // pool closes it and frees its slot.
        c.playerUpdate(music, PlayerListener.END_OF_MEDIA, null);
        c.playerUpdate(menu, PlayerListener.STOPPED, null); // no longer in the pool: ignored
        assertSame(music, playing());
        c.playerUpdate(music, PlayerListener.STOPPED, null);
        assertEquals(Player.CLOSED, music.getState());
        assertEquals(-1, slotOf(music));
    }

    // ---- steps ----

    /** Fresh records: language (first), the sound prompt answered, title, main menu. */
    private static void toMainMenu(boolean sound) throws Exception {
        // With cleared stores, the language screen 128 comes first, then the sound prompt at 32,
        // where item 1 refuses sound.
        MidletHarness.clearRecordStores();
        MidletHarness.start();
        ready(0x1000 | 128);
        act(GameSteps.FIRE, 0x1000 | 128);
        ready(0x1000 | 32);
        if (!sound) {
            GameSteps.pressUntil(GameSteps.DOWN, () -> GameMidlet.canvas.cursorIndex == 1);
        }
        act(GameSteps.FIRE, 0x1000 | 32);
        ready(4); // title
        act(GameSteps.SOFT_RIGHT, 4);
        ready(MAIN_MENU);
    }

    /** On Options (from the main menu) or the pause menu, selects item until on holds. */
    private static void toggleOption(int item, BooleanSupplier on) {
        // From the main menu, item 1 opens Options. On the pause menu, the item list is used as it
        // stands.
        if (state() == MAIN_MENU) {
            GameSteps.pressUntil(GameSteps.DOWN, () -> GameMidlet.canvas.cursorIndex == 1);
            act(GameSteps.FIRE, MAIN_MENU);
            ready(OPTIONS);
        }
        int menu = state();
        GameSteps.pressUntil(GameSteps.DOWN, () -> GameMidlet.canvas.cursorIndex == item);
        // FIRE repeats until the option holds, then ready waits for the same menu to settle.
        GameSteps.pressUntil(GameSteps.FIRE, on);
        ready(menu);
    }

    /** Opens the pause menu from a game. */
    private static void pause() {
        GameSteps.pressUntil(GameSteps.SOFT_LEFT, () -> (GameMidlet.canvas.canvasState & 0xffff) == PAUSE);
        ready(PAUSE);
    }

    /** Lets the game run (holding fire through "Get ready!") until condition holds. */
    private static boolean playUntil(BooleanSupplier condition, long ms) {
        return MidletHarness.waitFor(() -> {
            // While the river's get-ready message is up, FIRE is held for 300 ms, since a waitFor
            // on false only sleeps. The key is then released and the condition checked on the next
            // poll.
            if (MainCanvas.modeTwoReadyMessagePending) {
                MidletHarness.keyDown(GameSteps.FIRE);
                MidletHarness.waitFor(() -> false, 300);
                MidletHarness.keyUp(GameSteps.FIRE);
            }
            return condition.getAsBoolean();
        }, ms);
    }

    /** Presses the key until the canvas leaves state (a key can come before the frame that reads it). */
    private static void act(int code, final int from) {
        GameSteps.pressUntil(code, () -> state() != from);
    }

    /** Waits until the canvas has run state for 200 ms (a state can be a step before a load). */
    private static void ready(final int state) {
        // since holds when the state was first seen and goes back to 0 whenever it is left, so the
        // state must last 200 ms unbroken within 15 s.
        final long[] since = {0};
        assertTrue("state " + Integer.toHexString(state) + " not reached, at "
                + Integer.toHexString(GameMidlet.canvas.canvasState), MidletHarness.waitFor(() -> {
                    if (state() != state) {
                        since[0] = 0;
                    } else if (since[0] == 0) {
                        since[0] = System.currentTimeMillis();
                    }
                    return since[0] != 0 && System.currentTimeMillis() - since[0] >= 200;
                }, 15000));
    }

    /** The canvas state, or -1 while it loads. */
    private static int state() {
        MainCanvas c = GameMidlet.canvas;
        // A null canvas or a top nibble of 1 counts as loading. Otherwise the low 16 bits carry
        // both the kind (0x1000 menu, 0x2000 game) and the screen or state.
        return c == null || (c.canvasState & 0xf0000000) == 0x10000000 ? -1 : c.canvasState & 0xffff;
    }

    // ---- the canvas's player pool ----

    private static Object pool(String name) {
        try {
            // A missing field fails the test with an AssertionError instead of a checked
            // exception.
            Field f = MainCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(GameMidlet.canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Player[] players() {
        return (Player[]) pool("players");
    }

    private static short[] ids() {
        return (short[]) pool("playerIds");
    }

    /** The started player of the pool, or null. */
    private static Player playing() {
        for (Player p : players()) {
            // Returns the first started player in slot order.
            if (p != null && p.getState() == Player.STARTED) {
                return p;
            }
        }
        return null;
    }

    private static int slotOf(Player p) {
        Player[] all = players();
        for (int i = 0; i < all.length; i++) {
            // The null check keeps slotOf(null) from matching an empty slot, so it gives -1.
            if (all[i] != null && all[i] == p) {
                return i;
            }
        }
        return -1;
    }

    private static int slotOf(int soundId) {
        short[] all = ids();
        for (int i = 0; i < all.length; i++) {
            // Ids stay in a slot after its player closes, so this also finds a slot that once
            // played the sound.
            if (all[i] == soundId) {
                return i;
            }
        }
        return -1;
    }
}
