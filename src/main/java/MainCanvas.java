import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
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
    public static int loadingBarStep = 6;
    public static boolean pauseRequested;
    public static boolean menuTextsStale;
    public static boolean globalSavePending;
    public static boolean purgeEmptySaves;
    public static boolean progressSavePending;
    public static boolean resettingModes = false;
    public static int pendingStepMs;
    public static int pendingHeldKeys;
    public static int pendingPressedKeys;
    public static int softKeyAnimFrame;
    public static int scrollOffset;
    public static int autoScrollDelay;
    public static int helpPage;
    public static short[] packedLocaleCodes;

    public static String[] localeCodes;
    public static final String[] softKeyLabels = {"", ""};
    public static final int[] softKeyTextIds = {202, 202};

    public static Image borderImage;
    public static Image headerImage;
    public static Image panelImage;
    public static Image footerImage;
    public static Image leftSoftKeyImage;
    public static Image rightSoftKeyImage;
    public static Image[] modeTitleImages;
    public static Image softKeyIcons;

    public static Image rightArrowImage;
    public static Image leftArrowImage;
    public static int slideOffset;
    public static byte linkState = -1;
    public static byte linkLogoState = -1;
    public static Image linkLogoImage;
    private static byte variantFlags;

    public static int animFrame2;
    public static int animPhase;
    public static int speedLevel2;

    public static String[] fallbackLabels;

    private static boolean loaded = false;

    public boolean playingSound;
	public int loadedMode;
	public boolean forceLoadingBar;
	public long paintCount;

    public static boolean ready = false;
    public static Image overlayImage;
    public static int vineTimer;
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
    public static int modeFourLives = -1;
    public static boolean roundActive;
    public static byte[][] levelMaps;
    public static int[] trackOffsets;
    public static final int[] modeFourValues = new int[11];
    public static int[] lanePositions;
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
    public static Image cursorImage;
    public static int playerX;
    public static int playerY;
    public static int playerSpeed;
    public static int playerDir;
    public static int playerState;
    public static int playerTimer;
    public static int endingPhase;
    public static int enemyTimer;
    public static int spawnTimer;
    public static int roadOffset;
    public static int roadSpeed;
    public static int curveAmount;
    public static int hillAmount;
    public static int scrollSpeed;
    public static int speedBurst;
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
    public static int riverSeed;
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
    public static int vineEndX = 32768;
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
    public static int modeTwoSaveMarker;
    public static int modeOneLives;
    public static int difficulty = 1;
    public static int bonusTarget = 2000;
    public static int[] modeTwoObjects;
    public static int[] modeFourObjects;
    public static int[] modeOneObjects;
    public static Font labelFont;
    /** Index of the current bitmap font, negative if none. */
    public static int currentFont;
    public static int lineHeight;
    public static int fontStep;
    public static int textX;
    public static int textY;
    /** Wrapped text lines, by slot. */
    public static String[][] textLines = new String[11][];
    public static boolean catchUpStepAllowed;
    public static byte activeMask;
    /**
     * A value of -1 means no mask is waiting to replace activeMask.
     */
    public static byte pendingSaveMask = -1;
    public static int promptResult;
    public static String promptText;
    public static byte promptMode;
    /** Dialog animation: [0] speed, [1] scale (16.16), [2] state flags, [3] elapsed time. */
    public static final int[] dialogAnim = new int[4];
    public static int[][] menuHistory;
    public static byte[] settingsData;
    /** Bounds of the last two computed sprites, 9 values each. */
    public static final int[] spriteBounds = new int[18];
    public static boolean levelSelectCheat;
    public static boolean invincibleCheat;
    public static boolean skipToEndingCheat;
    public static boolean newBestCheat;
    public static boolean modeTwoVariant;
    public static boolean modeOneVariant;
    public static boolean modeFourVariant;
    public static int languageIndex;
    public boolean fullRepaint;
    public int[] menuItems;
    public int menuScroll;
    public int menuSelection;
    public int[] menuStack;
    public int[] selectionStack;
    public int menuDepth;
    public int[] menuTable;
    public int[] softKeySlots;
    public static final String[] soundExtensions = {"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
    public static final String[] soundMimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};
    private Player[] players;
    private InputStream[] playerStreams;
    private int[] playerFormats;
    private short[] playerIds;
    private short[] playerStartCounts;
    private boolean[] playerActive;
    private int nextTrack;
    public int soundVolume;
    public int keyState;
    public int keyPressed;
    private long lastFrameTime;
    public long frameStart;
    public boolean running;
    public boolean shown;
    public boolean sizeChanged;
    private int pendingTask;
    public Thread taskThread;
    public Object lock;
    public boolean threadStarted;
    private boolean stateChanged;
    // Powers of two from 2^0 to 2^25
    private static final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768,
            65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    private int[] keyCodeTable;
    public long pauseStart;
    public long idleTime;
    public long lastInputTime;
    private int frameSkip;
    private int[] stateStack;
    private int stateDepth;
    public int promptTimer;
    public Image splashPicture;
    public Image randomSplashImage;
    public boolean softKeysVisible;
    public boolean needsRedraw;
    public int paletteSize;
    public GameMidlet gameMidlet;
    private Graphics screenGraphics;
    public int clipWidth;
    public int clipHeight;

	public static int status;
	public static Image background;
	public static int progressX;
	public static int textScroll;
	public static int pauseDelay;
	public static String[] linkTexts;
	private static boolean destroyed;
	public static boolean retryResume;
	public static int cursorPosition;
	public static int cursorSpeed;
	public static int bridgeCount;
	public static int missileX;
	public static int boardHeight;
	public static int missileY;
	public static int endTime;
	public static int modeTwoScore;
	public static int anchorY;
	public static int blinkCounter;
	public static String statusText;
	public static byte resultFlags;
	public int[] menuBlock;
	public int currentScreen;
	public int cursorIndex;
	public long elapsedMs;
	public long heldKeyMask;
	public long releasedKeyMask;
	public long pressedKeyMask;
	public int cheatFlags;
	public int canvasState;

    public static Image spriteSheet;
    public static Image backgroundImage;
    public static int bgColor;
    public static int wallFillColor;
    public static int wallEdgeColor;
    public static int roomOffset;
    public static int blinkTimer;
    public static int wallMoveTimer;
    public static int waterTimer;
    public static int stagesCleared;
    public static boolean useCustomWallColors;
    public static byte[][] modeFourAnimations;
    public static int[] actorData;
    /**
     * Three rows of 12 ints hold up to six pairs of run start and length in 8.8 fixed point, with
     * -1 where unused.
     */
    public static int[][] wallRuns;
    public static int[] levelRooms;

    public static Image noiseTile;
    public static int modeFourLevel;
    public static int waterFrame;
    public static int modeFourScore;
    public static int modeFourNextLifeScore;
    public static int modeFourState;
    public static byte[] modeFourRecord;
    public static Image progressTrackImage;
    public static Image progressMarkerImage;
    public static Image progressGoalImage;
    public static Image edgeImageLeft;
    public static Image edgeImageLeftDim;
    public static Image edgeImageRight;
    public static Image edgeImageRightDim;
    public static Image fillImage;
    public static Image fillImageDim;
    public static Image fillImageAlt;
    public static Image fillImageAltDim;
    public static int bridgePending;
    public static int checkpointSeed;
    public static int lastBridgeSeed;
    public static int cutSceneSpriteFrame;
    public static int angle;
    public static int cutSceneStep;
    public static int sectionRow;
    public static int previousRowWidth;
    public static int nextRecycleBand;
    public static int lastRecycledBand;
    public static int playerTilt;
    public static int playerWorldX;
    public static int playerWorldY;
    public static int missileWorldY;
    public static int fuelLevel;
    public static int checkpointFuel;
    public static int modeTwoNextLifeScore;
    public static int modeTwoLives;
    public static int crashTimer;
    public static int crashedRecord;
    public static int resultBridgeCount;
    public static int modeTwoState;
    public static boolean fireRequested;
    public static boolean islandActive;
    public static boolean playerCrashed;
    public static boolean modeTwoReadyMessagePending;
    public static boolean windingSection;
    public static boolean rollNewWidth;
    public static boolean checkpointWinding;
    public static int idx;
    public static byte[] kindSizes;
    public static int[] pointsPerKind;
    /**
     * Rows of seven ints: flags, a value stored shifted left by 8, vertical position, width,
     * previous width, sprite x and sprite y.
     * Holds six records of 7 ints, one per band, at bases 0, 7 … 35. Slots +5 and +6 hold screen
     * positions computed by computeScreenPositions.
     */
    public static int[] riverBands;

    public static int previousScreen;
    public static int nextScreen;
    public static int cutSceneTimer;
    public static int sceneFrame;
    public static boolean leadInPending;
    private Player[] audioPlayers;

    public static int mode;
    public static boolean redraw;
    public static int frame;
    public static int timer;
    public static int step;
    private static boolean initialized;
    /**
     * Saved table of 28 values, stored in record "P".
     * Groups of 7 ints starting at 0, 7, 14 and 21. Offset +0 holds flags (1 visible, 2 mirrored,
     * 128/256/512 clip band), +1 the sprite id, +2 animation<<16|frame, +4 x<<16|y with y measured
     * from 117, +5 the drawSprite anchor and +6 the animation timer.
     */
    public static int[] modeOneActors;
    public static byte[][] modeOneAnimations;
    public static int[] pitBarWidths;
    public static int[] screenFlags;
    public static int[] scoreTable;
    public static int[] treasureScreens;
    public static byte[] guideRoute;
    public static int modeOneScreen;
    public static int guideStep;
    public static int guideScreen;
    public static int respawnDelay;
    public static int jumpHeldMillis;
    public static int playTimeMillis;
    public static int modeOneState;
    public static int treasuresLeftMask;
    public static int modeOneScore;
    public static boolean readyMessagePending;
    public static int[] fireworkParticles;

  public static int selection;
  public static int ticks;
  public static Image[] images;
  public static Image screenImage;
  public static String[] messages;
  public static byte[][] byteTables;
  public static int[] values;
  public static int[][] grid;
  public static int[][] layout;
  public static int pitTimer;
  public static int vineEndY;
  public static int pitBarShift;
  public static int crocodileTimer;
  public static int logSpacing;
  public static int balance;
  public static int delay;
  public static int endingTimer;
  public static Font font;
  /** Track that is currently playing, -1 if none. */
  public static int currentTrack;
  /** Object ids of the loaded sprite frames. */
  public static int[] loadedObjects;
  /** Offsets of each frame's bitmask inside maskData. */
  public static int[][] maskOffsets;
  /** Collision bitmask data. */
  public static byte[] maskData;

    public static int gameTime;
    public static Image extraImage;
    public int menuValue;
    public static int modeFourBestScore;
    public static int[][] levelTable;
    public static int[][] palettes;
    public static int roundTimer;
    public static int modeTwoBestScore;
    public static int modeOneBestScore;
    private int typedDigits;
    private int[] cheatCodes;
    private int cheatCodeCount;

        public static int state;
        public static boolean vibrateOn;
        public static int subState;
        public static Image backImage;
        public static Image frontImage;
        public static int stepTimer;

    public static int gameMode;
    public static boolean vibrationEnabled;
    public static int menuCount;
    public static Image splashImage;
    public static byte selectedOption;
    public static int frameTicks;
    public static byte[] levelBytes;
    public static int finalScore;

   public static int screenMode;
   public static int lives;

    public static Image backgroundImage2;

	public static boolean enabled;
	public static boolean visible;
	public static int savedX, savedY;
	public static int savedZ;
	public static int[] valueTable;
	public static int statusFlags;
	public static int statusValue;
	public static int pitch;
	public static int shakeAmount;
	public static int volume;
	public static int aimX, aimY;
	public static int[] layoutData;
	public static byte difficultyMode;
	private int prefetchedCount;
	private int loadedBytes;
	private int remainingLoops;
	public int previousState;
    private long lastLoopTime;
	public boolean resumePending;
	public boolean hidden;
    private int pendingStage;
	public boolean taskStartPending;
	private int pendingState;
	private boolean statePending;
    public int nextDelay;
	public boolean softKeysEnabled;
	public boolean quitRequested;
	private Graphics backBuffer;
	public int viewX, viewY;

    public MainCanvas(GameMidlet main) throws IOException
	{
		// Passing false keeps key events flowing to the normal key callbacks instead of being
		// suppressed.
		super(false);
		fullRepaint = false;
		playingSound = false;
		loadedMode = -1;
		forceLoadingBar = false;
		paintCount = 0L;
		gameMidlet = main;
		lock = new Object();
		// The first twelve entries are the key codes for '0' to '9', '*' and '#'.
		keyCodeTable = (new int[] {
			48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
			42, 35, -10, -12, -22, -21, -2, -5, -1, -6,
			-20, -5, 42, 48, 35, 0
		});
		soundVolume = 100;
		players = new Player[6];
		playerIds = new short[6];
		playerActive = new boolean[6];
		playerStartCounts = new short[6];
		playerStreams = new InputStream[6];
		playerFormats = new int[6];
		menuStack = new int[8];
		selectionStack = new int[8];
		softKeySlots = new int[12];
	}

    private void openUrl(String linkUrl)
	{
        try
        {
                // If platformRequest throws, notifyDestroyed is skipped and the exception is
                // swallowed, so the MIDlet keeps running.
                gameMidlet.platformRequest(linkUrl); // Open WAP Link
                gameMidlet.notifyDestroyed();  // Exit Midlet
        }
        catch(Exception e)
        {
        }
	}

    // Draws the top-left width x height region of the image, mirrored horizontally when asked
    private static void drawImageRegion(Graphics g, Image image, int x, int y, int width, int height, int anchor, boolean mirrored)
	{
		// Only the region from the image's top-left corner is drawn.
		g.drawRegion(image, 0, 0, width, height, mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
	}

    private String getWapLink()
	{
		try
		{
			// Null is returned both when the property is absent and when the lookup throws.
			return gameMidlet.getAppProperty("WAP-LINK");
		}
		catch(Exception e)
		{
			return null;
		}
	}

    /**
     * Bits of activeMask select the mode: 1, 2 and 4 keep their slot in modeOneLives,
     * modeTwoSaveMarker and modeFourLives. A value of -1 marks an empty slot, which counts only
     * when its mode bit is set.
     */
    private static boolean hasSaveData() {
		if ((activeMask & 1) != 0 && modeOneLives != -1) {
			return true;
		}

		if ((activeMask & 2) != 0 && modeTwoSaveMarker != -1) {
			return true;
		}

		if ((activeMask & 4) != 0 && modeFourLives != -1) {
			return true;
		}

		return false;
	}

	private void loadStage(int stage) throws IOException
	{
		setDelay(0);
        repaint();

		switch(stage)
		{
		case 5:
			resettingModes = true;
			releaseModeResources(activeMask);
			if(purgeEmptySaves) {
				// A record store is deleted only for an active mode whose slot is empty. Failures,
				// such as a store that does not exist, are ignored.
				if(modeOneLives == -1 && (activeMask & 1) != 0)
					try
					{
						RecordStore.deleteRecordStore("P");
					}
					catch(Exception exception) { }
				if(modeFourLives == -1 && (activeMask & 4) != 0)
					try
					{
						RecordStore.deleteRecordStore("H");
					}
					catch(Exception exception1) { }
				if(modeTwoSaveMarker == -1 && (activeMask & 2) != 0)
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
			globalSavePending = false;
			purgeEmptySaves = false;
			resettingModes = false;
			break;
		// Cases 4, 3 and 2 each keep their own resources, release the ones held by the previous
		// loadedMode, and set the matching activeMask bit.
		case 4:
			clearInputFlags();
			releaseModeResources(4);
			stopSound();
			loadedMode = 4;
			loadModeFour();
			playModeMusic(true);
			GameMidlet.releaseResource();
			levelSelectCheat = false;

			invincibleCheat = false;
			skipToEndingCheat = false;
			newBestCheat = false;
			activeMask = 4;
			break;
		case 3:
			clearInputFlags();
			releaseModeResources(2);
			stopSound();
			loadedMode = 2;
			loadModeTwo();
			playModeMusic(true);
			GameMidlet.releaseResource();
			invincibleCheat = false;
			skipToEndingCheat = false;
			newBestCheat = false;
			activeMask = 2;
			break;
		case 2:
			clearInputFlags();
			releaseModeResources(1);
			stopSound();
			loadedMode = 1;
			loadModeOne();
			playModeMusic(true);
			GameMidlet.releaseResource();
			invincibleCheat = false;
			skipToEndingCheat = false;
			newBestCheat = false;
			activeMask = 1;
			break;
		case -5:
			splashPicture = GameMidlet.loadImage(14);
			break;
		case -2:
			// Pick one of four images at random
			switch(GameMidlet.nextRandom(4))
			{
			case 0:
				randomSplashImage = GameMidlet.loadImage(16);
				break;
			case 1:
				randomSplashImage = GameMidlet.loadImage(18);
				break;
			case 2:
				randomSplashImage = GameMidlet.loadImage(17);
				break;
			case 3:
				randomSplashImage = GameMidlet.loadImage(19);
				break;
			default:
				break;
			}
			GameMidlet.releaseResource();
			break;
		case -1:
					initCanvas();
					gameMidlet.loadRecords();
					GameMidlet.initTables();
					labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
					currentFont = GameMidlet.loadBitmapFont(22);
					// When loadBitmapFont returns a negative index, the line height becomes -3.
					lineHeight = (currentFont < 0 ? 0 : GameMidlet.fontHeights[currentFont]) - 3;
					fontStep = 1;

					borderImage = GameMidlet.loadImage(225);
					headerImage = GameMidlet.loadImage(227);
					panelImage = GameMidlet.loadImage(226);
					footerImage = GameMidlet.loadImage(228);
					leftSoftKeyImage = GameMidlet.loadImage(220);
					rightSoftKeyImage = GameMidlet.loadImage(221);
					softKeyIcons = GameMidlet.loadImage(222);
					packedLocaleCodes =  GameMidlet.loadShortArray(13);
					localeCodes = new String[packedLocaleCodes.length];

					// Each short holds two characters, high byte first
					for (int i=0; i<packedLocaleCodes.length; i++) {
						char[] charArray = {
							(char)((packedLocaleCodes[i] & 0xff00) >> 8),
							(char)((packedLocaleCodes[i] & 0x00ff))
						};

						localeCodes[i] = new String(charArray);
					}

					loadGame();
					break;

		case 1:
			splashPicture = GameMidlet.loadImage(15);
			modeTitleImages = new Image[3];
			modeTitleImages[0] = GameMidlet.loadImage(217);
			modeTitleImages[1] = GameMidlet.loadImage(219);
			modeTitleImages[2] = GameMidlet.loadImage(218);
			rightArrowImage = GameMidlet.loadImage(223);
			leftArrowImage = GameMidlet.loadImage(224);
			slideOffset = 750;
			break;

		case 6:
			// Settings 5, 6 and 7 are packed into bits 0, 1 and 2 and read back as the three flags
			// below.
			variantFlags = (byte)(gameMidlet.getSetting(5) << 0 | gameMidlet.getSetting(6) << 1 | gameMidlet.getSetting(7) << 2);
			modeOneVariant = (variantFlags & 1) > 0;
			modeTwoVariant = (variantFlags & 2) > 0;
			modeFourVariant = (variantFlags & 4) > 0;
			loadModeOneSave();
			loadModeTwoSave();
			loadModeFourSave();
			modeOneObjects = GameMidlet.loadIntArray(229);
			modeTwoObjects = GameMidlet.loadIntArray(230);
			modeFourObjects = GameMidlet.loadIntArray(231);
			break;

		case 7:
			try
			{
				// An interrupted sleep just ends the wait early.
				Thread.sleep(500L);
			}
			catch(Exception _ex) { }
			// Only the lowest set mode bit is handled, so with several bits set mode 1 wins.
			if((activeMask & 1) != 0)
			{
				writeModeOneSave();
			} else
			if((activeMask & 2) != 0)
			{
				writeModeTwoSave(true);
			} else
			if((activeMask & 4) != 0)
			{
				writeModeFourSave();
			}
			progressSavePending = false;
			break;

		default:
			break;
		}
    }

	private void releaseModeResources(int keptMode)
	{
		// The three screen images are dropped, and a collection is requested, only while linkLogoImage
		// is set.
		if(linkLogoImage != null)
		{
			linkLogoImage = null;
			randomSplashImage = null;
			splashPicture = null;
			System.gc();
		}
		// Resources are released by the mode recorded in loadedMode, unless it is the mode about to
		// be kept.
		if(keptMode != 4 && loadedMode == 4)
			releaseModeFour();
		if(keptMode != 2 && loadedMode == 2)
			releaseModeTwo();
		if(keptMode != 1 && loadedMode == 1)
			releaseModeOne();
	}

	private static void drawSplash(Graphics g, Image picture, int backgroundColor) {

		g.setColor(backgroundColor);
		g.fillRect(0, 0, 240, 299);

		if(picture != null)
		{
			// Shift binds looser than minus, so this is (240 - width) / 2. A 100 pixel wide image
			// starts at x = 70.
			g.drawImage(picture, 240 - picture.getWidth() >> 1, 299 - picture.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Animated loading bar: a trail of six fading squares moving along a framed strip
	private static void drawLoadingBar(Graphics g)
	{
		// The counter wraps every 19 frames, so the head of the trail steps 0, 5, ... 90 pixels
		// from x = 80. With loadingBarStep at 18 the next frame gives 19 % 19 = 0 and the head is
		// at x = 80.
		int headOffset = ++loadingBarStep % 19 * 5;
		g.setColor(-16777216);
		g.fillRect(80, 279, 80, 6);

		// Clipping to the inside of the frame cuts off trail squares that fall before x = 81 or
		// past x = 158.
		g.setClip(81, 279, 78, 6);
		int trailColor = -424146;
		for(int x = 0; x < 6; x++)
		{
			g.setColor(trailColor);
			g.fillRect((80 + headOffset) - 5 * x, 280, 4, 4);
			// Each trailing square is 5 pixels further left and darker: 2101250 is 0x201002, so
			// red drops by 0x20, green by 0x10 and blue by 0x02 per step. No channel borrows
			// across the six steps.
			trailColor -= 2101250;
		}

		g.setColor(-424146);
		// The clip is widened again because drawRect with width 81 covers 82 pixels, x 79 to 160,
		// which lies outside the inner clip.
		g.setClip(79, 278, 82, 8);
		g.drawRect(79, 278, 81, 7);
	}

	private void onStateCommitted(int previousStateWord, int stateWord)
	{
		catchUpStepAllowed = false;
		promptTimer = 0;

		if((stateWord & 0xf0000000) != 0)
		{
			// Only the top nibble matters. A value of 2 (0x20000000) enables the soft keys, any
			// other non-zero nibble disables them, and zero leaves them as they are.
			setSoftKeysEnabled((stateWord & 0xf0000000) == 536870912);
		}
	}

	private static boolean isItemVisible(int itemTextId)
	{
		// The -4000 case is refused until linkState turns positive; linkState starts at -1.
		if(itemTextId == -4000)
			if(linkState > 0)
				return true;
			else
				return false;
		return true;
	}

	private void setSoftKey(int labelTextId, int softKey, int loopCount, int keyCommand)
	{
		setSoftKeysEnabled(false);

		// Odd player indexes write to slots 4 to 7 and even ones to slots 8 to 11 of the 12-entry
		// queue. A newer command for the same parity overwrites the older one, while
		// softKeySlots[2] still counts both.
		int base = 4 + (1 - (softKey & 1)) * 4;
		softKeySlots[base++] = labelTextId;
		softKeySlots[base++] = softKey;
		softKeySlots[base++] = loopCount;
		softKeySlots[base] = keyCommand;
		softKeySlots[2]++;
		softKeyAnimFrame = 10;

		// Player 1 uses label slot 1, every other index uses slot 0. The text is rebuilt only when
		// the command for that slot changes.
		int labelIdx = softKey == 1 ? 1 : 0;
		if(softKeyTextIds[labelIdx] != labelTextId)
		{
			softKeyTextIds[labelIdx] = labelTextId;
			softKeyLabels[labelIdx] = (new StringBuffer()).append(" ").append(getText(labelTextId)).append(" ").toString();
		}
	}

	// Copies the menu block at the given offset, inserting extra entries for some menus
	private int[] buildMenuItems(int screenOffset)
	{
		int extra = 0;
		// A block is a 4-int header with the entry count at offset 2, then 4 ints per entry, plus
		// room for two more entries. A count of 3 gives 4 + 5 * 4 = 24 ints.
		int size = 4 + (menuTable[screenOffset + 2] + 2) * 4;
		boolean addResumeItem = screenOffset == 336;
		boolean addSoundItems = screenOffset == 140 || screenOffset == 336;
		boolean addLanguageItem = screenOffset == 140;
		boolean addLanguageList = screenOffset == 128;
		boolean addContinueItem = screenOffset == 244 && hasSaveData();
		boolean addQuitItem = screenOffset == 336;
		// Extra entries by block: 336 gets four, 140 gets three, 128 gets five, and 244 gets one
		// only while a save exists.
		if(addContinueItem)
			extra++;
		if(addResumeItem)
			extra++;
		if(addQuitItem)
			extra++;
		if(addSoundItems)
		{
			extra++; extra++;
		}
		if(addLanguageList)
			extra += 5;
		else
		if(addLanguageItem)
			extra++;
		int items[] = new int[size + extra * 4];

		if(extra != 0)
		{
			System.arraycopy(menuTable, screenOffset, items, 0, 4);
			// The header count grows so the inserted entries, which go right after the header, are
			// counted with the copied ones.
			items[2] = items[2] + extra;
			int itemPos = 4;
			if(addResumeItem)
			{
				items[4] = 323;
				items[6] = 0;
				items[7] = 0x40000001;
				itemPos += 4;
			}
			if(addQuitItem)
			{
				items[itemPos + 0] = 318;
				items[itemPos + 2] = 0;
				items[itemPos + 3] = 262512;
				itemPos += 4;
			}
			if(addContinueItem)
			{
				items[itemPos + 0] = 322;
				items[itemPos + 2] = 0;
				items[itemPos + 3] = 0x40000003;
				itemPos += 4;
			}
			if(addSoundItems)
			{
				items[itemPos + 0] = 306;
				items[itemPos + 2] = 0;
				items[itemPos + 3] = 67109120;
				itemPos += 4;
				items[itemPos + 0] = 307;
				items[itemPos + 2] = 0;
				items[itemPos + 3] = 67109376;
				itemPos += 4;
			}
			if(addLanguageItem)
			{
				items[itemPos + 0] = 310;
				items[itemPos + 2] = 0;
				items[itemPos + 3] = 262272;
				itemPos += 4;
			}
			if(addLanguageList)
			{
				for(int y = 0; y < 5; y++)
				{
					items[itemPos + 0] = 250 + y;
					items[itemPos + 2] = 0;
					// Plus binds tighter than OR, so the value is 0x40000000 | (50 + y).
					items[itemPos + 3] = 0x40000000 | 50 + y;
					itemPos += 4;
				}

			}
			// The original entries follow the inserted ones unchanged.
			System.arraycopy(menuTable, screenOffset + 4, items, itemPos, size - 4);
			if(addLanguageList)
				if(languageIndex != -1)
					items[3] = items[3] + languageIndex;
				else
					items[4 + items[2] * 4 + 0] = 0;
		} else
		{
			System.arraycopy(menuTable, screenOffset, items, 0, size);
		}
		// Every menu build resets these, whether or not entries were inserted.
		menuTextsStale = true;
		scrollOffset = 0;
		autoScrollDelay = 60;
		if(screenOffset == 244)
		{
			menuDepth = 0;
			randomSplashImage = null;
			helpPage = 0;
		}

		return items;
	}

    /**
	 * Sets the state for the save slot of the active mode and starts its task.
	 *
	 * @param reset whether the slot is cleared first
	 */
	private void startActiveMode(boolean reset)
	{
		// Each mode has its own state base (8192, 8202, 8212) and task number (2, 3, 4). A reset
		// clears the slot first; otherwise bit 8192 is added to the current state.
		if((activeMask & 1) != 0)
		{
			if(reset)
			{
				modeOneLives = -1;
				setState(8192);
			} else
			{
				setState(8192 | getModeOneContinueState());
			}
			startTask(2);
		} else
		if((activeMask & 2) != 0)
		{
			if(reset)
			{
				modeTwoSaveMarker = -1;
				setState(8202);
			} else
			{
				setState(8192 | getModeTwoContinueState());
			}
			startTask(3);
		} else
		{
			if(reset)
			{
				clearModeFourSave();
				setState(8212);
			} else
			{
				setState(8192 | getModeFourContinueState());
			}
			startTask(4);
		}
		fullRepaint = true;
	}

    private void playModeMusic(boolean stopFirst) {
        // When stopFirst is true, track -1 is requested before the mode's track.
        if(stopFirst)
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

	private void runCommand(int dest) {
		catchUpStepAllowed = false;

		int cmd = dest;

		// Commands with bit 30 set are matched by exact value. All others are matched on their
		// upper 16 bits, with the lower 16 bits as argument.
		if((dest & 0x40000000) != 0) {
			switch(dest) {
			case 0x40000000:
				stopSound();
				progressX = 37;
				textScroll = (lineHeight + 1) << 8;
				pauseDelay = 60;
				slideOffset = -1;
				openScreen(336);
				break;

			case 0x40000001:
				clearSoftKeys();

				dialogAnim[0] = 0;
				dialogAnim[1] = 0;
				dialogAnim[2] = 0;
				dialogAnim[3] = 0;

				fullRepaint = true;
				playModeMusic(true);
				setState(8192);
				if((activeMask&1) != 0) {
					enterGameState(getModeOneResumeState());
				} else if((activeMask&2) != 0) {
					enterGameState(getModeTwoResumeState());
				} else if((activeMask&4) != 0) {
					enterGameState(getModeFourResumeState());
				}
				break;

			case 0x40000002:
				fullRepaint = true;

				clearSoftKeys();

				if((activeMask&1) != 0) restartModeOne();
				else if((activeMask&2) != 0) restartModeTwo();
				else if((activeMask&4) != 0) restartModeFour();

				stopSound();
				playModeMusic(true);
				break;

			case 0x40000003:
				slideOffset = -1;
				startActiveMode(false);
				break;

			case 0x40000004:
				if ((resultFlags&1) != 0) {
					stopSound();
					playTrack(237);
				} else {
					stopSound();
					playTrack(238);
				}
				openScreen(384);
				break;

			case 0x40000005:
				initDefaults();

				activeMask = 7;
				globalSavePending = true;
				purgeEmptySaves = true;
				openScreen(244);
				break;

			case 0x40000006:
				if(linkState >= 3) {
					linkLogoState = 0;
					releaseModeResources(-1);
					if(linkLogoImage == null) {
						loadWapLink();
					}
					if(linkState == 4) {
						openScreen(308);
						break;
					}
					openScreen(296);
					break;
				}
				if(linkState == 2 || linkState == 4) {
					openScreen(228);
				} else {
					openScreen(212);
				}
				break;

			case 0x40000007:
				if(helpPage == 0) {
					popMenu();
				} else {
					helpPage--;

					// Two history entries are dropped so openScreen replaces the current screen
					// instead of stacking it.
					menuDepth -= 2;

					openScreen(180);
				}
				break;

			case 0x40000008:
				if(helpPage == 1) {
					popMenu();
					popMenu();
				} else {
					helpPage++;
					openScreen(180);
				}
				break;

			case 0x40000009:
				slideOffset = -1;
				startActiveMode(true);
				break;

			case 0x4000000a:
				// Without save data this behaves like 0x40000009.
				if (hasSaveData()) {
					openScreen(0);
				} else {
					runCommand(0x40000009);
				}
				break;

			case 0x4000000b:
				startActiveMode(true);
				break;

			case 0x4000000c:
				// Settings 5, 6 and 7 are packed into bits 0, 1 and 2, the layout variantFlags uses; an
				// unchanged set just returns.
				if (variantFlags == (byte) ((gameMidlet.getSetting(5) << 0) | (gameMidlet.getSetting(6) << 1) | (gameMidlet.getSetting(7) << 2))) {
					popMenu();
				} else {
					openScreen(112);
				}
				break;

			case 0x4000000d:
				pendingSaveMask = activeMask;
				resettingModes = true;
				activeMask = 0;

				// Only the modes whose setting differs from the stored variantFlags are marked in
				// activeMask and reset.
				if (modeOneVariant != ((variantFlags & 0x01) > 0)) {
					activeMask |= 1;
					modeOneLives = -1;
				}

				if (modeTwoVariant != ((variantFlags & 0x02) > 0)) {
					activeMask |= 2;
					modeTwoSaveMarker = -1;
				}

				if (modeFourVariant != ((variantFlags & 0x04) > 0)) {
					activeMask |= 4;
					clearModeFourSave();
				}

				variantFlags = (byte) ((gameMidlet.getSetting(5) << 0) | (gameMidlet.getSetting(6) << 1) | (gameMidlet.getSetting(7) << 2));

				// Three history entries are dropped before openScreen pushes the new screen.
				menuDepth -= 3;

				purgeEmptySaves = true;
				openScreen(140);
				break;

			case 0x4000000e:
				modeOneVariant = (variantFlags & 0x01) > 0;
				modeTwoVariant = (variantFlags & 0x02) > 0;
				modeFourVariant = (variantFlags & 0x04) > 0;

				gameMidlet.setSetting(5, modeOneVariant ? 1 : 0);
				gameMidlet.setSetting(6, modeTwoVariant ? 1 : 0);
				gameMidlet.setSetting(7, modeFourVariant ? 1 : 0);

				menuDepth -= 3;

				purgeEmptySaves = false;
				openScreen(140);
				break;

			case 0x4000000f:
				progressSavePending = true;
				openScreen(244);
				break;

			case 0x40000010:
				clearSoftKeys();

				if((activeMask&1) != 0) modeOneLives = -1;
				else if((activeMask&4) != 0) clearModeFourSave();
				else if((activeMask&2) != 0) modeTwoSaveMarker = -1;

				globalSavePending = true;
				purgeEmptySaves = true;
				openScreen(244);
				break;

			case 0x40000011:
				if ((activeMask&1) != 0 && modeOneLives == -2) {
					modeOneLives = -1;

					globalSavePending = true;
					purgeEmptySaves = true;

					openScreen(244);
				}
				else openScreen(352);
				break;

			case 0x40000012:
				openUrl(linkTexts[2]);
				break;

			case 0x40000013:
				linkLogoState = (byte) -1;
				if (linkState == 3) {
					openScreen(244);
				} else {
					openScreen(244);
				}
				break;

			case 0x40000014:
				openUrl(linkTexts[2]);
				break;

			case 0x40000015:
				if (linkLogoState != -1) {
					// Clearing the sign bit keeps the record index while leaving -1 as the marker
					// for none.
					linkLogoState &= 127;
				}
				popMenu();
				break;

			default:
				// commands from 0x40000032 on select a language by index
				if (cmd >= 0x40000032) {
					int prev = languageIndex;

					languageIndex = cmd - 0x40000032;

					gameMidlet.setLocale(localeCodes[languageIndex]);

					globalSavePending = true;

					softKeyTextIds[0] = 0;
					softKeyTextIds[1] = 0;

					linkState = -1;

					if (prev == -1) {
						setState(1);
					} else {
						openScreen(244);
					}

				}
			}

			return;
		}

		switch(cmd&0xffff0000) {
		case 0x10000:
			gameMidlet.setSetting(1, cmd&1);
			setState(2);
			break;

		case 0x40000:
			openScreen(cmd&0xffff);
			break;

		case 0x80000:
			popMenu();
			break;

		case 0x100000:
			// A zero argument keeps the current cursor.
			if((cmd&0xffff) > 0) cursorIndex = cmd&0xffff;
			selectMenuItem(cursorIndex);
			break;

		case 0x800000:
			releaseModeOne();
			destroy();
			break;

		case 0x4000000:
			// Bits 8-15 carry the setting id; 0x4000600 gives id 6 and toggles modeTwoVariant.
			int id = (cmd&0xff00)>>8;
			if(id == 1) changeTrack(-1, false);
			if(id == 5) modeOneVariant = !modeOneVariant;
			if(id == 6) modeTwoVariant = !modeTwoVariant;
			if(id == 7) modeFourVariant = !modeFourVariant;
			gameMidlet.setSetting(id, gameMidlet.isSettingOff(id));
			menuTextsStale = true;
			if(currentScreen != 336) {
				globalSavePending = true;
			}
			break;
		}

	}

	private int openScreen(int index) {
		pressedKeyMask = 0L;
		releasedKeyMask = 0L;
		heldKeyMask = 0L;
		// Outside screen states the screen stack is cleared before the new screen is entered.
		if((canvasState&0xf000) != 0x1000) {
			clearMenuStack();
		}

		// Only the low 12 bits of the index fit in the state; 336 gives 0x1150.
		setState(0x1000|(index&0xfff));
		currentScreen = index;

		menuBlock = buildMenuItems(currentScreen);

		cursorIndex = menuBlock[3];
		int type = menuBlock[1];
		int n = menuBlock[2];
		// Screens without type bit 0x1000 are pushed onto the enemyXs history at currentLevel,
		// which the back commands rewind.
		if((type&0x1000) == 0) {
			menuStack[menuDepth++] = index;
		}

		clearSoftKeys();

		if ((type & 0xf00) == 0x100) {
			switch (type & 0xff) {

			case 3:
				setSoftKey(12, 2, 0, 0x80000);
				break;

			default:
				// A back key is only offered when there is an earlier screen in the history.
				if (menuDepth > 1) {
					setSoftKey(44, 1, 0, 0x100000);
					setSoftKey(12, 2, 0, 0x80000);
				} else {
					setSoftKey(44, 1, 0, 0x100000);
				}
			}
		} else if ((type & 0xf00) == 0x200) {
			// The buildMenuItems array holds type at [1], item count at [2], initial cursor at
			// [3], then four ints per item from [4]. The two soft-key entries follow the last
			// item, so with n = 3 they start at 16.
			int c = 4 + n * 4;

			setSoftKey(menuBlock[c + 0], menuBlock[c + 1], menuBlock[c + 2], menuBlock[c + 3]);
			setSoftKey(menuBlock[c + 4], menuBlock[c + 5], menuBlock[c + 6], menuBlock[c + 7]);
		}

		if((canvasState&0xf0000000) == 0x20000000) {
			setSoftKeysEnabled(true);
		}

		return index;
	}

	private boolean activateSoftKey(int slotIndex) {
		catchUpStepAllowed = false;

		// Slots are only acted on in states whose top nibble is 0x2.
		if((canvasState&0xf0000000) != 0x20000000) return false;

		// Slot slotIndex's command is its fourth field, at 4+slotIndex*4+3; zero marks an empty slot.
		int type = softKeySlots[4+slotIndex*4+3];
		if(type == 0) return false;

		runCommand(type);
		return true;
	}

	private void handleInput(long stepMs, int stateWord, long keysHeld, long keysPressed) {
		if(stateWord == 1) {
			openScreen(32);
			restart();
			return;
		}

		if((stateWord&0xf000) != 0x1000 && stateWord != 0x20000001 && stateWord != 0x20000005) {
			switch(stateWord) {

			case 0:
				startTask(-1);
				return;

			case 2:
				startTask(-5);
				elapsedMs = 0;
				return;

			case 3:
				startTask(1);
				return;

			case 4:
				startTask(-2);
				return;

			case 5:
				openScreen(128);
				restart();
				return;

			case 6:
				startTask(6);
				return;

			case 0x20000000:

				switch(languageIndex) {
				case -1:
					globalSavePending = true;
					setState(5);
					break;

				default:
					gameMidlet.setLocale(localeCodes[languageIndex]);
					setState(1);
				}
				return;

			case 0x20000002:
				if(elapsedMs <= 3000) return;
				setState(3);
				return;

			case 0x20000003:
				setState(6);
				return;

			case 0x20000004:
				if((softKeySlots[7] == 0) && (softKeySlots[11] == 0)) {
					setSoftKey(322, 1, 0, 0x40000|244);

					setSoftKeysEnabled(true);
				}
				break;

			case 0x20000006:
				if(elapsedMs <= 6000) return;
				setState(4);
				return;
			}
			return;
		}

		switch(stateWord&0xf0000000) {
		case 0:
			if(globalSavePending && (currentScreen == 244 || currentScreen == 140)) {
				startTask(5);
				return;
			}

			if(progressSavePending && currentScreen == 244) {
				startTask(7);
				return;
			}

			restart();
			break;

		case 0x20000000:
			if(currentScreen == 244 && !playingSound) {
				changeTrack(233, false);
			}

			if(cursorIndex < 0) {
				if((keysHeld&0x80100L) != 0) {
					scrollOffset += 960;
					autoScrollDelay = 40;
				}
				else if((keysHeld&0x40004L) != 0) {
					scrollOffset -= 960;
					autoScrollDelay = 40;
				}
				else if(autoScrollDelay == 0) scrollOffset += 360;
				else autoScrollDelay--;
				return;
			}

			if((keysPressed&0x40004L) != 0 || (keysPressed&0x80100L) != 0) {
				int dir = (keysPressed&0x80100L) != 0 ? 1 : -1;

				// skip disabled or unavailable entries
				do {
					// Adding the item count before the modulo keeps the index non-negative when
					// stepping back from the first entry; with 5 items, index 0 and dir -1 give
					// (0-1+5)%5 = 4.
					cursorIndex = (cursorIndex+dir+menuBlock[2])%menuBlock[2];

					if(menuBlock[4+cursorIndex*4+2] == 0) {
						if(isItemVisible(menuBlock[4+cursorIndex*4+0])) break;
					}
				} while(true);
			}

			if(currentScreen == 244) {
				if((keysPressed&0x10010L) != 0) {
					// Shifting cycles the single mode bit 1, 2, 4 and back: 4<<1 masked with 7 is
					// 0, which wraps to 1.
					activeMask = (byte)((activeMask<<1)&7);

					if(activeMask == 0) {
						activeMask = 1;
					}

					// The 750 ms delay counts down by each step's length in milliseconds.
					slideOffset = 750;
					openScreen(244);
				} else if((keysPressed&0x20040L) != 0) {
					// 1>>1 is 0, which wraps to 4.
					activeMask = (byte)((activeMask>>1)&7);

					if(activeMask == 0) {
						activeMask = 4;
					}

					slideOffset = 750;
					openScreen(244);
				}

				if(slideOffset < -10) {
					slideOffset = -1;
					return;
				}
				if(slideOffset > -1) slideOffset -= stepMs;
			}
		}

	}

	private synchronized void stepFrames(long dt, int stateWord, long keysHeld, long keysPressed) {
		pendingStepMs += dt;
		// Below one 50 ms step, keys are kept in pendingHeldKeys and pendingPressedKeys so presses
		// between steps are not lost.
		if(pendingStepMs < 50) {
			pendingHeldKeys |= keysHeld;
			pendingPressedKeys |= keysPressed;
			return;
		}

		keysHeld |= pendingHeldKeys;
		keysPressed |= pendingPressedKeys;
		pendingHeldKeys = 0;
		pendingPressedKeys = 0;

		int i = 0;
		catchUpStepAllowed = true;

		// run fixed 50 ms steps, at most two while catchUpStepAllowed stays set
		do {
			pendingStepMs -= 50;

			if(i == 0 || (catchUpStepAllowed && i < 2)) {
				updateFrame(50, stateWord, keysHeld, keysPressed);
				// A press is delivered to one step only, so a second step cannot act on it again.
				keysPressed = 0;
			}

			i++;

		} while(pendingStepMs >= 50);
	}

	private void updateFrame(long stepMs, int stateWord, long keysHeld, long keysPressed) {
		if(retryResume) handleResume();

		if(destroyed) return;

		int stateId = stateWord&0xfff;
		blinkCounter++;

		if((stateWord&0xf0000000) == 0x10000000) return;

		// A held key after frame 60 skips ahead to 120; otherwise the frame cycles through 0-159.
		if(keysHeld != 0 && softKeyAnimFrame > 60) {
			softKeyAnimFrame = 120;
		}
		else softKeyAnimFrame = (softKeyAnimFrame+1)%160;
		if((stateWord&0xf000) == 0x1000) softKeyAnimFrame = 10;
		if((keysPressed&(0x100000|0x20)) != 0 && (stateWord&0xf000) != 0x2000 && (stateWord&0xf0000000) == 0x20000000) {
			if(softKeySlots[5] == 1 || softKeySlots[9] == 1) activateSoftKey(0);
		}

		if((stateWord&0xf000f000) == 0x20002000) {
			// Each action bit is cleared as it is handled, so each request is acted on once.
			if((cheatFlags&1) != 0) {
				cheatFlags &= ~1;
				skipToEndingCheat = true;
			}
			if((cheatFlags&2) != 0) {
				cheatFlags &= ~2;
				newBestCheat = true;
			}
			if((cheatFlags&4) != 0) {
				cheatFlags &= ~4;
				invincibleCheat = !invincibleCheat;
			}
			if((cheatFlags&8) != 0) {
				cheatFlags &= ~8;
				levelSelectCheat = true;
			}

			// This is a one-shot request: it is cleared before command 0x40000000 runs.
			if(pauseRequested) {
				clearInputFlags();
				pauseRequested = false;
				runCommand(0x40000000);
				return;
			}

			if((softKeySlots[7] == 0) && (softKeySlots[11] == 0)) {
				setSoftKey(321, 2, 0, 0x40000000);
				setSoftKey(321, 1, 0, 0x40000000);

				setSoftKeysEnabled(true);
			}

			if((activeMask&1) != 0) {
				updateModeOne(stepMs, stateId, keysHeld, keysPressed);
				return;
			}
			if((activeMask&2) != 0) {
				updateModeTwo(stepMs, stateId, keysHeld, keysPressed);
				return;
			}
			if((activeMask&4) != 0) {
				updateModeFour(stepMs, stateId, keysHeld, keysPressed);
			}

			return;
		}

		pauseRequested = false;

		handleInput(stepMs, stateWord, keysHeld, keysPressed);
	}

	private synchronized void paintScreen(Graphics g, int stateWord) {
		if(g == null) return;

		// This count advances on every non-null paint, even after destroy.
		paintCount++;

		if(destroyed) return;

		int stateId = stateWord&0xfff;
		g.setClip(0, 0, 240, 299);
		g.setFont(labelFont);

		if((stateWord&0xf0000000) == 0x10000000 || forceLoadingBar) {
			drawLoadingBar(g);
			return;
		}
		if((stateWord&0xf0000000) != 0) {
			switch(stateWord&0xf000) {
			case 0:
				if (stateId == 1 || stateId == 5) {
					drawMenuScreen(g);
				} else if (stateWord == 0x20000004 && elapsedMs > 3000 && randomSplashImage != null) {
					drawSplash(g, randomSplashImage, 0xff000000);
					splashPicture = null;
				} else {
					drawSplash(g, splashPicture, 0xffffff);

					if (stateWord != 0x20000004) {
						drawLoadingBar(g);
					}
				}
				break;

			case 4096:
				drawMenuScreen(g);
				break;

			case 8192:
				if (fullRepaint) {
					clearCanvas(g);
				}
				if((activeMask&1) != 0) {
					paintScene(g, stateId);
				}
				else if((activeMask&2) != 0) {
					drawModeTwoScene(g, stateId);
				}
				else if((activeMask&4) != 0) {
					drawPlayfield(g, stateId);
				}
				break;
			}

			if((stateWord&0xf000) != 0x2000) {
				if(softKeySlots[4] != 0) drawSoftKey(g, softKeySlots[4], false);
				if(softKeySlots[8] != 0) drawSoftKey(g, softKeySlots[8], true);
			}

			return;
		}
	}

	private static void drawSoftKey(Graphics g, int labelTextId, boolean leftKey) {
		if(softKeyAnimFrame < 60) {
			int slideY = softKeyIcons.getHeight()+3;

			// Frames 0-9 slide the banner in, 10-49 hold it in place, 50-59 slide it out, and from
			// 60 nothing is drawn. At frame 5 the offset is half of the height plus 3.
			if(softKeyAnimFrame < 10) slideY = slideY*(10-softKeyAnimFrame)/10;
			else if(softKeyAnimFrame < 50) slideY = 0;
			else if(softKeyAnimFrame < 60) slideY = slideY*(softKeyAnimFrame-50)/10;
			int dy = slideY*1;

			int iconHeight = softKeyIcons.getHeight();
			int keyX = leftKey ? 0 : 165;

			int iconFrame = 1;

			switch(labelTextId) {
			case 0x140:
				iconFrame = 0;
				break;

			case 325:
			case 327:
			case 328:
				iconFrame = 2;
				break;

			case 326:
				iconFrame = 3;
				break;
			}

			// The border image holds four frames side by side. The clip shows one frame width, and
			// the image is shifted left by frame*frameWidth to select it.
			int frameWidth = softKeyIcons.getWidth()/4;

			if(leftKey) {
				g.drawImage(leftSoftKeyImage, 75, 299-iconHeight+dy-1, Graphics.TOP | Graphics.RIGHT);

				g.setClip(keyX+(72-frameWidth)/2, 299-iconHeight+dy-1, frameWidth, 299);
				g.drawImage(softKeyIcons, keyX+(72-frameWidth)/2-iconFrame*frameWidth, 299-iconHeight+dy-1+3, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 240, 299);
			} else {
				g.drawImage(rightSoftKeyImage, 165, 299-iconHeight+dy-1, Graphics.TOP | Graphics.LEFT);

				g.setClip(keyX+(78-frameWidth)/2, 299-iconHeight+dy-1, frameWidth, 299);
				g.drawImage(softKeyIcons, keyX+(78-frameWidth)/2-iconFrame*frameWidth, 299-iconHeight+dy-1+3, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 240, 299);
			}
		}
	}

	private void loadUrlConfig() {
		if (linkState == -1) {
			linkState = 0;

			linkTexts = new String[3];

			if (fallbackLabels == null) {
				String wapLink;
				if ((wapLink = getWapLink()) != null) {
					try {
						InputStream inputStream;
						if ((inputStream = getClass().getResourceAsStream("/url.dat")) != null) {
							// header byte: bit 7 = one link per entry, bits 4-6 = entry count, bits 0-3 = load state
							int headerByte, perEntryLink = ((headerByte = inputStream.read()) & 128) >> 7, count = (headerByte & 112) >> 4;

							linkState = (byte) (headerByte & 15);

							if (count > 0) {
								for (int n = 0; n < count; n++) {
									String label = readText(inputStream, 2);
									// The first entry is the default. A later entry whose 2-byte
									// label equals the current language label replaces it.
									int mask = (n == 0 || (localeCodes != null && label.equals(localeCodes[languageIndex])) ? 0xffffffff : 0);

									String text = readText(inputStream, -1);
									if ((mask & 0xffffffff) != 0) {
										linkTexts[0] = text;
									}

									text = readText(inputStream, -1);
									if ((mask & 0xffffffff) != 0) {
										linkTexts[1] = text;
									}

									if (perEntryLink == 1) {
										text = readText(inputStream, -1);

										if ((mask & 0xffffffff) != 0) {
											linkTexts[2] = text;
										}
									}
								}

								// Without the per-entry link flag, one shared link follows all
								// entries.
								if (perEntryLink == 0) {
									String text = readText(inputStream, -1);

									linkTexts[2] = text;
								}
							}

							inputStream.close();
						}
					} catch (Exception e) {
					}
				}

				// Header states 5-8 are folded onto 2-4; 7 and 8 both become 4.
				switch (linkState) {
				case 5:
					linkState = 2;
					break;
				case 6:
					linkState = 3;
					break;
				case 7:
					linkState = 4;
					break;
				case 8:
					linkState = 4;
				}
			}

			loadWapLink();
		}
	}

	// a length of zero or less means the length is read from the stream first
	private static String readText(InputStream inputStream, int length) throws IOException {
		int n;
		// A prefix length is one unsigned byte, 0-255.
		byte[] bytes = new byte[length = (length <= 0 ? inputStream.read() : length)];
		int total = 0;

		// The loop reads until the buffer is full or the stream ends; a short stream leaves the
		// remaining bytes zero.
		for (; total != length && (n = inputStream.read(bytes, total, bytes.length - total)) != -1; total += n) {
		}

		// ISO8859_1 maps each byte to one character.
		return new String(bytes, "ISO8859_1");
	}

	private static void clearCanvas(Graphics g) {
		g.setClip(0, 0, 240, 299);
		g.setColor(0);
		g.fillRect(0, 0, 240, 299);
	}

    /**
     * Advances the player and all actor records by one frame of deltaMs. keysHeld and keysPressed
     * are bitmasks.
     */
    private void updateModeFourPlay(long deltaMs, long keysHeld, long keysPressed) {
        computeActorBounds(0, 0);

        // Positions are packed as x << 16 | y. Each record in actorData is 12 ints, and record 0
        // is the player.
        int playerX = actorData[4] >> 16 & 65535;
        int playerY = actorData[4] & 65535;
        int playerAnimation = actorData[2] >> 16 & 65535;
        int playerFrame = actorData[2] & 65535;
        boolean facingLeft = (actorData[0] & 2) != 0;
        int playerBoxWidth = (spriteBounds[1] << 8) / 6;
        int playerBodyWidth = (modeFourAnimations[playerAnimation][playerFrame * 3 + 2] << 8) / 6;
        int playerBoxHeight = (spriteBounds[2] << 8) / 8;
        int leftEdgeX = computeCoordinate(playerAnimation, playerFrame, playerX, playerBoxWidth, facingLeft);
        int topEdgeY = playerY - playerBoxHeight;
        int originalX = playerX;

        // 65536 is high half 1, low half 0. Other branches write 131072 (2 << 16), 196608
        // (3 << 16) and 0 the same way.
        if (actorData[2] == 65536) {
            // While dying, the beam bit on record 1 and the sequence in slot 24 are switched off.
            actorData[12] = actorData[12] & -2;
            actorData[24] = 0;

            if ((actorData[0] & 128) != 0) {
                actorData[8] += deltaMs;
                // Each frame adds only this frame's share, so over the 1900 ms timer y moves down
                // by about playerBoxHeight / 2 in total. For example, offset 512 and deltaMs 50
                // give 256 * 50 / 1900 = 6.
                int sinkY = (int) (playerY + (playerBoxHeight >> 1) * deltaMs / 1900);

                actorData[4] = playerX << 16 | sinkY;
                toPixelPosition(actorData, 5, actorData, 4);

                if (actorData[8] >= 1900) {
                    modeFourLives--;
                    if (modeFourLives == -1) {
                        // 36 sets bits 4 and 32, and clearing bit 1 deactivates the player. Bit 32
                        // sends later frames into the transition branch below.
                        actorData[0] = actorData[0] | 36;
                        actorData[0] = actorData[0] & -2;
                    } else {
                        respawnHero();
                    }
                }
            } else if (actorData[8] > 0) {
                actorData[8] -= deltaMs;

                if (actorData[8] <= 0) {
                    if (modeFourValues[4] != 0) {
                        int killerIndex = modeFourValues[4];
                        // Shift binds looser than / and +, so this is 1 << ((index - 48) / 12 +
                        // 2). Index 48 sets bit 2, 60 sets bit 3, and 84 sets bit 5.
                        levelRooms[roomOffset + 15] = levelRooms[roomOffset + 15] | 1 << (killerIndex - 48) / 12 + 2;
                        actorData[modeFourValues[4] + 0] = -1;
                        modeFourValues[4] = 0;
                    }
                    // -1000 is not positive, so while actorData[2] stays 65536 the next frame
                    // takes the final branch and costs a life.
                    actorData[8] = -1000;
                }
            } else {
                modeFourLives--;
                if (modeFourLives == -1) {
                    actorData[0] = actorData[0] | 36;
                    actorData[0] = actorData[0] & -2;
                } else {
                    respawnHero();
                }
            }

            updateDynamite();
        } else {
            if ((actorData[0] & 32) != 0) {
                // False whenever bit 16384 or 32768 is present, even if other keys are pressed
                // too.
                boolean pressAny = keysPressed != 0L && (keysPressed & 16384L) == 0L && (keysPressed & 32768L) == 0L;

                if (updateTransition(deltaMs, 352, 1000, 5000, pressAny)) {
                    endGame();
                }
            } else if ((actorData[0] & 64) != 0) {
                // The increment lands in the low 16 bits, i.e. y. It is then clamped to
                // modeFourValues[7] with x kept.
                actorData[4] += (levelRooms[13] & 65535) * deltaMs / 800;

                if ((actorData[4] & 65535) >= modeFourValues[7]) {
                    actorData[0] = actorData[0] & -129;
                    actorData[4] = actorData[4] & -65536 | modeFourValues[7];

                    if (updateTransition(deltaMs, 351, 1000, 5000, keysHeld != 0L)) {
                        actorData[0] = actorData[0] & -65;
                    }
                }

                advanceAnimation(0, 1, deltaMs);
                toPixelPosition(actorData, 5, actorData, 4);
                updateDynamite();
            } else {
                // Drains 65536 units every 172000 ms. With deltaMs = 50 that is 50 * 65536 /
                // 172000 = 19 per frame. The long literals keep the product from overflowing int.
                modeFourValues[6] -= deltaMs * 65536L / 172000L;

                if (modeFourValues[6] < 0) {
                    modeFourLives--;

                    if (modeFourLives == -1) {
                        actorData[0] = actorData[0] | 36;
                        actorData[0] = actorData[0] & -2;
                    } else {
                        initLevel();
                        enterGameState(20);
                    }
                } else {
                    boolean onRaft = (actorData[0] & 256) != 0;
                    boolean stepped = false;

                    if (!onRaft) {
                        // -196689 is ~(131136 | 65552). Holding both direction groups cancels
                        // both, so neither branch below runs.
                        if ((keysHeld & 131136L) != 0L && (keysHeld & 65552L) != 0L) {
                            keysHeld = keysHeld & -196689L;
                        }

                        // A step needs this counter at or below zero. Turning sets it to 0, and
                        // when no direction is held it drops by two per frame.
                        modeFourValues[10]--;

                        if ((keysHeld & 131136L) != 0L) {
                            if ((actorData[0] & 2) == 0) {
                                if (modeFourValues[10] <= 0) {
                                    int collisionResult = collideObstacles(leftEdgeX + 128, topEdgeY, playerBodyWidth, playerBoxHeight);
                                    // The high half of the probe result is the horizontal overlap.
                                    // Moving 128 - (overlap + 1) keeps the leading edge just
                                    // clear, so with no overlap the step is 127.
                                    int moveAmount = (collisionResult >> 16 & 65535) + 1;

                                    playerX += 128 - moveAmount;
                                    leftEdgeX += 128 - moveAmount;
                                    stepped = true;
                                }
                            } else {
                                actorData[0] = actorData[0] & -3;
                                actorData[12] = actorData[12] & -3;
                                facingLeft = !facingLeft;
                                modeFourValues[10] = 0;
                                // The leading edge changes side when facing flips, so it is
                                // recomputed before probing. Turning only pushes out of any
                                // overlap and takes no step.
                                int flippedX = computeCoordinate(playerAnimation, playerFrame, playerX, playerBoxWidth, facingLeft);
                                int collisionResult = collideObstacles(flippedX, topEdgeY, playerBodyWidth, playerBoxHeight);
                                int moveAmount = (collisionResult >> 16 & 65535) + 1;

                                playerX -= moveAmount;
                                leftEdgeX = flippedX - moveAmount;
                            }
                        } else if ((keysHeld & 65552L) != 0L) {
                            if ((actorData[0] & 2) != 0) {
                                if (modeFourValues[10] <= 0) {
                                    int collisionResult = collideObstacles(leftEdgeX - 128, topEdgeY, playerBodyWidth, playerBoxHeight);
                                    int moveAmount = (collisionResult >> 16 & 65535) + 1;

                                    playerX -= 128 - moveAmount;
                                    leftEdgeX -= 128 - moveAmount;
                                    stepped = true;
                                }
                            } else {
                                actorData[0] = actorData[0] | 2;
                                actorData[12] = actorData[12] | 2;
                                facingLeft = !facingLeft;
                                modeFourValues[10] = 0;
                                int flippedX = computeCoordinate(playerAnimation, playerFrame, playerX, playerBoxWidth, facingLeft);
                                int collisionResult = collideObstacles(flippedX, topEdgeY, playerBodyWidth, playerBoxHeight);
                                int moveAmount = (collisionResult >> 16 & 65535) + 1;

                                playerX += moveAmount;
                                leftEdgeX = flippedX + moveAmount;
                            }
                        } else if (modeFourValues[10] > 0) {
                            modeFourValues[10]--;
                        }
                    } else if ((actorData[0] & 512) != 0) {
                        actorData[0] = actorData[0] & -3;

                        if (playerX + 128 < edgePosition(8)) {
                            playerX += 128;
                            // 8388608 is 128 << 16. This moves the x half of record 48's position
                            // by the same 128 the player moved, leaving its y unchanged.
                            actorData[52] = actorData[52] + 8388608;
                        } else {
                            actorData[0] = actorData[0] & -513;
                            actorData[0] = actorData[0] | 2;
                        }
                    } else {
                        actorData[0] = actorData[0] | 2;

                        if (playerX - 128 > edgePosition(16)) {
                            playerX -= 128;
                            actorData[52] = actorData[52] - 8388608;
                        } else {
                            actorData[0] = actorData[0] | 512;
                            actorData[0] = actorData[0] & -3;
                        }
                    }

                    int maxTilt = 6;
                    int frictionFactor = 160;
                    int acceleration = 128;
                    boolean negativeVelocity = false;
                    boolean grounded = false;
                    boolean shouldClampX = false;
                    // True only when a key-driven horizontal move happened this frame, never under
                    // raft.
                    boolean walked = !onRaft && (originalX != playerX || stepped);

                    if ((keysHeld & 262148L) != 0L) {
                        modeFourValues[0]++;

                        // The counter is clamped to ±maxTilt. Once it passes the clamp, a
                        // non-positive speed becomes -acceleration (upward).
                        if (modeFourValues[0] > maxTilt) {
                            modeFourValues[0] = maxTilt;
                            if (modeFourValues[1] > 0) {
                                // Scales the speed by 160/256. For example, 100 becomes 62.
                                modeFourValues[1] = modeFourValues[1] * frictionFactor >> 8;
                            } else {
                                modeFourValues[1] = -acceleration;
                            }
                        } else {
                            modeFourValues[1] = modeFourValues[1] * frictionFactor >> 8;
                            if (modeFourValues[1] > 8) {
                                modeFourValues[0]--;
                            }
                        }
                    } else if ((keysHeld & 196688L) != 0L) {
                        modeFourValues[0] = 0;
                        // Negate, shift, negate gives the ceiling of v*160/256, where a plain >> 8
                        // gives the floor. For v = 3 the result is 2 (plain shift gives 1), and
                        // for v = -3 it is -1 (plain shift gives -2). So a positive value never
                        // decays below 1 here.
                        modeFourValues[1] = -(-modeFourValues[1] * frictionFactor >> 8);
                    } else {
                        modeFourValues[0]--;

                        if (modeFourValues[0] < -maxTilt) {
                            modeFourValues[0] = -maxTilt;
                            if (modeFourValues[1] < 0) {
                                modeFourValues[1] = -(-modeFourValues[1] * frictionFactor >> 8);
                            } else {
                                modeFourValues[1] = acceleration;
                            }
                        } else {
                            modeFourValues[1] = -(-modeFourValues[1] * frictionFactor >> 8);
                            if (modeFourValues[1] > 8) {
                                modeFourValues[0]++;
                            }
                        }
                    }

                    // Speeds 1 and 2 move nothing.
                    if (modeFourValues[1] > 2) {
                        // moving down
                        int collisionResult = collideObstacles(leftEdgeX, topEdgeY + modeFourValues[1], playerBodyWidth, playerBoxHeight);
                        // The low half of the probe result is the vertical overlap. The move stops
                        // one unit short of it.
                        int collisionDistance = (collisionResult & 65535) + 1;

                        playerY += modeFourValues[1] - collisionDistance;

                        if (collisionDistance != 1) {
                            grounded = true;
                        } else {
                            negativeVelocity = true;
                        }
                    } else if (modeFourValues[1] < 0) {
                        // moving up
                        int collisionResult = collideObstacles(leftEdgeX, topEdgeY + modeFourValues[1], playerBodyWidth, playerBoxHeight);
                        int collisionDistance = (collisionResult & 65535) + 1;

                        playerY += modeFourValues[1] + collisionDistance;

                        // Any upward progress clears the raft bit 256. Only a fully blocked rise
                        // keeps it.
                        if (modeFourValues[1] + collisionDistance != 0) {
                            shouldClampX = true;
                            actorData[0] = actorData[0] & -257;
                        }
                    }

                    if ((collideObstacles(playerX, playerY, 0, 2) & 65535) != 0) {
                        // collision under the feet
                        grounded = true;
                    } else if (!walked) {
                        int diagonalCollision = collideObstacles(leftEdgeX, playerY, playerBodyWidth, 2) >> 16 & 65535;

                        if (diagonalCollision != 0) {
                            // A push-out happens only when bit 1024 (facing left) or bit 2048
                            // (facing right) is set.
                            if ((actorData[0] & 2) != 0) {
                                // hit a wall while moving left
                                if ((actorData[0] & 1024) != 0) {
                                    playerX = playerX - diagonalCollision - 1;
                                }
                            } else {
                                // hit a wall while moving right
                                if ((actorData[0] & 2048) != 0) {
                                    playerX = playerX + diagonalCollision + 1;
                                }
                            }
                        }
                    }

                    // landing check
                    if ((levelRooms[roomOffset + 15] & 4096) != 0 && playerY > 3648) {
                        if (invincibleCheat) {
                            playerY = 3648;
                        } else {
                            boolean landedOnRaft = false;
                            if (actorData[49] == -3 && (actorData[48] & 1) != 0) {
                                int raftX = actorData[52] >> 16 & 65535;

                                if (playerX >= raftX - 256 && playerX <= raftX + 256) {
                                    landedOnRaft = true;
                                    playerX = raftX;
                                    playerY = 3648;
                                    actorData[0] = actorData[0] | 256;
                                    actorData[2] = 131072;
                                    walked = false;
                                    negativeVelocity = false;
                                    shouldClampX = false;
                                }
                            }

                            if (!landedOnRaft) {
                                actorData[0] = actorData[0] | 128;
                                actorData[2] = 65536;
                                actorData[8] = 0;
                                actorData[12] = actorData[12] & -2;
                                vibrateFor(300L);
                            }
                        }
                    }

                    switch (actorData[2] >> 16) {
                        case 0:
                            if (!shouldClampX && !negativeVelocity && grounded) {
                                if (walked) {
                                    modeFourValues[1] = 0;
                                } else {
                                    actorData[2] = actorData[2] & 0xffff | 131072;
                                }
                            } else {
                                actorData[2] = actorData[2] & 0xffff | 196608;
                            }
                            break;
                        case 2:
                            if (walked) {
                                actorData[2] = actorData[2] & 0xffff | 0;
                            } else if (shouldClampX || negativeVelocity) {
                                actorData[2] = actorData[2] & 0xffff | 196608;
                            }
                            break;
                        case 3:
                            if (grounded) {
                                if (walked) {
                                    actorData[2] = actorData[2] & 0xffff | 0;
                                } else {
                                    actorData[2] = actorData[2] & 0xffff | 131072;
                                }
                            }
                            break;
                    }

                    // Each edge asks switchRoom first. On success the player reappears at the
                    // opposite edge, otherwise it is clamped.
                    if (playerY < playerBoxHeight >> 1) {
                        if (switchRoom(2)) {
                            playerY = 3840 + (playerBoxHeight >> 1);
                        } else {
                            playerY = playerBoxHeight >> 1;
                        }
                    }

                    if (playerY > 3840 + (playerBoxHeight >> 1)) {
                        if (switchRoom(4)) {
                            playerY = playerBoxHeight >> 1;
                        } else {
                            playerY = 3840 + (playerBoxHeight >> 1);
                        }
                    }

                    if (playerX < 0) {
                        if (switchRoom(8)) {
                            playerX = 10240;
                        } else {
                            playerX = 0;
                        }
                    }

                    if (playerX > 10240) {
                        if (switchRoom(16)) {
                            playerX = 0;
                        } else {
                            playerX = 10240;
                        }
                    }

                    // After the clamps x is in 0..10240 and y is non-negative, so both fit their
                    // 16-bit halves.
                    actorData[4] = playerX << 16 | playerY;

                    if ((actorData[24] & 1) != 0) {
                        if (modeFourValues[3] >= 0) {
                            modeFourValues[3] += (int) deltaMs;

                            // -1 stops the count, since it only runs while the value is
                            // non-negative.
                            if (modeFourValues[3] >= 1000) {
                                modeFourValues[3] = -1;
                            }
                        }
                    } else if ((keysHeld & 524544L) != 0L && actorData[2] >> 16 == 2 && grounded && modeFourValues[5] > 0) {
                        modeFourValues[3] = 0;
                        actorData[28] = actorData[4];
                        // Saves the player position into record 24's position slot and the current
                        // roomOffset.
                        actorData[24] = 1;
                        actorData[34] = roomOffset;

                        if ((levelRooms[roomOffset + 15] & 1) != 0) {
                            bgColor = -16777216;
                            wallFillColor = -11908790;
                            wallEdgeColor = -16777216;
                            useCustomWallColors = true;
                        }
                    }

                    updateDynamite();

                    if ((keysHeld & 1048608L) != 0L) {
                        actorData[12] = actorData[12] | 1;
                        // Bit 4 flips every frame while firing.
                        actorData[12] = actorData[12] ^ 4;
                        catchUpStepAllowed = false;
                        // The beam origin is 213 ahead of the player and 640 above. modeFourValues[2]
                        // holds the beam length, not a coordinate.
                        int laserOffset = facingLeft ? -213 : 213;
                        int laserX = playerX + laserOffset;
                        int laserY = playerY - 640;
                        int laserLength = 1536;
                        int wallRowTop = 0;

                        for (int wallRow = 0; wallRow < 3; wallRowTop += 1280) {
                            for (int i = 0; i < 12; i += 2) {
                                // An x of -1 marks an empty (x, width) pair.
                                if (wallRuns[wallRow][i] == -1) {
                                    continue;
                                }

                                int segX = wallRuns[wallRow][i];
                                int segW = wallRuns[wallRow][i + 1];

                                if (laserY >= wallRowTop && laserY < wallRowTop + 1280) {
                                    int hitSide = 1;
                                    if (!facingLeft && (laserX + 1536 > segX && laserX < segX || laserX > segX && laserX < segX + segW)) {
                                        laserLength -= laserX + 1536 - segX;
                                        hitSide = 8;
                                    } else if (facingLeft && (laserX - 1536 < segX + segW && laserX > segX + segW || laserX < segX + segW && laserX > segX)) {
                                        laserLength -= segX + segW - (laserX - 1536);
                                        hitSide = 16;
                                    }

                                    if (hitSide != 1) {
                                        modeFourValues[9] += (int) deltaMs;

                                        // modeFourValues[9] must exceed 3000 ms of holding. Releasing
                                        // the key resets it.
                                        if (modeFourValues[9] > 3000) {
                                            modeFourValues[9] = 0;

                                            if (segX > 0 && segX + segW < 10240 && segW <= 512) {
                                                clearObstacles(0, true, hitSide);
                                                boolean darkRoom = (levelRooms[roomOffset + 15] & 1) != 0;
                                                bgColor = -16777216;
                                                wallFillColor = 0;
                                                wallEdgeColor = 0;
                                                useCustomWallColors = darkRoom;

                                                if (segW <= 256) {
                                                    levelRooms[roomOffset + 15] = levelRooms[roomOffset + 15] | 2;
                                                }
                                            }
                                        }
                                        // This break leaves only the segment loop, so wallRow++
                                        // still runs and the remaining bands are scanned.
                                        break;
                                    }
                                }
                            }

                            wallRow++;
                        }

                        if (laserLength < 0) {
                            laserLength = 0;
                        }

                        // Facing left, the beam extends backwards from its origin. For example,
                        // origin 500 with length 1536 gives start -1036, which is then clipped to
                        // start 0 and length 500.
                        if (facingLeft) {
                            laserX -= laserLength;
                        }

                        if (laserX < 0) {
                            laserLength += laserX;
                            laserX = 0;
                        }

                        if (laserX + laserLength > 10240) {
                            laserLength -= laserX + laserLength - 10240;
                        }

                        actorData[16] = laserX << 16 | laserY;
                        modeFourValues[2] = laserLength;
                    } else {
                        actorData[12] = actorData[12] & -2;
                        modeFourValues[9] = 0;
                    }

                    // This loop must run after actorData[16] is written, because toPixelPosition at i =
                    // 12 refreshes actorData[17], which the beam test below reads. Likewise
                    // actorData[5] for the player is refreshed at i = 0 before checkPixelCollision
                    // uses it.
                    for (int i = 0; i < actorData.length; i += 12) {
                        if ((actorData[i + 0] & 1) != 0) {
                            int actorX = actorData[i + 4] >> 16 & 65535;
                            int actorY = actorData[i + 4] & 65535;
                            int actorBaseX = actorData[i + 3] >> 16 & 65535;
                            int actorBaseY = actorData[i + 3] & 65535;

                            if ((actorData[i + 0] & 8) == 0) {
                                // [i + 10] runs from -255 to 255 and wraps, and |v| - 128 gives a
                                // triangle wave of -128..127 around base y. At 40 ms per frame the
                                // step is +10.
                                if (actorData[i + 1] == 10) {
                                    actorData[i + 10] += deltaMs >> 2;
                                    if (actorData[i + 10] > 255) {
                                        actorData[i + 10] = -255;
                                    }

                                    int bobOffset = (actorData[i + 10] < 0 ? -actorData[i + 10] : actorData[i + 10]) - 128;
                                    actorData[i + 4] = actorX << 16 | actorBaseY + bobOffset;

                                    advanceAnimation(i, 200, deltaMs);
                                } else if (actorData[i + 1] == 14) {
                                    advanceAnimation(i, 200, deltaMs);
                                } else if (actorData[i + 1] == 12) {
                                    // x swings ±640 around base x and y swings ±128 around base y.
                                    actorData[i + 10] += deltaMs << 1;

                                    if (actorData[i + 10] > 1280) {
                                        actorData[i + 10] = -1280;
                                    }

                                    actorData[i + 11] += deltaMs;
                                    if (actorData[i + 11] > 256) {
                                        actorData[i + 11] = -256;
                                    }

                                    int newX = (actorData[i + 10] < 0 ? -actorData[i + 10] : actorData[i + 10]) - 640;
                                    int newY = (actorData[i + 11] < 0 ? -actorData[i + 11] : actorData[i + 11]) - 128;
                                    // + binds tighter than <<, so the x half is (actorBaseX +
                                    // newX) << 16. The same applies to actorBaseX + -swingOffset
                                    // below.
                                    actorData[i + 4] = actorBaseX + newX << 16 | actorBaseY + newY;

                                    advanceAnimation(i, 100, deltaMs);
                                } else if (actorData[i + 1] == 16) {
                                    actorData[i + 10] += deltaMs >> 2;

                                    if (actorData[i + 10] > 512) {
                                        actorData[i + 10] = -512;
                                    }

                                    // x moves between baseX - 512 and baseX.
                                    int swingOffset = actorData[i + 10] < 0 ? -actorData[i + 10] : actorData[i + 10];
                                    actorData[i + 4] = actorBaseX + -swingOffset << 16 | actorY;

                                    advanceAnimation(i, 500, deltaMs);
                                } else if (actorData[i + 1] == 18) {
                                    int moveSpeed = 0;
                                    // The actor chases the player 32 per frame once more than 128
                                    // away, but only onto an x that isClearOfPlatforms accepts.
                                    if (actorX + 128 < playerX) {
                                        moveSpeed = 32;
                                    } else if (actorX - 128 > playerX) {
                                        moveSpeed = -32;
                                    }

                                    int newActorX = actorX + moveSpeed;
                                    if (isClearOfPlatforms(newActorX)) {
                                        actorData[i + 4] = newActorX << 16 | actorY;
                                    }

                                    advanceAnimation(i, 500, deltaMs);
                                } else {
                                    advanceAnimation(i, 1, deltaMs);
                                }
                            }

                            toPixelPosition(actorData, i + 5, actorData, i + 4);

                            if (actorData[i + 8] != 0) {
                                if (actorData[i + 8] > 0) {
                                    actorData[i + 8] -= deltaMs;
                                    if (actorData[i + 8] < 0) {
                                        actorData[i + 8] = 0;
                                    }
                                }

                                // Only records with bit 16 are removed when their timer hits zero.
                                // Negative timers are left alone.
                                if (actorData[i + 8] == 0 && (actorData[i + 0] & 16) != 0) {
                                    actorData[i + 0] = 0;
                                }
                            }
                        }
                    }

                    playerAnimation = actorData[2] >> 16 & 65535;
                    playerFrame = actorData[2] & 65535;
                    // Converts the beam length back with * 6 >> 8, the inverse of the (<< 8) / 6
                    // scaling used at the top. For example, 1536 becomes 36.
                    int laserPixels = modeFourValues[2] * 6 >> 8;

                    // Records 36..84. Flags & 5 == 1 means active and not dying.
                    for (int i = 36; i < 96; i += 12) {
                        if ((actorData[i + 0] & 5) == 1 && actorData[i + 1] > 0) {
                            int actorAnimation = actorData[i + 2] >> 16 & 65535;
                            int actorFrame = actorData[i + 2] & 65535;
                            int actorPixelX = actorData[i + 5] >> 16 & 65535;
                            int actorPixelY = actorData[i + 5] & 65535;
                            boolean actorFlipped = (actorData[i + 0] & 2) != 0;
                            int actorType = actorData[i + 1];

                            if (modeFourVariant && actorType >= 10 && actorType <= 16) {
                                actorType = 20;
                            }

                            int collisionState = checkPixelCollision(
                                    8, modeFourAnimations[playerAnimation][playerFrame * 3], actorData[5] >> 16 & 65535, actorData[5] & 65535, 33, facingLeft,
                                    actorType, modeFourAnimations[actorAnimation][actorFrame * 3], actorPixelX, actorPixelY, actorData[i + 6], actorFlipped);

                            // The contact branch is taken on state 2, or on state 1 only for type
                            // 9. Every other result falls through to the beam test.
                            if (collisionState != 2 && (collisionState != 1 || actorData[i + 1] != 9)) {
                                if ((actorData[12] & 1) != 0) {
                                    byte actorFrameId = modeFourAnimations[actorAnimation][actorFrame * 3];
                                    int actorAnchor = actorData[i + 6];
                                    int laserX = actorData[17] >> 16 & 65535;
                                    int laserY = actorData[17] & 65535;

                                    // The bounds are read from spriteBounds[7], [8], [3] and [4]
                                    // immediately after this call.
                                    computeSpriteBounds(actorType, actorFrameId, actorPixelX, actorPixelY, actorAnchor, actorFlipped, 0);

                                    int frameStartX = spriteBounds[7];
                                    int frameEndX = spriteBounds[7] + spriteBounds[3] - 1;
                                    int frameStartY = spriteBounds[8];
                                    int frameEndY = spriteBounds[8] + spriteBounds[4] - 1;

                                    // Matches if either beam end lies inside the frame or the beam
                                    // spans it.
                                    boolean collides = laserY >= frameStartY && laserY <= frameEndY &&
                                                    (laserX >= frameStartX && laserX <= frameEndX ||
                                                     laserX + laserPixels - 1 >= frameStartX && laserX + laserPixels - 1 <= frameEndX ||
                                                     laserX <= frameStartX && laserX + laserPixels - 1 >= frameEndX);

                                    if (collides) {
                                        if (actorData[i + 1] == 19) {
                                            // Type 19 resets only while bit 0 of the level flags
                                            // is clear.
                                            if ((levelRooms[roomOffset + 15] & 1) == 0) {
                                                enterDarkness(i);
                                                addScore(50);
                                            }
                                        } else {
                                            // Flags 28 freeze the record (bit 8) and mark it for
                                            // removal (bit 16). The 500 ms in slot 8 is then
                                            // counted down by the actor loop above, which clears
                                            // the record on the next frames.
                                            levelRooms[roomOffset + 15] = levelRooms[roomOffset + 15] | 1 << (i - 48) / 12 + 2;
                                            actorData[i + 0] = actorData[i + 0] | 28;
                                            actorData[i + 7] = 50;
                                            actorData[i + 8] = 500;
                                            addScore(50);
                                        }
                                    }
                                }
                            } else {
                                if (actorData[i + 1] == 19) {
                                    if ((levelRooms[roomOffset + 15] & 1) == 0) {
                                        enterDarkness(i);
                                    }
                                } else if (actorData[i + 1] >= 10 && actorData[i + 1] <= 18) {
                                    // Contact normally starts the 1000 ms death countdown of the
                                    // top branch. modeFourValues[4] keeps this record index, which is
                                    // never 0 since i starts at 36. In modeFourVariant or
                                    // invincibleCheat the actor is destroyed instead.
                                    if (!modeFourVariant && !invincibleCheat) {
                                        actorData[2] = 65536;
                                        actorData[8] = 1000;
                                        modeFourValues[4] = i;
                                        actorData[12] = actorData[12] & -2;
                                        vibrateFor(300L);
                                    } else {
                                        levelRooms[roomOffset + 15] = levelRooms[roomOffset + 15] | 1 << (i - 48) / 12 + 2;
                                        actorData[i + 0] = actorData[i + 0] | 28;
                                        actorData[i + 7] = 50;
                                        actorData[i + 8] = 500;
                                        addScore(50);
                                    }
                                } else if (actorData[i + 1] == 9) {
                                    // 327680 is 5 << 16, written to the state slot of record 36.
                                    actorData[38] = 327680;

                                    if (actorData[2] >> 16 != 3) {
                                        actorData[2] = 131072;
                                    }

                                    modeFourValues[3] = 0;
                                    stagesCleared++;
                                    addScore(100);
                                    enterGameState(25);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The image is created once and repainted with fresh noise on every call. Cells span 3 to 62,
     * leaving a 3 px border at the top and left and 1 px at the bottom and right.
     */
    private static void makeNoiseTile() 
    {
        if (noiseTile == null) 
        {
            noiseTile = Image.createImage(64,64);
        }
        Graphics g = noiseTile.getGraphics();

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

    
    private void paintEnding(Graphics g) 
    {
        g.setClip(0, 0, 240, 299);

        switch (modeFourValues[4]) 
        {
            case 2: { 
                // The backdrop caps progress at 1000. Tiles start at 700 and grow with the amount
                // past it.
                int progress = modeFourValues[3] > 1000 ? 1000 : modeFourValues[3];
                paintBackdrop(g, progress);

                if (progress >= 700 ) 
                {
                    paintTwinTiles(g, modeFourValues[3] - 700, 3);
                    makeNoiseTile();
                }
            }
            break;
            case 3: { 
                paintBackdrop(g, 1000);
                paintTwinTiles(g, 300, 0);
                paintLeftIcons(g, modeFourValues[7]);
                paintRightIcon(g, modeFourValues[2]);
                paintEndingText(g, modeFourValues[3]);
            }
            break;
            case 4: { 
                paintBackdrop(g, 1000);
                paintTwinTiles(g, 300, 0);
                paintLeftIcons(g, modeFourValues[7]);

                // left toggle move
                drawSprite(g, 51, 0, 42, 133 - (modeFourValues[2] >> 1) , Graphics.TOP | Graphics.LEFT, false);

                paintRightIcon(g, 1);
                // 1000 + 800 * lines is the end of the scroll range, so the list shows fully
                // scrolled.
                paintEndingText(g, 1000 + 800 * textLines[1].length);
            }
            break;
            case 5: { 
                paintBackdrop(g, 1000);
                paintTwinTiles(g, 300, 0);
                paintLeftIcons(g, modeFourValues[2]);
                paintRightIcon(g, 1);
                paintEndingText(g, 1000 + 800 * textLines[1].length);
            }
            break;
            case 6: { 
                paintBackdrop(g, 1000);
                paintTwinTiles(g, 300, 1);
                paintRightIcon(g, modeFourValues[2] & 1);
                paintEndingText(g, 1000 + 800 * textLines[1].length);
            }
            break;
            default:
        }
    }

    private void paintLeftIcons(Graphics g, int pose)
    {
        g.setClip(42, 112, 60, 60);

        if (pose > 3) 
        {
            // Values above 3 are drawn as 2.
            pose = 2;
        }
        drawSprite(g, 48, pose <= 4 ? 0 : pose - 4, 42, 112 + (pose == 4 ? 2 : 0), Graphics.TOP | Graphics.LEFT, false);

        if (pose <= 4 && pose != 1 && pose != 3) 
        {
            drawSprite(g, 49, 0, 63, 139 + (pose == 3 ? 2 : 0), Graphics.TOP | Graphics.LEFT, false);
        }		
        if (pose <= 4 && pose >= 2) 
        {
            drawSprite(g, 50, 0, 63, 154 + (pose == 4 ? 2 : 0), Graphics.TOP | Graphics.LEFT, false);
        }
    }

    private void paintRightIcon(Graphics g, int pose)
    {
        g.setClip(138, 112, 60, 60);

        drawSprite(g, 52, pose < 3 ? 0 : 1, 138, 112, Graphics.TOP | Graphics.LEFT, false);
        if (pose == 1 || pose == 2) 
        {
                drawSprite(g, 53, 0, 159, 136, Graphics.TOP | Graphics.LEFT, false);
        }
        if (pose == 2) 
        {
            drawSprite(g, 54, 0, 153, 150, Graphics.TOP | Graphics.LEFT, false);
        }
    }

    
    private static void paintBackdrop(Graphics g, int progress)
    {
        // progress is in thousandths from 0 to 1000. The top band grows to 100 px, and the bottom
        // edge bandTop rises from 299 to 185.
        g.setColor(0xFF000000);
        // top
        g.fillRect(0, 0, 240, 100 * progress / 1000);

        int bandTop = 185 + (1000 - progress) * 114 / 1000;
        // From progress = 693 the edge is above 220, and up to 220 only an inset band from x 25 to
        // 214 is filled. Example: progress = 700 gives bandTop = 219.
        if (bandTop < 220) 
        {
            g.fillRect(25, bandTop, 190, 299 - bandTop);
            bandTop = 220;
        }
        // bottom
        g.fillRect(0, bandTop, 240, 299 - bandTop);
    }

    private static void paintTwinTiles(Graphics g, int squareSide, int overlayMask)
    {
        // Maps 0..300 to a side of 0..64 px, e.g. 150 gives 32. Larger inputs give larger squares,
        // tiled at 64 px.
        squareSide = 16384 * squareSide / 300 >> 8;

        g.setColor(0xFFFD583F);

        // The squares are centred on (72, 142) and (168, 142), the centres of the icon clips.
        int squareLeft = 72 - (squareSide >> 1);
        int squareTop = 142 - (squareSide >> 1);

        g.setClip(squareLeft, squareTop, squareSide, squareSide);
        g.fillRect(squareLeft, squareTop, squareSide, squareSide);

        // Bit 0 overlays noiseTile on the left square and bit 1 on the right. The image must
        // exist first, and the clip is left on the right square.
        if ((overlayMask & 1) != 0) 
        {
            for(int x = 0; x < squareSide; x+=64)
            {
                for(int y = 0; y < squareSide; y+=64)
                {                   
                    g.drawImage(noiseTile, squareLeft + x, squareTop + y, Graphics.TOP | Graphics.LEFT);
                }
            }            
        }	

        squareLeft = 168 - (squareSide >> 1);

        g.setClip(squareLeft, squareTop, squareSide, squareSide);
        g.fillRect(squareLeft, squareTop, squareSide, squareSide);

        if ((overlayMask & 2) != 0) 
        {
            for(int x = 0; x < squareSide; x+=64)
            {
                for(int y = 0; y < squareSide; y+=64)
                {
                    g.drawImage(noiseTile, squareLeft + x, squareTop + y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private void paintEndingText(Graphics g, int progress) 
    {
        g.setClip(24, 186, 240, 113);

        int textBlockHeight = (lineHeight + 1) * textLines[1].length;

        // Progress starts at 1000 and is clamped to 0..800 per line. An empty list draws nothing.
        progress -= 1000;

        if (progress >= 800 * textLines[1].length) 
        {               
            progress = 800 * textLines[1].length;
        } 
        else if (progress < 0) 
        {
            progress = 0;
        }
        int lineY;
        if (textBlockHeight > 111) 
        {
            // Reached only when textBlockHeight > 111, so the length is nonzero. Example: 10 lines
            // of 15 px give textBlockHeight = 160 and an overflow of 49, so at half progress the
            // list starts at 162.
            lineY = 186 - (textBlockHeight - 111) * progress / (800 * textLines[1].length);
        } 
        else 
        {
            lineY = 186 + ((111 - textBlockHeight) >> 1);
        }
        for (int i = 0; i < textLines[1].length; i++) 
        {
            drawTextIfVisible(g, textLines[1][i], 120, lineY, Graphics.TOP | Graphics.HCENTER);

            lineY += lineHeight + 1;
        }
    }

    private static void paintWallGaps(Graphics g, int wallRow, int y) 
    {
        int prevRunEnd = -1;

        for (int i = 0; i < 12; i += 2) 
        {
            if (wallRuns[wallRow][i] != -1) 
            {
                // Converts 8.8 values to pixels at 6 per bit. Only the gaps between consecutive
                // runs are filled. Example: runs (512, 768) and (2560, 256) end at 12 + 18 = 30
                // and restart at 60, giving a 30 px bar from x = 30.
                int runStart = (wallRuns[wallRow][i] >> 8) * 6;

                int runWidth = (wallRuns[wallRow][i + 1] >> 8) * 6;

                if (prevRunEnd != -1) 
                {
                    g.fillRect(prevRunEnd, y, runStart - prevRunEnd, 3);
                }	                
                prevRunEnd = runStart + runWidth;
            }
        }
    }

    private static void buildWallRuns() 
    {
        for (int i = 0; i < 3; i++) 
        {
            for (int j = 0; j < 12; j++) 
            {
                wallRuns[i][j] = -1;
            }                
        }
        for (int wallRow = 0; wallRow < 3; wallRow++) 
        {
            int runSlot = 0;
            // two ints per bar form a 40-bit mask
            long rowMask = ((long)levelRooms[roomOffset + (wallRow << 1) + 0] << 20) | levelRooms[roomOffset + (wallRow << 1) + 1];
            int bitPosition = 0;
            int runBits = 0;

            // bitPosition and runBits count bits in 8.8 fixed point, 256 per bit. A run closes at a
            // set bit whose lower neighbour is clear. At bit 0, maskBit >> 1 is 0, so a run
            // reaching the end also closes. Example: bits 37 to 35 set with bit 34 clear store
            // start 512 and length 768, which is offset 2 and three bits long.
            for (long maskBit = 0x8000000000L; maskBit != 0; maskBit >>= 1) 
            {
                if ((rowMask & maskBit) != 0) 
                {
                    runBits += 256;	
                }
                bitPosition += 256;

                if ((rowMask & maskBit) != 0 && (rowMask & (maskBit >> 1)) == 0) 
                {
                    // Each row has 12 slots, so a mask may hold at most six runs.
                    wallRuns[wallRow][runSlot++] = bitPosition - runBits;
                    wallRuns[wallRow][runSlot++] = runBits;
                    runBits = 0;
                } 
            }
        }
        // Bit 1 of word 15 of the block clears obstacles as soon as the bars are built.
        if ((levelRooms[roomOffset + 15] & 2) != 0)
        {
            clearObstacles(0, true, 1);                
        }
    }

    private void loadModeFourSave() 
    {
        boolean found = false;
        try 
        {
            modeFourRecord = GameMidlet.readRecord("H");
            found = readModeFourHeader() != 0;
        } 
        catch (Exception ignored) {}

        if (!found) 
        {
            // modeFourLives = -1 marks that no save exists; clearModeFourSave uses the same marker.
            modeFourLives = -1;
        }
    }

    private static int readModeFourHeader() 
    {
        int recordOffset = 0;

        if (modeFourRecord == null) 
        {
            return 0;
        }
        // Only layout version 3 is read: a version byte, then four ints, so a valid header returns
        // offset 17. Null data or another version returns 0, which callers treat as no save.
        if (modeFourRecord[0] == 3) 
        {
            recordOffset++;

            modeFourLives = readInt(modeFourRecord, recordOffset);
            recordOffset += 4;

            modeFourLevel = readInt(modeFourRecord, recordOffset);
            recordOffset += 4;

            roomOffset = readInt(modeFourRecord, recordOffset);
            recordOffset += 4;

            modeFourState = readInt(modeFourRecord, recordOffset);
            recordOffset += 4;
       }
        return recordOffset;
    }


    /**
     * Reads the body after the 17-byte header in exactly the order writeModeFourSave writes it. A
     * change to either side must be made to both.
     */
    private void applyModeFourSave() 
    {
        int recordOffset;
        if ((recordOffset = readModeFourHeader()) != 0) 
        {
            wallMoveTimer = readInt(modeFourRecord, recordOffset);
            recordOffset += 4;

            modeFourScore = readInt(modeFourRecord, recordOffset);
            recordOffset += 4;

            modeFourNextLifeScore = readInt(modeFourRecord, recordOffset);
            recordOffset += 4;

            stagesCleared = readInt(modeFourRecord, recordOffset);
            recordOffset += 4;

            actorData = readIntArray(modeFourRecord, recordOffset, null);		
            // Arrays are stored as a length int followed by the values, so the offset moves 4
            // bytes per value plus 4.
            recordOffset += actorData.length << 2;	
            recordOffset += 4;

            readIntArray(modeFourRecord, recordOffset, modeFourValues);
            recordOffset += modeFourValues.length << 2;
            recordOffset += 4;

            // Rows are reallocated at 12 entries before being filled from the save.
            wallRuns = new int[3][12];

            readIntArray(modeFourRecord, recordOffset, wallRuns[0]);

            recordOffset += wallRuns[0].length << 2;
            recordOffset += 4;

            readIntArray(modeFourRecord, recordOffset, wallRuns[1]);
            recordOffset += wallRuns[1].length << 2;
            recordOffset += 4;

            readIntArray(modeFourRecord, recordOffset, wallRuns[2]);
            recordOffset += wallRuns[2].length << 2;
            recordOffset += 4;

            copyLevelData();

            // One int per 16-int block, applied after copyLevelData. The count comes from
            // levelRooms.length, so a save lines up only while the table has as many blocks as
            // when it was written.
            for (int base = 0; base < levelRooms.length; base += 16) 
            {
                levelRooms[base + 15] = readInt(modeFourRecord, recordOffset);
                recordOffset += 4;
            }

            initMiner();
        }
        modeFourRecord = null;
    }

    private void writeModeFourSave() 
    {
        int arrayLength;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dOut = new DataOutputStream(byteStream);

        try 
        {
            // Layout: version byte 3, eight ints, then length-prefixed actorData, modeFourValues and
            // the three wallRuns rows, then word 15 of each levelRooms block.
            dOut.writeByte(3);
            writeInt(dOut, modeFourLives);
            writeInt(dOut, modeFourLevel);
            writeInt(dOut, roomOffset);
            writeInt(dOut, modeFourState);

            writeInt(dOut,  wallMoveTimer);
            writeInt(dOut,  modeFourScore);
            writeInt(dOut,  modeFourNextLifeScore);
            writeInt(dOut, stagesCleared);
            int[] arr = actorData ;
            writeInt(dOut, arr.length);

            for (int i = 0; i < arr.length; i++) 
            {
                writeInt(dOut, arr[i]);
            }		                                  

            arr = modeFourValues;

            arrayLength = arr.length;

            writeInt(dOut, arrayLength);

            for (int i = 0; i < arrayLength; i++) 
            {
                writeInt(dOut, arr[i]);
            }

            arr = wallRuns[0];

            arrayLength = arr.length;

            writeInt(dOut, arrayLength);

            for (int i = 0; i < arrayLength; i++) 
            {
                writeInt(dOut, arr[i]);
            }			                

            arr = wallRuns[1];

            arrayLength = arr.length;

            writeInt(dOut, arrayLength);

            for (int i = 0; i < arrayLength; i++) 
            {
                writeInt(dOut, arr[i]);
            }

            arr = wallRuns[2];

            arrayLength = arr.length;

            writeInt(dOut, arrayLength);

            for (int i = 0; i < arrayLength; i++) 
            {
                writeInt(dOut, arr[i]);
            }			

            for (int base = 0; base < levelRooms.length; base += 16) 
            {
                writeInt(dOut, levelRooms[base + 15]);
            }
        }
        catch (Exception ignored) {}

        modeFourRecord = byteStream.toByteArray();

        gameMidlet.writeRecord("H", modeFourRecord);
    }

    private static void clearModeFourSave() 
    {
        modeFourLives = -1;

        modeFourRecord = null;
    }

    private void loadModeTwo() 
   {		       
        // modeTwoSaveMarker == -1 starts a fresh run. Otherwise lives, fuel and progress carry
        // over, and only the camera, board and images below are reset.
        if (modeTwoSaveMarker == -1) 
        {
            checkpointSeed = 0;
            lastBridgeSeed = 0;
            riverSeed = 0;
            bridgeCount = 0;
            checkpointWinding = false;
            anchorY = 1;
            resultBridgeCount = 0;
            modeTwoLives = 3;
            sectionRow = -6;
            nextRecycleBand = 0;
            lastRecycledBand = 35;
            islandActive = false;
            playerWorldX = 3840;
            playerWorldY = 144;
            rollNewWidth = true;
            previousRowWidth = 4;
            crashTimer = -1;
            crashedRecord = -1;
            playerCrashed = false;
            windingSection = false;
            modeTwoScore = 1;
            // Energy pickups in checkPlaneCollisions cap at the literal 819, not checkpointFuel, so
            // these must change together.
            checkpointFuel = 819;
            fuelLevel = 819;
            cutSceneStep = -1;
            angle = 0;
            bridgePending = 0;
        }
        if (cutSceneStep >= 0) 
        {
            wrapText(getText(358), 1, 196);
        }
        cutSceneSpriteFrame = 0;

        // restoreCheckpoint sets the same start values; keep both in step.
        scrollSpeed = 640;
        speedBurst = 0;

        missileWorldY = -128;

        fireRequested = false;
        // This is the next multiple of 10000 above the score modeTwoScore, e.g. 23450 gives 30000.
        modeTwoNextLifeScore = (modeTwoScore / 10000 + 1) * 10000;

        if (modeTwoVariant) 
        {
            kindSizes = GameMidlet.loadObjectBytes(11);
        } 
        else 
        {
            kindSizes = GameMidlet.loadObjectBytes(10);
        }
        pointsPerKind = new int[] 
        {
            60, 60, 30, 100, 0, 80, 500
        };

        loadFrames(modeTwoObjects, 123);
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
            progressTrackImage = GameMidlet.loadImage(120);
            progressMarkerImage = GameMidlet.loadImage(121);
            progressGoalImage = GameMidlet.loadImage(122);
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
        int columnHeight = 0;

        // idx is a shared static, so nothing called from this loop may change it. Column height is
        // floor((56 + 37*idx) / 112): 0 at column 0, 1 at column 2, 37 at column 111. The fill
        // images are mirrored, growing from the right.
        for (idx = 0; idx < 112; idx++) 
        {
            gLeftA.fillRect(idx, 0, 1, columnHeight);
            gLeftB.fillRect(idx, 0, 1, columnHeight);
            gRightA.fillRect(idx, 37 - columnHeight, 1, columnHeight);
            gRightB.fillRect(idx, 37 - columnHeight, 1, columnHeight);
            gFillA.fillRect(111 - idx, 0, 1, columnHeight);
            gFillC.fillRect(111 - idx, 0, 1, columnHeight);
            gFillB.fillRect(111- idx, 37 - columnHeight, 1, columnHeight);
            gFillD.fillRect(111 - idx, 37 - columnHeight, 1, columnHeight);
            err += 37;
            columnHeight += err / 112;
            err %= 112;
        }
        if (modeTwoSaveMarker == -1) 
        {
            riverBands = new int[42];

            buildRiver();
        }
        computeScreenPositions();

        for (int i = 0; i < 4; i++) 
        {
            dialogAnim[i] = 0;
        }
    }

    private void restartModeTwo() 
    {
        // restoreCheckpoint does nothing unless playerCrashed is set; the values below are forced
        // either way.
        restoreCheckpoint();

        modeTwoLives = 3;
        modeTwoScore = 1;
        modeTwoNextLifeScore = 10000;
        // A get-ready box left open would show the pause menu's title, which took its text slot.
        for (int k = 0; k < 4; k++) 
        {
            dialogAnim[k] = 0;
        }

        setState(8202); 			

        restart();
    }

    private int getModeTwoContinueState() 
    {
        if (modeTwoState == 11) 
        {
            modeTwoReadyMessagePending = true;
            wrapText(getText(351), 0, 198);
        }
        if (modeTwoState == 14) 
        {
            wrapText(getText(358), 1, 196);
        }
        // Callers then see 10 whatever modeTwoState was.
        if (modeTwoSaveMarker == -1) 
        {
            wrapText(getText(351), 0, 198);
            modeTwoState = 10;
        }
        return modeTwoState;
    }

    private int getModeTwoResumeState() 
    {
        if (modeTwoState == 11) 
        {
            modeTwoReadyMessagePending = true;
        }
        // The pause menu's items took the text slots, so the checkpoint message is wrapped again.
        if (modeTwoState == 14) 
        {
            wrapText(getText(358), 1, 196);
        }
        return modeTwoState;
    }

    private void releaseModeTwo() 
    {
        releaseFrames();

        kindSizes = null;

        edgeImageLeft = edgeImageRight = edgeImageLeftDim = edgeImageRightDim = fillImage = fillImageAlt = fillImageDim = fillImageAltDim = null;

        progressTrackImage = progressMarkerImage = progressGoalImage = null;
    }

    private void restoreCheckpoint()
    {
        // Acts only after a life was lost. It takes one life, copies checkpointSeed into riverSeed
        // and lastBridgeSeed, and restores the start values.
        if (playerCrashed) 
        {
            playerCrashed = false;
            riverSeed = checkpointSeed;
            bridgePending = 0;
            windingSection = checkpointWinding;
            lastBridgeSeed = checkpointSeed;
            islandActive = false;

            scrollSpeed = 640;
            speedBurst = 0;
            nextRecycleBand = 0;
            lastRecycledBand = 35;
            playerWorldX = 3840;
            missileWorldY = -128;
            rollNewWidth = true;
            sectionRow = -6;
            previousRowWidth = 4;

            modeTwoLives--;
            crashTimer = -1;
            crashedRecord = -1;
            fuelLevel = 819;
            angle = 0;
            cutSceneStep = -1;

            buildRiver();

            for (int k = 0; k < 4; k++) 
            {
                dialogAnim[k] = 0;
            }
        }
    }

    private void checkPlaneCollisions() 
    {

        for (idx = 0 ; idx < 42; idx+=7) 
        {
            // Screen y from word 2. Example: 8192 * 37 / 32 = 9472, and >> 8 gives 37, so y is 95.
            int bandTop = 58 + (riverBands[idx + 2] * 37 / 32 >> 8);

            // In word 0, bits 0 to 2 hold the kind and bit 3 marks it collected. Bit 4 goes to the
            // collision test, and bits 8 to 15 become 0x12 on pickup. Kind 4 and collected records
            // are never taken.
            int objectKind = riverBands[idx + 0] & 7;

            if ((riverBands[idx + 0] & 8) == 0 && objectKind != 4 && 2 == checkPixelCollision(7, 1 - playerTilt, playerX, playerY, 20, false, objectKind, 0, riverBands[idx + 5], riverBands[idx + 6], 20, (riverBands[idx + 0] & 16) != 0)) 
            {
                // Kind 5 is not marked collected, so it refills on every frame of overlap.
                if (objectKind == 5) 
                {
                    if ((fuelLevel += 16) > 819) 
                    {
                        fuelLevel = 819;
                    }                        
                } 
                else 
                {
                    if (!modeTwoVariant) 
                    {
                        playerCrashed = true;
                        crashTimer = 18;
                        crashedRecord = idx;
                   }

                    // pointsPerKind has entries for kinds 0 to 6 only.
                    modeTwoScore += pointsPerKind[riverBands[idx + 0] & 7];
                    riverBands[idx + 0] |= 8;
                    riverBands[idx + 0] &= ~0xFF00;
                    riverBands[idx + 0] |= 0x1200;

                    // Gives one life per 10000 points; the largest entry, 500, cannot cross two
                    // thresholds at once.
                    if (modeTwoScore > modeTwoNextLifeScore) 
                    {
                        modeTwoNextLifeScore += 10000;
                        modeTwoLives++;
                    }
                }
            }

            // The record spans 37 px from t. The player is probed at both bottom corners, the top
            // middle and both side middles of a 14 px box.
            if (bandTop <= playerY + 14 && bandTop + 37 >= playerY
                    && (isOverLand(playerX, playerY + 14, idx) ||
                    isOverLand(playerX + 14, playerY + 14, idx) ||
                    isOverLand(playerX + 7, playerY, idx) ||
                    isOverLand(playerX + 14, playerY + 7, idx) ||
                    isOverLand(playerX, playerY + 7, idx))) 
            {
                playerCrashed = true;
                crashTimer = 18;
            }
        }
        if (playerCrashed) 
        {
            vibrateFor(300);
        }
    }

    private static boolean bandHasIsland(int base)
    {
        // True when bit 7 is set and word 3 is not 0x10, or when bit 7 is clear, word 3 is 0x10
        // and word 4 is not.
        if (((riverBands[base + 0] & 0x80) != 0 && riverBands[base + 3] != 0x10) || ((riverBands[base + 0] & 0x80) == 0 && riverBands[base + 3] == 0x10 && riverBands[base + 4] != 0x10)) 
        {
            return true;
        }
        return false;
    }

    private void drawModeTwoScene(Graphics g, int screen) {
        // sceneFrame cycles 0..7, so sceneFrame >> 2 gives frame 0 for four calls and frame 1
        // for the next four.
        sceneFrame++;
        sceneFrame &= 7;
        computeScreenPositions();
        g.setClip(0, 0, 240, 299);
        g.setColor(-10989606);
        g.fillRect(0, 0, 240, 299);
        // riverBands holds six rows of seven ints each
        for (int row = 0; row < 42; row += 7) {
            int cellFlags = riverBands[row + 0];
            g.setClip(0, 0, 240, 299);
            if ((cellFlags & 0x40) != 0) {
                g.setColor(-13279464);
            } else {
                g.setColor(-9528254);
            }
            // The opening is centred on x 120 with 7 pixels per width unit on each side: width 4
            // gives left 92 and right 148, width 16 gives the full 8..232 span.
            int left = 8 + (16 - riverBands[row + 3]) * 7;
            int right = 8 + (32 - (16 - riverBands[row + 3])) * 7;
            int nextRight = 8 + ((32 - (16 - riverBands[row + 4])) * 7 << 8 >> 8);
            int nextLeft = 8 + ((16 - riverBands[row + 4]) * 7 << 8 >> 8);
            // The vertical position is scaled by 37/32 and shifted by 8, so 8192 maps to one band:
            // 8192 * 37 / 32 >> 8 = 37, giving top 95.
            int top = 58 + (riverBands[row + 2] * 37 / 32 >> 8);
            if ((cellFlags & 0x80) > 0) {
                if (left != 8) {
                    g.fillRect(0, top, 8, 37);
                    g.fillRect(232, top, 8, 37);
                    g.fillRect(left, top, right - left, 37);
                    if (left > nextLeft) {
                        if (nextLeft == 8) {
                            nextRight = 120;
                            nextLeft = 120;
                        } else {
                            // Each partial draw sets its own clip and then restores the full
                            // 240x299 clip, which the following fillRect calls rely on.
                            g.setClip(nextLeft, top, left - nextLeft, 37);
                            drawImageRegion(g, fillImage, left, top, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), Graphics.TOP | Graphics.RIGHT, false);
                            g.setClip(right, top, left - nextLeft, 37);
                            drawImageRegion(g, edgeImageLeft, right, top, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), Graphics.TOP | Graphics.LEFT, false);
                            g.setClip(0, 0, 240, 299);
                        }
                    }
                    if (left < nextLeft) {
                        g.setClip(left, top, 120 - left, 37);
                        drawImageRegion(g, fillImageAlt, nextLeft, top, edgeImageRight.getWidth(), edgeImageRight.getHeight(), Graphics.TOP | Graphics.RIGHT, false);
                        g.setClip(nextRight, top, right - nextRight, 37);
                        drawImageRegion(g, edgeImageRight, nextRight, top, edgeImageRight.getWidth(), edgeImageRight.getHeight(), Graphics.TOP | Graphics.LEFT, false);
                        g.setClip(0, 0, 240, 299);
                    }
                } else {
                    g.fillRect(0, top, nextLeft, 37);
                    g.fillRect(nextRight, top, nextLeft, 37);
                    g.setClip(0, top, nextLeft, 37);
                    drawImageRegion(g, edgeImageLeft, 8, top, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), Graphics.TOP | Graphics.LEFT, false);
                    g.setClip(nextRight, top, nextLeft, 37);
                    drawImageRegion(g, fillImage, 232, top, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), Graphics.TOP | Graphics.RIGHT, false);
                    g.setClip(0, 0, 240, 299);
                }
            } else if ((cellFlags & 6) == 6 && (cellFlags & 7) != 7) {
                g.fillRect(0, top, left, 37);
                g.fillRect(right, top, left, 37);
                this.drawSprite(g, 18, 0, 0, top + 37, Graphics.BOTTOM | Graphics.LEFT, false);
                this.drawSprite(g, 18, 0, left, top + 37, Graphics.BOTTOM | Graphics.RIGHT, false);
                this.drawSprite(g, 18, 0, right, top + 37, Graphics.BOTTOM | Graphics.LEFT, false);
                this.drawSprite(g, 18, 0, 240, top + 37, Graphics.BOTTOM | Graphics.RIGHT, false);
            } else if (riverBands[row + 3] > riverBands[row + 4]) {
                if (left == 8) {
                    g.fillRect(0, top, 8, 37);
                    g.fillRect(232, top, 8, 37);
                    g.fillRect(nextLeft, top, nextRight - nextLeft, 37);
                    g.setClip(nextLeft, top, riverBands[row + 4] * 7 << 1, 37);
                    drawImageRegion(g, fillImage, 120, top, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), Graphics.TOP | Graphics.RIGHT, false);
                    drawImageRegion(g, edgeImageLeft, 120, top, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), Graphics.TOP | Graphics.LEFT, false);
                    g.setClip(0, 0, 240, 299);
                } else {
                    g.fillRect(0, top, nextLeft, 37);
                    g.fillRect(nextRight, top, nextLeft, 37);
                    g.setClip(nextRight, top, right - nextRight, 37);
                    if ((cellFlags & 0x40) != 0) {
                        drawImageRegion(g, fillImage, right, top, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), Graphics.TOP | Graphics.RIGHT, false);
                    } else {
                        drawImageRegion(g, fillImageDim, right, top, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), Graphics.TOP | Graphics.RIGHT, false);
                    }
                    g.setClip(left, top, nextLeft - left, 37);
                    if ((cellFlags & 0x40) != 0) {
                        drawImageRegion(g, edgeImageLeft, left, top, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), Graphics.TOP | Graphics.LEFT, false);
                    } else {
                        drawImageRegion(g, edgeImageLeftDim, left, top, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), Graphics.TOP | Graphics.LEFT, false);
                    }
                    g.setClip(0, 0, 240, 299);
                }
            } else if (riverBands[row + 3] < riverBands[row + 4]) {
                g.fillRect(0, top, left, 37);
                g.fillRect(right, top, left, 37);
                g.setClip(right, top, nextRight - right, 37);
                if ((cellFlags & 0x40) != 0) {
                    drawImageRegion(g, fillImageAlt, nextRight, top + 37, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), Graphics.BOTTOM | Graphics.RIGHT, false);
                } else {
                    drawImageRegion(g, fillImageAltDim, nextRight, top + 37, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), Graphics.BOTTOM | Graphics.RIGHT, false);
                }
                g.setClip(nextLeft, top, left - nextLeft, 37);
                if ((cellFlags & 0x40) != 0) {
                    drawImageRegion(g, edgeImageRight, nextLeft, top + 37, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), Graphics.BOTTOM | Graphics.LEFT, false);
                } else {
                    drawImageRegion(g, edgeImageRightDim, nextLeft, top + 37, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), Graphics.BOTTOM | Graphics.LEFT, false);
                }
                g.setClip(0, 0, 240, 299);
            } else {
                g.fillRect(0, top, left, 37);
                g.fillRect(right, top, left, 37);
            }

            // Bit 0x10 flips the sprite, but only for kinds 0 to 4.
            boolean flip = (cellFlags & 0x10) > 0 && (cellFlags & 7) < 5;
            // With bit 0x8 clear the sprite is drawn normally; with it set the high byte acts as a
            // timer, and a zero high byte draws nothing, as for the rows valued 8 or 15 from
            // buildBand.
            if ((cellFlags & 8) == 0) {
                if ((cellFlags & 7) == 6) {
                    if (modeTwoVariant) {
                        // Kind 6 sprites sit 8 pixels lower than the others.
                        this.drawSprite(g, 25, 0, riverBands[row + 5], riverBands[row + 6] + 8, Graphics.TOP | Graphics.LEFT, flip);
                    } else {
                        this.drawSprite(g, cellFlags & 7, 0, riverBands[row + 5], riverBands[row + 6] + 8, Graphics.TOP | Graphics.LEFT, flip);
                    }
                } else if (modeTwoVariant && (cellFlags & 7) < 4) {
                    this.drawSprite(g, (cellFlags & 7) + 21, 0, riverBands[row + 5], riverBands[row + 6], Graphics.TOP | Graphics.LEFT, flip);
                } else {
                    this.drawSprite(g, cellFlags & 7, (cellFlags & 7) < 2 ? sceneFrame >> 2 : 0, riverBands[row + 5], riverBands[row + 6], Graphics.TOP | Graphics.LEFT, flip);
                }
            } else if ((cellFlags & 0xff00) != 0) {
                int effectTimer = (cellFlags & 0xff00) >> 8;
                if (modeTwoVariant) {
                    switch (cellFlags & 7) {
                        case 0:
                        case 1:
                            // The frame runs from 1 at timer 18 to 4 at timer 3.
                            this.drawSprite(g, 21, 1 + (18 - effectTimer) / 5, riverBands[row + 5], riverBands[row + 6], Graphics.TOP | Graphics.LEFT, flip);
                            break;
                        case 2:
                            this.drawSprite(g, 23, 1 + (18 - effectTimer) / 5, riverBands[row + 5], riverBands[row + 6], Graphics.TOP | Graphics.LEFT, flip);
                            break;
                        case 3:
                            this.drawSprite(g, 26, (effectTimer & 4) >> 2, riverBands[row + 5], riverBands[row + 6], Graphics.TOP | Graphics.LEFT, false);
                            break;
                        case 5:
                            this.drawSprite(g, (cellFlags & 7) + 9, effectTimer > 6 && effectTimer < 12 ? 1 : 0, riverBands[row + 5], riverBands[row + 6], Graphics.TOP | Graphics.LEFT, flip);
                            break;
                        case 6:
                            this.drawSprite(g, 25, 1 + (18 - effectTimer) / 4, riverBands[row + 5], riverBands[row + 6] + 8, Graphics.TOP | Graphics.LEFT, flip);
                            break;
                        default:
                            break;
                    }
                } else if ((cellFlags & 7) == 6) {
                    // Without modeTwoVariant kind 6 also draws a second, unflipped copy at fixed x
                    // 134.
                    this.drawSprite(g, 15, effectTimer > 6 && effectTimer < 12 ? 1 : 0, riverBands[row + 5] + 14, riverBands[row + 6] + 18, Graphics.VCENTER | Graphics.HCENTER, flip);
                    this.drawSprite(g, 15, effectTimer > 6 && effectTimer < 12 ? 1 : 0, 134, riverBands[row + 6] + 18, Graphics.VCENTER | Graphics.HCENTER, false);
                } else {
                    this.drawSprite(g, (cellFlags & 7) + 9, effectTimer > 6 && effectTimer < 12 ? 1 : 0, riverBands[row + 5], riverBands[row + 6], Graphics.TOP | Graphics.LEFT, flip);
                }
            }
        }

        if (missileWorldY > -16) {
            g.setColor(-2986);
            g.fillRect(missileX, missileY, 2, 18);
        }

        if (cutSceneStep == 1) {
            this.drawSprite(g, 28, 0, 120, 58 + cutSceneTimer * 640 * 37 / 32 >> 8, Graphics.BOTTOM | Graphics.HCENTER, false);
        } else if (cutSceneStep >= 2 && cutSceneStep <= 5) {
            this.drawSprite(g, 28, 0, 120, 208, Graphics.BOTTOM | Graphics.HCENTER, false);
        } else if (cutSceneStep == 6) {
            this.drawSprite(g, 28, 0, 120, 58 + (72 + cutSceneTimer) * 640 * 37 / 32 >> 8, Graphics.BOTTOM | Graphics.HCENTER, false);
            if (playerWorldY > 32) {
                g.setColor(-1);
                g.fillRect(playerX, playerY + 14 - 1, 1, 14);
                g.fillRect(playerX + 14 - 1, playerY + 14 - 1, 1, 14);
            }
        }

        if (playerCrashed & !invincibleCheat) {
            this.drawSprite(g, 16, 0, playerX, playerY, Graphics.TOP | Graphics.LEFT, false);
        } else if ((crashTimer & 1) == 0) {
            this.drawSprite(g, 7, 1 - playerTilt, playerX, playerY, Graphics.TOP | Graphics.LEFT, false);
        }

        // status panel
        g.setColor(-7434610);
        g.fillRect(0, 244, 240, 54);
        drawNumber(g, 35, 173, 246, modeTwoScore, 0);
        drawNumber(g, 35, 58, 278, modeTwoLives, 0);
        g.setColor(-197548);
        // The marker slides over 92 pixels: fuelLevel 0 puts it at x 70, 819 at x 162.
        g.fillRect(70 + 92 * fuelLevel / 819, 260, 6, 21);
        this.drawSprite(g, 8, 0, 61, 260, Graphics.TOP | Graphics.LEFT, false);
        this.drawSprite(g, 17, 0, 80, 284, Graphics.TOP | Graphics.LEFT, false);
        // The black borders are drawn after the bands so they cover anything drawn above y 58 or
        // below y 298.
        g.setColor(-16777216);
        g.fillRect(0, 243, 240, 1);
        g.fillRect(0, 0, 240, 58);
        g.fillRect(0, 298, 240, 59);
        this.drawSprite(g, 19, 0, 120, 58, Graphics.BOTTOM | Graphics.HCENTER, false);
        if (screen == 14) {
            g.setColor(-16777216);
            switch (cutSceneStep) {
                case 0:
                    playerTilt = 0;
                    // The top border grows with cutSceneTimer and stops at its normal 58-pixel
                    // height.
                    if (cutSceneTimer < 58) {
                        g.fillRect(0, 0, 240, cutSceneTimer);
                    } else {
                        g.fillRect(0, 0, 240, 58);
                    }
                    if (cutSceneTimer < 1) {
                        g.fillRect(0, 299 - cutSceneTimer, 240, 299);
                        break;
                    }
                    g.fillRect(0, 298, 240, 299);
                    break;
                case 1:
                    drawBars(g);
                    break;
                case 2: {
                    // Squares grow to 60 pixels at cutSceneTimer 500, centred on x 108 and 132 at y
                    // 99; case 5 shrinks them back.
                    int size = cutSceneTimer * 60 / 500;
                    g.fillRect(60 - (size >> 1) + 48, 99 - (size >> 1), size, size);
                    g.fillRect(180 - (size >> 1) - 48, 99 - (size >> 1), size, size);
                    drawBars(g);
                    break;
                }
                case 3: {
                    drawBars(g);
                    g.fillRect(75, 66, 66, 66);
                    g.fillRect(99, 66, 66, 66);
                    this.drawSprite(g, 27, cutSceneSpriteFrame, 132, 99, Graphics.VCENTER | Graphics.HCENTER, false);
                    this.drawSprite(g, 29, 0, 108, 99, Graphics.VCENTER | Graphics.HCENTER, false);
                    g.fillRect(22, 135, 196, (lineHeight + 1) * 3 + 1);
                    g.setClip(22, 135, 196, (lineHeight + 1) * 3 + 1);
                    int lineY;
                    if (textLines[1].length > 3) {
                        // more than three lines scroll upwards
                        lineY = 135 + 3 * (lineHeight + 1) + 2 - cutSceneTimer / 3;
                    } else {
                        lineY = 244 + (55 - (lineHeight + 1) * textLines[1].length >> 1);
                    }
                    for (int line = 0; line < textLines[1].length; line++) {
                        this.drawTextIfVisible(g, textLines[1][line], 120, lineY, Graphics.TOP | Graphics.HCENTER);
                        lineY += lineHeight + 1;
                    }
                    break;
                }
                case 4:
                    drawBars(g);
                    g.fillRect(75, 66, 66, 66);
                    g.fillRect(99, 66, 66, 66);
                    this.drawSprite(g, 27, 0, 132, 99, Graphics.VCENTER | Graphics.HCENTER, false);
                    if (cutSceneTimer < 30) {
                        this.drawSprite(g, 29, cutSceneTimer / 10, 108, 99, Graphics.VCENTER | Graphics.HCENTER, false);
                        break;
                    }
                    this.drawSprite(g, 29, 2, 108, 99, Graphics.VCENTER | Graphics.HCENTER, false);
                    break;
                case 5: {
                    g.fillRect(0, 0, 240, 58 - cutSceneTimer);
                    g.fillRect(0, 298 + cutSceneTimer, 240, 299);
                    int size = (500 - cutSceneTimer) * 60 / 500;
                    g.fillRect(60 - (size >> 1) + 48, 99 - (size >> 1), size, size);
                    g.fillRect(180 - (size >> 1) - 48, 99 - (size >> 1), size, size);
                    break;
                }
                default:
                    break;
            }
        }

        if (screen == 12) {
            this.drawSprite(g, 30 + languageIndex, 0, 120, 149, Graphics.VCENTER | Graphics.HCENTER, false);
        }

        // Drawn last so the dialog sits on top of everything else.
        if (dialogAnim[2] != 0) {
            this.drawDialog(g, 36, 0, -10989606, -16777216);
        }
    }

    /**
     * Black top and bottom borders; the caller must already have set the colour.
     */
    private static void drawBars(Graphics g) {
        g.fillRect(0, 0, 240, 58);
        g.fillRect(0, 298, 240, 299);
    }

    /**
     * Rebuilds the seven ints of the row at base and advances the generator state; the kind sits
     * in the low three bits, flags above it, and bits 8..15 hold the high byte.
     */
    private void buildBand(int base) {
        // The row being replaced still holds its old flags here; a kind of 6 in its low three bits
        // runs this step before the row is rebuilt below.
        if ((riverBands[base + 0] & 7) == 6) {
            checkpointFuel = fuelLevel;
            bridgeCount += bridgePending;
            resultBridgeCount += bridgePending;
            bridgePending = 0;
            checkpointSeed = lastBridgeSeed;
            checkpointWinding = windingSection;
            modeTwoSaveMarker = checkpointFuel;
            if (cutSceneStep >= 0) {
                cutSceneTimer = 0;
                enterGameState(14);
                scrollSpeed = 640;
            }
        }
        int gap;
        // After 31 rows the cycle restarts: a narrow kind-6 row is emitted and windingSection flips.
        if (sectionRow >= 31) {
            bridgePending = 1;
            lastBridgeSeed = riverSeed;
            sectionRow = 0;
            windingSection = !windingSection;
            gap = 4;
            riverBands[base + 0] = 6;
            riverBands[base + 1] = 3072;
            if (windingSection) {
                riverBands[base + 0] |= 0x40;
            }
            if (bridgeCount % 20 == 19) {
                wrapText(getText(358), 1, 196);
                cutSceneStep = 0;
            }
        } else if (sectionRow < 0) {
            gap = 4;
            riverBands[base + 0] = 8;
            // The last lead-in row also carries kind 6, so when it is recycled the step at the top
            // of this method runs for it.
            if (sectionRow == -1) {
                riverBands[base + 0] |= 6;
            }
            riverBands[base + 1] = 3072;
            sectionRow++;
            if (windingSection) {
                riverBands[base + 0] |= 0x40;
            }
            leadInPending = true;
        } else if (cutSceneStep >= 0) {
            gap = 18;
            riverBands[base + 0] = 15;
            sectionRow++;
        } else {
            // linear congruential step of the column generator
            riverSeed = riverSeed * 1091289595 + 2542161;
            // The top 16 bits are scaled to 0..32766; the largest product, 65535 * 32767, still
            // fits in an int.
            int rand = (riverSeed >> 16 & 0xffff) * 32767 / 65536;
            sectionRow++;
            riverBands[base + 0] = 0;
            if (rand < 0) {
                rand = 0 - rand;
            }
            if (windingSection) {
                riverBands[base + 0] |= 0x40;
                if (rollNewWidth) {
                    // Width is rolled in 2..12: rand % 13 gives 0..12 and 0 or 1 are raised by 2.
                    if ((gap = rand % 13) < 2) {
                        gap += 2;
                    }
                    // Bits 0, 2 and 4 of rand all clear is a one-in-eight chance to toggle the
                    // island band (islandActive), which forces the full width 16.
                    if (previousRowWidth != 16 && (rand & 0x15) == 0 && sectionRow < 29) {
                        islandActive = !islandActive;
                        gap = 16;
                    }
                } else {
                    gap = previousRowWidth;
                }
                if (islandActive) {
                    riverBands[base + 0] |= 0x80;
                }
            } else {
                gap = 8;
            }
            if (sectionRow == 31) {
                gap = 4;
            }
            if (sectionRow == 29 && islandActive) {
                gap = 16;
            }
            // The last rows of a cycle never carry the island band, so every cycle ends
            // without it.
            if (sectionRow >= 29) {
                riverBands[base + 0] &= ~0x80;
                islandActive = false;
            }
            if (sectionRow != 1) {
                int threshold;
                // With bridgeCount 0, rand below 15728 gives kind 0 or 2, 15728..23591 gives kind 5
                // and 23592 up gives kind 4; each step of bridgeCount moves the first cut up by 273
                // and narrows the kind 5 range by 122.
                if ((threshold = rand - 15728 - bridgeCount * 273) < 0) {
                    if (bridgeCount <= 4) {
                        // Up to bridgeCount 4 only kinds 0 and 2 come out here; above it kinds 1 and 3
                        // can appear too.
                        riverBands[base + 0] |= rand >> 1 & 2;
                    } else {
                        riverBands[base + 0] |= rand >> 1 & 3;
                    }
                } else if (threshold < 7864 - bridgeCount * 122) {
                    riverBands[base + 0] |= 5;
                } else {
                    riverBands[base + 0] |= 4;
                }
            } else {
                riverBands[base + 0] |= 4;
            }
            // Kind 2 becomes kind 0 when this or the previous width is 3 or less, or 12 and above
            // other than the full width 16.
            if ((gap <= 3 || gap >= 12 && gap != 16 || previousRowWidth <= 3 || previousRowWidth >= 12 && previousRowWidth != 16) && (riverBands[base + 0] & 0xf) == 2) {
                riverBands[base + 0] &= ~2;
            }
            // Early in a cycle while bridgeCount is 0 or less the high byte is fixed at 0x9d (157),
            // above the 0..155 that rand % 156 can give.
            if (sectionRow <= 28 && bridgeCount <= 0) {
                riverBands[base + 0] |= 0x9d00;
            } else {
                riverBands[base + 0] |= rand % 156 << 8;
            }
            // Kind 5 never gets bit 0x10, so it is never drawn flipped.
            if ((rand & 1) <= 0 && (riverBands[base + 0] & 7) != 5) {
                riverBands[base + 0] |= 0x10;
            } else {
                riverBands[base + 0] |= 0x20;
            }
            int narrow;
            int wide;
            // narrow and wide are the smaller and larger of this row's and the previous row's
            // width.
            if (gap < previousRowWidth) {
                narrow = gap;
                wide = previousRowWidth;
            } else {
                narrow = previousRowWidth;
                wide = gap;
            }
            if ((riverBands[base + 0] & 0xf) == 4) {
                if (gap != 16 && previousRowWidth != 16) {
                    if (islandActive) {
                        riverBands[base + 1] = 3584;
                    } else if ((rand & 1) > 0) {
                        // Values are kept shifted left by 8: with wide 8 this stores 4 << 8 =
                        // 1024, the other branch 24 << 8 = 6144.
                        riverBands[base + 1] = 16 - wide - 4 << 8;
                    } else {
                        riverBands[base + 1] = 16 + wide << 8;
                    }
                } else {
                    riverBands[base + 1] = 8192;
                }
            } else if (islandActive && gap != 16 || !islandActive && gap == 16) {
                int range;
                if (gap <= previousRowWidth && previousRowWidth != 16) {
                    range = 16 - previousRowWidth - 3;
                } else {
                    range = 16 - gap - 3;
                }
                int offset;
                // Keeps rand % 0 from throwing ArithmeticException; range is 0 when the width is
                // 13.
                if (range == 0) {
                    offset = 0;
                } else {
                    offset = rand % range;
                }
                if ((riverBands[base + 0] & 0xf) == 2) {
                    offset++;
                }
                if ((rand & 1) > 0) {
                    riverBands[base + 1] = offset << 8;
                } else {
                    // Mirror of the offset above, counted from 29.
                    riverBands[base + 1] = 29 - offset << 8;
                }
            } else {
                int range;
                int offset;
                // Same guard; range is 0 when the narrower width is 2.
                if ((range = narrow - 2) == 0) {
                    offset = 0;
                } else {
                    offset = rand % range;
                }
                if ((riverBands[base + 0] & 0xf) == 2) {
                    offset--;
                }
                if ((rand & 1) > 0) {
                    riverBands[base + 1] = 16 - offset - 2 << 8;
                } else {
                    riverBands[base + 1] = 16 + offset << 8;
                }
            }
        }
        // rollNewWidth flips on every row, so the random width is only rolled on every other row and
        // the rows in between reuse previousRowWidth, giving widths in pairs.
        rollNewWidth = !rollNewWidth;
        // Store this row's width and the previous one before previousRowWidth is overwritten, so each
        // row also knows its neighbour's width; moving the last assignment above this would make
        // both fields equal.
        riverBands[base + 3] = gap;
        riverBands[base + 4] = previousRowWidth;
        previousRowWidth = gap;
        // Each row moves up by 49152 = 6 × 8192, and 8192 is one 37-pixel band in the top formula,
        // so a recycled row lands a full stack of six rows above where it was.
        riverBands[base + 2] = riverBands[base + 2] - 49152;
    }

    // Screen positions of the plane, the missile and each band's object.
    private static void computeScreenPositions() {
        // With the default playerWorldX of 3840, 3840*7>>8 = 105, giving playerX 113 and missileX
        // 119. missileX is always playerX + 6.
        playerX = 8 + (playerWorldX * 7 >> 8);
        playerY = 58 + playerWorldY * 37 / 32;
        missileX = 8 + (playerWorldX * 7 >> 8) + 6;
        missileY = 58 + missileWorldY * 37 / 32;
        idx = 0;
        // idx is a shared static counter and is left at 42 here. loadModeTwoSave and writeModeTwoSave
        // reuse it.
        while (idx < 42) {
            riverBands[idx + 5] = (riverBands[idx + 1] * 7 >> 8) + 8;
            // For example, 49152*37/32 = 56832, and >>8 gives 222, so y = 58 + 222 + 2 = 282.
            riverBands[idx + 6] = 58 + (riverBands[idx + 2] * 37 / 32 >> 8) + 2;
            idx += 7;
        }
    }

    /**
     * Tests point (x, y) against the band record starting at bandBase, which must be a base 0, 7, …
     * 35.
     */
    private static boolean isOverLand(int x, int y, int bandBase) {
        boolean hit = false;
        // Uses the same vertical mapping as computeScreenPositions: the value is in 1/256 units,
        // scaled by 37/32.
        int bandTop = 58 + (riverBands[bandBase + 2] * 37 / 32 >> 8);
        // Edge values 0..16 map to x from 120 down to 8 in 7-pixel steps.
        int leftEdge = 8 + (16 - riverBands[bandBase + 3]) * 7;
        int rightEdge = 8 + (16 - riverBands[bandBase + 4]) * 7;
        if ((riverBands[bandBase + 0] & 0x80) == 0 && leftEdge == 8 && rightEdge != 8) {
            leftEdge = 120;
        }

        // Positions past the centre line are mirrored back onto the left half.
        if (x > 120) {
            // For example, x = 130 becomes 110.
            x = 120 - (x - 120);
        }

        if (bandHasIsland(bandBase)) {
            if (x > 8) {
                int tilt = riverBands[bandBase + 3] - riverBands[bandBase + 4];
                if (riverBands[bandBase + 4] == 16) {
                    rightEdge = 120;
                    tilt = riverBands[bandBase + 3];
                }
                if (riverBands[bandBase + 3] == 16) {
                    tilt = -riverBands[bandBase + 4];
                }
                int slope = tilt * 7;
                if (slope > 0) {
                    // Slopes drop 37 pixels across the 112-pixel half width between x 8 and 120.
                    if (x >= leftEdge && y <= bandTop + 37 - (rightEdge - x) * 37 / 112) {
                        hit = true;
                    }
                } else if (slope < 0) {
                    if (x >= rightEdge && y >= bandTop + (leftEdge - x) * 37 / 112) {
                        hit = true;
                    }
                } else if (x >= rightEdge) {
                    hit = true;
                }
            } else {
                hit = true;
            }
        } else {
            int tilt = riverBands[bandBase + 3] - riverBands[bandBase + 4];
            if (tilt > 0) {
                if (x <= rightEdge && y >= bandTop - (leftEdge - x) * 37 / 112) {
                    hit = true;
                }
            } else if (x <= leftEdge && y <= bandTop + 37 + (rightEdge - x) * 37 / 112) {
                hit = true;
            }
        }
        return hit;
    }

    /**
     * The fraction removed grows as fuelLevel shrinks: 1/32 above 32, up to 1/2 above 2. For example,
     * 100 becomes 97, 20 becomes 19, and 3 becomes 2. Values of 2 or less, including negatives,
     * are unchanged, so decay stops at 2.
     */
    private static void decayFuel() {
        if (fuelLevel > 32) {
            fuelLevel -= fuelLevel >> 5;
        } else if (fuelLevel > 16) {
            fuelLevel -= fuelLevel >> 4;
        } else if (fuelLevel > 8) {
            fuelLevel -= fuelLevel >> 3;
        } else if (fuelLevel > 4) {
            fuelLevel -= fuelLevel >> 2;
        } else if (fuelLevel > 2) {
            fuelLevel -= fuelLevel >> 1;
        }
    }

    /**
     * Heights run 352, 320 … 192 in 1/256 units (90112 = 352<<8), 32 apart from column 0 to column
     * 35. Each is set before the buildBand calls.
     */
    private void buildRiver() {
        riverBands[2] = 90112;
        riverBands[9] = 81920;
        riverBands[16] = 73728;
        riverBands[23] = 65536;
        riverBands[30] = 57344;
        riverBands[37] = 49152;
        buildBand(0);
        buildBand(7);
        buildBand(14);
        buildBand(21);
        buildBand(28);
        buildBand(35);
    }

    private void loadModeTwoSave() {
        byte[] data = GameMidlet.readRecord("R");
        boolean recordRead = false;
        int offset = 0;

        if (data != null) {
            try {
                // Only a record whose first byte is 3 is read. Any other version, a missing record
                // or an exception falls through to the defaults below.
                int version = data[offset++];
                if (version == 3) {
                    // Fields must be read in exactly the order writeModeTwoSave writes them. At 4
                    // bytes per int plus the version byte and one flag byte, a full record spans
                    // 274 bytes.
                    riverBands = new int[42];
                    idx = 0;
                    while (idx < 42) {
                        riverBands[idx] = readInt(data, offset);
                        idx++;
                        offset += 4;
                    }

                    sectionRow = readInt(data, offset);
                    offset += 4;

                    nextRecycleBand = readInt(data, offset);
                    offset += 4;

                    lastRecycledBand = readInt(data, offset);
                    offset += 4;

                    windingSection = readInt(data, offset) > 0;
                    offset += 4;

                    playerWorldX = readInt(data, offset);
                    offset += 4;

                    playerWorldY = readInt(data, offset);
                    offset += 4;
                    rollNewWidth = readInt(data, offset) > 0;

                    offset += 4;
                    previousRowWidth = readInt(data, offset);
                    offset += 4;
                    crashTimer = readInt(data, offset);
                    offset += 4;
                    crashedRecord = readInt(data, offset);
                    offset += 4;
                    playerCrashed = readInt(data, offset) > 0;

                    offset += 4;

                    angle = readInt(data, offset);
                    offset += 4;
                    islandActive = readInt(data, offset) > 0;
                    offset += 4;
                    modeTwoScore = readInt(data, offset);
                    offset += 4;
                    fuelLevel = readInt(data, offset);
                    offset += 4;
                    cutSceneStep = readInt(data, offset);
                    offset += 4;

                    cutSceneTimer = readInt(data, offset);
                    offset += 4;
                    bridgePending = readInt(data, offset);
                    offset += 4;
                    modeTwoState = readInt(data, offset);
                    offset += 4;
                    checkpointSeed = readInt(data, offset);
                    offset += 4;
                    lastBridgeSeed = readInt(data, offset);
                    offset += 4;
                    bridgeCount = readInt(data, offset);
                    offset += 4;
                    // This is the only single-byte field, placed between bridgeCount and anchorY
                    // to match writeByte in writeModeTwoSave.
                    checkpointWinding = data[offset++] > 0;
                    anchorY = readInt(data, offset);
                    offset += 4;
                    resultBridgeCount = readInt(data, offset);
                    offset += 4;
                    modeTwoLives = readInt(data, offset);
                    offset += 4;
                    modeTwoSaveMarker = readInt(data, offset);
                    recordRead = true;
                }
            } catch (Exception ignored) {
            }
        }

        // A read that fails part way keeps the fields already read. playerWorldY, islandActive,
        // modeTwoScore, fuelLevel and modeTwoState are not reset here, so they keep partial or
        // earlier values.
        if (!recordRead) {
            riverBands = new int[42];
            sectionRow = -6;
            nextRecycleBand = 0;
            lastRecycledBand = 0x23;
            windingSection = false;
            playerWorldX = 3840;
            rollNewWidth = true;
            previousRowWidth = 4;
            crashTimer = -1;
            crashedRecord = -1;
            playerCrashed = false;
            cutSceneStep = -1;
            cutSceneTimer = 0;
            bridgePending = 0;
            checkpointSeed = 0;
            lastBridgeSeed = 0;
            angle = 0;
            bridgeCount = 0;
            checkpointWinding = false;
            anchorY = 1;
            resultBridgeCount = 0;
            modeTwoLives = 3;
            modeTwoSaveMarker = -1;
        }
    }

    private void writeModeTwoSave(boolean save) {
        ByteArrayOutputStream recordBytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(recordBytes);
        try {
            // This must match the version check in loadModeTwoSave, and every write below must keep
            // the loader's order.
            data.writeByte(3);
            idx = 0;
            while (idx < 42) {
                data.writeInt(riverBands[idx]);
                idx++;
            }

            writeInt(data, sectionRow);
            writeInt(data, nextRecycleBand);
            writeInt(data, lastRecycledBand);
            writeInt(data, windingSection ? 1 : 0);
            writeInt(data, playerWorldX);
            writeInt(data, playerWorldY);
            writeInt(data, rollNewWidth ? 1 : 0);
            writeInt(data, previousRowWidth);
            writeInt(data, crashTimer);
            writeInt(data, crashedRecord);
            writeInt(data, playerCrashed ? 1 : 0);
            writeInt(data, angle);
            writeInt(data, islandActive ? 1 : 0);
            writeInt(data, modeTwoScore);
            writeInt(data, fuelLevel);
            writeInt(data, cutSceneStep);
            writeInt(data, cutSceneTimer);
            writeInt(data, bridgePending);
            writeInt(data, modeTwoState);
            writeInt(data, checkpointSeed);
            writeInt(data, lastBridgeSeed);
            writeInt(data, bridgeCount);
            data.writeByte(checkpointWinding ? 1 : 0);
            writeInt(data, anchorY);
            writeInt(data, resultBridgeCount);
            writeInt(data, modeTwoLives);
            writeInt(data, modeTwoSaveMarker);
        } catch (Exception ignored) {
        }
        // Write errors are ignored, so the store gets whatever bytes were written before a
        // failure.
        if (save) {
            gameMidlet.writeRecord("R", recordBytes.toByteArray());
        }
    }

    /**
     * Scales each 16-bit half of the source word separately: the high half by 240/65536 and the
     * low half by 121/65536. For example, (5000<<16)|35746 gives 5000*240>>16 = 18 and
     * 35746*121>>16 = 65, stored as (18<<16)|65.
     */
    private static void scaleToPlayArea(int[] dst, int dstIndex, int[] src, int srcIndex) {
        int hi = src[srcIndex] >> 16 & 0xFFFF;

        int lo = src[srcIndex] & 0xFFFF;
        dst[dstIndex] = hi * 240 >> 16 << 16 | lo * 121 >> 16;
    }

    private void loadModeOne() {
        // A modeOneLives value of -1 marks a fresh start. Only then are the progress counters and
        // modeOneActors reset.
        if (modeOneLives == -1) {
            modeOneScreen = 0;
            guideStep = 0;
            guideScreen = 0;
            modeOneScore = 2000;
            playTimeMillis = 0;
            treasuresLeftMask = -1;
            respawnDelay = -1;
            endingPhase = 0;
            jumpHeldMillis = 0;
        }

        fireworkParticles = new int[56];
        if (endingPhase == 2) {
            resetParticles();
        }
        readyMessagePending = true;

        scoreTable = GameMidlet.loadIntArray(23);
        treasureScreens = GameMidlet.loadIntArray(24);
        screenFlags = GameMidlet.loadIntArray(26);
        guideRoute = GameMidlet.loadObjectBytes(25);

        loadFrames(modeOneObjects, -1);
        pitBarWidths = GameMidlet.loadIntArray(12);
        modeOneAnimations = new byte[12][];
        modeOneAnimations[0] = new byte[]{1, 2, 3, 4, 5};
        modeOneAnimations[1] = new byte[]{5};
        modeOneAnimations[2] = new byte[]{9};
        modeOneAnimations[3] = new byte[]{6, 7};
        modeOneAnimations[4] = new byte[]{0};
        // modeOneAnimations[5] is never assigned and stays null.
        modeOneAnimations[6] = new byte[]{8};

        modeOneAnimations[7] = new byte[]{0};
        modeOneAnimations[8] = new byte[]{1};
        modeOneAnimations[9] = new byte[]{0, 1};
        modeOneAnimations[10] = new byte[]{0, 1, 2, 3, 4, 5, 6};

        modeOneAnimations[11] = new byte[]{10, 11};



        if (modeOneLives == -1) {
            modeOneActors = new int[28];

            modeOneActors[1] = 0;
            modeOneActors[2] = 262144;

            // scaleToPlayArea below derives modeOneActors[4] from this word, so it must run after this
            // write.
            modeOneActors[3] = (5000 << 16) | 35746;
            modeOneActors[0] = 1;
            modeOneActors[5] = 33;

            scaleToPlayArea(modeOneActors, 4, modeOneActors, 3);
            configureScreen();
        }

        for (int i = 0; i < 4; i++) {
            dialogAnim[i] = 0;
        }
    }

    private void restartModeOne() {
        modeOneActors[2] = 262144;
        // A low half of 0x4000 becomes 35746. Any other value, including the initial 35746,
        // becomes 64452.
        modeOneActors[3] =
                (5000 << 16)
                        | ((modeOneActors[3] & 0xFFFF) == 0x4000 ? 35746 : 64452);

        modeOneActors[0] = 1;
        // modeOneActors[4] must be recomputed after modeOneActors[3] changes.
        scaleToPlayArea(modeOneActors, 4, modeOneActors, 3);
        configureScreen();

        modeOneScore = 2000;
        // modeOneLives is no longer -1, so a later initResources keeps current progress instead of
        // resetting it.
        modeOneLives = 2;
        for (int i = 0; i < 4; i++) {
            dialogAnim[i] = 0;
        }

        readyMessagePending = true;
        setState(8192);
        restart();
    }

    private int getModeOneResumeState() {
        // While modeOneState is 0, every call rewraps the text and sets readyMessagePending again.
        if (modeOneState == 0) {
            wrapText(getText(351), 0, 198);
            readyMessagePending = true;
        }
        return modeOneState;
    }

    private int getModeOneContinueState() {
        return getModeOneResumeState();
    }

    /**
     * Drops the tables loaded by loadModeOne but keeps modeOneActors and riverBands. loadModeOne
     * must run again before the tables are used.
     */
    private void releaseModeOne() {
        releaseFrames();
        scoreTable = null;
        treasureScreens = null;
        screenFlags = null;
        guideRoute = null;
        pitBarWidths = null;
        modeOneAnimations = null;
        fireworkParticles = null;
    }

    /**
    * Loads the mode-1 record "P".
    */
  private void loadModeOneSave() {
    byte[] rsBytes = GameMidlet.readRecord("P");
    boolean recordValid = false;

    int idx = 0;

    if (rsBytes != null) {
      try {
        idx++;
        // The record is read in the order writeModeOneSave writes it. After the version byte, the
        // reader expects 28 + 21 four-byte values, 197 bytes in all.
        if (rsBytes[0] == 3) {
          modeOneActors = new int[28];
          int i;
          for (i = 0; i < modeOneActors.length; i++) {
            modeOneActors[i] = readInt(rsBytes, idx);
            idx += 4;
          }
          vineTimer = readInt(rsBytes, idx);
          idx += 4;
          vineEndX = readInt(rsBytes, idx);
          idx += 4;
          vineEndY = readInt(rsBytes, idx);
          idx += 4;
          jumpHeldMillis = readInt(rsBytes, idx);
          idx += 4;
          pitTimer = readInt(rsBytes, idx);
          idx += 4;
          pitBarShift = readInt(rsBytes, idx);
          idx += 4;
          crocodileTimer = readInt(rsBytes, idx);
          idx += 4;
          respawnDelay = readInt(rsBytes, idx);
          idx += 4;
          logSpacing = readInt(rsBytes, idx);
          idx += 4;
          balance = readInt(rsBytes, idx);
          idx += 4;
          delay = readInt(rsBytes, idx);
          idx += 4;
          endingTimer = readInt(rsBytes, idx);
          idx += 4;
          endingPhase = readInt(rsBytes, idx);
          idx += 4;
          modeOneState = readInt(rsBytes, idx);
          idx += 4;
          modeOneScreen = readInt(rsBytes, idx);
          idx += 4;
          guideStep = readInt(rsBytes, idx);
          idx += 4;
          guideScreen = readInt(rsBytes, idx);
          idx += 4;
          modeOneScore = readInt(rsBytes, idx);
          idx += 4;
          playTimeMillis = readInt(rsBytes, idx);
          idx += 4;
          treasuresLeftMask = readInt(rsBytes, idx);
          idx += 4;
          modeOneLives = readInt(rsBytes, idx);

          recordValid = true;
        }
      }
      catch (Exception err) {
      }
    }

    if (!recordValid) {
      modeOneActors = null;
      vineTimer = 1150;
      vineEndX = 32768;
      vineEndY = 24000;
      jumpHeldMillis = 0;
      pitTimer = 0;
      pitBarShift = 0;
      crocodileTimer = 0;
      respawnDelay = -1;
      logSpacing = 0;
      balance = 0;
      delay = 14;
      endingTimer = 0;
      endingPhase = 0;
      modeOneState = 0;
      modeOneScreen = 0;
      guideStep = 0;
      guideScreen = 0;
      modeOneScore = 2000;
      playTimeMillis = 0;
      treasuresLeftMask = -1;
      modeOneLives = -1;
    }
  }

    /**
    * Saves the mode-1 record "P".
    */
  private void writeModeOneSave() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

    try {
      // The version byte must match the check in loadModeOneSave, or the whole record is ignored on
      // load.
      dos.writeByte(3);
      int i;
      for (i = 0; i < modeOneActors.length; i++) {
        dos.writeInt(modeOneActors[i]);
      }
      writeInt(dos, vineTimer);
      writeInt(dos, vineEndX);
      writeInt(dos, vineEndY);
      writeInt(dos, jumpHeldMillis);
      writeInt(dos, pitTimer);
      writeInt(dos, pitBarShift);
      writeInt(dos, crocodileTimer);
      writeInt(dos, respawnDelay);
      writeInt(dos, logSpacing);
      writeInt(dos, balance);
      writeInt(dos, delay);
      writeInt(dos, endingTimer);
      writeInt(dos, endingPhase);
      writeInt(dos, modeOneState);
      writeInt(dos, modeOneScreen);
      writeInt(dos, guideStep);
      writeInt(dos, guideScreen);
      writeInt(dos, modeOneScore);
      writeInt(dos, playTimeMillis);
      writeInt(dos, treasuresLeftMask);
      writeInt(dos, modeOneLives);
    }
    catch (Exception err) {
    }

    gameMidlet.writeRecord("P", baos.toByteArray());
  }

    /**
    * Loads frame data into in-memory storage
    */
  private void loadFrames(int[] frameObjects, int maskObjectId) {
    loadedObjects = new int[frameObjects.length];

    int[] maskPairs;

    if (maskObjectId != -1) {
      maskData = GameMidlet.loadObjectBytes(maskObjectId);
      int readOffset = 0;

      int pairCount = 0;
      if (maskObjectId != -1) {
        // The mask file starts with a count, followed by that many (object id, byte offset) pairs
        // stored interleaved in maskPairs.
        pairCount = readInt(maskData, readOffset);
      }
      readOffset += 4;
      maskPairs = new int[pairCount << 1];

      int i;
      for (i = 0; i < pairCount; i++) {
        maskPairs[(i << 1) + 0] = readInt(maskData, readOffset);
        readOffset += 4;
        maskPairs[(i << 1) + 1] = readInt(maskData, readOffset);
        readOffset += 4;
      }

      maskOffsets = new int[frameObjects.length][];
    }
    else {
      // With no mask file, no object finds a match, so maskOffsets keeps its previous value.
      maskPairs = new int[0];
    }

    int i = 0;
    while (i < frameObjects.length) {
      setFrameOffsets(i, frameObjects[i], maskPairs);
      i++;
    }
  }

    /**
    * Loads one object and computes the bitmask offset of each of its frames.
    */
  private static void setFrameOffsets(int objectSlot, int objectEntry, int[] maskPairs) {
    loadedObjects[objectSlot] = objectEntry;

    if (objectEntry != -1) {
      GameMidlet.loadObject(objectEntry);
    }

    if (maskPairs != null) {
      int pairIndex = -1;

      int i = 0;
      while (i < maskPairs.length) {
        // Only even indexes hold object ids, and odd indexes hold their offsets.
        if (maskPairs[i] == objectEntry) {
          pairIndex = i;
          break;
        }
        i += 2;
      }

      if (pairIndex != -1) {
        int frameCount = GameMidlet.objectTable[objectEntry + 5];
        maskOffsets[objectSlot] = new int[frameCount];

        int frameOffset = maskPairs[pairIndex + 1];

        int i2 = 0;
        while (i2 < frameCount) {
          int imageSet = GameMidlet.objectTable[objectEntry + 7];
          Image frame = GameMidlet.imageTable[imageSet][i2];
          // Masks use one bit per pixel, with rows padded to whole bytes. A 13x10 frame takes 2 *
          // 10 = 20 bytes, and the next frame starts 20 bytes later.
          int rowBytes = (frame.getWidth() + 7) >> 3;

          maskOffsets[objectSlot][i2] = frameOffset;

          frameOffset += rowBytes * frame.getHeight();
          i2++;
        }
      }
    }

    System.gc();
  }

    /**
    * Frees all frame data.
    */
  private static void releaseFrames() {
    if (loadedObjects != null) {
      int i = 0;
      while (i < loadedObjects.length) {
        // Only ids greater than zero are released.
        if (loadedObjects[i] > 0) {
          GameMidlet.releaseObject(loadedObjects[i], true);
        }
        i++;
      }
    }

    loadedObjects = null;
    maskData = null;

    maskOffsets = null;
  }

    /**
    * Checks two sprite frames for collision.
    */
  private static int checkPixelCollision(int obj1, int frame1, int x1, int y1, int anchor1, boolean flip1, int obj2, int frame2, int x2, int y2, int anchor2, boolean flip2) {
    // Returns 0 if no pixel collision occurred, 1 if the sprites are in collision rect, 2 if the sprite pixels collide

    computeSpriteBounds(obj1, frame1, x1, y1, anchor1, flip1, 0);
    computeSpriteBounds(obj2, frame2, x2, y2, anchor2, flip2, 9);

    int fr1Width = spriteBounds[3];
    int fr2Width = spriteBounds[12];
    int fr2Height = spriteBounds[13];

    int fr1RowBytes = (fr1Width + 7) >> 3;
    int fr2RowBytes = (fr2Width + 7) >> 3;

        // Calculate the absolute offset to the bitmask data based on the frame
    int fr1Offset = maskOffsets[obj1 << 1][frame1];
    // Masks are looked up through the unflipped slot only (obj << 1). A flipped sprite reuses the
    // same mask, mirrored by reverseBits.
    int fr2Offset = maskOffsets[obj2 << 1][frame2];

        // bounds of sprite 1
    int lRect1 = spriteBounds[7];
    int rRect1 = lRect1 + spriteBounds[3] - 1;
    int tRect1 = spriteBounds[8];
    int bRect1 = tRect1 + spriteBounds[4] - 1;

        // bounds of sprite 2
    int lRect2 = spriteBounds[16];
    int rRect2 = lRect2 + spriteBounds[12] - 1;
    int tRect2 = spriteBounds[17];
    int bRect2 = tRect2 + spriteBounds[13] - 1;

    // Edges are inclusive, so sprites that only share a border pixel still count as overlapping.
    // Only fully separated rectangles give 0.
    int rectCollision = !(
          (lRect1 < lRect2 && rRect1 < lRect2) ||
          (lRect1 > rRect2 && rRect1 > rRect2) ||
          (tRect1 < tRect2 && bRect1 < tRect2) ||
          (tRect1 > bRect2 && bRect1 > bRect2)
        ) ?
        1 : 0;

    int collision = 0;

    if (rectCollision != 0) {
      collision = 1;

      // The loop walks sprite 2's rows from its top. Adding firstRow gives the matching row of
      // sprite 1. A negative value means sprite 2 starts above sprite 1, and those rows are
      // skipped at the check below.
      int firstRow = tRect2 - tRect1; // row of f1 at the top of f2
      // lastRow - firstRow equals bRect1 - tRect2, so rowIdx + firstRow never passes sprite 1's
      // last row. The fr2Height check bounds sprite 2's side.
      int lastRow = bRect1 - tRect2 + firstRow;

      // Rows are aligned by their right edges. A positive shift means sprite 1 reaches further
      // right, so sprite 2's row is shifted left by that many bits.
      int shift = rRect1 - rRect2;

      int rowIdx = 0;
      while (rowIdx <= lastRow - firstRow) {
        if (rowIdx >= fr2Height) {
          break;
        }

        if (rowIdx + firstRow >= 0) {
          int scan1Offset = fr1Offset + (rowIdx + firstRow) * fr1RowBytes;
          int scan2Offset = fr2Offset + rowIdx * fr2RowBytes;

          long scan1 = 0x00000000;
          long scan2 = 0x00000000;

          int i = 0;

          for (i = 0; i < fr1RowBytes; i++) {
            // Byte i of a mask row fills bits 8i to 8i+7, so the first stored byte becomes the
            // lowest byte of the scan.
            scan1 |= (long) (maskData[scan1Offset + i] & 0x00FF) << (i << 3);
          }

          for (i = 0; i < fr2RowBytes; i++) {
            scan2 |= (long) (maskData[scan2Offset + i] & 0x00FF) << (i << 3);
          }

          if (flip1) {
            scan1 = reverseBits(scan1, fr1Width);
          }

          if (flip2) {
            scan2 = reverseBits(scan2, fr2Width);
          }

          long scan2Shifted = (shift > 0 ? scan2 << shift : scan2 >>> -shift );

          if ((scan1 & scan2Shifted) != 0x00000000) {
            collision = 2;
            break;
          }
        }

        rowIdx++;
      }
    }

    return collision;
  }

    /**
    * Reverses the lowest w bits of l.
    */
  private static long reverseBits(long scanBits, int bitCount) {
    long out = 0x00000000;

    while (bitCount != 0) {
      // Mirrors the low w bits. With w = 3, 0b001 becomes 0b100. Bits above w are dropped, and w =
      // 0 returns 0.
      out |= (scanBits & 0x00000001) << (bitCount - 1);
      scanBits >>= 1;
      bitCount--;
    }

    return out;
  }

    /**
    * Stores a sprite frame's bounds into spriteBounds, starting at offset.
    */
  private static void computeSpriteBounds(int obj, int frame, int x, int y, int anchor, boolean flip, int offset) {
    // Each object owns two slots in loadedObjects: 2*obj holds the unflipped data, 2*obj+1 the
    // flipped data.
    int objectEntry = loadedObjects[(obj << 1) + (flip ? 1 : 0)];
    int imageSet = GameMidlet.objectTable[objectEntry + 7];

    // Word 4 of an object entry packs the width in the low 16 bits and the height in the high 16
    // bits.
    int width = GameMidlet.objectTable[objectEntry + 4] & 0xFFFF;
    int height = ((GameMidlet.objectTable[objectEntry + 4] >> 16) & 0xFFFF);

    Image frameImage = GameMidlet.imageTable[imageSet][frame];

    int frameX = (GameMidlet.frameOffsets[imageSet][(frame << 1)]);
    int frameY = (GameMidlet.frameOffsets[imageSet][(frame << 1) + 1]);

    int refX = 0;
    int refY = 0;

    // The anchor picks a reference point inside the whole object box, not inside the frame image.
    // frameX and frameY then place the frame within that box. With TOP or LEFT, or with no bits
    // set, the reference stays at 0.
    switch (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) {
      case Graphics.VCENTER:
        refY = height >> 1;
        break;

      case Graphics.BOTTOM:
        refY = height;
        break;

      default:
        break;
    }

    switch (anchor & (Graphics.RIGHT | Graphics.LEFT | Graphics.HCENTER)) {
      case Graphics.HCENTER:
        refX = width >> 1;
        break;

      case Graphics.RIGHT:
        refX = width;
        break;

      default:
        break;
    }

        // compute region in graphics
    int frWidth = frameImage.getWidth();
    int frHeight = frameImage.getHeight();

    // Layout per sprite: image set, box width, box height, frame width, frame height, frame offset
    // x and y, screen left, screen top.
    spriteBounds[offset + 0] = imageSet;
    spriteBounds[offset + 1] = width;
    spriteBounds[offset + 2] = height;
    spriteBounds[offset + 3] = frWidth;
    spriteBounds[offset + 4] = frHeight;
    spriteBounds[offset + 5] = frameX;
    spriteBounds[offset + 6] = frameY;
    // Example: x = 100, frameX = 4, width 32 with HCENTER gives a left edge of 100 + 4 - 16 = 88.
    spriteBounds[offset + 7] = x + frameX - refX;
    spriteBounds[offset + 8] = y + frameY - refY;
  }

    /**
    * Draws a sprite frame.
    */
  private static void drawSprite(Graphics g, int obj, int frame, int x, int y, int anchor, boolean flip) {
    // This writes slots 0 to 8, the same slots that sprite 1 of the last collision check used.
    computeSpriteBounds(obj, frame, x, y, anchor, flip, 0);

    g.drawImage(GameMidlet.imageTable[spriteBounds[0]][frame],
          spriteBounds[7],
          spriteBounds[8],
          Graphics.TOP | Graphics.LEFT);
  }

    /**
    * Draws a right-aligned number of up to six digits; returns the x after the last digit.
    */
  private static int drawNumber(Graphics g, int obj, int x, int y, int num, int backColor) {
    if (num < 0) {
      num = 0;
    }

    int objectEntry = loadedObjects[obj << 1];
    int imageSet = GameMidlet.objectTable[objectEntry + 7];

    int digitWidth = GameMidlet.objectTable[objectEntry + 4] & 0xFFFF;
    int digitHeight = ((GameMidlet.objectTable[objectEntry + 4] >> 16) & 0xFFFF);

        // clear the area where the number is drawn
    if (backColor != 0) {
      g.setColor(backColor);
      g.fillRect(x - ((digitWidth + 4) * 6), y, ((digitWidth + 4) * 6), digitHeight);
    }

    int digitIndex = 0;
    while (digitIndex < 6) {
      // The first digit is always drawn, so 0 shows as "0". Later zeros end the number.
      if (digitIndex != 0 && num == 0) {
        break;
      }

      int digitFrame;

      // Above 999999, num is never divided, so frame 10 fills all six places.
      if (num > 999999) {
        digitFrame = 10;
      }
      else {
        digitFrame = num % 10;
      }

      g.drawImage(GameMidlet.imageTable[imageSet][digitFrame],
            x,
            y,
            Graphics.TOP | Graphics.RIGHT);

      if (num < 999999) {
        num /= 10;
      }

      // Digits go right to left, least significant first, digitWidth + 4 apart.
      x -= (digitWidth + 4);
      digitIndex++;
    }

    return x;
  }

  private static void blockCatchUpStep() {
    catchUpStepAllowed = false;
  }

  private void enterGameState(int gameState) {
    setStateMasked(gameState);
    restart();
  }

    /** Plays a track once, or stops the sound for -1. */
  private void playTrack(int track) {
    if (track == -1) {
      stopSound();
    }
    else {
      queueSound(0, track, 1, false);
    }

    // Clearing currentTrack makes the next changeTrack call restart its track, even with the same
    // id.
    currentTrack = -1;
  }

    /**
    * Switches to another track unless it is already playing; -1 stops the sound.
    */
  private void changeTrack(int track, boolean loop) {
    if (track == -1) {
      if (currentTrack != -1) {
        stopSound();
        currentTrack = -1;
      }

      return;
    }

    // The same track is not restarted. loop passes -1 instead of 1 to playSound.
    if (track != currentTrack) {
      if (currentTrack != -1) {
        stopSound();
      }

      currentTrack = track;
      queueSound(0, track, loop ? -1 : 1, false);
    }
  }

    /** Splits text into lines that fit the given width and stores them in slot id. */
  private void wrapText(String text, int textSlot, int maxLineWidth) {
    int lineWidth;
    // Fast path: text that fits and has no '\n' becomes a single line, with no second pass.
    if ((lineWidth = measureText(text)) <= maxLineWidth && text.indexOf('\n') == -1) {
      textLines[textSlot] = new String[1];
      textLines[textSlot][0] = replaceTilde(text);
      return;
    }

    // Both passes must make identical break decisions. Pass 0 only counts lines to size lines[id],
    // and pass 1 fills exactly that many entries.
    char[] chars = text.toCharArray();

    int spaceWidth = charWidth(' ');

    int pass = 0;
    while (pass < 2) {
      int lineCount = 0; // lines in the text
      int lineStart = 0; // index of the first character in the line relative to the text
      int wordWidth = 0;
      int wordChars = 0;

      lineWidth = 0;

      int i;
      for (i = 0; i < chars.length; i++) {
        if (chars[i] != ' ' && chars[i] != '\n') {
          if (chars[i] == '~') {
            // '~' is measured like a space but stays part of the word, so it never breaks a line.
            // It becomes a real space only after wrapping.
            wordWidth += spaceWidth;
          }
          else {
            wordWidth += charWidth(chars[i]);
          }

          wordChars++;
        }

                // end of word?
        if (i == chars.length - 1 || chars[i] == ' ' || chars[i] == '\n') {
                    // does the word fit?
          if (lineWidth + wordWidth + spaceWidth > maxLineWidth) {
                        // the word starts a new line
            int wordStart = i - wordChars + (i == chars.length - 1 ? 1 : 0);

                        // if the line is not started, ignore
            if (lineWidth != 0) {
                            // create the new line string using the data from the chars array
              if (pass == 1) {
                // The length stops before wordStart - 1, which drops the space between the two
                // lines.
                textLines[textSlot][lineCount] = new String(chars, lineStart, wordStart - 1 - lineStart);
              }

              lineCount++;
            }

            lineStart = wordStart;
            lineWidth = wordWidth;
          }
          else {
                        // current line can accommodate word
            lineWidth += spaceWidth + wordWidth;
          }

          wordWidth = 0;
          wordChars = 0;

          // A '\n' or the end of the text always closes the current line, even if it is empty.
          if (i == chars.length - 1 || chars[i] == '\n') {
            if (pass == 1) {
              textLines[textSlot][lineCount] = new String(chars, lineStart, i - lineStart + (i == chars.length - 1 ? 1 : 0));
            }

            lineStart = i + 1;
            lineCount++;
            lineWidth = 0;
          }
        }
      }

            // the first pass only counts the lines
      if (pass == 0) {
        textLines[textSlot] = new String[lineCount];
      }

      pass++;
    }

        // scan strings for '~' to substitute by space
    int i = 0;
    while (i < textLines[textSlot].length) {
      textLines[textSlot][i] = replaceTilde(textLines[textSlot][i]);
      i++;
    }
  }

    /** Replaces every '~' with a space. */
  private static String replaceTilde(String str) {
    // Replaces one '~' per pass, and appends the rest only when the tilde is not the last
    // character.
    while (str.indexOf('~') != -1) {
      String space = " ";
      String tilde = "~";

      int tildeIndex = str.indexOf(tilde);

      if (tildeIndex != -1) {
        String res = str.substring(0, tildeIndex) + space;

        if (tildeIndex != str.length() - tilde.length()) {
          res += str.substring(tildeIndex + tilde.length());
        }

        str = res;
      }
    }

    return str;
  }

    /**
     * Gets the string's width, using the current font.
    */
  private static int measureText(String in) {
    if (currentFont < 0) {
      return 0;
    }

    String textSequence = GameMidlet.fontChars[currentFont];
    int length = in.length();
    int[] widthTable = GameMidlet.fontCharWidths[currentFont];

    int total = 0;

    int i = 0;
    while (i < length) {
      char c = in.charAt(i);

      if (c == '\n') {
        break;
      }

      // Index 0 of the width table is used for characters missing from the font, because indexOf
      // returns -1 and the +1 maps it to 0.
      total += widthTable[textSequence.indexOf(c) + 1];
      i++;
    }

    return total;
  }

    /**
     * Gets the char's width, using the current font.
    */
  private static int charWidth(char c) {
    return GameMidlet.fontCharWidths[currentFont][GameMidlet.fontChars[currentFont].indexOf(c) + 1];
  }

    /**
     * Draws a string with the current bitmap font.
    */
  private static void drawText(Graphics g, String in, int x, int y, int anchor) {
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= GameMidlet.fontHeights[currentFont] >> 1;
    }
    else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= GameMidlet.fontHeights[currentFont];
    }

    int width = measureText(in);

    if ((anchor & Graphics.HCENTER) != 0) {
      x -= width >> 1;
    }
    else if ((anchor & Graphics.RIGHT) != 0) {
      x -= width;
    }

    int fontImageSet = GameMidlet.objectTable[GameMidlet.fontGlyphEntries[currentFont] + 7];

    int length = in.length();

    int i = 0;
    while (i < length) {
      int glyphIndex;
      if ((glyphIndex = GameMidlet.fontChars[currentFont].indexOf(in.charAt(i))) > -1) {
        g.drawImage(GameMidlet.imageTable[fontImageSet][glyphIndex],
          x,
          y + (GameMidlet.frameOffsets[fontImageSet][(glyphIndex << 1) + 1]),
          Graphics.TOP | Graphics.LEFT);
      }

      // Characters missing from the font are not drawn but still advance x by the width in slot 0,
      // matching measureText.
      x += GameMidlet.fontCharWidths[currentFont][glyphIndex + 1];
      i++;
    }
  }

    /** Check if text is visible before drawing it. */
  private void drawTextIfVisible(Graphics g, String str, int x, int y, int anchor) {
    // 299 matches the clip height set in drawDialog.
    if (y + lineHeight >= 0 && y <= 299) {
      drawText(g, str, x, y, anchor);
    }
  }

    /**
    * draws a frame
    */
  private void drawFrame(Graphics g, int x, int y, int h, int w, int frameSprite, int boxColor) {
    g.setColor(boxColor);
    g.fillRect(x, y, w, h);

    // Each corner piece is anchored so it sits outside the rectangle, filling the gap where the
    // border bands meet.
    drawSprite(g, frameSprite, 0, x, y, Graphics.BOTTOM | Graphics.RIGHT, false);

    drawSprite(g, frameSprite, 1, x + w, y, Graphics.BOTTOM | Graphics.LEFT, false);

    drawSprite(g, frameSprite, 2, x, y + h, Graphics.TOP | Graphics.RIGHT, false);

    drawSprite(g, frameSprite, 3, x + w, y + h, Graphics.TOP | Graphics.LEFT, false);

        // outer border
    g.setColor(-2067405);
    g.fillRect(x, y - 3 - 3 - 4, w, 3);
    g.fillRect(x, y + h + 3 + 4, w, 3);
    g.fillRect(x - 3 - 3 - 4, y, 3, h);
    g.fillRect(x + w + 3 + 4, y, 3, h);

        // middle border
    g.setColor(-1726975);
    g.fillRect(x, y - 3 - 4, w, 3);
    g.fillRect(x, y + h + 4, w, 3);
    g.fillRect(x - 3 - 4, y, 3, h);
    g.fillRect(x + w + 4, y, 3, h);

        // inner border
    g.setColor(-658721);
    g.fillRect(x, y - 4, w, 4);
    g.fillRect(x, y + h, w, 4);
    g.fillRect(x - 4, y, 4, h);
    g.fillRect(x + w, y, 4, h);
  }

    /**
    * draws dialog
    */
  private void drawDialog(Graphics g, int frameSprite, int textSlot, int boxColor, int offset) {
        // dialog scale in 16.16 fixed point
    int scale = dialogAnim[1];
    // Flag 2 marks shrinking. The scale still grows from 0 to 1 during shrinking, so it is
    // inverted here to make the drawn size fall from full to zero.
    if ((dialogAnim[2] & 2) != 0) {
      scale = 0x00010000 - scale;
    }

    int h = textLines[textSlot].length * (lineHeight + 1) + 4;

    // Example: scale 0x8000 (one half) gives w = 100 and x = (240 - 100) / 2 = 70.
    int w = (200 * scale) >> 16;
    h = (h * scale) >> 16;

    int x = (240 - w) >> 1;
    int y = 130 - (h >> 1);

    g.setClip(0, 0, 240, 299);

    drawFrame(g, x, y, h, w, frameSprite, boxColor);
    // Text appears only once the dialog is open (flag 1) and has settled (flag 4). Its position
    // uses the unscaled height.
    if ((dialogAnim[2] & 5) == 5) {
      y = 130 - ((textLines[textSlot].length * (lineHeight + 1)) >> 1);

      int i;
      for (i = 0; i < textLines[textSlot].length; i++) {
        drawTextIfVisible(g, textLines[textSlot][i], 120, y, Graphics.TOP | Graphics.HCENTER);
        y += lineHeight + 1;
      }
    }
  }

    /* Updates the growing animation and sets a flag when finished. */
  private static boolean updateAnimation() {
    if (dialogAnim[2] != 0 && (dialogAnim[2] & 0x00000004) == 0) {
      // Spring motion: speed rises by 6144 per call, and scale rises by speed * 50 / 256. The
      // first call gives speed 6144 and scale 1200.
      dialogAnim[0] += 6144;
      dialogAnim[1] += (dialogAnim[0] * 50) >> 8;
      if (dialogAnim[1] > 0x00010000) {
        // On overshooting 1.0, the speed reverses and is damped to 70/256 of its value, while the
        // scale is clamped to 1.0.
        dialogAnim[0] = -((dialogAnim[0] * 70) >> 8);

        dialogAnim[1] = 0x00010000;

        // Once a bounce would move less than 1.0 of scale, the animation stops at full size and
        // sets flag 4.
        if (Math.abs(dialogAnim[0] * 50) < 0x00010000) {
          dialogAnim[0] = 0x00000000;
          dialogAnim[1] = 0x00010000;
          dialogAnim[2] |= 0x00000004;

          return true;
        }
      }

      // Returns false while moving. It returns true when idle (flags 0 or flag 4 set) or on the
      // call that settles.
      return false;
    }

    return true;
  }

    /**
     * Updates the transition animation.
    */
  private boolean updateTransition(long diff, int textId, int openDelayMs, int holdTimeMs, boolean skip) {
        // check if we have to update the scaling
    boolean animFinished;
    // Flag 8 means the transition should end after the current shrink. Only this path and the skip
    // path with no dialog return true.
    if ((animFinished = updateAnimation()) && (dialogAnim[2] & 0x00000008) != 0) {
            // reset the flags
      dialogAnim[2] = 0x00000000;
      dialogAnim[3] = 0x00000000;

      return true;
    }

    // When a normal shrink finishes, everything is reset to 0. The dialog then reopens after
    // openDelayMs again.
    if (animFinished && (dialogAnim[2] & 0x00000006) == 0x00000006) {
      dialogAnim[2] = 0x00000000;
      dialogAnim[3] = 0x00000000;

      return false;
    }

        // update scaling delay
    dialogAnim[3] = (int) (dialogAnim[3] + diff);

        // start the shrink effect?
    if (dialogAnim[3] > holdTimeMs + openDelayMs && (dialogAnim[2] & 0x00000005) == 0x00000005) {
      dialogAnim[0] = 0x00000000;
      dialogAnim[1] = 0x00000000;
      dialogAnim[2] = 0x00000002;

      return false;
    }

        // open the dialog?
    if (dialogAnim[3] > openDelayMs && (dialogAnim[2] == 0 || (dialogAnim[2] & 0x00000006) == 0x00000006)) {
      // Slot 0 holds the item text. Width 198 keeps it inside the full 200-pixel dialog.
      wrapText(getText(textId), 0, 198);

      dialogAnim[0] = 0x00000000;
      dialogAnim[1] = 0x00000000;
      dialogAnim[2] = 0x00000001;

      return false;
    }

    if (skip) {
            // reset scaling delay
      dialogAnim[3] = 0x00000000;

      // While a shrink is already running (flags & 6 == 2), skipping only restarts the delay.
      if ((dialogAnim[2] & 0x00000006) != 0x00000002) {
        if ((dialogAnim[2] & 0x00000005) == 0x00000001) {
                    // still growing: turn it into shrinking and close afterwards
          dialogAnim[1] = 0x00010000 - dialogAnim[1];
          dialogAnim[2] |= 0x0000000A;
        }
        else {
          if (dialogAnim[2] == 0) {
                        // no dialog shown -> done
            dialogAnim[2] = 0x00000000;
            dialogAnim[3] = 0x00000000;

            return true;
          }

                    // shrink and close afterwards
          dialogAnim[0] = 0x00000000;
          dialogAnim[1] = 0x00000000;
          dialogAnim[2] = 0x00000002;
          dialogAnim[2] |= 0x00000008;
        }
      }
    }

    return false;
  }

    private void drawMenuScreen(Graphics graphics) {
        try {
            int y = 0;
            int listTop = 85 + lineHeight + 15;
            int contentHeight = 0;
            int viewHeight = 0;
            int cursorOffset = 0;
            int centerOffset = 0;
            int visibleHeight = 0;
            for (int height = headerImage.getHeight(); height < 299 - footerImage.getHeight(); height += borderImage.getHeight()) {
                graphics.drawImage(borderImage, 0, height, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(borderImage, 240, height, Graphics.TOP | Graphics.RIGHT);
            }
            graphics.drawImage(panelImage, 0, headerImage.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(footerImage, 120, 299, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawImage(headerImage, 120, 0, Graphics.TOP | Graphics.HCENTER);
            // && binds tighter than ||, so screen 128 with currentLevel above 1 shows the bar even
            // when hideProgress is set or activeMask is 0.
            if (!resettingModes && activeMask != 0 && currentScreen != 32 && currentScreen != 128 || currentScreen == 128 && menuDepth > 1) {
                int total = 20;
                int frame = 0;
                int titleIndex;
                int frameSprite;
                int startSprite;
                int endSprite;
                int modeBestScore;
                int progress;
                // Bit 0 takes priority over bit 1; with neither set, the third branch runs.
                if ((activeMask & 1) != 0) {
                    titleIndex = 2;
                    // count the clear bits of treasuresLeftMask, the treasures found
                    int collectedCount = 0;
                    for (int bit = 0; bit < 32; bit++) {
                        collectedCount += 1 - (treasuresLeftMask >> bit & 1);
                    }
                    total = 32;
                    this.getText(314);
                    // The bar spans x 37 to 203 (166 px). With 8 treasures found, the marker stops at
                    // 37 + 8*166/32 = 78.
                    if (progressX <= 37 + collectedCount * 166 / 32) {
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
                    frameSprite = 26;
                    startSprite = 0;
                    endSprite = 2;
                    modeBestScore = modeOneBestScore;
                    // This maps the marker back to a count. At x 78 it gives 41*32/166 = 7, not 8,
                    // because the division truncates.
                    progress = (progressX - 37) * 32 / 166;
                } else if ((activeMask & 2) != 0) {
                    titleIndex = 1;
                    int count = bridgeCount % 20;
                    this.getText(315);
                    if (progressX <= 37 + count * 166 / 20) {
                        progressX++;
                        pauseDelay = 60;
                    } else if (pauseDelay == 0) {
                        textScroll += 180;
                    } else {
                        pauseDelay--;
                    }
                    frameSprite = 36;
                    endSprite = 0;
                    startSprite = 0;
                    modeBestScore = modeTwoBestScore;
                    progress = (progressX - 37) * 20 / 166;
                } else {
                    titleIndex = 0;
                    int count = stagesCleared % 20;
                    this.getText(316);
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
                    frameSprite = 7;
                    startSprite = 8;
                    endSprite = 9;
                    modeBestScore = modeFourBestScore;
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
                    String progressText = this.getText(380) + " " + progress + "/" + total
                            + "\n\n" + this.getText(360) + " " + modeBestScore;
                    int width = modeTitleImages[0].getWidth();
                    drawFrame(graphics, 240 - width >> 1, 10, modeTitleImages[0].getHeight(), width, frameSprite, -16777216);
                    if ((activeMask & 2) != 0) {
                        graphics.drawImage(progressTrackImage, 120, 42, Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.drawImage(progressMarkerImage, progressX, 42, Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.drawImage(progressGoalImage, 203, 42, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        drawSprite(graphics, startSprite, frame, progressX, 42, Graphics.BOTTOM | Graphics.HCENTER, false);
                        drawSprite(graphics, endSprite, 0, 203, 42, Graphics.BOTTOM | Graphics.HCENTER, (activeMask & 4) != 0);
                    }
                    graphics.setColor(-1);
                    graphics.drawLine(37, 46, 203, 46);
                    graphics.drawLine(37, 46, 37, 55);
                    graphics.drawLine(203, 46, 203, 55);
                    graphics.setClip(0, 57, 240, lineHeight);
                    drawWrappedText(graphics, progressText, 0, 57 + lineHeight - (textScroll >> 8), true, false);
                    graphics.setClip(0, 0, 240, 299);
                }
                if (currentScreen != 336) {
                    // slideOffset 750 lifts the image by its full height; 375 lifts it halfway.
                    graphics.drawImage(modeTitleImages[titleIndex], 120, 0 - slideOffset * modeTitleImages[titleIndex].getHeight() / 750, Graphics.TOP | Graphics.HCENTER);
                }
            }
            String title;
            if (menuBlock[0] == -4000) {
                title = linkTexts[0];
            } else {
                title = this.getText(menuBlock[0]);
            }
            graphics.setClip(0, 0, 240, 299);
            drawWrappedText(graphics, title, 0, 85, true, false);
            // The list starts below the wrapped title, which drawWrappedText keeps in textLines[0].
            int listY = listTop + (textLines[0].length - 1) * lineHeight;
            if (currentScreen == 244) {
                int quarter = modeTitleImages[0].getHeight() >> 2;
                int left = 240 - modeTitleImages[0].getWidth() >> 1;
                int arrowY = quarter << 1;
                graphics.drawImage(leftArrowImage, left - ((blinkCounter & 8) >> 1), arrowY, Graphics.TOP | Graphics.RIGHT);
                int right = left + modeTitleImages[0].getWidth();
                graphics.drawImage(rightArrowImage, right + ((blinkCounter & 8) >> 1), arrowY, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(0, listY, 240, 240 - listY);
            // first pass measures the list, second pass draws it
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 1) {
                    // Clearing menuTextsStale makes pass 1 hand null text to drawWrappedText, so it
                    // redraws the lines wrapped in pass 0 instead of wrapping them again.
                    menuTextsStale = false;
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
                while (item < menuBlock[2]) {
                    int textId = menuBlock[offset + 0];
                    String text = null;
                    if (menuTextsStale) {
                        // Negative ids are markers for generated text rather than text ids.
                        if (textId >= 0) {
                            text = this.getText(textId);
                        } else if (textId == -3000) {
                            if (helpPage == 1) {
                                text = this.getText(348);
                            } else {
                                int modeIndex = 0;
                                if ((activeMask & 2) != 0) {
                                    modeIndex = 1;
                                } else if ((activeMask & 4) != 0) {
                                    modeIndex = 2;
                                }
                                text = this.getText(345 + modeIndex);
                            }
                        } else if (textId == -3001) {
                            text = statusText;
                        } else if (textId == -4000) {
                            loadUrlConfig();
                            if ((text = linkTexts[0]) != null) {
                                text = text.toUpperCase();
                            }
                        } else if (textId == -4001) {
                            text = linkTexts[1];
                        }

                        // append the on/off state of the setting this item toggles
                        if ((menuBlock[offset + 3] & 0x4000000) > 0) {
                            // Bit 0x4000000 marks a toggle item and bits 8 to 15 pick the setting.
                            // A setting value of 0 shows text 326; anything else shows 325.
                            text = text + ": " + this.getText(gameMidlet.getSetting((menuBlock[offset + 3] & 0xff00) >> 8) == 0 ? 326 : 325);
                        }
                    }

                    if (isItemVisible(textId)) {
                        // The item uses slot item + 1 because slot 0 holds the title.
                        y = drawWrappedText(graphics, text, item + 1, y, pass == 1, false);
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
            if (linkLogoState >= 0 && linkLogoImage != null) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 299);
                graphics.drawImage(linkLogoImage, 120, 149, Graphics.VCENTER | Graphics.HCENTER);
            }
        } catch (Exception exception) {
        }
    }

    private int drawWrappedText(Graphics graphics, String text, int textSlot, int y, boolean paintLines, boolean singleLine) {
        if (text != null) {
            if (singleLine) {
                textLines[textSlot] = new String[]{text};
            } else {
                wrapText(text, textSlot, 168);
            }
        }

        // Each block starts one pixel down, and each line takes lineHeight + 1.
        y += 1;

        // textSlot - 1 accounts for the title in slot 0; cursorIndex -1 means no cursor.
        if (paintLines && textSlot - 1 == cursorIndex && cursorIndex != -1) {
            // The marker colour flips every 10 frames.
            graphics.setColor((blinkCounter / 10 & 1) == 1 ? -424146 : -6719659);
            // left
            graphics.fillRect((240 - measureText(textLines[textSlot][0]) >> 1) - lineHeight, y + (lineHeight >> 2) + ((textLines[textSlot].length - 1) * lineHeight >> 1), lineHeight >> 1, lineHeight >> 1);
            // right
            graphics.fillRect((240 + measureText(textLines[textSlot][0]) >> 1) + (lineHeight >> 1), y + (lineHeight >> 2) + ((textLines[textSlot].length - 1) * lineHeight >> 1), lineHeight >> 1, lineHeight >> 1);
        }

        for (int line = 0; line < textLines[textSlot].length; ++line) {
            // With paintLines false nothing is drawn but y still advances, which is how pass 0
            // measures. Lines outside the screen are skipped the same way.
            if (paintLines && y > 0 - lineHeight && y < 299) {
                drawTextIfVisible(graphics, textLines[textSlot][line], 120, y - fontStep, Graphics.TOP | Graphics.HCENTER);
            }

            y += lineHeight + 1;
        }

        return y;
    }

    void saveGame() {
        try {
            // Blocks the calling thread for half a second before writing.
            Thread.sleep(500);
        } catch (Exception e) {
        }

        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            // Record layout: version 3, languageIndex, modeOneBestScore, modeFourBestScore,
            // modeTwoBestScore, activeMask. loadGame reads the same order and must change with it.
            dataoutputstream.writeByte(3);
            // languageIndex is written as one byte, so only -128..127 survives a save.
            dataoutputstream.writeByte(languageIndex);
            dataoutputstream.writeInt(modeOneBestScore);
            dataoutputstream.writeInt(modeFourBestScore);
            dataoutputstream.writeInt(modeTwoBestScore);
            dataoutputstream.writeByte(activeMask);
        } catch (Exception exception) {
        }
        this.gameMidlet.setRecord(0, bytearrayoutputstream.toByteArray(), true);
    }

    private void loadGame() {
        byte[] record = this.gameMidlet.getRecord(0);
        boolean versionOk = false;
        if (record != null) {
            try {
                DataInputStream datainputstream;
                // Only version 3 is accepted. Any other version, a short record or no record falls
                // back to defaults.
                if ((datainputstream = new DataInputStream(new ByteArrayInputStream(record))).readByte() == 3) {
                    languageIndex = datainputstream.readByte();
                    modeOneBestScore = datainputstream.readInt();
                    modeFourBestScore = datainputstream.readInt();
                    modeTwoBestScore = datainputstream.readInt();
                    activeMask = datainputstream.readByte();
                    versionOk = true;
                }
            } catch (Exception exception) {
            }
        }
        if (!versionOk) {
            initDefaults();
            // The defaults leave only bit 0 of activeMask set, which selects the first progress
            // branch in drawMenuScreen.
            activeMask = 1;
            languageIndex = -1;
        }
    }

    private void initDefaults() {
        // These defaults apply when no valid save exists. This also clears the save and resets
        // settings 2, 5, 6 and 7.
        modeOneBestScore = 2000;
        modeFourBestScore = 0;
        modeTwoBestScore = 1;
        modeOneLives = -1;
        clearModeFourSave();
        modeTwoSaveMarker = -1;
        gameMidlet.setSetting(2, 1);
        gameMidlet.setSetting(5, 0);
        gameMidlet.setSetting(6, 0);
        gameMidlet.setSetting(7, 0);
        variantFlags = 0;
        modeOneVariant = false;
        modeTwoVariant = false;
        modeFourVariant = false;
    }

    private boolean handleResume() {
        // Only a top nibble of exactly 1 (0x10000000, a task is running) sets retryResume, so the
        // resume is tried again on each step. The method always returns true.
        if ((canvasState & 0xf0000000) == 268435456) {
            stopSound();
            retryResume = true;
        } else {
            retryResume = false;
            clearInputFlags();
            pauseRequested = true;
        }
        return true;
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
            case KEY_POUND:
                i = 11;
                break;

            case KEY_STAR:
                i = 10;
                break;

            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                i = keyCode - KEY_NUM0;
                break;
            default:
                // Any other key clears the buffer, and the 0 shifted in below keeps it 0.
                typedDigits = 0;
                break;
        }
        // collect the typed digits and compare them against the cheat codes
        typedDigits <<= 4;
        typedDigits |= i;
        int code = typedDigits;
        for (i = 0; i < cheatCodeCount; ++i) {
            if (this.cheatCodes[i] == code) {
                // A match sets the bit of that code's slot and restarts entry; only the first
                // matching slot counts.
                cheatFlags |= 1 << i;
                typedDigits = 0;
                break;
            }
        }

        // A pressed key latches into heldKeyMask and pressedKeyMask and is removed from
        // releasedKeyMask; keyReleased sets it in releasedKeyMask.
        i = getBitMask(keyCode);
        heldKeyMask |= i;
        pressedKeyMask |= i;
        releasedKeyMask &= ~i;
    }

    public final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    public final void keyReleased(int keyCode) {
        releasedKeyMask |= getBitMask(keyCode);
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
                    // state with the previous linkLogoImage.
                    linkState = (byte) 4;
                    linkTexts[2] = null;
                    linkTexts[2] = new String("http://" + wapLink);
                    linkLogoImage = Image.createImage("/WapLink1.png");
                } else {
                    linkState = 3;
                    linkLogoImage = Image.createImage("/NoWapLink1.png");
                }
            } else {
                linkState = 0;
                linkTexts[2] = new String("http://");
            }
        } catch (IOException ioexception) {
        }
    }

    private void loadModeFour() {
        // modeFourLives == -1 restarts from level 0 and, after initLevel, replaces the
        // modeFourValues[8] value that initLevel set.
        int freshStart = modeFourLives == -1 ? 1 : 0;
        if (freshStart != 0) {
            modeFourLevel = 0;
        }
        actorData = new int[0x60];
        modeFourScore = 10;
        // Clears modeFourValues[10] down to [1]; slot 0 is reset in initLevel.
        while (modeFourScore != 0) {
            modeFourValues[modeFourScore] = 0;
            --modeFourScore;
        }
        modeFourNextLifeScore = 20000;
        stagesCleared = 0;
        modeFourAnimations = new byte[12][];
        modeFourAnimations[0] = GameMidlet.loadObjectBytes(6);
        modeFourAnimations[1] = GameMidlet.loadObjectBytes(7);
        modeFourAnimations[2] = GameMidlet.loadObjectBytes(8);
        modeFourAnimations[3] = GameMidlet.loadObjectBytes(9);
        loadFrames(modeFourObjects, 232);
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
        modeFourAnimations[6] = GameMidlet.loadObjectBytes(128);
        modeFourAnimations[9] = GameMidlet.loadObjectBytes(129);
        modeFourAnimations[8] = GameMidlet.loadObjectBytes(130);
        modeFourAnimations[4] = GameMidlet.loadObjectBytes(131);
        modeFourAnimations[5] = GameMidlet.loadObjectBytes(132);
        // Slot 7 shares the same array as slot 9.
        modeFourAnimations[7] = modeFourAnimations[9];
        modeFourAnimations[10] = GameMidlet.loadObjectBytes(133);
        modeFourAnimations[11] = GameMidlet.loadObjectBytes(134);
        palettes = new int[4][];
        palettes[0] = GameMidlet.loadIntArray(124);
        palettes[1] = GameMidlet.loadIntArray(125);
        palettes[2] = GameMidlet.loadIntArray(126);
        palettes[3] = GameMidlet.loadIntArray(127);
        wallRuns = new int[3][12];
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
        levelTable = new int[count][];
        for (int level = 0; level < count; level++) {
            int length = readInt(unpacked, pos);
            pos += 4;
            levelTable[level] = new int[length];
            for (int n = 0; n < length; n++) {
                levelTable[level][n] = readInt(unpacked, pos);
                pos += 4;
            }

        }

        // initLevel needs the actorData and levelTable built above.
        initLevel();
        if (freshStart != 0) {
            modeFourValues[8] = 22;
        }
        dialogAnim[3] = 1000;
    }

    private void restartModeFour() {
        modeFourScore = 0;
        modeFourLives = 3;
        modeFourNextLifeScore = 20000;
        initLevel();
        setState(8212);
        restart();
    }

    private int getModeFourResumeState() {
        // State 24 moves on to 23 after wrapping its text; state 26 is left unchanged.
        if (modeFourState == 24) {
            wrapText(this.getText(351), 0, 198);
            modeFourState = 23;
        }

        if (modeFourState == 26) {
            wrapText(this.getText(356), 1, 190);
            makeNoiseTile();
        }

        // This check runs last, so modeFourLives == -1 overrides any earlier state with 20.
        if (modeFourLives == -1) {
            wrapText(this.getText(350), 0, 198);
            modeFourState = 20;
        }

        return modeFourState;
    }

    private int getModeFourContinueState() {
        return getModeFourResumeState();
    }

    /**
     * Drops the table references; copyLevelData and initLevel need loadModeFour to run again before
     * use.
     */
    private void releaseModeFour() {
        releaseFrames();
        modeFourAnimations = null;
        actorData = null;
        wallRuns = null;
        levelRooms = null;
        levelTable = null;
        palettes = null;
    }

    private static void copyLevelData() {
        // modeFourLevel is masked to 0..255. The copy keeps changes made during play off the stored
        // level.
        levelRooms = new int[levelTable[modeFourLevel & 0xff].length];
        System.arraycopy(levelTable[modeFourLevel & 0xff], 0, levelRooms, 0, levelRooms.length);
        initMiner();
    }

    private static void initMiner() {
        // The last 16 ints of a level form a trailer; its entries 12 and 13 seed these fields.
        actorData[36] = levelRooms[levelRooms.length - 16 + 12] >> 16;
        actorData[37] = 9;
        actorData[38] = 262144;
        actorData[42] = 33;
        actorData[40] = levelRooms[levelRooms.length - 16 + 13];
        toPixelPosition(actorData, 41, actorData, 40);
        // Bit 0 is set only when roomOffset equals the level length without the trailer.
        if (roomOffset == levelRooms.length - 16) {
            actorData[36] |= 1;
        }
    }

    private void initLevel() {
        roomOffset = 0;
        // actorData is zeroed before copyLevelData because initMiner writes slots 36 to 42.
        // Zeroing afterwards would lose them.
        for (int idx = 0; idx < actorData.length; ++idx) {
            actorData[idx] = 0;
        }
        copyLevelData();
        // Keeps only the high 16 bits of entry 13.
        actorData[4] = (levelRooms[13] & ~0xFFFF);
        toPixelPosition(actorData, 5, actorData, 4);
        modeFourValues[5] = 6;
        modeFourValues[6] = 0;
        modeFourValues[1] = 0;
        modeFourValues[0] = 0;
        modeFourValues[4] = 0;
        modeFourValues[8] = 23;
        initLevelObjects();
        buildWallRuns();
        applyModeFourSave();
        for (int idx = 0; idx < 4; ++idx) {
            dialogAnim[idx] = 0;
        }
        boolean darkRoom = (levelRooms[roomOffset + 15] & 1) != 0;
        bgColor = -16777216;
        wallEdgeColor = 0;
        wallFillColor = 0;
        useCustomWallColors = darkRoom;
    }

    // Level select: loads level modeFourLevel; the hero comes down to its entry and play opens with
    // the get-ready message. Charge, lives and the pending state stay as they are.
    private void loadLevel() {
        roomOffset = 0;
        copyLevelData();
        actorData[4] = levelRooms[13];
        respawnHero();
        dialogAnim[2] = 0;
        dialogAnim[3] = 0;
        toPixelPosition(actorData, 5, actorData, 4);
        buildWallRuns();
        loadRoomActors();
    }

    private void initLevelObjects() {
        actorData[0] = 1;
        actorData[1] = 8;
        actorData[2] = 196608;
        actorData[6] = 33;
        actorData[54] = 33;
        actorData[13] = -2;
        actorData[25] = 25;
        actorData[26] = 589824;
        actorData[30] = 33;
        loadRoomActors();
    }

    // False while the respawn message (player flag 64) waits to be shown.
    private boolean hasHeroEntered() {
        return (actorData[0] & 64) == 0;
    }

    // scales the packed 16.16 pair: high half by 6/256, low half by 8/256
    private static void toPixelPosition(int[] target, int index, int[] source, int sourceIndex) {
        // Example: source 0x01000100 gives 0x00060008, since 256*6>>8 = 6 and 256*8>>8 = 8.
        target[index] = (((source[sourceIndex] >> 16) & 0xffff) * 6 >> 8 << 16) | ((source[sourceIndex] & 0xffff) * 8 >> 8);
    }

        private static void loadRoomActors() {
            // There are three target slots of 12 ints at 60, 72 and 84. The 16-int record at
            // The room at roomOffset holds id/position pairs at offsets 6/7, 8/9 and 10/11.
            for (int i = 0; i < 6; i += 2) {
                int base = 60 + (i >> 1) * 12;
                actorData[base + 0] = 0;
                int spriteId = levelRooms[roomOffset + 6 + i];
                // Bits 3 to 5 of word 15 mark a slot whose target was already hit. Such a slot
                // keeps flags 0 and skips the setup below.
                if ((levelRooms[roomOffset + 15] & (1 << 3 + (i >> 1))) == 0) {
                    actorData[base + 0] |= 1; 
                    switch (spriteId)
                    {
                        case 10:
                            // Word 2 packs sheet << 16 | frame.
                            actorData[base + 2] = 6 << 16 | 0;
                            actorData[base + 6] = 3; 
                            break;

                        case 12:
                            actorData[base + 2] = 7 << 16 | 0;
                            actorData[base + 6] = 3; 
                            break;
        
                        case 14:
                        case 16:
                            actorData[base + 2] = 6 << 16 | 0;
                            actorData[base + 6] = (spriteId == 14) ? 17 : 20; 
                            break;
        
                        case 19:
                            // The sheet depends on flag bit 0, the same bit switchRoom copies into
                            // useCustomWallColors.
                            actorData[base + 2] = ((levelRooms[roomOffset + 15] & 1) != 0 ? 5 : 4) << 16 | 0;
                            actorData[base + 6] = 24; 
                            break;
                    }
        
                    // Hard mode overrides the sheet chosen above for ids 10 to 16.
                    if (modeFourVariant && spriteId >= 10 && spriteId <= 16) {
                        actorData[base + 2] = 11 << 16 | 0;
                    }
                }
        
                if ((actorData[base + 0] & 1) != 0) {
                    actorData[base + 1] = spriteId;
                    actorData[base + 7] = 0; 
                    actorData[base + 4] = levelRooms[roomOffset + i + 6 + 1];
                    actorData[base + 3] = actorData[base + 4];
                    actorData[base + 10] = 0;
                    actorData[base + 11] = 0;
                    toPixelPosition(actorData, base + 5, actorData, base + 4);
                }
            }
        
            actorData[36] &= ~1; 
            // Bit 1 of slot 36 marks that the current record is the last one in levelRooms.
            if (roomOffset == levelRooms.length - 16) {
                actorData[36] |= 1; 
            }
        
            actorData[48] = 0;
            actorData[49] = -1;
            // Flag bit 4 disables slot 48. Otherwise only ids 18 and -3 enable it; any other id is
            // stored in 49 but stays disabled.
            if ((levelRooms[roomOffset + 15] & 4) == 0) {
                actorData[49] = levelRooms[roomOffset + 12];
                if (levelRooms[roomOffset + 12] == 18) {
                    actorData[50] = 10 << 16 | 0;
                    actorData[48] |= 1; 
                    actorData[52] = levelRooms[roomOffset + 13];
                    toPixelPosition(actorData, 53, actorData, 52);
                } else if (levelRooms[roomOffset + 12] == -3) {
                    actorData[48] |= 1; 
                    actorData[52] = levelRooms[roomOffset + 13];
                    toPixelPosition(actorData, 53, actorData, 52);
                }
            }
        }

         private static boolean switchRoom(int exitDirection) {
            boolean roomChanged = false;
            // Bits 0 to 4 of word 14 step to the previous record and bits 5 to 9 to the next. The
            // second test reads word 14 of whichever record the first test left selected.
            if ((levelRooms[roomOffset + 14] & 31 & exitDirection) != 0) {
                roomOffset -= 16;
                roomChanged = true;
            }
            if (((levelRooms[roomOffset + 14] & 992) >> 5 & exitDirection) != 0) {
                roomOffset += 16;
                roomChanged = true;
            }
            if (roomChanged) {
                buildWallRuns();
                useCustomWallColors = (levelRooms[roomOffset + 15] & 1) != 0;
                wallFillColor = wallEdgeColor = bgColor = -16777216;
                loadRoomActors();
                int raftEdgeX;
                if ((levelRooms[roomOffset + 12] == 18 || levelRooms[roomOffset + 12] == -3) && (raftEdgeX = edgePosition(exitDirection)) != -1) {
                    // Only x in the high 16 bits is replaced, and y is kept. A -1 from edgePosition
                    // leaves the loaded position.
                    actorData[52] = raftEdgeX << 16 | actorData[52] & 65535;
                }
                // Flag 2048, left by a finished closing in updateRoomTimers, becomes 256 again, so the
                // bar motion restarts each time the row is entered.
                if ((levelRooms[roomOffset + 15] & 2048) != 0) {
                    levelRooms[roomOffset + 15] |= 256;
                    levelRooms[roomOffset + 15] &= -2049;
                }
                // Bit 8192 is set whenever the current record differs from the one held in
                // actorData[34].
                if ((actorData[24] & 1) != 0) {
                    if (actorData[34] != roomOffset) {
                        actorData[24] |= 8192;
                    } else {
                        actorData[24] &= -8193;
                    }
                }
            }
            return roomChanged;
        }

              private int collideObstacles(int probeX, int probeY, int probeWidth, int probeHeight) {
            int overlapY = 0;
            // -3073 is ~3072 and clears bits 1024 and 2048, so only this call's side contacts
            // remain.
            actorData[0] &= -3073;
            int overlapX = 0;
            int wallRowTop = 0;
            for (int wallRow = 0; wallRow < 3; wallRow++) {
                // Each of the three rows is 1280 units tall and holds up to six start/length
                // pairs; -1 marks an empty pair.
                for (int pairIndex = 0; pairIndex < 12; pairIndex += 2) {
                    if (wallRuns[wallRow][pairIndex] == -1) {
                        continue;
                    }
                    int segmentStart = wallRuns[wallRow][pairIndex];
                    int segmentLength = wallRuns[wallRow][pairIndex + 1];
                    if (probeX <= segmentStart + segmentLength && probeY <= wallRowTop + 1280 && probeX + probeWidth >= segmentStart && probeY + probeHeight >= wallRowTop) {
                        if (probeX < segmentStart && probeX + probeWidth > segmentStart) {
                            overlapX = probeX + probeWidth - segmentStart;
                            actorData[0] |= 1024;
                        }
                        if (probeX < segmentStart + segmentLength && probeX + probeWidth > segmentStart + segmentLength) {
                            overlapX = segmentStart + segmentLength - probeX;
                            actorData[0] |= 2048;
                        }
                        if (probeY < wallRowTop + 1280 && probeY + probeHeight > wallRowTop + 1280) {
                            overlapY = wallRowTop + 1280 - probeY;
                        }
                        if (probeY + probeHeight > wallRowTop && probeY < wallRowTop) {
                            overlapY = probeY + probeHeight - wallRowTop;
                        }
                        // Touching the middle row while flag 64 is set gives the same hit response
                        // as checkTargetHits. Under flag 256 it also sets 1024, which makes
                        // updateRoomTimers close the bar early.
                        if (!invincibleCheat && wallRow == 1 && (levelRooms[roomOffset + 15] & 64) != 0) {
                            actorData[12] &= -2;
                            actorData[2] = 65536;
                            actorData[8] = 1000;
                            if ((levelRooms[roomOffset + 15] & 256) != 0) {
                                levelRooms[roomOffset + 15] |= 1024;
                            }
                            vibrateFor(300L);
                        }
                    }
                }
    
                wallRowTop += 1280;
            }
    
            // When several edges overlap, the last matching test wins. Horizontal overlap is
            // packed high and vertical low; e.g. x 1000, width 300 against a segment starting at
            // 1200 gives 100 << 16.
            return overlapX << 16 | overlapY;
        }

              private static boolean clearObstacles(int breakX, boolean ignoreDistance, int breakMode) {
            boolean anyBroken = false;
            for (int wallRow = 0; wallRow < 3; wallRow++) {
                for (int pairIndex = 0; pairIndex < 12; pairIndex += 2) {
                    if (wallRuns[wallRow][pairIndex] == -1) {
                        continue;
                    }
                    int segmentStart = wallRuns[wallRow][pairIndex];
                    int segmentLength = wallRuns[wallRow][pairIndex + 1];
                    // Only segments lying strictly inside 0..10240 and at most 512 long can be
                    // cleared.
                    if (segmentStart <= 0 || segmentStart + segmentLength >= 10240 || segmentLength > 512) {
                        continue;
                    }
                    if (ignoreDistance || breakX >= segmentStart - 768 && breakX < segmentStart || breakX > segmentStart + segmentLength && breakX <= segmentStart + segmentLength + 768) {
                        // Mode 1, or any segment of 256 or less, removes it. Mode 8 trims 256 from
                        // the start and mode 16 from the end. Any other mode changes nothing yet
                        // still reports true.
                        if (breakMode == 1 || segmentLength <= 256) {
                            wallRuns[wallRow][pairIndex + 0] = -1;
                            wallRuns[wallRow][pairIndex + 1] = -1;
                        } else if (breakMode == 8) {
                            wallRuns[wallRow][pairIndex] += 256;
                            wallRuns[wallRow][pairIndex + 1] -= 256;
                        } else if (breakMode == 16) {
                            wallRuns[wallRow][pairIndex + 1] -= 256;
                        }
                        anyBroken = true;
                    }
                }
            }
    
            return anyBroken;
        }
        private void checkTargetHits() {
            int blastX = actorData[28] >> 16 & 65535;
            int blastY = actorData[28] & 65535;
            if (!invincibleCheat && hitsSprite(blastX, blastY, 0, 256)) {
                actorData[2] = 65536;
                actorData[8] = 1000;
                actorData[12] &= -2;
                vibrateFor(300L);
            }
            for (int targetSlot = 60; targetSlot <= 84; targetSlot += 12) {
                if (hitsSprite(blastX, blastY, targetSlot, 1024)) {
                    // The bit set here is 1 << (slot / 12 - 2), so bits 3, 4 and 5 for slots 60,
                    // 72 and 84. These are the bits loadRoomActors tests, so a hit target stays
                    // gone when its row is loaded again.
                    levelRooms[roomOffset + 15] |= 1 << (targetSlot - 48) / 12 + 2;
                    // Setting bit 4 makes hitsSprite reject this slot from now on, because it
                    // needs flags & 5 to equal exactly 1.
                    actorData[targetSlot + 0] |= 28;
                    actorData[targetSlot + 7] = 50;
                    actorData[targetSlot + 8] = 500;
                    addScore(50);
                }
            }
        }
        
        private static boolean hitsSprite(int x, int y, int actorIndex, int radius)
        {
            // Only slots with bit 1 set and bit 4 clear can be hit. The bounds are strict, so a
            // point exactly radius away misses.
            if ((actorData[actorIndex + 0] & 5) == 1)
            {
                int spriteX = actorData[actorIndex + 4] >> 16 & 65535;
                int spriteY = actorData[actorIndex + 4] & 65535;
                 return
                (x > spriteX - radius) && (x < spriteX + radius) &&
                (y > spriteY - radius) && (y < spriteY + radius);
            }
            return false;
        }
        
        private static void computeActorBounds(int actorIndex, int boundsOffset)
        {
            // Each frame takes three bytes in its sheet, so the frame index from word 2 is scaled
            // by 3. Flag bit 2 flips the drawing.
            computeSpriteBounds(actorData[actorIndex + 1], modeFourAnimations[(actorData[actorIndex + 2] >> 16) & 65535][(actorData[actorIndex + 2] & 65535) * 3], (actorData[actorIndex + 5] >> 16) & 65535, actorData[actorIndex + 5] & 65535, actorData[actorIndex + 6], (actorData[actorIndex + 0] & 2) != 0, boundsOffset);
        }
        
        private static void respawnHero()
        {
            actorData[2] = 3 << 16;
            actorData[0] |= 64;
            modeFourValues[1] = 0;
            modeFourValues[0] = 0;
            // modeFourValues[7] comes from the 1280-tall band that y was in before y is zeroed; e.g. y
            // 2000 gives 2304.
            if ((actorData[4] & 65535) < 1280)
                modeFourValues[7] = 1024;
            else
            if ((actorData[4] & 65535) < 2560)
                modeFourValues[7] = 2304;
            else
                modeFourValues[7] = 3456;
            actorData[4] = actorData[4] & -65536;
        }
        
        private static void addScore(int scoreGain)
        {
            modeFourScore += scoreGain;
            // Each time the score reaches the next 20000 threshold a life is granted, up to 6. One
            // call advances the threshold only once, even if i crosses several.
            if (modeFourScore >= modeFourNextLifeScore)
            {
                modeFourNextLifeScore += 20000;
                if (modeFourLives < 6)
                    modeFourLives++;
            }
        }
        private void updateDynamite()
        {
            // A negative modeFourValues[3] runs a sequence. Each call moves it one step further below
            // -1, and it acts only at -1, -2, -5, -6, -7 and -20. At -20 it is set to 1, so the
            // decrement ends the sequence at 0.
            if (modeFourValues[3] < 0)
            {
                boolean darkRoom = (levelRooms[roomOffset + 15] & 1) != 0;
                switch (modeFourValues[3])
                {
                default:
                    break;
        
                case -20:
                	modeFourValues[3] = 1;
                    actorData[24] = 0;
                    actorData[31] = 0;
                    actorData[25] = 25;
                    actorData[26] = 9 << 16;
                    break;
        
                case -7:
                    wallFillColor = wallEdgeColor = bgColor = -16777216;
                    useCustomWallColors = darkRoom;
                    actorData[24] |= 12;
                    modeFourValues[5]--;
                    break;
        
                case -6:
                    wallFillColor = -11908790;
                    wallEdgeColor = bgColor = -16777216;
                    useCustomWallColors = darkRoom;
                    actorData[26] = 8 << 16 | 1;
                    break;
        
                case -5:
                    wallFillColor = -11908790;
                    wallEdgeColor = -16777216;
                    bgColor = -3750970;
                    useCustomWallColors = darkRoom;
                    actorData[24] |= 12;
                    actorData[26] = 6 << 16;
                    catchUpStepAllowed = false;
                    break;
        
                case -2:
                    wallFillColor = -11908790;
                    wallEdgeColor = bgColor = -16777216;
                    useCustomWallColors = darkRoom;
                    actorData[24] &= -13;
                    actorData[25] = 26;
                    actorData[26] = 8 << 16;
                    break;
        
                case -1:
                    wallFillColor = -11908790;
                    wallEdgeColor = -16777216;
                    bgColor = -3750970;
                    useCustomWallColors = darkRoom;
                    // Mode 1 removes breakable segments near the slot-28 x; the 75 points are
                    // added only when one was removed.
                    boolean wallBroken = clearObstacles((actorData[28] >> 16) & 65535, false, 1);
                    actorData[31] = wallBroken ? 75 : 0;
                    actorData[24] |= 12;
                    if (wallBroken)
                    {
                        levelRooms[roomOffset + 15] |= 2;
                        addScore(75);
                    }
                    checkTargetHits();
                    catchUpStepAllowed = false;
                    vibrateFor(500L);
                    break;
                }
                modeFourValues[3]--;
            }
        }
                private static void updateRoomTimers(long elapsedTime) {
            if ((levelRooms[roomOffset + 15] & 256) != 0) {
                wallMoveTimer = (int) (wallMoveTimer + elapsedTime);
                // The bar moves one 256-unit step every 100 units of l, or at once when 1024
                // requests closing. This timer restarts at 0, while blinkTimer keeps the
                // remainder.
                if (wallMoveTimer >= 100 || (levelRooms[roomOffset + 15] & 1024) != 0) {
                    wallMoveTimer = 0;
                    // 1536 is 512 | 1024. While closing, [1][1] shrinks until it reaches 3072;
                    // while opening, it grows until it reaches [1][2], and then direction bit 512
                    // flips.
                    if ((levelRooms[roomOffset + 15] & 1536) != 0) {
                        wallRuns[1][1] -= 256;
                        wallRuns[1][2] += 256;
                        wallRuns[1][3] -= 256;
                        if (wallRuns[1][1] <= 3072) {
                            if ((levelRooms[roomOffset + 15] & 1024) != 0) {
                                // -1793 clears bits 256, 512 and 1024. Bit 2048 then holds the bar
                                // still until switchRoom re-arms it.
                                levelRooms[roomOffset + 15] &= -1793;
                                levelRooms[roomOffset + 15] |= 2048;
                            } else {
                                levelRooms[roomOffset + 15] ^= 512;
                            }
                        }
                    } else {
                        wallRuns[1][1] += 256;
                        wallRuns[1][2] -= 256;
                        wallRuns[1][3] += 256;
                        if (wallRuns[1][1] >= wallRuns[1][2]) {
                            levelRooms[roomOffset + 15] ^= 512;
                        }
                    }
                }
            }
            if ((levelRooms[roomOffset + 15] & 64) != 0) {
                blinkTimer = (int) (blinkTimer + elapsedTime);
                if (blinkTimer >= 100) {
                    blinkTimer -= 100;
                    levelRooms[roomOffset + 15] ^= 128;
                }
            }
            if ((levelRooms[roomOffset + 15] & 4096) != 0) {
                waterTimer = (int) (waterTimer + elapsedTime);
                if (waterTimer > 100) {
                    waterTimer -= 100;
                    if (++waterFrame > 7) {
                        waterFrame = 0;
                    }
                }
            }
        }

                // Frame offset in 1/6 units of 8-bit fixed point, mirrored when flipped
                private static int computeCoordinate(int animationIndex, int frame, int actorX, int boxWidth, boolean flip) {
            // Example: a frame x offset of 6 adds (6 << 8) / 6 = 256. When flipped, the offset is
            // measured from the right edge of width spriteBounds[1].
            return (actorX - (boxWidth >> 1)) +
                    ((((flip ? spriteBounds[1] - (modeFourAnimations[animationIndex][frame * 3 + 1] + modeFourAnimations[animationIndex][frame * 3 + 2]) - 1 : modeFourAnimations[animationIndex][frame * 3 + 1]) << 8) / 6));
        }

    private void endGame() {
        invincibleCheat = false;
        newBestCheat = false;
        skipToEndingCheat = false;
        resultFlags = 0;
        finalScore = modeFourScore;
        String label;
        // Only a strictly higher score replaces modeFourBestScore. Bit 0 of resultFlags marks a new
        // high score.
        if (finalScore > modeFourBestScore) {
            label = getText(361);
            resultFlags |= 1;
            modeFourBestScore = finalScore;
        } else {
            label = getText(360);
        }
        statusText = new StringBuffer().append(getText(316)).append("\n").append(label).append(" ").append(modeFourBestScore).append("\n")
                .append(getText(353)).append(" ").append(stagesCleared).toString();
        runCommand(1073741828);
    }

    // True when the position keeps a margin of 512 from every segment of the bottom row
    private static boolean isClearOfPlatforms(int position) {
        boolean clear = true;
        for (int segment = 0; segment < 12; segment += 2) {
            if (wallRuns[2][segment] != -1 && position + 512 >= wallRuns[2][segment + 0]
                    && position - 512 <= wallRuns[2][segment + 0] + wallRuns[2][segment + 1]) {
                clear = false;
                break;
            }
        }
        return clear;
    }

    /**
     * Direction 8 gives 512 before the start of the last used bottom segment. Direction 16 gives
     * slot 1 plus 512. Any other direction, or no used segment, gives -1.
     */
    private static int edgePosition(int direction) {
        int position = -1;
        if (direction == 8) {
            for (int segment = 10; segment >= 0; segment -= 2) {
                if (wallRuns[2][segment] != -1) {
                    return wallRuns[2][segment + 0] - 512;
                }
            }
            return position;
        }
        if (direction == 16) {
            position = wallRuns[2][1] + 512;
        }
        return position;
    }

    /**
     * actorData[entity + 2] packs the animation in the high 16 bits and the frame in the low 16.
     * Each frame uses 3 bytes of modeFourAnimations, so a 12-byte animation has 4 frames and wraps
     * from 3 to 0.
     */
    private static void advanceAnimation(int entity, int frameDuration, long elapsed) {
        int animation = actorData[entity + 2] >> 16 & 0xffff;
        int frame = actorData[entity + 2] & 0xffff;
        actorData[entity + 9] += elapsed;
        // At most one frame advances per call, and the excess time is dropped, not carried over.
        if (actorData[entity + 9] > frameDuration) {
            actorData[entity + 9] = 0;
            frame++;
            if (frame >= modeFourAnimations[animation].length / 3) {
                frame = 0;
            }
        }
        actorData[entity + 2] = animation << 16 | frame;
    }

    private static void enterDarkness(int entity) {
        levelRooms[roomOffset + 15] |= 1;
        // 327680 is 5 << 16: animation 5, frame 0.
        actorData[entity + 2] = 327680;
        // -16777216 is opaque black (0xFF000000).
        bgColor = -16777216;
        wallFillColor = -16777216;
        wallEdgeColor = -16777216;
        useCustomWallColors = true;
    }

    /**
     * Draws digitCount digits from most significant down, centered on centerX using digit 0's
     * width. value must be below divisor * 10, e.g. 42 with divisor 10 gives 4 then 2.
     */
    private static void drawDigits(Graphics graphics, int centerX, int y, int value, int divisor, int digitCount) {
        int x = centerX - (GameMidlet.imageTable[GameMidlet.objectTable[loadedObjects[54] + 7]][0].getWidth() * digitCount >> 1);
        for (int i = 0; i < digitCount; i++) {
            int digit = value / divisor;
            Image image = GameMidlet.imageTable[GameMidlet.objectTable[loadedObjects[54] + 7]][digit];
            graphics.drawImage(image, x, y, Graphics.BOTTOM | Graphics.LEFT);
            x += image.getWidth() + 1;
            value -= digit * divisor;
            divisor /= 10;
        }
    }

    private void updateModeFour(long elapsed, int state, long keysHeld, long keysPressed) {
        modeFourState = state;
        switch (state) {
            case 20:
                {
                    // The low 16 bits of levelRooms[13] are the target. Position grows by target *
                    // elapsed / 800, so it arrives in about 800 ms, and charging starts once it
                    // passes half way.
                    actorData[4] += (levelRooms[13] & 0xffff) * elapsed / 800;
                    advanceAnimation(0, 1, elapsed);
                    updateRoomTimers(elapsed);
                    toPixelPosition(actorData, 5, actorData, 4);
                    if ((actorData[4] & 0xffff) >= (levelRooms[13] & 0xffff) >> 1) {
                        modeFourValues[6] += elapsed * 65;
                    }
                    if ((actorData[4] & 0xffff) >= (levelRooms[13] & 0xffff)) {
                        // Clamps to the full levelRooms[13] word, high bits included, so overshoot
                        // does not carry into the next state.
                        actorData[4] = levelRooms[13];
                        enterGameState(21);
                    }
                    break;
                }
            case 21:
                {
                    modeFourValues[6] += elapsed * 65;
                    advanceAnimation(0, 1, elapsed);
                    updateRoomTimers(elapsed);
                    toPixelPosition(actorData, 5, actorData, 4);
                    // 65 per ms fills 65536 in about one second. The value is parked at 66000,
                    // above the maximum, and the bar clamps it when drawn.
                    if (modeFourValues[6] >= 65536) {
                        modeFourValues[6] = 66000;
                        // modeFourValues[8] holds the state to enter once the charge is full.
                        enterGameState(modeFourValues[8]);
                    }
                    break;
                }
            case 22:
                {
                    advanceAnimation(0, 1, elapsed);
                    updateRoomTimers(elapsed);
                    updateTransition(elapsed, 350, 1000, 5000, (keysPressed & 0x130070L) != 0L);
                    if ((keysPressed & 0x100020L) != 0L) {
                        if ((modeFourLevel & 0xff) == 16) {
                            modeFourLevel |= 0x80000000;
                        }
                        modeFourLives = 3;
                        loadLevel();
                        enterGameState(24);
                        break;
                    }
                    if ((keysPressed & 0x20040L) != 0L) {
                        if (levelSelectCheat && (modeFourLevel & 0xff) < levelTable.length - 1) {
                            modeFourLevel++;
                            loadLevel();
                            initLevelObjects();
                            bgColor = -16777216;
                            wallFillColor = 0;
                            wallEdgeColor = 0;
                            useCustomWallColors = false;
                            break;
                        }
                        if ((modeFourLevel & 0xff) < levelTable.length - 4) {
                            modeFourLevel += 4;
                        }
                        break;
                    }
                    if ((keysPressed & 0x10010L) != 0L && (modeFourLevel & 0xff) > 0) {
                        if (levelSelectCheat) {
                            modeFourLevel--;
                            loadLevel();
                            initLevelObjects();
                            bgColor = -16777216;
                            wallFillColor = 0;
                            wallEdgeColor = 0;
                            useCustomWallColors = false;
                            break;
                        }
                        modeFourLevel -= 4;
                    }
                    break;
                }
            case 23:
                advanceAnimation(0, 1, elapsed);
                updateRoomTimers(elapsed);
                if ((actorData[2] & ~0xffff) == 0) {
                    actorData[2] = 131072;
                }
                if (updateTransition(elapsed, 351, 1000, 5000, keysPressed != 0L)) {
                    enterGameState(24);
                }
                break;
            case 24:
                if (hasHeroEntered() && (actorData[0] & 0x20) == 0) {
                    dialogAnim[2] = 0;
                    dialogAnim[3] = 0;
                }
                updateRoomTimers(elapsed);
                updateModeFourPlay(elapsed, keysHeld, keysPressed);
                break;
            case 25:
                updateRoomTimers(elapsed);
                // Remaining charge and dynamite sticks are counted into the score one step at a time
                if (modeFourValues[6] > 0) {
                    // Charge drains by 819 every 25 ms, so a full 65536 takes about 80 steps,
                    // roughly two seconds. Each step adds 20 * (level index + 1), e.g. 60 on index
                    // 2.
                    modeFourValues[3] += elapsed;
                    if (modeFourValues[3] > 25) {
                        modeFourValues[6] -= 819;
                        addScore(20 * ((modeFourLevel & 0xff) + 1));
                        modeFourValues[3] = 0;
                    }
                    break;
                }
                // Dynamite sticks are counted only after the charge reaches zero, 50 points each, one
                // every 200 ms.
                if (modeFourValues[5] > 0) {
                    modeFourValues[3] += elapsed;
                    if (modeFourValues[3] > 200) {
                        modeFourValues[5]--;
                        addScore(50);
                        modeFourValues[3] = 0;
                    }
                    break;
                }
                // Every twentieth cleared stage goes to the ending instead of the next level. The
                // check also passes when stagesCleared is 0.
                if (stagesCleared % 20 == 0) {
                    modeFourValues[3] = 0;
                    modeFourValues[4] = 0;
                    enterGameState(26);
                    break;
                }
                if ((modeFourLevel & 0x80000000) != 0) {
                    // Bit 31 is kept and the low bits become 12 plus GameMidlet.nextRandom(8), so the
                    // level is picked at random from index 12 upward.
                    modeFourLevel = 0x80000000 | 12 + GameMidlet.nextRandom(8);
                } else {
                    modeFourLevel++;
                    if (modeFourLevel >= 19) {
                        // 0x80000000 | 19: after level index 18 play moves to index 19 with bit 31
                        // set, so every later clear takes the random branch above.
                        modeFourLevel = -2147483629;
                    }
                }
                initLevel();
                enterGameState(20);
                break;
            case 26:
                // The message screen is only updated after the sequence finishes, so its timing
                // starts then.
                if (runEndingSequence(elapsed) && updateTransition(elapsed, 359, 10000, 5000, (keysPressed & 0x100020L) != 0L)) {
                    noiseTile = null;
                    modeFourLevel = 0x80000000 | 12 + GameMidlet.nextRandom(8);
                    initLevel();
                    enterGameState(20);
                    fullRepaint = true;
                }
                break;
            default:
                break;
        }
        // These flags are checked after every update whatever the state. endGame clears
        // newBestCheat, so the forced result fires once.
        if (skipToEndingCheat) {
            modeFourValues[3] = 0;
            modeFourValues[4] = 0;
            enterGameState(26);
            skipToEndingCheat = false;
        }
        if (newBestCheat) {
            // One point above modeFourBestScore makes endGame take the new-high-score branch.
            modeFourScore = modeFourBestScore + 1;
            endGame();
        }
    }

    private void drawPlayfield(Graphics graphics, int state) {
        boolean dark = (levelRooms[roomOffset + 15] & 1) != 0;
        graphics.setColor(-16777216);
        graphics.setClip(0, 0, 240, 299);
        graphics.fillRect(0, 97, 240, 126);
        int rowY = 100;
        graphics.setColor(bgColor);
        graphics.fillRect(0, 100, 240, 120);
        if ((levelRooms[roomOffset + 15] & 0x1000) != 0) {
            // Four palettes, chosen by the low two bits of modeFourLevel.
            graphics.setColor(palettes[modeFourLevel & 3][5]);
            graphics.fillRect(0, 215, 240, 5);
        }
        boolean middleOverride = (levelRooms[roomOffset + 15] & 0x40) != 0;
        int row = 0;
        while (row < 3) {
            boolean custom = row == 1 && middleOverride ? false : useCustomWallColors;
            int edge = wallEdgeColor;
            int fill = wallFillColor;
            // With flag 0x40 the middle row ignores useCustomWallColors. It uses palette entries 4
            // and 3 if 0x80 is also set, else the normal row colours.
            if (row == 1 && (levelRooms[roomOffset + 15] & 0x40) != 0 && (custom = (levelRooms[roomOffset + 15] & 0x80) != 0)) {
                fill = palettes[modeFourLevel & 3][4];
                edge = palettes[modeFourLevel & 3][3];
            }
            if (!custom) {
                fill = palettes[modeFourLevel & 3][0 + row];
                edge = palettes[modeFourLevel & 3][3];
            }
            for (int segment = 0; segment < 12; segment += 2) {
                if (wallRuns[row][segment] != -1) {
                    // Platform coordinates carry 8 fractional bits, so a start of 0x0A00 is unit
                    // 10, drawn at 60 px.
                    int x = (wallRuns[row][segment] >> 8) * 6;
                    int width = (wallRuns[row][segment + 1] >> 8) * 6;
                    graphics.setColor(fill);
                    graphics.fillRect(x, rowY, width, 40);
                    graphics.setColor(edge);
                    // Rows are 40 px high from y = 100. The top row gets only a bottom edge, the
                    // bottom row only a top edge, and the middle row both.
                    if (row == 0 || row == 1) {
                        graphics.drawLine(x, rowY + 40 - 1, x + width - 1, rowY + 40 - 1);
                    }
                    if (row == 1 || row == 2) {
                        graphics.drawLine(x, rowY, x + width - 1, rowY);
                    }
                }
            }
            row++;
            rowY += 40;
        }
        drawSprite(graphics, 46, 0, 120, 48, Graphics.VCENTER | Graphics.HCENTER, false);
        drawSprite(graphics, 45, 0, 120, 278, Graphics.VCENTER | Graphics.HCENTER, false);
        // The dark variant is sprite 28, otherwise 29 to 32 by palette. The top strip uses the
        // same index plus 5.
        int groundSprite = dark ? 28 : (modeFourLevel & 3) + 29;
        for (int offset = 0; offset < 120; offset += 64) {
            if ((levelRooms[roomOffset + 15] & 0x1000) == 0) {
                drawSprite(graphics, groundSprite, 0, 120 + offset, 220, Graphics.TOP | Graphics.LEFT, false);
                drawSprite(graphics, groundSprite, 0, 56 - offset, 220, Graphics.TOP | Graphics.LEFT, false);
            }
            drawSprite(graphics, groundSprite + 5, 0, 120 + offset, 97, Graphics.TOP | Graphics.LEFT, false);
            drawSprite(graphics, groundSprite + 5, 0, 56 - offset, 97, Graphics.TOP | Graphics.LEFT, false);
        }
        graphics.setColor(-16777216);
        paintWallGaps(graphics, 0, 97);
        if ((levelRooms[roomOffset + 15] & 0x1000) == 0) {
            paintWallGaps(graphics, 2, 220);
        } else {
            graphics.setColor(palettes[modeFourLevel & 3][5]);
            graphics.fillRect(0, 220, 240, 3);
            // Scrolling ground, mirrored on both halves of the screen
            for (int offset = -8 * waterFrame; offset < 120; offset += 64) {
                graphics.setClip(120, 0, 120, 299);
                drawSprite(graphics, groundSprite, 0, 120 + offset, 220, Graphics.TOP | Graphics.LEFT, false);
                graphics.setClip(0, 0, 120, 299);
                drawSprite(graphics, groundSprite, 0, 56 - offset, 220, Graphics.TOP | Graphics.LEFT, false);
            }
        }
        graphics.setClip(0, 100, 240, 299);
        graphics.setColor(-9474193);
        graphics.fillRect(0, 223, 240, 51);
        Image lifeIcon = GameMidlet.imageTable[GameMidlet.objectTable[loadedObjects[78] + 7]][0];
        // A lives value of -1 is drawn as no icons.
        int lifeCount = modeFourLives != -1 ? modeFourLives : 0;
        for (int i = 0; i < lifeCount; i++) {
            graphics.drawImage(lifeIcon, 167 - i * 16, 232, Graphics.TOP | Graphics.RIGHT);
        }
        Image dynamiteIcon = GameMidlet.imageTable[GameMidlet.objectTable[loadedObjects[76] + 7]][0];
        for (int i = 0; i < modeFourValues[5]; i++) {
            graphics.drawImage(dynamiteIcon, 167 - i * 16, 247, Graphics.TOP | Graphics.RIGHT);
        }
        Image blinkStrip = GameMidlet.imageTable[GameMidlet.objectTable[loadedObjects[80] + 7]][0];
        // The strip holds five frames stacked vertically. The clip shows one fifth of it and the
        // image is shifted up by languageIndex fifths.
        graphics.setClip(74 - blinkStrip.getWidth(), 225, blinkStrip.getWidth() + 1, blinkStrip.getHeight() / 5);
        graphics.drawImage(blinkStrip, 74, 225 - blinkStrip.getHeight() * languageIndex / 5, Graphics.TOP | Graphics.RIGHT);
        graphics.setClip(0, 0, 240, 299);
        graphics.setColor(-5826022);
        graphics.fillRect(77, 225, 120, 5);
        graphics.setColor(invincibleCheat ? -16744448 : -1513398);
        int charge = modeFourValues[6];
        int maxCharge = 65536;
        // The clamp keeps the parked value 66000 inside the 120 px bar. Half charge, 32768, gives
        // 60 px.
        graphics.fillRect(77, 225, (charge < maxCharge ? charge : maxCharge) * 120 >> 16, 5);
        // Before play starts the level number is shown, with a sprite replacing it from index 16
        // up. During play the score is shown.
        if (state < 24) {
            if ((modeFourLevel & 0xff) >= 16) {
                if (languageIndex == 3) {
                    drawSprite(graphics, 43, 0, 167, 260, Graphics.TOP | Graphics.RIGHT, false);
                } else {
                    drawSprite(graphics, 42, 0, 167, 260, Graphics.TOP | Graphics.RIGHT, false);
                }
                Image marker = GameMidlet.imageTable[GameMidlet.objectTable[loadedObjects[82] + 7]][0];
                graphics.setClip(116 - marker.getWidth(), 260, marker.getWidth(), marker.getHeight() / 5);
                graphics.drawImage(marker, 116, 260 - marker.getHeight() * languageIndex / 5, Graphics.TOP | Graphics.RIGHT);
                graphics.setClip(0, 0, 240, 299);
            } else {
                int numberLeft = drawNumber(graphics, 1, 167, 260, (modeFourLevel & 0xff) + 1, -9474193);
                Image marker = GameMidlet.imageTable[GameMidlet.objectTable[loadedObjects[82] + 7]][0];
                graphics.setClip(numberLeft - marker.getWidth(), 260, marker.getWidth(), marker.getHeight() / 5);
                graphics.drawImage(marker, numberLeft, 260 - marker.getHeight() * languageIndex / 5, Graphics.TOP | Graphics.RIGHT);
                graphics.setClip(0, 0, 240, 299);
            }
        } else {
            drawNumber(graphics, 0, 167, 260, modeFourScore, -9474193);
        }
        graphics.setClip(0, 100, 240, 120);
        // Each entity takes 12 ints. Bit 0 of word 0 means visible, bit 1 flipped, and bits 0x2004
        // suppress the sprite.
        for (int entity = 0; entity < actorData.length; entity += 12) {
            if ((actorData[entity + 0] & 1) != 0) {
                int animation = actorData[entity + 2] >> 16 & 0xffff;
                int frame = actorData[entity + 2] & 0xffff;
                int x = actorData[entity + 5] >> 16 & 0xffff;
                int y = (actorData[entity + 5] & 0xffff) + 100;
                int sprite = actorData[entity + 1];
                boolean flip = (actorData[entity + 0] & 2) != 0;
                if ((actorData[entity + 0] & 0x2004) == 0) {
                    if (sprite == 16) {
                        if (modeFourVariant) {
                            if (dark) {
                                sprite = 24;
                            } else {
                                sprite = 22;
                            }
                        } else if (dark) {
                            sprite++;
                        }
                        // The position is advanced only to place an 18x8 clip, then restored, so
                        // drawing does not move the entity.
                        int savedPosition = actorData[entity + 5];
                        toPixelPosition(actorData, entity + 5, actorData, entity + 3);
                        graphics.setClip(actorData[entity + 5] >> 16 & 0xffff, (actorData[entity + 5] & 0xffff) + 100, 18, 8);
                        drawSprite(graphics, sprite, modeFourAnimations[animation][frame * 3], x, y, actorData[entity + 6], flip);
                        graphics.setClip(0, 100, 240, 120);
                        actorData[entity + 5] = savedPosition;
                    } else if (sprite >= 0) {
                        if (sprite >= 10 && sprite <= 16) {
                            if (modeFourVariant) {
                                if (dark) {
                                    sprite = 24;
                                } else if (sprite == 10) {
                                    sprite = 20;
                                } else if (sprite == 12) {
                                    sprite = 21;
                                } else if (sprite == 14) {
                                    sprite = 23;
                                }
                            } else if (dark) {
                                sprite++;
                            }
                        }
                        // Flag 0x80 trims the clip by 5 px so the sprite's lower edge hides behind
                        // the ground line.
                        if (sprite == 8 && (actorData[entity + 0] & 0x80) != 0) {
                            graphics.setClip(0, 100, 240, 115);
                        }
                        drawSprite(graphics, sprite, modeFourAnimations[animation][frame * 3], x, y, actorData[entity + 6], flip);
                        if (sprite == 8 && (actorData[entity + 0] & 0x80) != 0) {
                            graphics.setClip(0, 100, 240, 120);
                        }
                    } else if (sprite == -2) {
                        // Same scale as the platforms: 8 fractional bits, 6 px per unit.
                        int length = modeFourValues[2] * 6 >> 8;
                        if (length > 0) {
                            graphics.setColor(-3651512);
                            graphics.drawLine(x, y, x + length, y);
                        }
                    } else if (sprite == -3) {
                        graphics.setColor(-1053878);
                        graphics.fillRect(x - 6, 214, 12, 2);
                    }
                }
                // Two digits only, so values above 99 are not representable.
                if ((actorData[entity + 0] & 8) != 0 && actorData[entity + 7] != 0) {
                    drawDigits(graphics, x, y, actorData[entity + 7], 10, 2);
                }
            }
        }
        if ((actorData[0] & 0x20) != 0) {
            drawSprite(graphics, 2 + languageIndex, 0, 120, 160, Graphics.VCENTER | Graphics.HCENTER, false);
        }
        if (state == 26) {
            paintEnding(graphics);
        }
        if (dialogAnim[2] != 0) {
            drawDialog(graphics, 7, 0, palettes[modeFourLevel & 3][1], palettes[modeFourLevel & 3][3]);
        }
    }

    // Steps the ending sequence; returns true once its last step has finished
    private boolean runEndingSequence(long elapsed) {
        boolean finished = false;
        modeFourValues[3] += elapsed;
        switch (modeFourValues[4]) {
            case 0:
                modeFourValues[4]++;
                modeFourValues[3] = 0;
                wrapText(getText(356), 1, 190);
                return finished;
            case 1:
                {
                    levelRooms[roomOffset + 15] |= 1;
                    bgColor = -16777216;
                    wallFillColor = -11908790;
                    wallEdgeColor = -16777216;
                    useCustomWallColors = true;
                    modeFourValues[4]++;
                    modeFourValues[3] = 0;
                    break;
                }
            case 2:
                if (modeFourValues[3] > 1000) {
                    modeFourValues[4]++;
                    modeFourValues[3] = 0;
                    modeFourValues[9] = 0;
                    modeFourValues[2] = 1;
                    modeFourValues[7] = 0;
                }
                return finished;
            case 3:
                {
                    modeFourValues[9] += elapsed;
                    if (modeFourValues[3] > 800 && modeFourValues[9] > 100) {
                        modeFourValues[9] = 0;
                        if (++modeFourValues[2] == 4) {
                            modeFourValues[2] = 1;
                        }
                        if (modeFourValues[2] == 2 && GameMidlet.nextRandom(16) < 4) {
                            modeFourValues[2] = 1;
                        }
                        if (GameMidlet.nextRandom(16) < 2) {
                            modeFourValues[2] = 0;
                        }
                        if (modeFourValues[7] == 1) {
                            modeFourValues[7] = 0;
                        } else if (GameMidlet.nextRandom(16) < 2) {
                            modeFourValues[7] = 1;
                        }
                    }
                    // The step lasts 1000 + 800 per line of textLines[1] + 1000 ms, e.g. 4400 ms
                    // for three lines.
                    if (modeFourValues[3] >= 1000 + 800 * textLines[1].length + 1000) {
                        modeFourValues[3] = 0;
                        modeFourValues[2] = 1;
                        modeFourValues[7] = 2;
                        modeFourValues[4]++;
                    }
                    return finished;
                }
            case 4:
                {
                    modeFourValues[9] += elapsed;
                    if (modeFourValues[9] > 100) {
                        modeFourValues[9] = 0;
                        if (++modeFourValues[2] == 4) {
                            modeFourValues[2] = 1;
                        }
                        if (modeFourValues[7] == 3) {
                            modeFourValues[7] = 2;
                        } else if (GameMidlet.nextRandom(16) < 2) {
                            modeFourValues[7] = 3;
                        }
                    }
                    if (modeFourValues[3] > 1200) {
                        modeFourValues[3] = 0;
                        modeFourValues[4]++;
                        modeFourValues[2] = 2;
                    }
                    return finished;
                }
            case 5:
                {
                    modeFourValues[9] += elapsed;
                    if (modeFourValues[3] > 800 && modeFourValues[9] > 100) {
                        modeFourValues[9] = 0;
                        if (++modeFourValues[2] == 9) {
                            modeFourValues[4]++;
                            modeFourValues[3] = 0;
                            modeFourValues[2] = 0;
                            return finished;
                        }
                    }
                    return finished;
                }
            case 6:
                {
                    modeFourValues[9] += elapsed;
                    if (modeFourValues[3] > 1000 && modeFourValues[9] > 100) {
                        if (modeFourValues[2] < 5) {
                            modeFourValues[9] = 0;
                            modeFourValues[2]++;
                            break;
                        }
                        // Once modeFourValues[2] reaches 5 this stays true on later calls after
                        // 1000 ms, so the caller can keep polling.
                        finished = true;
                    }
                    break;
                }
            default:
                return finished;
        }
        makeNoiseTile();
        return finished;
    }

   private void updateModeTwo(long elapsed, int state, long keysHeld, long keysPressed) {
      modeTwoState = state;
      // Switch on the game state
      switch (state) {
         case 10:
            if (sectionRow < 5 && leadInPending) {
               scrollSpeed = 960;

               for (idx = 0; idx < 42; idx += 7) {
                  riverBands[idx + 2] += scrollSpeed;
               }

               // A negative cutSceneStep leaves crashTimer at -1, which the countdown in state
               // 11 never decrements.
               crashTimer = cutSceneStep >= 0 ? 0 : -1;
               if (riverBands[nextRecycleBand + 2] >= 40960) {
                  this.buildBand(nextRecycleBand);
                  lastRecycledBand = nextRecycleBand;
                  if ((nextRecycleBand += 7) >= 42) {
                     nextRecycleBand = 0;
                  }
               }
            } else {
               scrollSpeed = 640;
               crashTimer = 0;
               // Makes state 11 play transition 351 before gameplay.
               modeTwoReadyMessagePending = true;
               leadInPending = false;
               this.enterGameState(11);
            }
            break;
         case 11:
            if (skipToEndingCheat) {
               cutSceneStep = 0;
               bridgeCount = 19;
               skipToEndingCheat = false;
            }

            if (modeTwoReadyMessagePending) {
               // Returns every tick until the transition reports done. The last argument is true
               // while any key is held.
               if (!this.updateTransition(elapsed, 351, 1000, 5000, keysHeld != 0L)) {
                  return;
               }

               modeTwoReadyMessagePending = false;
            }

            playerTilt = 0;
            // This is decremented before the playerCrashed check, so an alarm of 18 lasts exactly 18
            // ticks.
            if (crashTimer > 0) {
               --crashTimer;
            }

            int objX;
            int objY;
            int recordFlags;
            int counter;
            if (invincibleCheat) {
               if (playerCrashed && crashTimer == 0) {
                  playerCrashed = false;
               }
            } else if (playerCrashed) {
               if (crashedRecord != -1) {
                  // Decrements only the counter byte of the highlighted record. "idx - 1 << 8"
                  // shifts the decremented value, because minus binds tighter than shift.
                  idx = (riverBands[crashedRecord + 0] & 0xff00) >> 8;
                  riverBands[crashedRecord + 0] &= ~0xff00;
                  riverBands[crashedRecord + 0] |= idx - 1 << 8;
               }

               if (crashTimer == 0) {
                  if (modeTwoLives > 0) {
                     this.enterGameState(13);
                     return;
                  }

                  this.enterGameState(12);
               }

               return;
            }

            if ((keysHeld & 262148L) != 0L) {
               speedBurst = 20;
            } else if ((keysHeld & 524544L) != 0L) {
               speedBurst = -20;
            }

            if ((keysHeld & 65552L) != 0L) {
               playerTilt = -1;
               playerWorldX -= 128;
            }

            if ((keysHeld & 131136L) != 0L) {
               playerTilt = 1;
               playerWorldX += 128;
            }

            if ((keysHeld & 1048608L) != 0L) {
               fireRequested = true;
            }

            // When fuelLevel runs out, it refills to 819 and opens an 18-tick alarm with
            // playerCrashed set.
            --fuelLevel;
            if (fuelLevel < 0) {
               fuelLevel = 819;
               crashTimer = 18;
               playerCrashed = true;
            }

            // missileWorldY below -16 means idle. A request starts a flight at playerWorldY and is
            // ignored while a flight is running.
            if (fireRequested) {
               if (missileWorldY < -16) {
                  missileWorldY = playerWorldY;
               }

               fireRequested = false;
            }

            // Example: from 144 the flight reaches -16 in 10 ticks, and one more tick makes it
            // idle at -32.
            if (missileWorldY >= -16) {
               missileWorldY -= 16;
            }

            // The loop counter is the static idx, so nothing called inside this loop may reassign
            // it. Offset 0 of each record holds flags: a kind in bits 0 to 2, marker bits 3, 4 and
            // 5, and a counter in bits 8 to 15. Offsets 5 and 6 are read as objX and objY.
            for (idx = 0; idx < 42; idx += 7) {
               objX = riverBands[idx + 5];
               recordFlags = riverBands[idx + 0];
               if ((recordFlags & 15) <= 2) {
                  if ((recordFlags & 0xff00) == 0 && crashTimer == 0) {
                     objY = riverBands[idx + 6];
                     if (this.bandHasIsland(idx)) {
                        if (riverBands[idx + 3] < riverBands[idx + 4]
                                || riverBands[idx + 3] == 16 && riverBands[idx + 4] != 16
                                && (riverBands[idx + 0] & 128) == 0) {
                           objY += kindSizes[((recordFlags & 7) << 1) + 1];
                        }
                     } else if (riverBands[idx + 3] > riverBands[idx + 4]) {
                        objY += kindSizes[((recordFlags & 7) << 1) + 1];
                     }

                     // Bit 4 picks the sign of the 128 step on offset 1. The probe sits on the
                     // leading edge: objX when going negative, objX plus the kind's kindSizes
                     // entry when going positive. A hit swaps bits 4 and 5 and reverses the step.
                     if ((recordFlags & 16) != 0) {
                        if (!this.isOverLand(objX, objY, idx)) {
                           riverBands[idx + 1] -= 128;
                        } else {
                           riverBands[idx + 0] |= 32;
                           riverBands[idx + 0] &= -17;
                           riverBands[idx + 1] += 128;
                        }
                     } else if (this.isOverLand(objX + kindSizes[(recordFlags & 7) << 1], objY, idx)) {
                        riverBands[idx + 0] |= 16;
                        riverBands[idx + 0] &= -33;
                        riverBands[idx + 1] -= 128;
                     } else {
                        riverBands[idx + 1] += 128;
                     }
                  } else if ((recordFlags & 0xff00) <= 39936) {
                     counter = (recordFlags & 0xff00) >> 8;
                     riverBands[idx + 0] &= ~0xff00;
                     riverBands[idx + 0] |= counter - 1 << 8;
                  }
               } else if ((recordFlags & 15) == 3) {
                  if ((recordFlags & 16) != 0) {
                     // kindSizes[6] is the first entry of kind 3 (3 << 1). Once objX passes minus
                     // that extent, offset 1 jumps to 8200.
                     if (objX < -kindSizes[6]) {
                        riverBands[idx + 1] = 8200;
                     } else {
                        riverBands[idx + 1] -= 256;
                     }
                  } else if (objX > 240) {
                     riverBands[idx + 1] = -256;
                  } else {
                     riverBands[idx + 1] += 256;
                  }
               } else if ((recordFlags & 8) != 0 && (recordFlags & 0xff00) != 0) {
                  counter = (recordFlags & 0xff00) >> 8;
                  riverBands[idx + 0] &= ~0xff00;
                  riverBands[idx + 0] |= counter - 1 << 8;
               }

               riverBands[idx + 2] += scrollSpeed;
            }

            // nextRecycleBand walks the six records as a ring, stepping 7 and wrapping 35 to 0. At
            // most one record whose offset 2 reaches 40960 is handed to buildBand per tick.
            if (riverBands[nextRecycleBand + 2] >= 40960) {
               this.buildBand(nextRecycleBand);
               lastRecycledBand = nextRecycleBand;
               if ((nextRecycleBand += 7) >= 42) {
                  nextRecycleBand = 0;
               }
            }

            computeScreenPositions();
            if (missileWorldY >= -16) {
               for (idx = 0; idx < 42; idx += 7) {
                  objY = riverBands[idx + 6];
                  // Only records with bit 3 clear can score. This tests overlap between the
                  // record's kindSizes extents and the box from missileX - 1 to missileX + 2
                  // and missileY to missileY + 18.
                  if ((riverBands[idx + 0] & 8) == 0 && objY < missileY + 18
                          && objY + kindSizes[((riverBands[idx + 0] & 7) << 1) + 1] > missileY
                          && riverBands[idx + 5] < missileX + 2 + 1
                          && riverBands[idx + 5] + kindSizes[(riverBands[idx + 0] & 7) << 1]
                          > missileX - 1) {
                     // Scoring sets bit 3 so the record cannot score twice. It loads counter 18
                     // (4608 is 0x1200) and ends the flight by setting missileWorldY to -128.
                     modeTwoScore += pointsPerKind[riverBands[idx + 0] & 7];
                     riverBands[idx + 0] |= 8;
                     riverBands[idx + 0] &= ~0xff00;
                     riverBands[idx + 0] |= 4608;
                     missileWorldY = -128;
                     // Grants at most one extra life per hit, even if modeTwoScore jumps past several
                     // 10000 thresholds.
                     if (modeTwoScore > modeTwoNextLifeScore) {
                        modeTwoNextLifeScore += 10000;
                        ++modeTwoLives;
                     }
                  }

                  // Runs for every record, scored or not, and ends the flight without adding
                  // score.
                  if (objY < missileY + 18 && objY + 37 > missileY && this.isOverLand(missileX, missileY, idx)) {
                     missileWorldY = -128;
                  }
               }
            }

            this.checkPlaneCollisions();
            // speedBurst is a ±20-tick burst that pushes scrollSpeed toward 1280 or 320 in steps of 80,
            // then eases it back to 640. Every bound is a multiple of 80, so 640 is hit exactly;
            // going from 640 to 1280 takes 8 ticks.
            if (speedBurst > 0) {
               --speedBurst;
               if (scrollSpeed < 1280) {
                  scrollSpeed += 80;
               }
            } else if (speedBurst < 0) {
               ++speedBurst;
               if (scrollSpeed > 320) {
                  scrollSpeed -= 80;
               }
            } else if (scrollSpeed < 640) {
               scrollSpeed += 80;
            } else if (scrollSpeed > 640) {
               scrollSpeed -= 80;
            }
            break;
         case 12:
            if (this.updateTransition(elapsed, 352, 1000, 5000,
                    keysPressed != 0L && (keysPressed & 16384L) == 0L && (keysPressed & 32768L) == 0L)) {
               if (newBestCheat) {
                  // Forces modeTwoScore above modeTwoBestScore, so showModeTwoResult records a new
                  // best.
                  modeTwoScore = modeTwoBestScore + 1;
               }

               this.showModeTwoResult();
            }
            break;
         case 13:
            this.restoreCheckpoint();
            crashTimer = -1;
            this.enterGameState(10);
            return;
         case 14:
            switch (cutSceneStep) {
               case 0:
                  if (missileWorldY >= -16) {
                     missileWorldY -= 16;
                     // Example: missileWorldY 32 gives 58 + 1184/32 = 95. -16 gives 58 - 592/32 = 40,
                     // since the division truncates toward zero.
                     missileY = 58 + missileWorldY * 37 / 32;
                  }

                  ++cutSceneTimer;

                  for (idx = 0; idx < 42; idx += 7) {
                     riverBands[idx + 2] += 640;
                  }

                  if (riverBands[nextRecycleBand + 2] >= 40960) {
                     this.buildBand(nextRecycleBand);
                     lastRecycledBand = nextRecycleBand;
                     if ((nextRecycleBand += 7) >= 42) {
                        nextRecycleBand = 0;
                     }
                  }

                  decayFuel();
                  if (cutSceneTimer > 58) {
                     cutSceneTimer = 0;
                     cutSceneStep = 1;
                  }
                  break;
               case 1:
                  decayFuel();
                  if (playerX < 113) {
                     playerWorldX += 64;
                  } else if (playerX > 113) {
                     playerWorldX -= 64;
                  }

                  if (cutSceneTimer <= 72) {
                     ++cutSceneTimer;
                  }

                  if (playerWorldY > 73) {
                     --playerWorldY;
                  }

                  // Both the 72-tick wait and the shrinking of playerWorldY to 73 must finish.
                  if (cutSceneTimer > 72 && playerWorldY <= 73) {
                     cutSceneTimer = 0;
                     cutSceneStep = 2;
                  }
                  break;
               case 2:
                  // Accumulates elapsed rather than ticks, so this step's length follows frame
                  // time.
                  cutSceneTimer = (int)(cutSceneTimer + elapsed);
                  if (cutSceneTimer > 500) {
                     cutSceneTimer = 0;
                     cutSceneStep = 3;
                  }
                  break;
               case 3:
                  ++cutSceneTimer;
                  if (cutSceneTimer % 2 == 0) {
                     idx = GameMidlet.nextRandom(64);
                     cutSceneSpriteFrame = 0;
                     if (idx > 60) {
                        cutSceneSpriteFrame = 2;
                     } else if (idx > 40) {
                        cutSceneSpriteFrame = 1;
                     }
                  }

                  // Example: 5 lines with lineHeight 10 flicker until tick 240. The step ends at
                  // 270, or earlier while keys in the mask are held.
                  if (cutSceneTimer > (textLines[1].length + 3) * lineHeight * 3) {
                     cutSceneSpriteFrame = 0;
                  }

                  if (cutSceneTimer <= (textLines[1].length + 3 + 1) * lineHeight * 3 && (keysHeld & 1048608L) == 0L) {
                     break;
                  }

                  cutSceneTimer = 0;
                  cutSceneStep = 4;
                  return;
               case 4:
                  ++cutSceneTimer;
                  if (cutSceneTimer >= 56) {
                     checkpointFuel = 819;
                     fuelLevel = 819;
                     cutSceneTimer = 0;
                     cutSceneStep = 5;
                     return;
                  }
                  break;
               case 5:
                  cutSceneTimer = (int)(cutSceneTimer + elapsed);
                  if (cutSceneTimer > 500) {
                     cutSceneTimer = 0;
                     cutSceneStep = 6;
                  }
                  break;
               case 6:
                  ++cutSceneTimer;
                  if (playerWorldY > 32) {
                     --playerWorldY;
                  }

                  if (cutSceneTimer >= 128) {
                     cutSceneStep = 7;
                     cutSceneTimer = 0;
                  }
                  break;
               case 7:
                  nextRecycleBand = 0;
                  lastRecycledBand = 35;

                  for (idx = 0; idx < 42; idx += 7) {
                     // The strict > keeps the first of equal records. nextRecycleBand ends on the
                     // largest offset 2; lastRecycledBand holds the previous leader, or 35 if
                     // record 0 leads.
                     if (riverBands[idx + 2] > riverBands[nextRecycleBand + 2]) {
                        lastRecycledBand = nextRecycleBand;
                        nextRecycleBand = idx;
                     }
                  }

                  cutSceneStep = -1;
                  cutSceneTimer = 0;
                  // The default step scrolls at 960 until sectionRow reaches 5. This method never
                  // increments it.
                  sectionRow = -8;
                  speedBurst = 0;
                  rollNewWidth = true;
                  return;
               default:
                  if (playerWorldY < 144) {
                     ++playerWorldY;
                  }

                  if (sectionRow < 5) {
                     scrollSpeed = 960;

                     for (idx = 0; idx < 42; idx += 7) {
                        riverBands[idx + 2] += scrollSpeed;
                     }

                     crashTimer = 0;
                     if (riverBands[nextRecycleBand + 2] >= 40960) {
                        this.buildBand(nextRecycleBand);
                        lastRecycledBand = nextRecycleBand;
                        if ((nextRecycleBand += 7) >= 42) {
                           nextRecycleBand = 0;
                        }
                     }
                     break;
                  }

                  scrollSpeed = 640;
                  leadInPending = false;
                  cutSceneStep = -1;
                  // Enters state 11 without setting modeTwoReadyMessagePending.
                  this.enterGameState(11);
                  return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Clears the session flags. Bit 0 of resultFlags marks a new best, and modeTwoBestScore only ever
    * rises.
    */
   private void showModeTwoResult() {
      invincibleCheat = false;
      newBestCheat = false;
      skipToEndingCheat = false;
      resultFlags = 0;
      String resultLabel;
      if (modeTwoScore > modeTwoBestScore) {
         resultLabel = this.getText(361);
         resultFlags = (byte)(resultFlags | 1);
         modeTwoBestScore = modeTwoScore;
      } else {
         resultLabel = this.getText(360);
      }

      finalScore = modeTwoScore;
      statusText = this.getText(315) + "\n" + resultLabel + " " + modeTwoBestScore + "\n" + this.getText(355) + " "
              + resultBridgeCount;
      this.runCommand(1073741828);
   }

    private static void configureScreen()
    {
        int flags = screenFlags[modeOneScreen] & 0x3f9c0;
        int index = -1;
        // Record 1 defaults. 589824 = 9<<16, animation 9 frame 0. Likewise 458752 = 7<<16 and
        // 524288 = 8<<16.
        modeOneActors[12] = 36;
        modeOneActors[13] = 0;
        modeOneActors[10] = -988965470;
        modeOneActors[9] = 589824;
        // Only a single bit of the mask matches a case, with 64, 128 and 256 sharing one. Any
        // other combination falls to default and hides record 1.
        switch (flags)
        {
            case 16384:
                modeOneActors[8] = 1;
                modeOneActors[9] = 458752;
                // index becomes the first treasureScreens entry that reaches modeOneScreen.
                for (index = 0; index < 32; ++index)
                {
                    if (treasureScreens[index] >= modeOneScreen)
                        break;
                }
                break;
            case 32768:
                modeOneActors[8] = 2;
                modeOneActors[9] = 458752;
                for (index = 0; index < 32; ++index)
                {
                    if (treasureScreens[index] >= modeOneScreen)
                        break;
                }
                break;
            case 65536:
                modeOneActors[8] = 3;
                for (index = 0; index < 32; ++index)
                {
                    if (treasureScreens[index] >= modeOneScreen)
                        break;
                }
                break;
            case 131072:
                modeOneActors[8] = 4;
                for (index = 0; index < 32; ++index)
                {
                    if (treasureScreens[index] >= modeOneScreen)
                        break;
                }
                break;
            case 4096:
                modeOneActors[8] = 5;
                break;
            case 2048:
                modeOneActors[9] = 524288;
                modeOneActors[12] = 33;
                modeOneActors[10] = -2147447902;
                modeOneActors[8] = 6;
                break;
            case 128:
            case 256:
            case 64:
                // logSpacing sets the spacing of the extra sprite-7 copies in paintScene. Bit 1024
                // roughly doubles both values.
                logSpacing = 25;
                balance = 6862;
                modeOneActors[8] = 7;
                if ((screenFlags[modeOneScreen] & 512) == 0)
                    modeOneActors[9] = 458752;
                if ((screenFlags[modeOneScreen] & 1024) != 0)
                {
                    logSpacing = 50;
                    balance = 13725;
                    break;
                }
                break;
            case 8192:
                modeOneActors[8] = 8;
                break;
            default:
                modeOneActors[7] = 0;
                index = -2;
                break;
        }
        // index -1 (no lookup) always shows record 1 and -2 always hides it. A looked-up index
        // shows it only if that bit of treasuresLeftMask is set.
        if (index != -1 && (index <= -1 || (treasuresLeftMask & 1 << index) == 0))
            modeOneActors[7] = 0;
        else
            modeOneActors[7] = 1;
        scaleToPlayArea(modeOneActors, 11, modeOneActors, 10);
        // Record 2 (14..20) is used only when bits 0 and 1 are clear and modeOneScreen is not 255.
        if ((screenFlags[modeOneScreen] & 3) == 0 && modeOneScreen != 255)
        {
            modeOneActors[15] = 9;
            modeOneActors[19] = 33;
            modeOneActors[20] = 0;
            modeOneActors[14] = 1;
            modeOneActors[17] = -2147419196;
            modeOneActors[16] = 589824;
            scaleToPlayArea(modeOneActors, 18, modeOneActors, 17);
        }
        else
            modeOneActors[14] = 0;
        // Record 3 (21..27) appears only on screen guideScreen while modeOneVariant holds and
        // guideStep is not 207.
        if (modeOneScreen == guideScreen && modeOneVariant && guideStep != 207)
        {
            modeOneActors[21] = 1;
            // Flag bit 2 mirrors the sprite. Types 0 and 2 are mirrored, 1 and 3 are not.
            switch (guideRoute[guideStep] & 3)
            {
                case 1:
                    modeOneActors[21] &= -3;
                    modeOneActors[24] = -481494076;
                    break;
                case 2:
                    modeOneActors[21] |= 2;
                    modeOneActors[24] = 678136738;
                    break;
                case 3:
                    modeOneActors[21] &= -3;
                    modeOneActors[24] = -481522782;
                    break;
                default:
                    modeOneActors[21] |= 2;
                    modeOneActors[24] = 678165444;
                    break;
            }
            delay = 14;
            modeOneActors[22] = 14;
            modeOneActors[26] = 33;
            modeOneActors[27] = 0;
            // 655360 = 10<<16, animation 10 frame 0.
            modeOneActors[23] = 655360;
            scaleToPlayArea(modeOneActors, 25, modeOneActors, 24);
        }
        else
            modeOneActors[21] = 0;
    }

    // Advances the slot's animation frame; true when the frame moves on
    private static boolean stepAnimation(int slot, int interval, long elapsed) {
        // The high 16 bits pick the animation and the low 16 bits the frame. The frame wraps to 0
        // at the end of levelValues[anim].
        int anim = modeOneActors[slot + 2] >> 16 & 0xffff;
        int frame = modeOneActors[slot + 2] & 0xffff;
        // Time past the interval is dropped, so one long step advances at most one frame.
        modeOneActors[slot + 6] += elapsed;
        boolean advanced = false;
        if (modeOneActors[slot + 6] > interval) {
            advanced = true;
            modeOneActors[slot + 6] = 0;
            frame++;
            if (frame >= modeOneAnimations[anim].length) {
                frame = 0;
            }
        }
        modeOneActors[slot + 2] = anim << 16 | frame;
        return advanced;
    }

    private static void updateTimers(long elapsed) {
        // Timers jump to a negative start instead of subtracting, so overshoot is lost.
        // pitTimer spends 2500 ms below zero, then 1800 ms above.
        pitTimer += elapsed;
        if (pitTimer > 1800) {
            pitTimer = -2500;
        }
        // One step per call, not per millisecond. It falls while pitTimer is positive, rises
        // while negative, and stays within 0..pitBarWidths.length.
        pitBarShift += pitTimer > 0 ? -1 : 1;
        if (pitBarShift > pitBarWidths.length) {
            pitBarShift = pitBarWidths.length;
        }
        if (pitBarShift < 0) {
            pitBarShift = 0;
        }
        vineTimer += elapsed;
        if (vineTimer > 2300) {
            vineTimer = -2300;
        }
        crocodileTimer += elapsed;
        if (crocodileTimer > 2100) {
            crocodileTimer = -2100;
        }
        // With bit 0x800, record 1 swaps between animation 8 (crocodileTimer ≥ 0) and 7 every 2100 ms,
        // with its frame held at 0.
        if ((screenFlags[modeOneScreen] & 0x800) != 0) {
            if (crocodileTimer >= 0) {
                modeOneActors[9] = 524288;
                return;
            }
            modeOneActors[9] = 458752;
        }
    }

    /**
     * State 0 is play and state 1 waits on message 352 before results. State 2 is a scripted
     * sequence stepped by endingPhase, with endingTimer as its timer or counter.
     */
    private void updateModeOne(long elapsed, int state, long keysHeld, long keysPressed) {
        modeOneState = state;
        stateSwitch: switch (state) {
            case 0:
                if (skipToEndingCheat) {
                    enterGameState(2);
                    return;
                }
                if (readyMessagePending) {
                    if (!updateTransition(elapsed, 351, 1000, 5000, keysHeld != 0L)) {
                        return;
                    }
                    readyMessagePending = false;
                    if (modeOneLives == -1) {
                        modeOneLives = 2;
                    }
                }
                // respawnDelay counts calls, not ms. At 0 the setup runs once and the timer is
                // parked at -1.
                if (respawnDelay > 0) {
                    respawnDelay--;
                    return;
                }
                if (respawnDelay == 0) {
                    if ((modeOneActors[0] & 0x100) != 0) {
                        modeOneActors[3] = 327696384;
                    } else {
                        modeOneActors[3] = 327726037;
                        modeOneActors[17] = -2147419196;
                    }
                    respawnDelay = -1;
                    // With no lives left play ends; otherwise one life is used up.
                    if (modeOneLives == 0) {
                        enterGameState(1);
                        respawnDelay = -1;
                        return;
                    }
                    modeOneLives--;
                }
                // The clock runs only after the countdown.
                playTimeMillis += elapsed;
                updateModeOnePlay(elapsed, state, keysHeld, keysPressed);
                updateTimers(elapsed);
                return;
            case 1:
                // Dismissal needs some key pressed and neither 16384 nor 0x8000 among them.
                if (updateTransition(elapsed, 352, 1000, 5000, keysPressed != 0L && (keysPressed & 16384) == 0L && (keysPressed & 0x8000L) == 0L)) {
                    if (newBestCheat) {
                        // One above the best makes showModeOneResult take the new-best branch.
                        modeOneScore = modeOneBestScore + 1;
                    }
                    showModeOneResult();
                }
                break;
            case 2:
                switch (endingPhase) {
                    case 0:
                        // Phases 0 and 3 drive updateModeOnePlay with fixed input masks instead of
                        // keys.
                        updateModeOnePlay(elapsed, state, 131136L, 131136L);
                        if (modeOneScreen == 255) {
                            endingPhase = 1;
                            endingTimer = 0;
                            return;
                        }
                        break stateSwitch;
                    case 1:
                        endingTimer += elapsed;
                        if (modeOneActors[3] >> 16 < 7819) {
                            updateModeOnePlay(elapsed, state, 131136L, 131136L);
                        } else {
                            modeOneActors[2] = 262144;
                        }
                        // endingTimer is in ms and >>4 divides by 16, so this phase ends at 1872 ms
                        // (117 << 4). paintScene grows the black bars from the same value.
                        if (endingTimer >> 4 >= 117 && endingTimer >> 4 >= 50) {
                            modeOneActors[2] = 262144;
                            endingTimer = 0;
                            endingPhase = 2;
                            resetParticles();
                            return;
                        }
                        break stateSwitch;
                    case 2:
                        // Moves the particles; one that leaves the screen is made again
                        for (int p = 0; p < 56; p += 8) {
                            // Per particle, 0 is the sprite kind 1..7, 2/3 acceleration, 4/5
                            // velocity and 6/7 position, all 16.16 offsets from (120,183).
                            // Position moves before velocity is updated.
                            fireworkParticles[p + 6] += fireworkParticles[p + 4];
                            fireworkParticles[p + 7] += fireworkParticles[p + 5];
                            fireworkParticles[p + 4] += fireworkParticles[p + 2];
                            fireworkParticles[p + 5] += fireworkParticles[p + 3];
                            // A particle respawns when it leaves x 0..240 or falls more than 19 px
                            // below y 183. This respawn must match resetParticles.
                            if (120 + (fireworkParticles[p + 6] >> 16) < 0 || 120 + (fireworkParticles[p + 6] >> 16) > 240
                                    || 183 + (fireworkParticles[p + 7] >> 16) > 202) {
                                fireworkParticles[p + 6] = 0;
                                fireworkParticles[p + 7] = 0;
                                // At 90..269 degrees cos is zero or negative, so launches go up or
                                // sideways. sin spreads them left and right.
                                int angle = GameMidlet.nextRandom(180) + 90;
                                fireworkParticles[p + 4] = sinDeg(angle) * 148 + sinDeg(angle) * GameMidlet.nextRandom(128);
                                // Vertical speed has twice the base and random range of horizontal
                                // speed, so bursts rise more than they spread.
                                fireworkParticles[p + 5] = cosDeg(angle) * 148 * 2 + cosDeg(angle) * GameMidlet.nextRandom(256);
                                fireworkParticles[p + 2] = 0;
                                // 32768 is 0.5 in 16.16, a constant downward pull on every update.
                                fireworkParticles[p + 3] = 32768;
                                fireworkParticles[p + 0] = 1 + GameMidlet.nextRandom(7);
                            }
                        }
                        endingTimer += elapsed;
                        if (endingTimer > 10000) {
                            endingTimer = 0;
                            endingPhase = 3;
                            return;
                        }
                        break stateSwitch;
                    case 3:
                        updateModeOnePlay(elapsed, state, 1048608L, 1048608L);
                        // Counts calls with jumpHeldMillis in 1251..1777 (1777·180>>8 = 1249). The
                        // fourth such call ends the phase.
                        if (jumpHeldMillis * 180 >> 8 < 1250 && jumpHeldMillis > 1250) {
                            endingTimer++;
                        }
                        if (endingTimer > 3) {
                            endingTimer = 0;
                            endingPhase = 4;
                            // Bars restart from pitBarWidths.length and step back in, one per call,
                            // for about 800 ms.
                            pitTimer = 0;
                            pitBarShift = pitBarWidths.length;
                            return;
                        }
                        break stateSwitch;
                    case 4:
                        endingTimer += elapsed;
                        // Checked before updateTimers adds elapsed, so the phase ends when the
                        // next step would reach 800.
                        if (pitTimer + elapsed >= 800) {
                            endingTimer = 0;
                            // 720896 = 11<<16, animation 11 frame 0.
                            modeOneActors[2] = 720896;
                            modeOneActors[6] = 0;
                            endingPhase = 5;
                            return;
                        }
                        updateTimers(elapsed);
                        return;
                    case 5:
                        // At 100 ms per frame, the phase ends on the 11th frame advance.
                        endingTimer += stepAnimation(0, 100, elapsed) ? 1 : 0;
                        if (endingTimer > 10) {
                            endingTimer = 0;
                            endingPhase = 6;
                            // 0x80 clips record 0 to y below 181 for the next phase.
                            modeOneActors[0] |= 0x80;
                            return;
                        }
                        break stateSwitch;
                    case 6:
                        modeOneActors[3] += 1250;
                        scaleToPlayArea(modeOneActors, 4, modeOneActors, 3);
                        endingTimer += elapsed;
                        if ((modeOneActors[3] & 0xffff) > 48537) {
                            endingTimer = 0;
                            endingPhase = 7;
                            return;
                        }
                        break stateSwitch;
                    case 7:
                        endingTimer += elapsed;
                        if (endingTimer > 500) {
                            modeOneLives = -2;
                            endingTimer = 0;
                            showModeOneResult();
                            break;
                        }
                        break stateSwitch;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Mode-1 play step for record 0 (the player). Positions are 16.16 fractions of the 240x121
     * area: the surface walk line is y 35746 and the tunnel floor y 64452 (configureScreen,
     * restartModeOne). The animation is the player's state: 0 run, 1 jump, 2 fall, 3 ladder,
     * 4 stand, 6 vine. During a jump modeOneActors[6] is the jump clock. jumpHeldMillis is how long
     * the jump key has been held, so a jump needs a fresh press. Flags: 0x10|0x80 sinking in a pit,
     * 0x200 dropping into the tunnel, 0x100 dropping onto the surface.
     */
    private void updateModeOnePlay(long elapsed, int state, long keysHeld, long keysPressed) {
        int ms = (int) elapsed;
        boolean play = state != 2;
        int theme = screenFlags[modeOneScreen];
        int flags = modeOneActors[0];
        int anim = modeOneActors[2] >> 16 & 0xffff;
        int x = modeOneActors[3] >> 16 & 0xffff;
        int y = modeOneActors[3] & 0xffff;
        boolean under = y > 50099 && (flags & 0x10) == 0;
        boolean dead = false;
        if ((theme & 0x20) != 0) {
            // Vine end for paintScene: 45 degrees each side, one swing out and back per 4600 ms
            // of vineTimer. At rest it hangs 24000 down from (120,117).
            int angle = 45 * cosDeg(vineTimer * 180 / 2300) >> 10;
            vineEndX = 32768 + (sinDeg(angle) * 24000 >> 10);
            vineEndY = cosDeg(angle) * 24000 >> 10;
        }
        if (!play) {
            // The ending runs on the surface, visible, with no hazards.
            flags = 1;
            under = false;
            if (anim != 1) {
                y = 35746;
                if (anim != 0) {
                    anim = 4;
                }
            }
        } else if ((flags & 1) == 0) {
            // State 0 has just put the player back after the death countdown.
            flags |= 1;
            anim = 2;
        }
        int dx = (keysHeld & 0x10010L) != 0 ? -1 : (keysHeld & 0x20040L) != 0 ? 1 : 0;
        boolean up = (keysHeld & 0x40004L) != 0;
        boolean down = (keysHeld & 0x80100L) != 0;
        boolean jumpKey = (keysHeld & 0x140024L) != 0;
        boolean freshPress = jumpHeldMillis == 0;
        jumpHeldMillis = jumpKey ? jumpHeldMillis + ms : 0;
        int px = x * 240 >> 16;
        boolean moved = false;
        if ((flags & 0x10) != 0) {
            // Sinking: the same 25/ms and end depth as the ending's sink.
            y += 25 * ms;
            dead = y > 48537;
        } else if (anim == 6) {
            if (down || jumpKey && freshPress) {
                anim = 2;
            } else {
                x = vineEndX;
                y = vineEndY + 11746;
            }
        } else if (anim == 2) {
            int target = (flags & 0x200) != 0 ? 64452 : 35746;
            y += 40 * ms;
            if (y >= target) {
                y = target;
                anim = 4;
                flags &= ~0x300;
            }
        } else if (anim == 3) {
            if (up && y > 35746) {
                y = Math.max(35746, y - 16 * ms);
                moved = true;
            } else if (down) {
                y += 16 * ms;
                moved = true;
                if (y >= 64452) {
                    y = 64452;
                    anim = 4;
                }
            } else if (dx != 0 && y == 35746) {
                // Step off the top of the ladder, clear of the hole.
                x = 32768 + dx * 3300;
                anim = 4;
            }
        } else {
            int floor = under ? 64452 : 35746;
            if (anim == 1) {
                int t = modeOneActors[6] += ms;
                if (t >= 600) {
                    y = floor;
                    anim = 4;
                } else {
                    y = floor - (9000 * sinDeg(t * 180 / 600) >> 10);
                }
            } else if (y != floor) {
                // Standing off a floor (restartModeOne during a death countdown): drop.
                anim = 2;
                flags |= y > 35746 ? 0x200 : 0;
            } else if ((theme & 3) != 0 && Math.abs(px - 120) < 12 && (under ? up : down) && play) {
                anim = 3;
                x = 32768;
                dx = 0;
            } else if (jumpKey && freshPress) {
                anim = 1;
            }
            if (dx != 0) {
                int nx = x + dx * 24 * ms;
                int npx = nx * 240 >> 16;
                // Tunnel walls (paintTerrain: sprite 10 at x 29 and 210) stop a move towards them.
                if (!(under && play && ((theme & 0x40000) != 0 && Math.abs(npx - 29) < 12 && Math.abs(npx - 29) < Math.abs(px - 29)
                        || (theme & 0x80000) != 0 && Math.abs(npx - 210) < 12 && Math.abs(npx - 210) < Math.abs(px - 210)))) {
                    x = nx;
                }
                flags = dx < 0 ? flags | 2 : flags & ~2;
            }
            if (anim == 0 || anim == 4) {
                anim = dx != 0 ? 0 : 4;
            }
            if (anim == 1 && play && (theme & 0x20) != 0 && !under && Math.abs(x - vineEndX) < 2200
                    && Math.abs(y - vineEndY - 11746) < 4000) {
                anim = 6;
                x = vineEndX;
                y = vineEndY + 11746;
            }
        }
        if (x < 0 || x > 65535) {
            // Surface exits move one screen, tunnel exits three, over screens 0..254. The ending
            // goes straight to screen 255.
            int dir = x < 0 ? -1 : 1;
            x -= dir * 65536;
            int room = play ? (modeOneScreen + (under ? 3 : 1) * dir + 255) % 255 : 255;
            // The guide (record 3) moves on when left by the exit it points to.
            if (play && (modeOneActors[21] & 1) != 0 && (guideRoute[guideStep] & 3) == (dir > 0 ? 1 : 0) + (under ? 0 : 2)) {
                guideStep++;
                guideScreen = room;
            }
            modeOneScreen = room;
            configureScreen();
            theme = screenFlags[room];
        }
        if (anim != (modeOneActors[2] >> 16 & 0xffff)) {
            modeOneActors[2] = anim << 16;
            modeOneActors[6] = 0;
        }
        if (anim == 0 || moved) {
            stepAnimation(0, anim == 0 ? 60 : 100, elapsed);
        }
        modeOneActors[0] = flags;
        modeOneActors[3] = x << 16 | y;
        scaleToPlayArea(modeOneActors, 4, modeOneActors, 3);
        // Rolling logs (bit 0x200) roll left and wrap; the scorpion walks towards the player.
        if (modeOneActors[8] == 7 && (theme & 0x200) != 0) {
            modeOneActors[10] = ((modeOneActors[10] >> 16) - 10 * ms & 0xffff) << 16 | modeOneActors[10] & 0xffff;
            scaleToPlayArea(modeOneActors, 11, modeOneActors, 10);
        }
        if ((modeOneActors[14] & 1) != 0) {
            int sx = modeOneActors[17] >> 16 & 0xffff;
            int step = Math.min(Math.abs(x - sx), 8 * ms);
            modeOneActors[14] = x < sx ? modeOneActors[14] | 2 : modeOneActors[14] & ~2;
            modeOneActors[17] = sx + (x < sx ? -step : step) << 16 | modeOneActors[17] & 0xffff;
            scaleToPlayArea(modeOneActors, 18, modeOneActors, 17);
        }
        for (int r = 7; r < 28; r += 7) {
            if ((modeOneActors[r] & 1) != 0) {
                stepAnimation(r, 150, elapsed);
            }
        }
        if (!play || (flags & 0x11) != 1) {
            if (dead) {
                // Hidden until state 0 has counted respawnDelay down; its 0x100 test picks the
                // surface drop, otherwise the tunnel one.
                modeOneActors[0] = under ? 0x200 : 0x100;
                respawnDelay = 20;
            }
            return;
        }
        // Touch bits: 0-2 record 1 and its copies as paintScene draws them, 3 the scorpion.
        px = modeOneActors[4] >> 16 & 0xffff;
        computeSpriteBounds(0, modeOneAnimations[anim][modeOneActors[2] & 0xffff], px, (modeOneActors[4] & 0xffff) + 117, modeOneActors[5], (flags & 2) != 0, 0);
        int left = spriteBounds[7];
        int top = spriteBounds[8];
        int right = left + spriteBounds[3];
        int bottom = top + spriteBounds[4];
        int kind = modeOneActors[8];
        int hits = 0;
        int cx = 0;
        for (int i = 0; i < 4; i++) {
            int r = i == 3 ? 14 : 7;
            if (i == 0 || i == 3) {
                cx = modeOneActors[r + 4] >> 16 & 0xffff;
            } else if (kind == 7 && (theme & (i == 1 ? 0x180 : 0x100)) != 0) {
                cx += logSpacing;
                if (cx > 240) {
                    cx -= 240;
                }
            } else if (kind == 6) {
                cx = (modeOneActors[11] >> 16 & 0xffff) + (i == 1 ? -28 : 28);
            } else {
                continue;
            }
            if ((modeOneActors[r] & 1) == 0) {
                continue;
            }
            computeSpriteBounds(modeOneActors[r + 1], modeOneAnimations[modeOneActors[r + 2] >> 16 & 0xffff][modeOneActors[r + 2] & 0xffff], cx,
                    (modeOneActors[r + 4] & 0xffff) + 117, modeOneActors[r + 5], (modeOneActors[r] & 2) != 0, 9);
            if (spriteBounds[16] < right && spriteBounds[16] + spriteBounds[12] > left && spriteBounds[17] < bottom
                    && spriteBounds[17] + spriteBounds[13] > top) {
                hits |= 1 << i;
            }
        }
        if ((hits & 8) != 0 || (hits & 7) != 0 && (kind == 5 || kind == 8)) {
            dead = true;
        } else if ((hits & 7) != 0 && kind == 7) {
            // Logs cost points for as long as they touch.
            modeOneScore = Math.max(0, modeOneScore - ms / 10);
        } else if ((hits & 7) != 0 && kind <= 4) {
            // Treasure 1-4: 2000, 3000, 4000, 5000 points. Same index lookup as configureScreen.
            int index = 0;
            while (index < 32 && treasureScreens[index] < modeOneScreen) {
                index++;
            }
            treasuresLeftMask &= ~(1 << index);
            modeOneScore += 1000 + 1000 * kind;
            modeOneActors[7] = 0;
            if (treasuresLeftMask == 0) {
                enterGameState(2);
                return;
            }
        }
        if (!dead && !under && (anim == 0 || anim == 4)) {
            if ((theme & 0xc) != 0) {
                // Pit half-width from the bars paintScene draws now; shifting pits (0x10) close
                // as pitBarShift grows.
                int shift = (theme & 0x10) == 0 ? 0 : pitBarShift;
                int half = 0;
                for (int b = 0; b < pitBarWidths.length && b + shift <= 5; b++) {
                    half = Math.max(half, 106 * pitBarWidths[b] >> 9);
                }
                // A crocodile head with its jaws shut (animation 7) can be stood on.
                if (Math.abs(px - 120) < half && !(kind == 6 && (hits & 7) != 0 && modeOneActors[9] == 458752)) {
                    modeOneActors[0] = flags | 0x90;
                    modeOneActors[2] = 4 << 16;
                }
            }
            if ((theme & 3) != 0 && (px >= 113 && px < 127 || (theme & 2) != 0 && (px >= 68 && px < 83 || px >= 156 && px < 171))) {
                // Falling down a hole costs 100 points and lands in the tunnel.
                modeOneScore = Math.max(0, modeOneScore - 100);
                modeOneActors[0] = flags | 0x200;
                modeOneActors[2] = 2 << 16;
            }
        }
        if (dead) {
            modeOneActors[0] = under ? 0x200 : 0x100;
            respawnDelay = 20;
        }
    }

    private void showModeOneResult() {
        invincibleCheat = false;
        newBestCheat = false;
        skipToEndingCheat = false;
        resultFlags = 0;
        String title;
        // Strictly greater: equal modeOneScore keeps the old best and text 360.
        if (modeOneScore > modeOneBestScore) {
            title = getText(361);
            resultFlags |= 1;
            modeOneBestScore = modeOneScore;
        } else {
            title = getText(360);
        }
        finalScore = modeOneScore;
        int treasuresFound = 0;
        // Counts clear bits across all 32 of treasuresLeftMask.
        for (int bit = 0; bit < 32; bit++) {
            if ((treasuresLeftMask & 1 << bit) == 0) {
                treasuresFound++;
            }
        }
        statusText = new StringBuffer().append(getText(314)).append("\n").append(title).append(" ").append(modeOneBestScore).append("\n")
                .append(getText(354)).append(" ").append(treasuresFound).toString();
        runCommand(1073741828);
    }

    private void paintScene(Graphics g, int sceneState) {
        int theme = screenFlags[modeOneScreen];
        // The screen is 240×299. The play area is y 117..238 (121 px).
        g.setClip(0, 0, 240, 299);
        g.setColor(-16777216);
        g.fillRect(0, 0, 240, 299);
        drawSprite(g, 15, 0, 120, 117, Graphics.BOTTOM | Graphics.HCENTER, false);
        g.setColor(-16777216);
        g.fillRect(0, 238, 240, 61);
        drawSprite(g, 16, 0, 120, 249, Graphics.TOP | Graphics.HCENTER, false);
        drawSprite(g, 17, 0, 4, 241, Graphics.TOP | Graphics.LEFT, false);
        g.setClip(0, 117, 240, 121);
        paintTerrain(g, 117);
        g.setClip(0, 0, 240, 299);

        if ((theme & 0xc) != 0 || endingPhase >= 4) {
            g.setColor((theme & 8) != 0 ? -14062180 : -16777216);
            int shift = (theme & 0x10) == 0 ? 0 : pitBarShift;
            for (int bar = 0; bar < pitBarWidths.length; bar++) {
                // An attribute of 256 gives 106 px. Height 11 − 2·(bar+shift) draws only while
                // bar+shift ≤ 5, giving heights 11, 9, …, 1, centred in a 15 px row at y 172.
                int width = 106 * pitBarWidths[bar] >> 8;
                if (endingPhase >= 4) {
                    shift = pitBarShift;
                    int halfWidth = width / 2;
                    int height;
                    if ((height = 11 - (bar + shift << 1)) >= 0) {
                        // Half-width bars centre on x 28: (240−w)/2 − 92 = 28 − w/2.
                        g.fillRect((240 - halfWidth >> 1) - 120 + 28, 172 + (15 - height >> 1), halfWidth, height);
                    }
                } else {
                    int height;
                    if ((height = 11 - (bar + shift << 1)) >= 0) {
                        g.fillRect((240 - width >> 1), 172 + (15 - height >> 1), width, height);
                    }
                }
            }
        }

        // draw direction line
        if((screenFlags[modeOneScreen] & 0x20) != 0)
        {
            g.setColor(-13279464);
            // vineEndX and vineEndY are 16.16 fractions of the area: 65536 reaches x 240 or y
            // 238. The second line, 1 px right, thickens it.
            g.drawLine(120, 117, (vineEndX * 240) >> 16, 117 + ((vineEndY * 121) >> 16));
            g.drawLine(121, 117, ((vineEndX * 240) >> 16) + 1, 117 + ((vineEndY * 121) >> 16));
        }

        paintGround(g, 117);

        for(int actorBase = 0; actorBase < modeOneActors.length; actorBase+=7)
        {
            if((modeOneActors[actorBase + 0] & 1) == 0)
                continue;
            int actorAnim = (modeOneActors[actorBase + 2] >> 16) & 0xFFFF;
            int actorFrame = modeOneActors[actorBase + 2] & 0xFFFF;
            int actorScreenX = (modeOneActors[actorBase + 4] >> 16) & 0xFFFF;
            int actorScreenY = (modeOneActors[actorBase + 4] & 0xffff) + 117;
            int actorSprite = modeOneActors[actorBase + 1];
            boolean actorMirrored = (modeOneActors[actorBase + 0] & 2) != 0;
            // Flags 128/256/512 clip to y 0..181, 147..268 and 201..322. 896 covers all three, so
            // the full clip is restored after any of them.
            if((modeOneActors[actorBase + 0] & 128) != 0)
                g.setClip(0, 0, 240, 181);
            if((modeOneActors[actorBase + 0] & 256) != 0)
                g.setClip(0, 147, 240, 121);
            if((modeOneActors[actorBase + 0] & 512) != 0)
                g.setClip(0, 201, 240, 121);
            drawSprite(g, actorSprite, modeOneAnimations[actorAnim][actorFrame], actorScreenX, actorScreenY, modeOneActors[actorBase + 5], actorMirrored);
            if((modeOneActors[actorBase + 0] & 896) != 0)
                g.setClip(0, 0, 240, 299);
            if(actorSprite == 0)
            {
                if((modeOneActors[0] & 112) != 0)
                {
                    g.setColor(-4474059);
                    g.fillRect(48, 183, 144, 4);
                }
            } else if(actorSprite == 7)
            {
                if((screenFlags[modeOneScreen] & 1024) == 0)
                    logSpacing = 25;
                else
                    logSpacing = 50;
                if((screenFlags[modeOneScreen] & 128) != 0)
                {
                    int logCopyX;
                    // Copies shift by logSpacing and wrap back 240 px past the right edge.
                    if((logCopyX = actorScreenX + logSpacing) > 240)
                        logCopyX -= 240;
                    drawSprite(g, actorSprite, modeOneAnimations[actorAnim][actorFrame], logCopyX, actorScreenY, modeOneActors[actorBase + 5], actorMirrored);
                } else
                if((screenFlags[modeOneScreen] & 256) != 0)
                {
                    int secondLogX;
                    if((secondLogX = actorScreenX + logSpacing) > 240)
                        secondLogX -= 240;
                    drawSprite(g, actorSprite, modeOneAnimations[actorAnim][actorFrame], secondLogX, actorScreenY, modeOneActors[actorBase + 5], actorMirrored);
                    int thirdLogX;
                    if((thirdLogX = secondLogX + logSpacing) > 240)
                        thirdLogX -= 240;
                    drawSprite(g, actorSprite, modeOneAnimations[actorAnim][actorFrame], thirdLogX, actorScreenY, modeOneActors[actorBase + 5], actorMirrored);
                }
            } else
            if(actorSprite == 6)
            {
                // Sprite 6 gets extra copies 28 px to each side.
                drawSprite(g, actorSprite, modeOneAnimations[actorAnim][actorFrame], actorScreenX - 28, actorScreenY, modeOneActors[actorBase + 5], actorMirrored);
                drawSprite(g, actorSprite, modeOneAnimations[actorAnim][actorFrame], actorScreenX + 28, actorScreenY, modeOneActors[actorBase + 5], actorMirrored);
            }
        }

        if(endingPhase <= 0) {

            drawNumber(g, 25, 123, 84, modeOneScore, 0);

            g.setColor(-2697514);
            int lifeMarkX = 5;

            int lifeMarks = modeOneLives;

            // modeOneLives -1 (before the first message) shows 2 marks unless sceneState is 1.
            if(modeOneLives == -1 && sceneState != 1)
            {
                lifeMarks = 2;
            }
            for(int markIndex = 0; markIndex < lifeMarks; markIndex++)
            {
                g.fillRect(lifeMarkX, 100, 3, 14);
                lifeMarkX += 6;
            }

            // mm:ss display. Below 10, a leading zero is drawn 16 px to the left.
            int minutes = playTimeMillis / 60000;
            int seconds = playTimeMillis / 1000 % 60;
            drawNumber(g, 25, 123, 100, seconds, 0);
            drawNumber(g, 25, 75, 100, minutes, 0);

            if(seconds < 10)
                drawNumber(g, 25, 107, 100, 0, 0);
            if(minutes < 10)
                drawNumber(g, 25, 59, 100, 0, 0);
            int digitsImageSet = GameMidlet.objectTable[loadedObjects[50] + 7];
            int colonOffsetX = GameMidlet.frameOffsets[digitsImageSet][22];
            int colonOffsetY = GameMidlet.frameOffsets[digitsImageSet][23];
            // The image's right edge sits at 91 − colonOffsetX.
            g.drawImage(GameMidlet.imageTable[digitsImageSet][11], 91-colonOffsetX , 100 + colonOffsetY, Graphics.TOP | Graphics.RIGHT);

        }
        if(endingPhase > 0)
        {
            g.setColor(-16777216);
            if(endingPhase <= 1 && (endingTimer >> 4) < 92)
                g.fillRect(0, 0, 240, endingTimer >> 4);
            else
                g.fillRect(0, 0, 240, 92);
            if(endingPhase <= 1 && (endingTimer >> 4) < 50)
                g.fillRect(0, 299 - (endingTimer >> 4), 240, 299);
            else
                g.fillRect(0, 249, 240, 299);
            if(modeOneScreen == 255)
                drawSprite(g, 18, 0, 120, 183, Graphics.BOTTOM | Graphics.HCENTER, false);
            if(endingPhase == 2)
            {
                for(int particleBase = 0; particleBase < 56; particleBase += 8)
                    if(fireworkParticles[particleBase + 0] > 4)
                        drawSprite(g, 19, (fireworkParticles[particleBase + 0] - 4) - 1, 120 + (fireworkParticles[particleBase + 6] >> 16), 183 + (fireworkParticles[particleBase + 7] >> 16), Graphics.BOTTOM | Graphics.HCENTER, false);
                    else
                        drawSprite(g, fireworkParticles[particleBase + 0], 0, 120 + (fireworkParticles[particleBase + 6] >> 16), 183 + (fireworkParticles[particleBase + 7] >> 16), Graphics.BOTTOM | Graphics.HCENTER, false);
            }
        }
        if(sceneState == 1)
            drawSprite(g, 20 + languageIndex, 0, 120, 149, Graphics.VCENTER | Graphics.HCENTER, false);
        if(dialogAnim[2] != 0)
            drawDialog(g, 26, 0, -9528254, 0);

    }

    private void paintTerrain(Graphics g, int bandY) {
        int attrs = screenFlags[modeOneScreen];
        // Bands stack upward from 238: 4+32+15+15+55 = 121 px, ending exactly at 117.
        bandY += 121;
        bandY = fillBand(g, bandY, 4, -7961059);
        bandY = fillBand(g, bandY, 32, 0xFF000000);

        if((attrs & 0x80000) != 0)
                drawSprite(g, 10, 0, 210, bandY, Graphics.TOP | Graphics.HCENTER, false);
            if((attrs & 0x40000) != 0)
                drawSprite(g, 10, 0, 29, bandY, Graphics.TOP | Graphics.HCENTER, false);

        bandY = fillBand(g, bandY, 15, -7961059);
        if((attrs & 3) != 0)
        {
            g.setColor(0xff000000);
            g.fillRect(113, bandY, 14, 15);
            drawSprite(g, 11, 0, 120, bandY + 15 + 32, Graphics.BOTTOM | Graphics.HCENTER, false);
            if((attrs & 2) != 0)
            {
                g.fillRect(68, bandY, 15, 15);
                g.fillRect(156, bandY, 15, 15);
            }

        }
        bandY = fillBand(g, bandY, 15, -4474059);
        if((attrs & 3) != 0)
        {
            g.setColor(0xff000000);
            g.fillRect(113, bandY + 15 - 5 - 4, 14, 5);
            if((attrs & 2) != 0)
            {
                g.fillRect(68, bandY + 15 - 5 - 4, 15, 5);
                g.fillRect(156, bandY + 15 - 5 - 4, 15, 5);
            }
        }

        bandY = fillBand(g, bandY, 55, -9528254);

        int cnt = (attrs >> 24) & 0xF;
        // Posts sit cnt·1724/65536 of the width from centre: cnt 1 gives 6 px, cnt 15 gives 94.
        // Bits 24-27 set the inner pair; bits 28-31 are added for the outer pair.
        drawSprite(g, 12, 0, 120 - cnt * 1724 * 240 / 65536, bandY, Graphics.TOP | Graphics.HCENTER, false);
        drawSprite(g, 12, 0, 120 + cnt * 1724 * 240 / 65536, bandY, Graphics.TOP | Graphics.HCENTER, false);
        int outer = cnt + ((attrs >> 28) & 0xF);
        drawSprite(g, 12, 0, 120 - outer * 1724 * 240 / 65536, bandY, Graphics.TOP | Graphics.HCENTER, false);
        drawSprite(g, 12, 0, 120 + outer * 1724 * 240 / 65536, bandY, Graphics.TOP | Graphics.HCENTER, false);
    }

    private void paintGround(Graphics g, int tileY)
    {
        // Tiling starts left by the same offset as the outer posts.
        int tileX = 0 - (((screenFlags[modeOneScreen] >> 28) & 0xF)
                + ((screenFlags[modeOneScreen] >> 24) & 0xF)) * 1724 * 240 / 65536;
        do
        {
            if(tileX >= 240) return;
            drawSprite(g, 13, 0, tileX, tileY, Graphics.TOP | Graphics.LEFT, false);
            // This tile width must be non-zero or the loop never ends.
            tileX += GameMidlet.objectTable[loadedObjects[26] + 4] & 0xFFFF;
        } while(true);
    }

    // Fills height pixels up from the bottom y and returns the new top y
    private static int fillBand(Graphics g, int bottom, int height, int color) {
        int top = bottom - height;
        g.setColor(color);
        g.fillRect(0, top, 240, height);
        return top;
    }

    // Sine of an angle in degrees, times 1024, by a Taylor series
    private static int sinDeg(int degrees) {
        // Folding into -180..180 caps x near ±3217, so the series converges in these few terms and
        // term*x stays far inside int range.
        for (; degrees > 180; degrees -= 360) {}
        for (; degrees < -180; degrees += 360) {}
        // Degrees become radians in 10-bit fixed point: 143/8 = 17.875, about 1024·π/180, so 90
        // gives 1608, about 1.5708 × 1024.
        int x = degrees * 143 >> 3;
        int sum = 0;
        int term = x;
        int sign = 1;
        for (int n = 1; n < 10; n++) {
            if ((n & 1) == 1) {
                sum += term * sign;
                sign = -sign;
            }
            // Each pass turns x^n/n! into x^(n+1)/(n+1)!, rescaled by >>10. Odd powers are summed
            // with alternating sign: x − x³/6 + x⁵/120 − …, still scaled by 1024.
            term = term * x / (n + 1) >> 10;
        }
        return sum;
    }

    // Cosine of an angle in degrees, times 1024, by a Taylor series
    private static int cosDeg(int degrees) {
        for (; degrees > 180; degrees -= 360) {}
        for (; degrees < -180; degrees += 360) {}
        int x = degrees * 143 >> 3;
        int sum = 1024;
        int term = x;
        int sign = 1;
        // Starts from 1 × 1024. The sign flips on odd n before each even power is added, giving
        // 1024 − x²/2 + x⁴/24 − … .
        for (int n = 1; n < 10; n++) {
            if ((n & 1) == 1) {
                sign = -sign;
            } else {
                sum += term * sign;
            }
            term = term * x / (n + 1) >> 10;
        }
        return sum;
    }

    /**
     * Same respawn as in the phase-2 update. It always returns true.
     */
    private static boolean resetParticles() {
        for (int p = 0; p < 56; p += 8) {
            fireworkParticles[p + 6] = 0;
            fireworkParticles[p + 7] = 0;
            int angle = GameMidlet.nextRandom(180) + 90;
            fireworkParticles[p + 4] = sinDeg(angle) * 148 + sinDeg(angle) * GameMidlet.nextRandom(128);
            fireworkParticles[p + 5] = cosDeg(angle) * 148 * 2 + cosDeg(angle) * GameMidlet.nextRandom(256);
            fireworkParticles[p + 2] = 0;
            fireworkParticles[p + 3] = 32768;
            fireworkParticles[p + 0] = 1 + GameMidlet.nextRandom(7);
        }
        return true;
    }

	private static int readInt(byte[] bytes, int offset) {
		int result = (bytes[offset] & 255) << 24;
		result += (bytes[offset + 1] & 255) << 16;
		result += (bytes[offset + 2] & 255) << 8;
		result += (bytes[offset + 3] & 255);
		return result;
	}

	private static void writeInt(OutputStream stream, int value) throws IOException {
		stream.write(value >> 24 & 0xff);
		stream.write(value >> 16 & 0xff);
		stream.write(value >> 8 & 0xff);
		stream.write(value & 0xff);
	}

	/**
	 * The first int is a count, but when arr is passed its own length decides how many ints are
	 * read. The caller's offset is not advanced.
	 */
	private static int[] readIntArray(byte[] data, int offset, int[] arr) {
		int arrSize;
		arrSize = readInt(data, offset);
		offset += 4;
		if (arr == null)
			arr = new int[arrSize];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = readInt(data, offset);
			offset += 4;
		}
		return arr;
	}

	private void setSoftKeysEnabled(boolean softKeysOn) {
		if (softKeysEnabled == softKeysOn) return;
		
		softKeysEnabled = softKeysOn;
	}

	private void initCanvas() {
		this.setFullScreenMode(true);
		setView(0, 0, 240, 300 - 1);
		backBuffer = getGraphics();
        
		GameMidlet.loadResourceFile(1);

		cheatCodeCount = 0;
		cheatCodes = new int[10];
		cheatCodes[cheatCodeCount++] = 5384068;
		cheatCodes[cheatCodeCount++] = 337718;
		cheatCodes[cheatCodeCount++] = 488323;
		cheatCodes[cheatCodeCount++] = 492419;
		pendingState = 0;
		statePending = false;
		taskStartPending = false;

		this.menuTable = GameMidlet.loadIntArray(239);

		clearSoftKeys();
        
		setSoftKeysEnabled(true);
	}

	private void clearSoftKeys() {
		setSoftKeysEnabled(false);

		if (softKeySlots == null) {
			softKeySlots = new int[12];
		} else {
            for (int i=0; i < softKeySlots.length; i++)
                softKeySlots[i] = 0;
        }
	}

	public final void commandAction(Command c, Displayable d) {
	}

	private int openMenu(int menuId, int selection) {
		openScreen(menuId);
		this.cursorIndex = selection;
		return menuId;
	}

	/**
	 * Needs at least two levels. The depth drops by two, and the entry at the new depth is
	 * reopened with its saved selection.
	 */
	private void popMenu() {
		if (menuDepth > 1) {
			menuDepth--;
			menuDepth--;
			openMenu(menuStack[menuDepth], selectionStack[menuDepth]);
		}
	}

	private void clearMenuStack() {
		menuDepth = 0;
	}

	/**
	 * Items start at menuData[4], four ints each, with the action last. Item 2 reads menuData[15].
	 */
	private void selectMenuItem(int index) {
		// remember the selection unless the menu has flag 0x1000 set
		if ((menuBlock[1] & 0x1000) == 0) {
			selectionStack[menuDepth - 1] = index;
		}
		runCommand(menuBlock[4 + index * 4 + 3]);
	}

	private void queueSound(int soundChannel, int soundId, int repeat, boolean vibrate) {
		startSound(soundChannel, soundId, repeat, soundVolume);
	}
    
    private void startSound(int soundChannel, int fileId, int repeat, int volume) {
        // musicOn gates channel 0 sounds and effectsOn gates the others.
        if ((soundChannel == 0 && !gameMidlet.musicOn) || (soundChannel >= 1 && !gameMidlet.effectsOn) || (!gameMidlet.musicOn && !gameMidlet.effectsOn))
            return;
        
        if (hidden) return;
        
        if (volume <= 0) return;

        try {
            // Every start first stops and closes all players, so only one sound plays at a time.
            stopSound();
            
            int slot = acquirePlayer(fileId);
            
            playerActive[slot] = true;
            // The loop count is mirrored here. playerUpdate counts it down and frees the slot at
            // zero. A value of -1 loops forever and ignores END_OF_MEDIA.
            remainingLoops = repeat;
            
            players[slot].setLoopCount(repeat);
            
            if (volume < 100)
                try {
                    ((VolumeControl)players[slot].getControl("VolumeControl")).setLevel(volume);
                } catch (Exception e) {}
            try {
                players[slot].setMediaTime(0);
            } catch (Exception e) {
            }
            players[slot].start();
            
            // Counts starts since the slot was acquired. The eviction loop closes the lowest count
            // first.
            playerStartCounts[slot]++;
            
        } catch (Exception e) {
        }
    }

	public final void stopAllPlayers() {
		// With the counter at 0, the STOPPED events that follow fall through and release their
		// slots.
		remainingLoops = 0;
		
		for (int i = 0; i < 6; i++) {
			if (players[i] == null) continue;
			try {
				players[i].stop();
			} catch (Exception e) {}
		}
		releaseAllPlayers();
	}

	public final void stopSound() {
		stopAllPlayers();
	}
	
	public final void playerUpdate(Player player, String event, Object eventData) {
		int i = 0;
		for (i = 0; i < 6; i++)
			if (players[i] == player)
				break;
		if (i == 6)
			i = -1;
		
		if (event.equals(PlayerListener.END_OF_MEDIA) 
				|| event.equals(PlayerListener.STOPPED)
				|| event.equals(PlayerListener.DEVICE_UNAVAILABLE) 
				|| event.equals(PlayerListener.CLOSED)
			){
			if (i != -1 && playerActive[i]) {
				if (event.equals(PlayerListener.END_OF_MEDIA) && remainingLoops == -1) {
					return;
				}

				if (--remainingLoops > 0) {
					return;
				}

				playerActive[i] = false;
				releasePlayer(playerIds[i]);
			}
		}
	}

	/**
	 * Slot id 0 means free. A known fileId reuses its slot. With all six slots taken, s stays -1
	 * and the array access below throws.
	 */
	private int acquirePlayer(int fileId) throws IOException {
		int playerSlot = -1;
		for (int i = 0; i < 6; i++) {
			if (playerIds[i] == fileId) {
				playerSlot = i;
				break;
			}
		}
		
        if (playerSlot == -1) {
            for (playerSlot = 0; playerSlot < 6; playerSlot++)
                if (playerIds[playerSlot] == 0) break;
            
            if (playerSlot == 6) playerSlot = -1;
        }
		
		if (players[playerSlot] == null) {
			InputStream i = playerStreams[playerSlot];
			if (i == null) {
				byte[] j = GameMidlet.loadObjectBytes(fileId);
				int soundFormat;
				if (j != null) {
					soundFormat = GameMidlet.getLastObjectFlags() - 3;
				} else {
					soundFormat = 0;
					while (soundFormat < soundExtensions.length) {
						j = GameMidlet.readResource(GameMidlet.buildResourcePath(fileId, soundExtensions[soundFormat]));
						if (j != null)
							break;
						soundFormat++;
					}
				}

				if (j == null)
					throw new IOException();
				
				i = new ByteArrayInputStream(j);
				playerFormats[playerSlot] = soundFormat;
				loadedBytes += j.length;
			}
			// Rewinds the cached stream, so a closed player is rebuilt from bytes already in
			// memory without reloading them.
			i.reset();
			try {
				// Format 6 is a tone sequence. The player must be realized before getControl can
				// return the ToneControl that takes the bytes.
				if (playerFormats[playerSlot] == 6) {
					ByteArrayOutputStream toneBytes = new ByteArrayOutputStream();
					int toRead;
					while ((toRead = i.read()) != -1) {
						toneBytes.write(toRead);
					}
					
					players[playerSlot] = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
					players[playerSlot].realize();
					ToneControl toneControl = ((ToneControl)players[playerSlot].getControl("ToneControl"));
					toneControl.setSequence(toneBytes.toByteArray());
				} else {
					players[playerSlot] = Manager.createPlayer(i, soundMimeTypes[playerFormats[playerSlot]]);
				}
			} catch (MediaException e) {
				throw new IOException(e.toString());
			}
			
			playerStreams[playerSlot] = i;
			
			players[playerSlot].addPlayerListener(this);
		}
		
		playerIds[playerSlot] = (short)fileId;
		playerStartCounts[playerSlot] = 0;
		
		boolean prefetched = (players[playerSlot].getState() == Player.PREFETCHED) || (players[playerSlot].getState() == Player.STARTED);
		
		if (!prefetched) {
			// close the least used players until there is room for another prefetched one
			while ((prefetchedCount >= 1) || (loadedBytes > 1024 * 256)) {
				{
					int lowestStarts = Integer.MAX_VALUE;
					int evictSlot = -1;
					for (int j = 0; j < 6; j++) {
						if ((playerSlot != j) && (players[j] != null) && 
								(((players[j].getState() == Player.PREFETCHED) 
										|| (players[j].getState() == Player.STARTED)) || loadedBytes > 1024 * 256) && 
										(playerStartCounts[j] < lowestStarts)) {
							evictSlot = j;
							lowestStarts = playerStartCounts[j];
						}
					}
					if (evictSlot == -1)
						break;
					
					Player player = players[evictSlot];
					
					if (player != null) {
						boolean wasPrefetched = (player.getState() == Player.PREFETCHED) || (player.getState() == Player.STARTED);
						player.close();
						
						// prefetchedCount drops only when close actually left the prefetched
						// states.
						if (player.getState() == Player.CLOSED) {
							if (wasPrefetched && !((player.getState() == Player.PREFETCHED) || (player.getState() == Player.STARTED))) {
								prefetchedCount--;
							}
							players[evictSlot] = null;
							playerStartCounts[evictSlot] = 0;
						}
					}
				}
			}

			try {
				players[playerSlot].prefetch();
				prefetchedCount++;
			} catch (Exception exception) {
			}
		}

		// Loading time is kept out of the next frame's deltaMs.
		resetTimer();
		return playerSlot;
	}

	/**
	 * Closing keeps playerIds and playerStreams, so the slot can be refilled without reloading.
	 */
	private void releasePlayer(int id) {
		int playerSlot = -1;
		for (int i = 0; i < 6; i++) {
			if (playerIds[i] == id) {
				playerSlot = i;
				break;
			}
		}
		if (playerSlot == -1)
			return;
		
		try {
			Player player = players[playerSlot];
			if (player == null) {
				return;
			}
			boolean wasPrefetched = (player.getState() == Player.PREFETCHED) || (player.getState() == Player.STARTED);
			player.close();

			if (player.getState() != Player.CLOSED) {
				return;
			}
			
			if (wasPrefetched && !((player.getState() == Player.PREFETCHED) || (player.getState() == Player.STARTED))) {
				prefetchedCount--;
			}
			players[playerSlot] = null;
			playerStartCounts[playerSlot] = 0;
		} catch (Exception exception) {
		}
	}
	
	public final void releaseAllPlayers() {
		for (int i = 0; i < playerIds.length; i++) {
			if (playerIds[i] == 0)
				continue;
			
			releasePlayer(playerIds[i]);
		}
	}

	public final void startThread() {
		if (GameMidlet.gameThread == null) {
			GameMidlet.gameThread = new Thread(this);
			GameMidlet.gameThread.setPriority(Thread.MIN_PRIORITY);
			GameMidlet.gameThread.start();
		}
	}

	public static void stopThread() {
		GameMidlet.gameThread = null;
	}
    
    /**
     * The thread in GameMidlet.gameThread runs the frame loop. Any other thread is a task that
     * runs loadStage once.
     */
    public final void run() {
        long currentTimeMillis;

        if (Thread.currentThread() == GameMidlet.gameThread) {
            lastLoopTime = System.currentTimeMillis();
            
            while (true) {
                if (GameMidlet.gameThread == null) {
                    return;
                }
                
                currentTimeMillis = System.currentTimeMillis();
                
                long deltaMs = (int) ((currentTimeMillis) - lastLoopTime);
                
                lastLoopTime = currentTimeMillis;

                elapsedMs += deltaMs;

                // A pending state is applied only once no task thread is alive. A queued task
                // thread is started only after that.
                if (!isTaskAlive()) {
                    if (statePending) {
                        previousState = canvasState;
                        canvasState = pendingState;
                        pendingState = 0;
                        statePending = false;
                        onStateCommitted(previousState, canvasState);
                        if (taskStartPending) {
                            taskStartPending = false;
                            taskThread.start();
                        }
                    }
                }
                
                // Keys marked in releasedKeyMask are dropped after the frame that saw them.
                heldKeyMask &= releasedKeyMask ^ -1L;
                releasedKeyMask = 0;

                if (resumePending && handleResume()) {
                    resumePending = false;
                    continue;
                }

                // Frames with a negative delta or one of 500 ms or more skip input and update but
                // still paint.
                if ((deltaMs >= 0) && (deltaMs < 500)) {
                    try {
                        long heldFlags = heldKeyMask;
                        long newPresses = pressedKeyMask;
                        pressedKeyMask = 0;

                        if (handleSoftKeys(newPresses)) {
                            continue;
                        }
                        if (!hidden) {
                            stepFrames(deltaMs, canvasState, heldFlags, newPresses);
                        }
                    } catch (Exception exception) {
                        continue;
                    }
                }

                if (!hidden) {
                    flushScreen();
                }
                sleep(5);
            }
        } else {
            resumePending = false;

            try {
                loadStage(pendingStage);
            } catch (IOException ioe) {
            }

            // A stopped task returns without restarting. Otherwise it switches to state
            // 0x20000000.
            if (quitRequested) {
                quitRequested = false;
                return;
            }

            nextDelay = 100;
            taskThread = null;
            restart();
        }
    }
    
	private boolean handleSoftKeys(long softKeyPresses) {
		if ((softKeyPresses & 16384) != 0L && this.softKeysEnabled) {
			return activateSoftKey(0);
        }
        if ((softKeyPresses & 0x8000L) != 0L && this.softKeysEnabled) {
            return activateSoftKey(1);
        }
        return false;
    }

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception exception) {
		}
	}

	/**
	 * Paints at once only when called from outside the frame loop thread.
	 */
	private void setDelay(int delay) {
		nextDelay = delay;
		if (Thread.currentThread() != GameMidlet.gameThread) {
			flushScreen();
		}
	}
	
	private void resetTimer() {
		lastLoopTime = System.currentTimeMillis();
	}
    
    /**
     * A change in the low 16 bits resets the command queue. A still-pending state is committed
     * first, and leaving a 0x10000000 state stops its task. The new state is applied later by the
     * frame loop.
     */
    public final void setState(int state) {
        if ((canvasState & 65535) != (state & 65535)) {
            clearSoftKeys();
        }

        if (statePending) {
            previousState = pendingState;
            canvasState = pendingState;
        }
        
        if ((canvasState & 0xf0000000) == 268435456) {
            stopTask();
        }
        
        pendingState = state;
        statePending = true;
        
        blockCatchUpStep();
    }

	private void setStateMasked(int state) {
		if (statePending) {
			previousState = pendingState;
			canvasState = pendingState;
		}
		// Replaces only the low 12 bits.
		setState(canvasState & ~0xfff | state);
	}
	
	private final void setStateWithFlag(int state) {
		if (statePending) {
			previousState = pendingState;
			canvasState = pendingState;
		} else {
			previousState = canvasState;
		}
		// Keeps the low 28 bits and sets the top nibble from state.
		setState(canvasState & 0xfffffff | state);
	}

	private void restart() {
		clearInputFlags();
		setStateWithFlag(536870912);
	}

	/**
	 * A key code at index i maps to 1 << i. keyCodeTable may hold at most 26 entries.
	 */
	private int getBitMask(int keyCode) {
		int retval = 0;
		for (int i = keyCodeTable.length - 1; i >= 0; i--) {
			if (keyCode == keyCodeTable[i]) {
				retval |= bitMasks[i];
			}
		}
		return retval;
	}
	
	private void clearInputFlags() {
		releasedKeyMask = 0;
		pressedKeyMask = 0;
		heldKeyMask = 0;
	}

	private void destroy() {
		running = false;
		setSoftKeysEnabled(false);
		gameMidlet.destroyApp(true);
	}
	
	public final void showNotify() {
		hidden = false;
	}

	public final void hideNotify() {
		if (hidden)
			return;
		
		hidden = true;
		stopSound();
		// Makes the frame loop call handleResume when it resumes.
		resumePending = true;
	}

	/**
	 * The thread is created but not started here. The frame loop starts it once the previous task
	 * has ended.
	 */
	private void startTask(int stageId) {
		synchronized (lock) {
			if (quitRequested) {
				return;
			}

            pendingStage = stageId;
            nextDelay = 0;
            setStateWithFlag(268435456);
            taskThread = new Thread(this);
            taskThread.setPriority(Thread.NORM_PRIORITY);
            taskStartPending = true;
		}
	}

	/**
	 * Asks a running task to quit and cancels any start still pending.
	 */
	private void stopTask() {
		synchronized (lock) {
			if (isTaskAlive()) {
				quitRequested = true;
			}
			taskStartPending = false;
		}
	}
	
	private boolean isTaskAlive() {
		if ((taskThread != null) && (taskThread.isAlive())) {
			return true;
		}
		return false;
	}

	private String getText(int itemId) {
		return gameMidlet.getString(itemId);
	}
    
    /**
     * Covers the size bytes that end just before pos, not the bytes starting at pos. The table is
     * built once, on first use, from the reflected polynomial 0xEDB88320.
     */
    private static int crc32(byte[] buff, int pos, int size) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                int c = i;
                for (int j = 0; j < 8; j++) {
                    if ((c & 1) == 1) c = 0xEDB88320 ^ (c >>> 1);
                    else c >>>= 1;
                }
                crcTable[i] = c;
            }
        }
        
        int crc = 0xFFFFFFFF;
        for (int p = pos - size; p < pos; p++)
            crc = crcTable[(crc ^ buff[p]) & 0xFF] ^ (crc >>> 8);
        return ~crc;
    }
    
    /**
     * Writes big-endian and returns the position after the fourth byte.
     */
    private static int putInt(byte[] buff, int pos, int val) {
        buff[pos++] = (byte)(val >> 24);
        buff[pos++] = (byte)(val >> 16);
        buff[pos++] = (byte)(val >> 8);
        buff[pos++] = (byte)val;
        return pos;
    }

	public final int getHeight() {
		return 300 - 1;
	}

	public final int getWidth() {
		return 240;
	}

	public final void setFullScreenMode(boolean value) {
		super.setFullScreenMode(value);
	}

	private void flushScreen() {
		try {
            paintScreen(backBuffer, canvasState);
			flushGraphics();
		} catch (Exception e) {
			// Fetches the off-screen Graphics again after a failed paint.
			backBuffer = getGraphics();
		}
	}

	public final void paint(Graphics g) {
		super.paint(g);
	}

	private void setView(int i, int y, int width, int height) {
		viewX = width;
		viewY = height;
	}
    
    private void vibrateFor(long time) {
        try {
            if (!gameMidlet.vibrationOn) return;
            Display.getDisplay(gameMidlet).vibrate((int)time);
        } catch (Exception e) {
        }
    }

    // Builds a paletted PNG in memory, wrapping the pixel rows in stored (uncompressed) deflate blocks
    public static Image createPngImage(int width, int height, int bpp, byte[] pixelData,
            int pixelDataLength, byte[] palette, int entryAlpha, int pngFlags) {
        // Bytes per packed row, rounded up to whole bytes. For example, width 10 at 4 bits gives
        // (40 + 7) >> 3 = 5 bytes.
        int lineLen = (width * bpp + 7) >> 3;
        int rawSize;
        if ((pngFlags & 1) != 0) rawSize = pixelDataLength;
        else rawSize = (lineLen + 1) * height;
        int deflatedFullChunkSize = 64000;
        // Each stored deflate block holds a whole number of rows, each row one filter byte plus
        // lineLen, so no row is split and the block length fits 16 bits. A 5-byte row gives 64000
        // / 6 * 6 = 63996. A row of 64000 bytes or more makes this 0 and the divisions below
        // throw.
        int deflatedChunkSize = (deflatedFullChunkSize / (lineLen + 1)) * (lineLen + 1);
        
        int outPos;
        // 33 covers the signature and the IHDR chunk. Then come PLTE, tRNS, and IDAT with 18 bytes
        // of length, type, zlib header, Adler-32 and CRC plus 5 header bytes per stored block. The
        // last 12 bytes end the file.
        byte[] out = new byte[33 + (8 + palette.length + 4) + (8 + palette.length / 3 + 4) + (18 + rawSize + 5 * ((rawSize + deflatedChunkSize - 1) / deflatedChunkSize)) + (8 + 4)];
        System.arraycopy(pngImageData, 0, out, 0, 29);
        
        // Only the low 16 bits of width and height are written into the template's IHDR, so sizes
        // must stay below 65536.
        out[18] = (byte)(width >> 8);
        out[19] = (byte)width;
        out[22] = (byte)(height >> 8);
        out[23] = (byte)height;
        out[24] = (byte)bpp;

        outPos = 29;
        // crc32 takes the end position, so this covers bytes 12 to 28: the IHDR type and its 13
        // data bytes.
        outPos = putInt(out, outPos, crc32(out, 29, 17));
        outPos = putInt(out, outPos, palette.length);
        outPos = putInt(out, outPos, 'P' << 24 | 'L' << 16 | 'T' << 8 | 'E');
        System.arraycopy(palette, 0, out, outPos, palette.length);
        outPos += palette.length;
        outPos = putInt(out, outPos, crc32(out, outPos, palette.length + 4));
        
        outPos = putInt(out, outPos, palette.length / 3);
        outPos = putInt(out, outPos, 't' << 24 | 'R' << 16 | 'N' << 8 | 'S');
        // Option bit 4 gives entry 0 an alpha of 0. Every other palette entry gets
        // entryAlpha.
        if ((pngFlags & 4) != 0) out[outPos++] = 0;
        else out[outPos++] = (byte)entryAlpha;
        for (int i = 1; i < palette.length / 3; i++)
            out[outPos++] = (byte)entryAlpha;
        outPos = putInt(out, outPos, crc32(out, outPos, palette.length / 3 + 4));
        
        // Option bit 1 means pixelData is written as the IDAT payload as given, with no row or
        // deflate wrapping.
        if ((pngFlags & 1) != 0) {
            outPos = putInt(out, outPos, pixelDataLength);
            outPos = putInt(out, outPos, 0x49444154);
            System.arraycopy(pixelData, 0, out, outPos, pixelDataLength);
            outPos += pixelDataLength;
            outPos = putInt(out, outPos, crc32(out, outPos, 4 + rawSize));
        } else {
            outPos = putInt(out, outPos, 2 + rawSize + 5 * ((rawSize + deflatedChunkSize - 1) / deflatedChunkSize) + 4);
            outPos = putInt(out, outPos, 'I' << 24 | 'D' << 16 | 'A' << 8 | 'T');
            // The zlib header is 0x78 0xDA. The pair is a multiple of 31, as the zlib header check
            // requires.
            out[outPos++] = (byte)0x78;
            out[outPos++] = (byte)0xDA;
            for (int blockStart = 0; blockStart < rawSize; blockStart += deflatedChunkSize) {
                int blockLength = rawSize - blockStart;
                if (blockLength > deflatedChunkSize) blockLength = deflatedChunkSize;
                // Stored block header: BFINAL is set only on the last block. LEN and its one's
                // complement NLEN follow, little-endian.
                out[outPos++] = (byte)(blockStart + blockLength == rawSize ? 1 : 0);
                out[outPos++] = (byte)blockLength;
                out[outPos++] = (byte)(blockLength >> 8);
                out[outPos++] = (byte)~blockLength;
                out[outPos++] = (byte)(~blockLength >> 8);
                // Source rows are packed with no filter bytes, so pixelData needs at least
                // lineLen * height bytes. Each output row gets filter type 0 first.
                for (int j = blockStart / (lineLen + 1); j < (blockStart + blockLength) / (lineLen + 1); j++) {
                    out[outPos++] = (byte)0;
                    System.arraycopy(pixelData, j * lineLen, out, outPos, lineLen);
                    outPos += lineLen;
                }
            }

            // Adler-32 over the stored data, skipping the 5-byte block headers
            // The span starts after the first block header. The loop skips each later 5-byte
            // header after deflatedChunkSize data bytes.
            int rawSizeWithHeaders = rawSize + 5 * ((rawSize - 1) / deflatedChunkSize);
            int s1 = 1, s2 = 0;
            for (int i = outPos - rawSizeWithHeaders, j = deflatedChunkSize; i < outPos; i++) {
                s1 = (s1 + (out[i] & 0xFF)) % 65521;
                s2 = (s2 + s1) % 65521;
                if (--j == 0) {
                    i += 5;
                    j = deflatedChunkSize;
                }
            }
            outPos = putInt(out, outPos, (s2 << 16) + s1);
            // The CRC covers type 4, zlib header 2, rawSize, one 5-byte header per block and Adler
            // 4. That sums to 15 + rawSize + 5 * (blocks - 1).
            outPos = putInt(out, outPos, crc32(out, outPos, 15 + rawSize + 5
                    * ((rawSize - 1) / deflatedChunkSize)));
        }

        // The 12 template bytes after the 29-byte header close the file.
        System.arraycopy(pngImageData, 29, out, outPos, 8 + 4);
        return Image.createImage(out, 0, out.length);
    }
	
}
