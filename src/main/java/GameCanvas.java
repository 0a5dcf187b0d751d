import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements PlayerListener, Runnable, CommandListener {

    public static int gameTime;
    public static boolean musicEnabled;
    public static boolean paused;
    public static boolean soundEnabled;
    public static boolean gameOver;
    public static boolean hideProgress;
    public static int selectedIndex;
    public static int scrollOffset;
    public static int menuIndex;
    public static int countdown;
    public static final String[] labelTexts;
    public static final int[] labelIds;
    public static Image borderImage;
    public static Image headerImage;
    public static Image panelImage;
    public static Image footerImage;
    public static Image extraImage;
    public static Image[] frameImages;
    public static Image rightArrowImage;
    public static Image leftArrowImage;
    public static int slideOffset;
    public static byte loadState;
    public static byte currentRecord;
    public static Image logoImage;
    private static byte flags;
    public static int progressX;
    public static int textScroll;
    public static int pauseDelay;
    public static String[] helpTexts;
    public int menuValue;
    public static boolean debugMode;
    public static int bgColor;
    public static int bottomColor;
    public static int cursorPosition;
    public static int comboCount;
    public static int levelIndex;
    public static int keysFound;
    public static int timer;
    public static int endTime;
    public static int frameCounter;
    public static int stateCode;
    public static int cursorSpeed;
    public static int bombs;
    public static boolean fresh;
    public static byte[][] spriteData;
    public static int[] actorData;
    public static final int[] colorTable;
    public static int[][] frameData;
    public static int[][] barSegments;
    public static int[] levelData2;
    public static byte[] rawData;
    public static int[][] hitBoxes;
    public static Image iconOne;
    public static Image iconTwo;
    public static Image iconThree;
    public static int waveCounter;
    public static int focusCounter;
    public static int roundTimer;
    public static int bonusCount;
    public static int collectedMask;
    public static int fxA;
    public static int attempts;
    public static int bestScore;
    public static int bestScore2;
    public static int[] levelParams;
    public static int lineHeight;
    public static int fontStep;
    public static int blinkCounter;
    public static String[][] textLines;
    public static byte activeMask;
    public static String statusText;
    public static final int[] debugFlags;
    public static boolean fullVersion;
    public static boolean canAdvance;
    public static boolean hardModeFlag;
    public static int aimAngle;
    public int[] enemyStates;
    public int currentScreen;
    public int cursorIndex;
    public int currentLevel;
    private Player[] players;
    public long frameFlags;
    public long clearFlags;
    public long elapsedNanos;
    private int keyBuffer;
    private int[] keyCodes;
    private int colorIndex;
    public int actionFlags;
    public int commandFlags;
    public GameMidlet store;

    private void drawScreen(Graphics graphics) {
        try {
            int y = 0;
            int listTop = 85 + lineHeight + 15;
            int contentHeight = 0;
            int viewHeight = 0;
            int cursorOffset = 0;
            int centerOffset = 0;
            int visibleHeight = 0;
            for (int height = headerImage.getHeight(); height < 299 - footerImage.getHeight(); height += borderImage.getHeight()) {
                graphics.drawImage(borderImage, 0, height, 20);
                graphics.drawImage(borderImage, 240, height, 24);
            }
            graphics.drawImage(panelImage, 0, headerImage.getHeight() + 2, 20);
            graphics.drawImage(footerImage, 120, 299, 33);
            graphics.drawImage(headerImage, 120, 0, 17);
            // && binds tighter than ||, so screen 128 with currentLevel above 1 shows the bar even
            // when hideProgress is set or activeMask is 0.
            if (!hideProgress && activeMask != 0 && currentScreen != 32 && currentScreen != 128 || currentScreen == 128 && currentLevel > 1) {
                int total = 20;
                int frame = 0;
                int titleIndex;
                int boxStyle;
                int startSprite;
                int endSprite;
                int score;
                int progress;
                // Bit 0 takes priority over bit 1; with neither set, the third branch runs.
                if ((activeMask & 1) != 0) {
                    titleIndex = 2;
                    // count the bits still clear in the collected mask
                    int missing = 0;
                    for (int bit = 0; bit < 32; bit++) {
                        missing += 1 - (collectedMask >> bit & 1);
                    }
                    total = 32;
                    this.describeItem(314);
                    // The bar spans x 37 to 203 (166 px). With 8 bits missing, the marker stops at
                    // 37 + 8*166/32 = 78.
                    if (progressX <= 37 + missing * 166 / 32) {
                        // The marker moves one pixel per frame, and frames 1 to 5 cycle every 4
                        // pixels.
                        frame = 1 + (progressX++ >> 2) % 5;
                        // Once the marker stops, the text waits 60 frames before scrolling
                        // resumes.
                        pauseDelay = 60;
                    } else {
                        if (pauseDelay == 0) {
                            textScroll += 180;
                        } else {
                            pauseDelay--;
                        }
                        frame = 0;
                    }
                    boxStyle = 26;
                    startSprite = 0;
                    endSprite = 2;
                    score = bestScore2;
                    // This maps the marker back to a count. At x 78 it gives 41*32/166 = 7, not 8,
                    // because the division truncates.
                    progress = (progressX - 37) * 32 / 166;
                } else if ((activeMask & 2) != 0) {
                    titleIndex = 1;
                    int count = waveCounter % 20;
                    this.describeItem(315);
                    if (progressX <= 37 + count * 166 / 20) {
                        progressX++;
                        pauseDelay = 60;
                    } else if (pauseDelay == 0) {
                        textScroll += 180;
                    } else {
                        pauseDelay--;
                    }
                    boxStyle = 36;
                    endSprite = 0;
                    startSprite = 0;
                    score = bestScore;
                    progress = (progressX - 37) * 20 / 166;
                } else {
                    titleIndex = 0;
                    int count = frameCounter % 20;
                    this.describeItem(316);
                    // This bar is 159 px wide instead of 166, and the progress below uses the same
                    // width.
                    if (progressX <= 37 + count * 159 / 20) {
                        frame = 7 + (progressX++ & 3);
                        pauseDelay = 60;
                    } else {
                        if (pauseDelay == 0) {
                            textScroll += 180;
                        } else {
                            pauseDelay--;
                        }
                        frame = 7 + (blinkCounter & 3);
                    }
                    boxStyle = 7;
                    startSprite = 8;
                    endSprite = 9;
                    score = cursorSpeed;
                    progress = (progressX - 37) * 20 / 159;
                }
                if (currentScreen == 336) {
                    // hold the scrolling text briefly at each line
                    if (textScroll >> 8 == lineHeight * 3 + 2) {
                        pauseDelay = 60;
                        textScroll += 180;
                    }
                    if (textScroll >> 8 == lineHeight) {
                        pauseDelay = 60;
                        textScroll += 180;
                    }
                    // Past five lines, the text wraps back to its start.
                    if (textScroll >> 8 > lineHeight * 5) {
                        textScroll = 0;
                    }
                    String progressText = this.describeItem(380) + " " + progress + "/" + total
                            + "\n\n" + this.describeItem(360) + " " + score;
                    frameImages[0].getHeight();
                    int width = frameImages[0].getWidth();
                    drawBox(graphics, (240 - width >> 1) - 0, 10, frameImages[0].getHeight() + 0, width + 0, boxStyle, -16777216);
                    if ((activeMask & 2) != 0) {
                        graphics.drawImage(iconOne, 120, 42, 33);
                        graphics.drawImage(iconTwo, progressX, 42, 33);
                        graphics.drawImage(iconThree, 203, 42, 33);
                    } else {
                        drawSprite(graphics, startSprite, frame, progressX, 42, 33, false);
                        drawSprite(graphics, endSprite, 0, 203, 42, 33, (activeMask & 4) != 0);
                    }
                    graphics.setColor(-1);
                    graphics.drawLine(37, 46, 203, 46);
                    graphics.drawLine(37, 46, 37, 55);
                    graphics.drawLine(203, 46, 203, 55);
                    graphics.setClip(0, 57, 240, lineHeight);
                    drawText(graphics, progressText, 0, 57 + lineHeight - (textScroll >> 8), true, false);
                    graphics.setClip(0, 0, 240, 299);
                }
                if (currentScreen != 336) {
                    // slideOffset 750 lifts the image by its full height; 375 lifts it halfway.
                    graphics.drawImage(frameImages[titleIndex], 120, 0 - slideOffset * frameImages[titleIndex].getHeight() / 750, 17);
                }
            }
            String title;
            if (enemyStates[0] == -4000) {
                title = helpTexts[0];
            } else {
                title = this.describeItem(enemyStates[0]);
            }
            graphics.setClip(0, 0, 240, 299);
            drawText(graphics, title, 0, 85, true, false);
            // The list starts below the wrapped title, which drawText keeps in textLines[0].
            int listY = listTop + (textLines[0].length - 1) * lineHeight;
            if (currentScreen == 244) {
                int quarter = frameImages[0].getHeight() >> 2;
                int left = 240 - frameImages[0].getWidth() >> 1;
                int arrowY = 0 + (quarter << 1);
                graphics.drawImage(leftArrowImage, left - ((blinkCounter & 8) >> 1) + 0, arrowY, 24);
                int right = left + frameImages[0].getWidth();
                graphics.drawImage(rightArrowImage, right + ((blinkCounter & 8) >> 1) - 0, arrowY, 20);
            }
            graphics.setClip(0, listY, 240, 240 - listY);
            // first pass measures the list, second pass draws it
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 1) {
                    // Clearing paused makes pass 1 hand null text to drawText, so it redraws the
                    // lines wrapped in pass 0 instead of wrapping them again.
                    paused = false;
                    viewHeight = 240 - listY;
                    if (contentHeight <= viewHeight) {
                        // A list shorter than the view is centred vertically.
                        centerOffset = viewHeight - contentHeight >> 1;
                    } else {
                        centerOffset = 0;
                    }
                } else {
                    centerOffset = 0;
                }
                int startY = y;
                visibleHeight = contentHeight > viewHeight ? viewHeight : contentHeight;
                if (pass == 1) {
                    if (cursorIndex >= 0 && contentHeight > viewHeight) {
                        // scrollOffset is 8.8 fixed point; this puts the cursor item in the middle
                        // of the view.
                        scrollOffset = cursorOffset - (viewHeight >> 1) << 8;
                    }
                    if (contentHeight > viewHeight && scrollOffset >= 0) {
                        // Clamps the offset to 0..(contentHeight - viewHeight) pixels; content 300
                        // in a 140 view allows at most 160 << 8.
                        if (scrollOffset > contentHeight - viewHeight << 8) {
                            scrollOffset = contentHeight - viewHeight << 8;
                        }
                    } else {
                        scrollOffset = 0;
                    }
                    y = centerOffset + listY - (scrollOffset >> 8);
                }
                int item = 0;
                int offset = 4;
                while (item < enemyStates[2]) {
                    int textId = enemyStates[offset + 0];
                    String text = null;
                    if (paused) {
                        // Negative ids are markers for generated text rather than text ids.
                        if (textId >= 0) {
                            text = this.describeItem(textId);
                        } else if (textId == -3000) {
                            if (countdown == 1) {
                                text = this.describeItem(348);
                            } else {
                                int level = 0;
                                if ((activeMask & 2) != 0) {
                                    level = 1;
                                } else if ((activeMask & 4) != 0) {
                                    level = 2;
                                }
                                text = this.describeItem(345 + level);
                            }
                        } else if (textId == -3001) {
                            text = statusText;
                        } else if (textId == -4000) {
                            loadConfig();
                            if ((text = helpTexts[0]) != null) {
                                text = text.toUpperCase();
                            }
                        } else if (textId == -4001) {
                            text = helpTexts[1];
                        }

                        // append the on/off state of the setting this item toggles
                        if ((enemyStates[offset + 3] & 0x4000000) > 0) {
                            // Bit 0x4000000 marks a toggle item and bits 8 to 15 pick the setting.
                            // A setting value of 0 shows text 326; anything else shows 325.
                            text = text + ": " + this.describeItem(store.getSetting((enemyStates[offset + 3] & 0xff00) >> 8) == 0 ? 326 : 325);
                        }
                    }

                    if (canPlay(textId)) {
                        // The item uses slot item + 1 because slot 0 holds the title.
                        y = drawText(graphics, text, item + 1, y, pass == 1, false);
                        if (cursorIndex == item) {
                            cursorOffset = y - startY;
                        }
                    }
                    item++;
                    offset += 4;
                }

                if (pass == 0) {
                    contentHeight = y - startY;
                }
            }

            graphics.setClip(0, 0, 240, 299);
            // Scroll arrows blink every 8 frames and appear only when the list overflows. Each
            // arrow shows only while more content lies in its direction.
            if ((blinkCounter & 8) == 8 && contentHeight > viewHeight) {
                graphics.setColor(0xD68639);

                // top
                if (scrollOffset != 0) {
                    for (int line = 0; line < 8; line++) {
                        graphics.drawLine(232 - line, centerOffset + listY + line, 232 + line, centerOffset + listY + line);
                    }
                }

                // bottom
                if (scrollOffset != contentHeight - viewHeight << 8) {
                    for (int line = 0; line < 8; line++) {
                        graphics.drawLine(232 - line, centerOffset + listY + visibleHeight - line - 1, 232 + line, centerOffset + listY + visibleHeight - line - 1);
                    }
                }
            }

            // While a record is selected and the logo is loaded, the logo covers the whole screen.
            if (currentRecord >= 0 && logoImage != null) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 299);
                graphics.drawImage(logoImage, 120, 149, 3);
            }
        } catch (Exception exception) {
        }
    }

    private int drawText(Graphics graphics, String text, int lineIndex, int y, boolean survive, boolean direct) {
        if (text != null) {
            if (direct) {
                textLines[lineIndex] = new String[]{text};
            } else {
                wrapText(text, lineIndex, 168);
            }
        }

        // Each block starts one pixel down, and each line takes lineHeight + 1.
        y += 1;

        // lineIndex - 1 accounts for the title in slot 0; cursorIndex -1 means no cursor.
        if (survive && lineIndex - 1 == cursorIndex && cursorIndex != -1) {
            // The marker colour flips every 10 frames.
            graphics.setColor((blinkCounter / 10 & 1) == 1 ? -424146 : -6719659);
            // left
            graphics.fillRect((240 - measureText(textLines[lineIndex][0]) >> 1) - lineHeight + 0, y + (lineHeight >> 2) + ((textLines[lineIndex].length - 1) * lineHeight >> 1) + 0, lineHeight >> 1, lineHeight >> 1);
            // right
            graphics.fillRect((240 + measureText(textLines[lineIndex][0]) >> 1) + (lineHeight >> 1) - 0, y + (lineHeight >> 2) + ((textLines[lineIndex].length - 1) * lineHeight >> 1) + 0, lineHeight >> 1, lineHeight >> 1);
        }

        for (int line = 0; line < textLines[lineIndex].length; ++line) {
            // With survive false nothing is drawn but y still advances, which is how pass 0
            // measures. Lines outside the screen are skipped the same way.
            if (survive && y > 0 - lineHeight && y < 299) {
                drawTextIfVisible(graphics, textLines[lineIndex][line], 120, y - fontStep, 17);
            }

            y += lineHeight + 1;
        }

        return y + 1 - 1;
    }

    private void saveGame() {
        try {
            // Blocks the calling thread for half a second before writing.
            Thread.sleep(500);
        } catch (Exception e) {
        }

        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            // Record layout: version 3, aimAngle, bestScore2, cursorSpeed, bestScore, activeMask.
            // loadGame reads the same order and must change with it.
            dataoutputstream.writeByte(3);
            // aimAngle is written as one byte, so only -128..127 survives a save.
            dataoutputstream.writeByte(aimAngle);
            dataoutputstream.writeInt(bestScore2);
            dataoutputstream.writeInt(cursorSpeed);
            dataoutputstream.writeInt(bestScore);
            dataoutputstream.writeByte(activeMask);
        } catch (Exception exception) {
        }
        this.store.setRecord(0, bytearrayoutputstream.toByteArray(), true);
    }

    private void loadGame() {
        byte[] record = this.store.getRecord(0);
        boolean flag = false;
        if (record != null) {
            try {
                DataInputStream datainputstream;
                // Only version 3 is accepted. Any other version, a short record or no record falls
                // back to defaults.
                if ((datainputstream = new DataInputStream(new ByteArrayInputStream(record))).readByte() == 3) {
                    aimAngle = datainputstream.readByte();
                    bestScore2 = datainputstream.readInt();
                    cursorSpeed = datainputstream.readInt();
                    bestScore = datainputstream.readInt();
                    activeMask = datainputstream.readByte();
                    flag = true;
                }
            } catch (Exception exception) {
            }
        }
        if (!flag) {
            initDefaults();
            // The defaults leave only bit 0 of activeMask set, which selects the first progress
            // branch in drawScreen.
            activeMask = 1;
            aimAngle = -1;
        }
    }

    private void initDefaults() {
        // These defaults apply when no valid save exists. This also clears the save and resets
        // settings 2, 5, 6 and 7.
        bestScore2 = 2000;
        cursorSpeed = 0;
        bestScore = 1;
        attempts = -1;
        clearSave();
        fxA = -1;
        store.setSetting(2, 1);
        store.setSetting(5, 0);
        store.setSetting(6, 0);
        store.setSetting(7, 0);
        flags = 0;
        canAdvance = false;
        fullVersion = false;
        hardModeFlag = false;
    }

    private boolean processInput() {
        boolean flag = true;
        // Only a top nibble of exactly 1 (0x10000000) turns on debug mode. The method always
        // returns true.
        if ((commandFlags & 0xf0000000) == 268435456) {
            stopSound();
            debugMode = true;
        } else {
            debugMode = false;
            clearInputFlags();
            musicEnabled = true;
        }
        return flag;
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void keyPressed(int keyCode) {
        int i = 0;
        switch (keyCode) {
            case 35: // #
                i = 11;
                break;

            case 42: // *
                i = 10;
                break;

            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                i = keyCode - 48;
                break;
            default:
                // Any other key clears the buffer, and the 0 shifted in below keeps it 0.
                keyBuffer = 0;
                break;
        }
        // collect the typed digits and compare them against the key codes
        keyBuffer <<= 4;
        keyBuffer |= i;
        keyBuffer &= ~0;
        int code = keyBuffer;
        for (i = 0; i < colorIndex; ++i) {
            if (this.keyCodes[i] == code) {
                // A match sets the bit of that code's slot and restarts entry; only the first
                // matching slot counts.
                actionFlags |= 1 << i;
                keyBuffer = 0;
                break;
            }
        }

        // A pressed key latches into frameFlags and elapsedNanos and is removed from clearFlags;
        // keyReleased sets it in clearFlags.
        i = getBitMask(keyCode);
        frameFlags |= i;
        elapsedNanos |= i;
        clearFlags &= ~i;
    }

    public final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int mask = getBitMask(keyCode);

        clearFlags |= mask;
    }

    private void loadWapLink() {
        String wapLink = null;
        try {
            System.gc();
            wapLink = getWapLink();
        } catch (Exception exception) {
        }
        try {
            if (wapLink != null) {
                // "NO" selects the other image and state 3; null leaves state 0 with no image
                // loaded.
                if (!wapLink.equals("NO")) {
                    // The state is set before the image loads, so an IOException leaves the new
                    // state with the previous logoImage.
                    loadState = (byte) 4;
                    helpTexts[2] = null;
                    helpTexts[2] = new String("http://" + wapLink);
                    logoImage = Image.createImage("/WapLink1.png");
                } else {
                    loadState = 3;
                    logoImage = Image.createImage("/NoWapLink1.png");
                }
            } else {
                loadState = 0;
                helpTexts[2] = new String("http://");
            }
        } catch (IOException ioexception) {
        }
    }

    private void loadTables() {
        // bombs == -1 restarts from level 0 and, after initLevel, replaces the colorTable[8] value
        // that initLevel set.
        int i = bombs == -1 ? 1 : 0;
        if (i != 0) {
            levelIndex = 0;
        }
        actorData = new int[0x60];
        timer = 10;
        // Clears colorTable[10] down to [1]; slot 0 is reset in initLevel.
        while (timer != 0) {
            colorTable[timer] = 0;
            --timer;
        }
        endTime = 20000;
        frameCounter = 0;
        spriteData = new byte[12][];
        spriteData[0] = GameMidlet.loadObjectBytes(6);
        spriteData[1] = GameMidlet.loadObjectBytes(7);
        spriteData[2] = GameMidlet.loadObjectBytes(8);
        spriteData[3] = GameMidlet.loadObjectBytes(9);
        loadFrames(levelParams, 232);
        setFrameOffsets(58, 771, null);
        setFrameOffsets(60, 781, null);
        setFrameOffsets(62, 791, null);
        setFrameOffsets(64, 801, null);
        setFrameOffsets(56, 811, null);
        setFrameOffsets(68, 821, null);
        setFrameOffsets(70, 831, null);
        setFrameOffsets(72, 841, null);
        setFrameOffsets(74, 851, null);
        setFrameOffsets(66, 861, null);
        spriteData[6] = GameMidlet.loadObjectBytes(128);
        spriteData[9] = GameMidlet.loadObjectBytes(129);
        spriteData[8] = GameMidlet.loadObjectBytes(130);
        spriteData[4] = GameMidlet.loadObjectBytes(131);
        spriteData[5] = GameMidlet.loadObjectBytes(132);
        // Slot 7 shares the same array as slot 9.
        spriteData[7] = spriteData[9];
        spriteData[10] = GameMidlet.loadObjectBytes(133);
        spriteData[11] = GameMidlet.loadObjectBytes(134);
        hitBoxes = new int[4][];
        hitBoxes[0] = GameMidlet.loadIntArray(124);
        hitBoxes[1] = GameMidlet.loadIntArray(125);
        hitBoxes[2] = GameMidlet.loadIntArray(126);
        hitBoxes[3] = GameMidlet.loadIntArray(127);
        barSegments = new int[3][12];
        byte[] packed = GameMidlet.loadObjectBytes(135);
        GameMidlet.releaseResource();
        // run-length decode the level table through the byte dictionary at its start
        int outPos = 0;
        // Header layout: packed[0] is the dictionary length, packed[1..2] the output size, and the
        // dictionary starts at packed[3]. Run codes begin right after the dictionary.
        int pos = 3 + packed[0];
        int remaining;
        // The output size is big-endian unsigned 16-bit; bytes 0x01, 0x2C give 300.
        int size = remaining = ((packed[1] & 0xff) << 8) + (packed[2] & 0xff);
        byte[] unpacked = new byte[size];
        byte run;
        do {
            if (remaining <= 0) {
                break;
            }
            // A positive code repeats one dictionary byte; codes 3 then 5 write packed[8] three
            // times.
            if ((run = packed[pos++]) > 0) {
                byte index = packed[pos++];
                for (int n = 0; n < run; n++) {
                    unpacked[outPos++] = packed[3 + index];
                    if (outPos >= size) {
                        break;
                    }
                }

                remaining -= run;
            } else if (run < 0) {
                run = (byte) (-run);
                for (int n = 0; n < run; n++) {
                    byte index = packed[pos++];
                    unpacked[outPos++] = packed[3 + index];
                    if (outPos >= size) {
                        break;
                    }
                }

                remaining -= run;
            }
        } while (outPos < size);
        pos = 0;
        // Decoded layout: the level count, then for each level its length and that many ints, each
        // 4 bytes.
        int count = readInt(unpacked, pos);
        pos += 4;
        frameData = new int[count][];
        for (int level = 0; level < count; level++) {
            int length = readInt(unpacked, pos);
            pos += 4;
            frameData[level] = new int[length];
            for (int n = 0; n < length; n++) {
                frameData[level][n] = readInt(unpacked, pos);
                pos += 4;
            }

        }

        // initLevel needs the actorData and frameData built above.
        initLevel();
        if (i != 0) {
            colorTable[8] = 22;
        }
        debugFlags[3] = 1000;
    }

    private void loadLevelSprites2() {
        timer = 0;
        bombs = 3;
        endTime = 20000;
        initLevel();
        setState(8212);
        restart();
    }

    private int updateState() {
        // State 24 moves on to 23 after wrapping its text; state 26 is left unchanged.
        if (stateCode == 24) {
            wrapText(this.describeItem(351), 0, 198);
            stateCode = 23;
        }

        if (stateCode == 26) {
            wrapText(this.describeItem(356), 1, 190);
            makeCheckerTile();
        }

        // This check runs last, so bombs == -1 overrides any earlier state with 20.
        if (bombs == -1) {
            wrapText(this.describeItem(350), 0, 198);
            stateCode = 20;
        }

        return stateCode;
    }

    private int getState2() {
        return updateState();
    }

    /**
     * Drops the table references; copyLevelData and initLevel need loadTables to run again before
     * use.
     */
    private void releaseTables() {
        releaseFrames();
        spriteData = (byte[][]) null;
        actorData = null;
        barSegments = (int[][]) null;
        levelData2 = null;
        frameData = (int[][]) null;
        hitBoxes = (int[][]) null;
    }

    private static void copyLevelData() {
        // levelIndex is masked to 0..255. The copy keeps changes made during play off the stored
        // level.
        levelData2 = new int[frameData[levelIndex & 0xff].length];
        System.arraycopy(frameData[levelIndex & 0xff], 0, levelData2, 0, levelData2.length);
        initLevelParams();
    }

    private static void initLevelParams() {
        // The last 16 ints of a level form a trailer; its entries 12 and 13 seed these fields.
        actorData[36] = levelData2[levelData2.length - 16 + 12] >> 16;
        actorData[37] = 9;
        actorData[38] = 262144;
        actorData[42] = 33;
        actorData[40] = levelData2[levelData2.length - 16 + 13];
        packPixel(actorData, 41, actorData, 40);
        // Bit 0 is set only when comboCount equals the level length without the trailer.
        if (comboCount == levelData2.length - 16) {
            actorData[36] |= 1;
        }
    }

    private void initLevel() {
        comboCount = 0;
        // actorData is zeroed before copyLevelData because initLevelParams writes slots 36 to 42.
        // Zeroing afterwards would lose them.
        for (int idx = 0; idx < actorData.length; ++idx) {
            actorData[idx] = 0;
        }
        copyLevelData();
        actorData[0] = 1;
        actorData[1] = 8;
        actorData[2] = 196608;
        actorData[6] = 33;
        // Keeps only the high 16 bits of entry 13.
        actorData[4] = (levelData2[13] & ~0xFFFF);
        packPixel(actorData, 5, actorData, 4);
        colorTable[5] = 6;
        colorTable[6] = 0;
        colorTable[1] = 0;
        colorTable[0] = 0;
        colorTable[4] = 0;
        colorTable[8] = 23;
        actorData[54] = 33;
        actorData[13] = -2;
        actorData[25] = 25;
        actorData[26] = 589824;
        actorData[30] = 33;
        loadLevelSprites();
        loadSegments();
        readSave();
        for (int idx = 0; idx < 4; ++idx) {
            debugFlags[idx] = 0;
        }
        boolean flag = (levelData2[comboCount + 15] & 1) != 0;
        bgColor = -16777216;
        bottomColor = 0;
        cursorPosition = 0;
        fresh = flag;
    }

    // scales the packed 16.16 pair: high half by 6/256, low half by 8/256
    private static void packPixel(int[] target, int index, int[] source, int sourceIndex) {
        // Example: source 0x01000100 gives 0x00060008, since 256*6>>8 = 6 and 256*8>>8 = 8.
        target[index] = (((source[sourceIndex] >> 16) & 0xffff) * 6 >> 8 << 16) | ((source[sourceIndex] & 0xffff) * 8 >> 8);
    }
}
