import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
	public static int selectedIndex;

    public static boolean paused;
    public static boolean finished;
    public static boolean gameOver;
    public static boolean gameOver2;
    public static boolean gameOver3;

    public static int menuIndex;
    public static int animFrame;
    public long lastTime;
    public static Image bonusImage;

    public static int bgColor;
    public static int cursorPosition;

    public static int comboCount;
    public static int levelIndex;
    public static int bestScore3;
    public static int animFrame3;
    public static int bestScore4;
    public static int keysFound;
    public static int frameCounter;
    public static int stateCode;
    public static int cursorSpeed;
    public static int bombs;

    public static int[] actorData;

    public static final int[] colorTable;

    /**
     * Three rows of 12 ints hold up to six pairs of run start and length in 8.8 fixed point, with
     * -1 where unused.
     */
    public static int[][] barSegments;
    public static int[] levelData2;

    public static byte[] rawData;
    public static Image iconOne;
    public static Image iconTwo;
    public static Image iconThree;

    public static Image edgeImageLeft;
    public static Image edgeImageLeftDim;
    public static Image edgeImageRight;

    public static Image edgeImageRightDim;
    public static Image fillImage;
    public static Image fillImageDim;
    public static Image fillImageAlt;
    public static Image fillImageAltDim;

    public static int focusCounter;
    public static int pauseTicks;
    public static int introTimer;
    public static int baseY;
    public static int checkpoint;
    public static int bonusKind;
    public static int angle;
    public static int pendingMessage;
    public static int dropCount;
    public static int gravity;
    public static int cameraX;
    public static int cameraY;
    public static int offsetX;
    public static int angle2;
    public static int shiftX;
    public static int gaugeMax;
    public static int bound;
    public static int boardLeft;
    public static int playerX;
    public static int playerY;
    public static int energy;
    public static int maxEnergy;
    public static int anchorX;
    public static int anchorY;
    public static int alpha;
    public static int extraLives;
    public static int alarmTimer;
    public static int highlightIndex;
    public static int scrollX;
    public static int lastEvent;
    public static boolean dirty;
    public static boolean downHeld;
    public static boolean active;
    public static boolean bossFlag;
    public static boolean fireHeld;
    public static boolean alternate;
    public static boolean hardMode2;
    public static int idx;
    public static byte[] soundData;
    public static int[] levelData3;
    public static int[] tileData;
    public static int fxA;
    public static int[] shuffled;
    public static int lineHeight;
    public static String[][] textLines;
    public static String statusText;
    public static final int[] debugFlags;
    public static boolean fullVersion;

    private Player[] players;
    public GameMidlet store;

    /**
     * The image is created once and repainted with fresh noise on every call. Cells span 3 to 62,
     * leaving a 3 px border at the top and left and 1 px at the bottom and right.
     */
    private static void makeCheckerTile() 
    {
        if (bonusImage == null) 
        {
            bonusImage = Image.createImage(64,64);
        }
        Graphics g = bonusImage.getGraphics();

        // background
        g.setColor(0xFFFD583F);
        g.fillRect(0, 0, 64, 64);

        // noise pixels
        g.setColor(0xFF856254);
        for (int x = 3; x < 61; x += 3) 
        {
            for (int y = 3; y < 61; y += 3) 
            {
                if (GameMidlet.nextRandom(2) == 0) 
                {
                    g.fillRect(x, y, 3, 3);
                }	
            }
        }
    }

    
    private void paintScreen(Graphics g) 
    {
        g.setClip(0, 0, 240, 299);

        switch (colorTable[4]) 
        {
            case 2 -> { 
                // The backdrop caps progress at 1000. Tiles start at 700 and grow with the amount
                // past it.
                int a = colorTable[3] > 1000 ? 1000 : colorTable[3];
                paintBackdrop(g, a);

                if (a >= 700 ) 
                {
                    int t = colorTable[3] - 700;
                    paintTwinTiles(g, t, 3);
                    makeCheckerTile();
                }
            }
            case 3 -> { 
                paintBackdrop(g, 1000);
                paintTwinTiles(g, 300, 0);
                paintLeftIcons(g, colorTable[7]);
                paintRightIcon(g, colorTable[2]);
                paintMenuItems(g, colorTable[3]);
            }
            case 4 -> { 
                paintBackdrop(g, 1000);
                paintTwinTiles(g, 300, 0);
                paintLeftIcons(g, colorTable[7]);

                // left toggle move
                drawSprite(g, 51, 0, 42, 133 - (colorTable[2] >> 1) , 20, false);

                paintRightIcon(g, 1);
                // 1000 + 800 * lines is the end of the scroll range, so the list shows fully
                // scrolled.
                paintMenuItems(g, 1000 + 800 * textLines[1].length);
            }
            case 5 -> { 
                paintBackdrop(g, 1000);
                paintTwinTiles(g, 300, 0);
                paintLeftIcons(g, colorTable[2]);
                paintRightIcon(g, 1);
                paintMenuItems(g, 1000 + 800 * textLines[1].length);
            }
            case 6 -> { 
                paintBackdrop(g, 1000);
                paintTwinTiles(g, 300, 1);
                paintRightIcon(g, colorTable[2] & 1);
                paintMenuItems(g, 1000 + 800 * textLines[1].length);
            }
            default -> { }
        }
    }

    private void paintLeftIcons(Graphics g, int v)
    {
        g.setClip(42, 112, 60, 60);

        if (v > 3) 
        {
            // Values above 3 are drawn as 2.
            v = 2;
        }
        drawSprite(g, 48, v <= 4 ? 0 : v - 4, 42, 112 + (v == 4 ? 2 : 0), 20, false);

        if (v <= 4 && v != 1 && v != 3) 
        {
            drawSprite(g, 49, 0, 63, 139 + (v == 3 ? 2 : 0), 20, false);
        }		
        if (v <= 4 && v >= 2) 
        {
            drawSprite(g, 50, 0, 63, 154 + (v == 4 ? 2 : 0), 20, false);
        }
    }

    private void paintRightIcon(Graphics g, int v)
    {
        g.setClip(138, 112, 60, 60);

        drawSprite(g, 52, v < 3 ? 0 : 1, 138, 112, 20, false);
        if (v == 1 || v == 2) 
        {
                drawSprite(g, 53, 0, 159, 136, 20, false);
        }
        if (v == 2) 
        {
            drawSprite(g, 54, 0, 153, 150, 20, false);
        }
    }

    
    private static void paintBackdrop(Graphics g, int v)
    {
        // v is in thousandths from 0 to 1000. The top band grows to 100 px, and the bottom edge t
        // rises from 299 to 185.
        g.setColor(0xFF000000);
        // top
        g.fillRect(0, 0, 240, 100 * v / 1000);

        int t = 185 + (1000 - v) * 114 / 1000;
        // From v = 693 the edge is above 220, and up to 220 only an inset band from x 25 to 214 is
        // filled. Example: v = 700 gives t = 219.
        if (t < 220) 
        {
            g.fillRect(25, t, 190, 299 - t);
            t = 220;
        }
        // bottom
        g.fillRect(0, t, 240, 299 - t);
    }

    private static void paintTwinTiles(Graphics g, int v, int n)
    {
        // Maps 0..300 to a side of 0..64 px, e.g. 150 gives 32. Larger inputs give larger squares,
        // tiled at 64 px.
        v = 16384 * v / 300 >> 8;

        g.setColor(0xFFFD583F);

        // The squares are centred on (72, 142) and (168, 142), the centres of the icon clips.
        int t0 = 72 - (v >> 1);
        int t1 = 142 - (v >> 1);

        g.setClip(t0, t1, v, v);
        g.fillRect(t0, t1, v, v);

        // Bit 0 overlays bonusImage on the left square and bit 1 on the right. The image must
        // exist first, and the clip is left on the right square.
        if ((n & 1) != 0) 
        {
            for(int x = 0; x < v; x+=64)
            {
                for(int y = 0; y < v; y+=64)
                {                   
                    g.drawImage(bonusImage, t0 + x, t1 + y, 20);
                }
            }            
        }	

        t0 = 168 - (v >> 1);

        g.setClip(t0, t1, v, v);
        g.fillRect(t0, t1, v, v);

        if ((n & 2) != 0) 
        {
            for(int x = 0; x < v; x+=64)
            {
                for(int y = 0; y < v; y+=64)
                {
                    g.drawImage(bonusImage, t0 + x, t1 + y, 20);
                }
            }
        }
    }

    private void paintMenuItems(Graphics g, int v) 
    {
        g.setClip(24, 186, 240, 113);

        int t = (lineHeight + 1) * textLines[1].length;

        // Progress starts at 1000 and is clamped to 0..800 per line. An empty list draws nothing.
        v -= 1000;

        if (v >= 800 * textLines[1].length) 
        {               
            v = 800 * textLines[1].length;
        } 
        else if (v < 0) 
        {
            v = 0;
        }
        int t0;
        if (t > 111) 
        {
            // Reached only when t > 111, so the length is nonzero. Example: 10 lines of 15 px give
            // t = 160 and an overflow of 49, so at half progress the list starts at 162.
            t0 = 186 - (t - 111) * v / (800 * textLines[1].length);
        } 
        else 
        {
            t0 = 186 + ((186 - t) >> 1);
        }
        for (int i = 0; i < textLines[1].length; i++) 
        {
            drawTextIfVisible(g, textLines[1][i], 120, t0, 17);

            t0 += lineHeight + 1;
        }
    }

    private static void paintSegments(Graphics g, int id, int y) 
    {
        int t0 = -1;

        for (int i = 0; i < 12; i += 2) 
        {
            if (barSegments[id][i] != -1) 
            {
                // Converts 8.8 values to pixels at 6 per bit. Only the gaps between consecutive
                // runs are filled. Example: runs (512, 768) and (2560, 256) end at 12 + 18 = 30
                // and restart at 60, giving a 30 px bar from x = 30.
                int p0 = (barSegments[id][i] >> 8) * 6;

                int p1 = (barSegments[id][i + 1] >> 8) * 6;

                if (t0 != -1) 
                {
                    g.fillRect(t0 + 0 + 0, y, p0 - t0, 3);
                }	                
                t0 = p0 + p1;
            }
        }
    }

    private static void loadSegments() 
    {
        for (int i = 0; i < 3; i++) 
        {
            for (int j = 0; j < 12; j++) 
            {
                barSegments[i][j] = -1;
            }                
        }
        for (int id = 0; id < 3; id++) 
        {
            int k = 0;
            // two ints per bar form a 40-bit mask
            long v = ((long)levelData2[comboCount + (id << 1) + 0] << 20) | levelData2[comboCount + (id << 1) + 1];
            int sum = 0;
            int cnt = 0;

            // sum and cnt count bits in 8.8 fixed point, 256 per bit. A run closes at a set bit
            // whose lower neighbour is clear. At bit 0, sh >> 1 is 0, so a run reaching the end
            // also closes. Example: bits 37 to 35 set with bit 34 clear store start 512 and length
            // 768, which is offset 2 and three bits long.
            for (long sh = (long)0x8000000000L; sh != 0; sh >>= 1) 
            {
                if ((v & sh) != 0) 
                {
                    cnt += 256;	
                }
                sum += 256;

                if ((v & sh) != 0 && (v & (sh >> 1)) == 0) 
                {
                    // Each row has 12 slots, so a mask may hold at most six runs.
                    barSegments[id][k++] = sum - cnt;
                    barSegments[id][k++] = cnt;
                    cnt = 0;
                } 
            }
        }
        // Bit 1 of word 15 of the block clears obstacles as soon as the bars are built.
        if ((levelData2[comboCount + 15] & 2) != 0)
        {
            clearObstacles(0, true, 1);                
        }
    }

    private void loadSaveData() 
    {
        boolean found = false;
        try 
        {
            rawData = GameMidlet.readRecord("H");
            found = readSaveHeader() != 0;
        } 
        catch (Exception ignored) {}

        if (!found) 
        {
            // bombs = -1 marks that no save exists; clearSave uses the same marker.
            bombs = -1;
        }
    }

    private static int readSaveHeader() 
    {
        int sz = 0;

        if (rawData == null) 
        {
            return 0;
        }
        // Only layout version 3 is read: a version byte, then four ints, so a valid header returns
        // offset 17. Null data or another version returns 0, which callers treat as no save.
        if (rawData[0] == 3) 
        {
            sz++;

            bombs = readInt(rawData, sz);
            sz += 4;

            levelIndex = readInt(rawData, sz);
            sz += 4;

            comboCount = readInt(rawData, sz);
            sz += 4;

            stateCode = readInt(rawData, sz);
            sz += 4;
       }
        return sz;
    }


    /**
     * Reads the body after the 17-byte header in exactly the order writeSave writes it. A change
     * to either side must be made to both.
     */
    private void readSave() 
    {
        int sz;
        if ((sz = readSaveHeader()) != 0) 
        {
            bestScore3 = readInt(rawData, sz);
            sz += 4;

            bestScore4 = readInt(rawData, sz);
            sz += 4;

            keysFound = readInt(rawData, sz);
            sz += 4;

            frameCounter = readInt(rawData, sz);
            sz += 4;

            actorData = readIntArray(rawData, sz, null);		
            // Arrays are stored as a length int followed by the values, so the offset moves 4
            // bytes per value plus 4.
            sz += actorData.length << 2;	
            sz += 4;

            readIntArray(rawData, sz, colorTable);
            sz += colorTable.length << 2;
            sz += 4;

            // Rows are reallocated at 12 entries before being filled from the save.
            barSegments = new int[3][12];

            readIntArray(rawData, sz, barSegments[0]);

            sz += barSegments[0].length << 2;
            sz += 4;

            readIntArray(rawData, sz, barSegments[1]);
            sz += barSegments[1].length << 2;
            sz += 4;

            readIntArray(rawData, sz, barSegments[2]);
            sz += barSegments[2].length << 2;
            sz += 4;

            copyLevelData();

            // One int per 16-int block, applied after copyLevelData. The count comes from
            // levelData2.length, so a save lines up only while the table has as many blocks as
            // when it was written.
            for (int base = 0; base < levelData2.length; base += 16) 
            {
                int v = readInt(rawData, sz);
                sz += 4;
                levelData2[base + 15] = v;
            }

            initLevelParams();
        }
        rawData = null;
    }

    private void writeSave() 
    {
        int s;
        ByteArrayOutputStream bValue = new ByteArrayOutputStream();
        DataOutputStream dOut = new DataOutputStream(bValue);

        try 
        {
            // Layout: version byte 3, eight ints, then length-prefixed actorData, colorTable and
            // the three barSegments rows, then word 15 of each levelData2 block.
            dOut.writeByte(3);
            writeInt(dOut, bombs);
            writeInt(dOut, levelIndex);
            writeInt(dOut, comboCount);
            writeInt(dOut, stateCode);

            writeInt(dOut,  bestScore3);
            writeInt(dOut,  bestScore4);
            writeInt(dOut,  keysFound);
            writeInt(dOut, frameCounter);
            int[] arr = actorData ;
            writeInt(dOut, arr.length);

            for (int i = 0; i < arr.length; i++) 
            {
                writeInt(dOut, arr[i]);
            }		                                  

            arr = colorTable;

            s = arr.length;

            writeInt(dOut, s);

            for (int i = 0; i < s; i++) 
            {
                writeInt(dOut, arr[i]);
            }

            arr = barSegments[0];

            s = arr.length;

            writeInt(dOut, s);

            for (int i = 0; i < s; i++) 
            {
                writeInt(dOut, arr[i]);
            }			                

            arr = barSegments[1];

            s = arr.length;

            writeInt(dOut, s);

            for (int i = 0; i < s; i++) 
            {
                writeInt(dOut, arr[i]);
            }

            arr = barSegments[2];

            s = arr.length;

            writeInt(dOut, s);

            for (int i = 0; i < s; i++) 
            {
                writeInt(dOut, arr[i]);
            }			

            for (int base = 0; base < levelData2.length; base += 16) 
            {
                writeInt(dOut, levelData2[base + 15]);
            }
        }
        catch (Exception ignored) {}

        rawData = bValue.toByteArray();

        store.writeRecord("H", rawData);
    }

    private static void clearSave() 
    {
        bombs = -1;

        rawData = null;
    }

    private void resetGame() 
   {		       
        // fxA == -1 starts a fresh run. Otherwise lives, energy and progress carry over, and only
        // the camera, board and images below are reset.
        if (fxA == -1) 
        {
            introTimer = 0;
            baseY = 0;
            checkpoint = 0;
            focusCounter = 0;
            hardMode2 = false;
            anchorY = 1;
            scrollX = 0;
            extraLives = 3;
            dropCount = -6;
            offsetX = 0;
            angle2 = 35;
            downHeld = false;
            gaugeMax = 3840;
            bound = 144;
            alternate = true;
            gravity = 4;
            alarmTimer = -1;
            highlightIndex = -1;
            active = false;
            fireHeld = false;
            anchorX = 1;
            // Energy pickups in updateObjects cap at the literal 819, not maxEnergy, so these must
            // change together.
            maxEnergy = 819;
            energy = 819;
            pendingMessage = -1;
            angle = 0;
            pauseTicks = 0;
        }
        if (pendingMessage >= 0) 
        {
            wrapText(describeItem(358), 1, 196);
        }
        bonusKind = 0;

        // restartLevel sets the same start values; keep both in step.
        cameraX = 640;
        cameraY = 0;

        boardLeft = -128;

        dirty = false;
        // This is the next multiple of 10000 above anchorY, e.g. 23450 gives 30000.
        alpha = (anchorY / 10000 + 1) * 10000;

        if (fullVersion) 
        {
            soundData = GameMidlet.loadObjectBytes(11);
        } 
        else 
        {
            soundData = GameMidlet.loadObjectBytes(10);
        }
        levelData3 = new int[] 
        {
            60, 60, 30, 100, 0, 80, 500
        };

        loadFrames(shuffled, 123);
        edgeImageLeft = Image.createImage(112, 37);
        edgeImageRight = Image.createImage(112, 37);
        edgeImageLeftDim = Image.createImage(112, 37);
        edgeImageRightDim = Image.createImage(112, 37);
        fillImage = Image.createImage(112, 37);
        fillImageAlt = Image.createImage(112, 37);
        fillImageDim = Image.createImage(112, 37);
        fillImageAltDim = Image.createImage(112, 37);

        // A failed load leaves the icons as they were.
        try 
        {
            iconOne = GameMidlet.loadImage(120);
            iconTwo = GameMidlet.loadImage(121);
            iconThree = GameMidlet.loadImage(122);
        } 
        catch (Exception ignored) 
        {
        }
        Graphics gLeftA = edgeImageLeft.getGraphics();
        Graphics gRightA = edgeImageRight.getGraphics();
        Graphics gLeftB = edgeImageLeftDim.getGraphics();
        Graphics gRightB = edgeImageRightDim.getGraphics();
        Graphics gFillA = fillImage.getGraphics();
        Graphics gFillB = fillImageAlt.getGraphics();
        Graphics gFillC = fillImageDim.getGraphics();
        Graphics gFillD = fillImageAltDim.getGraphics();

        gLeftA.setColor(0xFF355F18);
        gLeftA.fillRect(0, 0, 112, 37);
        gLeftA.setColor(0xFF584FDA);
        gRightA.setColor(0xFF355F18);
        gRightA.fillRect(0, 0, 112, 37);
        gRightA.setColor(0xFF584FDA);
        gLeftB.setColor(0xFF6E9C42);
        gLeftB.fillRect(0, 0, 112, 37);
        gLeftB.setColor(0xFF584FDA);
        gRightB.setColor(0xFF6E9C42);
        gRightB.fillRect(0, 0, 112, 37);
        gRightB.setColor(0xFF584FDA);
        gFillA.setColor(0xFF355F18);
        gFillA.fillRect(0, 0, 112, 37);
        gFillA.setColor(0xFF584FDA);
        gFillB.setColor(0xFF355F18);
        gFillB.fillRect(0, 0, 112, 37);
        gFillB.setColor(0xFF584FDA);
        gFillC.setColor(0xFF6E9C42);
        gFillC.fillRect(0, 0, 112, 37);
        gFillC.setColor(0xFF584FDA);
        gFillD.setColor(0xFF6E9C42);
        gFillD.fillRect(0, 0, 112, 37);
        gFillD.setColor(0xFF584FDA);

        // slope of 37/112 drawn with an integer error term
        int err = 56;
        int w = 0;

        // idx is a shared static, so nothing called from this loop may change it. Column height is
        // floor((56 + 37*idx) / 112): 0 at column 0, 1 at column 2, 37 at column 111. The fill
        // images are mirrored, growing from the right.
        for (idx = 0; idx < 112; idx++) 
        {
            gLeftA.fillRect(idx, 0, 1, w);
            gLeftB.fillRect(idx, 0, 1, w);
            gRightA.fillRect(idx, 37 - w, 1, w);
            gRightB.fillRect(idx, 37 - w, 1, w);
            gFillA.fillRect(111 - idx, 0, 1, w);
            gFillC.fillRect(111 - idx, 0, 1, w);
            gFillB.fillRect(111- idx, 37 - w, 1, w);
            gFillD.fillRect(111 - idx, 37 - w, 1, w);
            err += 37;
            w += err / 112;
            err %= 112;
        }
        if (fxA == -1) 
        {
            tileData = new int[42];

            prepareTables();
        }
        setupBoard();

        for (int i = 0; i < 4; i++) 
        {
            debugFlags[i] = 0;
        }
    }

    private void resetIfNeeded() 
    {
        // restartLevel does nothing unless active is set; the values below are forced either way.
        restartLevel();

        extraLives = 3;
        anchorX = 1;
        alpha = 10000;

        gameBuild(8202); 			

        restart();
    }

    private int updateState2() 
    {
        if (lastEvent == 11) 
        {
            bossFlag = true;
            wrapText(describeItem(351), 0, 198);
        }
        if (lastEvent == 14) 
        {
            wrapText(describeItem(358), 1, 196);
        }
        // Callers then see 10 whatever lastEvent was.
        if (fxA == -1) 
        {
            wrapText(describeItem(351), 0, 198);
            lastEvent = 10;
        }
        return lastEvent;
    }

    private static int updateStateQuick() 
    {
        if (lastEvent == 11) 
        {
            bossFlag = true;
        }
        return lastEvent;
    }

    private void releaseImages() 
    {
        releaseFrames();

        soundData = null;

        releaseFrames();

        edgeImageLeft = edgeImageRight = edgeImageLeftDim = edgeImageRightDim = fillImage = fillImageAlt = fillImageDim = fillImageAltDim = null;

        iconOne = iconTwo = iconThree = null;
    }

    private void restartLevel()
    {
        // Acts only after a life was lost. It takes one life, copies introTimer into checkpoint
        // and baseY, and restores the start values.
        if (active) 
        {
            active = false;
            checkpoint = introTimer;
            pauseTicks = 0;
            fireHeld = hardMode2;
            baseY = introTimer;
            downHeld = false;

            cameraX = 640;
            cameraY = 0;
            offsetX = 0;
            angle2 = 35;
            gaugeMax = 3840;
            boardLeft = -128;
            alternate = true;
            dropCount = -6;
            gravity = 4;

            extraLives--;
            alarmTimer = -1;
            highlightIndex = -1;
            energy = 819;
            angle = 0;
            pendingMessage = -1;

            prepareTables();

            for (int k = 0; k < 4; k++) 
            {
                debugFlags[k] = 0;
            }
        }
    }

    private void updateObjects() 
    {

        for (idx = 0 ; idx < 42; idx+=7) 
        {
            // Screen y from word 2. Example: 8192 * 37 / 32 = 9472, and >> 8 gives 37, so y is 95.
            int t = 58 + (tileData[idx + 2] * 37 / 32 >> 8);

            // In word 0, bits 0 to 2 hold the kind and bit 3 marks it collected. Bit 4 goes to the
            // collision test, and bits 8 to 15 become 0x12 on pickup. Kind 4 and collected records
            // are never taken.
            int x = tileData[idx + 0] & 7;

            if ((tileData[idx + 0] & 8) == 0 && x != 4 && 2 == checkPixelCollision(7, 1 - shiftX, playerX, playerY, 20, false, x, 0, tileData[idx + 5], tileData[idx + 6], 20, (tileData[idx + 0] & 16) != 0)) 
            {
                // Kind 5 is not marked collected, so it refills on every frame of overlap.
                if (x == 5) 
                {
                    if ((energy += 16) > 819) 
                    {
                        energy = 819;
                    }                        
                } 
                else 
                {
                    if (!fullVersion) 
                    {
                        active = true;
                        alarmTimer = 18;
                        highlightIndex = idx;
                   }

                    // levelData3 has entries for kinds 0 to 6 only.
                    anchorX += levelData3[tileData[idx + 0] & 7];
                    tileData[idx + 0] |= 8;
                    tileData[idx + 0] &= ~0xFF00;
                    tileData[idx + 0] |= 0x1200;

                    // Gives one life per 10000 points; the largest entry, 500, cannot cross two
                    // thresholds at once.
                    if (anchorX > alpha) 
                    {
                        alpha += 10000;
                        extraLives++;
                    }
                }
            }

            // The record spans 37 px from t. The player is probed at both bottom corners, the top
            // middle and both side middles of a 14 px box.
            if (t <= playerY + 14 && t + 37 >= playerY
                    && (checkHit(playerX, playerY + 14, idx) ||
                    checkHit(playerX + 14, playerY + 14, idx) ||
                    checkHit(playerX + 7, playerY, idx) ||
                    checkHit(playerX + 14, playerY + 7, idx) ||
                    checkHit(playerX, playerY + 7, idx))) 
            {
                active = true;
                alarmTimer = 18;
            }
        }
        if (active) 
        {
            vibrate2(300);
        }
    }

    private static boolean isSolidAt(int base)
    {
        // True when bit 7 is set and word 3 is not 0x10, or when bit 7 is clear, word 3 is 0x10
        // and word 4 is not.
        if (((tileData[base + 0] & 0x80) != 0 && tileData[base + 3] != 0x10) || ((tileData[base + 0] & 0x80) == 0 && tileData[base + 3] == 0x10 && tileData[base + 4] != 0x10)) 
        {
            return true;
        }
        return false;
    }
}
