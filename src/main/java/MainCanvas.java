import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener {

	// Template of a small indexed PNG: signature, IHDR, IEND and tRNS chunks
	public static final byte[] pngImageData = new byte[] {
		-119, 80, 78, 71, 13, 10, 26, 10, // signature
		0, 0, 0, 13, // IHDR length
		73, 72, 68, 82, // "IHDR"
		0, 0, 0, 0, // width
		0, 0, 0, 0, // height
		8, // bit depth
		3, // colour type (indexed)
		0, 0, 0, // compression, filter, interlace
		0, 0, 0, 0, // IHDR CRC
		73, 69, 78, 68, // "IEND"
		-82, 66, 96, -126, // IEND CRC
		0, 0, 0, 1, // tRNS length
		116, 82, 78, 83, // "tRNS"
		0,
		64, -26, -40, 102 // tRNS CRC
	};
	private static int[] crcTable;

    /**
     * Starting value of the loading bar's phase counter.
     */
    public static int selectedIndex = 6;
    public static boolean musicEnabled;
    public static boolean paused;
    public static boolean soundEnabled;
    public static boolean gameOver;
    public static boolean gameOver2;
    public static boolean gameOver3 = false;
    public static int menuIndex;
    public static int keyFlags;
    public static int pendingKeysHigh;
    public static int livesLeft;
    public static int timer;
    public static int frameCounter;
    public static int countdown;
    public static short[] shortTable;

    public static String[] menuLabels;
    public static final String[] labelTexts = {"", ""};
    public static final int[] labelIds = {202, 202};

    public static Image spriteSheet;
    public static Image backgroundImage;
    public static Image carImage;
    public static Image backgroundImage2;
    public static Image bannerLeft;
    public static Image arrowImage;
    public static Image[] frameImages;
    public static Image frameBorderImage;

    public static Image pauseImage;
    public static Image background;
    public static int pauseDelay;
    public static byte loadState = -1;
    public static byte currentRecord = -1;
    public static Image logoImage;
    private static byte flags;

    public static int animFrame2;
    public static int animPhase;
    public static int speedLevel2;

    public static String[] labels;
    public static String[] fallbackLabels;

    private static boolean loaded = false;

    public boolean playingSound;
	public int moveState;
	public boolean fullScreenFlag;
	public long lastTime;

    public static boolean ready = false;
    public static Image overlayImage;
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth;
    public static int viewHeight;
    public static int cursorX;
    public static int cursorY;
    public static int targetX;
    public static int targetY;
    public static int speed;
    public static int distance;
    public static int lapCount;
    public static int position;
    public static int score;
    public static int highScore;
    public static int bombs = -1;
    public static boolean roundActive;
    public static byte[][] levelMaps;
    public static int[] trackOffsets;
    public static final int[] scoreTable = new int[11];
    public static int[][] spriteFrames;
    public static int[][] spriteBounds;
    public static int[] lanePositions;
    public static byte[] tileData;
    public static int[][] pathPoints;
    public static Image playerImage;
    public static Image enemyImage;
    public static Image roadImage;
    public static Image skyImage;
    public static Image hudImage;
    public static Image digitsImage;
    public static Image iconsImage;
    public static Image effectImage;
    public static Image titleImage;
    public static Image panelImage;
    public static Image cursorImage;
    public static int playerX;
    public static int playerY;
    public static int playerSpeed;
    public static int playerDir;
    public static int playerState;
    public static int playerTimer;
    public static int enemyCount;
    public static int enemyTimer;
    public static int spawnTimer;
    public static int roadOffset;
    public static int roadSpeed;
    public static int curveAmount;
    public static int hillAmount;
    public static int cameraX;
    public static int cameraY;
    public static int horizonY;
    public static int screenCenterY = 144;
    public static int fuel;
    public static int damage;
    public static int roadBottom = 222;
    public static int bonus;
    public static int combo;
    public static int stageTime;
    public static int bestTime;
    public static int stageIndex;
    public static int checkpoint;
    public static int remaining;
    public static int gear;
    public static int gearTimer = 0;
    public static int shakeTimer;
    public static int flashTimer;
    public static int messageTimer;
    public static int messageId;
    public static boolean braking;
    public static boolean boosting;
    public static boolean crashed;
    public static boolean finished;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public static int loadingStage;
    public static byte[] objectTypes;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectZ;
    public static byte[][] objectFlags;
    public static int[] enemyX;
    public static int[] enemyZ;
    public static int[] enemySpeed;
    public static int[] enemyLane;
    public static byte[] enemyTypes;
    public static int segmentIndex;
    public static int segmentOffset;
    public static int segmentCount;
    public static int roadWidth = 1150;
    public static int trackLength;
    public static int maxSpeed = 32768;
    public static int cruiseSpeed = 24000;
    public static int acceleration;
    public static int steering;
    public static int drift;
    public static int lapTime;
    public static int totalTime;
    public static int rank;
    public static int opponentCount;
    public static int finishLine;
    public static int startDelay;
    public static int countdownValue;
    public static int resultCode;
    public static int rewardPoints;
    public static int coins;
    public static boolean resultsShown;
    public static int[] rankTable;
    public static int savedChallenge;
    public static int savedProgress;
    public static int difficulty = 1;
    public static int bonusTarget = 2000;
    public static int[] dataTableA;
    public static int[] dataTableB;
    public static int[] buffer;
    public static Font labelFont;
    public static int currentFont;
    public static int lineHeight;
    public static int fontStep;
    public static int textX;
    public static int textY;
    public static String[][] textPages = new String[11][];
    public static boolean promptActive;
    public static byte activeMask;
    /**
     * A value of -1 means no mask is waiting to replace activeMask.
     */
    public static byte pendingSaveMask = -1;
    public static int promptResult;
    public static String promptText;
    public static byte promptMode;
    public static final int[] softKeyIds = new int[4];
    public static int[] menuStack;
    public static int[][] menuHistory;
    public static byte[] settingsData;
    public static final int[] recordValues = new int[18];
    public static boolean backPressed;
    public static boolean autoSteer;
    public static boolean exitRequested;
    public static boolean continueAllowed;
    public static boolean fullVersion;
    public static boolean canAdvance;
    public static boolean hardMode;
    public static int unlockedLevel;
    public boolean menuVisible;
    public int[] menuItems;
    public int menuScroll;
    public int menuSelection;
    public int[] enemyStates;
    public int[] enemyYs;
    public int currentLevel;
    public int[] levelData4;
    public int[] commandQueue;
    public static final String[] soundExtensions = {"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
    public static final String[] soundMimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};
    private Player[] players;
    private InputStream[] playerStreams;
    private int[] playerFormats;
    private short[] playerIds2;
    private short[] playerPitches;
    private boolean[] playerActive;
    private int currentTrack;
    private int nextTrack;
    public int setSoundVolume;
    private int loopCount;
    public int keyState;
    public int keyPressed;
    private long lastFrameTime;
    public long frameStart;
    public boolean running;
    public boolean shown;
    public boolean sizeChanged;
    private int pendingTask;
    public Thread gameThread;
    public Object lock;
    public boolean threadStarted;
    private int currentState;
    private boolean stateChanged;
    // Powers of two from 2^0 to 2^25
    private static final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768,
            65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    private int[] keyCodes2;
    public long pauseStart;
    public long idleTime;
    public long lastInputTime;
    private int frameSkip;
    private int[] stateStack;
    private int stateDepth;
    public int promptTimer;
    public int delay;
    public Image screenshot;
    public Image blankImage;
    public boolean softKeysVisible;
    public boolean needsRedraw;
    public int paletteSize;
    public GameMidlet store;
    private Graphics screenGraphics;
    public int clipWidth;
    public int clipHeight;

    public MainCanvas(GameMidlet main) throws IOException
	{
		// Passing false keeps key events flowing to the normal key callbacks instead of being
		// suppressed.
		super(false);
		menuVisible = false;
		playingSound = false;
		moveState = -1;
		fullScreenFlag = false;
		lastTime = 0L;
		store = main;
		lock = new Object();
		// The first twelve entries are the key codes for '0' to '9', '*' and '#'.
		keyCodes2 = (new int[] {
			48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
			42, 35, -10, -12, -22, -21, -2, -5, -1, -6,
			-20, -5, 42, 48, 35, 0
		});
		int[] flagArray = (new int[] {
			8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360,
			4194304, 16777216
		});
		setSoundVolume = 100;
		store = main;
		players = new Player[6];
		playerIds2 = new short[6];
		playerActive = new boolean[6];
		playerPitches = new short[6];
		playerStreams = new InputStream[6];
		playerFormats = new int[6];
		int[] indexArray6 = (new int[] {
			1, 1, 1, 1
		});
		enemyStates = new int[8];
		enemyYs = new int[8];
		commandQueue = new int[12];
	}

    private void openUrl(String s)
	{
        try
        {
                // If platformRequest throws, notifyDestroyed is skipped and the exception is
                // swallowed, so the MIDlet keeps running.
                MIDlet mymid = ((MIDlet)store);
                mymid.platformRequest(s); // Open WAP Link
                mymid.notifyDestroyed();  // Exit Midlet
        }
        catch(Exception e)
        {
        }
	}

    // Draws the top-left width x height region of the image, mirrored horizontally when asked
    private static void drawImageRegion(Graphics g, Image image, int x, int y, int width, int height, int anchor, boolean mirrored)
	{
		// Transform 2 is Sprite.TRANS_MIRROR and 0 is TRANS_NONE. Only the region from the image's
		// top-left corner is drawn.
		g.drawRegion(image, 0, 0, width, height, mirrored ? 2 : 0, x, y, anchor);
	}

    private String getWapLink()
	{
		try
		{
			// Null is returned both when the property is absent and when the lookup throws.
			String sLink = ((MIDlet)store).getAppProperty("WAP-LINK");
			return ((String) (sLink));
		}
		catch(Exception e)
		{
			return null;
		}
	}

    /**
     * Bits of activeMask select the mode: 1 progress, 2 challenge, 4 the slot kept in bombs. A
     * value of -1 marks an empty slot, which counts only when its mode bit is set.
     */
    private static boolean hasSaveData() {
		if ((activeMask & 1) != 0 && savedProgress != -1) {
			return true;
		}

		if ((activeMask & 2) != 0 && savedChallenge != -1) {
			return true;
		}

		if ((activeMask & 4) != 0 && bombs != -1) {
			return true;
		}

		return false;
	}

	private void loadStage(int stage) throws IOException
	{
		setDelay(0);
        ((Canvas)this).repaint();

		switch(stage)
		{
		case 5: // '\005'
			gameOver3 = true;
			unloadScreen(activeMask);
			if(gameOver) {
				// A record store is deleted only for an active mode whose slot is empty. Failures,
				// such as a store that does not exist, are ignored.
				if(savedProgress == -1 && (activeMask & 1) != 0)
					try
					{
						RecordStore.deleteRecordStore("P");
					}
					catch(Exception exception) { }
				if(bombs == -1 && (activeMask & 4) != 0)
					try
					{
						RecordStore.deleteRecordStore("H");
					}
					catch(Exception exception1) { }
				if(savedChallenge == -1 && (activeMask & 2) != 0)
					try
					{
						RecordStore.deleteRecordStore("R");
					}
					catch(Exception exception2) { }
				// The all-modes mask falls back to mode 1 first, so a pending mask set earlier
				// still replaces it.
				if(activeMask == 7)
					activeMask = 1;
				if(pendingSaveMask != -1)
				{
					activeMask = pendingSaveMask;
					pendingSaveMask = -1;
				}
			}
			saveGame();
			soundEnabled = false;
			gameOver = false;
			gameOver3 = false;
			break;
		// Cases 4, 3 and 2 each keep their own resources, release the ones held by the previous
		// moveState, and set the matching activeMask bit.
		case 4: // '\004'
			clearInputFlags();
			unloadScreen(4);
			stopSound();
			moveState = 4;
			loadTables();
			showPrompt(true);
			GameMidlet.releaseResource();
			backPressed = false;

			autoSteer = false;
			exitRequested = false;
			continueAllowed = false;
			activeMask = 4;
			break;
		case 3: // '\003'
			clearInputFlags();
			unloadScreen(2);
			stopSound();
			moveState = 2;
			startChallenge();
			showPrompt(true);
			GameMidlet.releaseResource();
			autoSteer = false;
			exitRequested = false;
			continueAllowed = false;
			activeMask = 2;
			break;
		case 2: // '\002'
			clearInputFlags();
			unloadScreen(1);
			stopSound();
			moveState = 1;
			startMenu();
			showPrompt(true);
			GameMidlet.releaseResource();
			autoSteer = false;
			exitRequested = false;
			continueAllowed = false;
			activeMask = 1;
			break;
		case -5:
			screenshot = GameMidlet.loadImage(14);
			break;
		case -2:
			// Pick one of four images at random
			switch(GameMidlet.nextRandom(4))
			{
			case 0:
				blankImage = GameMidlet.loadImage(16);
				break;
			case 1:
				blankImage = GameMidlet.loadImage(18);
				break;
			case 2:
				blankImage = GameMidlet.loadImage(17);
				break;
			case 3:
				blankImage = GameMidlet.loadImage(19);
				break;
			default:
				break;
			}
			GameMidlet.releaseResource();
			break;
		case -1:
					initCanvas();
					store.loadRecords();
					GameMidlet.initTables();
					// Proportional face, plain style, small size.
					labelFont = Font.getFont(64, 0, 8);
					currentFont = GameMidlet.loadText(22);
					// When loadText returns a negative index, the line height becomes -3.
					lineHeight = (currentFont < 0 ? 0 : GameMidlet.colorTable[currentFont]) - 3;
					fontStep = 1;

					spriteSheet = GameMidlet.loadImage(225);
					backgroundImage = GameMidlet.loadImage(227);
					carImage = GameMidlet.loadImage(226);
					backgroundImage2 = GameMidlet.loadImage(228);
					bannerLeft = GameMidlet.loadImage(220);
					arrowImage = GameMidlet.loadImage(221);
					frameBorderImage = GameMidlet.loadImage(222);
					shortTable =  GameMidlet.loadShortArray(13);
					menuLabels = new String[shortTable.length];

					// Each short holds two characters, high byte first
					for (int i=0; i<shortTable.length; i++) {
						char[] charArray = {
							(char)((shortTable[i] & 0xff00) >> 8),
							(char)((shortTable[i] & 0x00ff))
						};

						menuLabels[i] = new String(charArray);
					}

					loadGame();
					break;

		case 1: // '\001'
			screenshot = GameMidlet.loadImage(15);
			frameImages = new Image[3];
			frameImages[0] = GameMidlet.loadImage(217);
			frameImages[1] = GameMidlet.loadImage(219);
			frameImages[2] = GameMidlet.loadImage(218);
			pauseImage = GameMidlet.loadImage(223);
			background = GameMidlet.loadImage(224);
			pauseDelay = 750;
			break;

		case 6: // '\006'
			// Settings 5, 6 and 7 are packed into bits 0, 1 and 2 and read back as the three flags
			// below.
			flags = (byte)(store.getSetting(5) << 0 | store.getSetting(6) << 1 | store.getSetting(7) << 2);
			canAdvance = (flags & 1) > 0;
			fullVersion = (flags & 2) > 0;
			hardMode = (flags & 4) > 0;
			loadSettings();
			resetStage();
			loadSaveData();
			buffer = GameMidlet.loadIntArray(229);
			dataTableA = GameMidlet.loadIntArray(230);
			dataTableB = GameMidlet.loadIntArray(231);
			break;

		case 7: // '\007'
			try
			{
				// An interrupted sleep just ends the wait early.
				Thread.sleep(500L);
			}
			catch(Exception _ex) { }
			// Only the lowest set mode bit is handled, so with several bits set mode 1 wins.
			if((activeMask & 1) != 0)
			{
				resumeGame();
			} else
			if((activeMask & 2) != 0)
			{
				loadRow(true);
			} else
			if((activeMask & 4) != 0)
			{
				writeSave();
			}
			gameOver2 = false;
			break;

		default:
			break;
		}
    }

	private void unloadScreen(int aj)
	{
		// The three screen images are dropped, and a collection is requested, only while logoImage
		// is set.
		if(logoImage != null)
		{
			logoImage = null;
			blankImage = null;
			screenshot = null;
			System.gc();
		}
		// Resources are released by the mode recorded in moveState, unless it is the mode about to
		// be kept.
		if(aj != 4 && moveState == 4)
			releaseTables();
		if(aj != 2 && moveState == 2)
			releaseImages();
		if(aj != 1 && moveState == 1)
			releaseMenu();
	}

	private static void drawSplash(Graphics g, Image image2, int i) {

		g.setColor(i);
		g.fillRect(0, 0, 240, 299);

		if(image2 != null)
		{
			// Shift binds looser than minus, so this is (240 - width) / 2. A 100 pixel wide image
			// starts at x = 70. Anchor 20 is TOP | LEFT.
			g.drawImage(image2, 240 - image2.getWidth() >> 1, 299 - image2.getHeight() >> 1, 20);
		}
	}

	// Animated loading bar: a trail of six fading squares moving along a framed strip
	private static void drawLoadingBar(Graphics g)
	{
		// The counter wraps every 19 frames, so the head of the trail steps 0, 5, ... 90 pixels
		// from x = 80. With selectedIndex at 18 the next frame gives 19 % 19 = 0 and the head is
		// at x = 80.
		int i = (++selectedIndex >> 0) % 19 * 5;
		g.setColor(-16777216);
		g.fillRect(80, 279, 80, 6);

		// Clipping to the inside of the frame cuts off trail squares that fall before x = 81 or
		// past x = 158.
		g.setClip(81, 279, 78, 6);
		int j = -424146;
		for(int x = 0; x < 6; x++)
		{
			g.setColor(j);
			g.fillRect((80 + i) - 5 * x, 280, 4, 4);
			// Each trailing square is 5 pixels further left and darker: 2101250 is 0x201002, so
			// red drops by 0x20, green by 0x10 and blue by 0x02 per step. No channel borrows
			// across the six steps.
			j -= 2101250;
		}

		g.setColor(-424146);
		// The clip is widened again because drawRect with width 81 covers 82 pixels, x 79 to 160,
		// which lies outside the inner clip.
		g.setClip(79, 278, 82, 8);
		g.drawRect(79, 278, 81, 7);
	}

	private void handleFlags(int offset, int data)
	{
		promptActive = false;
		promptTimer = 0;

		if((data & 0xf0000000) != 0)
		{
			// Only the top nibble matters. A value of 2 (0x20000000) turns sound on, any other
			// non-zero nibble turns it off, and zero leaves it as is.
			setSoundEnabled((data & 0xf0000000) == 536870912);
		}
	}

	private static boolean canPlay(int p2)
	{
		// The -4000 case is refused until loadState turns positive; loadState starts at -1.
		if(p2 == -4000)
			if(loadState > 0)
				return true;
			else
				return false;
		return true;
	}

	private void queueCommand(int command, int playerIndex, int loopCount, int mode)
	{
		setSoundEnabled(false);

		// Odd player indexes write to slots 4 to 7 and even ones to slots 8 to 11 of the 12-entry
		// queue. A newer command for the same parity overwrites the older one, while
		// commandQueue[2] still counts both.
		int base = 4 + (1 - (playerIndex & 1)) * 4;
		commandQueue[base++] = command;
		commandQueue[base++] = playerIndex;
		commandQueue[base++] = loopCount;
		commandQueue[base] = mode;
		commandQueue[2]++;
		livesLeft = 10;

		// Player 1 uses label slot 1, every other index uses slot 0. The text is rebuilt only when
		// the command for that slot changes.
		int labelIdx = playerIndex == 1 ? 1 : 0;
		if(labelIds[labelIdx] != command)
		{
			labelIds[labelIdx] = command;
			labelTexts[labelIdx] = (new StringBuffer()).append(" ").append(describeItem(command)).append(" ").toString();
		}
	}

	// Copies the menu block at the given offset, inserting extra entries for some menus
	private int[] buildMenuItems(int level)
	{
		int extra = 0;
		// A block is a 4-int header with the entry count at offset 2, then 4 ints per entry, plus
		// room for two more entries. A count of 3 gives 4 + 5 * 4 = 24 ints.
		int size = 4 + (levelData4[level + 2] + 2) * 4;
		boolean levelUpFlag = level == 336;
		boolean levelUpUpFlag = level == 140 || level == 336;
		boolean levelFlag = level == 140;
		boolean startLevelFlag = level == 128;
		boolean saveModeFlag = level == 244 && hasSaveData();
		boolean advancedFlag = level == 336;
		// Extra entries by block: 336 gets four, 140 gets three, 128 gets five, and 244 gets one
		// only while a save exists.
		if(saveModeFlag)
			extra++;
		if(levelUpFlag)
			extra++;
		if(advancedFlag)
			extra++;
		if(levelUpUpFlag)
		{
			extra++; extra++;
		}
		if(startLevelFlag)
			extra += 5;
		else
		if(levelFlag)
			extra++;
		int altSize = size + extra * 4;
		int items[] = new int[altSize];

		if(extra != 0)
		{
			System.arraycopy(levelData4, level, items, 0, 4);
			// The header count grows so the inserted entries, which go right after the header, are
			// counted with the copied ones.
			items[2] = items[2] + extra;
			int num = 4;
			if(levelUpFlag)
			{
				items[4] = 323;
				items[6] = 0;
				items[7] = 0x40000001;
				num += 4;
			}
			if(advancedFlag)
			{
				items[num + 0] = 318;
				items[num + 2] = 0;
				items[num + 3] = 262512;
				num += 4;
			}
			if(saveModeFlag)
			{
				items[num + 0] = 322;
				items[num + 2] = 0;
				items[num + 3] = 0x40000003;
				num += 4;
			}
			if(levelUpUpFlag)
			{
				items[num + 0] = 306;
				items[num + 2] = 0;
				items[num + 3] = 67109120;
				num += 4;
				items[num + 0] = 307;
				items[num + 2] = 0;
				items[num + 3] = 67109376;
				num += 4;
			}
			if(levelFlag)
			{
				items[num + 0] = 310;
				items[num + 2] = 0;
				items[num + 3] = 262272;
				num += 4;
			}
			if(startLevelFlag)
			{
				for(int y = 0; y < 5; y++)
				{
					items[num + 0] = 250 + y;
					items[num + 2] = 0;
					// Plus binds tighter than OR, so the value is 0x40000000 | (50 + y).
					items[num + 3] = 0x40000000 | 50 + y;
					num += 4;
				}

			}
			// The original entries follow the inserted ones unchanged.
			System.arraycopy(levelData4, level + 4, items, num, size - 4);
			if(startLevelFlag)
				if(unlockedLevel != -1)
					items[3] = items[3] + unlockedLevel;
				else
					items[4 + items[2] * 4 + 0] = 0;
		} else
		{
			System.arraycopy(levelData4, level, items, 0, size);
		}
		// Every menu build resets these, whether or not entries were inserted.
		paused = true;
		timer = 0;
		frameCounter = 60;
		if(level == 244)
		{
			currentLevel = 0;
			blankImage = null;
			countdown = 0;
		}

		return items;
	}

    /**
	 * Sets the state for the save slot of the active mode and starts its task.
	 *
	 * @param reset whether the slot is cleared first
	 */
	private void writeSaveRecord(boolean reset)
	{
		// Each mode has its own state base (8192, 8202, 8212) and task number (2, 3, 4). A reset
		// clears the slot first; otherwise bit 8192 is added to the current state.
		if((activeMask & 1) != 0)
		{
			if(reset)
			{
				savedProgress = -1;
				setState(8192);
			} else
			{
				setState(8192 | getState());
			}
			startTask(2);
		} else
		if((activeMask & 2) != 0)
		{
			if(reset)
			{
				savedChallenge = -1;
				setState(8202);
			} else
			{
				setState(8192 | getStateAlt());
			}
			startTask(3);
		} else
		{
			if(reset)
			{
				clearSave();
				setState(8212);
			} else
			{
				setState(8192 | getState2());
			}
			startTask(4);
		}
		menuVisible = true;
	}

    private void showPrompt(boolean keyInput) {
        // When keyInput is true, track -1 is requested before the mode's track.
        if(keyInput)
			changeTrack(-1, false);
        // Mode 1 gets track 235, mode 2 gets 236, and any other mask gets 234.
        if((activeMask & 1) != 0)
        	changeTrack(235, true);
        else
        if((activeMask & 2) != 0)
        	changeTrack(236, true);
        else
        	changeTrack(234, true);
    }
}
