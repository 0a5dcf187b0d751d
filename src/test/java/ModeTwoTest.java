/*
 * Plays the river mode from the main menu through to its results, and calls private MainCanvas
 * methods by reflection to check single rules. The river is held in riverBands as six rows of
 * seven ints. Word 0 holds the kind in bits 0-2, a hit flag in bit 3 and sprite bits at 0xff00.
 * Word 1 is the encoded x, word 2 the scroll position, and words 3 and 4 the width and previous
 * width. Play tests stop behind the get-ready message and reshape these rows with calm and place
 * before releasing it with go. Rule tests pause the game first, or init the harness without
 * starting a game, so that only the called method changes the fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Mode 2 (activeMask 2, record "R"): the river game, played from the main menu to its results. */
public class ModeTwoTest {
    private static final int KEY_1 = 49; // a key mode 2 does not use

    @After
    public void tearDown() {
        MidletHarness.stop();
    }

    // ---- steps ----

    private static MainCanvas c() {
        return GameMidlet.canvas;
    }

    /**
     * The whole state word must match: for example, s 11 is 0x2000200b. The tests use 10 for the
     * scroll-in, 11 for get ready, 12 for game over and 14 for the section message.
     */
    private static boolean inState(int s) {
        return c().canvasState == (0x20002000 | s);
    }

    private static void waitState(final int s, long ms) {
        assertTrue("state " + s + " not reached, at " + Integer.toHexString(c().canvasState),
                MidletHarness.waitFor(() -> inState(s), ms));
    }

    /** Holds key for ms. */
    private static void hold(int key, long ms) throws InterruptedException {
        // Unlike ModeOneTest's hold, this holds for a fixed time and checks nothing.
        MidletHarness.keyDown(key);
        Thread.sleep(ms);
        MidletHarness.keyUp(key);
    }

    /** Runs the main menu's selected item, which starts a game. */
    private static void startSelected() {
        // 0x200010f4 is the main menu ready for input. FIRE is then pressed until the state enters
        // the 0x2000 game range.
        assertTrue(MidletHarness.waitFor(() -> c().canvasState == 0x200010f4, 3000));
        GameSteps.pressUntil(GameSteps.FIRE, () -> (c().canvasState & 0xf000) == 0x2000);
    }

    /** Main menu, game 2, new game: waits for "get ready". */
    private static void newGame() throws Exception {
        GameSteps.toMainMenu(true);
        // LEFT moves the menu until mode 2 is the active game.
        GameSteps.pressUntil(GameSteps.LEFT, () -> MainCanvas.activeMask == 2);
        startSelected();
        waitState(11, 15000);
    }

    /** Dismisses "get ready" (the game checks held keys). */
    private static void go() {
        // Holding a key mode 2 does not use clears the message without steering, speeding up or
        // firing.
        MidletHarness.keyDown(KEY_1);
        assertTrue(MidletHarness.waitFor(() -> !MainCanvas.modeTwoReadyMessagePending, 5000));
        MidletHarness.keyUp(KEY_1);
    }

    /** While "get ready" holds the game: straight 8-wide river without objects (bridges kept). */
    private static void calm() {
        int[] t = MainCanvas.riverBands;
        // Each row starts at a multiple of 7. Bridge rows (kind 6) are kept so the section count
        // still works.
        for (int r = 0; r < 42; r += 7) {
            if ((t[r] & 7) != 6) {
                // 8 sets kind 0 with the hit flag and no sprite bits, so the row holds nothing the
                // plane can meet.
                t[r] = 8;
                t[r + 3] = t[r + 4] = 8;
            }
        }
    }

    private static int rowTop(int r) {
        // Word 2 scaled by 37/32 and shifted down 8, below a 58-pixel top margin. For example,
        // 8192 gives 9472 >> 8 = 37, so the top is 95, and 36400 gives 164, so the top is 222.
        return 58 + (MainCanvas.riverBands[r + 2] * 37 / 32 >> 8);
    }

    /** Puts a standing object of kind at screen x in the calm row whose top is in [y0, y1). */
    private static int place(int kind, int x, int y0, int y1) {
        for (int r = 0; r < 42; r += 7) {
            // The first non-bridge row whose top falls in the range is used; the row index is
            // returned so callers can watch its hit flag.
            if (rowTop(r) >= y0 && rowTop(r) < y1 && (MainCanvas.riverBands[r] & 7) != 6) {
                // 0x9d00 fills the sprite bits with the value that makes the object show.
                MainCanvas.riverBands[r] = kind | 0x9d00;
                // Inverse of the decoding x = (word1*7 >> 8) + 8, with +6 rounding up so the
                // decode gives x back. For example, x 120 gives 28678/7 = 4096, and 4096*7 >> 8 =
                // 112, plus 8 is 120.
                MainCanvas.riverBands[r + 1] = ((x - 8) * 256 + 6) / 7;
                return r;
            }
        }
        throw new AssertionError("no row between " + y0 + " and " + y1);
    }

    private static void pauseGame() {
        // 0x20001150 is the pause menu.
        GameSteps.pressUntil(GameSteps.SOFT_LEFT, () -> c().canvasState == 0x20001150);
    }

    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        // The method is called on the running canvas, so it reads and writes the same static
        // fields the game uses.
        Method m = MainCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(c(), args);
    }

    private static int countColour(Image img, int rgb, int x, int y, int w, int h) {
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, x, y, w, h);
        int n = 0;
        for (int p : px) {
            // The alpha byte is masked off, so only the RGB value must match.
            if ((p & 0xffffff) == rgb) {
                n++;
            }
        }
        return n;
    }

    // ---- jobs ----

    @Test
    public void newGameScrollsInAndShowsGetReady() throws Exception {
        GameSteps.toMainMenu(true);
        GameSteps.pressUntil(GameSteps.LEFT, () -> MainCanvas.activeMask == 2);
        startSelected();
        waitState(10, 15000);
        // Word 2 of row 0 changing during state 10 shows the river scrolling in before get ready.
        int y = MainCanvas.riverBands[2];
        assertTrue("the river scrolls in", MidletHarness.waitFor(() -> MainCanvas.riverBands[2] != y, 2000));
        waitState(11, 5000);
        assertTrue(MidletHarness.waitFor(() -> MainCanvas.dialogAnim[2] != 0, 3000));
        assertEquals("Get ready!", MainCanvas.textLines[0][0]);
        assertEquals(3, MainCanvas.modeTwoLives);
        // A new game has 3 lives and a full tank of 819. The tank only starts to fall once go()
        // releases play.
        assertEquals(819, MainCanvas.fuelLevel);
        go();
        int e = MainCanvas.fuelLevel;
        assertTrue("play runs", MidletHarness.waitFor(() -> MainCanvas.fuelLevel < e, 2000));
    }

    @Test
    public void arrowsSteerChangeTheSpeedAndFireShoots() throws Exception {
        newGame();
        calm();
        // Set at once, since calm() only reshapes the rows now on screen.
        MainCanvas.invincibleCheat = true; // rows coming later cannot end the test
        go();
        int x = MainCanvas.playerX;
        hold(GameSteps.RIGHT, 300);
        assertTrue(MainCanvas.playerX > x);
        x = MainCanvas.playerX;
        hold(GameSteps.LEFT, 300);
        assertTrue(MainCanvas.playerX < x);
        MidletHarness.keyDown(GameSteps.UP);
        // Speeds are 1280 while UP is held, 320 while DOWN is held and 640 once both are released.
        assertTrue("faster", MidletHarness.waitFor(() -> MainCanvas.scrollSpeed == 1280, 2000));
        MidletHarness.keyUp(GameSteps.UP);
        MidletHarness.keyDown(GameSteps.DOWN);
        assertTrue("slower", MidletHarness.waitFor(() -> MainCanvas.scrollSpeed == 320, 2000));
        MidletHarness.keyUp(GameSteps.DOWN);
        assertTrue("back to cruise", MidletHarness.waitFor(() -> MainCanvas.scrollSpeed == 640, 3000));
        // A missileWorldY below -16 means no shot is in the air.
        assertTrue(MainCanvas.missileWorldY < -16);
        hold(GameSteps.FIRE, 120);
        assertTrue("a shot flies up", MidletHarness.waitFor(() -> MainCanvas.missileWorldY >= -16 && MainCanvas.missileY < 200, 1000));
        int shotX = MainCanvas.missileX;
        Image img = MidletHarness.screenshot();
        // The shot's column from y 58 down 185 rows must show the shot colour somewhere in the
        // screenshot.
        assertTrue(countColour(img, 0xfff456, shotX, 58, 2, 185) > 0);
    }

    @Test
    public void banksAndObjectsScrollPastAndCrashThePlane() throws Exception {
        newGame();
        calm();
        go();
        MidletHarness.keyDown(GameSteps.LEFT);
        // In the calm 8-wide river, steering left from the start line runs into the bank.
        assertTrue("the bank stops the plane", MidletHarness.waitFor(() -> MainCanvas.playerCrashed, 3000));
        MidletHarness.keyUp(GameSteps.LEFT);
        // A crash costs a life, goes back to state 10 and then to 11.
        assertTrue("crashed at " + MainCanvas.playerX, MainCanvas.playerX <= 92); // the start line is 4 wide
        waitState(10, 3000);
        assertEquals(2, MainCanvas.modeTwoLives);
        waitState(11, 5000);
        calm();
        // An enemy of kind 1 is placed right above the plane. The game moves its row down onto the
        // plane (its top grows), and the collision both scores 60 and crashes.
        int r = place(1, MainCanvas.playerX, 140, 177);
        int top = rowTop(r);
        int score = MainCanvas.modeTwoScore;
        go();
        assertTrue("the enemy comes down onto the plane", MidletHarness.waitFor(() -> MainCanvas.playerCrashed, 3000));
        assertTrue(rowTop(r) > top);
        assertEquals(score + 60, MainCanvas.modeTwoScore);
        waitState(10, 3000);
        assertEquals(1, MainCanvas.modeTwoLives);
    }

    @Test
    public void shootingAnObjectScoresByItsKind() throws Exception {
        newGame();
        int[][] kindPoints = {{2, 30}, {5, 80}};
        for (int[] kp : kindPoints) {
            // Setting the flag stops play so each target is placed while nothing moves. The short
            // sleep gives the game thread time to see it.
            MainCanvas.modeTwoReadyMessagePending = true; // play waits behind "get ready" while the next target is set up
            Thread.sleep(150);
            calm();
            int r = place(kp[0], MainCanvas.playerX, 100, 137);
            int score = MainCanvas.modeTwoScore;
            go();
            hold(GameSteps.FIRE, 120);
            // The hit flag, bit 3 of the row's word 0, shows the shot reached the object. Kind 2
            // scores 30 and kind 5 scores 80.
            assertTrue("kind " + kp[0] + " is hit", MidletHarness.waitFor(() -> (MainCanvas.riverBands[r] & 8) != 0, 2000));
            assertEquals(score + kp[1], MainCanvas.modeTwoScore);
        }
    }

    @Test
    public void fuelDrainsAndADepotRefillsIt() throws Exception {
        newGame();
        calm();
        MainCanvas.fuelLevel = 300;
        // Kind 5 is a depot. Flying over it raises the tank from about 300 to above 330 without a
        // crash.
        place(5, MainCanvas.playerX, 140, 177);
        go();
        assertTrue("drains", MidletHarness.waitFor(() -> MainCanvas.fuelLevel < 295, 1000));
        assertTrue("the depot refills", MidletHarness.waitFor(() -> MainCanvas.fuelLevel > 330, 3000));
        assertFalse(MainCanvas.playerCrashed);
    }

    @Test
    public void emptyTankCostsALifeAndRestartsFromTheLastCheckpoint() throws Exception {
        newGame();
        calm();
        // sectionRow 31 makes the next built row a bridge. UP is held to reach it quickly, and
        // invincibleCheat keeps the plane alive on the way.
        MainCanvas.sectionRow = 31; // the next row is a bridge
        MainCanvas.invincibleCheat = true; // no crash before the bridge
        go();
        MidletHarness.keyDown(GameSteps.UP);
        assertTrue("bridge passed", MidletHarness.waitFor(() -> MainCanvas.bridgeCount == 1, 8000));
        MidletHarness.keyUp(GameSteps.UP);
        int[][] after = shapesTopDown();
        MainCanvas.invincibleCheat = false;
        // An empty tank crashes the plane. The restart refills the tank to 819 and costs one life.
        MainCanvas.fuelLevel = 0;
        assertTrue("crash", MidletHarness.waitFor(() -> MainCanvas.playerCrashed, 1000));
        waitState(10, 3000);
        assertEquals(2, MainCanvas.modeTwoLives);
        assertEquals(819, MainCanvas.fuelLevel);
        waitState(11, 5000);
        int[][] again = shapesTopDown();
        // the five rows after the bridge come back the same (top row of after is newer)
        assertArrayEquals(Arrays.copyOfRange(after, 1, 6), Arrays.copyOfRange(again, 0, 5));
    }

    /** Row shapes (banks, island, width and previous width), top row first. */
    private static int[][] shapesTopDown() {
        // Cloned so the game thread cannot change the rows during the sort. Sorting by word 2
        // ascending puts the top row first.
        int[] t = MainCanvas.riverBands.clone();
        Integer[] rows = {0, 7, 14, 21, 28, 35};
        Arrays.sort(rows, (a, b) -> Integer.compare(t[a + 2], t[b + 2]));
        int[][] s = new int[6][];
        for (int i = 0; i < 6; i++) {
            // Bits 0xc0 of word 0 are kept with words 3 and 4, so the object part of the row is
            // left out of the comparison.
            s[i] = new int[] {t[rows[i]] & 0xc0, t[rows[i] + 3], t[rows[i] + 4]};
        }
        return s;
    }

    @Test
    public void tenThousandPointsGiveAnExtraLife() throws Exception {
        newGame();
        calm();
        MainCanvas.modeTwoScore = 9990;
        int r = place(2, MainCanvas.playerX, 100, 137);
        go();
        hold(GameSteps.FIRE, 120);
        assertTrue(MidletHarness.waitFor(() -> (MainCanvas.riverBands[r] & 8) != 0, 2000));
        // Shooting kind 2 adds 30 (9990 to 10020), which passes 10000 and gives a fourth life.
        assertEquals(10020, MainCanvas.modeTwoScore);
        assertEquals(4, MainCanvas.modeTwoLives);
    }

    @Test
    public void everyTwentiethSectionShowsItsMessage() throws Exception {
        newGame();
        calm();
        // 19 sections passed and the next row a bridge, so crossing it makes the 20th section and
        // shows state 14.
        MainCanvas.bridgeCount = 19;
        MainCanvas.sectionRow = 31;
        go();
        MidletHarness.keyDown(GameSteps.UP);
        waitState(14, 8000);
        MidletHarness.keyUp(GameSteps.UP);
        assertEquals(20, MainCanvas.bridgeCount);
        assertEquals("Checkpoint!", MainCanvas.textLines[1][0]);
        int full = MainCanvas.fuelLevel;
        // The message is waited on until it has scrolled more than four line heights in step 3. By
        // then the tank has run below a tenth of what it held at the bridge.
        assertTrue("the message scrolls in its box", MidletHarness.waitFor(() -> MainCanvas.cutSceneStep == 3
                && MainCanvas.cutSceneTimer > 4 * MainCanvas.lineHeight, 15000));
        assertTrue("the tank ran down", MainCanvas.fuelLevel < full / 10);
        // More than 20 white text pixels in the message box, three lines tall from y 135.
        assertTrue(countColour(MidletHarness.screenshot(), 0xffffff, 22, 135, 196, 3 * (MainCanvas.lineHeight + 1)) > 20);
        // FIRE ends the message and refills the tank to 819.
        MidletHarness.keyDown(GameSteps.FIRE);
        assertTrue("refilled", MidletHarness.waitFor(() -> MainCanvas.fuelLevel == 819, 5000));
        MidletHarness.keyUp(GameSteps.FIRE);
    }

    @Test
    public void lastLifeLostShowsGameOverAndResultsWithNewBest() throws Exception {
        newGame();
        calm();
        MainCanvas.modeTwoLives = 0;
        // With no lives left and 1 unit of fuel, the tank empties at once and the game goes to
        // state 12.
        MainCanvas.fuelLevel = 1;
        MainCanvas.modeTwoScore = 1234;
        go();
        waitState(12, 3000);
        assertTrue(MidletHarness.waitFor(() -> MainCanvas.dialogAnim[2] != 0, 3000));
        assertEquals("Game over", MainCanvas.textLines[0][0]);
        GameSteps.pressUntil(KEY_1, () -> GameSteps.screen() == 384);
        assertEquals(1234, MainCanvas.modeTwoBestScore);
        // Bit 0 of resultFlags is set for a new best score.
        assertEquals(1, MainCanvas.resultFlags & 1);
        assertEquals("River\nNew best: 1234\nStage: 0", MainCanvas.statusText);
    }

    @Test
    public void playAgainStartsANewGame() throws Exception {
        newGame();
        calm();
        MainCanvas.modeTwoLives = 0;
        MainCanvas.fuelLevel = 1;
        MainCanvas.modeTwoScore = 700;
        MainCanvas.bridgeCount = 7;
        go();
        waitState(12, 3000);
        GameSteps.pressUntil(KEY_1, () -> GameSteps.screen() == 384);
        // SOFT_RIGHT moves from results 384 to screen 352, then starts play again (state 0x200a).
        // A new game resets the score to 1, the lives to 3, the tank to 819 and the sections to 0.
        GameSteps.pressUntil(GameSteps.SOFT_RIGHT, () -> GameSteps.screen() == 352);
        GameSteps.pressUntil(GameSteps.SOFT_RIGHT, () -> (c().canvasState & 0xffff) == 0x200a);
        waitState(10, 15000);
        assertEquals(1, MainCanvas.modeTwoScore);
        assertEquals(3, MainCanvas.modeTwoLives);
        assertEquals(819, MainCanvas.fuelLevel);
        assertEquals(0, MainCanvas.bridgeCount);
        waitState(11, 5000);
    }

    @Test
    public void aQuitGameCanBeContinued() throws Exception {
        newGame();
        calm();
        MainCanvas.modeTwoScore = 23450;
        go();
        // modeTwoSaveMarker leaves -1 once the start line is passed, and only then can a quit be
        // continued.
        assertTrue("start line passed", MidletHarness.waitFor(() -> MainCanvas.modeTwoSaveMarker != -1, 2000));
        pauseGame();
        GameSteps.pressUntil(GameSteps.DOWN, () -> c().cursorIndex == 1); // "Quit game"
        // Quit game leads to screen 368, and SOFT_RIGHT from there to screen 244. By then record
        // "R" must be written.
        GameSteps.pressUntil(GameSteps.FIRE, () -> GameSteps.screen() == 368);
        GameSteps.pressUntil(GameSteps.SOFT_RIGHT, () -> GameSteps.screen() == 244);
        assertTrue("saved", MidletHarness.waitFor(() -> GameMidlet.readRecord("R") != null, 3000));
        GameSteps.toMainMenu(false); // a new start on the kept records
        // With the kept record, the first menu item shows text 322, and starting it returns to
        // state 11 with score and lives as saved.
        assertEquals(322, GameSteps.itemTexts(c())[0]);
        startSelected();
        waitState(11, 15000);
        assertEquals(23450, MainCanvas.modeTwoScore);
        assertEquals(3, MainCanvas.modeTwoLives);
        calm();
        int r = place(0, MainCanvas.playerX, 100, 137);
        go();
        hold(GameSteps.FIRE, 120);
        assertTrue(MidletHarness.waitFor(() -> (MainCanvas.riverBands[r] & 8) != 0, 2000));
        // Kind 0 scores 60 (23450 to 23510). No multiple of 10000 is crossed, so the lives stay at
        // 3.
        assertEquals(23510, MainCanvas.modeTwoScore);
        assertEquals("the next life is at 30000", 3, MainCanvas.modeTwoLives);
    }

    // ---- rules ----

    @Test
    public void rowGeneratorKeepsWidthsObjectsAndBridgesInBounds() throws Exception {
        GameSteps.toMainMenu(true);
        Class<?>[] intArg = {int.class};
        // Sections 0, 3, 6 and 9, each from a fresh zeroed table and a seed of section*7919.
        for (int section = 0; section < 10; section += 3) {
            MainCanvas.riverBands = new int[42];
            // A negative sectionRow builds lead-in rows first, and those are skipped below.
            MainCanvas.sectionRow = -6;
            MainCanvas.previousRowWidth = 4;
            MainCanvas.rollNewWidth = true;
            MainCanvas.windingSection = false;
            MainCanvas.islandActive = false;
            MainCanvas.riverSeed = section * 7919;
            int sinceBridge = 0;
            for (int n = 0; n < 2000; n++) {
                // These fields are reset before each call so that buildBand(0) rebuilds row 0
                // under the same section settings every time.
                MainCanvas.bridgeCount = section;
                MainCanvas.cutSceneStep = -1;
                MainCanvas.bridgePending = 0;
                boolean leadIn = MainCanvas.sectionRow < 0;
                call("buildBand", intArg, 0);
                int[] t = MainCanvas.riverBands;
                int kind = t[0] & 7;
                int x = (t[1] * 7 >> 8) + 8;
                if (leadIn) {
                    continue;
                }
                if (kind == 6) {
                    assertEquals("bridge width", 4, t[3]);
                    // A bridge comes after exactly 31 ordinary rows, counted from the end of the
                    // lead-in, and is 4 wide.
                    assertEquals("rows between bridges", 31, sinceBridge);
                    sinceBridge = 0;
                } else {
                    sinceBridge++;
                    assertTrue("width " + t[3], t[3] >= 2 && t[3] <= 16);
                    assertTrue("x " + x, x >= 8 && x <= 232);
                    // Kinds 1 and 3 may appear only in sections 6 and 9 of those tried.
                    assertTrue("kinds 1 and 3 come after 5 sections", section > 4 || (kind != 1 && kind != 3));
                }
            }
        }
    }

    @Test
    public void bankCollisionFollowsTheDrawnShore() throws Exception {
        newGame();
        pauseGame();
        Class<?>[] hitArgs = {int.class, int.class, int.class};
        Image img = Image.createImage(240, 299);
        int[] line = new int[240];
        boolean[] water = new boolean[240];
        // The plane is blinked off and the shot is kept far off, so neither draws over the river.
        MainCanvas.crashTimer = 1; // the plane blinks off
        MainCanvas.playerCrashed = false;
        MainCanvas.missileWorldY = -128;
        for (int round = 0; round < 80; round++) {
            // The first 10 rounds of every 20 build winding sections and the rest straight ones.
            MainCanvas.windingSection = round % 20 < 10;
            MainCanvas.cutSceneStep = -1;
            MainCanvas.bridgeCount = 1;
            for (int r = 0; r < 42; r += 7) {
                call("buildBand", new Class<?>[] {int.class}, r);
                // Row tops are stacked 37 pixels apart: 58, 95, 132, 169, 206 and 243. The row at
                // 243 falls below the y < 243 limit and is never sampled.
                MainCanvas.riverBands[r + 2] = r / 7 * 8192;
                MainCanvas.riverBands[r] = MainCanvas.riverBands[r] & ~0xff00 | 8; // no sprite
            }
            // Drawn as in state 11, with the rows still.
            call("drawModeTwoScene", new Class<?>[] {Graphics.class, int.class}, img.getGraphics(), 11);
            for (int r = 0; r < 42; r += 7) {
                int flags = MainCanvas.riverBands[r];
                if ((flags & 7) == 6) {
                    continue; // bridges are drawn with sprites
                }
                // isOverLand must agree with the drawn water colour on every sampled pixel except
                // near a shore. The margin is 5 pixels for rows with bit 0x80 and 2 for the
                // others.
                int slack = (flags & 0x80) != 0 ? 5 : 2;
                // Every fourth line from 2 pixels below the row top, within its 37-pixel band.
                for (int y = rowTop(r) + 2; y < rowTop(r) + 36 && y < 243; y += 4) {
                    img.getRGB(line, 0, 240, 0, y, 240, 1);
                    for (int x = 0; x < 240; x++) {
                        water[x] = (line[x] & 0xffffff) == 0x584fda;
                    }
                    for (int x = 0; x < 240; x++) {
                        boolean hit = (Boolean) call("isOverLand", hitArgs, x, y, r);
                        if (hit == water[x]) {
                            boolean nearShore = false;
                            for (int d = 1; d <= slack; d++) {
                                // A mismatch is allowed only when a pixel up to slack away on
                                // either side has the other colour.
                                nearShore |= x - d >= 0 && water[x - d] != water[x] || x + d < 240 && water[x + d] != water[x];
                            }
                            assertTrue("row " + Integer.toHexString(flags) + " width " + MainCanvas.riverBands[r + 3] + "/"
                                    + MainCanvas.riverBands[r + 4] + ": " + (hit ? "water hits" : "bank misses") + " at "
                                    + x + "," + (y - rowTop(r)), nearShore);
                        }
                    }
                }
            }
        }
    }

    @Test
    public void pixelCollisionReadsMaskRowsWiderThan32Pixels() throws Exception {
        // Only the harness is started, so no game runs while the tables are replaced.
        MidletHarness.init();
        // the tables of the started game are replaced; each start loads them anew
        // sprites 0 and 1: one 40x1 frame each; 0 has only pixel bit 32 set, 1 only bit 0
        GameMidlet.objectTable = new int[21];
        GameMidlet.objectTable[5] = GameMidlet.objectTable[15] = 40 | 1 << 16;
        GameMidlet.objectTable[18] = 1;
        GameMidlet.imageTable = new Image[][] {{Image.createImage(40, 1)}, {Image.createImage(40, 1)}};
        GameMidlet.frameOffsets = new int[][] {{0, 0}, {0, 0}};
        MainCanvas.loadedObjects = new int[] {1, 1, 11, 11};
        MainCanvas.maskOffsets = new int[][] {{0}, null, {5}, null};
        // 40 pixels take 5 bytes, so the masks start at offsets 0 and 5 in maskData.
        MainCanvas.maskData = new byte[] {0, 0, 0, 0, 1, 1, 0, 0, 0, 0};
        Class<?>[] args = {int.class, int.class, int.class, int.class, int.class, boolean.class, int.class,
            int.class, int.class, int.class, int.class, boolean.class};
        // at the same place: the boxes overlap, the pixels don't
        assertEquals(1, call("checkPixelCollision", args, 0, 0, 0, 0, 20, false, 1, 0, 0, 0, 20, false));
        // sprite 1 moved by 32: its bit 0 meets bit 32 of sprite 0
        assertEquals(2, call("checkPixelCollision", args, 0, 0, 0, 0, 20, false, 1, 0, -32, 0, 20, false));
    }

    @Test
    public void depotRefillStopsAtAFullTank() throws Exception {
        newGame();
        pauseGame();
        calm();
        // A depot at the plane's x, at the height of the plane.
        MainCanvas.riverBands[0] = 5 | 0x9d00;
        MainCanvas.riverBands[1] = ((MainCanvas.playerX - 8) * 256 + 6) / 7;
        MainCanvas.riverBands[2] = 36400; // level with the plane
        // Screen positions are recomputed from the new row words before each collision check.
        call("computeScreenPositions", new Class<?>[0]);
        // Each pair is fuel before and fuel after one check. 100 gains 16, 810 stops at 819
        // instead of 826, and a full tank stays at 819.
        int[][] before = {{100, 116}, {810, 819}, {819, 819}};
        for (int[] b : before) {
            MainCanvas.fuelLevel = b[0];
            call("checkPlaneCollisions", new Class<?>[0]);
            assertEquals(b[1], MainCanvas.fuelLevel);
        }
        // The hit flag stays clear, so flying over the depot does not destroy it.
        assertEquals("a depot stays", 5, MainCanvas.riverBands[0] & 0xf);
        assertFalse(MainCanvas.playerCrashed);
    }

    @Test
    public void extraLifeComesOncePerTenThousand() throws Exception {
        newGame();
        pauseGame();
        calm();
        // The row is set at the plane's x and height once; word 0 is rewritten each step with the
        // hit flag clear.
        MainCanvas.riverBands[1] = ((MainCanvas.playerX - 8) * 256 + 6) / 7;
        MainCanvas.riverBands[2] = 36400;
        call("computeScreenPositions", new Class<?>[0]);
        // score before, kind hit, lives after (from 3), threshold after
        int[][] steps = {{9000, 0, 3, 10000}, {9990, 0, 4, 20000}, {10050, 0, 4, 20000}, {19600, 6, 5, 30000}};
        for (int[] s : steps) {
            MainCanvas.modeTwoScore = s[0];
            MainCanvas.riverBands[0] = s[1] | 0x9d00;
            call("checkPlaneCollisions", new Class<?>[0]);
            assertEquals("lives after " + s[0], s[2], MainCanvas.modeTwoLives);
            assertEquals(s[3], MainCanvas.modeTwoNextLifeScore);
        }
    }
}
