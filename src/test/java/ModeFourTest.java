import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Mode 4 (Cavern, activeMask 4): level select, play, lives, the next level, game over and the results. */
public class ModeFourTest {
    @After
    public void tearDown() {
        MidletHarness.stop();
    }

    @Test
    public void newGameShowsTheLevelSelectAndPlaysTheChosenLevel() throws Exception {
        toLevelSelect();
        // Waits for bits 1 and 4 of dialogAnim[2], as getReady does, before reading the dialog
        // text.
        assertTrue(MidletHarness.waitFor(() -> (MainCanvas.dialogAnim[2] & 5) == 5, 5000));
        assertEquals("Left/right: choose the level.", MainCanvas.textLines[0][0]);
        MidletHarness.press(GameSteps.RIGHT);
        assertTrue(MidletHarness.waitFor(() -> MainCanvas.modeFourLevel == 4, 2000));
        MidletHarness.press(GameSteps.FIRE);
        waitState(24);
        assertEquals(3, MainCanvas.modeFourLives);
        // Entry 13 of a room's 16 ints packs the start position like actorData[4], with x in the
        // high 16 bits.
        assertEquals(MainCanvas.levelTable[4][13] >> 16, x());
        assertEquals(MainCanvas.levelTable[4][0], MainCanvas.levelRooms[0]);
        assertTrue(MainCanvas.modeFourValues[6] >= 65000);
        getReady();
    }

    @Test
    public void aHeldKeyWalksThePlayerAndHeFallsThroughAHole() throws Exception {
        play();
        assertTrue(MidletHarness.waitFor(() -> MainCanvas.actorData[2] >> 16 == 2, 2000));
        int x = x();
        MidletHarness.keyDown(GameSteps.RIGHT);
        // A gain of more than 500 shows that the held key keeps walking, beyond a single step.
        assertTrue(MidletHarness.waitFor(() -> x() > x + 500, 2000));
        assertEquals(0, MainCanvas.actorData[2] >> 16);
        // over the hole in the floor (columns 28-35)
        assertTrue(MidletHarness.waitFor(() -> x() >= 7800, 3000));
        MidletHarness.keyUp(GameSteps.RIGHT);
        assertTrue(MidletHarness.waitFor(() -> y() > 2700, 2000));
        assertEquals(3, MainCanvas.actorData[2] >> 16);
        // roomOffset counts ints of the level; each room is 16 ints, so 16 is the second room.
        assertTrue(MidletHarness.waitFor(() -> MainCanvas.roomOffset == 16, 3000));
    }

    @Test
    public void theChargeRunningOutCostsALife() throws Exception {
        play();
        dropIntoTheLastRoom();
        synchronized (GameMidlet.canvas) {
            // With the charge nearly empty, it runs out within a few frames.
            MainCanvas.modeFourValues[6] = 100;
        }
        waitState(23);
        assertEquals(2, MainCanvas.modeFourLives);
        assertEquals(0, MainCanvas.roomOffset);
        // Losing the life also refills the charge to at least 65536 and puts the player back in
        // room 0.
        assertTrue(MainCanvas.modeFourValues[6] >= 65536);
        assertTrue(MidletHarness.waitFor(() -> (MainCanvas.dialogAnim[2] & 5) == 5, 5000));
        assertEquals("Get ready!", MainCanvas.textLines[0][0]);
        MidletHarness.press(GameSteps.FIRE);
        waitState(24);
    }

    @Test
    public void reachingTheMinerInTheLastRoomTalliesAndStartsTheNextLevel() throws Exception {
        play();
        int score = MainCanvas.modeFourScore;
        synchronized (GameMidlet.canvas) {
            MainCanvas.modeFourValues[5] = 2;
        }
        // charge for three tally steps of 20 points, two sticks of dynamite of 50, the rescue 100
        rescueTheMiner(2 * 819 + 400);
        waitState(23);
        // The gain is 100 for the rescue, 3 tally steps of 20 and 2 sticks of 50: score + 260.
        assertEquals(score + 100 + 3 * 20 + 2 * 50, MainCanvas.modeFourScore);
        assertEquals(1, MainCanvas.modeFourLevel);
        assertEquals(1, MainCanvas.stagesCleared);
        assertEquals(0, MainCanvas.roomOffset);
        assertArrayEquals(MainCanvas.levelTable[1], MainCanvas.levelRooms);
    }

    @Test
    public void gameOverShowsTheResultsWithTheBestScoreAndPlayAgainStartsAnew() throws Exception {
        play();
        loseTheLastLife(1234);
        GameSteps.waitScreen(384);
        assertEquals(1234, MainCanvas.modeFourBestScore);
        assertTrue(MainCanvas.statusText, MainCanvas.statusText.contains("New best: 1234"));
        // FIRE is repeated because a key that comes while a screen opens is dropped.
        GameSteps.pressUntil(GameSteps.FIRE, () -> GameSteps.screen() == 352);
        GameSteps.pressUntil(GameSteps.FIRE, () -> !inMenu());
        waitState(22);
        // Play again starts from score 0 on the first level, not on the level where the game
        // ended.
        assertEquals(0, MainCanvas.modeFourScore);
        assertEquals(0, MainCanvas.modeFourLevel);
        // a lower score keeps the best one
        MidletHarness.press(GameSteps.FIRE);
        waitState(24);
        getReady();
        loseTheLastLife(500);
        GameSteps.waitScreen(384);
        assertEquals(1234, MainCanvas.modeFourBestScore);
        assertTrue(MainCanvas.statusText, MainCanvas.statusText.contains("Best: 1234"));
    }

    @Test
    public void theLevelTableDecodesIntoTwentyLevelsOfRoomsAndWalls() throws Exception {
        toLevelSelect();
        int[][] levels = MainCanvas.levelTable;
        assertEquals(20, levels.length);
        for (int[] level : levels) {
            // Every level has at least two rooms of 16 ints.
            assertTrue(level.length >= 32 && level.length % 16 == 0);
        }
        // level 1, room 0: ceiling with a shaft at columns 18-21, open middle, floor hole at 28-35
        assertArrayEquals(new int[] {0xffffc, 0x3ffff, 0, 0, 0xfffff, 0xff00f, 0, 0, 0, 0, 0, 0, 0,
                5248 << 16 | 2559, 0x80, 0x3c}, java.util.Arrays.copyOf(levels[0], 16));
        assertEquals(2048 << 16 | 2559, levels[0][16 + 13]);
        assertEquals(0x7c, levels[12][16 + 15]);
        assertEquals(0x40, levels[19][14]);
        // the wall runs of the shown room: (start, length) in 1/256 columns
        assertArrayEquals(new int[] {0, 4608, 5632, 4608, -1, -1, -1, -1, -1, -1, -1, -1}, MainCanvas.wallRuns[0]);
        // 7168 / 256 = 28 and 9216 / 256 = 36, so the floor covers columns 0-27 and 36-39 around
        // the hole at 28-35.
        assertArrayEquals(new int[] {0, 7168, 9216, 1024, -1, -1, -1, -1, -1, -1, -1, -1}, MainCanvas.wallRuns[2]);
    }

    @Test
    public void roomsAreLeftOnlyThroughTheirExits() throws Exception {
        play();
        // up through the shaft: room 0 has no exit up, so the player stops at the top (half his height)
        MidletHarness.keyDown(GameSteps.UP);
        assertTrue(MidletHarness.waitFor(() -> y() == 256, 3000));
        MidletHarness.keyUp(GameSteps.UP);
        assertEquals(0, MainCanvas.roomOffset);
        // no exit to the left either
        synchronized (GameMidlet.canvas) {
            // x 300 with y 2559, the floor height of the start position, puts the player near the
            // left edge.
            MainCanvas.actorData[4] = 300 << 16 | 2559;
        }
        MidletHarness.keyDown(GameSteps.LEFT);
        assertTrue(MidletHarness.waitFor(() -> x() == 0, 2000));
        MidletHarness.keyUp(GameSteps.LEFT);
        assertEquals(0, MainCanvas.roomOffset);
        // down through the floor's hole to the next room, and up again back to room 0
        dropIntoTheLastRoom();
        assertTrue(MidletHarness.waitFor(() -> y() > 2000, 3000));
        MidletHarness.keyDown(GameSteps.UP);
        assertTrue(MidletHarness.waitFor(() -> MainCanvas.roomOffset == 0, 4000));
        MidletHarness.keyUp(GameSteps.UP);
        // Coming up from below leaves the player low in room 0.
        assertTrue(y() > 3000);
    }

    @Test
    public void everyTwentyThousandPointsGiveALifeUpToSix() throws Exception {
        play();
        synchronized (GameMidlet.canvas) {
            MainCanvas.modeFourScore = 19950;
            MainCanvas.modeFourValues[5] = 0;
        }
        rescueTheMiner(400);
        waitState(23);
        // 19950 + 100 for the rescue + one tally step of 20 = 20070, past 20000: a fourth life,
        // with the next at 40000.
        assertEquals(20070, MainCanvas.modeFourScore);
        assertEquals(4, MainCanvas.modeFourLives);
        assertEquals(40000, MainCanvas.modeFourNextLifeScore);
        MidletHarness.press(GameSteps.FIRE);
        waitState(24);
        synchronized (GameMidlet.canvas) {
            MainCanvas.modeFourScore = 39950;
            MainCanvas.modeFourLives = 6;
            MainCanvas.modeFourValues[5] = 0;
        }
        rescueTheMiner(400);
        waitState(23);
        // At six lives no life is added, yet the threshold still moves on to 60000.
        assertEquals(6, MainCanvas.modeFourLives);
        assertEquals(60000, MainCanvas.modeFourNextLifeScore);
    }

    @Test
    public void theEndingCodeShowsTheEndingTextCentredInItsArea() throws Exception {
        play();
        for (int key : new int[] {53, 50, 50, 55, 56, 52}) { // 5 2 2 7 8 4
            MidletHarness.press(key);
        }
        waitState(26);
        assertTrue(MidletHarness.waitFor(() -> MainCanvas.modeFourValues[4] == 3, 10000));
        Thread.sleep(300);
        Image shot = MidletHarness.screenshot();
        int[] row = new int[216];
        int top = -1, bottom = -1;
        for (int y = 186; y < 297; y++) {
            // One row of 216 pixels, from x 24 to the right edge at 239.
            shot.getRGB(row, 0, 216, 24, y, 216, 1);
            for (int p : row) {
                // The first white pixel marks this row as text; top keeps the first such row and
                // bottom the last.
                if ((p & 0xffffff) == 0xffffff) {
                    top = top < 0 ? y : top;
                    bottom = y;
                    break;
                }
            }
        }
        // -1 means that no white row was found.
        assertTrue("no text", top > 0);
        // the 111 px area from y 186 has as much room above the lines as below them
        assertTrue("text at " + top + "-" + bottom, Math.abs((top - 186) - (297 - bottom)) <= MainCanvas.lineHeight);
    }

    /** The mode-4 state (20-26) while the game is in play, else -1. */
    private static int state() {
        int flags = GameMidlet.canvas.canvasState;
        // Counts as play only when flags match 0x2xxx2xxx; for example, 0x20002018 gives 24.
        return (flags & 0xf000f000) == 0x20002000 ? flags & 0xfff : -1;
    }

    private static void waitState(final int s) {
        assertTrue("state " + s + " not reached, at " + Integer.toHexString(GameMidlet.canvas.canvasState) + " screen " + GameMidlet.canvas.currentScreen + " mask " + MainCanvas.activeMask, MidletHarness.waitFor(() -> state() == s, 10000));
    }

    private static int x() {
        // actorData[4] packs the position as x << 16 | y, and y is read as an unsigned 16-bit
        // value.
        return MainCanvas.actorData[4] >> 16;
    }

    private static int y() {
        return MainCanvas.actorData[4] & 0xffff;
    }

    /** GameSteps.toMainMenu, with each press repeated until it takes effect. */
    private static void toMainMenu() throws Exception {
        MidletHarness.clearRecordStores();
        MidletHarness.start();
        GameSteps.waitScreen(128);
        GameSteps.pressUntil(GameSteps.FIRE, () -> GameSteps.screen() == 32);
        // The step after screen 32 is not a menu state, so FIRE is retried until the canvas has
        // left the menu states.
        GameSteps.pressUntil(GameSteps.FIRE, () -> !inMenu());
        GameSteps.pressUntil(GameSteps.SOFT_RIGHT, () -> GameSteps.screen() == 244);
    }

    /** Main menu, left until the Cavern game is chosen, New game: the level select (state 22). */
    private static void toLevelSelect() throws Exception {
        toMainMenu();
        // Two LEFTs, each retried, move the choice to activeMask 2 and then to 4.
        GameSteps.pressUntil(GameSteps.LEFT, () -> MainCanvas.activeMask == 2);
        GameSteps.pressUntil(GameSteps.LEFT, () -> MainCanvas.activeMask == 4);
        GameSteps.pressUntil(GameSteps.FIRE, () -> !inMenu());
        waitState(22);
    }

    private static boolean inMenu() {
        // Menu states have 0x1000 in bits 12-15, like the ready state 0x20001000 that MenuTest
        // waits for.
        return (GameMidlet.canvas.canvasState & 0xf000) == 0x1000;
    }

    /** A new game on level 1, in play. */
    private static void play() throws Exception {
        toLevelSelect();
        MidletHarness.press(GameSteps.FIRE);
        waitState(24);
        getReady();
    }

    /** The hero comes down, "Get ready!" shows and a held key starts play. */
    private static void getReady() {
        assertTrue(MidletHarness.waitFor(() -> (MainCanvas.dialogAnim[2] & 5) == 5, 5000));
        assertEquals("Get ready!", MainCanvas.textLines[0][0]);
        // Key 48, the 0 key, is held; play has begun once bit 64 of actorData[0] clears.
        MidletHarness.keyDown(48);
        assertTrue(MidletHarness.waitFor(() -> (MainCanvas.actorData[0] & 64) == 0, 5000));
        MidletHarness.keyUp(48);
    }

    /** On level 1 or 2: a shortcut to the hole in the floor, and a fall through it into the last room. */
    private static void dropIntoTheLastRoom() {
        synchronized (GameMidlet.canvas) {
            // x 8192 is 32 * 256, inside the hole at columns 28-35 in the 1/256-column units of
            // wallRuns.
            MainCanvas.actorData[4] = 8192 << 16 | 3800;
        }
        assertTrue(MidletHarness.waitFor(() -> MainCanvas.roomOffset == 16, 3000));
    }

    /** On level 1 or 2: drops into the last room, then walks left into the miner. */
    private static void rescueTheMiner(int charge) {
        dropIntoTheLastRoom();
        // a shortcut: on the floor a few steps from the miner
        synchronized (GameMidlet.canvas) {
            // y 2559 is the floor height of the start positions.
            MainCanvas.actorData[4] = 2900 << 16 | 2559;
            MainCanvas.modeFourValues[6] = charge;
        }
        MidletHarness.keyDown(GameSteps.LEFT);
        // LEFT stays held until state 25, however many frames the walk takes.
        waitState(25);
        MidletHarness.keyUp(GameSteps.LEFT);
    }

    /** With no life left and the charge nearly out: the game-over message, dismissed with fire. */
    private static void loseTheLastLife(int score) {
        synchronized (GameMidlet.canvas) {
            MainCanvas.modeFourLives = 0;
            MainCanvas.modeFourScore = score;
            // With no life left, the charge running out ends the game instead of costing a life.
            MainCanvas.modeFourValues[6] = 100;
        }
        assertTrue(MidletHarness.waitFor(() -> (MainCanvas.dialogAnim[2] & 5) == 5, 5000));
        assertEquals("Game over", MainCanvas.textLines[0][0]);
        MidletHarness.press(GameSteps.FIRE);
    }
}
