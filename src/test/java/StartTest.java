/*
 * Tests start the midlet through a harness and check the main menu's item text ids, then check
 * that createPngImage builds the same 2x2 paletted image from raw index rows (option 0) and from a
 * zlib payload (option 1). tearDown stops the harness after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;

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
        // -4000 sits among the items as a marker, not a string id.
        assertArrayEquals(new int[] {263, 264, 265, -4000, 266, 267}, GameSteps.itemTexts(c));
        assertTrue(GameMidlet.objectTable != null && MainCanvas.lineHeight > 0);
    }

    @Test
    public void palettedFramesBuildFromRowsOrFromAReadyPayload() throws Exception {
        MidletHarness.init();
        byte[] palette = {0, 0, 0, (byte) 255, 0, 0};
        // 2x2 indices: red, black / black, red; option 1 takes them as a zlib stream with filter bytes
        Deflater zlib = new Deflater();
        // Each row is filter byte 0 followed by two indices.
        zlib.setInput(new byte[] {0, 1, 0, 0, 0, 1});
        zlib.finish();
        byte[] payload = new byte[64];
        int length = zlib.deflate(payload);
        Image[] made = {MainCanvas.createPngImage(2, 2, 8, new byte[] {1, 0, 0, 1}, 4, palette, 255, 0),
            MainCanvas.createPngImage(2, 2, 8, payload, length, palette, 255, 1)};
        for (Image img : made) {
            int[] px = new int[4];
            img.getRGB(px, 0, 2, 0, 0, 2, 2);
            // Index 1 picks palette bytes 3 to 5 (255, 0, 0), giving 0xff0000; the mask drops
            // alpha.
            assertEquals(0xff0000, px[0] & 0xffffff);
            assertEquals(0, px[1] & 0xffffff);
            assertEquals(0xff0000, px[3] & 0xffffff);
        }
    }
}
