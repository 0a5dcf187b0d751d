/*
 * Plays the Jungle mode end to end through MidletHarness. Each test starts a game from the main
 * menu, then holds or presses keys and waits on the static game fields of MainCanvas. Some tests
 * write those fields first, under the canvas lock, to set up a scene such as a screen, a position,
 * a score or a timer. newGame, startFromMenu and play bring the game to live play. enter and put
 * move the player. px, y and anim read the packed actor words. tearDown stops the harness after
 * every test, so each test begins from a fresh start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/**
 * Mode 1 (Jungle, activeMask 1) played from the main menu. Screens of the shipped room table
 * (object 26): 0 treasure 1, 1 ladder and a rolling log, 2 tar pit with vine, 3 ladder, side holes
 * and a tunnel wall on the right, 4 fire, 5 shifting pit, 6 crocodiles, 7 ladder and snake,
 * 8 treasure 2; the tunnel under screens without a ladder holds the scorpion.
 */
public class ModeOneTest {
    /**
     * SURFACE and TUNNEL are the two floor values that put writes into the low half of actor word
     * 3 and that y() reads back.
     */
    private static final int RIGHT = GameSteps.RIGHT, LEFT = GameSteps.LEFT, UP = GameSteps.UP, DOWN = GameSteps.DOWN,
            FIRE = GameSteps.FIRE, SURFACE = 35746, TUNNEL = 64452;

    @After
    public void tearDown() {
        MidletHarness.stop();
    }

    @Test
    public void newGameShowsGetReady() throws Exception {
        newGame();
        // Bits 1 and 4 of dialogAnim[2] both set means the get-ready dialog is up.
        assertTrue(MidletHarness.waitFor(() -> (MainCanvas.dialogAnim[2] & 5) == 5, 5000));
        assertEquals(text(351), MainCanvas.textLines[0][0]);
        int at = MainCanvas.modeOneActors[3];
        // The actor word must stay unchanged for 300 ms, which shows the player is frozen while
        // the message is pending.
        Thread.sleep(300);
        assertEquals(at, MainCanvas.modeOneActors[3]);
        // Lives read -1 until play begins and 2 after it, so play() is what starts the first
        // attempt.
        assertEquals(-1, MainCanvas.modeOneLives);
        play();
        assertEquals(2, MainCanvas.modeOneLives);
        assertEquals(0, MainCanvas.dialogAnim[2]);
    }

    @Test
    public void heldKeyMovesThePlayer() throws Exception {
        newGame();
        play();
        final int start = px();
        // The key is held until the player is more than 30 pixels on and anim() reads 0. The later
        // wait for anim 4 checks the value once the key is released.
        assertTrue(hold(RIGHT, () -> px() > start + 30 && anim() == 0));
        assertTrue(MidletHarness.waitFor(() -> anim() == 4, 1000));
        int stop = px();
        Thread.sleep(200);
        assertEquals(stop, px());
        assertTrue(hold(LEFT, () -> px() < stop - 10 && (MainCanvas.modeOneActors[0] & 2) != 0));
    }

    @Test
    public void leavingTheScreenEdgeChangesTheScreen() throws Exception {
        newGame();
        play();
        assertEquals(1, MainCanvas.modeOneActors[8]);
        // Screen numbers wrap: walking off the left edge of screen 0 lands on screen 254, with the
        // player placed at the right edge.
        assertTrue(hold(LEFT, () -> MainCanvas.modeOneScreen == 254));
        assertTrue(px() > 220);
        assertEquals(6, MainCanvas.modeOneActors[8]);
        assertEquals(1, MainCanvas.modeOneActors[7] & 1);
    }

    @Test
    public void hazardCostsAnAttempt() throws Exception {
        newGame();
        play();
        enter(4, false);
        assertEquals(5, MainCanvas.modeOneActors[8]);
        // respawnDelay rises above zero when a hazard hits. While it runs, bit 0 of actor word 0
        // stays clear, and it comes back set after the respawn.
        assertTrue(hold(RIGHT, () -> MainCanvas.respawnDelay > 0));
        assertEquals(0, MainCanvas.modeOneActors[0] & 1);
        assertTrue(MidletHarness.waitFor(() -> MainCanvas.modeOneLives == 1 && (MainCanvas.modeOneActors[0] & 1) != 0, 3000));
        // The respawn is on the same screen at x 18, one life fewer, and the player ends on the
        // surface floor.
        assertEquals(18, px());
        assertEquals(4, MainCanvas.modeOneScreen);
        assertTrue(MidletHarness.waitFor(() -> y() == SURFACE, 1000));
    }

    @Test
    public void treasureAddsItsPoints() throws Exception {
        newGame();
        play();
        // The score starts at 2000, so the first change on screen 0 is the treasure pickup. That
        // pickup gives +2000 and clears bit 0 of treasuresLeftMask.
        assertTrue(hold(RIGHT, () -> MainCanvas.modeOneScore != 2000));
        assertEquals(4000, MainCanvas.modeOneScore);
        assertEquals(~1, MainCanvas.treasuresLeftMask);
        assertEquals(0, MainCanvas.modeOneActors[7] & 1);
        enter(8, false);
        // Treasure 2 on screen 8 adds 3000 (4000 to 7000). Coming back to screen 0 leaves actor
        // word 7's bit 0 clear, so a taken treasure stays gone.
        assertTrue(hold(RIGHT, () -> MainCanvas.modeOneScore != 4000));
        assertEquals(7000, MainCanvas.modeOneScore);
        enter(0, false);
        assertEquals(0, MainCanvas.modeOneActors[7] & 1);
    }

    @Test
    public void clockRunsOnlyWhileThePlayerIsUp() throws Exception {
        newGame();
        Thread.sleep(400);
        assertEquals(0, MainCanvas.playTimeMillis);
        play();
        assertTrue(MidletHarness.waitFor(() -> MainCanvas.playTimeMillis >= 1000, 3000));
        enter(4, false);
        assertTrue(hold(RIGHT, () -> MainCanvas.respawnDelay > 0));
        // playTimeMillis must not move while the respawn delay runs.
        int down = MainCanvas.playTimeMillis;
        Thread.sleep(300);
        assertEquals(down, MainCanvas.playTimeMillis);
    }

    @Test
    public void gameOverReachesTheResults() throws Exception {
        newGame();
        play();
        // The game thread reads these fields, so the writes happen under the canvas lock. With no
        // lives left, the fire on screen 4 ends the game.
        synchronized (GameMidlet.canvas) {
            MainCanvas.modeOneLives = 0;
            MainCanvas.modeOneScore = 4000;
        }
        enter(4, false);
        // Canvas state 0x20002001 is the game-over state and 0x20002002 is the ending. Both are
        // reached only by holding RIGHT into the hazard or treasure.
        assertTrue(hold(RIGHT, () -> GameMidlet.canvas.canvasState == 0x20002001));
        assertTrue(MidletHarness.waitFor(() -> (MainCanvas.dialogAnim[2] & 5) == 5, 5000));
        assertEquals(text(352), MainCanvas.textLines[0][0]);
        assertTrue(pressUntil(FIRE, 384));
        // The results text has three lines: a heading, the score line and a second line that reads
        // 0 here.
        assertEquals(text(314) + "\n" + text(361) + " 4000\n" + text(354) + " 0", MainCanvas.statusText);
        assertEquals(4000, MainCanvas.modeOneBestScore);
    }

    @Test
    public void collectingEveryTreasurePlaysTheEnding() throws Exception {
        newGame();
        play();
        synchronized (GameMidlet.canvas) {
            // A mask of 1 leaves only bit 0, so the treasure on screen 0 is the last one and its
            // pickup starts the ending.
            MainCanvas.treasuresLeftMask = 1;
        }
        assertTrue(hold(RIGHT, () -> GameMidlet.canvas.canvasState == 0x20002002));
        assertTrue(MidletHarness.waitFor(() -> MainCanvas.modeOneScreen == 255, 5000));
        assertTrue(MidletHarness.waitFor(() -> MainCanvas.endingPhase == 2, 5000));
        // The ending is given up to 30 seconds to reach results screen 384. Lives read -2
        // afterwards.
        assertTrue(MidletHarness.waitFor(() -> GameMidlet.canvas.currentScreen == 384, 30000));
        assertEquals(-2, MainCanvas.modeOneLives);
        assertTrue(MainCanvas.statusText.endsWith(text(354) + " 32"));
        assertTrue(pressUntil(FIRE, 244));
    }

    @Test
    public void playAgainStartsAnew() throws Exception {
        newGame();
        play();
        synchronized (GameMidlet.canvas) {
            MainCanvas.modeOneLives = 0;
        }
        enter(4, false);
        assertTrue(hold(RIGHT, () -> GameMidlet.canvas.canvasState == 0x20002001));
        assertTrue(pressUntil(FIRE, 384));
        // The earlier game scored 2000. The game that starts after screen 352 must begin again
        // from the defaults: screen 0, score 2000, mask -1, clock 0 and x 18.
        assertTrue(MainCanvas.statusText.contains(text(360) + " 2000"));
        assertTrue(pressUntil(FIRE, 352));
        startFromMenu();
        assertTrue(MainCanvas.readyMessagePending);
        assertEquals(0, MainCanvas.modeOneScreen);
        assertEquals(2000, MainCanvas.modeOneScore);
        assertEquals(-1, MainCanvas.treasuresLeftMask);
        assertEquals(0, MainCanvas.playTimeMillis);
        assertEquals(18, px());
    }

    @Test
    public void jumpingOverTheFireIsSafe() throws Exception {
        newGame();
        play();
        enter(4, false);
        // The player stands at x 160 on the fire screen. FIRE is held together with RIGHT, and the
        // step ends at x 205 or on a hit; respawnDelay still at -1 proves no hit.
        put(160, false);
        MidletHarness.keyDown(FIRE);
        assertTrue(hold(RIGHT, () -> px() > 205 || MainCanvas.respawnDelay > 0));
        MidletHarness.keyUp(FIRE);
        assertEquals(-1, MainCanvas.respawnDelay);
        assertEquals(2, MainCanvas.modeOneLives);
    }

    @Test
    public void pitsSwallowThePlayerUnlessACrocodileHeadIsShut() throws Exception {
        newGame();
        play();
        enter(2, false);
        // Bit 0x10 of actor word 0 is set while the player sinks into a pit.
        assertTrue(hold(RIGHT, () -> (MainCanvas.modeOneActors[0] & 0x10) != 0));
        assertTrue(MidletHarness.waitFor(() -> MainCanvas.modeOneLives == 1 && (MainCanvas.modeOneActors[0] & 1) != 0, 4000));
        enter(6, false);
        // The negative crocodileTimer makes the game bring actor word 9 to 7 << 16. The player at
        // x 120 then must not sink for 500 ms, but sinks within 3 s, once the timer is
        // non-negative again.
        MainCanvas.crocodileTimer = -2000;
        assertTrue(MidletHarness.waitFor(() -> MainCanvas.modeOneActors[9] == 7 << 16, 1000));
        put(120, false);
        Thread.sleep(500);
        assertEquals(0, MainCanvas.modeOneActors[0] & 0x10);
        assertTrue(MidletHarness.waitFor(() -> (MainCanvas.modeOneActors[0] & 0x10) != 0, 3000));
        assertTrue(MainCanvas.crocodileTimer >= 0);
    }

    @Test
    public void vineCarriesThePlayerOverThePit() throws Exception {
        newGame();
        play();
        enter(2, false);
        synchronized (GameMidlet.canvas) {
            // The player stands at x 179 and vineTimer is set under the lock. Holding FIRE then
            // catches the vine (anim 6), and the swing carries the player left past x 65.
            put(179, false);
            MainCanvas.vineTimer = -300;
        }
        assertTrue(hold(FIRE, () -> anim() == 6));
        assertTrue(MidletHarness.waitFor(() -> px() < 65, 5000));
        // DOWN lets go of the vine. The player must land standing (actor word 0 is exactly 1) on
        // the far side, short of x 67.
        assertTrue(hold(DOWN, () -> anim() == 4));
        Thread.sleep(300);
        assertEquals(1, MainCanvas.modeOneActors[0]);
        assertTrue(px() < 67);
    }

    @Test
    public void holesLeadToTheTunnelWhereExitsSkipThreeScreensAndWallsStop() throws Exception {
        newGame();
        play();
        enter(1, false);
        // Dropping through the hole on screen 1 costs 100 points (2000 to 1900).
        assertTrue(hold(RIGHT, () -> y() == TUNNEL));
        assertEquals(1900, MainCanvas.modeOneScore);
        // Walking right in the tunnel from screen 1 arrives on screen 4, three screens on.
        assertTrue(hold(RIGHT, () -> MainCanvas.modeOneScreen == 4));
        enter(3, true);
        // Entering screen 3 in the tunnel starts from screen 0. The wall stops the player before x
        // 200 and keeps the screen at 3.
        assertTrue(hold(RIGHT, () -> px() > 180));
        Thread.sleep(400);
        assertEquals(3, MainCanvas.modeOneScreen);
        assertTrue(px() < 200);
        put(120, true);
        // The ladder at x 120 leads back up; anim 3 is the value after climbing out.
        assertTrue(hold(UP, () -> y() == SURFACE));
        assertEquals(3, anim());
    }

    @Test
    public void scorpionKillsInTheTunnelAndThePlayerComesBackThere() throws Exception {
        newGame();
        play();
        enter(4, true);
        // Entering screen 4 in the tunnel starts from screen 1. Bit 0 of actor word 14 shows the
        // scorpion is there.
        assertEquals(1, MainCanvas.modeOneActors[14] & 1);
        assertTrue(hold(RIGHT, () -> MainCanvas.respawnDelay > 0));
        assertTrue(MidletHarness.waitFor(() -> MainCanvas.modeOneLives == 1 && y() == TUNNEL, 3000));
        assertEquals(18, px());
    }

    @Test
    public void rollingLogsCostPointsNotAttempts() throws Exception {
        newGame();
        play();
        enter(1, false);
        // At x 60 on screen 1 the player waits for the rolling log. The log lowers the score but
        // leaves the lives at 2 and starts no respawn.
        put(60, false);
        assertTrue(MidletHarness.waitFor(() -> MainCanvas.modeOneScore < 2000, 6000));
        assertEquals(2, MainCanvas.modeOneLives);
        assertEquals(-1, MainCanvas.respawnDelay);
    }

    // ---- steps ----

    /** Fresh records, main menu (mode 1 comes first), New game, until the game's first frame. */
    private static void newGame() throws Exception {
        GameSteps.toMainMenu();
        assertEquals(1, MainCanvas.activeMask);
        startFromMenu();
    }

    /** Fire on the shown menu screen until the game runs its first frame. */
    private static void startFromMenu() {
        assertTrue(MidletHarness.waitFor(() -> {
            // FIRE is pressed only while the state is outside the 0x2000 game range. After the
            // game starts, no further press can reach the running game.
            if ((GameMidlet.canvas.canvasState & 0xf000) != 0x2000) {
                MidletHarness.press(FIRE);
            }
            return GameMidlet.canvas.canvasState == 0x20002000;
        }, 15000));
    }

    /** Holds a key that does nothing on screen 0 until the get-ready message has gone. */
    private static void play() {
        // DOWN is held because a held key is what clears the get-ready message.
        assertTrue(hold(DOWN, () -> !MainCanvas.readyMessagePending));
    }

    /**
     * The key is released even when the wait times out, so a failed step leaves no key held. The
     * result is true only if until held within 10 s.
     */
    private static boolean hold(int key, BooleanSupplier until) {
        MidletHarness.keyDown(key);
        boolean done = MidletHarness.waitFor(until, 10000);
        MidletHarness.keyUp(key);
        return done;
    }

    /** Presses key, one press at a time, until menu screen is shown. */
    private static boolean pressUntil(int key, final int screen) {
        // Up to eight presses, each given 1.5 s to reach the screen with the state in the 0x1000
        // menu range.
        for (int i = 0; i < 8; i++) {
            MidletHarness.press(key);
            if (MidletHarness.waitFor(() -> GameMidlet.canvas.currentScreen == screen
                    && (GameMidlet.canvas.canvasState & 0xf000) == 0x1000, 1500)) {
                return true;
            }
        }
        return false;
    }

    /** Stands the player at pixel px of the current screen, on the surface or the tunnel floor. */
    private static void put(int px, boolean tunnel) {
        synchronized (GameMidlet.canvas) {
            // Actor word 0 is set to 1 and anim is set to 4. This puts the player standing, with
            // whatever the actor was doing cleared.
            MainCanvas.modeOneActors[0] = 1;
            MainCanvas.modeOneActors[2] = 4 << 16;
            // x is stored as a 16-bit fraction of the 240-pixel width in the high half, with the
            // floor in the low half. For example, x 238 gives 238*65536/240 = 64989.
            MainCanvas.modeOneActors[3] = (px * 65536 / 240) << 16 | (tunnel ? TUNNEL : SURFACE);
        }
    }

    /** Runs into screen room from the right edge of the screen before it (three before in the tunnel). */
    private static void enter(final int room, boolean tunnel) {
        synchronized (GameMidlet.canvas) {
            // The screen before room, wrapping at 255. For example, room 0 on the surface gives
            // (0+254)%255 = 254, and room 4 in the tunnel gives 256%255 = 1.
            MainCanvas.modeOneScreen = (room + 255 - (tunnel ? 3 : 1)) % 255;
            put(238, tunnel);
        }
        assertTrue(hold(RIGHT, () -> MainCanvas.modeOneScreen == room));
    }

    private static int px() {
        // px() reads actor word 4, not word 3 that put writes, so it shows the game's own pixel x.
        return MainCanvas.modeOneActors[4] >>> 16;
    }

    private static int y() {
        return MainCanvas.modeOneActors[3] & 0xffff;
    }

    private static int anim() {
        return MainCanvas.modeOneActors[2] >>> 16;
    }

    private static String text(int id) {
        return ((GameMidlet) MidletHarness.midlet()).getString(id);
    }
}
