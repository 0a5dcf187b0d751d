import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// One part of a larger class; members used here without a declaration are declared in the other parts.
public final class MainCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public static int mode;
    public static boolean running;
    public static boolean redraw;
    public static int tick;
    public static int frame;
    public static int timer;
    public static int step;
    public static Image[] spriteFrames;
    public static Image logoImage;
    public static String[] labels;
    private static boolean initialized;
    public static int focusCounter;
    public static int pauseTicks;
    public static int introTimer;
    public static int baseY;
    public static int angle;
    public static int scrollX;
    public static int animTimer;
    public static int pendingMessage;
    public static int dropCount;
    public static int gravity;
    public static int speed;
    public static int distance;
    public static int angle2;
    public static int pageCount;
    public static int gridWidth;
    public static int bound;
    public static int layoutHeight;
    public static int boardLeft;
    public static int boardTop;
    public static int boardWidth;
    public static int boardHeight;
    public static int energy;
    public static int lapCount;
    public static int anchorX;
    public static int anchorY;
    public static int extraLives;
    public static int alarmTimer;
    public static int highlightIndex;
    public static int lastScore;
    public static int lastEvent;
    public static boolean fireHeld;
    public static boolean active;
    public static boolean downHeld;
    public static boolean alternate;
    public static boolean hardMode2;
    public static int idx;
    /**
     * Holds six records of 7 ints, one per column, at bases 0, 7 … 35. Slots +5 and +6 hold screen
     * positions computed by computeBounds.
     */
    public static int[] columnState;
    public static int[] carStates;
    public static byte[][] frameTable;
    public static int[] barLevels;
    public static int[] frameSources;
    public static int[] scoreTable;
    public static int[] levelThresholds;
    public static byte[] levelData;
    public static int currentLevel;
    public static int commandIndex;
    public static int commandPos;
    public static int delayTimer;
    public static int level;
    public static int elapsedMillis;
    public static int enemyCount;
    public static int currentState;
    public static int collectedMask;
    public static int health;
    public static boolean soundReady;
    public static int[] noteBuffer;
    public static int fxA;
    public static int attempts;
    public static int[] buffer;
    public static String[][] textTable;
    public static String statusText;
    public static final int[] debugFlags;
    private Player[] players;
    public GameMidlet store;

    // Screen positions of the board and of each column's anchor points.
    private static void computeBounds() {
        // With the default gridWidth of 3840, 3840*7>>8 = 105, giving boardLeft 113 and boardWidth
        // 119. boardWidth is always boardLeft + 6.
        boardLeft = 8 + (gridWidth * 7 >> 8);
        boardTop = 58 + bound * 37 / 32;
        boardWidth = 8 + (gridWidth * 7 >> 8) + 6;
        boardHeight = 58 + layoutHeight * 37 / 32;
        idx = 0;
        // idx is a shared static counter and is left at 42 here. loadSaveData and writeSaveRecord
        // reuse it.
        while (idx < 42) {
            columnState[idx + 5] = (columnState[idx + 1] * 7 >> 8) + 8;
            // For example, 49152*37/32 = 56832, and >>8 gives 222, so y = 58 + 222 + 2 = 282.
            columnState[idx + 6] = 58 + (columnState[idx + 2] * 37 / 32 >> 8) + 2;
            idx += 7;
        }
    }

    /**
     * Tests point (x, y) against the column record starting at col, which must be a base 0, 7, …
     * 35.
     */
    private static boolean isOnPlatform(int x, int y, int col) {
        boolean hit = false;
        // Uses the same vertical mapping as computeBounds: the value is in 1/256 units, scaled by
        // 37/32.
        int platformTop = 58 + (columnState[col + 2] * 37 / 32 >> 8);
        // Edge values 0..16 map to x from 120 down to 8 in 7-pixel steps.
        int leftEdge = 8 + (16 - columnState[col + 3]) * 7;
        int rightEdge = 8 + (16 - columnState[col + 4]) * 7;
        if ((columnState[col + 0] & 0x80) == 0 && leftEdge == 8 && rightEdge != 8) {
            leftEdge = 120;
        }

        // Positions past the centre line are mirrored back onto the left half.
        if (x > 120) {
            // For example, x = 130 becomes 110.
            x = 120 - (x - 120);
        }

        if (isSolidAt(col)) {
            if (x > 8) {
                int tilt = columnState[col + 3] - columnState[col + 4];
                if (columnState[col + 4] == 16) {
                    rightEdge = 120;
                    tilt = columnState[col + 3];
                }
                if (columnState[col + 3] == 16) {
                    tilt = -columnState[col + 4];
                }
                int slope = tilt * 7;
                if (slope > 0) {
                    // Slopes drop 37 pixels across the 112-pixel half width between x 8 and 120.
                    if (x >= leftEdge && y <= platformTop + 37 - (rightEdge - x) * 37 / 112) {
                        hit = true;
                    }
                } else if (slope < 0) {
                    if (x >= rightEdge && y >= platformTop + (leftEdge - x) * 37 / 112) {
                        hit = true;
                    }
                } else if (x >= rightEdge) {
                    hit = true;
                }
            } else {
                hit = true;
            }
        } else {
            int tilt = columnState[col + 3] - columnState[col + 4];
            if (tilt > 0) {
                if (x <= rightEdge && y >= platformTop - (leftEdge - x) * 37 / 112) {
                    hit = true;
                }
            } else if (x <= leftEdge && y <= platformTop + 37 + (rightEdge - x) * 37 / 112) {
                hit = true;
            }
        }
        return hit;
    }

    /**
     * The fraction removed grows as energy shrinks: 1/32 above 32, up to 1/2 above 2. For example,
     * 100 becomes 97, 20 becomes 19, and 3 becomes 2. Values of 2 or less, including negatives,
     * are unchanged, so decay stops at 2.
     */
    private static void decayEnergy() {
        if (energy > 32) {
            energy -= energy >> 5;
        } else if (energy > 16) {
            energy -= energy >> 4;
        } else if (energy > 8) {
            energy -= energy >> 3;
        } else if (energy > 4) {
            energy -= energy >> 2;
        } else if (energy > 2) {
            energy -= energy >> 1;
        }
    }

    /**
     * Heights run 352, 320 … 192 in 1/256 units (90112 = 352<<8), 32 apart from column 0 to column
     * 35. Each is set before the updateColumn calls.
     */
    private void initColumnStates() {
        columnState[2] = 90112;
        columnState[9] = 81920;
        columnState[16] = 73728;
        columnState[23] = 65536;
        columnState[30] = 57344;
        columnState[37] = 49152;
        updateColumn(0);
        updateColumn(7);
        updateColumn(14);
        updateColumn(21);
        updateColumn(28);
        updateColumn(35);
    }

    private void loadSaveData() {
        byte[] data = GameMidlet.readRecord("R");
        boolean loaded = false;
        int offset = 0;

        if (data != null) {
            try {
                // Only a record whose first byte is 3 is read. Any other version, a missing record
                // or an exception falls through to the defaults below.
                int version = data[offset++];
                if (version == 3) {
                    // Fields must be read in exactly the order writeSaveRecord writes them. At 4
                    // bytes per int plus the version byte and one flag byte, a full record spans
                    // 274 bytes.
                    columnState = new int[42];
                    idx = 0;
                    while (idx < 42) {
                        columnState[idx] = readInt(data, offset);
                        idx++;
                        offset += 4;
                    }

                    dropCount = readInt(data, offset);
                    offset += 4;

                    angle2 = readInt(data, offset);
                    offset += 4;

                    pageCount = readInt(data, offset);
                    offset += 4;

                    fireHeld = readInt(data, offset) > 0;
                    offset += 4;

                    gridWidth = readInt(data, offset);
                    offset += 4;

                    bound = readInt(data, offset);
                    offset += 4;
                    alternate = readInt(data, offset) > 0;

                    offset += 4;
                    gravity = readInt(data, offset);
                    offset += 4;
                    alarmTimer = readInt(data, offset);
                    offset += 4;
                    highlightIndex = readInt(data, offset);
                    offset += 4;
                    active = readInt(data, offset) > 0;

                    offset += 4;

                    angle = readInt(data, offset);
                    offset += 4;
                    downHeld = readInt(data, offset) > 0;
                    offset += 4;
                    anchorX = readInt(data, offset);
                    offset += 4;
                    energy = readInt(data, offset);
                    offset += 4;
                    pendingMessage = readInt(data, offset);
                    offset += 4;

                    int value;
                    animTimer = readInt(data, offset);
                    offset += 4;
                    pauseTicks = readInt(data, offset);
                    offset += 4;
                    value = readInt(data, offset);
                    lastEvent = value;
                    offset += 4;
                    value = readInt(data, offset);
                    introTimer = value;
                    offset += 4;
                    value = readInt(data, offset);
                    baseY = value;
                    offset += 4;
                    value = readInt(data, offset);
                    focusCounter = value;
                    offset += 4;
                    // This is the only single-byte field, placed between focusCounter and anchorY
                    // to match writeByte in writeSaveRecord.
                    value = data[offset++];
                    hardMode2 = value > 0;
                    value = readInt(data, offset);
                    anchorY = value;
                    offset += 4;
                    value = readInt(data, offset);
                    lastScore = value;
                    offset += 4;
                    value = readInt(data, offset);
                    extraLives = value;
                    offset += 4;
                    fxA = readInt(data, offset);
                    loaded = true;
                }
            } catch (Exception ignored) {
            }
        }

        // A read that fails part way keeps the fields already read. bound, downHeld, anchorX,
        // energy and lastEvent are not reset here, so they keep partial or earlier values.
        if (!loaded) {
            columnState = new int[42];
            dropCount = -6;
            angle2 = 0;
            pageCount = 0x23;
            fireHeld = false;
            gridWidth = 3840;
            alternate = true;
            gravity = 4;
            alarmTimer = -1;
            highlightIndex = -1;
            active = false;
            pendingMessage = -1;
            animTimer = 0;
            pauseTicks = 0;
            introTimer = 0;
            baseY = 0;
            int reserved = 0;
            angle = 0;
            focusCounter = 0;
            hardMode2 = false;
            anchorY = 1;
            lastScore = 0;
            extraLives = 3;
            fxA = -1;
        }
    }

    private void writeSaveRecord(boolean save) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(buffer);
        try {
            // This must match the version check in loadSaveData, and every write below must keep
            // the loader's order.
            data.writeByte(3);
            idx = 0;
            while (idx < 42) {
                data.writeInt(columnState[idx]);
                idx++;
            }

            writeInt(data, dropCount);
            writeInt(data, angle2);
            writeInt(data, pageCount);
            writeInt(data, fireHeld ? 1 : 0);
            writeInt(data, gridWidth);
            writeInt(data, bound);
            writeInt(data, alternate ? 1 : 0);
            writeInt(data, gravity);
            writeInt(data, alarmTimer);
            writeInt(data, highlightIndex);
            writeInt(data, active ? 1 : 0);
            writeInt(data, angle);
            writeInt(data, downHeld ? 1 : 0);
            writeInt(data, anchorX);
            writeInt(data, energy);
            writeInt(data, pendingMessage);
            writeInt(data, animTimer);
            writeInt(data, pauseTicks);
            writeInt(data, lastEvent);
            writeInt(data, introTimer);
            writeInt(data, baseY);
            writeInt(data, focusCounter);
            data.writeByte(hardMode2 ? 1 : 0);
            writeInt(data, anchorY);
            writeInt(data, lastScore);
            writeInt(data, extraLives);
            writeInt(data, fxA);
        } catch (Exception ignored) {
        }
        // Write errors are ignored, so the store gets whatever bytes were written before a
        // failure.
        if (save) {
            store.writeRecord("R", buffer.toByteArray());
        } else {
            buffer.toByteArray();
        }
    }

    /**
     * Scales each 16-bit half of the source word separately: the high half by 240/65536 and the
     * low half by 121/65536. For example, (5000<<16)|35746 gives 5000*240>>16 = 18 and
     * 35746*121>>16 = 65, stored as (18<<16)|65.
     */
    private static void packPixel(int[] dst, int dstIndex, int[] carShadowPrev, int normal) {
        int hi = carShadowPrev[normal] >> 16 & 0xFFFF;

        int lo = carShadowPrev[normal] & 0xFFFF;
        dst[dstIndex] = hi * 240 >> 16 << 16 | lo * 121 >> 16;
    }

    private void initResources() {
        // An attempts value of -1 marks a fresh start. Only then are the progress counters and
        // carStates reset.
        if (attempts == -1) {
            currentLevel = 0;
            commandIndex = 0;
            commandPos = 0;
            health = 2000;
            elapsedMillis = 0;
            collectedMask = -1;
            delayTimer = -1;
            enemyCount = 0;
            level = 0;
        }

        noteBuffer = new int[56];
        if (enemyCount == 2) {
            initObjects();
        }
        soundReady = true;

        scoreTable = GameMidlet.loadIntArray(23);
        levelThresholds = GameMidlet.loadIntArray(24);
        frameSources = GameMidlet.loadIntArray(26);
        levelData = GameMidlet.loadObjectBytes(25);

        loadFrames(buffer, -1);
        barLevels = GameMidlet.loadIntArray(12);
        frameTable = new byte[12][];
        frameTable[0] = new byte[]{1, 2, 3, 4, 5};
        frameTable[1] = new byte[]{5};
        frameTable[2] = new byte[]{9};
        frameTable[3] = new byte[]{6, 7};
        frameTable[4] = new byte[]{0};
        // frameTable[5] is never assigned and stays null.
        frameTable[6] = new byte[]{8};

        frameTable[7] = new byte[]{0};
        frameTable[8] = new byte[]{1};
        frameTable[9] = new byte[]{0, 1};
        frameTable[10] = new byte[]{0, 1, 2, 3, 4, 5, 6};

        frameTable[11] = new byte[]{10, 11};

        int seed = 0;

        int value = 35746;

        if (attempts == -1) {
            carStates = new int[28];

            carStates[1] = 0;
            carStates[2] = 262144;

            // packPixel below derives carStates[4] from this word, so it must run after this
            // write.
            carStates[3] = (5000 << 16) | value;
            carStates[0] = 1;
            carStates[5] = 33;

            packPixel(carStates, 4, carStates, 3);
            configureLevel();
        }

        for (int i = 0; i < 4; i++) {
            debugFlags[i] = 0;
        }
    }

    private void restartGame() {
        int prev = carStates[3] & 0xFFFF;
        carStates[2] = 262144;
        // A low half of 0x4000 becomes 35746. Any other value, including the initial 35746,
        // becomes 64452.
        carStates[3] =
                (5000 << 16)
                        | (prev == 0x4000 ? 35746 : 64452);

        carStates[0] = 1;
        // carStates[4] must be recomputed after carStates[3] changes.
        packPixel(carStates, 4, carStates, 3);
        configureLevel();

        health = 2000;
        // attempts is no longer -1, so a later initResources keeps current progress instead of
        // resetting it.
        attempts = 2;
        for (int i = 0; i < 4; i++) {
            debugFlags[i] = 0;
        }

        soundReady = true;
        setState(8192);
        restart();
    }

    private int getCurrentState() {
        // While currentState is 0, every call rewraps the text and sets soundReady again.
        if (currentState == 0) {
            wrapText(describeItem(351), 0, 198);
            soundReady = true;
        }
        return currentState;
    }

    private int getStateValue() {
        return getCurrentState();
    }

    /**
     * Drops the tables loaded by initResources but keeps carStates and columnState. initResources
     * must run again before the tables are used.
     */
    private void releaseResources() {
        releaseFrames();
        scoreTable = null;
        levelThresholds = null;
        frameSources = null;
        levelData = null;
        barLevels = null;
        frameTable = null;
        noteBuffer = null;
    }
}
