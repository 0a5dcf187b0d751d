import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    @After
    public void tearDown() {
        MidletHarness.stop();
    }

    @Test
    public void startsAndReachesTheMainMenu() throws Exception {
        GameSteps.toMainMenu();
        MainCanvas c = GameMidlet.canvas;
        assertArrayEquals(new int[] {263, 264, 265, -4000, 266, 267}, GameSteps.itemTexts(c));
        assertTrue(GameMidlet.objectTable != null && MainCanvas.lineHeight > 0);
    }
}
