import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/** The player's steps shared by the tests: start, answer the prompts, reach a screen. */
final class GameSteps {
    /**
     * Key codes of the handset in device/phone.xml; the digit keys are sent as their character
     * codes, 48 for 0.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    private GameSteps() {
    }

    /** Waits until the canvas shows menu screen off. */
    static void waitScreen(final int off) {
        // menuBlock must be set as well, because itemTexts reads it as soon as this returns.
        assertTrue("screen " + off + " not reached, at " + screen(),
                MidletHarness.waitFor(() -> screen() == off && GameMidlet.canvas.menuBlock != null, 15000));
    }

    static int screen() {
        MainCanvas c = GameMidlet.canvas;
        // Returns -1 before the MIDlet has made its canvas, and no screen id equals -1.
        return c == null ? -1 : c.currentScreen;
    }

    /** Text ids of the items of the shown screen. */
    static int[] itemTexts(MainCanvas c) {
        int[] block = c.menuBlock;
        // block[2] holds the item count, and each item takes four ints with its text id first, so
        // item 1's id is at block[8].
        int[] ids = new int[block[2]];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = block[4 + i * 4];
        }
        return ids;
    }

    /** Presses key until screen off shows. */
    static void pressUntil(int key, final int off) {
        pressUntil(key, () -> screen() == off);
    }

    /** Presses key until done holds: the game drops a key that comes while a screen opens. */
    static void pressUntil(int key, BooleanSupplier done) {
        // done is tested before each press, so nothing is pressed if it already holds. At most 40
        // presses with up to 500 ms each, about 20 s.
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            MidletHarness.press(key);
            MidletHarness.waitFor(done, 500);
        }
        assertTrue("key " + key + " had no effect, at screen " + screen(), done.getAsBoolean());
    }

    /** Starts the MIDlet (on fresh records if asked) and answers what it shows up to the main menu. */
    static void toMainMenu(boolean fresh) throws Exception {
        if (fresh) {
            MidletHarness.clearRecordStores();
        }
        MidletHarness.start();
        // Each poll presses the key for the state it finds, then waits up to 500 ms for a change,
        // so one state is not answered twice.
        assertTrue(MidletHarness.waitFor(() -> {
            MainCanvas c = GameMidlet.canvas;
            // Before the canvas exists this is 0, which matches no branch, so nothing is pressed.
            int s = c == null ? 0 : c.canvasState;
            if (s == 0x200010f4) {
                return true;
            }
            if (s == 0x20001080 || s == 0x20001020) {
                MidletHarness.press(FIRE);
            } else if (s == 0x20000004) {
                MidletHarness.press(SOFT_RIGHT);
            }
            MidletHarness.waitFor(() -> GameMidlet.canvas != null && GameMidlet.canvas.canvasState != s, 500);
            return false;
        }, 30000));
    }

    /** A fresh start on empty records: language (first), sound on, title, main menu. */
    static void toMainMenu() throws Exception {
        MidletHarness.clearRecordStores();
        MidletHarness.start();
        waitScreen(128);
        pressUntil(FIRE, 32);
        assertTrue(MidletHarness.waitFor(() -> {
            // SOFT_RIGHT is pressed on every poll, about every 10 ms, until the main menu is
            // current.
            MidletHarness.press(SOFT_RIGHT);
            return screen() == 244;
        }, 20000));
        // This also waits for the menu block, which screen() alone does not show.
        waitScreen(244);
    }
}
