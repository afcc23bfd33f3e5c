/*
 * Holds the game's shared state as static fields on a single Canvas and implements the resource
 * and text loading paths shown here. openArchive picks an archive base name and its table of block
 * boundaries. readEntry maps a global entry number to a block file, reads that file's size table
 * and seeks to the entry, reusing the open stream when it can. closeArchive drops that state
 * again. loadCharset must run before loadTrack, because loadTrack sizes its per-character tables
 * from charTable. loadTrack parses one index's tables and caches them, and selectTrack copies a
 * cached set back into the shared fields that the drawing code reads.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class AppConfig extends Canvas implements Runnable, PlayerListener {

	private static String currentName;
	private static String archivePath;
	/**
	 * Ascending global entry numbers at which each block starts, ending with one past the last
	 * entry; block b holds entries entryOffsets[b] through entryOffsets[b+1]-1.
	 */
	private static int[] entryOffsets;
	/**
	 * Block whose file is open in archiveStream; -1 means none, which makes the next readEntry
	 * reopen the file and reread its size table.
	 */
	private static int currentBlock;
	private static int blockEntryCount;
	/**
	 * Absolute byte offset of each entry inside the open block file, counted from the start of the
	 * file, so the first entry begins right after the size table.
	 */
	private static int[] counts;
	private static int[] entrySizes;
	private static InputStream archiveStream;
	/**
	 * Current read position of archiveStream within the block file, kept so readEntry can skip
	 * forward instead of reopening the file.
	 */
	private static int streamPos;
	private static boolean loading;
	private static boolean gameOver2;
	private static String pendingText;
	private static String infoUrl;
	private static char[] charTable;
	private static byte phase;
	private static int bonusLevel;
	private static int singleCount;
	private static int pairCount;
	private static byte[] glyphWidths;
	private static byte[] glyphHeights;
	private static byte[] glyphBaseline;
	private static byte[] glyphXOffsets;
	private static byte[] tileData;
	private static short[] spriteNext;
	private static byte[] levelData2;
	private static byte[] dotBytes;
	private static byte[] colorData;
	private static ImageSequence soundPlayer;
	private static int bottomOffset;
	private static int frameCounter;
	/**
	 * Index whose tables currently sit in the shared fields; starting at -1 means the first
	 * selectTrack call always copies from the caches.
	 */
	private static int cacheVersion = -1;
	/**
	 * Per-index caches filled by loadTrack and read back by selectTrack; frameTiles, levelData,
	 * animationIndex, frameBoxes and frameSets all use the same index.
	 */
	private static byte[][][] frameTiles;
	private static byte[][][] levelData;
	private static int[][] animationIndex;
	private static short[][] frameBoxes;
	private static ImageSequence[] frameSets;
	/**
	 * Block boundaries for the "fn" archive: block 0 holds entries 0 to 3 and block 1 holds entry
	 * 4.
	 */
	private static int[] resourceTableA = {0, 4, 5};
	private static int[] imageIds2 = {0, 1, 15, 16, 17, 21, 26, 32, 34, 44, 52, 63, 66, 69, 70, 71, 72, 73, 74, 75, 78,
			99, 100};
	private static int[] mapsTable = {0, 13, 26};
	private static int[] dotsTable = {0, 106};
	private static int[] offsetsA = {0, 6};
	private static int[] offsetsB = {0, 13, 26};
	private static int[] musicIds = {0, 13, 26};
	private static int[] bitmapTable = {0, 1};
	private static byte[][] levelTiles;
	private static byte[][] decodedBlocks;
	private static short[] blockIds;
	private static byte[][] spriteData;
	private static int blockCount = 0;
	private static byte[][] animData;
	private static byte currentLevel;
	private static short[] packState = new short[3];
	private static short[][] animFrames = new short[5][];
	private static byte cacheNext;
	private static int gapWidth;
	private static byte[][] soundData;
	private static int[] indices;
	private static boolean blocksLoaded;

	private static boolean recordStoreFailed = false;
	private static byte errorFlag = 0;
	private static int[] baseValues = {32768, -1, -1, -1, -1, -1, -1, 40961, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	private static int[] priorities = {10, 9};
	private static byte musicVolume = 70;
	private static byte musicVolume2 = 70;
	private static boolean musicAllowed = true;
	private static boolean musicOn = true;
	private static boolean cancelled = false;
	private static boolean busy = false;
	private static boolean inPlayerLoad = false;
	/**
	 * Twelve parallel slots; position i in players, playerStreams, playerGroup, playerSoundIds and
	 * playerCounts all describe the same entry.
	 */
	private static Player[] players = new Player[12];
	private static InputStream[] playerStreams = new InputStream[12];
	private static int[] playerGroup = new int[12];
	private static int[] playerSoundIds = new int[12];
	private static int[] playerCounts = new int[12];
	private static byte[] activeCounts = new byte[2];
	private static byte activePlayer = -1;
	private static int pendingSound = -1;
	private static int pendingLoops;
	private static String[] mimeTypes = {"audio/midi", "audio/x-wav"};
	private static int currentSoundId = -1;
	private static int queuedLoops;
	private static int modeFlag;
	private static long keysPressed = 0L;
	private static long keysHeld = 0L;
	private static long currentActions = 0L;
	private static long releasedActions = 0L;
	private static long keysLatched = 0L;
	private static long frameStart = 0L;
	private static int idleCount = 0;
	private static int codeBuffer;
	private static int codeModulus;
	private static boolean cheatEnabled = true;
	private static final int[][] keyCodeTable = {{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35},
			{42}, {-111}, {-111}, {-5}, {-3}, {-4}, {-1}, {-2}, {8}, {65, 97, 64}, {66, 98, 34}, {67, 99, 37},
			{68, 100, 45}, {69, 101, 51}, {0}, {71, 103, 61}, {72, 104, 35}, {0}, {74, 106, 42}, {0}, {0}, {0},
			{78, 110, 63}, {0}, {0}, {81, 113, 49}, {0}, {83, 115, 47}, {0}, {0}, {0}, {87, 119, 50}, {88, 120, 41},
			{0}, {90, 122, 40}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {10}, {0}, {0},
			{0}};
	private static int cheatFlags;
	private static int pointerX = 0;
	private static int pointerY = 0;
	private static int itemIndex = 0;
	public static AppConfig instance;
	private static Display display;
	private static boolean frameLimited = true;
	private static long lastTimeMs;
	private static long lastFrameTime = 0L;
	private static int flags = 1;
	public static Random random;
	public static int screenWidth = 360;
	public static int screenHeight = 640;
	public static short frameCounter2;
	private static boolean loadStarted = false;
	private static PACMANCE midlet;
	private static int currentState;
	public static ImageSequence[] frames;
	static int[] frameLengths;
	private static Image background;
	private static int textGap;
	private static int[][] animTable;
	private static int animFrame;
	private static int[] levelCounts;
	private static int pixelBufferColor;
	public static boolean isAnimating;
	private static long pauseStart;
	private static boolean cheatEnabled2;
	public static boolean debugMode;
	public static int gameMode2;
	private static boolean soundWasOn;
	private static boolean musicWasOn;
	static int loadStage;
	private static int nextStage;
	private static Slot[] buttons;
	private static boolean leftHover;
	private static boolean leftDrag;
	private static boolean downPressed;
	private static boolean downHover;
	private static int selX;
	private static int selY;
	private static int selWidth;
	private static int selHeight;
	private static int dragPiece;
	private static int pieceBase;
	private static int dragX;
	private static int dragY;
	private static int blinkPhase;
	private static int skipTiles;
	static boolean buttonsBuilt;
	private static boolean blinking;
	private static int blinkCounter;
	private static boolean blinkDone;
	private static int pendingDir;
	private static boolean gameOver3;
	private static boolean paused;
	private static long holdStart;
	private static boolean dragging;
	private static int[][] itemTable;
	private static byte[][] menuVisible;
	private static int[] menuItems;
	private static int currentScreen;
	private static int currentIndex;
	private static int[] historyIndex;
	private static int[] historyScreen;
	private static int[] historyScroll;
	private static int[] historyPos;
	private static int columnThreshold;
	private static int firstItem;
	private static int maxVisible;
	private static int itemCount;
	private static int lastPageSize;
	private static int startIndex;
	private static int otherValue;
	private static int menuTimer;
	private static int pendingArg;
	private static int fontSize;
	private static int columnX;
	private static int score;
	private static int levelCount;
	private static int maxRows;
	private static int columnSpacing;
	private static int firstRow;
	private static int[][] entries;
	private static int[] rowBuffer;
	private static int contentHeight;
	private static int bottomMargin;
	private static int idleTimer;
	private static int markerWidth;
	private static int headerHeight;
	private static int scrollX;
	static Sprite cursorSprite;
	private static Sprite arrowSprite;
	private static Sprite cursorSprite2;
	private static Sprite blinkySprite;
	private static Sprite dotCursorSprite;
	private static Sprite playerSprite;
	private static long lastFrameTime2;
	private static byte animFrame2;
	private static byte animStep;
	private static long lastBlinkTime;
	private static byte blinkOffset;
	private static byte[] frameOrder;
	private static byte[][] frameTable;
	private static int itemHeight;
	private static int cellSize;
	private static short[] frameDelays;
	private static byte[] pendingImage;
	private static int[] imageIds;
	private static int columnCount;
	private static int firstIndex;
	private static int columnPos;
	private static int cursorPos;
	private static int maxCols;
	private static Sprite logoSprite;
	private static int backgroundId;
	private static int letterWidth;
	private static int charCount;
	private static int cursorDigit;
	private static byte[] cycleValues;
	private static char[] alphabet;
	private static int levelOffset;
	private static int levelRow;
	private static int nextScreen;
	private static boolean isNewRecord;
	private static int optionIndex;
	private static int rowsShown;
	private static int pageCount;
	private static int scrollLimit;
	static byte rawFlag;
	static int[] counters;
	static byte[] recordBytes;
	static byte[] stateB;
	private static Date startDate;
	private static Calendar startCalendar;
	static long startTimeSeconds;
	static String[] playerNames;
	static int[] playerScores;
	static int entryCount;
	static int pendingScreen;
	private static int levelBase;
	private static int levelBits;
	private static boolean isTransitioning;
	private static boolean hasNewName;
	private static boolean hideSubtitle;
	private static boolean afterLoad;
	private static int saveStep;
	private static String versionKey = "NAMCO-LANG-PACK";
	static int recordCount;
	private static String infoKey;
	private static String infoText;
	private static String timeoutKey;
	private static String appKey;
	private static String flagKey;
	static int timeoutMillis;
	private static boolean helpShown;
	static boolean gameOver;
	private static String overrideKey;
	static String overrideValue;
	private static String debugKey;
	static String versionValue;
	private static PACMANCE linkMidlet;
	private static int nextState;
	private static SoundPlayer currentDialog;
	private static boolean hasStarted;
	private static boolean isHardMode = false;
	private static short difficulty = 231;
	private static byte language = 5;
	private static int highScore;
	private static int[] highScores;
	static int cellSize2;
	private static int mapHeight;
	static int mapWidth;
	private static int offsetY;
	static int viewWidth;
	static int frameLimit;
	static int layoutWidth;
	static int layoutHeight;
	static int margin;
	static int leftBound;
	static int rightBound;
	static int topBound;
	static int bottomBound;
	static int padding;
	static int quarterWidth;
	static int gridWidth;
	static int offsetTop;
	static int maxDelay;
	static int hudY;
	static int hudHeight;
	static int ghostRadius;
	static int powerTime;
	static int fruitX;
	static int fruitY;
	static int scoreX;
	static int scoreY;
	static int lifeX;
	static int lifeY;
	static int spacing;
	static int speed;
	static int exitCode;
	public static int gameMode;

	static {
		short[] cosineTable = {1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829,
				809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241,
				207, 173, 139, 104, 69, 34, 0};
		frames = new ImageSequence[100];
		frameLengths = new int[]{7, 10};
		background = null;
		textGap = 0;
		animTable = new int[][]{{0, 0}, {75, 37}, {1350, 675}, {45, 22}, {67, 33}, {0, 0}, {0, 0}};
		animFrame = 595;
		pixelBufferColor = -1;
		cheatEnabled2 = false;
		debugMode = false;
		gameMode2 = 0;
		loadStage = 0;
		nextStage = 0;
		buttons = null;
		leftHover = false;
		leftDrag = false;
		downPressed = false;
		downHover = false;
		selX = 0;
		selY = 0;
		selWidth = 0;
		selHeight = 0;
		dragPiece = 0;
		pieceBase = 0;
		dragX = 0;
		dragY = 0;
		blinkPhase = 0;
		skipTiles = 0;
		buttonsBuilt = false;
		blinking = false;
		blinkCounter = 0;
		blinkDone = false;
		pendingDir = -1;
		gameOver3 = false;
		paused = false;
		holdStart = 0L;
		dragging = false;
		// Rows of itemTable and menuVisible pair up by index: both have 34 rows, and each pair of
		// matching rows has the same length.
		itemTable = new int[][]{new int[0], {25, 26, 30, 66, 20}, {20, 31, 32, 34, 35, 36, 4262, 38, 66, 67},
				{20, 40, 41, 42, 43, 44, 45, 67, 66, 67},
				{109, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 67, 20, 67}, {71, 66, 67},
				{20, 26, 61, 64, 67, 66, 67}, {20, 118, 66, 67}, {20, 53, 55, 56, 57, 35, 54, 58, 67, 66, 67},
				{20, 20, 67}, {20, 20, 67}, {20, 20, 67}, {20, 20, 67}, {20, 20, 67}, {20, 20, 67}, {20, 20, 67},
				{167, 14, 15, 66, 20}, {65, 15, 14, 66, 20}, {48, 50, 51, 26, 61, 52, 38, 66, 20},
				{92, 15, 14, 66, 20}, {119, 15, 14, 66, 20}, {71, 66, 67}, {20, 88, 66, 67}, {20, 114, 20, 67},
				{20, 71, 72, 73, 74, 75, 76, 77, 78, 67, 66, 67}, {20, 70, 110, 112, 67, 66, 67}, {20, 20, 67},
				{20, 117, 20, 20}, {79, 20, 67}, {138, 66, 67}, {20, 130, 66, 67}, {20, 89, 20, 67},
				{20, 72, 74, 75, 76, 77, 78, 67, 66, 67}, {20, 6, 66, 20}};
		menuVisible = new byte[][]{new byte[0], {0, 5, 27, 1, 0}, {0, 7, 8, 9, 10, 13, 22, 21, 1, 21},
				{0, 23, 23, 23, 23, 23, 23, 2, 1, 2}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2}, {0, 1, 2},
				{0, 5, 42, 12, 2, 1, 2}, {0, 0, 1, 2}, {0, 14, 15, 16, 17, 18, 19, 20, 2, 1, 2}, {0, 0, 2},
				{0, 0, 2}, {0, 0, 2}, {0, 0, 2}, {0, 0, 2}, {0, 0, 2}, {0, 0, 2}, {0, 3, 4, 1, 0}, {0, 4, 3, 1, 0},
				{0, 24, 25, 5, 42, 26, 21, 1, 0}, {0, 4, 3, 1, 0}, {0, 4, 3, 1, 0}, {0, 1, 2}, {0, 0, 1, 2},
				{0, 0, 0, 2}, {0, 28, 29, 29, 29, 29, 29, 29, 29, 2, 1, 2}, {0, 30, 31, 32, 2, 1, 2}, {0, 0, 2},
				{0, 0, 0, 0}, {0, 0, 2}, {0, 1, 2}, {0, 0, 1, 2}, {0, 0, 0, 2}, {0, 30, 30, 30, 30, 30, 30, 2, 1, 2},
				{0, 0, 3, 4}};
		currentScreen = -1;
		currentIndex = -1;
		// Three-level history kept in four parallel arrays, with -1 marking an unused level.
		historyIndex = new int[]{-1, -1, -1};
		historyScreen = new int[]{-1, -1, -1};
		historyScroll = new int[]{-1, -1, -1};
		historyPos = new int[]{-1, -1, -1};
		entries = new int[105][2];
		rowBuffer = new int[1];
		idleTimer = 0;
		lastFrameTime2 = 0L;
		animFrame2 = 0;
		animStep = 0;
		lastBlinkTime = 0L;
		blinkOffset = 0;
		frameOrder = new byte[]{40, 43, 44, 43};
		frameTable = new byte[][]{{0, 1}, {8, 9}, {20, 21}, {26, 27}};
		imageIds = new int[]{78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98};
		columnCount = 0;
		firstIndex = 0;
		columnPos = 0;
		cursorPos = 0;
		maxCols = 0;
		cycleValues = new byte[10];
		// Index 0 is a space, followed by A to Z and then 0 to 9, for 37 characters in all.
		alphabet = new char[]{' ', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
				'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
		isNewRecord = false;
		scrollLimit = 0;
		rawFlag = 0;
		counters = new int[6];
		recordBytes = new byte[12];
		stateB = new byte[12];
		// playerNames and playerScores are parallel, holding up to 50 entries each.
		playerNames = new String[50];
		playerScores = new int[50];
		entryCount = 0;
		pendingScreen = 0;
		levelBase = 0;
		levelBits = 0;
		isTransitioning = false;
		hasNewName = false;
		hideSubtitle = false;
		afterLoad = true;
		saveStep = 0;
		recordCount = -1;
		infoKey = "Buy-Full-Version-URL";
		infoText = "";
		timeoutKey = "TRIAL_TIME_LIMIT";
		appKey = "NAMCO-HiScore-URL";
		flagKey = "MIDlet-Info-URL";
		timeoutMillis = 60000;
		helpShown = false;
		gameOver = false;
		overrideKey = "MIDlet-Vendor";
		overrideValue = "";
		debugKey = "Enable-Anniversary-Splash";
		hasStarted = true;
		highScore = 0;
		highScores = new int[5];
	}

	/**
	 * Only records the archive to use; nothing is opened here. Resetting currentBlock to -1 makes
	 * the next readEntry open the block file fresh, even if the block number matches the one read
	 * last.
	 */
	private static void openArchive(String name, int[] offsets) {
		currentName = name;
		entryOffsets = offsets;
		currentBlock = -1;
	}


	/**
	 * Releases the open block file and its tables. Resetting currentBlock means a later readEntry
	 * reopens its file instead of using the closed stream. If no stream is open, the close throws
	 * inside the try and the error is ignored.
	 */
	static void closeArchive() {
		counts = null;
		entrySizes = null;
		try {
			archiveStream.close();
		} catch (Exception ex) {
		}
		archiveStream = null;
		System.gc();
		currentBlock = -1;
	}

	// Reads one entry of the archive; each block file starts with a table of little-endian entry sizes.
	static byte[] readEntry(int entry) {
		try {
			int index = -1;

			// Linear search for the block whose range contains the entry. With {0, 4, 5}, entry 2
			// falls in block 0 and entry 4 in block 1. An entry outside every range leaves index
			// at -1, the later array lookups throw, and the catch returns null.
			for (int block = 0; block < (entryOffsets.length - 1); block++) {
				if (entry >= entryOffsets[block] && entry < entryOffsets[block + 1]) {
					index = block;

					break;
				}
			}

			if (currentBlock != index) {
				currentBlock = index;
				blockEntryCount = entryOffsets[currentBlock + 1] - entryOffsets[currentBlock];
				counts = new int[blockEntryCount];
				entrySizes = new int[blockEntryCount];
				// The block file name is the base name followed by the block number, so block 0 of
				// "fn" is "fn0".
				archivePath = new StringBuffer().append(currentName).append(currentBlock).toString();

				if (archiveStream != null) {
					archiveStream.close();
					archiveStream = null;
				}

				archiveStream = openResource(archivePath);
				// The file starts with one 4-byte size per entry, so after reading that table the
				// stream sits at 4 times the entry count. Example: a 4-entry block has a 16-byte
				// table, so its first entry starts at offset 16.
				streamPos = 4 * blockEntryCount;
				counts[0] = streamPos;

				for (int i = 0; i < blockEntryCount; i++) {
					entrySizes[i] = readIntLE(archiveStream);
				}

				// Each offset is the previous offset plus the previous entry's size. With sizes 10
				// and 20, the offsets are 16, 26 and 46.
				for (int i = 1; i < blockEntryCount; i++) {
					counts[i] = counts[i - 1] + entrySizes[i - 1];
				}
			}

			int entryIndex = entry - entryOffsets[currentBlock];

			// A forward seek only needs a skip. The stream cannot move backwards, so reaching an
			// earlier entry means reopening the file and skipping from its start. When the offsets
			// are equal, the stream is already in place.
			if (counts[entryIndex] > streamPos) {
				archiveStream.skip(counts[entryIndex] - streamPos);
			} else if (counts[entryIndex] < streamPos) {
				archiveStream.close();
				archiveStream = openResource(archivePath);
				archiveStream.skip(counts[entryIndex]);
			}

			int size = entrySizes[entryIndex];
			byte[] data = new byte[size];
			archiveStream.read(data, 0, size);
			// Records where the stream now stands, so reading the next entry in order needs no
			// skip at all.
			streamPos = counts[entryIndex] + size;

			return data;
		} catch (Exception ex) {
			return null;
		}
	}


	/**
	 * Despite the surrounding names, this reads the high byte first: bytes 0x01 then 0x02 give
	 * 258. The final mask keeps the result between 0 and 65535.
	 */
	private static int readUnsignedShort(byte[] data, int offset) {
		return (data[offset + 1] & 0xff) + ((data[offset] & 0xff) << 8) & 0xffff;
	}


	/**
	 * Reads the low byte first: bytes 1, 0, 0, 0 give 1. An IOException yields 0 instead of
	 * propagating.
	 */
	private static int readIntLE(InputStream stream) {
		try {
			return (stream.read() & 0xff) + ((stream.read() & 0xff) << 8)
					+ ((stream.read() & 0xff) << 16) + ((stream.read() & 0xff) << 24);
		} catch (IOException ex) {
			return 0;
		}
	}


	/**
	 * Consumes pendingText exactly once. It is cleared before the request, so a repeat call does
	 * nothing even if the request fails. loading is set only after the request and the 500 ms
	 * pause both complete without throwing.
	 */
	private static void openPlatformUrl() {
		if (pendingText != null) {
			String url = pendingText;
			pendingText = null;

			try {
				((MIDlet) midlet).platformRequest(url);
				Thread.sleep(500L);

				loading = true;
			} catch (Exception ex) {
			}
		}
	}


	/**
	 * Does nothing if this index is already cached. Otherwise it parses the index's tables, stores
	 * them in the per-index caches and leaves them in the shared fields as the current set. It
	 * needs charTable from loadCharset, because every per-character array is sized from
	 * charTable.length.
	 */
	private static void loadTrack(int blockIndex) {
		if (frameSets[blockIndex] != null) {
			return;
		}

		openArchive("fn", resourceTableA);

		// Entry 0 holds the character table, and each index uses two consecutive entries after it,
		// a table entry and an image entry. Index 0 reads entries 1 and 2; index 1 reads entries 3
		// and 4.
		int entry = 1 + (blockIndex << 1);
		byte[] data = readEntry(entry);

		// The plain header is three bytes: bonusLevel, bottomOffset and phase. When the marked
		// header is present, those three values follow it instead, so the record data starts at
		// offset 6.
		int offset = 3;
		byte firstByte = data[0];
		byte secondByte = data[1];
		phase = data[2];
		boolean extended = false;

		// "FAC" header marks the extended format with paired glyphs
		if (firstByte == 70 && secondByte == 65 && phase == 67) {
			extended = true;
			firstByte = data[3];
			secondByte = data[4];
			phase = data[5];
			offset = 6;
		}

		bottomOffset = secondByte;
		bonusLevel = firstByte;
		singleCount = readUnsignedShort(data, offset);
		offset += 2;

		if (extended) {
			// In the extended layout the pair count follows the single count, at bytes 8 and 9.
			pairCount = readUnsignedShort(data, 8);
			offset += 2;
		}

		int length = charTable.length;
		glyphWidths = new byte[length];
		glyphHeights = new byte[length];
		glyphXOffsets = new byte[length];
		tileData = new byte[length];
		glyphBaseline = new byte[length];
		spriteNext = new short[length];
		frameCounter = 1;

		if (pairCount > 0) {
			levelData2 = new byte[pairCount << 1];
			dotBytes = new byte[pairCount << 1];
			colorData = new byte[pairCount << 1];
		}

		frameTiles[blockIndex] = new byte[5][];
		levelData[blockIndex] = new byte[3][];
		animationIndex[blockIndex] = new int[4];

		// Next free position in the shared pair arrays; each pair record fills two positions.
		int slot = 0;

		// Each single record is 6 bytes: the key, then five bytes stored under that key.
		// spriteNext[key] = -1 marks the key as having no pair data.
		for (int i = 0; i < singleCount; i++) {
			int key = data[offset++] & 0xff;
			glyphWidths[key] = data[offset++];
			glyphHeights[key] = data[offset++];
			glyphXOffsets[key] = data[offset++];
			tileData[key] = data[offset++];
			glyphBaseline[key] = data[offset++];
			spriteNext[key] = -1;
		}

		// Each pair record is 10 bytes: the key, three bytes stored under the key, then two groups
		// of three bytes. spriteNext[key] holds the position of the first group. Example: the
		// first pair record stores its groups at positions 0 and 1, and the second at 2 and 3.
		for (int i = 0; i < pairCount; i++) {
			int key = data[offset++] & 0xff;
			glyphWidths[key] = data[offset++];
			glyphHeights[key] = data[offset++];
			glyphBaseline[key] = data[offset++];
			spriteNext[key] = (short) slot;

			for (int j = 0; j < 2; j++) {
				int value = data[offset++] & 0xff;
				levelData2[slot] = (byte) value;
				dotBytes[slot] = data[offset++];
				colorData[slot] = data[offset++];
				slot++;
			}
		}

		// Keys 0 and 1 are always forced to width phase with no pair data, overriding whatever the
		// records set for them.
		glyphWidths[0] = phase;
		spriteNext[0] = -1;
		glyphWidths[1] = phase;
		spriteNext[1] = -1;

		// The entry right after the table entry holds the image data, loaded into a new
		// ImageSequence starting at frame 0.
		byte[] data2 = readEntry(entry + 1);
		soundPlayer = new ImageSequence();
		soundPlayer.load(data2, 0);
		soundPlayer.setFrame(0);

		frameTiles[blockIndex][0] = glyphHeights;
		frameTiles[blockIndex][1] = glyphWidths;
		frameTiles[blockIndex][2] = glyphBaseline;
		frameTiles[blockIndex][3] = dotBytes;
		frameTiles[blockIndex][4] = colorData;

		levelData[blockIndex][0] = glyphXOffsets;
		levelData[blockIndex][1] = tileData;
		levelData[blockIndex][2] = levelData2;

		frameBoxes[blockIndex] = spriteNext;

		animationIndex[blockIndex][0] = phase;
		animationIndex[blockIndex][1] = bonusLevel;
		animationIndex[blockIndex][2] = bottomOffset;
		animationIndex[blockIndex][3] = pairCount;

		frameSets[blockIndex] = soundPlayer;
		// Marks this index as the one whose arrays now sit in the shared fields, so a later
		// selectTrack for the same index skips the copy.
		cacheVersion = blockIndex;
		closeArchive();
		System.gc();
	}


	/**
	 * Copies cached tables for the given index back into the shared fields, but only when a
	 * different index is current. The index must already have been loaded by loadTrack, or its
	 * cache rows are null. frameCounter is reset to 1 every time, even when no copy happens.
	 */
	private static void selectTrack(int track, int extra) {
		if (cacheVersion != track) {
			glyphHeights = frameTiles[track][0];
			glyphWidths = frameTiles[track][1];
			glyphBaseline = frameTiles[track][2];
			dotBytes = frameTiles[track][3];
			colorData = frameTiles[track][4];

			glyphXOffsets = levelData[track][0];
			tileData = levelData[track][1];
			levelData2 = levelData[track][2];

			spriteNext = frameBoxes[track];

			phase = (byte) animationIndex[track][0];
			bonusLevel = animationIndex[track][1];
			bottomOffset = animationIndex[track][2];
			pairCount = animationIndex[track][3];

			soundPlayer = frameSets[track];
		}

		cacheVersion = track;
		frameCounter = 1;
	}

	/**
	 * Makes index 0 current through selectTrack; index 0 must already have been loaded.
	 */
	public static void selectDefaultTrack(int blockIndex) {
		selectTrack(0, 1);
	}


	/**
	 * Loads the character table at most once per run; a later call returns immediately while
	 * charTable is set. Entry 0 holds a 16-bit count followed by that many 16-bit codes, each read
	 * high byte first. Example: bytes 00 02 00 41 00 42 give two characters, 0x41 and 0x42.
	 */
	private static void loadCharset() {
		if (charTable == null) {
			openArchive("fn", resourceTableA);
			byte[] data = readEntry(0);
			int offset = 0;
			int count = readUnsignedShort(data, 0);
			offset += 2;
			charTable = new char[count];

			for (int i = 0; i < count; i++) {
				charTable[i] = (char) readUnsignedShort(data, offset);
				offset += 2;
			}

			closeArchive();
		}
	}

	// Encodes the text and draws all of its bytes.
	public static void drawText(Graphics graphics, String text, int x, int y, int color) {
		byte[] data = encodeText(text);
		// The range runs from the first to the last byte of the encoding, so a five-byte encoding
		// passes 0 and 4.
		drawEncodedText(graphics, data, x, y, 0, data.length - 1, color);
	}

}
