/*
 * Holds the game's shared state as static fields on a single Canvas and implements the resource
 * and text loading paths shown here. openArchive picks an archive base name and its table of block
 * boundaries. readEntry maps a global entry number to a block file, reads that file's size table
 * and seeks to the entry, reusing the open stream when it can. closeArchive drops that state
 * again. loadCharset must run before loadFont, because loadFont sizes its per-character tables
 * from charTable. loadFont parses one index's tables and caches them, and selectFont copies a
 * cached set back into the shared fields that the drawing code reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class AppConfig extends Canvas implements Runnable, PlayerListener {
	// Set while resize runs, so a nested sizeChanged does not start a second relayout.
	private static boolean resizing;
	private static String archiveName;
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
	private static int[] entryPositions;
	private static int[] entrySizes;
	private static InputStream archiveStream;
	/**
	 * Current read position of archiveStream within the block file, kept so readEntry can skip
	 * forward instead of reopening the file.
	 */
	private static int streamPos;
	private static boolean exitRequested;
	private static boolean hasInfoUrl;
	private static String pendingUrl;
	private static String infoUrl;
	/**
     * Maps a glyph index to its character. encodeText searches it and getTextString indexes it, so
     * its order defines the byte encoding.
     */
	private static char[] charTable;
	private static byte spaceWidth;
	/**
     * Row pitch for kind-5 screens, added to lineSpacing for each shown line.
     */
	private static int fontHeight;
	private static int singleCount;
	private static int pairCount;
	/**
     * Indexed by unsigned glyph byte. Width plus letterSpacing is the advance used alike by
     * drawing, measuring and wrapping.
     */
	private static byte[] glyphWidths;
	private static byte[] glyphHeights;
	private static byte[] glyphBaseline;
	private static byte[] glyphSourceX;
	private static byte[] glyphSourceY;
	/**
     * Per glyph, the index of its first component entry in the part tables, or -1 for a plain
     * glyph cut straight from fontImage.
     */
	private static short[] glyphParts;
	/**
     * Component entries use two consecutive slots: the first names the glyph drawn as a component,
     * the second names the glyph to continue with.
     */
	private static byte[] partGlyphs;
	/**
     * When the second slot of a pair is negative, its negation is the component's x offset and the
     * pen does not advance.
     */
	private static byte[] partOffsetsX;
	private static byte[] partOffsetsY;
	// Font used for the letter row; its frame selects the highlight.
	private static ImageSequence fontImage;
	private static int fontBaseline;
	private static int letterSpacing;
	/**
	 * Index whose tables currently sit in the shared fields; starting at -1 means the first
	 * selectFont call always copies from the caches.
	 */
	/**
     * Copied into every wrapped line table header; getWrappedLines compares it to spot tables
     * built for another font.
     */
	/**
	 * Starts at -1, meaning no font is loaded; state 5 resets it to -1 before loading.
	 */
	private static int currentFont = -1;
	/**
	 * Per-index caches filled by loadFont and read back by selectFont; fontGlyphTables, fontSourceTables,
	 * fontHeaders, fontGlyphParts and fontImages all use the same index.
	 */
	private static byte[][][] fontGlyphTables;
	private static byte[][][] fontSourceTables;
	private static int[][] fontHeaders;
	private static short[][] fontGlyphParts;
	private static ImageSequence[] fontImages;
	/**
	 * Block boundaries for the "fn" archive: block 0 holds entries 0 to 3 and block 1 holds entry
	 * 4.
	 */
	private static int[] fontsTable = {0, 4, 5};
	// entry index table of the "imgs" archive
	/**
	 * Passed to openArchive in state 5; its 23 entries match the 23 slots of textFragments.
	 */
	private static int[] imageArchiveIndex = {0, 1, 15, 16, 17, 21, 26, 32, 34, 44, 52, 63, 66, 69, 70, 71, 72, 73, 74, 75, 78,
			99, 100};
	private static int[] mapsTable = {0, 13, 26};
	private static int[] dotsTable = {0, 106};
	/**
     * Offset tables passed to openArchive together with an archive name; mapsTable, turnsTable and
     * waysTable hold the same values.
     */
	private static int[] sceneTable = {0, 6};
	private static int[] turnsTable = {0, 13, 26};
	private static int[] waysTable = {0, 13, 26};
	// entry index table of the "sintable" archive
	private static int[] sinTableIndex = {0, 1};
	/**
     * textBlocks, expandedTexts and packedTextIds are parallel arrays; only the first
     * packedTextCount entries are in use.
     */
	/**
     * Holds up to 13 blocks. A language switch clears all 13 slots and sets every packedTextIds
     * entry to -1, so loadTextPack has to read them again.
     */
	private static byte[][] textBlocks;
	private static byte[][] expandedTexts;
	private static short[] packedTextIds;
	/**
     * Has 23 slots, the same count as imageArchiveIndex, and all of them are cleared on a language
     * switch.
     */
	private static byte[][] textFragments;
	private static int packedTextCount = 0;
	/**
     * Indexed by entry number. When a pack is loaded, the language switch nulls every slot from
     * loadedPackInfo[1] up to loadedPackInfo[1] + loadedPackInfo[2] - 1.
     */
	private static byte[][] texts;
	private static byte currentPack;
	/**
     * Index 0 holds the pack number last loaded, index 1 its first text id, and index 2 its text
     * count.
     */
	// [0]: -1 when nothing is loaded, [1]: first entry, [2]: entry count
	private static short[] loadedPackInfo = new short[3];
	/**
     * Five wrapped line tables; wrapCacheNext is the round-robin index of the next slot to evict.
     */
	/**
     * Five slots, all nulled after a language switch so that no line built from the old texts
     * stays in use.
     */
	private static short[][] wrapCache = new short[5][];
	private static byte wrapCacheNext;
	/**
     * Extra vertical gap added to cellSize per row of bottom text in the grid and list layouts.
     */
	private static int lineSpacing;
	private static byte[][] stringTable;
	private static int[] stringIds;
	private static boolean textsLoaded;
	/**
     * Once set after a failed save, nothing in this code clears it, so all later loads and saves
     * are skipped.
     */
	private static boolean storageDisabled = false;
	/**
     * 0 means no exit prompt. At 1 the next frame moves it to 2, and at 2 one key mask exits the
     * game while another sets it back to 0. While it is nonzero, screen updates are skipped.
     */
	static byte errorFlag = 0;
	// sound played for each game event, -1 for none
	private static int[] eventSounds = {32768, -1, -1, -1, -1, -1, -1, 40961, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	/**
     * Indexed by the low nine bits of a sound code; a playing sound with bit 0x8000 is displaced
     * only by one whose value is strictly higher.
     */
	private static int[] priorities = {10, 9};
	private static byte musicVolume = 70;
	private static byte effectsVolume = 70;
	private static boolean musicAllowed = true;
	private static boolean effectsOn = true;
	/**
     * Set by the first pause that closes the players, and by a deviceUnavailable event. Because
     * pause checks it first, the current sound is recorded only once per interruption.
     */
	private static boolean cancelled = false;
	/**
     * pause spins while this is true, so it never closes players that are in use.
     */
	private static volatile boolean soundBusy = false;
	private static boolean inPlayerLoad = false;
	/**
	 * Twelve parallel slots; position i in players, playerStreams, playerTypes, playerSoundIds and
	 * playerCounts all describe the same entry.
	 */
	/**
     * The twelve player slots are parallel across players, playerStreams, playerTypes,
     * playerSoundIds and playerCounts.
     */
	/**
     * Parallel arrays over the twelve player slots: the Player, its group index into activeCounts,
     * the sound code it holds (-1 when empty) and its remaining loop count.
     */
	/**
     * Slot arrays of length 12 that run in parallel: the player, its stream, its type, its sound
     * id and the loops it has left.
     */
	private static Player[] players = new Player[12];
	private static InputStream[] playerStreams = new InputStream[12];
	private static int[] playerTypes = new int[12];
	private static int[] playerSoundIds = new int[12];
	private static int[] playerCounts = new int[12];
	/**
     * Counts started players per group, so every playerTypes value must be 0 or 1.
     */
	private static byte[] activeCounts = new byte[2];
	/**
     * Slot of the player started for a code with bit 0x8000, or -1 when there is none.
     */
	/**
     * Slot of the sound that is playing, or -1. pause reads this slot's sound id and loop count.
     */
	private static byte activePlayer = -1;
	private static int pendingSound = -1;
	private static int pendingLoops;
	/**
     * Indexed by the sound id's type bits, so only types 0 and 1 have a mime type.
     */
	private static String[] mimeTypes = {"audio/midi", "audio/x-wav"};
	private static int queuedSound = -1;
	private static int queuedLoops;
	private static int orientation;
	/**
     * Action bit masks: keysPressed follows the physical keys, keysHeld latches presses until
     * resetInput, and currentActions and keysLatched are cleared every frame.
     */
	/**
     * Key bit masks. currentActions keeps the mask from the frame before, and keysLatched
     * collects held keys for auto-repeat.
     */
	/**
     * 64-bit action masks; tick zeroes all three at the end of a pass when keysHeld is nonzero.
     */
	private static long keysPressed = 0L;
	private static long keysHeld = 0L;
	private static long currentActions = 0L;
	private static long keysReleased = 0L;
	private static long keysLatched = 0L;
	private static long lastRepeatTime = 0L;
	/**
     * While this is positive, every frame clears keysPressed and keysHeld. The frame that brings
     * it to zero also calls resetInput.
     */
	private static int idleCount = 0;
	private static int cheatCode;
	private static int cheatModulus;
	private static boolean cheatsEnabled = true;
	private static final int[][] keyCodeTable = {{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35},
			{42}, {-6}, {-7}, {-5}, {-3}, {-4}, {-1}, {-2}, {8}, {65, 97, 64}, {66, 98, 34}, {67, 99, 37},
			{68, 100, 45}, {69, 101, 51}, {0}, {71, 103, 61}, {72, 104, 35}, {0}, {74, 106, 42}, {0}, {0}, {0},
			{78, 110, 63}, {0}, {0}, {81, 113, 49}, {0}, {83, 115, 47}, {0}, {0}, {0}, {87, 119, 50}, {88, 120, 41},
			{0}, {90, 122, 40}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {10}, {0}, {0},
			{0}};
	private static int cheatFlags;
	private static int touchX = 0;
	private static int touchY = 0;
	/**
     * pointerPhase records the pointer phase: 0 idle, 1 pressed, 2 dragged, 3 released.
     * 1 and 2 are handled as a press and a touch in progress, 3 as the end of a touch, after which
     * it is reset to 0.
     * In screen 10 any nonzero value ends the splash. The value is cleared at the end of every
     * screen-10 frame.
     */
	private static int pointerPhase = 0;
	public static AppConfig instance;
	private static Display display;
	private static boolean limitFrameRate = true;
	private static long frameTime;
	private static long lastFrameTime = 0L;
	/**
     * Bit 2 makes closePlayer stop and deallocate a player before closing it.
     */
	/**
     * Bit 2 marks the suspended state that input and paint check; the constructor adds bit 4.
     */
	// bit 1: running, bit 2: paused, bit 4: shown, bit 8: waiting for resume
	/**
     * Starts at 1; tick clears bit 4 while the online score calls run and sets it again after
     * them.
     */
	static int runState = 1;
	public static Random random;
	/**
     * Default size; setupLevel derives maxRows and the scrollX range from these two
     * values.
     */
	// Screen size.
	/**
     * Default canvas size in pixels; every layout formula below measures from these two values.
     */
	public static int screenWidth = 360;
	/**
   * Both sizes are public and not final. The layout and draw methods read them on each call, so a
   * new size takes effect at the next layout.
   */
	public static int screenHeight = 640;
	/**
     * If positive, run pauses once the gap between two frames exceeds this many milliseconds while
     * the shown bit is set. If zero or less, hideNotify pauses at once.
     */
	public static short maxFrameGap;
	private static boolean loadingStarted = false;
	private static PACMANCE midlet;
	/**
     * Current screen code. New values are written to nextState and take effect through
     * applyPendingState at the end of a frame.
     */
	private static int currentState;
	/**
   * Layout and drawing index this array directly at 60, 61, 73, 75 and 76. It must therefore be
   * filled and at least 77 long before they run.
   */
	public static ImageSequence[] frames;
	static int[] languageImageIds;
	private static Image splashImage;
	/**
     * Either 0 or 1, and 1 only when step 2 finds the platform string match. It lengthens every
     * edge-tiling loop and shifts the side pieces of the soft-key panels outward by this many
     * pixels.
     */
	private static int tileOverlap;
	private static int[][] animTable;
	/**
     * Counts down by 10 per frame in screens 19 and 20. From 595 it first drops below zero on the
     * 60th frame, since 595 - 600 = -5, which is about 3.9 s at 65 ms a frame.
     */
	private static int fadeTimer;
	/**
     * One 64x64 tile of ARGB pixels (4096 ints). fillColor records the colour it currently holds.
     */
	private static int[] fillBuffer;
	private static int fillColor;
	public static boolean showSoundMode;
	static Sprite soundIcon;
	static int soundIconX;
	static int soundIconY;
	private static long soundModeShownTime;
	private static boolean anniversarySplash;
	public static boolean debugMode;
	/**
     * Takes only the values 0 and 2 through cycleSoundMode. It is saved as a single byte.
     */
	public static int soundMode;
	private static boolean savedMusic;
	private static boolean savedEffects;
	/**
     * Incremented before it is tested, so loading screen 30 does one step per frame. Steps 2 and 4
     * fall to the default branch and do no work.
     */
	/**
     * Index of the last step run by runLoadStep, from 0 up to a ceiling of 19; setStage puts it
     * back to 0.
     */
	static int loadStage;
	private static int nextStage;
	/**
     * Touch targets. Each hit test reads row as the left x and col as the top y, with width and
     * height giving the extent.
     */
	// Touch areas of the current screen.
	private static Slot[] buttons;
	/**
     * These four highlight flags are set by processDrag and all cleared once the pointer leaves
     * the selX/selY/selWidth/selHeight rectangle, or on release.
     */
	// Held state of the four arrows on the name entry screen.
	private static boolean rightPressed;
	private static boolean leftPressed;
	private static boolean upPressed;
	private static boolean downPressed;
	private static int selX;
	private static int selY;
	private static int selWidth;
	private static int selHeight;
	/**
     * Absolute menuItems index of the toggle entry last pressed on screens 1, 6 and 18.
     */
	private static int pressedEntry;
	/**
     * Scroll offset into menuItems: on-screen button index maps to menuItems[col + skippedItems +
     * index + 1].
     */
	private static int listScroll;
	/**
     * dragX and dragY hold the swipe anchor; -1 means no anchor yet.
     */
	private static int dragX;
	private static int dragY;
	/**
     * 0 selects swipe input in state 60; any other value selects taps read relative to the player
     * position.
     */
	/**
   * Toggled by toggleInputMode, so it only ever holds 0 or 1.
   */
	private static int inputMode;
	/**
     * Number of entries carrying the 4096 flag up to the tapped item, counted on release for
     * screen kind 0.
     */
	private static int skippedItems;
	/**
   * While this is false, the next layout call runs releaseButtons and allocates a new Slot array and
   * new Slot objects. While it is true, the call only rewrites the coordinates of the Slots that
   * already exist and keeps the old array length. A screen that needs a different number of
   * buttons therefore needs this reset to false first.
   */
	static boolean buttonsBuilt;
	/**
     * While true, processDrag and the movement part of tick do nothing.
     */
	/**
     * While blinking is true, drawSoftKeys counts blinkCounter down once per paint. When the count
     * drops below zero, blinking ends and blinkDone is set.
     */
	private static boolean blinking;
	private static int blinkCounter;
	private static boolean blinkDone;
	/**
     * Index given to startBlink, read when the blink ends; -1 once consumed.
     */
	private static int pendingDir;
	/**
     * Set only while drawSoftKeys draws one soft-key panel, so drawPanel and drawHighlightPanel span
     * half the width instead of the full width.
     */
	private static boolean leftPanel;
	private static boolean rightPanel;
	/**
     * Time of the last hold-repeat firing; 0 means no hold is in progress.
     */
	private static long holdStart;
	/**
     * In tap mode this is set on release, and the next press or move is read as a direction target
     * and clears it.
     */
	private static boolean dragging;
	// Per-screen menu entries; bit 0x1000 hides an entry.
	private static int[][] itemTable;
	private static byte[][] menuActions;
	/**
     * Entries start at index 1; the last two positions serve as the two action slots in
     * menuActions, so list navigation stops at length - 3.
     */
	private static int[] menuItems;
	/**
   * Passed to getScreenKind, whose result picks the layout branch in layoutButtons.
   */
	private static int currentScreen;
	private static int currentIndex;
	private static int[] historyIndex;
	private static int[] historyScreen;
	private static int[] historyScroll;
	private static int[] historyRows;
	/**
     * When itemCount is below this, kinds 0 and 3 show scroll buttons and the grid on screen 4
     * scrolls instead of wrapping.
     */
	/**
   * When itemCount is below this value, the list and grid layouts add two 40-pixel centred slots
   * at the end of the array.
   */
	private static int totalRows;
	private static int firstItem;
	private static int maxVisible;
	private static int itemCount;
	private static int lastPageSize;
	private static int startIndex;
	private static int soundModeText;
	/**
     * Drives the open and close animation of the frame in state 45; only its absolute value sets
     * the size, and a positive value makes the frame use lastPageSize rows.
     */
	private static int menuTimer;
	private static int transitionTarget;
	private static int textAnchor;
	private static int columnX;
	private static int selectionWidth;
	/**
     * textRowCount and maxRows bound firstRow; scroll buttons appear on kinds 1 and 5
     * when the width exceeds the start.
     */
	private static int textRowCount;
	/**
   * Set by layoutMenu to the number of rows that fit between the 80 pixels reserved at the top and
   * the 40 at the bottom.
   */
	private static int maxRows;
	private static int textRowsShown;
	private static int firstRow;
	private static int[][] entries;
	private static int[] rowBuffer;
	private static int contentHeight;
	static int bottomMargin;
	/**
     * Counts from 4 down to -4 and then wraps to 5. A key press sets it to -1.
     */
	private static int idleTimer;
	private static int markerWidth;
	private static int headerHeight;
	/**
     * Horizontal position that tick advances and wraps between -(screenWidth + markerWidth)
     * / 2 and +(screenWidth + markerWidth) / 2.
     */
	private static int scrollX;
	static Sprite cursorSprite;
	private static Sprite arrowSprite;
	private static Sprite verticalArrowSprite;
	private static Sprite trophySprite;
	private static Sprite dotCursorSprite;
	private static Sprite playerSprite;
	private static long lastAnimTime;
	private static byte animFrame;
	private static byte animStep;
	private static long lastBlinkTime;
	private static byte blinkOffset;
	private static byte[] frameOrder;
	private static byte[][] frameTable;
	private static int itemHeight;
	private static int cellSize;
	private static short[] pageLines;
	private static byte[] imageMarker;
	private static int[] imageIds;
	/**
     * Grid state for screen 4: 12 cells in columnCount columns, gridCell is the cell index, gridRow
     * its row and firstGridRow the first shown row.
     */
	private static int columnCount;
	private static int firstGridRow;
	private static int gridCell;
	private static int gridRow;
	private static int captionLines;
	private static Sprite digitSprite;
	private static int textId;
	private static int letterWidth;
	/**
     * Name editor: ten positions, cycleValues[i] indexes alphabet in the range 0 to charCount - 1,
     * and cursorDigit is the edited position.
     */
	private static int charCount;
	/**
   * Index from 0 to 9 of the letter under the cursor. It places the cursor highlight, the two
   * digit arrows and their touch slots.
   */
	private static int cursorDigit;
	/**
   * Each entry is an index into alphabet, and the first ten entries are read.
   */
	/**
     * Filled by buildKeyIndex with one alphabet index per character of a name, up to ten of them.
     */
	private static byte[] cycleValues;
	private static char[] alphabet;
	private static int levelOffset;
	/**
     * Selected tab on the paged counter screen; nextTab keeps it in 0..5, and it indexes both
     * counters and the text blocks 40..45.
     */
	private static int levelRow;
	private static int nextScreen;
	private static boolean syncScreenShown;
	private static int pageIndex;
	private static int rowsShown;
	private static int pageCount;
	private static int counterIndex;
	static byte rawFlag;
	/**
     * Counter values indexed by levelRow on the tab screen and by counterIndex for the player's own
     * score row.
     */
	static int[] counters;
	/**
     * Written raw by saveSettings with no length in front, so a reader has to know its size in
     * advance.
     */
	/**
     * Holds one flag per grid cell; a non-zero entry draws that cell's trophySprite frame instead
     * of the empty-cell marker. Saved data refills it.
     */
	static byte[] trophies;
	static byte[] newTrophies;
	private static Date startDate;
	private static Calendar startCalendar;
	/**
     * Set in step 2 to seconds since the epoch, taken from a Calendar whose hour and minute are
     * zeroed and whose second is 1.
     */
	static long todaySeconds;
	static String[] playerNames;
	static int[] playerScores;
	static int ownEntry;
	static int scoreCount;
	private static int selectedLevel;
	private static int globalMode;
	private static boolean personalOnly;
	private static boolean hasNewName;
	/**
     * True when the restored key is null or empty. In that case a kind-6 screen gets a shorter
     * frame, with two fewer cell rows.
     */
	private static boolean hideSubtitle;
	private static boolean afterLoad;
	private static int saveStep;
	private static String firstProbeKey = "NAMCO-LANG-PACK";
	static int languageIndex;
	private static String infoKey;
	private static String overrideValue;
	private static String timeoutKey;
	private static String scoreUrlKey;
	private static String flagKey;
	static int timeoutMillis;
	private static boolean helpShown;
	static boolean gameOver;
	private static String vendorKey;
	static String vendor;
	private static String splashKey;
	static String appVersion;
	private static PACMANCE platformMidlet;
	private static int nextState;
	/**
   * Only tested against null here: a non-null player moves the case 0 list and its first arrow
   * slot below bottomMargin.
   */
	private static SoundPlayer gameScreen;
	// Settings loaded by configureMode().
	private static boolean modeFlag;
	private static boolean modeExtraFlag = false;
	private static short modeValue = 231;
	private static byte modeStep = 5;
	private static int modeIndex;
	/**
   * configureMode writes indices 0 to 4 without creating the array, so the array must exist with
   * at least five elements before it runs.
   */
	private static int[] modeThresholds;
	static int sheetTileSize;
	private static int baseWidth;
	static int mapHeight;
	private static int verticalOffset;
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
		languageImageIds = new int[]{7, 10};
		splashImage = null;
		tileOverlap = 0;
		animTable = new int[][]{{0, 0}, {75, 37}, {1350, 675}, {45, 22}, {67, 33}, {0, 0}, {0, 0}};
		fadeTimer = 595;
		fillColor = -1;
		anniversarySplash = false;
		debugMode = false;
		soundMode = 0;
		loadStage = 0;
		nextStage = 0;
		buttons = null;
		rightPressed = false;
		leftPressed = false;
		upPressed = false;
		downPressed = false;
		selX = 0;
		selY = 0;
		selWidth = 0;
		selHeight = 0;
		pressedEntry = 0;
		listScroll = 0;
		dragX = 0;
		dragY = 0;
		inputMode = 0;
		skippedItems = 0;
		buttonsBuilt = false;
		blinking = false;
		blinkCounter = 0;
		blinkDone = false;
		pendingDir = -1;
		leftPanel = false;
		rightPanel = false;
		holdStart = 0L;
		dragging = false;
		// Rows of itemTable and menuActions pair up by index: both have 34 rows, and each pair of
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
		menuActions = new byte[][]{new byte[0], {0, 5, 27, 1, 0}, {0, 7, 8, 9, 10, 13, 22, 21, 1, 21},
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
		historyRows = new int[]{-1, -1, -1};
		entries = new int[105][2];
		rowBuffer = new int[1];
		idleTimer = 0;
		lastAnimTime = 0L;
		animFrame = 0;
		animStep = 0;
		lastBlinkTime = 0L;
		blinkOffset = 0;
		frameOrder = new byte[]{40, 43, 44, 43};
		frameTable = new byte[][]{{0, 1}, {8, 9}, {20, 21}, {26, 27}};
		imageIds = new int[]{78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98};
		columnCount = 0;
		firstGridRow = 0;
		gridCell = 0;
		gridRow = 0;
		captionLines = 0;
		cycleValues = new byte[10];
		// Index 0 is a space, followed by A to Z and then 0 to 9, for 37 characters in all.
		alphabet = new char[]{' ', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
				'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
		syncScreenShown = false;
		counterIndex = 0;
		rawFlag = 0;
		counters = new int[6];
		trophies = new byte[12];
		newTrophies = new byte[12];
		// playerNames and playerScores are parallel, holding up to 50 entries each.
		playerNames = new String[50];
		playerScores = new int[50];
		ownEntry = 0;
		scoreCount = 0;
		selectedLevel = 0;
		globalMode = 0;
		personalOnly = false;
		hasNewName = false;
		hideSubtitle = false;
		afterLoad = true;
		saveStep = 0;
		languageIndex = -1;
		infoKey = "Buy-Full-Version-URL";
		overrideValue = "";
		timeoutKey = "TRIAL_TIME_LIMIT";
		scoreUrlKey = "NAMCO-HiScore-URL";
		flagKey = "MIDlet-Info-URL";
		timeoutMillis = 60000;
		helpShown = false;
		gameOver = false;
		vendorKey = "MIDlet-Vendor";
		vendor = "";
		splashKey = "Enable-Anniversary-Splash";
		modeFlag = true;
		modeIndex = 0;
		modeThresholds = new int[5];
	}


	/**
	 * Only records the archive to use; nothing is opened here. Resetting currentBlock to -1 makes
	 * the next readEntry open the block file fresh, even if the block number matches the one read
	 * last.
	 */
	private static void openArchive(String name, int[] offsets) {
		archiveName = name;
		entryOffsets = offsets;
		currentBlock = -1;
	}



	/**
	 * Releases the open block file and its tables. Resetting currentBlock means a later readEntry
	 * reopens its file instead of using the closed stream. If no stream is open, the close throws
	 * inside the try and the error is ignored.
	 */
	static void closeArchive() {
		entryPositions = null;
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
				entryPositions = new int[blockEntryCount];
				entrySizes = new int[blockEntryCount];
				// The block file name is the base name followed by the block number, so block 0 of
				// "fn" is "fn0".
				archivePath = new StringBuffer().append(archiveName).append(currentBlock).toString();

				if (archiveStream != null) {
					archiveStream.close();
					archiveStream = null;
				}

				archiveStream = openResource(archivePath);
				// The file starts with one 4-byte size per entry, so after reading that table the
				// stream sits at 4 times the entry count. Example: a 4-entry block has a 16-byte
				// table, so its first entry starts at offset 16.
				streamPos = 4 * blockEntryCount;
				entryPositions[0] = streamPos;

				for (int i = 0; i < blockEntryCount; i++) {
					entrySizes[i] = readIntLE(archiveStream);
				}

				// Each offset is the previous offset plus the previous entry's size. With sizes 10
				// and 20, the offsets are 16, 26 and 46.
				for (int i = 1; i < blockEntryCount; i++) {
					entryPositions[i] = entryPositions[i - 1] + entrySizes[i - 1];
				}
			}

			int entryIndex = entry - entryOffsets[currentBlock];

			// A forward seek only needs a skip. The stream cannot move backwards, so reaching an
			// earlier entry means reopening the file and skipping from its start. When the offsets
			// are equal, the stream is already in place.
			if (entryPositions[entryIndex] > streamPos) {
				archiveStream.skip(entryPositions[entryIndex] - streamPos);
			} else if (entryPositions[entryIndex] < streamPos) {
				archiveStream.close();
				archiveStream = openResource(archivePath);
				archiveStream.skip(entryPositions[entryIndex]);
			}

			int size = entrySizes[entryIndex];
			byte[] data = new byte[size];
			archiveStream.read(data, 0, size);
			// Records where the stream now stands, so reading the next entry in order needs no
			// skip at all.
			streamPos = entryPositions[entryIndex] + size;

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
	 * Consumes pendingUrl exactly once. It is cleared before the request, so a repeat call does
	 * nothing even if the request fails. exitRequested is set only after the request and the 500 ms
	 * pause both complete without throwing.
	 */
	private static void openPlatformUrl() {
		if (pendingUrl != null) {
			String url = pendingUrl;
			pendingUrl = null;

			try {
				midlet.platformRequest(url);
				Thread.sleep(500L);

				exitRequested = true;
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
	private static void loadFont(int font) {
		if (fontImages[font] != null) {
			return;
		}

		openArchive("fn", fontsTable);

		// Entry 0 holds the character table, and each index uses two consecutive entries after it,
		// a table entry and an image entry. Index 0 reads entries 1 and 2; index 1 reads entries 3
		// and 4.
		int entry = 1 + (font << 1);
		byte[] data = readEntry(entry);

		// The plain header is three bytes: fontHeight, fontBaseline and spaceWidth. When the marked
		// header is present, those three values follow it instead, so the record data starts at
		// offset 6.
		int offset = 3;
		byte firstByte = data[0];
		byte secondByte = data[1];
		spaceWidth = data[2];
		boolean extended = false;

		// "FAC" header marks the extended format with paired glyphs
		if (firstByte == 70 && secondByte == 65 && spaceWidth == 67) {
			extended = true;
			firstByte = data[3];
			secondByte = data[4];
			spaceWidth = data[5];
			offset = 6;
		}

		fontBaseline = secondByte;
		fontHeight = firstByte;
		singleCount = readUnsignedShort(data, offset);
		offset += 2;
		pairCount = 0;

		if (extended) {
			// In the extended layout the pair count follows the single count, at bytes 8 and 9.
			pairCount = readUnsignedShort(data, 8);
			offset += 2;
		}

		int length = charTable.length;
		glyphWidths = new byte[length];
		glyphHeights = new byte[length];
		glyphSourceX = new byte[length];
		glyphSourceY = new byte[length];
		glyphBaseline = new byte[length];
		glyphParts = new short[length];
		letterSpacing = 1;

		if (pairCount > 0) {
			partGlyphs = new byte[pairCount << 1];
			partOffsetsX = new byte[pairCount << 1];
			partOffsetsY = new byte[pairCount << 1];
		}

		fontGlyphTables[font] = new byte[5][];
		fontSourceTables[font] = new byte[3][];
		fontHeaders[font] = new int[4];

		// Next free position in the shared pair arrays; each pair record fills two positions.
		int slot = 0;

		// Each single record is 6 bytes: the key, then five bytes stored under that key.
		// glyphParts[key] = -1 marks the key as having no pair data.
		for (int i = 0; i < singleCount; i++) {
			int key = data[offset++] & 0xff;
			glyphWidths[key] = data[offset++];
			glyphHeights[key] = data[offset++];
			glyphSourceX[key] = data[offset++];
			glyphSourceY[key] = data[offset++];
			glyphBaseline[key] = data[offset++];
			glyphParts[key] = -1;
		}

		// Each pair record is 10 bytes: the key, three bytes stored under the key, then two groups
		// of three bytes. glyphParts[key] holds the position of the first group. Example: the
		// first pair record stores its groups at positions 0 and 1, and the second at 2 and 3.
		for (int i = 0; i < pairCount; i++) {
			int key = data[offset++] & 0xff;
			glyphWidths[key] = data[offset++];
			glyphHeights[key] = data[offset++];
			glyphBaseline[key] = data[offset++];
			glyphParts[key] = (short) slot;

			for (int j = 0; j < 2; j++) {
				int value = data[offset++] & 0xff;
				partGlyphs[slot] = (byte) value;
				partOffsetsX[slot] = data[offset++];
				partOffsetsY[slot] = data[offset++];
				slot++;
			}
		}

		// Keys 0 and 1 are always forced to width spaceWidth with no pair data, overriding whatever the
		// records set for them.
		glyphWidths[0] = spaceWidth;
		glyphParts[0] = -1;
		glyphWidths[1] = spaceWidth;
		glyphParts[1] = -1;

		// The entry right after the table entry holds the image data, loaded into a new
		// ImageSequence starting at frame 0.
		byte[] imageData = readEntry(entry + 1);
		fontImage = new ImageSequence();
		fontImage.load(imageData, 0);
		fontImage.setFrame(0);

		fontGlyphTables[font][0] = glyphHeights;
		fontGlyphTables[font][1] = glyphWidths;
		fontGlyphTables[font][2] = glyphBaseline;
		fontGlyphTables[font][3] = partOffsetsX;
		fontGlyphTables[font][4] = partOffsetsY;

		fontSourceTables[font][0] = glyphSourceX;
		fontSourceTables[font][1] = glyphSourceY;
		fontSourceTables[font][2] = partGlyphs;

		fontGlyphParts[font] = glyphParts;

		fontHeaders[font][0] = spaceWidth;
		fontHeaders[font][1] = fontHeight;
		fontHeaders[font][2] = fontBaseline;
		fontHeaders[font][3] = pairCount;

		fontImages[font] = fontImage;
		// Marks this index as the one whose arrays now sit in the shared fields, so a later
		// selectFont for the same index skips the copy.
		currentFont = font;
		closeArchive();
		System.gc();
	}



	/**
	 * Copies cached tables for the given index back into the shared fields, but only when a
	 * different index is current. The index must already have been loaded by loadFont, or its
	 * cache rows are null. letterSpacing is reset to 1 every time, even when no copy happens.
	 */
	private static void selectFont(int font, int extra) {
		if (currentFont != font) {
			glyphHeights = fontGlyphTables[font][0];
			glyphWidths = fontGlyphTables[font][1];
			glyphBaseline = fontGlyphTables[font][2];
			partOffsetsX = fontGlyphTables[font][3];
			partOffsetsY = fontGlyphTables[font][4];

			glyphSourceX = fontSourceTables[font][0];
			glyphSourceY = fontSourceTables[font][1];
			partGlyphs = fontSourceTables[font][2];

			glyphParts = fontGlyphParts[font];

			spaceWidth = (byte) fontHeaders[font][0];
			fontHeight = fontHeaders[font][1];
			fontBaseline = fontHeaders[font][2];
			pairCount = fontHeaders[font][3];

			fontImage = fontImages[font];
		}

		currentFont = font;
		letterSpacing = 1;
	}


	/**
	 * Makes index 0 current through selectFont; index 0 must already have been loaded.
	 */
	public static void selectDefaultFont(int font) {
		selectFont(0, 1);
	}



	/**
	 * Loads the character table at most once per run; a later call returns immediately while
	 * charTable is set. Entry 0 holds a 16-bit count followed by that many 16-bit codes, each read
	 * high byte first. Example: bytes 00 02 00 41 00 42 give two characters, 0x41 and 0x42.
	 */
	private static void loadCharset() {
		if (charTable == null) {
			openArchive("fn", fontsTable);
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
	public static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
		byte[] data = encodeText(text);
		// The range runs from the first to the last byte of the encoding, so a five-byte encoding
		// passes 0 and 4.
		drawText(graphics, data, x, y, 0, data.length - 1, anchor);
	}

	/*
	 * Renders text from a bitmap font, loads text packs and expands fragment references, word-wraps
	 * texts through a small cache, keeps one save record, and pools media players for sounds, all as
	 * static state on a Canvas subclass. Text is a byte array of glyph indices in which 254 breaks a
	 * line and 255 followed by a byte refers to a shared fragment. getText resolves either a plain
	 * pack text or an expanded packed one, and drawing, measuring and wrapping all read through it.
	 * Wrapped line tables are keyed by text id, width, letter spacing and font version, so a change to
	 * any of them forces a re-wrap. openStore makes sure record 1 exists before loadSaveData or
	 * saveData touch it, and preparePlayer picks or creates one of twelve player slots before
	 * startPlayer applies the volume for the slot's type.
	 */
	/**
	 * Every field is static, so the font, the text caches, the save flags and the player pool are
	 * shared by all instances.
	 */


    // Characters 254 are line breaks and 255 marks a fragment reference.
    private static void drawText(Graphics graphics, byte[] text, int x, int y, int start, int end, int anchor) {
        // An empty array returns here, since start 0 is not below length 0.
        if (start >= text.length) {
            return;
        }
        if (end >= text.length) {
            return;
        }
        // The anchor bits follow the MIDP Graphics constants: 0x40 BASELINE, 0x20 BOTTOM, 2
        // VCENTER, 1 HCENTER and 8 RIGHT. Anything else leaves x and y as the top-left corner.
        if ((anchor & Graphics.BASELINE) != 0) {
            y -= fontBaseline;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fontHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontHeight >> 1;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= rangeWidth(text, start, end) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= rangeWidth(text, start, end);
        }
        // drawGlyph takes a baseline y and lifts each glyph by its own offset above it.
        int baseY = y + fontBaseline;
        // The clip is saved because drawGlyph narrows it to each glyph cell; it is restored after
        // the loop.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (; start <= end; start++) {
            int ch;
            // A 255 byte draws nothing and does not advance. Texts from getText already have their
            // references expanded.
            if ((ch = text[start] & 0xff) != 255) {
                if (ch != 254) {
                    drawGlyph(graphics, ch, x, baseY);
                    // The advance must match rangeWidth, or centered and right-anchored text would
                    // drift from its measured width.
                    x += (ch & 0xff) == 254 ? spaceWidth : glyphWidths[ch & 0xff] + letterSpacing;
                } else {
                    // A line break here only advances by spaceWidth. Multi-line layout comes from
                    // drawWrappedLines calling this once per line.
                    x += spaceWidth;
                }
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }


    // Composite glyphs are drawn part by part before the base glyph.
    private static void drawGlyph(Graphics graphics, int glyph, int x, int y) {
        byte next;
        // Each pass draws one component recursively at its offset, then moves on to the
        // continuation glyph with the pair's y shift and advance. The loop ends at a glyph with no
        // parts, which is drawn below. Example: if partOffsetsX[p+1] is -3, the component sits 3
        // px right of x and x stays put.
        for (; glyphParts[glyph] != -1; glyph = next) {
            int part = glyphParts[glyph];
            int partX;
            byte advance;
            if (partOffsetsX[part + 1] < 0) {
                partX = -partOffsetsX[part + 1];
                advance = 0;
            } else {
                partX = partOffsetsX[part];
                advance = partOffsetsX[part + 1];
            }
            drawGlyph(graphics, partGlyphs[part], x + partX, y + partOffsetsY[part]);
            part++;
            next = partGlyphs[part];
            y += partOffsetsY[part];
            x += advance;
        }
        // top is the baseline less the glyph's rise above it.
        int top = y - glyphBaseline[glyph];
        byte width = glyphWidths[glyph];
        byte height = glyphHeights[glyph];
        int srcX = glyphSourceX[glyph] & 0xff;
        int srcY = glyphSourceY[glyph] & 0xff;
        // Glyphs fully off screen or of zero size are skipped.
        if (x <= screenWidth && top <= screenHeight && x + width >= 0 && top + height >= 0 && width != 0 && height != 0) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int drawX = x;
            int drawY = top;
            int hidden = 0;
            // These steps intersect the glyph box with the current clip. hidden is set when they
            // do not overlap at all.
            if (x <= clipX && clipX < x + width) {
                drawX = clipX;
            } else if (clipX >= x + width) {
                hidden = 1;
            }
            if (top <= clipY && clipY < top + height) {
                drawY = clipY;
            } else if (clipY >= top + height) {
                hidden = 1;
            }
            if (clipX + clipWidth < x || clipY + clipHeight < top) {
                hidden = 1;
            }
            int drawWidth;
            if (x + width <= clipWidth + clipX) {
                drawWidth = x + width - drawX;
            } else {
                drawWidth = clipX + clipWidth - drawX;
            }
            int drawHeight;
            if (top + height <= clipHeight + clipY) {
                drawHeight = top + height - drawY;
            } else {
                drawHeight = clipY + clipHeight - drawY;
            }
            // The intersection is computed first, but a hidden glyph returns before any clip
            // change.
            if (hidden != 0) {
                return;
            }
            // The clip limits the font sheet to this glyph's cell. The sheet is offset by srcX and
            // srcY so the cell lands at x and top. Example: srcX 40 and x 10 put the sheet at -30,
            // and its column 40 shows at 10.
            graphics.setClip(drawX, drawY, drawWidth, drawHeight);
            fontImage.paint(graphics, x - srcX, top - srcY, 20);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }


    /**
     * text must be non-null. An empty array gives end -1, so the result is -letterSpacing.
     */
    public static int textWidth(byte[] text) {
        return rangeWidth(text, 0, text.length - 1);
    }


    // Width of the widest line between start and end.
    private static int rangeWidth(byte[] text, int start, int end) {
        // Each glyph adds its width plus letterSpacing, and a 254 byte closes a line. One
        // letterSpacing comes off the end because the last glyph has no gap after it. Example:
        // widths 5 and 6 with spacing 1 give 6 + 7 = 13, returned as 12.
        int widest = 0;
        int width = 0;
        if (text != null) {
            for (; start <= end; start++) {
                int ch;
                if ((ch = text[start] & 0xff) != 255) {
                    if (ch != 254) {
                        width += (text[start] & 0xff) == 254 ? spaceWidth : glyphWidths[text[start] & 0xff] + letterSpacing;
                    } else {
                        if (width > widest) {
                            widest = width;
                        }
                        width = 0;
                    }
                }
            }
        }
        if (width > widest) {
            widest = width;
        }
        return widest - letterSpacing;
    }


    /**
     * Linear search over the packed entries; -1 means the id was never moved to the packed list.
     */
    private static int findPackedText(int textId) {
        for (int index = 0; index < packedTextCount; index++) {
            if (packedTextIds[index] == textId) {
                return index;
            }
        }
        return -1;
    }


    /**
     * Reads a signed 16-bit length, then the bytes. If the length or the bytes cannot be read,
     * null is returned.
     */
    private static byte[] readBytes(DataInputStream stream) {
        byte[] data = null;
        try {
            data = new byte[stream.readShort()];
            stream.readFully(data);
        } catch (Exception e) {
            data = null;
        }
        return data;
    }


    /**
     * Reads a modified-UTF-8 string and returns null on any failure.
     */
    private static String readString(DataInputStream stream) {
        String s = null;
        try {
            s = stream.readUTF();
        } catch (Exception e) {}
        return s;
    }


    private static short[] getWrappedLines(int textId, int width) {
        // With allocate true a slot is always returned, evicting a table if all five are taken.
        int slot = findWrapSlot(textId, true);
        if (wrapCache[slot] == null || wrapCache[slot][1] != width || wrapCache[slot][2] != letterSpacing || wrapCache[slot][3] != currentFont) {
            wrapCache[slot] = wrapText(getText(textId), width);
            // wrapText writes -1 into the id field, so the id is set here after the rebuild.
            wrapCache[slot][0] = (short) textId;
        }
        return wrapCache[slot];
    }


    // Result: header of 4 values, then pairs of (line end index, line width).
    private static short[] wrapText(byte[] text, int width) {
        int[] lines;
        (lines = new int[(text.length << 1) + 4])[0] = -1;
        lines[1] = width;
        lines[2] = letterSpacing;
        lines[3] = currentFont;
        int count = 4;
        int lineStart = 0;
        int lineWidth = 0;
        int breakAt = 0;
        int breakWidth = 0;
        for (short pos = 0; pos < text.length; pos++) {
            // An explicit break ends the line at the 254 byte itself with the width gathered so
            // far. It also resets the break point so later lines cannot break back into this one.
            if ((text[pos] & 0xff) == 254) {
                lines[count] = pos;
                count++;
                lines[count] = lineWidth;
                count++;
                lineStart = pos + 1;
                lineWidth = 0;
                breakAt = pos;
                breakWidth = 0;
            } else {
                // A zero byte is remembered as the latest break opportunity, along with the width
                // before it.
                if (text[pos] == 0) {
                    breakAt = pos;
                    breakWidth = lineWidth;
                }
                // The line overflows only past width + letterSpacing, because the last glyph's
                // trailing gap does not count.
                if ((lineWidth += (text[pos] & 0xff) == 254 ? spaceWidth : glyphWidths[text[pos] & 0xff] + letterSpacing) > width + letterSpacing) {
                    // With no usable break point on this line, it breaks hard before the current
                    // glyph. Example: width 20, spacing 1, glyphs 5 wide and no zero bytes: at pos
                    // 3 the sum is 24 > 21, so the line ends at 2 with width 17 and the next
                    // starts at 3 with width 5.
                    if (breakAt == 0 || count > 4 && breakAt == lines[count - 2]) {
                        breakAt = pos - 1;
                        breakWidth = rangeWidth(text, lineStart, pos - 1);
                    }
                    // The break byte ends this line. The next line starts after it and its width
                    // is re-measured through pos.
                    lines[count] = breakAt;
                    count++;
                    lines[count] = breakWidth;
                    count++;
                    lineStart = breakAt + 1;
                    lineWidth = rangeWidth(text, lineStart, pos);
                }
            }
        }
        // Text after the last break becomes a final line. Empty text yields the header alone,
        // meaning zero lines.
        if (text.length > 0 && lineStart != text.length) {
            lines[count] = text.length - 1;
            count++;
            lines[count] = lineWidth;
            count++;
        }
        // The narrowing to short means positions and widths must fit in 16 bits.
        short[] result = new short[count];
        for (int n = 0; n < count; n++) {
            result[n] = (short) lines[n];
        }
        return result;
    }


    /**
     * A table already holding textId wins even if an empty slot comes first. Otherwise the first
     * empty slot is used when allocating, and failing that the slot at wrapCacheNext is evicted.
     * Without allocate, a missing id gives -1.
     */
    private static int findWrapSlot(int textId, boolean allocate) {
        int free = -1;
        for (int slot = 0; slot < 5; slot++) {
            if (wrapCache[slot] == null) {
                if (allocate && free < 0) {
                    free = slot;
                }
            } else if (wrapCache[slot][0] == textId) {
                return slot;
            }
        }
        if (free >= 0) {
            return free;
        }
        if (allocate) {
            // The index is captured before freeWrapSlot advances the round-robin pointer.
            byte evicted = wrapCacheNext;
            freeWrapSlot(wrapCacheNext);
            return evicted;
        }
        return -1;
    }


    /**
     * Out-of-range indices, including -1, are ignored, so a findWrapSlot miss can be passed
     * straight in.
     */
    private static void freeWrapSlot(int slot) {
        if (slot >= 0 && slot < 5 && wrapCache[slot] != null) {
            // The pointer advances only when its own slot is freed, so full-cache evictions cycle
            // through slots 0 to 4 in order.
            if (wrapCacheNext == slot) {
                wrapCacheNext = (byte) ((wrapCacheNext + 1) % 5);
            }
            wrapCache[slot] = null;
        }
    }


    private static void loadTextPack() {
        // Loading is skipped when currentPack is already the loaded pack.
        if (loadedPackInfo[0] == currentPack) {
            return;
        }
        try {
            DataInputStream stream;
            (stream = openResource(new StringBuffer().append("PACK").append(currentPack).toString())).skip(0L);
            // The first unsigned short is the length of a block that is skipped.
            stream.skip(stream.readUnsignedShort());
            short count = 0;
            short first = 0;
            try {
                first = stream.readShort();
                count = stream.readShort();
            } catch (Exception e) {}
            // If the two shorts cannot be read, count stays 0 and no texts load, but the pack is
            // still recorded as loaded.
            loadedPackInfo[1] = first;
            loadedPackInfo[2] = count;
            for (int n = 0; n < count; n++) {
                int id = first + n;
                texts[id] = readBytes(stream);
                int packed = 0;
                for (int pos = 0; pos < texts[id].length; pos++) {
                    if ((texts[id][pos] & 0xff) == 255) {
                        packed = 1;
                        break;
                    }
                }
                // Texts containing a 255 reference move to the packed list and their texts slot is
                // nulled, which sends getText down the expansion path.
                if (packed != 0) {
                    int index = -1;
                    // An id already in the packed list is replaced in place, so each id appears
                    // once.
                    for (int other = 0; other < packedTextCount; other++) {
                        if (packedTextIds[other] == id) {
                            index = other;
                        }
                    }
                    if (index == -1) {
                        textBlocks[packedTextCount] = texts[id];
                        packedTextIds[packedTextCount++] = (short) id;
                    } else {
                        textBlocks[index] = texts[id];
                        packedTextIds[index] = (short) id;
                    }
                    texts[id] = null;
                }
            }
            stream.close();
            System.gc();
            // This is set only after every read succeeds. A failure jumps to the catch first, so
            // the next call retries.
            loadedPackInfo[0] = (short) currentPack;
            if (!textsLoaded) {
                textsLoaded = true;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }


    private static void drawTextId(Graphics graphics, int textId, int x, int y, int anchor) {
        byte[] text = getText(textId);
        int end = text.length - 1;
        int left = x;
        int flags = anchor;
        // The horizontal anchor is resolved here from the whole text's widest line and then
        // cleared. Adding 0x10 (TOP) leaves drawText to apply only the vertical adjustment.
        if ((anchor & Graphics.HCENTER) != 0) {
            left = x - (rangeWidth(text, 0, end) >> 1);
            flags = anchor & ~Graphics.HCENTER;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left = x - rangeWidth(text, 0, end);
            flags = anchor & ~Graphics.RIGHT;
        }
        drawText(graphics, text, left, y, 0, end, flags | Graphics.TOP);
    }


    private static boolean drawWrappedText(Graphics graphics, int textId, int x, int y, int width, int height, int firstLine, int anchor) {
        // The wrap table comes from the cache keyed by textId and width, and drawing begins at
        // firstLine.
        return drawWrappedLines(graphics, getText(textId), getWrappedLines(textId, width), x, y, width, height, firstLine, anchor);
    }


    // Returns false when the box is full before the last line.
    private static boolean drawWrappedLines(Graphics graphics, byte[] text, short[] lines, int x, int y, int width, int height, int line, int anchor) {
        // Each line takes two entries after the four-value header.
        int lineCount = (lines.length - 4) / 2;
        if (line >= lineCount) {
            return true;
        }
        int lineX = x;
        int lineHeight = fontHeight + lineSpacing;
        int start = 0;
        // VCENTER centers the block when it fits. Example: height 100, line height 20 and 3 lines
        // give a spare of 20, so y moves down by 20. Otherwise y moves by half of height mod
        // lineHeight.
        if ((anchor & Graphics.VCENTER) != 0) {
            int spare;
            if ((spare = (height - lineCount * lineHeight) / 2) > 0) {
                y += spare;
            } else {
                y += height % lineHeight / 2;
            }
        }
        // BOTTOM pushes the block down by the unused height. Otherwise the starting line is
        // recomputed so that the last lines that fit are drawn, and clamped to 0.
        if ((anchor & Graphics.BOTTOM) != 0) {
            int spare;
            if ((spare = height - lineCount * lineHeight) > 0) {
                y += spare;
            } else if ((line = lineCount - height / lineHeight) < 0) {
                line = 0;
            }
        }
        int centered = 0;
        int rightAligned = 0;
        if ((anchor & Graphics.HCENTER) != 0) {
            lineX = x + (width >> 1);
            centered = 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            lineX = x + width;
            rightAligned = 1;
        }
        // bottom is the last y at which a whole line still fits inside the box.
        int bottom = height + (y - lineHeight);
        if (line != 0) {
            // The first drawn line starts one past the end index of the line before it.
            start = lines[2 * (line - 1) + 4] + 1;
        }
        for (; line < lineCount; line++) {
            int shift = 0;
            int entry = (line << 1) + 4;
            if (centered != 0) {
                // The stored line width gives the shift: half of it when centered, all of it when
                // right-aligned.
                shift = lines[entry + 1] / 2;
            }
            if (rightAligned != 0) {
                shift = lines[entry + 1];
            }
            // Anchor 20 sets none of the bits drawText adjusts for, so the shift applied here is
            // final.
            drawText(graphics, text, lineX - shift, y, start, lines[entry], 20);
            // Drawing stops once y passes bottom while lines remain. The caller can resume with a
            // later first line.
            if ((y += lineHeight) > bottom && line < lineCount - 1) {
                return false;
            }
            start = lines[entry] + 1;
        }
        return true;
    }


    // Packed texts have their fragment references expanded once and cached.
    private static byte[] getText(int textId) {
        // A null entry means loadTextPack moved the text to the packed list.
        if (texts[textId] == null) {
            int index = findPackedText(textId);
            if (expandedTexts[index] == null) {
                byte[] packed;
                // The first pass finds the expanded length. Each two-byte reference is replaced by
                // its fragment's length, and a fragment is loaded the first time it is met.
                // Example: 10 bytes with one reference to a 7-byte fragment give 10 - 2 + 7 = 15.
                int length = (packed = textBlocks[index]).length;
                for (int pos = 0; pos < packed.length; pos++) {
                    if ((packed[pos] & 0xff) == 255) {
                        length -= 2;
                        pos++;
                        byte fragment = packed[pos];
                        if (textFragments[fragment] == null) {
                            textFragments[fragment] = loadFragment(fragment);
                        }
                        length += textFragments[fragment].length;
                    }
                }
                int out = 0;
                byte[] expanded = new byte[length];
                // The second pass copies plain bytes and splices fragment contents in place of
                // each reference.
                for (int pos = 0; pos < packed.length; pos++) {
                    if ((packed[pos] & 0xff) == 255) {
                        pos++;
                        for (int n = 0; n < textFragments[packed[pos]].length; n++) {
                            expanded[out++] = textFragments[packed[pos]][n];
                        }
                    } else {
                        expanded[out++] = packed[pos];
                    }
                }
                expandedTexts[index] = expanded;
                // Any cached wrap table for this id is dropped so it is rebuilt from the expanded
                // bytes.
                freeWrapSlot(findWrapSlot(packedTextIds[index], false));
            }
            return expandedTexts[index];
        }
        return texts[textId];
    }


    /**
     * Each character becomes its index in charTable, and '\n' becomes -2, which reads as 254, the
     * line break. The whole result is null if any character is missing from the font. Example:
     * with 'A' at index 3, "A\nA" encodes as 3, -2, 3.
     */
    public static byte[] encodeText(String s) {
        int length = s.length();
        char[] chars = s.toCharArray();
        byte[] encoded = new byte[length];
        for (int n = 0; n < length; n++) {
            char c;
            if ((c = chars[n]) != '\n') {
                int index;
                for (index = 0; index < charTable.length; index++) {
                    if (c == charTable[index]) {
                        encoded[n] = (byte) index;
                        break;
                    }
                }
                if (index == charTable.length) {
                    return null;
                }
            } else {
                encoded[n] = -2;
            }
        }
        return encoded;
    }


    private static int lineCount(int textId, int width) {
        // The line count is the number of pairs after the four-value header.
        return (getWrappedLines(textId, width).length - 4) / 2;
    }


    /**
     * Reverses encodeText. Every byte other than 254 indexes charTable, so it must lie below
     * charTable.length.
     */
    private static String getTextString(int textId) {
        byte[] text;
        if ((text = getText(textId)) == null) {
            return "";
        }
        int length = text.length;
        StringBuffer buffer = new StringBuffer();
        for (int n = 0; n < length; n++) {
            int ch;
            if ((ch = text[n] & 0xff) == 254) {
                buffer.append('\n');
            } else {
                buffer.append(charTable[ch]);
            }
        }
        return buffer.toString();
    }


    private static int getLineSpacing() {
        return lineSpacing;
    }


    /**
     * An existing store is opened without creating it. A name not in the list is created, and a
     * null list or failed open falls back to creating it.
     */
    private static RecordStore openStore(String name) {
        RecordStore store = null;
        String[] names = null;
        try {
            names = RecordStore.listRecordStores();
        } catch (Exception e) {}
        if (names != null) {
            try {
                int n;
                for (n = 0; n < names.length; n++) {
                    if (names[n].compareTo(name) == 0) {
                        store = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }
                if (n == names.length) {
                    store = RecordStore.openRecordStore(name, true);
                }
            } catch (Exception e) {}
        }
        if (store == null) {
            try {
                store = RecordStore.openRecordStore(name, true);
            } catch (Exception e) {}
        }
        try {
            // A next record id of 1 means no record was ever added. One empty record is added so
            // that record 1 exists for getRecord and setRecord.
            if (store.getNextRecordID() == 1) {
                // a new store gets its single save record
                try {
                    for (int n = 0; n <= 0; n++) {
                        store.addRecord(new byte[0], 0, 0);
                    }
                } catch (Exception e) {}
            }
        } catch (Exception e) {}
        return store;
    }


    private static ByteArrayInputStream loadSaveData() {
        ByteArrayInputStream stream = null;
        if (storageDisabled) {
            return null;
        }
        RecordStore store = openStore("PacmanCEJ2ME");
        try {
            byte[] record;
            // In MIDP, getRecord returns null for a record with no data, so a fresh store yields a
            // null stream.
            if ((record = store.getRecord(1)) != null) {
                stream = new ByteArrayInputStream(record);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        return stream;
    }


    private static boolean saveData(ByteArrayOutputStream stream) {
        if (storageDisabled) {
            return false;
        }
        boolean saved = false;
        RecordStore store = null;
        try {
            byte[] data = stream.toByteArray();
            (store = openStore("PacmanCEJ2ME")).setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            saved = true;
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {}
        }
        // A failure disables storage for the rest of the run and sets errorFlag to 1; a success
        // clears errorFlag.
        storageDisabled |= !saved;
        errorFlag = saved ? (byte) 0 : (byte) 1;
        return saved;
    }


    /**
     * Releasing a slot clears its sound and type markers, closes its player, resets its state and
     * forgets it as the music slot.
     */
    private static void releaseSlot(int slot) {
        playerSoundIds[slot] = -1;
        playerTypes[slot] = -1;
        closePlayer(slot);
        playerCounts[slot] = 0;
        if (slot == activePlayer) {
            activePlayer = -1;
        }
    }


    private static void closePlayer(int slot) {
        try {
            if (players[slot] != null) {
                if ((runState & 2) == 2) {
                    // Only a started player is stopped before it is deallocated.
                    if (players[slot].getState() == Player.STARTED) {
                        players[slot].stop();
                    }
                    players[slot].deallocate();
                    players[slot].close();
                    players[slot] = null;
                    playerStreams[slot] = null;
                    return;
                }
                players[slot].close();
                players[slot] = null;
                playerStreams[slot] = null;
            }
            return;
        } catch (Throwable e) {
            return;
        }
    }


    private static void startPlayer(int slot) {
        try {
            VolumeControl control;
            if ((control = (VolumeControl) players[slot].getControl("VolumeControl")) != null) {
                // Type 0 takes musicVolume and every other type takes effectsVolume, on the 0-100
                // VolumeControl scale.
                if (playerTypes[slot] == 0) {
                    control.setLevel(musicVolume);
                } else {
                    control.setLevel(effectsVolume);
                }
            }
            players[slot].start();
            return;
        } catch (Throwable e) {
            return;
        }
    }


    // Sound id: low 9 bits select the resource, bits 13-14 the media type.
    private static void createPlayer(int slot) {
        try {
            // Example: id 0x2005 opens resource "a5", and its type (0x2005 >> 13) & 3 = 1 selects
            // "audio/x-wav".
            playerStreams[slot] = openResource(new StringBuffer().append("a").append(playerSoundIds[slot] & 0x1ff).toString());
            playerTypes[slot] = playerSoundIds[slot] >> 13 & 3;
            players[slot] = Manager.createPlayer(playerStreams[slot], mimeTypes[playerTypes[slot]]);
            // Prefetching acquires the player's resources now, so a later start has less to do.
            players[slot].prefetch();
            return;
        } catch (Throwable e) {
            // -1 in playerSoundIds is how preparePlayer learns that creation failed. The player
            // made, if any, and the stream are closed.
            playerSoundIds[slot] = -1;
            InputStream stream = playerStreams[slot];
            closePlayer(slot);
            try {
                stream.close();
            } catch (Throwable ignored) {}
            return;
        }
    }


    private static void stopPlayer(int slot) {
        try {
            players[slot].stop();
        } catch (Throwable e) {}
        // The state is reset even if stop throws, and queuedSound is cleared only when it names
        // this slot's sound.
        playerCounts[slot] = 0;
        if (queuedSound == playerSoundIds[slot]) {
            queuedSound = -1;
        }
    }


    // Returns the player slot for the sound, or -1 if none is available.
    private static int preparePlayer(int soundId) {
        // soundBusy stays true while the pool is being changed and is cleared on every return
        // path.
        soundBusy = true;
        refreshSounds();
        if (cancelled) {
            soundBusy = false;
            return -1;
        }
        // Type bits 2 and 3 have no entry in mimeTypes; such ids return slot 0 without touching
        // the pool.
        if ((soundId >> 13 & 3) >= 2) {
            soundBusy = false;
            return 0;
        }
        int free = -1;
        int idle = -1;
        int slot;
        // The scan remembers the first empty slot and the last slot that is neither playing nor
        // holding music. An idle slot already holding this sound ends the scan and is reused as it
        // is.
        for (slot = 0; slot < 12; slot++) {
            if (players[slot] == null) {
                if (free < 0) {
                    free = slot;
                }
            } else if (players[slot].getState() != Player.STARTED && slot != activePlayer) {
                idle = slot;
                if (playerSoundIds[slot] == soundId) {
                    break;
                }
            }
        }
        if (slot < 12) {
            soundBusy = false;
            return slot;
        }
        int target;
        // An empty slot is preferred. Otherwise the last idle slot found is released and reused;
        // with every slot playing or holding the music there is none.
        if (free >= 0) {
            target = free;
        } else if (idle >= 0) {
            target = idle;
            releaseSlot(idle);
        } else {
            soundBusy = false;
            return -1;
        }
        playerSoundIds[target] = soundId;
        createPlayer(target);
        // createPlayer marks a failure by setting the slot's sound to -1, so no slot is returned.
        if (playerSoundIds[target] < 0) {
            target = -1;
        }
        soundBusy = false;
        return target;
    }

	/*
	 * Runs the game's full-screen canvas: it keeps all shared state in static fields, turns key and
	 * pointer events into per-action bit masks, manages a fixed pool of twelve media players for music
	 * and effects, and paints whichever screen the current state number selects. Key events look up
	 * every bound action through keyCodeTable and set bits in keysPressed and keysHeld, which the game
	 * reads through isActionHeld and isActionPressed, with orientation choosing between two masks. Sound
	 * requests go through startSound, which checks suspension, the enable flags and priorities before
	 * it claims a slot. flushPending and stopAllSounds coordinate through the soundBusy flag. The
	 * constructor must run first, since it sets instance, display and the screen size that every other
	 * method uses.
	 */
	/**
	 * Registers itself as PlayerListener on players with a loop count other than 1, so the single
	 * instance receives their events.
	 */


    /**
     * Recounts started players per group in activeCounts, and marks slots without a Player as
     * holding no sound (-1).
     */
    private static void refreshSounds() {
        int i;
        for (i = 0; i < activeCounts.length; i += 1) {
            activeCounts[i] = 0;
        }

        for (i = 0; i < players.length; i += 1) {
            if (players[i] != null) {
                if (players[i].getState() == Player.STARTED) {
                    activeCounts[playerTypes[i]]++;
                }
            } else {
                playerSoundIds[i] = -1;
            }
        }
    }


    /**
     * While cancelled is set, a request with bit 0x8000 replaces any earlier queued one, and
     * flushPending replays it once the players are rebuilt.
     */
    public static void startSound(int soundCode, int loops) {
        if (cancelled) {
            // While sound is suspended only music requests are queued for later
            if ((soundCode & 0x8000) != 0) {
                queuedSound = soundCode;
                queuedLoops = loops;
            }
            return;
        }
        // Bits 13 and 14 form a field whose values 2 and 3 are rejected outright, so only 0 and 1
        // reach the players.
        if ((soundCode >> 13 & 3) >= 2) {
            return;
        }
        refreshSounds();
        int i;

        // Bit 0x8000 decides which enable flag applies: musicAllowed for those codes, effectsOn for
        // all others.
        boolean musicSound = (soundCode & 0x8000) != 0;
        if (musicSound && !musicAllowed || !musicSound && !effectsOn) {
            return;
        }

        // Finds the first slot whose player is started; i equals players.length when nothing is
        // playing.
        for (i = 0; i < players.length
                && (players[i] == null || players[i].getState() != Player.STARTED); i += 1) {
        }

        // Something is already playing. A request without bit 0x8000 is dropped, and one with it
        // takes over only when its priority is strictly higher. With priorities {10, 9}, code
        // 0x8000 playing (priority 10) and a new request for 0x8001 (priority 9), 10 >= 9, so the
        // new request returns.
        if (i != players.length) {
            if (!musicSound) {
                return;
            }

            if (priorities[playerSoundIds[i] & 511] >= priorities[soundCode & 511]) {
                return;
            }

            // The lower-priority player is stopped before a slot is claimed for the new code.
            stopPlayer(i);
        }

        // The one-argument overload picks a slot for the code; a negative result means no player
        // could be set up.
        i = preparePlayer(soundCode);
        if (i < 0) {
            return;
        }

        if (musicSound) {
            activePlayer = (byte) i;
        }

        // A loop count other than 1 is kept in the slot and this canvas registers as listener, so
        // the player's events reach the shared instance; pointerReleased passes -1 here.
        if (loops != 1) {
            playerCounts[i] = loops;
            players[i].addPlayerListener(instance);
        }

        try {
            // Rewinds in case the slot's player was used before; a failure here is ignored and the
            // start still proceeds.
            players[i].setMediaTime(0L);
        } catch (Throwable ignored) {
        }

        startPlayer(i);
    }


    /**
     * Sleeps a millisecond at a time until flushPending clears soundBusy, so players are not reset
     * while they are being rebuilt.
     */
    private static void waitForPlayers() {
        while (soundBusy) {
            try {
                Thread.sleep(1L);
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Leaves the suspended state by recreating a player for every slot that still holds a sound
     * code, restarting the interrupted player in activePlayer with its saved loop count, and then
     * replaying the request that startSound queued. soundBusy is held during the rebuild so that
     * stopAllSounds waits.
     */
    private static void flushPending() {
        if (cancelled) {
            soundBusy = true;
            cancelled = false;

            for (int i = 0; i < players.length; i += 1) {
                if (playerSoundIds[i] >= 0) {
                    createPlayer(i);
                }
            }

            // startPlayer(activePlayer) needs activePlayer to be a valid slot whenever
            // pendingSound is non-negative and pendingLoops is non-zero.
            if (pendingSound >= 0 && pendingLoops != 0) {
                startPlayer(activePlayer);
                playerCounts[activePlayer] = pendingLoops;
                players[activePlayer].addPlayerListener(instance);
            }

            soundBusy = false;
            // The queued request is replayed only after soundBusy drops and cancelled is false, so
            // startSound treats it as a normal request.
            if (queuedSound >= 0) {
                startSound(queuedSound, queuedLoops);
                queuedSound = -1;
            }
        }
    }


    /**
     * Drops any queued request, waits for a rebuild to finish, then resets every existing player.
     * While suspended it does nothing more, and System.gc asks the VM to reclaim released media.
     */
    public static void stopAllSounds() {
        queuedSound = -1;
        waitForPlayers();
        if (!cancelled) {
            for (int i = 0; i < players.length; i += 1) {
                if (players[i] != null) {
                    releaseSlot(i);
                }
            }

            activePlayer = -1;
            pendingSound = -1;
            System.gc();
        }
    }


    /**
     * Stops the started players but keeps their slots, loop counts and activePlayer, which pause
     * reads right after.
     */
    private static void suspendAudio() {
        for (int i = 0; i < players.length; i += 1) {
            try {
                if (players[i] != null && players[i].getState() == Player.STARTED) {
                    players[i].stop();
                }
            } catch (Throwable e) {}
        }
    }


    // Closes all twelve slots at shutdown.
    private static void releaseAudio() {
        for (int i = 0; i < players.length; i += 1) {
            releaseSlot(i);
        }
    }


    /**
     * Stops started players, while idle slots that hold a sound code only lose their remaining
     * loop count; slot codes stay assigned.
     */
    public static void silenceChannels() {
        if (!cancelled) {
            for (int i = 0; i < players.length; i += 1) {
                if (playerSoundIds[i] >= 0) {
                    if (players[i].getState() == Player.STARTED) {
                        stopPlayer(i);
                    } else {
                        playerCounts[i] = 0;
                    }
                }
            }

            activePlayer = -1;
            pendingSound = -1;
        }
    }


    /**
     * soundId >= 0 matches that exact code; -3 matches only a started player whose code has bit
     * 0x8000; any other negative value, -1 included, matches any started player.
     */
    public static boolean isPlaying(int soundId) {
        for (int i = 0; i < players.length; i += 1) {
            if (players[i] != null && players[i].getState() == Player.STARTED) {
                if (soundId >= 0) {
                    if (soundId == playerSoundIds[i]) {
                        return true;
                    }
                } else if (soundId == -1) {
                    return true;
                } else if (soundId != -3) {
                    return true;
                } else if ((playerSoundIds[i] & 32768) != 0) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * With stopPlaying set, the channels are silenced before the flags change, so a sound that is
     * switched off stops at once.
     */
    private static void setSoundFlags(boolean music, boolean sfx, boolean stopPlaying) {
        if (stopPlaying) {
            silenceChannels();
        }

        musicAllowed = music;
        effectsOn = sfx;
    }


    private static void applySoundFlags(boolean music, boolean sfx) {
        setSoundFlags(music, sfx, true);
    }


    // Bit mask of every action bound to the given key code
    private static long getActionMask(int keyCode) {
        long mask = 0L;
        // A key bound to several actions sets several bits; action indices must stay below 64 for
        // the shift into a long.
        for (int action = 0; action < keyCodeTable.length; action++) {
            for (int j = 0; j < keyCodeTable[action].length; j++) {
                if (keyCodeTable[action][j] == keyCode) {
                    mask |= 1L << action;
                }
            }
        }
        return mask;
    }


    /**
     * Clears the actions from the held mask and records them as released; an unbound key changes
     * nothing.
     */
    private static void releaseKey(int keyCode) {
        long mask;
        if ((mask = getActionMask(keyCode)) == 0L) {
            return;
        }
        keysPressed &= ~mask;
        keysReleased |= mask;
    }


    public final void keyPressed(int keyCode) {
        long mask;
        // Input is ignored for key code 0, for unbound keys and while runState bit 2 is set.
        if (keyCode != 0 && (mask = getActionMask(keyCode)) != 0L && (runState & 2) != 2) {
            // The range 1 to 512 covers the single bits of actions 0 to 9, whose bit index is used
            // as the digit.
            if (cheatsEnabled && mask >= 1L && mask <= 512L) {
                // Digits typed in a row form a rolling cheat code
                switch (cheatCode = (cheatCode = (cheatCode *= 10) + (bitIndex(mask) - bitIndex(1L))) % cheatModulus) {
                    // cheatModulus is 10 to the eighth, so the code keeps the last eight digits:
                    // with 12345678 and digit 9, 123456789 % 100000000 gives 23456789. A match
                    // sets a bit in cheatFlags and starts the sequence over.
                    case 61363848:
                        cheatFlags |= 2;
                        cheatCode = 0;
                        break;
                    case 84836316:
                        cheatFlags |= 1;
                        cheatCode = 0;
                        break;
                    default:
                        break;
                }
            }
            // keysHeld keeps the press until resetInput, so a tap released before the next frame
            // still counts.
            keysPressed |= mask;
            keysHeld |= mask;
        }
    }


    public final void keyReleased(int keyCode) {
        releaseKey(keyCode);
    }


    /**
     * The drag start keeps the press position while later events overwrite touchX and touchY.
     */
    protected final void pointerPressed(int x, int y) {
        pointerPhase = 1;
        touchX = x;
        touchY = y;
        selX = touchX;
        selY = touchY;
    }


    protected final void pointerReleased(int x, int y) {
        // While runState bit 2 is set, a tap resumes play instead of acting as input. It clears
        // input, rebuilds the players, stamps SoundPlayer.lastUpdateTime and, in state 60 with
        // soundMode 2 and a game, restarts code 32768 looping before runState becomes 5.
        if ((runState & 2) == 2) {
            if ((runState & 2) == 2) {
                resetInput();
                System.gc();
                flushPending();
                System.gc();
                SoundPlayer.lastUpdateTime = System.currentTimeMillis();
                if (gameScreen != null && currentState == 60 && soundMode == 2) {
                    silenceChannels();
                    playSound(32768, -1);
                }
                runState = 1;
                runState = 5;
                updateFrameTime();
            }
            updateFrameTime();
            return;
        }
        pointerPhase = 3;
        touchX = x;
        touchY = y;
    }


    protected final void pointerDragged(int x, int y) {
        pointerPhase = 2;
        touchX = x;
        touchY = y;
    }


    /**
     * Builds cheatModulus as 10 to the eighth by eight multiplications and clears the code and the
     * flags.
     */
    private static void initCheatCodes() {
        cheatModulus = 1;
        cheatFlags = 0;
        cheatCode = 0;
        for (int i = 0; i < 8; i++) {
            cheatModulus *= 10;
        }
    }


    /**
     * Clears the per-frame action and latch masks and ends a finished tap (phase 3), leaving the
     * press and drag phases in place.
     */
    private static void clearFrameInput() {
        currentActions = 0L;
        keysLatched = 0L;
        if (pointerPhase == 3) {
            pointerPhase = 0;
        }

        for (int i = 0; i < 32; i++) {
            if (0L != 0L) {
                for (int j = 0; j < keyCodeTable[i].length; j++) {
                    releaseKey(keyCodeTable[i][j]);
                }
            }
        }
    }


    /**
     * A full reset that also drops held keys and the hit latch, and stamps lastRepeatTime with the
     * current time.
     */
    private static void resetInput() {
        keysHeld = 0L;
        currentActions = 0L;
        keysPressed = 0L;
        keysLatched = 0L;
        lastRepeatTime = System.currentTimeMillis();
        pointerPhase = 0;
    }


    /**
     * Returns the index of the single set bit, or Integer.MIN_VALUE when mask is zero, has several
     * bits set or lies beyond keyCodeTable.length.
     */
    private static int bitIndex(long mask) {
        for (int i = 0; i < keyCodeTable.length; i++) {
            if (1L << i == mask) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }


    /**
     * orientation 1 switches every action query to its alternate mask, so markAction, isActionHeld
     * and isActionPressed must use the same pairing.
     */
    private static void markAction(long action, long altAction) {
        if (orientation == 1) {
            currentActions |= altAction;
            return;
        }
        currentActions |= action;
    }


    /**
     * Held means set in currentActions for this frame, while isActionPressed reads the physical
     * key state in keysPressed.
     */
    public static boolean isActionHeld(long action, long altAction) {
        return orientation == 1
                ? (currentActions & altAction) != 0L ? true : false
                : (currentActions & action) != 0L ? true : false;
    }


    private static boolean isActionPressed(long action, long altAction) {
        return orientation == 1
                ? (keysPressed & altAction) != 0L ? true : false
                : (keysPressed & action) != 0L ? true : false;
    }


    private static void clearPointer() {
        pointerPhase = 0;
    }


    protected AppConfig() {
    }


    public AppConfig(PACMANCE owner, Display targetDisplay) {
        // The shared instance and display are set first, since the sound and paint code read them.
        midlet = owner;
        instance = this;
        display = targetDisplay;
        maxFrameGap = -1;

        try {
            DataInputStream in;
            byte value;
            // c.p holds two volume bytes, one skipped byte and a short. Zero values keep the
            // defaults, and a missing or short file leaves everything at the defaults because the
            // catch swallows the failure.
            if ((value = (in = openResource("c.p")).readByte()) != 0) {
                musicVolume = value;
            }

            byte effectsValue;
            if ((effectsValue = in.readByte()) != 0) {
                effectsVolume = effectsValue;
            }

            in.readByte();

            short maxGap;
            if ((maxGap = in.readShort()) != 0) {
                maxFrameGap = maxGap;
            }

            in.close();
        } catch (Throwable ignored) {
        }

        random = new Random();
        // Full-screen mode is set before the size is read, so initLayout gets the usable area.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        initLayout(screenWidth, screenHeight);
        initCheatCodes();
        // Priming lastFrameTime here makes the first timed frame measure from construction.
        updateFrameTime();
        runState |= 4;
    }


    /**
     * Returns milliseconds since the previous call and moves the mark; before any call
     * lastFrameTime is 0, so the first result is the whole clock value.
     */
    public static long updateFrameTime() {
        long elapsed = (frameTime = System.currentTimeMillis()) - lastFrameTime;
        lastFrameTime = frameTime;
        return elapsed;
    }


    private static void exitGame() {
        try {
            openInfoUrl();
            midlet.notifyDestroyed();
        } catch (Exception ignored) {
        }
    }


    // Errors and unchecked exceptions pass through; a checked one is wrapped, since CLDC has no
    // exception chaining.
    private static RuntimeException rethrow(Throwable thrown) {
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        if (thrown instanceof RuntimeException) {
            return (RuntimeException) thrown;
        }
        return new RuntimeException(thrown.toString());
    }


    public static DataInputStream openResource(String name) {
        try {
            // Paths are made absolute from the resource root through the PACMANCE class. A missing
            // resource becomes an IOException, and every failure is passed to rethrow and thrown,
            // so callers never get null.
            String path = new StringBuffer().append("/").append(name).toString();
            InputStream resource;
            if ((resource = Class.forName("PACMANCE").getResourceAsStream(path)) == null) {
                throw new IOException(new StringBuffer().append("File not found: ").append(path).toString());
            }
            return new DataInputStream(resource);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }


    public final void paint(Graphics graphics) {
        // The checks run in priority order: nothing after exitRequested, then the error message, the
        // suspended screen, a blank screen for the game, and finally the per-state screens.
        if (exitRequested) {
            return;
        }
        if (errorFlag != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("error saving message", 10, 10, 0);
            return;
        }
        if ((runState & 2) == 2) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            selectFont(0, 1);
            fontImage.setFrame(0);
            drawWrappedText(graphics, 0, 5, 0, screenWidth - 10, screenHeight - 20, 0, 3);
            return;
        }
        if (gameScreen != null && SoundPlayer.gameExited) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        // In state 60 with a game, repaints are skipped while SoundPlayer.frameReady stays
        // true, so the game is drawn once per clearing of that flag.
        if (currentState == 60 && gameScreen != null) {
            if (SoundPlayer.frameReady) {
                return;
            }
            SoundPlayer.frameReady = true;
        }

        switch (currentState) {
            case 5:
            case 30:
            case 50: {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (frames[70] != null) {
                    frames[70].paint(graphics, screenWidth / 2, screenHeight / 2, 3);
                }
                drawPlayerSprite(graphics);
                frames[67].paint(graphics, screenWidth / 2, 1, 17);
                if (currentState != 5) {
                    drawTiledPattern(graphics, 96, screenWidth - 1, screenHeight - 1, 40);
                }
                // Progress bar made of tiles, filled in proportion to the load stage
                int barWidth = (screenWidth - frames[18].width) / (screenWidth / 32) * (screenWidth / 32);
                int x;
                // The bar width is screenWidth - frames[18].width rounded down to a multiple of
                // the tile step screenWidth/32. At width 360 with a 20-pixel tile the step is 11
                // and the width 330, and x starts at 15. At half of nextStage the end is 345 / 2 =
                // 172, so tiles go at 15, 26 … 169; at stage 0 the end is 0 and nothing is drawn.
                int end = ((x = (screenWidth - barWidth) / 2) + barWidth) * loadStage / nextStage;
                for (; x <= end; x += screenWidth / 32) {
                    frames[18].paint(graphics, x, screenHeight - 1 - cellSize, 33);
                }
                return;
            }
            case 10:
            case 15: {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (frames[72] != null) {
                    frames[72].paint(graphics, screenWidth / 2, screenHeight / 2, 3);
                }
                if (idleTimer > 0) {
                    drawWrappedText(graphics, 127, 1, screenHeight - cellSize, screenWidth - 2,
                            screenHeight - (screenHeight - cellSize), 0, 17);
                }
                return;
            }
            case 19: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                frames[69].paint(graphics, screenWidth >> 1, screenHeight >> 1, 3);
                // Fade alpha goes back and forth every 300 ticks
                boolean rising = (fadeTimer / 300 & 1) == 0;
                // In an even period alpha falls from 300 (clamped to 254) toward 1, and in an odd
                // period it rises from 0, so fadeTimer 310 gives 10. The value goes into the top
                // byte of the colour passed to fillTranslucent.
                int alpha = fadeTimer % 300;
                if (rising) {
                    alpha = 300 - alpha;
                }
                if (alpha > 254) {
                    alpha = 254;
                }
                fillTranslucent(graphics, screenWidth - frames[69].width >> 1, screenHeight - frames[69].height >> 1,
                        frames[69].width + 1, frames[69].height + 1, alpha << 24);
                return;
            }
            case 20: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
                // The same fade as state 19, over the splash image's bounds.
                boolean rising = (fadeTimer / 300 & 1) == 0;
                int alpha = fadeTimer % 300;
                if (rising) {
                    alpha = 300 - alpha;
                }
                if (alpha > 254) {
                    alpha = 254;
                }
                fillTranslucent(graphics, screenWidth - splashImage.getWidth() >> 1,
                        screenHeight - splashImage.getHeight() >> 1, splashImage.getWidth() + 1,
                        splashImage.getHeight() + 1, alpha << 24);
                return;
            }
            case 40: {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawStateScreen(graphics);
                bottomMargin = 0;
                // menuItems[0] is the text id, screen 28 adds levelOffset, and id 20 draws no
                // text.
                int textId = menuItems[0];
                if (currentScreen == 28) {
                    textId += levelOffset;
                }
                if (textId != 20) {
                    if (getScreenKind(currentScreen) != 3 && getScreenKind(currentScreen) != 6
                            && getScreenKind(currentScreen) != 8) {
                        if (gameScreen == null) {
                            // bottomMargin sits below the header and cursor sprite, plus 40 minus half
                            // of (40 - half the height of frames[76]); screens 16, 1 and 17 leave
                            // that extra part out.
                            bottomMargin = 1 + headerHeight + 2 + (cursorSprite.getHeight() + 1) + 40
                                    - (40 - frames[76].height / 2) / 2;
                            if (currentScreen == 16 || currentScreen == 1 || currentScreen == 17) {
                                bottomMargin = 1 + headerHeight + 2 + (cursorSprite.getHeight() + 1);
                            }
                        }
                        selectFont(0, 1);
                        fontImage.setFrame(0);
                        contentHeight = lineCount(textId, screenWidth - 2) * (cellSize + lineSpacing);
                        drawWrappedText(graphics, textId, 1, bottomMargin, screenWidth - 2, contentHeight, 0, 17);
                        selectFont(0, 1);
                    } else {
                        // Screen types 3, 6 and 8 use font 1 and itemHeight for the text
                        // height, and other types use cellSize; font 0 is restored afterwards
                        // either way.
                        selectFont(1, 1);
                        fontImage.setFrame(0);
                        contentHeight = (itemHeight + lineSpacing) * lineCount(textId, screenWidth - 2);
                        drawWrappedText(graphics, textId, 1, bottomMargin, screenWidth - 2, contentHeight, 0, 17);
                        selectFont(0, 1);
                    }
                }
                // For type 8, counterIndex is textId - 80, floored at 0.
                if (getScreenKind(currentScreen) == 8 && (counterIndex = textId - 79 - 1) < 0) {
                    counterIndex = 0;
                }
                switch (getScreenKind(currentScreen)) {
                    case 0:
                        drawOptionList(graphics);
                        break;
                    case 1: {
                        fontImage.setFrame(1);
                        int y = 40;
                        int start = 0;
                        // List rows are clipped to the band from y 40 down to 80 pixels above the
                        // bottom.
                        graphics.setClip(0, 40, screenWidth, screenHeight - 80 - 40);
                        // From index 4, pageLines holds line end offsets at even positions, so a
                        // row whose line index is not 0 resumes one past the previous row's end.
                        if (entries[firstRow][1] != 0) {
                            start = pageLines[2 * (entries[firstRow][1] - 1) + 4] + 1;
                        }
                        // Draws maxRows + 1 rows so that a partly visible last row still shows,
                        // stopping at textRowCount.
                        for (int row = firstRow; row < firstRow + maxRows + 1 && row < textRowCount; row++) {
                            byte[] bytes = getText(entries[row][0]);
                            int endIndex = 2 * entries[row][1] + 4;
                            // A line starting with the 7-byte marker stands for an image
                            boolean isImage = false;
                            if (pageLines[endIndex] - start >= 7) {
                                isImage = true;
                                for (int n = 0; n < 7; n++) {
                                    if (bytes[start + n] != imageMarker[n]) {
                                        isImage = false;
                                        break;
                                    }
                                }
                            }
                            if (isImage) {
                                // Digits after the marker give the image number
                                int imageNumber = 0;
                                int multiplier = 1;
                                // Digits are read backwards from the line end, skipping byte 254;
                                // each byte is mapped through charTable and has '0' subtracted.
                                // Bytes mapping to '1', '2' give 2 + 1 * 10 = 12, the index into
                                // imageIds.
                                for (int pos = pageLines[endIndex] - 1; pos >= start + 7; pos--) {
                                    int ch;
                                    if ((ch = bytes[pos] & 0xff) != 254) {
                                        imageNumber += (charTable[ch] - 48) * multiplier;
                                        multiplier *= 10;
                                    }
                                }
                                int frameId = imageIds[imageNumber];
                                // The image is placed at the centring offset or at the
                                // 10/240-of-width margin, whichever is smaller; at width 360 the
                                // margin is 15.
                                int x = screenWidth - frames[frameId].width >> 1 > 10 * screenWidth / 240
                                        ? 10 * screenWidth / 240
                                        : screenWidth - frames[frameId].width >> 1;
                                frames[frameId].paint(graphics, x, y, 20);
                                y += frames[frameId].height;
                            } else {
                                drawText(graphics, bytes, 10 * screenWidth / 240, y, start,
                                        pageLines[endIndex], 20);
                                // Text rows advance by fontHeight + lineSpacing, and image rows by the
                                // frame height.
                                y += fontHeight + lineSpacing;
                            }
                            // The next row starts one byte past this row's end offset, skipping
                            // the separator.
                            start = pageLines[endIndex] + 1;
                        }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        drawSoftKeys(graphics);
                        break;
                    }
                    case 3:
                        drawTrophyGrid(graphics);
                        break;
                    case 5:
                        drawEntryList(graphics);
                        break;
                    case 6:
                        drawNameEntry(graphics);
                        break;
                    case 7:
                        drawCounterPage(graphics);
                        break;
                    case 8:
                        drawHighScores(graphics);
                        break;
                    default:
                        break;
                }
                // The overlay is drawn after every state-40 screen type, on top of the list or
                // area.
                drawScrollIndicator(graphics);
                return;
            }
            case 45:
                drawStateScreen(graphics);
                drawPlayfieldFrame(graphics);
                return;
            case 60:
                // helpShown is set the first time a game-over state is painted.
                if (gameOver && !helpShown) {
                    helpShown = true;
                }
                gameScreen.paint(graphics);
                return;
            case 70:
                return;
            default:
                break;
        }
    }

	/*
	 * Runs a canvas game's frame loop as a state machine keyed on the static screen code. Each run
	 * call caps the frame time near 65 ms, gathers key state, advances the current screen, services
	 * audio and applies any pending screen change. It then reschedules itself through
	 * Display.callSerially for as long as the running bit of runState stays set. All state is static,
	 * so one instance drives everything, and pause, hideNotify and sizeChanged only set runState bits
	 * that the next run call reads. It also holds the sound-mode cycle, the resume bookkeeping for
	 * interrupted sounds, settings serialization, tiled translucent fills and per-id image loading
	 * into the shared images array.
	 */
	/**
	 * Serves as the Canvas that is repainted, the Runnable that Launcher.instance schedules each frame,
	 * and the PlayerListener that instance registers again on players it recreates.
	 */


    /**
     * Runs one frame. While the game is paused it only repaints and reschedules every 100 ms.
     * Otherwise it does frame timing, auto-repeat, input blocking, the exit prompt or the screen
     * update, the sound key, the pending screen, the resume wait and audio, then reschedules.
     */
    public final void run() {
        try {
            // Checked before anything else, so a requested exit ends the loop without another
            // update or reschedule.
            if (exitRequested) {
                exitGame();
                return;
            }
            // The early return leaves frameTime and lastFrameTime untouched while paused.
            if ((runState & 2) == 2) {
                Thread.sleep(100L);
                repaint();
                display.callSerially(Launcher.instance);
                return;
            }
        } catch (Exception e) {}
        // This fixed 10 ms sleep happens on every active frame, on top of any frame-rate sleep.
        try {
            Thread.sleep(10L);
        } catch (Exception e) {}
        frameTime = System.currentTimeMillis();
        // The first frame has no predecessor, so elapsed becomes 0 instead of the whole epoch
        // time.
        if (lastFrameTime == 0L) {
            lastFrameTime = frameTime;
        }
        long elapsed = frameTime - lastFrameTime;
        // For example, with maxFrameGap 500 and a gap of 800 ms between frames while the shown bit
        // is set, the game pauses here. The rest of this frame then skips the screen update.
        if (maxFrameGap > 0 && (runState & 4) == 4 && elapsed > maxFrameGap) {
            pause();
        }
        // Pads the frame to about 65 ms. An elapsed time of 20 ms sleeps another 45 ms. frameTime
        // then takes the time after the sleep unless the sleep ran a second or more.
        if (limitFrameRate && elapsed < 65L) {
            try {
                Thread.sleep(65L - elapsed);
            } catch (Exception e) {}
            long now;
            if ((now = System.currentTimeMillis()) - frameTime < 1000L) {
                frameTime = now;
            }
        }
        // Adds held keys to keysLatched when a key was pressed since the last clear, and otherwise
        // at most every 300 ms.
        if (keysHeld != 0L || System.currentTimeMillis() - lastRepeatTime > 300L) {
            keysLatched |= keysPressed;
            lastRepeatTime = System.currentTimeMillis();
        }
        if (idleCount > 0) {
            idleCount--;
            keysPressed = 0L;
            keysHeld = 0L;
            if (idleCount == 0) {
                resetInput();
            }
        }
        lastFrameTime = frameTime;
        // While the exit prompt is up, no screen logic or input update runs. The pending screen,
        // audio servicing and repaint below still do.
        if (errorFlag != 0) {
            if (errorFlag == 1) {
                errorFlag = 2;
                // A key still held from the action that failed is dropped, so only a new press
                // answers the message.
                keysPressed = 0L;
            }
            if (errorFlag == 2) {
                if (isActionPressed(532480L, 532480L)) {
                    exitGame();
                } else if (isActionPressed(20512L, 20512L)) {
                    errorFlag = 0;
                }
            }
        } else if ((runState & 2) != 2) {
            // Saves last frame's press mask before clearing it, so code comparing the two masks
            // can tell new presses from held ones.
            currentActions = keysHeld;
            keysHeld = 0L;
            updateInput();
            switch (currentState) {
                // The start screen only forwards to screen 5 on the next frame.
                case 0:
                    {
                        nextState = 5;
                        updateFrameTime();
                        break;
                    }
                // Waits until runLoadStep holds, then switches language. An unset index of -1 falls
                // back to language 0.
                case 5:
                    if (runLoadStep()) {
                        if (languageIndex == -1) {
                            languageIndex = 0;
                        }
                        int language = languageIndex;
                        if (historyIndex[0] != -1 && currentPack == stringIds[language]) {
                            handleAction(2);
                        }
                        languageIndex = language;
                        // Frees every entry of the loaded pack: its cached bytes, its text block
                        // when findPackedText gives a slot above 0, and its block. Setting
                        // loadedPackInfo[0] to -1 marks the pack as dropped.
                        if (loadedPackInfo[0] != -1) {
                            int entry = loadedPackInfo[1];
                            short count = loadedPackInfo[2];
                            for (int n = 0; n < count; n++) {
                                texts[entry] = null;
                                int textBlock;
                                if ((textBlock = findPackedText(entry)) > 0) {
                                    textBlocks[textBlock] = null;
                                }
                                freeWrapSlot(findWrapSlot(entry, false));
                                entry++;
                            }
                            loadedPackInfo[0] = -1;
                        }
                        // The byte cast keeps only the low 8 bits of the index.
                        currentPack = (byte) language;
                        packedTextCount = 0;
                        for (int n = 0; n < 13; n++) {
                            packedTextIds[n] = -1;
                        }
                        if (loadedPackInfo[0] != -1) {
                            loadTextPack();
                        }
                        for (int n = 0; n < 5; n++) {
                            wrapCache[n] = null;
                        }
                        if (textBlocks != null) {
                            for (int n = 0; n < 13; n++) {
                                textBlocks[n] = null;
                            }
                        }
                        if (textFragments != null) {
                            for (int n = 0; n < 23; n++) {
                                textFragments[n] = null;
                            }
                        }
                        loadTextPack();
                        // Persists the chosen language together with the other settings.
                        saveSettings();
                        if (errorFlag != 0) {
                            queueState(33);
                            errorFlag = 0;
                        } else {
                            changeScreen(1, 2, true);
                        }
                        updateFrameTime();
                    }
                    break;
                // Screen 10 waits for a key and then moves on to screen 15.
                case 10:
                    if (--idleTimer <= -5) {
                        idleTimer = 5;
                    }
                    if (pointerPhase != 0 || currentActions != 0L) {
                        idleTimer = -1;
                        nextState = 15;
                    }
                    break;
                case 15:
                    {
                        // Image 72 is dropped and System.gc is called before the 1.5 s sleep so
                        // that its memory can be reclaimed before the next images load. The sleep
                        // blocks this frame.
                        releaseImage(72);
                        System.gc();
                        try {
                            Thread.sleep(1500L);
                        } catch (Exception e) {}
                        loadImage(71);
                        loadImage(74);
                        loadImage(73);
                        // Image 74 is cut into a 4-by-3 frame grid, so a 200x90 image gives 50x30
                        // frames. Image 73 is cut into three frames as tall as the image.
                        trophySprite = new Sprite(getFrameImage(74), frames[74].width / 4, frames[74].height / 3);
                        dotCursorSprite = new Sprite(getFrameImage(73), frames[73].width / 3, frames[73].height);
                        queueState(2);
                        updateFrameTime();
                        break;
                    }
                case 19:
                    // debugMode asks for screen 10 at once. The fade below still runs on this
                    // frame.
                    if (debugMode) {
                        setPending(10, true, 0);
                    }
                    // When the fade runs out, image 69 and the tile buffer are released, and
                    // fadeTimer is reset to 595 so screen 20 fades for the same 60 frames.
                    if ((fadeTimer -= 10) < 0) {
                        releaseImage(69);
                        fillBuffer = null;
                        fadeTimer = 595;
                        setPending(20, true, 0);
                    }
                    break;
                case 20:
                    if ((fadeTimer -= 10) < 0) {
                        splashImage = null;
                        fillBuffer = null;
                        setPending(10, true, 0);
                    }
                    break;
                case 30:
                    {
                        // resources are loaded one step per frame
                        boolean done;
                        // Steps: 1 collects garbage, 3 opens the image archive, 5 to 7 load images
                        // from it, 8 closes it and 9 starts the session and switches to screen 40.
                        // Loading is spread this way over nine frames.
                        switch (++loadStage) {
                            case 1:
                                {
                                    System.gc();
                                    updateFrameTime();
                                    done = false;
                                    break;
                                }
                            case 3:
                                {
                                    openArchive("imgs", imageArchiveIndex);
                                    updateFrameTime();
                                    done = false;
                                    break;
                                }
                            case 5:
                                {
                                    loadImage(71);
                                    updateFrameTime();
                                    done = false;
                                    break;
                                }
                            case 6:
                                {
                                    loadImage(66);
                                    loadImage(68);
                                    updateFrameTime();
                                    done = false;
                                    break;
                                }
                            case 7:
                                {
                                    loadImage(74);
                                    loadImage(73);
                                    trophySprite = new Sprite(getFrameImage(74), frames[74].width / 4, frames[74].height / 3);
                                    dotCursorSprite = new Sprite(getFrameImage(73), frames[73].width / 3, frames[73].height);
                                    updateFrameTime();
                                    done = false;
                                    break;
                                }
                            case 8:
                                {
                                    closeArchive();
                                    updateFrameTime();
                                    done = false;
                                    break;
                                }
                            case 9:
                                RemoteSync.initCrcTable();
                                done = true;
                                break;
                            default:
                                {
                                    updateFrameTime();
                                    done = false;
                                    break;
                                }
                        }
                        if (done) {
                            setPending(40, true, 2);
                        }
                        break;
                    }
                case 40:
                    tick();
                    break;
                case 45:
                    // menuTimer counts down once per frame. At 0 the screen goes to
                    // transitionTarget, unless that is 40. At -6 it goes to 40, so a transition to 40
                    // lasts six frames longer.
                    if (--menuTimer == 0 && transitionTarget != 40) {
                        nextState = transitionTarget;
                    }
                    if (menuTimer == -6) {
                        nextState = 40;
                    }
                    break;
                case 50:
                    {
                        // SoundPlayer.processState is called again on every frame until it returns true. An
                        // exception counts as not loaded, so the screen stays at 50 and tries
                        // again.
                        boolean loaded = false;
                        try {
                            // An existing game screen is marked as resumed before it loads.
                            if (gameScreen != null) {
                                SoundPlayer.justResumed = true;
                            }
                            loaded = SoundPlayer.processState();
                        } catch (Exception e) {}
                        if (loaded) {
                            try {
                                Thread.sleep(100L);
                            } catch (Exception e) {}
                            nextState = 60;
                        }
                        updateFrameTime();
                        break;
                    }
                case 60:
                    SoundPlayer.update();
                    SoundPlayer.readInput();
                    if (isActionHeld(8192L, 8192L)) {
                        SoundPlayer.pauseRequested = true;
                    }
                    break;
                case 70:
                    if (isActionHeld(8192L, 8192L)) {
                        returnToTitle();
                    }
                    // With no overrideValue this key just closes the screen. Otherwise the URL goes to
                    // platformRequest, and the game exits even when that request throws.
                    if (isActionHeld(274877923328L, 274877923328L)) {
                        if (overrideValue == null) {
                            returnToTitle();
                            break;
                        }
                        String url = overrideValue;
                        try {
                            platformMidlet.platformRequest(url);
                        } catch (ConnectionNotFoundException e) {} catch (SecurityException e) {}
                        exitGame();
                    }
                    break;
                case 90:
                    exitGame();
                    break;
                default:
                    break;
            }
            updateEffects();
            // the sound mode key works everywhere except during loading, splash and game intro/outro
            boolean soundKeyAllowed = currentState != 0 && currentState != 5 && currentState != 10 && currentState != 20 && currentState != 30
                    && currentState != 45
                    && (currentState != 60 || SoundPlayer.session.transitionKind != 254 && SoundPlayer.session.transitionKind != 255)
                    && currentState != 50;
            // Each press moves soundMode forward and shows the mode indicator. The indicator hides
            // 3000 ms after the last press.
            if (soundKeyAllowed && isActionHeld(8589934592L, 8589934592L)) {
                showSoundMode = true;
                soundModeShownTime = System.currentTimeMillis();
                cycleSoundMode(true);
            }
            if (showSoundMode && System.currentTimeMillis() - soundModeShownTime > 3000L) {
                showSoundMode = false;
            }
            switch (currentState) {
                case 10:
                    // Cleared at the end of every screen-10 frame, so only a key that arrives
                    // before the next frame's check ends the splash.
                    pointerPhase = 0;
                    break;
                default:
                    break;
            }
        }
        applyPendingState();
        // Bit 8 makes this thread spin in 1 ms sleeps until the paused bit is set, and only then
        // records the game timers.
        if ((runState & 8) == 8) {
            while ((runState & 2) != 2) {
                try {
                    Thread.sleep(1L);
                } catch (Exception e) {}
            }
            recordPauseTimes();
        }
        serviceAudio();
        // Only the running bit reschedules the loop. After shutdown, run returns without
        // scheduling another frame.
        if ((runState & 1) == 1) {
            repaint();
            display.callSerially(Launcher.instance);
        }
    }


    /**
     * With a positive maxFrameGap, hiding does not pause. The run loop pauses later, when it sees a
     * long gap between frames.
     */
    public final void hideNotify() {
        if (maxFrameGap <= 0) {
            pause();
        }
    }


    /**
     * Pauses only when the canvas is shown, initialized, running, not already paused and not
     * waiting for resume. The paused bit is set before waiting on soundBusy so that run stops its
     * updates.
     */
    public static void pause() {
        resetInput();
        if ((runState & 4) == 4 && textsLoaded) {
            if ((runState & 1) == 1 && (runState & 2) != 2 && (runState & 8) != 8) {
                runState |= 2;
                while (soundBusy) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {}
                }
                suspendAudio();
                if (!cancelled) {
                    cancelled = true;
                    // remember the playing sound so it can be restarted on resume
                    if (activePlayer >= 0) {
                        // A finite count loses the play that has already started, so loops 3
                        // becomes 2. Zero and negative counts are kept as they are.
                        if ((pendingLoops = playerCounts[activePlayer]) > 0) {
                            pendingLoops--;
                        }
                        pendingSound = playerSoundIds[activePlayer];
                    }
                    // All 12 slots are closed, not just the one playing, so no player holds the
                    // audio device while the game is paused.
                    for (int n = 0; n < 12; n++) {
                        closePlayer(n);
                    }
                }
                recordPauseTimes();
            }
        }
    }


    /**
     * Works only while the running bit is set, so a second call does nothing. Setting runState to
     * 0 stops the frame loop and clears every other bit.
     */
    public static void shutdown() {
        if ((runState & 1) == 1) {
            if (loadingStarted) {
                releaseAudio();
            }
            runState = 0;
        }
    }


    private static void resize(int width, int height) {
        // resizing keeps a nested call from starting a second relayout while one is in
        // progress.
        if (resizing) {
            return;
        }
        resizing = true;
        screenWidth = width;
        screenHeight = height;
        // Width less than height gives orientation 0, so 360x640 gives 0. Equal or wider sizes
        // give 1.
        if (screenWidth - screenHeight < 0) {
            orientation = 0;
        } else {
            orientation = 1;
        }
        resetInput();
        initLayout(screenWidth, screenHeight);
        if (gameScreen != null) {
            // During loading (screen 50) the game layout is only flagged with layoutPending and
            // not run.
            if (currentState != 50) {
                SoundPlayer.loadLevel();
            } else {
                SoundPlayer.layoutPending = true;
            }
            // A resize during active play opens the in-game menu.
            if (currentState == 60 && (runState & 2) != 2) {
                SoundPlayer.pauseRequested = true;
            }
        }
        if (currentState == 40 || currentState == 45) {
            layoutPage();
            if (getScreenKind(currentScreen) == 1) {
                layoutMenu(textId);
            }
            if (getScreenKind(currentScreen) == 5) {
                selectFont(0, 1);
                // For example, with screenHeight 640, headerHeight 20, a title sprite 30 high,
                // image 60 40 high and a row of 16 + 4: 640 - 134 - 40 - 40 + 40 = 466, and 466 /
                // 20 = 23 rows.
                maxRows = (screenHeight - (1 + headerHeight + 2 + (cursorSprite.getHeight() + 1)
                        + frames[60].height + 40) - 40 - frames[60].height + 40) / (fontHeight + lineSpacing);
                // Width passed to buildEntries: the screen minus two image-61 widths plus two
                // quarters of that width. A 360 screen and a 40-wide image give 360 - 80 + 20 =
                // 300.
                buildEntries(menuItems[1], screenWidth - 2 * frames[61].width + 2 * (frames[61].width / 4));
                if (maxRows < textRowCount) {
                    // The fallback numerator is 40 smaller than the first, so with the numbers
                    // above it gives 426 / 20 = 21 rows.
                    maxRows = (screenHeight - (1 + headerHeight + 2 + (cursorSprite.getHeight() + 1)
                            + frames[60].height + 40) - 40 - frames[60].height) / (fontHeight + lineSpacing);
                    buildEntries(menuItems[1], screenWidth - 2 * frames[61].width + 2 * (frames[61].width / 4));
                }
            }
            // Scrolls to the end of the list. Twelve items with eight visible give an offset of 4.
            listScroll = 0;
            if (currentIndex > itemCount) {
                listScroll = currentIndex - itemCount;
            }
        }
        // Clearing buttonsBuilt forces a fresh layout. The closing pause call is still subject to
        // all of pause's own conditions.
        buttonsBuilt = false;
        pageIndex = 0;
        resizing = false;
        pause();
    }


    protected final void sizeChanged(int width, int height) {
        resize(width, height);
    }


    // Per-frame hook of the run loop: the screens update their own effects, so it has no work left
    // between frames.
    private static void updateEffects() {
    }


    /**
     * Brings the looping music back once play runs again after the intro with music on and nothing
     * playing, as after Resume from the pause menu.
     */
    private static void serviceAudio() {
        if (musicAllowed && currentState == 60 && SoundPlayer.stateCode == 0 && SoundPlayer.introMusicEnded
                && !SoundPlayer.pauseRequested && !isPlaying(-1)) {
            playSound(32768, -1);
        }
    }


    // stores how long the running game timers had been going when the game was paused
    private static void recordPauseTimes() {
        // Each offset is elapsed time since its start, so a start at 1000 and a current time of
        // 4500 give 3500. A start time of 0 means the timer is not running, and its offset stays
        // 0.
        if (gameScreen != null) {
            SoundPlayer.countdownPausedAt = 0L;
            SoundPlayer.secondPausedAt = 0L;
            if (SoundPlayer.countdownStart > 0L) {
                SoundPlayer.countdownPausedAt = System.currentTimeMillis() - SoundPlayer.countdownStart;
            }
            if (SoundPlayer.secondStart > 0L) {
                SoundPlayer.secondPausedAt = System.currentTimeMillis() - SoundPlayer.secondStart;
            }
            SoundPlayer.justResumed = true;
        }
    }


    /**
     * Most cases build a String and return it through encodeText. Case 0 returns getText(5)
     * directly, and unknown items give an empty string.
     */
    private static byte[] loadFragment(int item) {
        String label;
        switch (item) {
            case 0:
                return getText(5);
            case 1:
                // Items 1 to 5 join a letter, text 12 and one of texts 7 to 11 with single spaces
                // between them.
                label = new StringBuffer().append("W ").append(getTextString(12)).append(" ").append(getTextString(7)).toString();
                break;
            case 2:
                label = new StringBuffer().append("Z ").append(getTextString(12)).append(" ").append(getTextString(8)).toString();
                break;
            case 3:
                label = new StringBuffer().append("A ").append(getTextString(12)).append(" ").append(getTextString(9)).toString();
                break;
            case 4:
                label = new StringBuffer().append("D ").append(getTextString(12)).append(" ").append(getTextString(10)).toString();
                break;
            case 5:
                label = new StringBuffer().append("S ").append(getTextString(12)).append(" ").append(getTextString(11)).toString();
                break;
            case 6:
                label = "N";
                break;
            case 7:
                label = "B";
                break;
            case 11:
                label = getTextString(145);
                break;
            case 16:
                label = getTextString(153);
                break;
            case 18:
                {
                    String version = "";
                    try {
                        // A missing MIDlet-Version property returns null, so trim throws and the
                        // empty default stays.
                        version = midlet.getAppProperty("MIDlet-Version").trim();
                    } catch (Exception e) {}
                    boolean hasInternal = true;
                    String internalVersion = null;
                    try {
                        internalVersion = midlet.getAppProperty("Internal-Version").trim();
                    } catch (Exception e) {
                        hasInternal = false;
                    }
                    // Gives "version, internal" when Internal-Version exists and is not empty, and
                    // the bare version otherwise.
                    if (hasInternal && internalVersion.length() > 0) {
                        label = new StringBuffer().append(version).append(", ").append(internalVersion).toString();
                        break;
                    }
                    label = version;
                    break;
                }
            case 19:
                label = getTextString(154);
                break;
            case 20:
                // Items 20 and 21 are empty without a current session. Item 22 shows text 158 with
                // a session and text 159 without one.
                if (RemoteSync.userId != null) {
                    label = getTextString(156);
                    break;
                }
                label = "";
                break;
            case 21:
                if (RemoteSync.userId != null) {
                    label = getTextString(157);
                    break;
                }
                label = "";
                break;
            case 22:
                if (RemoteSync.userId != null) {
                    label = getTextString(158);
                    break;
                }
                label = getTextString(159);
                break;
            default:
                label = "";
                break;
        }
        return encodeText(label);
    }


    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == "endOfMedia") {
            try {
                int index;
                // Finds the slot that holds the player that ended. If the player is not found,
                // index reaches 12, and the Throwable catch ends the handling.
                for (index = 0; index < 12 && players[index] != player; index++) {}
                // Counts loops down once per end of media. Loops 3 ends at 2 and 1 and restarts
                // both times, then stops at 0. A count of -1 keeps going negative and never stops.
                // 0 means no replay.
                if (playerCounts[index] != 0) {
                    playerCounts[index]--;
                    if (playerCounts[index] != 0) {
                        // recreate the player and play it again for the remaining loops
                        try {
                            // The player is closed and rebuilt from its slot before being rewound
                            // and started, and a failure at either step is ignored.
                            players[index].close();
                            playerStreams[index] = null;
                            createPlayer(index);
                            players[index].addPlayerListener(instance);
                        } catch (Throwable e) {}
                        try {
                            players[index].setMediaTime(0L);
                        } catch (Throwable e) {}
                        startPlayer(index);
                    }
                }
            } catch (Throwable e) {}
        }
        if (event == "deviceUnavailable") {
            cancelled = true;
        }
        // A device that comes back resumes audio only if the game is not paused, so sound does not
        // start behind the pause screen.
        if (event == "deviceAvailable" && (runState & 2) != 2) {
            flushPending();
        }
    }


    // dims every other size x size square of the area, in black at the given alpha
    private static void drawTiledPattern(Graphics graphics, int alpha, int width, int height, int size) {
        for (int y = 0; y < height; y += size) {
            for (int x = (y / size & 1) * size; x < width; x += size << 1) {
                fillTranslucent(graphics, x, y, Math.min(size, width - x), Math.min(size, height - y), alpha << 24);
            }
        }
    }


    // fills the area with an ARGB color, drawn in 64x64 tiles
    private static void fillTranslucent(Graphics graphics, int x, int y, int width, int height, int color) {
        // The tile buffer is allocated once and refilled only when the colour changes. Repeated
        // fills in the same colour skip the 4096 writes.
        if (fillBuffer == null) {
            fillBuffer = new int[4096];
            fillColor = -1;
        }
        if (fillColor != color) {
            for (int n = 0; n < 4096; n++) {
                fillBuffer[n] = color;
            }
            fillColor = color;
        }
        // A 150-wide area gives 3 columns: 64, 64 and a last tile clipped to 22. Rows are clipped
        // at the bottom edge the same way.
        int columns = width / 64 + 1;
        int rows = height / 64 + 1;
        int tileX = x;
        int tileWidth = 64;
        for (int column = 0; column < columns; column++) {
            if (x + width < tileX + tileWidth) {
                tileWidth = x + width - tileX;
            }
            int tileY = y;
            int tileHeight = 64;
            for (int row = 0; row < rows; row++) {
                if (y + height < tileY + tileHeight) {
                    tileHeight = y + height - tileY;
                }
                // The source scanline is 64, matching the tile, and processAlpha is true, so the
                // colour's alpha channel is blended over what is already drawn.
                graphics.drawRGB(fillBuffer, 0, 64, tileX, tileY, tileWidth, tileHeight, true);
                tileY += 64;
            }
            tileX += 64;
        }
    }


    /**
     * Fixed field order: user id, new name and user name as UTF strings (null written as ""), six
     * high-score ints, the raw trophies bytes, the hasNewName flag, then soundMode, rawFlag
     * and inputMode as single bytes, then languageIndex as an int. Any failure is ignored,
     * and the stream is closed on both paths.
     */
    public static void saveSettings() {
        DataOutputStream stream = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            (stream = new DataOutputStream(bytes)).writeUTF(RemoteSync.userId != null ? RemoteSync.userId : "");
            stream.writeUTF(RemoteSync.newName != null ? RemoteSync.newName : "");
            stream.writeUTF(RemoteSync.userName != null ? RemoteSync.userName : "");
            stream.writeInt(counters[0]);
            stream.writeInt(counters[1]);
            stream.writeInt(counters[2]);
            stream.writeInt(counters[3]);
            stream.writeInt(counters[4]);
            stream.writeInt(counters[5]);
            stream.write(trophies);
            stream.writeBoolean(hasNewName);
            stream.writeByte(soundMode);
            stream.writeByte(rawFlag);
            stream.writeByte(inputMode);
            stream.writeInt(languageIndex);
            // Only a fully written buffer reaches saveData, because any exception above skips
            // this call.
            saveData(bytes);
        } catch (Throwable e) {
            try {
                if (stream != null) {
                    stream.close();
                }
                return;
            } catch (Throwable e2) {
                return;
            }
        }
        try {
            stream.close();
            return;
        } catch (Throwable e) {
            return;
        }
    }


    /**
     * Does nothing when both music and effects are off, when the sound is already playing, or when
     * the id is -1. A loop count of -1 is used for sound that keeps repeating.
     */
    public static void playSound(int sound, int loops) {
        if ((effectsOn || musicAllowed) && !isPlaying(sound) && sound != -1) {
            startSound(sound, loops);
        }
    }


    /**
     * Looks the event up in eventSounds and plays the sound once. Events mapped to -1 are silent.
     */
    public static void playEventSound(int event) {
        if (eventSounds[event] != -1) {
            playSound(eventSounds[event], 1);
        }
    }


    // steps through the sound modes 0 and 2, skipping mode 1
    private static void cycleSoundMode(boolean forward) {
        // Forward goes 0 to 2, skipping 1, then wraps to 0. Backward goes 2 to 0, skipping 1, and
        // 0 goes to -1, which wraps to 2.
        if (forward) {
            if (++soundMode == 1) {
                soundMode++;
            }
            if (soundMode > 2) {
                soundMode = 0;
            }
        } else {
            if (--soundMode == 1) {
                soundMode--;
            }
            if (soundMode < 0) {
                soundMode = 2;
            }
        }
        applySoundMode();
        // In the menu with a game in progress, only the mode and its icon change, and the sounds
        // are not restarted.
        if (currentState == 40 && gameScreen != null) {
            return;
        }
        muteAudio();
        switch (soundMode) {
            case 2:
                // Mode 2 during game mode 0 starts sound 32768 with endless loops when the in-game
                // menu is closed, and calls silenceChannels when it is open.
                if (currentState == 60 && SoundPlayer.stateCode == 0) {
                    if (!SoundPlayer.pauseRequested) {
                        playSound(32768, -1);
                        break;
                    }
                    silenceChannels();
                }
                break;
            default:
                break;
        }
        restoreAudio();
    }


    private static void applySoundMode() {
        if (soundMode == 2) {
            // Picks label text 27 for mode 2, 28 for mode 1 and 24 otherwise, then hands the mode
            // to setSoundFlags as two flags.
            soundModeText = 27;
        } else if (soundMode == 1) {
            soundModeText = 28;
        } else {
            soundModeText = 24;
        }
        setSoundFlags(soundMode == 2, soundMode == 1, true);
    }


    // The inverse of applySoundMode: soundMode from the two flags, then applied as a cycle does.
    private static void updateSoundCommand() {
        soundMode = musicAllowed ? 2 : effectsOn ? 1 : 0;
        applySoundMode();
    }


    public static void muteAudio() {
        // Saves both flags for restoreAudio, which waits 60 ms and passes them back to setSoundFlags
        // with false as the third argument.
        savedMusic = musicAllowed;
        savedEffects = effectsOn;
        if (savedMusic || savedEffects) {
            setSoundFlags(true, true, true);
        }
    }


    public static void restoreAudio() {
        try {
            Thread.sleep(60L);
        } catch (Exception e) {}
        setSoundFlags(savedMusic, savedEffects, false);
    }


    /**
     * Opens the table archive, reads its entry 0 and closes it again before returning the bytes.
     */
    private static byte[] loadSinTable() {
        openArchive("sintable", sinTableIndex);
        byte[] data = readEntry(0);
        closeArchive();
        return data;
    }


    public static void loadImages(int[] ids) {
        // Opens the archive once for the whole list. Unlike loadImage, it replaces an image that
        // is already loaded.
        openArchive("imgs", imageArchiveIndex);
        for (int n = 0; n < ids.length; n++) {
            int id = ids[n];
            frames[id] = new ImageSequence();
            frames[id].load(readEntry(id), 0);
        }
        closeArchive();
    }


    // loads an image from the already opened archive
    private static void loadImage(int id) {
        // Does nothing for an image that is already loaded. Otherwise the archive must already be
        // open, as in loading step 5.
        if (frames[id] == null) {
            frames[id] = new ImageSequence();
            frames[id].load(readEntry(id), 0);
        }
    }


    public static void loadImageFromArchive(int id) {
        // Opens and closes the archive only when the image is missing, so a loaded image costs no
        // archive access.
        if (frames[id] == null) {
            openArchive("imgs", imageArchiveIndex);
            frames[id] = new ImageSequence();
            frames[id].load(readEntry(id), 0);
            closeArchive();
        }
    }


    public static void releaseImage(int id) {
        // Only drops the reference, so the memory comes back through garbage collection, which
        // screen 15 triggers right after its release.
        if (frames[id] != null) {
            frames[id] = null;
        }
    }

	/*
	 * Keeps one set of static state for a touch and key driven menu and play screen, plus helpers that
	 * load numbered entries from named archives. updateInput runs per input pass and picks handling by
	 * currentState. In state 60 it turns swipes or taps into direction masks through markAction. In
	 * state 40 it lays out the buttons and calls processDrag, which hit-tests the buttons, tracks
	 * highlight and hold-repeat, and delays each activation until a blink set up by startBlink has
	 * ended. tick then reads the key masks to move list, grid and name-editor cursors, runs the online
	 * score steps, and clears the masks at the end.
	 */
	/**
	 * Every field and method here is static, so all callers share one copy of the input, menu and
	 * layout state.
	 */


    /**
     * An empty array does nothing; a null array throws NullPointerException before any call.
     */
    public static void releaseImages(int[] ids) {
        for (int index = 0; index < ids.length; index++) {
            releaseImage(ids[index]);
        }
    }


    /**
     * Loads on first use, then returns only the first frame of the sequence; this relies on
     * loadImageFromArchive filling frames[index].
     */
    public static Image getFrameImage(int index) {
        if (frames[index] == null) {
            loadImageFromArchive(index);
        }

        return frames[index].frames[0];
    }


    /**
     * Each loader calls openArchive, reads one entry and then calls closeArchive, so the read
     * always sits between the open and the close.
     */
    public static byte[] loadDots(int index) {
        openArchive("dots", dotsTable);
        byte[] data = readEntry(index);
        closeArchive();
        return data;
    }


    public static byte[] loadScene(int index) {
        openArchive("scen", sceneTable);
        byte[] data = readEntry(index);
        closeArchive();
        return data;
    }


    public static byte[] loadMap(int index) {
        openArchive("maps", mapsTable);
        byte[] data = readEntry(index);
        closeArchive();
        return data;
    }


    /**
     * Only opens the archive: no entry is read and closeArchive is not called here.
     */
    public static void loadTurns() {
        openArchive("turns", turnsTable);
    }


    public static void loadWays() {
        // The ways archive is opened with waysTable.
        openArchive("ways", waysTable);
    }


    /**
     * Any exception in the handling below is caught and only clears buttonsBuilt, so that pass's
     * touch is dropped.
     */
    private static void updateInput() {
        try {
            switch (currentState) {
                // Touch input is ignored in state 10.
                case 10:
                    break;
                case 60:
                    // The pause frame is reset to 0 on every pass, so it shows frame 1 only while
                    // a press or move is over a button.
                    layoutBackButton();
                    SoundPlayer.pauseSprite.setFrame(0);
                    if (inputMode == 0) {
                        // A release over any button requests the menu; the loop does not break, so
                        // overlapping buttons just set the same flag again.
                        if (pointerPhase == 3) {
                            for (int index = 0; index < buttons.length; ++index) {
                                if (touchY >= buttons[index].y && touchY <= buttons[index].y + buttons[index].height
                                        && touchX >= buttons[index].x
                                        && touchX <= buttons[index].x + buttons[index].width) {
                                    SoundPlayer.pauseRequested = true;
                                }
                            }

                            // Clears the anchor so the next touch starts a fresh swipe.
                            pointerPhase = 0;
                            dragX = -1;
                            dragY = -1;
                        } else if (pointerPhase == 1) {
                            // A press that starts on a button returns before the anchor is set, so
                            // it never starts a swipe.
                            for (int index = 0; index < buttons.length; ++index) {
                                if (touchY >= buttons[index].y && touchY <= buttons[index].y + buttons[index].height
                                        && touchX >= buttons[index].x
                                        && touchX <= buttons[index].x + buttons[index].width) {
                                    SoundPlayer.pauseSprite.setFrame(1);
                                    return;
                                }
                            }

                            dragX = touchX;
                            dragY = touchY;
                        } else if (pointerPhase == 2) {
                            // A move with no earlier press anchors here, which gives a zero delta
                            // on this pass.
                            if (dragX == -1) {
                                dragX = touchX;
                                dragY = touchY;
                            }

                            for (int index = 0; index < buttons.length; ++index) {
                                if (touchY >= buttons[index].y && touchY <= buttons[index].y + buttons[index].height
                                        && touchX >= buttons[index].x
                                        && touchX <= buttons[index].x + buttons[index].width) {
                                    SoundPlayer.pauseSprite.setFrame(1);
                                    return;
                                }
                            }

                            // A swipe of at least 10 pixels becomes a direction action.
                            int deltaX = touchX - dragX;
                            int deltaY = touchY - dragY;
                            // Example: anchor (100,200) and touch (130,210) give deltaX 30 and
                            // deltaY 10, so the horizontal branch fires with the mask for positive
                            // x. Equal magnitudes fall to the vertical branch.
                            if (Math.abs(deltaX) >= 10 || Math.abs(deltaY) >= 10) {
                                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                                    if (deltaX > 0) {
                                        markAction(8454144L, 8454144L);
                                    } else if (deltaX < 0) {
                                        markAction(1081344L, 1081344L);
                                    }
                                } else if (deltaY > 0) {
                                    markAction(35184372350976L, 35184372350976L);
                                } else if (deltaY < 0) {
                                    markAction(4398046642180L, 4398046642180L);
                                }

                                // Re-anchoring only after the threshold makes a long drag emit one
                                // action for each 10 or more pixels moved.
                                dragX = touchX;
                                dragY = touchY;
                            }
                        }
                    } else if (pointerPhase == 3) {
                        for (int index = 0; index < buttons.length; ++index) {
                            if (touchY >= buttons[index].y && touchY <= buttons[index].y + buttons[index].height
                                    && touchX >= buttons[index].x
                                    && touchX <= buttons[index].x + buttons[index].width) {
                                SoundPlayer.pauseRequested = true;
                            }
                        }

                        pointerPhase = 0;
                        // In tap mode the release arms dragging, so the following press picks a
                        // direction.
                        dragging = true;
                    } else if (pointerPhase == 1 || pointerPhase == 2) {
                        for (int index = 0; index < buttons.length; ++index) {
                            if (touchY >= buttons[index].y && touchY <= buttons[index].y + buttons[index].height
                                    && touchX >= buttons[index].x
                                    && touchX <= buttons[index].x + buttons[index].width) {
                                // Clearing dragging here means a press on a button never also
                                // counts as a direction tap.
                                SoundPlayer.pauseSprite.setFrame(1);
                                dragging = false;
                                return;
                            }
                        }

                        if (dragging) {
                            // Move in the direction of the touch relative to the player.
                            dragging = false;
                            dragX = touchX;
                            dragY = touchY;
                            // The reference point is half the canvas width plus the playfield x
                            // offset. The y uses the scaled player sprite height plus playfield y
                            // offset, then verticalOffset.
                            int centerX =
                                    0 + ((layoutWidth >> 1) + SoundPlayer.session.view.marginX);
                            int centerY =
                                    SoundPlayer.scaleToScreen(SoundPlayer.session.playerSprite.y + SoundPlayer.session.view.marginY)
                                            + SoundPlayer.verticalOffset;
                            // Deltas are measured from the lower-left corner of a tileSize square
                            // centred on that point. Example: centerX 180 and tileSize 40 give
                            // left 160, so a tap at x 200 has deltaX 40.
                            int left = centerX - SoundPlayer.tileSize / 2;
                            int bottom = centerY + SoundPlayer.tileSize / 2;
                            int deltaX = dragX - left;
                            int deltaY = dragY - bottom;
                            // The quadrant sets the candidate pair and the larger magnitude picks
                            // the axis; ties go vertical, as in swipe mode, and the same four
                            // masks are used.
                            if (deltaX > 0) {
                                if (deltaY > 0) {
                                    if (Math.abs(deltaX) > Math.abs(deltaY)) {
                                        markAction(8454144L, 8454144L);
                                    } else {
                                        markAction(35184372350976L, 35184372350976L);
                                    }
                                } else if (Math.abs(deltaX) > Math.abs(deltaY)) {
                                    markAction(8454144L, 8454144L);
                                } else {
                                    markAction(4398046642180L, 4398046642180L);
                                }
                            } else if (deltaY > 0) {
                                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                                    markAction(1081344L, 1081344L);
                                } else {
                                    markAction(35184372350976L, 35184372350976L);
                                }
                            } else if (Math.abs(deltaX) > Math.abs(deltaY)) {
                                markAction(1081344L, 1081344L);
                            } else {
                                markAction(4398046642180L, 4398046642180L);
                            }
                        }
                    }
                    break;
                case 40:
                    // Buttons must be laid out before processDrag hit-tests them.
                    layoutButtons();
                    processDrag();
            }
        } catch (Exception ex) {
            // If buttons is null, for example after releaseButtons, the length read throws and ends
            // up here.
            buttonsBuilt = false;
        }
    }


    private static void processDrag() {
        // Nothing is handled during a blink, so taps made then are lost.
        if (!blinking) {
            // Runs once after the blink. Kinds other than 1, 3, 5, 6, 7 and 8 always fire the
            // length - 2 slot. Those kinds fire length - 1 for pendingDir 0 and length - 2 for
            // pendingDir 1.
            if (blinkDone) {
                if (getScreenKind(currentScreen) != 1
                        && getScreenKind(currentScreen) != 3
                        && getScreenKind(currentScreen) != 5
                        && getScreenKind(currentScreen) != 6
                        && getScreenKind(currentScreen) != 7
                        && getScreenKind(currentScreen) != 8) {
                    handleAction(menuActions[currentScreen][menuItems.length - 2]);
                } else if (pendingDir == 0) {
                    handleAction(menuActions[currentScreen][menuItems.length - 1]);
                } else if (pendingDir == 1) {
                    handleAction(menuActions[currentScreen][menuItems.length - 2]);
                }

                blinkDone = false;
                pendingDir = -1;
            }

            // Drops every highlight as soon as the pointer moves outside the remembered button
            // rectangle.
            if (leftPressed || rightPressed || upPressed || downPressed) {
                if (touchY < selY
                        || touchY > selY + selHeight
                        || touchX < selX
                        || touchX > selX + selWidth) {
                    leftPressed = false;
                    rightPressed = false;
                    upPressed = false;
                    downPressed = false;
                }
            }

            if (pointerPhase == 1 || pointerPhase == 2) {
                for (int index = 0; index < buttons.length; ++index) {
                    if (touchY >= buttons[index].y && touchY <= buttons[index].y + buttons[index].height
                            && touchX >= buttons[index].x
                            && touchX <= buttons[index].x + buttons[index].width) {
                        int delay;
                        // The last button repeats action 41 while held. This happens on kinds 0
                        // and 3 when itemCount is below totalRows, on kinds 1 and 5 when
                        // textRowCount exceeds maxRows, and always on kind 6.
                        if ((
                                itemCount < totalRows
                                        && (getScreenKind(currentScreen) == 0
                                        || getScreenKind(currentScreen) == 3)
                                        && index == buttons.length - 1)
                                || (
                                textRowCount > maxRows
                                        && (getScreenKind(currentScreen) == 1
                                        || getScreenKind(currentScreen) == 5)
                                        && index == buttons.length - 1)
                                || getScreenKind(currentScreen) == 6
                                && index == buttons.length - 1) {
                            downPressed = true;
                            upPressed = false;
                            selX = buttons[index].x;
                            selY = buttons[index].y;
                            selWidth = buttons[index].width;
                            selHeight = buttons[index].height;
                            // Repeat interval is 150 ms on kind 1 and 300 ms elsewhere. The first
                            // press fires at once and stores the time; later passes fire only when
                            // more than the interval has passed since the last firing.
                            delay = getScreenKind(currentScreen) == 1 ? 150 : 300;
                            if (holdStart == 0L) {
                                handleAction(41);
                                holdStart = System.currentTimeMillis();
                                return;
                            }

                            if (System.currentTimeMillis() - holdStart > delay) {
                                handleAction(41);
                                holdStart = System.currentTimeMillis();
                            }

                            return;
                        }

                        // Same rule as above for the second-to-last button, which repeats action
                        // 40.
                        if ((
                                itemCount < totalRows
                                        && (getScreenKind(currentScreen) == 0
                                        || getScreenKind(currentScreen) == 3)
                                        && index == buttons.length - 2)
                                || (
                                textRowCount > maxRows
                                        && (getScreenKind(currentScreen) == 1
                                        || getScreenKind(currentScreen) == 5)
                                        && index == buttons.length - 2)
                                || getScreenKind(currentScreen) == 6
                                && index == buttons.length - 2) {
                            upPressed = true;
                            downPressed = false;
                            selX = buttons[index].x;
                            selY = buttons[index].y;
                            selWidth = buttons[index].width;
                            selHeight = buttons[index].height;
                            delay = getScreenKind(currentScreen) == 1 ? 150 : 300;
                            if (holdStart == 0L) {
                                handleAction(40);
                                holdStart = System.currentTimeMillis();
                                return;
                            }

                            if (System.currentTimeMillis() - holdStart > delay) {
                                handleAction(40);
                                holdStart = System.currentTimeMillis();
                            }

                            return;
                        }

                        // On screens 1, 6 and 18, entries 26, 29, 60 and 61 choose a side by touch
                        // x. Example: row 20 and width 200 give a split at 110; x beyond it sets
                        // rightPressed, otherwise leftPressed.
                        if (currentScreen == 1 || currentScreen == 6 || currentScreen == 18) {
                            if (menuItems[listScroll + skippedItems + index + 1] == 29
                                    || menuItems[listScroll + skippedItems + index + 1] == 26
                                    || menuItems[listScroll + skippedItems + index + 1] == 60
                                    || menuItems[listScroll + skippedItems + index + 1] == 61) {
                                if (touchX > (buttons[index].x + buttons[index].width) / 2) {
                                    leftPressed = false;
                                    rightPressed = true;
                                    selX = buttons[index].x;
                                    selY = buttons[index].y;
                                    selWidth = buttons[index].width;
                                    selHeight = buttons[index].height;
                                    pressedEntry = listScroll + skippedItems + index + 1;
                                } else {
                                    leftPressed = true;
                                    rightPressed = false;
                                    selX = buttons[index].x;
                                    selY = buttons[index].y;
                                    selWidth = buttons[index].width;
                                    selHeight = buttons[index].height;
                                    pressedEntry = listScroll + skippedItems + index + 1;
                                }
                            }
                        } else if (getScreenKind(currentScreen) == 7
                                || getScreenKind(currentScreen) == 8) {
                            if (touchY >= buttons[index].y
                                    && touchY <= buttons[index].y
                                    + buttons[index].height
                                    && touchX >= buttons[index].x
                                    && touchX <= buttons[index].x
                                    + buttons[index].width) {
                                if (index == buttons.length - 2) {
                                    leftPressed = true;
                                    rightPressed = false;
                                    selX = buttons[index].x;
                                    selY = buttons[index].y;
                                    selWidth = buttons[index].width;
                                    selHeight = buttons[index].height;
                                } else if (index == buttons.length - 1) {
                                    leftPressed = false;
                                    rightPressed = true;
                                    selX = buttons[index].x;
                                    selY = buttons[index].y;
                                    selWidth = buttons[index].width;
                                    selHeight = buttons[index].height;
                                }
                            }
                        } else if (getScreenKind(currentScreen) == 6) {
                            if (touchY >= buttons[index].y
                                    && touchY <= buttons[index].y
                                    + buttons[index].height
                                    && touchX >= buttons[index].x
                                    && touchX <= buttons[index].x
                                    + buttons[index].width) {
                                if (index == buttons.length - 4) {
                                    leftPressed = true;
                                    rightPressed = false;
                                    selX = buttons[index].x;
                                    selY = buttons[index].y;
                                    selWidth = buttons[index].width;
                                    selHeight = buttons[index].height;
                                } else if (index == buttons.length - 3) {
                                    leftPressed = false;
                                    rightPressed = true;
                                    selX = buttons[index].x;
                                    selY = buttons[index].y;
                                    selWidth = buttons[index].width;
                                    selHeight = buttons[index].height;
                                }
                            }
                        } else if (getScreenKind(currentScreen) == 3
                                && index > 0) {
                            gridCell = columnCount * firstGridRow + index - 1;
                        }
                    }
                }
            } else if (pointerPhase == 3) {
                // Only buttons marked selected react to release, and only the first hit counts
                // because of the break.
                for (int index = 0; index < buttons.length; ++index) {
                    if (touchY >= buttons[index].y
                            && touchY <= buttons[index].y + buttons[index].height
                            && touchX >= buttons[index].x
                            && touchX <= buttons[index].x + buttons[index].width
                            && buttons[index].selected) {
                        // Count flagged entries up to the tapped item.
                        skippedItems = 0;
                        // Only kind 0 counts flagged entries, so skippedItems stays 0 for the
                        // other list screens.
                        if (getScreenKind(currentScreen) == 0) {
                            for (int itemPos = 1; itemPos <= listScroll + index + 1; ++itemPos) {
                                if ((menuItems[itemPos] & 4096) != 0) {
                                    ++skippedItems;
                                }
                            }
                        }

                        if (getScreenKind(currentScreen) == 1
                                || getScreenKind(currentScreen) == 3
                                || getScreenKind(currentScreen) == 5
                                || getScreenKind(currentScreen) == 6
                                || getScreenKind(currentScreen) == 7
                                || getScreenKind(currentScreen) == 8) {
                            // The release actions depend on kind: kind 6 uses the fourth and third
                            // from the end, kind 8 uses buttons 1 and 2, and kind 7 uses the last
                            // two.
                            if (getScreenKind(currentScreen) == 6) {
                                if (index == buttons.length - 4) {
                                    handleAction(38);
                                } else if (index == buttons.length - 3) {
                                    handleAction(39);
                                }
                            }

                            if (getScreenKind(currentScreen) == 8) {
                                if (index == 1) {
                                    handleAction(38);
                                } else if (index == 2) {
                                    handleAction(39);
                                }
                            }

                            if (getScreenKind(currentScreen) == 7) {
                                if (index == buttons.length - 2) {
                                    handleAction(38);
                                } else if (index == buttons.length - 1) {
                                    handleAction(39);
                                }
                            }

                            // Button 0 always starts the blink, and button 1 does too except on
                            // kinds 7 and 8, where index 1 is handled by their own checks above.
                            if (index == 0) {
                                startBlink(index);
                            }

                            if (index == 1
                                    && getScreenKind(currentScreen) != 8
                                    && getScreenKind(currentScreen) != 7) {
                                startBlink(index);
                            }

                            clearPointer();
                        } else {
                            // Same index mapping as on press. A plain entry starts the blink and
                            // is activated later through the length - 2 slot; a toggle entry fires
                            // 39 on the right side or 38 on the left side at once.
                            currentIndex = listScroll + skippedItems + index + 1;
                            if (menuItems[currentIndex] != 29
                                    && menuItems[currentIndex] != 26
                                    && menuItems[currentIndex] != 60
                                    && menuItems[currentIndex] != 61) {
                                startBlink(index);
                            } else {
                                if (touchX > (buttons[index].x + buttons[index].width) / 2) {
                                    handleAction(39);
                                } else {
                                    handleAction(38);
                                }

                                clearPointer();
                            }

                            clearPointer();
                        }
                        break;
                    }
                }

                // Every release clears the highlights and the hold timer, whether or not a button
                // was hit.
                upPressed = false;
                downPressed = false;
                leftPressed = false;
                rightPressed = false;
                holdStart = 0L;
            }
        }
    }


    // Drops a blink in progress, so its pending action does not fire on the new screen.
    private static void resetAnimation() {
        blinking = false;
        blinkCounter = 0;
        blinkDone = false;
        pendingDir = -1;
        holdStart = 0L;
    }


    /**
     * processDrag ignores input until blinkDone is set, then activates the action chosen by
     * pendingDir.
     */
    private static void startBlink(int pendingDirection) {
        blinking = true;
        blinkDone = false;
        blinkCounter = 4;
        pendingDir = pendingDirection;
    }


    /**
     * Each entry is nulled before the array itself; after this, updateInput throws on buttons and
     * clears buttonsBuilt.
     */
    private static void releaseButtons() {
        if (buttons != null) {
            for (int index = 0; index < buttons.length; ++index) {
                buttons[index] = null;
            }

            buttons = null;
        }
    }


    private static void setupLevel() {
        // When no server URL is set, one entry in both itemTable and menuActions is replaced.
        if (RemoteSync.serverUrl == null) {
            itemTable[2][3] = 70;
            menuActions[2][3] = 35;
        }

        selectFont(0, 1);
        // Rows of fontHeight + lineSpacing that fit after the fixed margins. Example: height 640,
        // marker height 20, cursor height 15, frames[60].height 30, glyph 20 and gap 4 give (640 -
        // 109 - 40 - 30) / 24 = 19. frames[60] must already be loaded.
        maxRows = (screenHeight
                - (1
                + headerHeight
                + 2
                + (cursorSprite.getHeight() + 1)
                + frames[60].height
                + 40)
                - 40
                - frames[60].height) / (fontHeight + lineSpacing);
        scrollX = -((screenWidth + markerWidth) / 2);
        // Reset before updateSoundCommand, so the check below sees only the value that call
        // leaves.
        soundMode = 0;
        updateSoundCommand();
        if (soundMode == 2
                && currentState == 60
                && SoundPlayer.stateCode == 0) {
            if (!SoundPlayer.pauseRequested) {
                playSound(32768, -1);
            } else {
                silenceChannels();
            }
        }
    }


    private static void tick() {
        // Example: a marker width of 40 steps by 1 per tick from -200 to 200 and then wraps. A
        // width under 32 gives a step of 0, so it does not move.
        scrollX += markerWidth / 32;
        if (scrollX > (screenWidth + markerWidth) / 2) {
            scrollX = -((screenWidth + markerWidth) / 2);
        }

        switch (currentScreen) {
            case 21:
            case 29:
                // Position wraps between 0 and 9. Characters wrap between 0 and charCount - 1;
                // example: charCount 27 turns a value of 0 minus one into 26.
                if (isActionHeld(1081344L, 1081344L) && --cursorDigit < 0) {
                    cursorDigit = 9;
                }

                if (isActionHeld(8454144L, 8454144L) && ++cursorDigit >= 10) {
                    cursorDigit = 0;
                }

                if (isActionHeld(4398046642180L, 4398046642180L)) {
                    --cycleValues[cursorDigit];
                    if (cycleValues[cursorDigit] < 0) {
                        cycleValues[cursorDigit] = (byte) (charCount - 1);
                    }
                }

                if (isActionHeld(35184372350976L, 35184372350976L)) {
                    ++cycleValues[cursorDigit];
                    if (cycleValues[cursorDigit] >= charCount) {
                        cycleValues[cursorDigit] = 0;
                    }
                }

                // The length - 2 slot becomes 1 if any of the ten characters is not a space, and
                // stays 0 otherwise; that slot is what a confirm action passes to handleAction.
                menuActions[currentScreen][menuItems.length - 2] = 0;

                for (int index = 0; index < 10; ++index) {
                    if (alphabet[cycleValues[index]] != ' ') {
                        menuActions[currentScreen][menuItems.length - 2] = 1;
                    }
                }
                break;
            case 26:
                // levelRow wraps from below 0 to 5; the other direction defers to nextTab.
                if (isActionHeld(1081344L, 1081344L) && --levelRow < 0) {
                    levelRow = 5;
                }

                if (isActionHeld(8454144L, 8454144L)) {
                    nextTab();
                }
                break;
            case 27:
                // The first tick on screen 27 only sets syncScreenShown, so the network work runs on
                // the following tick.
                if (syncScreenShown) {
                    runState &= ~4;
                    try {
                        switch (saveStep) {
                            case 0:
                                // An existing non-empty userId is logged in; otherwise a new one
                                // is registered with newName and stored.
                                if (RemoteSync.userId != null && !RemoteSync.userId.equals("")) {
                                    RemoteSync.login(RemoteSync.userId);
                                } else {
                                    RemoteSync.userId = RemoteSync.register(RemoteSync.newName);
                                }

                                // In step 0, results are sent and stats fetched only when gameMode
                                // is not 1 and a userId exists.
                                if (gameMode != 1) {
                                    if (hasNewName) {
                                        RemoteSync.changeName();
                                        hasNewName = false;
                                    }

                                    if (RemoteSync.userId != null) {
                                        RemoteSync.sendResults();
                                        RemoteSync.getStats(selectedLevel, globalMode, personalOnly);
                                    }
                                }
                                break;
                            case 1:
                                if (RemoteSync.userId != null && !RemoteSync.userId.equals("")) {
                                    RemoteSync.login(RemoteSync.userId);
                                } else {
                                    RemoteSync.userId = RemoteSync.register(RemoteSync.newName);
                                }

                                if (gameMode != 1 && hasNewName) {
                                    RemoteSync.changeName();
                                    hasNewName = false;
                                }

                                // In step 1 the game is saved only for a non-empty userName.
                                if (RemoteSync.userName != null
                                        && !RemoteSync.userName.equals(new String(""))) {
                                    saveSettings();
                                    hideSubtitle = false;
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                    }

                    runState |= 4;
                    updateFrameTime();
                    // A 400 status, or a target other than 21 with no pending screen, leads to
                    // screen 31; otherwise to nextScreen.
                    if (RemoteSync.status == 400
                            || nextScreen != 21 && scoreCount <= 0) {
                        changeScreen(31, 0, false);
                    } else {
                        changeScreen(nextScreen, 0, false);
                    }
                } else {
                    syncScreenShown = true;
                }
                break;
            case 28:
                // pageIndex is clamped to 0 through pageCount - 1 and does not wrap.
                if (isActionHeld(1081344L, 1081344L)
                        && pageIndex > 0) {
                    --pageIndex;
                }

                if (isActionHeld(8454144L, 8454144L)
                        && pageIndex < pageCount - 1) {
                    ++pageIndex;
                }
        }

        // This return also skips the mask clearing at the end, so held keys stay set until the
        // blink ends.
        if (blinking) {
            return;
        }

        // The else-if chain applies at most one direction per tick.
        if (isActionHeld(4398046642180L, 4398046642180L)) {
            switch (currentScreen) {
                // Example with columnCount 3: gridCell 1 in gridRow 0 becomes -2 in row -1. Without
                // scrolling this wraps to gridRow 3 and gridCell 10. When scrolling, it is clamped
                // back to row 0 and firstGridRow follows the cursor.
                case 4:
                    gridCell -= columnCount;
                    --gridRow;
                    if (itemCount < totalRows) {
                        if (gridRow < 0) {
                            gridRow = 0;
                            gridCell += columnCount;
                        }

                        if (gridRow < firstGridRow) {
                            --firstGridRow;
                        }
                    } else if (gridRow < 0 || gridCell < 0) {
                        gridRow = 12 / columnCount - 1;
                        gridCell = 12 + gridCell;
                    }
                    break;
                default:
                    // Steps back at least once, never above the first unflagged entry, and
                    // repeats while on a flagged entry. col drops when the cursor reaches col plus
                    // the flagged entries passed after the first unflagged one.
                    do {
                        --currentIndex;
                        if (currentIndex <= 0) {
                            currentIndex = 1;
                        }

                        int flagPos = 1;
                        int count = 0;

                        while ((menuItems[flagPos] & 4096) != 0) {
                            ++flagPos;
                        }

                        if (currentIndex < flagPos) {
                            currentIndex = flagPos;
                        }

                        for (; flagPos < currentIndex; ++flagPos) {
                            if ((menuItems[flagPos] & 4096) != 0) {
                                ++count;
                            }
                        }

                        if (currentIndex <= listScroll + count) {
                            --listScroll;
                        }
                    } while ((menuItems[currentIndex] & 4096) != 0);

                    measureSelection();
            }
        } else if (isActionHeld(35184372350976L, 35184372350976L)) {
            switch (currentScreen) {
                // A wrap goes to row 0 in the same column. Example: gridCell 10 plus 3 is 13, which
                // is 12 or more, so gridRow becomes 0 and gridCell 13 % 3 = 1.
                case 4:
                    gridCell += columnCount;
                    ++gridRow;
                    if (itemCount < totalRows) {
                        if (gridRow >= 12 / columnCount) {
                            --gridRow;
                            gridCell -= columnCount;
                        } else if (gridRow >= itemCount + firstGridRow
                                && gridRow <= totalRows) {
                            ++firstGridRow;
                        }
                    } else if (gridRow >= 12 / columnCount || gridCell >= 12) {
                        gridRow = 0;
                        gridCell %= columnCount;
                    }
                    break;
                default:
                    // Capped at length - 3 so the two action slots are never selected. Past
                    // itemCount, col becomes currentIndex - itemCount less the flagged entries
                    // passed; example: 7 - 5 - 1 = 1.
                    do {
                        ++currentIndex;
                        if (currentIndex > menuItems.length - 3) {
                            currentIndex = menuItems.length - 3;
                        }

                        if (currentIndex > itemCount) {
                            listScroll = currentIndex - itemCount;
                            int flagPos;
                            for (flagPos = 1; (menuItems[flagPos] & 4096) != 0; ++flagPos) {
                            }

                            for (int i = flagPos; i < currentIndex; ++i) {
                                if ((menuItems[i] & 4096) != 0) {
                                    --listScroll;
                                }
                            }
                        }
                    } while ((menuItems[currentIndex] & 4096) != 0);

                    measureSelection();
            }
        } else if (isActionHeld(1081344L, 1081344L)) {
            switch (currentScreen) {
                case 1:
                case 6:
                case 18:
                    // On screens 1, 6 and 18 the selected entry decides: 5 cycles the sound mode,
                    // backward here and forward in the other direction, and 42 calls toggleInputMode.
                    if (menuActions[currentScreen][currentIndex] == 5) {
                        cycleSoundMode(false);
                    }

                    if (menuActions[currentScreen][currentIndex] == 42) {
                        toggleInputMode();
                    }
                    break;
                case 4:
                    // Column wraps inside its row. Example: columnCount 3 and gridRow 2 give
                    // columns 6 to 8, so 6 minus one becomes 8.
                    --gridCell;
                    if (gridCell < columnCount * gridRow) {
                        gridCell += columnCount;
                    }
                    break;
                default:
                    break;
            }
        } else if (isActionHeld(8454144L, 8454144L)) {
            switch (currentScreen) {
                case 1:
                case 6:
                case 18:
                    if (menuActions[currentScreen][currentIndex] == 5) {
                        cycleSoundMode(true);
                    }

                    if (menuActions[currentScreen][currentIndex] == 42) {
                        toggleInputMode();
                    }
                    break;
                case 4:
                    ++gridCell;
                    if (gridCell >= columnCount * gridRow + columnCount) {
                        gridCell -= columnCount;
                    }
                    break;
                default:
                    break;
            }
        } else if (isActionHeld(4096L, 4096L)) {
            handleAction(menuActions[currentScreen][menuItems.length - 2]);
        } else if (isActionHeld(8192L, 8192L)) {
            handleAction(menuActions[currentScreen][menuItems.length - 1]);
        } else if (isActionHeld(274877927424L, 274877927424L)) {
            handleAction(menuActions[currentScreen][menuItems.length - 2]);
        }

        // Checked apart from the chain above, so a vertical action also scrolls firstRow, kept
        // between 0 and textRowCount - maxRows.
        if (isActionPressed(4398046642180L, 4398046642180L)
                || isActionHeld(4398046642180L, 4398046642180L)) {
            if (firstRow > 0) {
                --firstRow;
            }
        } else if ((isActionPressed(35184372350976L, 35184372350976L)
                || isActionHeld(35184372350976L, 35184372350976L))
                && firstRow < textRowCount - maxRows) {
            ++firstRow;
        }

        // Clearing all masks after handling makes each action count once; idleCount is raised to
        // at least 3.
        if (keysHeld != 0L) {
            if (idleCount < 3) {
                idleCount = 3;
            }
            keysPressed = 0L;
            keysHeld = 0L;
            currentActions = 0L;
        }
    }

	/*
	 * Drives the menu screens of a Canvas-based game: it turns action codes into screen changes, value
	 * edits and game or network steps. handleAction dispatches each action and may rewrite it into
	 * another action. changeScreen switches screens, records where it came from in four parallel
	 * history stacks, and recomputes the page layout and the scroll limits. popHistory reads those
	 * stacks back in the same order when going back. getScreenKind sorts screens into layout kinds
	 * that both layoutPage and the scroll actions branch on. setPending schedules the next state,
	 * normally by way of transition state 45 with a countdown in menuTimer.
	 */


  /**
   * Loops so that a case can swap in a new action and continue instead of returning. For example,
   * action 1 on an unlisted screen reads menuActions[currentScreen][currentIndex]; if that is 14,
   * the loop runs action 14, which calls queueState(9) and then layoutMenu(131). Actions 3 (screen
   * 7) and 4 (default) fall back to action 2 in the same way.
   */
  private static void handleAction(int action) {
    while (true) {
      switch (action) {
        case 0:
          return;
        case 1:
          switch (currentScreen) {
            case 7:
              handleAction(3);
              return;
            case 21: {
              // The trimmed name is used only to test for blank input; the name that is stored
              // below is the untrimmed result of a second getPlayerName call.
              String name = getPlayerName().trim();
              // The old name is captured before it is overwritten, so the test below can see
              // whether the user re-entered the same name.
              String previousName = RemoteSync.newName;
              if (name.length() > 0) {
                RemoteSync.newName = getPlayerName();
                if (!hideSubtitle) {
                  hasNewName = true;
                }
                saveStep = 1;
                // The intermediate screen 22 is skipped only when the subtitle is shown, a user
                // name already exists and the new name equals the previous one; the target is then
                // 24 with a server URL or 32 without. Otherwise nextScreen = 21 records where
                // screen 31 should return to.
                if (!hideSubtitle && RemoteSync.userName != null && !RemoteSync.userName.equals("")
                    && previousName != null && previousName.equals(RemoteSync.newName)) {
                  if (RemoteSync.serverUrl != null) {
                    changeScreen(24, 1, false);
                  } else {
                    changeScreen(32, 1, false);
                  }
                } else {
                  nextScreen = 21;
                  queueState(22);
                }
                hideSubtitle = false;
                return;
              }
              // On blank input, the key index is rebuilt from the earlier stored name so the entry
              // field shows it again.
              if (RemoteSync.newName != null) {
                buildKeyIndex(RemoteSync.newName);
                return;
              }
              return;
            }
            case 22:
              afterLoad = false;
              syncScreenShown = false;
              changeScreen(27, 0, false);
              return;
            case 26:
              configureMode(levelRow);
              return;
            case 30:
              changeScreen(21, 0, false);
              return;
            default:
              // The current entry's menuActions byte becomes the action, so menu entries carry
              // their own action codes.
              action = menuActions[currentScreen][currentIndex];
              continue;
          }
        case 2:
          switch (currentScreen) {
            case 21:
              if (hideSubtitle) {
                changeScreen(2, 4, false);
                return;
              }
              if (RemoteSync.serverUrl != null) {
                changeScreen(24, 1, false);
                return;
              }
              changeScreen(32, 1, false);
              return;
            case 24:
            case 32:
              changeScreen(2, 4, false);
              return;
            case 31: {
              // Drop one history entry, then go back past the name screen
              popHistory(historyScreen);
              popHistory(historyIndex);
              popHistory(historyScroll);
              popHistory(historyRows);
              // nextScreen was set before screen 22 was queued: 21 comes from name entry and 28
              // from actions 31 and 32. Any other value stays on this screen.
              if (nextScreen == 21) {
                if (RemoteSync.serverUrl != null) {
                  changeScreen(24, 1, false);
                  return;
                }
                changeScreen(32, 1, false);
                return;
              }
              if (nextScreen == 28) {
                changeScreen(25, 1, false);
                return;
              }
              break;
            }
            default: {
              // The stacks are popped in the order screen, index, pos, with scroll last, because
              // the saved scroll may be replaced first. changeScreen is called with saveHistory
              // false, so going back pushes nothing.
              int tmpScreen = popHistory(historyScreen);
              int tmpIndex = popHistory(historyIndex);
              int tmpPos = popHistory(historyRows);
              changeScreen(tmpScreen, tmpIndex, false);
              // If the page holds a different number of rows than when it was saved, the saved
              // scroll is dropped. It is replaced by the offset that keeps the selection visible:
              // a restored index of 7 with itemCount 5 gives scroll 2.
              if (tmpPos != itemCount) {
                historyScroll[0] = 0;
                if (currentIndex > itemCount) {
                  historyScroll[0] = currentIndex - itemCount;
                }
              }
              listScroll = popHistory(historyScroll);
              break;
            }
          }
          return;
        case 3:
          switch (currentScreen) {
            case 7:
              // Zeroes the six counters and the first 12 bytes of trophies and newTrophies, saves,
              // and then runs action 2 to go back. Both byte arrays must hold at least 12 entries.
              counters[0] = 0;
              counters[1] = 0;
              counters[2] = 0;
              counters[3] = 0;
              counters[4] = 0;
              counters[5] = 0;
              for (int i = 0; i < 12; i++) {
                trophies[i] = 0;
                newTrophies[i] = 0;
              }
              saveSettings();
              action = 2;
              continue;
            case 16:
              openInfoUrl();
              return;
            case 17:
              exitGame();
              return;
            case 19:
              // Sets the state directly, with no transition step.
              nextState = 30;
              return;
            case 20:
              // Does anything only while a game object exists. The buttons are marked stale
              // before layoutBackButton so they get rebuilt.
              if (gameScreen != null) {
                SoundPlayer.restartLevel();
                updateFrameTime();
                buttonsBuilt = false;
                layoutBackButton();
                nextState = 60;
                return;
              }
              return;
            case 33:
              changeScreen(1, 2, true);
              return;
            default:
              return;
          }
        case 4:
          switch (currentScreen) {
            case 33:
            case 37:
              // Goes through setPending, so state 90 follows transition state 45 unless
              // leftPanel is set.
              setPending(90, false, 0);
              return;
            case 35:
            case 36:
              setNextState(30);
              return;
            default:
              action = 2;
              continue;
          }
        case 5:
          cycleSoundMode(true);
          return;
        case 7:
          queueState(3);
          return;
        case 8:
          queueState(4);
          return;
        case 9:
          if (hideSubtitle) {
            queueState(21);
            return;
          }
          if (RemoteSync.serverUrl != null) {
            queueState(24);
            return;
          }
          queueState(32);
          return;
        case 10:
          queueState(6);
          return;
        case 12:
          queueState(7);
          return;
        case 13:
          // The image prefix and the images are loaded before screen 8 opens. Leaving screen 8 for
          // screen 2 nulls them again in changeScreen.
          imageMarker = encodeText("#image:");
          loadImages(imageIds);
          queueState(8);
          return;
        case 14:
          queueState(9);
          layoutMenu(131);
          return;
        case 15:
          queueState(10);
          layoutMenu(132);
          return;
        case 16:
          queueState(11);
          layoutMenu(133);
          return;
        case 17:
          queueState(12);
          layoutMenu(134);
          return;
        case 18:
          queueState(13);
          layoutMenu(168);
          return;
        case 19:
          queueState(14);
          layoutMenu(136);
          return;
        case 20:
          queueState(15);
          layoutMenu(137);
          return;
        case 21:
          queueState(17);
          return;
        case 22:
          openLevelScreen(16);
          return;
        case 23:
          configureMode(currentIndex - 1);
          return;
        case 24:
          // Shift the level start time by the time spent paused
          if (SoundPlayer.countdownStart > 0L) {
            SoundPlayer.countdownStart += System.currentTimeMillis() - SoundPlayer.pauseStartTime;
          }
          // soundMode picks the flags: 2 sets the first argument, 1 sets the second, and any other
          // value clears both.
          applySoundFlags(soundMode == 2, soundMode == 1);
          buttonsBuilt = false;
          layoutBackButton();
          setPending(60, false, 0);
          SoundPlayer.pauseRequested = false;
          return;
        case 25:
          applySoundFlags(soundMode == 2, soundMode == 1);
          queueState(20);
          return;
        case 26:
          applySoundFlags(soundMode == 2, soundMode == 1);
          queueState(19);
          return;
        case 27:
          if (anniversarySplash) {
            setNextState(19);
            return;
          }
          setNextState(20);
          return;
        case 28:
          queueState(30);
          // The break leaves the switch and reaches the return at the end of the loop, so this
          // behaves like the other cases.
          break;
        case 29:
          queueState(25);
          return;
        case 30:
          // The row follows the cursor only without a server URL; with one, levelRow keeps the
          // value set when screen 25 was entered.
          if (RemoteSync.serverUrl == null) {
            levelRow = currentIndex - 1;
          }
          queueState(26);
          return;
        case 31:
          // Actions 31 and 32 differ only in personalOnly (true or false) and in that 32 also
          // resets pageIndex. Both set nextScreen = 28, so backing out of screen 31 lands on
          // screen 25.
          RemoteSync.status = 200;
          gameMode = -1;
          personalOnly = true;
          saveStep = 0;
          nextScreen = 28;
          queueState(22);
          return;
        case 32:
          RemoteSync.status = 200;
          gameMode = -1;
          pageIndex = 0;
          personalOnly = false;
          saveStep = 0;
          nextScreen = 28;
          queueState(22);
          return;
        case 35:
          if (RemoteSync.serverUrl != null) {
            changeScreen(24, 1, false);
            return;
          }
          changeScreen(32, 1, false);
          return;
        case 38:
          // Action 38 decrements whatever the current entry or screen kind edits. cursorDigit and
          // levelRow wrap around (0..9 and 0..5), while pageIndex stops at 0.
          if (menuActions[currentScreen][currentIndex] == 5) {
            cycleSoundMode(false);
          }
          if (menuActions[currentScreen][currentIndex] == 42) {
            toggleInputMode();
          }
          if (getScreenKind(currentScreen) == 6 && --cursorDigit < 0) {
            cursorDigit = 9;
          }
          if (getScreenKind(currentScreen) == 8 && pageIndex > 0) {
            pageIndex--;
          }
          if (getScreenKind(currentScreen) == 7 && --levelRow < 0) {
            levelRow = 5;
            return;
          }
          break;
        case 39:
          if (menuActions[currentScreen][currentIndex] == 5) {
            cycleSoundMode(true);
          }
          if (menuActions[currentScreen][currentIndex] == 42) {
            toggleInputMode();
          }
          // Mirror of action 38: cursorDigit wraps from 9 to 0, levelRow wraps from 5 to 0, and
          // pageIndex stops at pageCount - 1.
          if (getScreenKind(currentScreen) == 6 && ++cursorDigit >= 10) {
            cursorDigit = 0;
          }
          if (getScreenKind(currentScreen) == 8 && pageIndex < pageCount - 1) {
            pageIndex++;
          }
          if (getScreenKind(currentScreen) == 7 && ++levelRow >= 6) {
            levelRow = 0;
            return;
          }
          break;
        case 40:
          switch (getScreenKind(currentScreen)) {
            case 0:
              // Scrolling stops at the top; listScroll is the index of the first visible list row.
              if (listScroll > 0) {
                listScroll--;
                return;
              }
              break;
            case 1:
            case 5:
              if (firstRow > 0) {
                firstRow--;
                return;
              }
              break;
            case 3:
              // On grid screens the cursor is held to row 0, and scrolling applies only when fewer
              // grid rows are shown than exist (itemCount < totalRows).
              gridRow--;
              if (gridRow < 0) {
                gridRow = 0;
              }
              if (itemCount < totalRows) {
                if (gridRow < firstGridRow) {
                  firstGridRow--;
                  return;
                }
              }
              break;
            case 6:
              // The value of the selected character slot cycles through 0..charCount-1, so it
              // wraps from 0 to charCount - 1.
              cycleValues[cursorDigit]--;
              if (cycleValues[cursorDigit] < 0) {
                cycleValues[cursorDigit] = (byte) (charCount - 1);
              }
              break;
            default:
              break;
          }
          return;
        case 41:
          switch (getScreenKind(currentScreen)) {
            case 0:
              // listScroll grows only while visible rows plus the offset stay below the number of
              // visible entries. With 8 entries and itemCount 5, it stops at 3.
              if (itemCount + listScroll < totalRows) {
                listScroll++;
                return;
              }
              break;
            case 1:
            case 5:
              // firstRow stops where the last maxRows text rows fill the page.
              if (firstRow < textRowCount - maxRows) {
                firstRow++;
                return;
              }
              break;
            case 3:
              gridRow++;
              // The cursor is held to the last grid row; 12 / columnCount is the number of rows
              // in the 12-cell grid.
              if (gridRow >= 12 / columnCount) {
                gridRow--;
                return;
              }
              if (itemCount < totalRows) {
                if (gridRow >= itemCount + firstGridRow && gridRow <= totalRows) {
                  firstGridRow++;
                  return;
                }
              }
              break;
            case 6:
              cycleValues[cursorDigit]++;
              if (cycleValues[cursorDigit] >= charCount) {
                cycleValues[cursorDigit] = 0;
              }
              break;
            default:
              break;
          }
          return;
        case 42:
          toggleInputMode();
          return;
        default:
          break;
      }
      return;
    }
  }


  /**
   * When hasInfoUrl is set, pendingUrl is pointed at infoUrl before openPlatformUrl runs; otherwise
   * the existing pendingUrl is kept.
   */
  private static void openInfoUrl() {
    silenceChannels();
    if (hasInfoUrl) {
      pendingUrl = infoUrl;
    }
    openPlatformUrl();
  }


  /**
   * selectionWidth becomes the measured width of the selected entry's text. Any exception, such as
   * currentIndex past the end of menuItems, leaves it at 0.
   */
  private static void measureSelection() {
    selectionWidth = 0;
    try {
      selectionWidth += textWidth(getText(menuItems[currentIndex]));
    } catch (Exception e) {
    }
  }


  /**
   * Opens the screen with history saved. If a game has just ended, screen 4 is opened on top, so
   * the requested screen is stored in history beneath it. The flag is cleared only after both
   * calls, which keeps changeScreen from stopping the music in either one.
   */
  private static void queueState(int screen) {
    openScreen(screen);
    if (SoundPlayer.gameExited) {
      openScreen(4);
      SoundPlayer.gameExited = false;
    }
  }


  /**
   * The parameter is ignored; this always opens screen 16 at index 2 with history.
   */
  private static void openLevelScreen(int unused) {
    changeScreen(16, 2, true);
  }


  /**
   * Kind-0 list screens start at index 1 because menuItems[0] holds the header text id; other
   * kinds start at 0.
   */
  private static void openScreen(int screen) {
    if (getScreenKind(screen) == 0) {
      changeScreen(screen, 1, true);
      return;
    }
    changeScreen(screen, 0, true);
  }


  /**
   * Runs per-screen setup, saves history, rebinds menuItems, recomputes the layout and then
   * schedules state 40. lastPageSize keeps the previous page's visible row count before layoutPage
   * overwrites itemCount.
   */
  private static void changeScreen(int newScreen, int newIndex, boolean saveHistory) {
    lastPageSize = itemCount;
    switch (newScreen) {
      case 2:
        if (hasInfoUrl) {
          // Bit 0x1000 hides entry 6 of screen 2, so that entry is shown only when hasInfoUrl is
          // set.
          itemTable[2][6] &= ~0x1000;
        } else {
          itemTable[2][6] |= 0x1000;
        }
        // Leaving the image screen frees its images
        if (currentScreen == 8) {
          for (int i = 0; i < imageIds.length; i++) {
            frames[imageIds[i]] = null;
          }
          imageMarker = null;
          pageLines = null;
          System.gc();
        }
        break;
      case 25: {
        // Level setup runs only when arriving from screen 24 or 32, and it uses the index selected
        // there. Index 2 gives level 0 in mode 0 and leaves RemoteSync.status unchanged; index 3
        // gives level 0 in mode 1; indices 4 to 8 give level index - 3. For example, index 5 sets
        // levelRow = selectedLevel = 2.
        if (currentScreen != 24 && currentScreen != 32) {
          break;
        }
        int index = currentIndex;
        levelOffset = index - 2;
        switch (index - 2) {
          case 0:
            levelRow = 0;
            selectedLevel = 0;
            globalMode = 0;
            break;
          case 1:
            levelRow = 0;
            selectedLevel = 0;
            globalMode = 1;
            RemoteSync.status = 200;
            gameMode = -1;
            break;
          case 2:
            levelRow = 1;
            selectedLevel = 1;
            globalMode = 0;
            RemoteSync.status = 200;
            gameMode = -1;
            break;
          case 3:
            levelRow = 2;
            selectedLevel = 2;
            globalMode = 0;
            RemoteSync.status = 200;
            gameMode = -1;
            break;
          case 4:
            levelRow = 3;
            selectedLevel = 3;
            globalMode = 0;
            RemoteSync.status = 200;
            gameMode = -1;
            break;
          case 5:
            levelRow = 4;
            selectedLevel = 4;
            globalMode = 0;
            RemoteSync.status = 200;
            gameMode = -1;
            break;
          case 6:
            levelRow = 5;
            selectedLevel = 5;
            globalMode = 0;
            RemoteSync.status = 200;
            gameMode = -1;
            break;
          default:
            break;
        }
        break;
      }
      case 31:
        // Sets entry 1 of screen 31 from the sync result. Status 402 gives 130. Status 200 with no
        // pending items gives 115. Anything else gives 89.
        if (RemoteSync.status == 402) {
          itemTable[31][1] = 130;
          break;
        }
        if (RemoteSync.status != 402 && scoreCount <= 0) {
          if (RemoteSync.status == 200) {
            itemTable[31][1] = 115;
            break;
          }
          itemTable[31][1] = 89;
          break;
        }
        itemTable[31][1] = 89;
        break;
      default:
        break;
    }
    updateFrameTime();
    // The previous screen is pushed before currentScreen is overwritten. The index, scroll and
    // row-count pushes follow, so popHistory in handleAction gets all four values from one visit.
    if (saveHistory) {
      pushHistory(currentScreen, historyScreen);
    }
    currentScreen = newScreen;
    if (saveHistory) {
      pushHistory(currentIndex, historyIndex);
    }
    if (saveHistory) {
      pushHistory(listScroll, historyScroll);
      pushHistory(itemCount, historyRows);
    }
    listScroll = 0;
    currentIndex = newIndex;
    // menuItems shares the itemTable row, so later changes to the 0x1000 bits in itemTable show up
    // on the current page.
    menuItems = itemTable[currentScreen];
    // Music and effects keep playing while a game has just ended or when screen 27 is entered.
    if (!SoundPlayer.gameExited && newScreen != 27) {
      silenceChannels();
    }
    // layoutPage needs the new menuItems and may move currentIndex to the first visible entry.
    // measureSelection runs after it so it measures the entry that is actually selected.
    layoutPage();
    measureSelection();
    textAnchor = Graphics.LEFT;
    switch (currentScreen) {
      case 1:
      case 6:
      case 18:
        textAnchor = Graphics.HCENTER;
        break;
      case 3:
        textAnchor = Graphics.LEFT;
        break;
      case 21:
      case 29:
        selectFont(0, 1);
        letterWidth = textWidth(encodeText("W"));
        charCount = alphabet.length;
        cursorDigit = 0;
        if (RemoteSync.newName != null) {
          buildKeyIndex(RemoteSync.newName);
        }
        // The second-to-last entry is given action 0, so selecting it through the default mapping
        // does nothing.
        menuActions[currentScreen][menuItems.length - 2] = 0;
        break;
      case 22:
        // Without afterLoad, screen 22 redirects at once to screen 27 without history. This outer
        // call then carries on with currentScreen already 27, so the kind-5 layout and setPending
        // run a second time.
        if (!afterLoad) {
          changeScreen(27, 0, false);
          syncScreenShown = false;
        }
        break;
      default:
        break;
    }
    // maxRows is first computed with 40 px of slack. If the wrapped text still needs more rows, it
    // is recomputed without the slack and the entries are rebuilt, because buildEntries resets
    // firstRow and textRowCount.
    if (getScreenKind(currentScreen) == 5) {
      selectFont(0, 1);
      maxRows = (screenHeight - (1 + headerHeight + 2 + (cursorSprite.getHeight() + 1) + frames[60].height + 40) - 40
          - frames[60].height + 40) / (fontHeight + lineSpacing);
      buildEntries(menuItems[1], screenWidth - 2 * frames[61].width + 2 * (frames[61].width / 4));
      if (maxRows < textRowCount) {
        maxRows = (screenHeight - (1 + headerHeight + 2 + (cursorSprite.getHeight() + 1) + frames[60].height + 40)
            - 40 - frames[60].height) / (fontHeight + lineSpacing);
        buildEntries(menuItems[1], screenWidth - 2 * frames[61].width + 2 * (frames[61].width / 4));
      }
      textAnchor = Graphics.HCENTER;
    }
    // The buttons are marked for rebuilding and state 40 is scheduled through the transition step.
    pointerPhase = 0;
    buttonsBuilt = false;
    resetAnimation();
    setPending(40, false, 0);
  }


  /**
   * Screens 9 to 15 are kind 1, screen 4 is 3, screens 21 and 29 are 6, screen 26 is 7 and screen
   * 28 is 8. Screens 7, 22, 23, 27, 30, 31, 33 and 39 are kind 5, and every other screen is the
   * plain list kind 0.
   */
  private static int getScreenKind(int screen) {
    if (screen >= 9 && screen <= 15) {
      return 1;
    }
    if (screen == 4) {
      return 3;
    }
    if (screen != 21 && screen != 29) {
      if (screen == 26) {
        return 7;
      }
      if (screen != 22 && screen != 23 && screen != 27 && screen != 30 && screen != 7 && screen != 31 && screen != 33
          && screen != 39) {
        if (screen == 28) {
          return 8;
        }
        return 0;
      }
      return 5;
    }
    return 6;
  }


  // Splits the text into wrapped lines, one entry per line.
  private static void buildEntries(int textId, int width) {
    rowBuffer[0] = textId;
    int[] ids = rowBuffer;
    firstRow = 0;
    textRowCount = 0;
    for (int i = 0; i < ids.length; i++) {
      int lines;
      if ((lines = lineCount(ids[i], width)) == 0) {
        lines = 1;
      }
      for (int line = 0; line < lines; line++) {
        entries[textRowCount + line][0] = ids[i];
        entries[textRowCount + line][1] = line;
      }
      textRowCount += lines;
    }
    // textRowsShown is the number of rows actually shown: textRowCount, capped at maxRows.
    textRowsShown = textRowCount > maxRows ? maxRows : textRowCount;
  }


  /**
   * Shifts every value one slot deeper and puts the new one on top. The stack depth is the array
   * length, and the oldest value falls off the end.
   */
  private static void pushHistory(int value, int[] history) {
    for (int i = history.length - 1; i > 0; i--) {
      history[i] = history[i - 1];
    }
    history[0] = value;
  }


  // Negative entries fall back to 2.
  private static int popHistory(int[] history) {
    // Shifts the values up one slot; the last slot keeps its old value, so repeated pops keep
    // returning it.
    int value = history[0];
    for (int i = 0; i < history.length - 1; i++) {
      history[i] = history[i + 1];
    }
    if (value < 0) {
      return 2;
    }
    return value;
  }


  /**
   * Sets contentHeight to the header text's wrapped line count times the row height. Kinds 3, 6
   * and 8 use font 1 and itemHeight, while other kinds use font 0 and cellSize. For header id
   * 20, contentHeight is not recomputed and the list code below ignores it. On screen 28,
   * levelOffset shifts which header text is used.
   */
  private static void layoutPage() {
    int textId = menuItems[0];
    if (currentScreen == 28) {
      textId += levelOffset;
    }
    if (textId != 20) {
      if (getScreenKind(currentScreen) != 3 && getScreenKind(currentScreen) != 6
          && getScreenKind(currentScreen) != 8) {
        selectFont(0, 1);
        fontImage.setFrame(0);
        contentHeight = lineCount(textId, screenWidth - 2) * (cellSize + lineSpacing);
      } else {
        selectFont(1, 1);
        fontImage.setFrame(0);
        contentHeight = (itemHeight + lineSpacing) * lineCount(textId, screenWidth - 2);
      }
    }
    selectFont(0, 1);
    switch (getScreenKind(currentScreen)) {
      case 3: {
        // captionLines is the largest wrapped line count among texts 97 to 108, the captions of the 12
        // cells.
        int lines = lineCount(97, screenWidth);
        for (int i = 1; i < 12; i++) {
          if (lines < lineCount(i + 97, screenWidth)) {
            lines = lineCount(i + 97, screenWidth);
          }
        }
        captionLines = lines;
        columnCount = (screenWidth - (frames[61].width / 2 << 1)) / (frames[73].width / 3);
        // The column count is lowered until it divides 12, so every row is full. For example, a
        // fit of 5 becomes 4, which gives totalRows = 3 rows.
        while (12 % columnCount != 0) {
          columnCount--;
        }
        totalRows = 12 / columnCount;
        // Height is first tried with 40 px of slack. If that shows fewer rows than exist, it is
        // recomputed without the slack.
        if ((maxVisible = (screenHeight - 40 - 2 * frames[60].height - (itemHeight + 40)
            - captionLines * (cellSize + lineSpacing) + 40) / frames[73].height) < totalRows) {
          maxVisible = (screenHeight - 40 - 2 * frames[60].height - (itemHeight + 40)
              - captionLines * (cellSize + lineSpacing)) / frames[73].height;
        }
        itemCount = totalRows > maxVisible ? maxVisible : totalRows;
        firstGridRow = 0;
        // gridRow is the grid row of cell gridCell. If that row is below the visible window,
        // firstGridRow scrolls to it: gridCell 10 with 4 columns is row 2, and with itemCount 2
        // firstGridRow becomes 1.
        if ((gridRow = gridCell / columnCount) + 1 > itemCount) {
          firstGridRow = gridRow + 1 - itemCount;
          return;
        }
        break;
      }
      default: {
        totalRows = 0;
        firstItem = -1;
        // Counts the entries without the 0x1000 hide bit among indices 1 to length-3; the last two
        // entries are never counted. firstItem is the first visible index, or -1 if there is none.
        for (int i = 1; i <= menuItems.length - 3; i++) {
          if ((menuItems[i] & 0x1000) == 0) {
            if (firstItem == -1) {
              firstItem = i;
            }
            totalRows++;
          }
        }
        int space;
        if (gameScreen == null) {
          space = screenHeight - (1 + headerHeight + 2 + (cursorSprite.getHeight() + 1) + 40
              - (40 - frames[76].height / 2) / 2 + frames[60].height) - 40 - frames[60].height
              + (40 - (40 - frames[76].height / 2) / 2);
        } else {
          space = screenHeight - 40 - 2 * frames[60].height;
        }
        if (currentScreen == 16 || currentScreen == 1 || currentScreen == 17) {
          space += 40;
        }
        if (menuItems[0] != 20) {
          space -= contentHeight;
          if (gameScreen != null) {
            space -= 40;
          }
        }
        // The divisor simplifies to 40 (cellSize + (40 - cellSize)), so each list row takes 40 px
        // whatever the cell size.
        maxVisible = (space + 2 * frames[60].height) / (cellSize + (40 - cellSize));
        // Moves a selection that sits before the first visible entry. When nothing is visible,
        // firstItem is -1 and the index is left unchanged.
        if (currentIndex < firstItem) {
          currentIndex = firstItem;
        }
        // When not all entries fit, the space is recomputed without the slack term that was added
        // above.
        if (totalRows > maxVisible) {
          int reduced;
          if (gameScreen == null) {
            reduced = screenHeight - (1 + headerHeight + 2 + (cursorSprite.getHeight() + 1) + 40
                - (40 - frames[76].height / 2) / 2 + frames[60].height) - 40 - frames[60].height;
          } else {
            reduced = screenHeight - 40 - 2 * frames[60].height;
          }
          if (menuItems[0] != 20) {
            reduced -= contentHeight;
            if (gameScreen != null) {
              reduced -= 40;
            }
          }
          maxVisible = (reduced + 2 * frames[60].height) / (cellSize + (40 - cellSize));
        }
        // At least two rows are always allowed, even on a very short screen.
        if (maxVisible <= 1) {
          maxVisible = 2;
        }
        itemCount = totalRows > maxVisible ? maxVisible : totalRows;
        break;
      }
    }
  }


  /**
   * An immediate request for state 40 opens queuedState directly as a screen. Any other immediate
   * state is set directly. A deferred request stores its target in transitionTarget and starts menuTimer
   * at 6; nextState becomes 45 unless leftPanel is set. All deferred calls here pass 0 as
   * queuedState, and that value goes unused.
   */
  private static void setPending(int state, boolean immediate, int queuedState) {
    if (immediate) {
      if (state == 40) {
        queueState(queuedState);
        return;
      }
      nextState = state;
      return;
    }
    menuTimer = 6;
    transitionTarget = state;
    // Without instant transitions, go through the transition state first
    if (!leftPanel) {
      nextState = 45;
      return;
    }
    nextState = transitionTarget;
  }

	/*
	 * Builds and draws the touch screens of a game canvas and keeps their state in static fields.
	 * configureMode and startGame set up a game: the first loads one mode's settings, and the second
	 * resets the timer base, sets the sound flags and queues the next states. layoutButtons,
	 * layoutBackButton and layoutMenu fill the shared buttons array with Slot rectangles for the
	 * current screen. They work out positions from the screen size, the sizes of the frames entries
	 * and the text metrics. drawNameEntry paints the ten-letter name row, and its formulas must stay
	 * in step with layoutButtons case 6 so that each touch area lies over its painted arrow.
	 * getPlayerName reads the same cycleValues and alphabet to build the entered name.
	 */
	/**
	 * All screen state is held in static fields, so every instance shares one button set, one name
	 * buffer and one set of mode settings.
	 */


  // Loads the settings of the given mode, then queues event 50.
  private static void configureMode(int mode) {
    // An unknown mode falls to default and leaves every earlier setting as it was, but event 50 is
    // still scheduled below.
    switch(mode) {
    case 0:
      modeFlag = true;
      modeExtraFlag = false;
      modeValue = 231;
      modeStep = 5;
      modeIndex = 0;
      // Only element 0 and the scalar fields differ between modes; elements 1 to 4 get the same
      // four values in every case.
      modeThresholds[0] = 63;
      modeThresholds[1] = 1000;
      modeThresholds[2] = 2000;
      modeThresholds[3] = 3000;
      modeThresholds[4] = 6000;
      break;
    case 1:
      modeFlag = true;
      modeExtraFlag = false;
      modeValue = 117;
      modeStep = 10;
      modeIndex = 1;
      modeThresholds[0] = 75;
      modeThresholds[1] = 1000;
      modeThresholds[2] = 2000;
      modeThresholds[3] = 3000;
      modeThresholds[4] = 6000;
      break;
    case 2:
      modeFlag = false;
      modeExtraFlag = false;
      modeValue = 240;
      modeStep = 10;
      modeIndex = 2;
      modeThresholds[0] = 63;
      modeThresholds[1] = 1000;
      modeThresholds[2] = 2000;
      modeThresholds[3] = 3000;
      modeThresholds[4] = 6000;
      break;
    case 3:
      modeFlag = true;
      modeExtraFlag = false;
      modeValue = 281;
      modeStep = 5;
      modeIndex = 3;
      modeThresholds[0] = 96;
      modeThresholds[1] = 1000;
      modeThresholds[2] = 2000;
      modeThresholds[3] = 3000;
      modeThresholds[4] = 6000;
      break;
    case 4:
      modeFlag = true;
      modeExtraFlag = true;
      modeValue = 240;
      modeStep = 10;
      modeIndex = 4;
      modeThresholds[0] = 75;
      modeThresholds[1] = 1000;
      modeThresholds[2] = 2000;
      modeThresholds[3] = 3000;
      modeThresholds[4] = 6000;
      break;
    case 5:
      modeFlag = true;
      modeExtraFlag = false;
      modeValue = 24;
      modeStep = 10;
      modeIndex = 5;
      modeThresholds[0] = 75;
      modeThresholds[1] = 1000;
      modeThresholds[2] = 2000;
      modeThresholds[3] = 3000;
      modeThresholds[4] = 6000;
      break;
    default:
      break;
    }
    // Runs after every switch outcome, including an unknown mode.
    setPending(50, false, 0);
  }


  // Each warp is felt as a short vibration while the effects flag is on.
  static void triggerFeedback() {
    if (effectsOn) {
      display.vibrate(100);
    }
  }


  /**
   * Prepares a game start: it resets the timer base, hands the music setting to setSoundFlags,
   * queues state 18 and stores 40 in nextState.
   */
  public static void startGame() {
    // A timer of zero or less leaves pauseStartTime untouched.
    if(SoundPlayer.countdownStart > 0L)
      SoundPlayer.pauseStartTime = System.currentTimeMillis();
    setSoundFlags(false, effectsOn, true);
    queueState(18);
    nextState = 40;
  }


  /**
   * Cycles the phase 0, 1, 0. Any value above 1 resets it to 0, so a stray value of 5 becomes 0 at
   * the next call.
   */
  private static void toggleInputMode() {
    inputMode++;
    if(inputMode > 1)
      inputMode = 0;
  }


  // Builds the touch areas of the current screen; once built, the Slot objects are reused.
  private static void layoutButtons() {
    // Every arrow, edge and list button is a square or row 40 pixels high.
    byte buttonSize = 40;
    // Kind 1 returns before touching buttons or buttonsBuilt, so the previous screen's slots stay
    // in place.
    if(getScreenKind(currentScreen) == 1)
      return;
    // releaseButtons runs only before a fresh allocation, never when slots are being repositioned.
    if(!buttonsBuilt)
      releaseButtons();
    // A kind not listed below still reaches the end and sets buttonsBuilt without building
    // anything.
    switch(getScreenKind(currentScreen)) {
    default:
      break;

    case 0:
      // cellSize cancels out, so each row is buttonSize high. For example, 5 items give a
      // listHeight of 200.
      int listHeight = itemCount * (cellSize + (buttonSize - cellSize));
      // Below the threshold the array holds itemCount rows plus two trailing slots.
      if(itemCount < totalRows) {
          if(!buttonsBuilt)
              buttons = new Slot[itemCount + 2];
      }
      else if(!buttonsBuilt) {
          buttons = new Slot[itemCount];
      }
      // The loop covers buttons.length, which includes the two trailing slots. These are first
      // placed as full-width rows and then overwritten by the block after the loop.
      for(int index = 0; index < buttons.length; index++) {
        if(!buttonsBuilt) {
        	buttons[index] = new Slot();
        }
        buttons[index].x = 0;
        // Three starting heights. When menuItems[0] is 20, contentHeight is ignored. A non-null
        // player starts the list below bottomMargin plus contentHeight. Otherwise the list starts
        // below the header and the cursor sprite. Each one centres listHeight in the space that
        // remains.
        if(menuItems[0] != 20)
          if(gameScreen != null)
            buttons[index].y = bottomMargin + contentHeight + (screenHeight - buttonSize - 2 * frames[60].height - contentHeight - bottomMargin + 2 * frames[60].height - listHeight) / 2;
          else
            buttons[index].y = 1 + headerHeight + 2 + (cursorSprite.getHeight() + 1) + buttonSize - (buttonSize - frames[76].height / 2) / 2 + frames[60].height - frames[60].height + contentHeight + (screenHeight - (1 + headerHeight + 2 + (cursorSprite.getHeight() + 1) + buttonSize - (buttonSize - frames[76].height / 2) / 2 + frames[60].height) - buttonSize - frames[60].height - contentHeight + 2 * frames[60].height - listHeight) / 2;
        else
          buttons[index].y = 1 + headerHeight + 2 + (cursorSprite.getHeight() + 1) + buttonSize - (buttonSize - frames[76].height / 2) / 2 + frames[60].height - frames[60].height + (screenHeight - (1 + headerHeight + 2 + (cursorSprite.getHeight() + 1) + buttonSize - (buttonSize - frames[76].height / 2) / 2 + frames[60].height) - buttonSize - frames[60].height + 2 * frames[60].height - listHeight) / 2;
        // Row i sits i * 40 pixels below the first row.
        buttons[index].y += ((index) * buttonSize);
        buttons[index].width = screenWidth;
        buttons[index].height = buttonSize;
        // List rows are marked selected, while the trailing arrow slots below are set to false.
        buttons[index].selected = true;
      }

      if(itemCount < totalRows) {
        if(!buttonsBuilt)
          buttons[buttons.length - 2] = new Slot();
        buttons[buttons.length - 2].x = screenWidth / 2 - 20;
        if(gameScreen != null) {
          // bottomMargin - 40 is less than bottomMargin unless the subtraction overflows, so the
          // test passes and y becomes bottomMargin + itemHeight.
          if((buttons[buttons.length - 2].y = bottomMargin - buttonSize) < bottomMargin)
            buttons[buttons.length - 2].y = bottomMargin + itemHeight;
        } else {
          buttons[buttons.length - 2].y = 1 + headerHeight + 2 + (cursorSprite.getHeight() + 1) + buttonSize - (buttonSize - frames[76].height / 2) / 2 - buttonSize;
        }
        buttons[buttons.length - 2].width = buttonSize;
        buttons[buttons.length - 2].height = buttonSize;
        buttons[buttons.length - 2].selected = false;
        if(!buttonsBuilt) {
        	buttons[buttons.length - 1] = new Slot();
        }
        buttons[buttons.length - 1].x = screenWidth / 2 - 20;
        // The last slot is a 40-pixel square centred on the bottom edge.
        buttons[buttons.length - 1].y = screenHeight - buttonSize;
        buttons[buttons.length - 1].width = buttonSize;
        buttons[buttons.length - 1].height = buttonSize;
        buttons[buttons.length - 1].selected = false;
      }
      break;
      
      
    case 3:
    	
    	 // Left edge that centres a grid of columnCount cells.
        int gridLeft = (frames[61].width - frames[61].width / 2) + ((screenWidth - ((frames[61].width / 2) << 1)) - columnCount * (frames[73].width / 3)) / 2;

        // Top edge of the grid; it is placed differently when the arrow buttons are left out.
        int gridTop = 0;
        // Both branches centre captionLines text lines plus itemCount rows of frames[73].height in
        // the space under itemHeight + 40. Without the arrows, buttonSize is given back to that
        // space.
        if(itemCount < totalRows)
          gridTop = (itemHeight + buttonSize) + (((screenHeight - buttonSize) - 2 * frames[60].height - (itemHeight + buttonSize)) - captionLines * (cellSize + getLineSpacing()) - itemCount * frames[73].height) / 2 + frames[60].height;
        else
          gridTop = (itemHeight + buttonSize) - buttonSize + (screenHeight - buttonSize - 2 * frames[60].height - (itemHeight + buttonSize) - captionLines * (cellSize + getLineSpacing()) + buttonSize - itemCount * frames[73].height) / 2 + frames[60].height;
      
        int column = 0;
        int row = 0;

        // The count is one slot per grid cell, plus slot 0, plus two arrow slots below the
        // threshold. For example, 3 items and 4 columns give 15 slots, or 13 without the arrows.
        if(itemCount < totalRows) {
        	  if(!buttonsBuilt)
                buttons = new Slot[itemCount * columnCount + 3];
        	}else if(!buttonsBuilt) {
              buttons = new Slot[itemCount * columnCount + 1];
        	}
        if(itemCount < totalRows) {
          if(!buttonsBuilt)
            buttons[0] = new Slot();
          // Slot 0 is the right part of the bottom edge, from the centre plus 20 to the right
          // edge. At width 360 that is x 200 and width 160.
          buttons[0].x = screenWidth / 2 + 20;
          buttons[0].y = screenHeight - buttonSize;
          buttons[0].width = screenWidth / 2 - 20;
          buttons[0].height = buttonSize;
          buttons[0].selected = true;
          for(int cell = 0; cell < itemCount * columnCount; cell++) {
            if(!buttonsBuilt)
              buttons[cell + 1] = new Slot();
            // Cells go into slots 1 to n in row-major order, so cell i lands in column i %
            // columnCount and row i / columnCount.
            buttons[cell + 1].x = gridLeft + (column * (frames[73].width / 3));
            buttons[cell + 1].y = gridTop + (row * frames[73].height);
            buttons[cell + 1].width = frames[73].width / 3;
            buttons[cell + 1].height = frames[73].height;
            buttons[cell + 1].selected = false;
            if(++column == columnCount) {
              row++;
              column = 0;
            }
          }
          if(!buttonsBuilt)
            buttons[buttons.length - 2] = new Slot();
          buttons[buttons.length - 2].x = screenWidth / 2 - 20;
          // This is itemHeight, so the top arrow sits just above the grid's reserved space.
          buttons[buttons.length - 2].y = (itemHeight + buttonSize) - buttonSize;
          buttons[buttons.length - 2].width = buttonSize;
          buttons[buttons.length - 2].height = buttonSize;
          buttons[buttons.length - 2].selected = false;
          if(!buttonsBuilt)
            buttons[buttons.length - 1] = new Slot();
          buttons[buttons.length - 1].x = screenWidth / 2 - 20;
          buttons[buttons.length - 1].y = screenHeight - buttonSize;
          buttons[buttons.length - 1].width = buttonSize;
          buttons[buttons.length - 1].height = buttonSize;
          buttons[buttons.length - 1].selected = false;
        } else {
          // This branch is the same as the one above, but without the two arrow slots.
          if(!buttonsBuilt)
            buttons[0] = new Slot();
          buttons[0].x = screenWidth / 2 + 20;
          buttons[0].y = screenHeight - buttonSize;
          buttons[0].width = screenWidth / 2 - 20;
          buttons[0].height = buttonSize;
          buttons[0].selected = true;
          for(int cell = 0; cell < itemCount * columnCount; cell++) {
            if(!buttonsBuilt)
              buttons[cell + 1] = new Slot();
            buttons[cell + 1].x = gridLeft + (column * (frames[73].width / 3));
            buttons[cell + 1].y = gridTop + (row * frames[73].height);
            buttons[cell + 1].width = frames[73].width / 3;
            buttons[cell + 1].height = frames[73].height;
            buttons[cell + 1].selected = false;
            if(++column == columnCount) {
              row++;
              column = 0;
            }
          }
        }
        break;
    case 5:
    	// With more levels than maxRows there are four slots: right half, left half and two
    	// centred arrows. Otherwise there are only the two halves.
    	if(textRowCount > maxRows) {
    		if(!buttonsBuilt)
    			buttons = new Slot[4];
	        if(!buttonsBuilt)
	            buttons[0] = new Slot();
	          buttons[0].x = screenWidth / 2 + 20;
	          buttons[0].y = screenHeight - buttonSize;
	          buttons[0].width = screenWidth / 2 - 20;
	          buttons[0].height = buttonSize;
	          buttons[0].selected = true;
    	    if(!buttonsBuilt)
                buttons[1] = new Slot();
              // The left half ends at the centre minus 20. This leaves a 40-pixel gap where the
              // bottom centre slot sits.
              buttons[1].x = 0;
              buttons[1].y = screenHeight - buttonSize;
              buttons[1].width = screenWidth / 2 - 20;
              buttons[1].height = buttonSize;
              buttons[1].selected = true;
    	    if(!buttonsBuilt)
            	buttons[buttons.length - 2] = new Slot();
            buttons[buttons.length - 2].x = screenWidth / 2 - 20;
            // The frames[60] and buttonSize terms cancel, leaving headerHeight + cursorSprite
            // height + 4.
            buttons[buttons.length - 2].y = 1 + headerHeight + 2 + (cursorSprite.getHeight() + 1) + frames[60].height + buttonSize - frames[60].height - buttonSize;
            buttons[buttons.length - 2].width = buttonSize;
            buttons[buttons.length - 2].height = buttonSize;
            buttons[buttons.length - 2].selected = false;
            if(!buttonsBuilt)
            	buttons[buttons.length - 1] = new Slot();
            buttons[buttons.length - 1].x = screenWidth / 2 - 20;
            buttons[buttons.length - 1].y = screenHeight - buttonSize;
            buttons[buttons.length - 1].width = buttonSize;
            buttons[buttons.length - 1].height = buttonSize;
            buttons[buttons.length - 1].selected = false;
    	} else {
    		if(!buttonsBuilt)
    			buttons = new Slot[2];
    	    if(!buttonsBuilt)
                buttons[0] = new Slot();
    	    buttons[0].x = screenWidth / 2 + 20;
    	    buttons[0].y = screenHeight - buttonSize;
    	    buttons[0].width = screenWidth / 2 - 20;
    	    buttons[0].height = buttonSize;
    	    buttons[0].selected = true;
    	    if(!buttonsBuilt)
                buttons[1] = new Slot();
    	    buttons[1].x = 0;
    	    buttons[1].y = screenHeight - buttonSize;
    	    buttons[1].width = screenWidth / 2 - 20;
    	    buttons[1].height = buttonSize;
    	    buttons[1].selected = true;
    	}
    	break;
    case 6:
      // Ten letters, each letterWidth + 1 wide, are centred with five on each side. For example,
      // letterWidth 20 at width 360 gives 180 - 105 = 75.
      int lettersLeft = screenWidth / 2 - 5 * (letterWidth + 1);
      // This is the same baseline formula as drawNameEntry, so the two must be changed together.
      int baseline = (screenHeight / 3 + cellSize / 2 + frames[76].height / 2) + cellSize + frames[76].height / 2 + 2;
      if(!buttonsBuilt)
    	  buttons = new Slot[6];
      if(!buttonsBuilt)
          buttons[0] = new Slot();
      buttons[0].x = screenWidth / 2 + 20;
      buttons[0].y = screenHeight - buttonSize;
      buttons[0].width = screenWidth / 2 - 20;
      buttons[0].height = buttonSize;
      buttons[0].selected = true;
      if(!buttonsBuilt)
          buttons[1] = new Slot();
      buttons[1].x = 0;
      buttons[1].y = screenHeight - buttonSize;
      buttons[1].width = screenWidth / 2 - 20;
      buttons[1].height = buttonSize;
      buttons[1].selected = true;
      // Slots 2 to 5 are the left arrow, the right arrow, the square above the cursor letter and
      // the square below it.
      if(!buttonsBuilt)
            buttons[buttons.length - 4] = new Slot();
        buttons[buttons.length - 4].x = 0;
        // A 40-pixel box is centred on the left arrow sprite as drawNameEntry places it.
        buttons[buttons.length - 4].y = baseline - (frames[75].height / 2 + cellSize) / 2 - (buttonSize - frames[75].height / 2) / 2;
        buttons[buttons.length - 4].width = buttonSize;
        buttons[buttons.length - 4].height = buttonSize;
        buttons[buttons.length - 4].selected = true;
        if(!buttonsBuilt)
            buttons[buttons.length - 3] = new Slot();
        buttons[buttons.length - 3].x = screenWidth - buttonSize;
        // The right arrow is painted at baseline - frames[75].height / 2, and the box is centred
        // on that.
        buttons[buttons.length - 3].y = baseline - (frames[75].height / 2) - (buttonSize - frames[75].height / 2) / 2;
        buttons[buttons.length - 3].width = buttonSize;
        buttons[buttons.length - 3].height = buttonSize;
        buttons[buttons.length - 3].selected = true;
      // cursorLeft is worked out from cursorDigit, so the two digit slots move with the cursor
      // only when layoutButtons is called again.
      int cursorLeft = lettersLeft + (cursorDigit * (letterWidth + 1));
      if(!buttonsBuilt)
          buttons[buttons.length - 2] = new Slot();
      // The x is centred on the digit arrow sprite, which is drawn frames[76].width / 2 wide.
      buttons[buttons.length - 2].x = cursorLeft + (letterWidth - frames[76].width / 2) / 2 - (buttonSize - frames[76].width / 2) / 2;
      buttons[buttons.length - 2].y = baseline - cellSize / 2 - buttonSize;
      buttons[buttons.length - 2].width = buttonSize;
      buttons[buttons.length - 2].height = buttonSize;
      buttons[buttons.length - 2].selected = false;
      if(!buttonsBuilt)
          buttons[buttons.length - 1] = new Slot();
      buttons[buttons.length - 1].x = cursorLeft + (letterWidth - frames[76].width / 2) / 2 - (buttonSize - frames[76].width / 2) / 2;
      // This matches the lower digit arrow origin baseline - cellSize / 2 + 2 in drawNameEntry.
      buttons[buttons.length - 1].y = (baseline - cellSize / 2) + 2;
      buttons[buttons.length - 1].width = buttonSize;
      buttons[buttons.length - 1].height = buttonSize;
      buttons[buttons.length - 1].selected = false;
      break;
      
    case 8:
        // Three slots: the right half of the bottom edge, and 40-pixel squares at the left and
        // right edges at height itemHeight.
        if(!buttonsBuilt)
        	buttons = new Slot[3];
        if(!buttonsBuilt)
            buttons[0] = new Slot();
        buttons[0].x = screenWidth / 2 + 20;
        buttons[0].y = screenHeight - buttonSize;
        buttons[0].width = screenWidth / 2 - 20;
        buttons[0].height = buttonSize;
        buttons[0].selected = true;
    	if(!buttonsBuilt)
            buttons[1] = new Slot();
        buttons[1].x = 0;
        buttons[1].y = itemHeight;
        buttons[1].width = buttonSize;
        buttons[1].height = buttonSize;
        buttons[1].selected = true;
    	if(!buttonsBuilt)
            buttons[2] = new Slot();
        buttons[2].x = screenWidth - buttonSize;
        buttons[2].y = itemHeight;
        buttons[2].width = buttonSize;
        buttons[2].height = buttonSize;
        buttons[2].selected = true;
        break;
        
    case 7:
      // The arrows sit above the vertical centre by cellSize * 1.5 plus the frames[60] height plus
      // 40. For example, 640, 20 and 30 give 320 - 100 = 220.
      int arrowTop = screenHeight / 2 - cellSize / 2 - cellSize - frames[60].height - buttonSize;
      if(!buttonsBuilt)
    	  buttons = new Slot[3];
      if(!buttonsBuilt)
          buttons[0] = new Slot();
      buttons[0].x = screenWidth / 2 + 20;
      buttons[0].y = screenHeight - buttonSize;
      buttons[0].width = screenWidth / 2 - 20;
      buttons[0].height = buttonSize;
      buttons[0].selected = true;
      if(!buttonsBuilt)
          buttons[1] = new Slot();
      buttons[1].x = 0;
      buttons[1].y = arrowTop;
      buttons[1].width = buttonSize;
      buttons[1].height = buttonSize;
      buttons[1].selected = true;
      if(!buttonsBuilt)
          buttons[2] = new Slot();
      buttons[2].x = screenWidth - buttonSize;
      buttons[2].y = arrowTop;
      buttons[2].width = buttonSize;
      buttons[2].height = buttonSize;
      buttons[2].selected = true;
      break;
    }
    // Set for every kind that reaches here, including those that built nothing.
    buttonsBuilt = true;
  }


  /**
   * Places one 40-pixel square in the bottom-right corner. When buttonsBuilt is already true, the
   * old array is kept and only its slot 0 is moved.
   */
  static void layoutBackButton() {
    if(!buttonsBuilt)
      releaseButtons();
    if(!buttonsBuilt)
      buttons = new Slot[1];
    if(!buttonsBuilt)
      buttons[0] = new Slot();
    buttons[0].x = screenWidth - 40;
    buttons[0].y = screenHeight - 40;
    buttons[0].width = 40;
    buttons[0].height = 40;
    buttons[0].selected = true;
    buttonsBuilt = true;
  }



  // Lays out text block id; scroll arrows are added when textRowCount exceeds maxRows.
  private static void layoutMenu(int id) {
    textId = id;
    // The side margin scales as 10 pixels per 240 of width: at 360 it is 15 on each side, leaving
    // 330.
    int textWidth = screenWidth - 2 * (10 * screenWidth / 240);
    pageLines = getWrappedLines(id, textWidth);
    buildEntries(id, textWidth);

    // fontHeight + lineSpacing must be non-zero. For example, 16 + 4 at height 640 gives 520 / 20 = 26
    // rows.
    maxRows = (screenHeight - 80 - 40) / (fontHeight + lineSpacing);
    // Unlike layoutButtons, this method always allocates new slots and leaves buttonsBuilt
    // unchanged.
    releaseButtons();
    // The extra slots are a top-centre arrow at y 0 and a bottom arrow at screenHeight - 80, just
    // above the bottom row.
    if(textRowCount > maxRows) {
      buttons = new Slot[3];
      buttons[0] = new Slot();
      buttons[0].x = screenWidth / 2 + 20;
      buttons[0].y = screenHeight - 40;
      buttons[0].width = screenWidth / 2 - 20;
      buttons[0].height = 40;
      buttons[0].selected = true;
      buttons[buttons.length - 2] = new Slot();
      buttons[buttons.length - 2].x = screenWidth / 2 - 20;
      buttons[buttons.length - 2].y = 0;
      buttons[buttons.length - 2].width = 40;
      buttons[buttons.length - 2].height = 40;
      buttons[buttons.length - 2].selected = false;
      buttons[buttons.length - 1] = new Slot();
      buttons[buttons.length - 1].x = screenWidth / 2 - 20;
      buttons[buttons.length - 1].y = screenHeight - 80;
      buttons[buttons.length - 1].width = 40;
      buttons[buttons.length - 1].height = 40;
      buttons[buttons.length - 1].selected = false;
    } else {
      buttons = new Slot[1];
      buttons[0] = new Slot();
      buttons[0].x = screenWidth / 2 + 20;
      buttons[0].y = screenHeight - 40;
      buttons[0].width = screenWidth / 2 - 20;
      buttons[0].height = 40;
      buttons[0].selected = true;
    }
  }


  // ---------------------------------------------------------------------
  // Name entry: a row of ten letters, arrows at the sides and arrows
  // above and below the letter under the cursor.
  // ---------------------------------------------------------------------
  private static void drawNameEntry(Graphics g) {
    drawPlayfieldFrame(g);
    // The label and the current user name are drawn only when hideSubtitle is false. Label 87 is
    // always drawn.
    if(!hideSubtitle)
    {
      drawTextId(g, 86, screenWidth / 2, (screenHeight / 3 - 2 * cellSize) + 25, 0x21);
      drawText(g, "" + RemoteSync.userName, screenWidth / 2, (screenHeight / 3 + 25) - cellSize, 0x21);
    }
    drawTextId(g, 87, screenWidth / 2, screenHeight / 3 + 25, 0x21);
    
    // These two positions must match layoutButtons case 6, or the touch areas drift from the
    // painted arrows.
    int lettersLeft = screenWidth / 2 - 5 * (letterWidth + 1);
    int letterX = lettersLeft;
    int baseline = (screenHeight / 3 + cellSize / 2 + frames[76].height / 2) + cellSize + frames[76].height / 2 + 2;
    g.setColor(0xffffff);
    // A fixed ten letters, matching the five-per-side centring and the loop in getPlayerName.
    byte letterCount = 10;
    for(int i = 0; i < letterCount; i++)
    {
      // Each letter gets its own underline, with a one-pixel gap before the next letter.
      g.drawLine(letterX, baseline, (letterX + letterWidth) - 1, baseline);
      // The letter under the cursor is drawn with font frame 2, and the others with frame 0.
      if(i == cursorDigit)
        fontImage.setFrame(2);
      else
        fontImage.setFrame(0);
      drawText(g, alphabet[cycleValues[i]] + "", letterX + letterWidth / 2, baseline, 0x21);
      letterX += letterWidth + 1;
    }

    // Leaves the font on frame 1 for the text drawn later.
    fontImage.setFrame(1);
    arrowSprite.setPosition((40 - frames[75].width / 2) / 2, baseline - (frames[75].height / 2 + cellSize) / 2);
    // Each arrow switches to its other frame when either the key test or its held flag is true.
    arrowSprite.setFrame(!isActionPressed(1081344L, 1081344L) && !leftPressed ? 3 : 1);
    arrowSprite.paint(g);
    arrowSprite.setFrame(!isActionPressed(8454144L, 8454144L) && !rightPressed ? 2 : 0);
    arrowSprite.setPosition((screenWidth - 40) + (40 - frames[75].width / 2) / 2, baseline - frames[75].height / 2);
    arrowSprite.paint(g);
    int cursorLeft = lettersLeft + (cursorDigit * (letterWidth + 1));
    // The digit arrows are placed from cursorLeft with the same offsets as their touch slots in
    // layoutButtons.
    verticalArrowSprite.setPosition(cursorLeft + (letterWidth - frames[76].width / 2) / 2, (baseline - cellSize / 2 - 40) + (40 - frames[76].height / 2) / 2);
    verticalArrowSprite.setFrame(!isActionPressed(4398046642180L, 4398046642180L) && !upPressed ? 1 : 0);
    verticalArrowSprite.paint(g);
    verticalArrowSprite.setFrame(!isActionPressed(35184372350976L, 35184372350976L) && !downPressed ? 3 : 2);
    verticalArrowSprite.setPosition(cursorLeft + (letterWidth - frames[76].width / 2) / 2, (baseline - cellSize / 2 + 2) + (40 - frames[76].height / 2) / 2);
    verticalArrowSprite.paint(g);
    drawSoftKeys(g);
  }


  /**
   * Always returns ten characters, mapping each cycleValues entry through alphabet. An entry
   * outside alphabet's range throws ArrayIndexOutOfBoundsException.
   */
  private static String getPlayerName()
  {
    String s = "";
    for(int i = 0; i < 10; i++)
      s = s + "" + alphabet[cycleValues[i]];

    return s;
  }

	/*
	 * Draws the menu, option-list, score-table and text-page screens of a MIDP Canvas from static
	 * state shared by the whole class. Each draw routine reads layout sizes (screenWidth,
	 * screenHeight, cellSize, headerHeight) and frame dimensions from the frames array. It centres its
	 * content in the space left between the header and footer bands, then paints paging or scroll
	 * arrows. An arrow shows its pressed frame when isActionPressed reports its mask or when a pointer
	 * flag such as rightPressed, leftPressed, upPressed or downPressed is set. None of these routines clamps
	 * the scroll offsets (listScroll, firstRow, gridRow, pageIndex), so those must already be in
	 * range when drawing starts.
	 */
	/**
	 * Every member shown here is static, so all screens share one set of layout, scroll and animation
	 * fields, and changing a field for one screen affects every screen that reads it.
	 */


    /**
     * Converts up to the first ten characters of input into their positions in alphabet. If a
     * character occurs more than once in alphabet the last match wins, and a character not found
     * leaves its slot unchanged. Example: with alphabet {'A','B','C'}, input "CAB" gives
     * cycleValues 2, 0, 1. cycleValues must hold at least min(10, input.length()) entries.
     */
    private static void buildKeyIndex(String input) {
        for (int pos = 0; pos < 10 && pos < input.length(); ++pos) {
            for (int symbol = 0; symbol < alphabet.length; ++symbol) {
                if (alphabet[symbol] == input.charAt(pos)) {
                    cycleValues[pos] = (byte) symbol;
                }
            }
        }
    }


    /**
     * Draws one tab of the counter screen: left and right paging arrows in the 40-pixel side
     * columns, the tab's title block, and its counter value beneath it.
     */
    private static void drawCounterPage(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Vertical position shared by both arrows: half a cell above the centre line, less a
        // further cell, the height of one frames[60] tile and a 40-pixel band.
        int centreY = screenHeight / 2 - cellSize / 2 - cellSize - frames[60].height - 40;

        arrowSprite.setPosition(
                (40 - frames[75].width / 2) / 2,
                centreY + (40 - frames[75].height / 2) / 2
        );
        // Frame 1 is the pressed left arrow and frame 3 the idle one; the right arrow below uses 0
        // and 2 in the same way.
        arrowSprite.setFrame(
                !isActionPressed(1081344L, 1081344L) && !leftPressed ? 3 : 1
        );
        arrowSprite.paint(g);

        arrowSprite.setFrame(
                !isActionPressed(8454144L, 8454144L) && !rightPressed ? 2 : 0
        );
        arrowSprite.setPosition(
                screenWidth - 40 + (40 - frames[75].width / 2) / 2,
                centreY + (40 - frames[75].height / 2) / 2
        );
        arrowSprite.paint(g);

        drawPlayfieldFrame(g);
        // Title blocks 40..45 match tabs 0..5, so levelRow must stay in the range nextTab keeps.
        drawTextId(
                g, 40 + levelRow,
                screenWidth / 2,
                screenHeight / 2 + headerHeight / 2,
                33
        );

        // The counter value is drawn one cell below the title, using digitSprite for the digits.
        SpriteRenderer.drawNumber(
                g, screenWidth / 2,
                screenHeight / 2 + headerHeight / 2 + cellSize,
                counters[levelRow], 8,
                digitSprite, 4, true
        );

        // Painted last so the shared arrows sit on top of the tab content.
        drawSoftKeys(g);
    }


    /**
     * Advances the tab and wraps from 5 back to 0, so six tabs cycle in order.
     */
    private static void nextTab() {
        if (++levelRow >= 6) {
            levelRow = 0;
        }
    }


    /**
     * Draws one page of the high-score table (at most 50 entries), a divider line, the player's
     * own rank and score under it, and paging arrows only where a previous or next page exists.
     */
    private static void drawHighScores(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawPlayfieldFrame(g);
        fontImage.setFrame(1);

        // Rows that fit between the header band and the footer, with one row kept back for the
        // player's own line. Example: if the available height is 300 and cellSize is 30, that
        // gives 10 - 1 = 9 rows.
        rowsShown = (
                screenHeight - 40 - 2 * frames[60].height
                        - itemHeight - cellSize - (40 - cellSize) / 2
        ) / cellSize - 1;

        // Pages are limited both by the 50-entry cap and by the number of stored entries, a part
        // page counting as a page. Example: with 9 rows, 50 entries take 6 pages, but with
        // scoreCount = 20 the count drops to 3. Entries for one page or fewer give at most 1,
        // and then the next-page arrow never appears.
        pageCount = (50 + rowsShown - 1) / rowsShown;
        int availablePages;
        if ((availablePages = (scoreCount + rowsShown - 1) / rowsShown) < pageCount) {
            pageCount = availablePages;
        }

        int leftX = frames[61].width - frames[61].width / 4;
        int rowY = itemHeight + 40 + frames[60].height;
        int firstShown = rowsShown * pageIndex;

        int i;
        // All three bounds are needed: the page end, the 50-entry cap on the name and score
        // arrays, and the number of entries actually stored.
        for (i = firstShown; i < firstShown + rowsShown && i < 50 && i < scoreCount; ++i) {
            drawText(g, (i + 1) + " " + playerNames[i], leftX, rowY, 20);
            drawText(g, "" + playerScores[i], screenWidth - leftX, rowY, 24);
            rowY += cellSize;
        }

        // The variable i is reused here as the y of the divider: one cell above the bottom of the
        // available area, which is where the reserved own-score row goes.
        i = itemHeight + 40 + frames[60].height
                + (
                screenHeight - 40 - 2 * frames[60].height
                        - itemHeight - cellSize - (40 - cellSize) / 2
        ) - cellSize;

        g.setColor(16777215);
        g.drawLine(leftX, i, screenWidth - leftX, i);

        // Once the player is outside the top 50 the rank shows as "50+"; otherwise it is
        // ownEntry + 1, e.g. 12 entries ahead gives rank 13.
        String ownLabel = "50+ ";
        if (ownEntry < 50) {
            ownLabel = ownEntry + 1 + " ";
        }

        ownLabel = ownLabel + RemoteSync.newName;

        // The own row is drawn with frame 2 of fontImage instead of the frame 1 used for the
        // table rows, so it stands apart from the listed entries.
        fontImage.setFrame(2);
        drawText(g, ownLabel, leftX, i, 20);
        drawText(g, "" + counters[counterIndex], screenWidth - leftX, i, 24);

        // The previous-page arrow is shown only after the first page.
        if (pageIndex > 0) {
            arrowSprite.setPosition(
                    (40 - frames[75].width / 2) / 2,
                    itemHeight + (40 - frames[75].height / 2) / 2
            );

            arrowSprite.setFrame(
                    !isActionPressed(1081344L, 1081344L) && !leftPressed ? 3 : 1
            );
            arrowSprite.paint(g);
        }

        // The next-page arrow is shown while a later page exists; pageIndex counts from 0, hence
        // the - 1.
        if (pageIndex < pageCount - 1) {
            arrowSprite.setFrame(
                    !isActionPressed(8454144L, 8454144L) && !rightPressed ? 2 : 0
            );
            arrowSprite.setPosition(
                    screenWidth - 40 + (40 - frames[75].width / 2) / 2,
                    itemHeight + (40 - frames[75].height / 2) / 2
            );
            arrowSprite.paint(g);
        }

        drawSoftKeys(g);
    }


    /**
     * Paints the background for the current screen. While a game is open only frames[70] is
     * drawn, centred. Otherwise the screen number picks a background kind and a frame, and kinds
     * that are not special clear to black and may add the animated sprite group and the scrolling
     * header.
     */
    private static void drawStateScreen(Graphics g) {
        if (gameScreen != null) {
            frames[70].paint(g, screenWidth / 2, screenHeight / 2, 3);
        } else {
            // Without a case below, the screen gets the default branch with frame 70.
            int backgroundKind = -1;
            int frameCode = 70;

            switch (currentScreen) {
                case 4:
                    // Screen 4 in state 45 falls back to the default black background with frame
                    // 70.
                    if (currentState != 45) {
                        backgroundKind = 3;
                        frameCode = 71;
                    }
                    break;
                case 5:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 30:
                case 31:
                case 32:
                    frameCode = 71;
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    // In state 45 these screens also keep the default background rather than the
                    // tiled one.
                    if (currentState != 45) {
                        backgroundKind = 1;
                    }
                    break;
                case 21:
                case 29:
                    backgroundKind = 6;
                    frameCode = 71;
                    break;
                case 28:
                    backgroundKind = 8;
                    frameCode = 71;
                    break;
                case 39:
                case 40:
                    frameCode = 70;
                    break;
            }

            switch (backgroundKind) {
                // Black screen with a row of frames[60] tiles repeated across the top band and
                // again above the bottom 80 pixels; no frame art or header is drawn.
                case 1:
                    g.setColor(0);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    int tileWidth = frames[60].width;

                    // Steps by the tile width from x = 0, so the last tile may run past the right
                    // edge and gets clipped.
                    for (int x = 0; x < screenWidth; x += tileWidth) {
                        frames[60].paint(g, x, 40, 36);
                        frames[60].paint(g, x, screenHeight - 80, 20);
                    }
                    return;

                // These kinds paint the frame over whatever is already there, with no black fill
                // first.
                case 3:
                case 6:
                case 8:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    frames[frameCode].paint(g, screenWidth / 2, screenHeight / 2, 3);
                    return;

                case 2:
                case 4:
                case 5:
                case 7:
                default:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    frames[frameCode].paint(g, screenWidth / 2, screenHeight / 2, 3);

                    // Only the frame-70 background carries the animated sprite group.
                    if (frameCode == 70) {
                        drawPlayerSprite(g);
                    }

                    boolean showHeader = true;
                    // Screens 34 to 38 have no header strip.
                    if (currentScreen == 34
                            || currentScreen == 35
                            || currentScreen == 36
                            || currentScreen == 38
                            || currentScreen == 37) {
                        showHeader = false;
                    }

                    if (showHeader) {
                        if (frameCode == 70) {
                            // The marker frame depends only on whether soundMode is positive.
                            cursorSprite.setFrame(soundMode > 0 ? 0 : 1);
                            cursorSprite.setPosition(
                                    (screenWidth - markerWidth) / 2,
                                    1 + headerHeight + 2
                            );
                            cursorSprite.paint(g);
                        }

                        frames[67].paint(g, screenWidth / 2, 1, 17);

                        // The clip limits frames[68], painted at the moving scrollX, to a window
                        // beginning at the marker's left edge and 10 pixels narrower than the
                        // marker. Example: screenWidth 360 and markerWidth 200 give a window at x
                        // = 80, 190 pixels wide.
                        g.setClip((screenWidth - markerWidth) / 2, 1,
                                (screenWidth + markerWidth) / 2 - (screenWidth - markerWidth) / 2 - 10,
                                1 + headerHeight);
                        frames[68].paint(g, scrollX, 1, 20);
                        // The clip is reset before frames[66], so the header overlay is not cut by
                        // the scrolling window.
                        g.setClip(0, 0, screenWidth, screenHeight);
                        frames[66].paint(g, screenWidth / 2, 1, 17);
                    }
            }
        }
    }


    /**
     * Draws the left and right value-change arrows beside option row id at height y, each pressed
     * when that row is selected and its action mask is held, or when the matching pointer flag is
     * set on that same row.
     */
    private static void drawRowArrows(Graphics g, int y, int id) {
        // The left arrow sits at about half of frames[61] plus the width of frames[44]. Example:
        // widths 20 and 10 give 1 + 20 - 10 + 10 = 21.
        int leftX = 1 + frames[61].width
                + -frames[61].width / 2
                + frames[44].width;

        int rightX = screenWidth - 1
                - frames[61].width
                - -frames[61].width / 2
                - frames[75].width / 2
                - frames[44].width;

        // Centres the arrow, drawn at half of frames[75] height, within the cell.
        int arrowY = y + (cellSize - frames[75].height / 2) / 2;

        if (id == currentIndex && isActionPressed(8454144L, 8454144L)
                || rightPressed && pressedEntry == id) {
            arrowSprite.setFrame(0);
        } else {
            arrowSprite.setFrame(2);
        }

        arrowSprite.setPosition(rightX, arrowY);
        arrowSprite.paint(g);

        if (id == currentIndex && isActionPressed(1081344L, 1081344L)
                || leftPressed && pressedEntry == id) {
            arrowSprite.setFrame(1);
        } else {
            arrowSprite.setFrame(3);
        }

        arrowSprite.setPosition(leftX, arrowY);
        arrowSprite.paint(g);
    }


    /**
     * Draws up and down scroll arrows for the list type that getScreenKind returns for
     * currentScreen, each only when there is something to scroll to in that direction. Kinds 2, 4
     * and any others draw nothing.
     */
    private static void drawScrollIndicator(Graphics g) {
        int topY;
        switch (getScreenKind(currentScreen)) {
            case 0:
                int bottomY;
                if (gameScreen != null) {
                    // In a game the arrow anchors to bottomMargin. If frames[76].height is not
                    // negative, the half-band offset is at most 20, so the value is below
                    // bottomMargin and the arrow moves to bottomMargin + itemHeight.
                    topY = bottomMargin - 40 + (40 - frames[76].height / 2) / 2;
                    if (topY < bottomMargin) {
                        topY = bottomMargin + itemHeight;
                    }
                } else {
                    topY = 1 + headerHeight + 2 + (cursorSprite.getHeight() + 1)
                            + 40 - (40 - frames[76].height / 2) / 2 - 40
                            + (40 - frames[76].height / 2) / 2;
                }

                bottomY = screenHeight - 40 + (40 - frames[76].height / 2) / 2;

                // Arrows appear only when fewer items are visible than totalRows. Example:
                // totalRows 8, 5 visible, listScroll 3 shows the up arrow, but 3 + 5 = 8 is not
                // below 8, so there is no down arrow.
                if (itemCount < totalRows) {
                    if (listScroll > 0) {
                        verticalArrowSprite.setFrame(
                                !isActionPressed(4398046642180L, 4398046642180L) && !upPressed ? 1 : 0
                        );
                        verticalArrowSprite.setPosition(
                                screenWidth / 2 - frames[76].width / 2 / 2,
                                topY
                        );
                        verticalArrowSprite.paint(g);
                    }

                    if (listScroll + itemCount < totalRows) {
                        verticalArrowSprite.setFrame(
                                !isActionPressed(35184372350976L, 35184372350976L) && !downPressed ? 3 : 2
                        );
                        verticalArrowSprite.setPosition(
                                screenWidth / 2 - frames[76].width / 2 / 2,
                                bottomY
                        );
                        verticalArrowSprite.paint(g);
                    }
                }
                break;

            case 1:
                // Row lists scroll by firstRow over textRowCount rows, maxRows at a time, and the
                // down arrow sits above the bottom 80-pixel band.
                topY = 0 + (40 - frames[76].height / 2) / 2;
                int listBottomY = screenHeight - 80 + (40 - frames[76].height / 2) / 2;

                if (textRowCount > maxRows) {
                    if (firstRow > 0) {
                        verticalArrowSprite.setPosition(
                                screenWidth / 2 - frames[76].width / 2 / 2,
                                topY
                        );

                        if (!isActionPressed(4398046642180L, 4398046642180L) && !upPressed) {
                            verticalArrowSprite.setFrame(1);
                        } else {
                            verticalArrowSprite.setFrame(0);
                        }

                        verticalArrowSprite.paint(g);
                    }

                    if (firstRow < textRowCount - maxRows) {
                        verticalArrowSprite.setFrame(
                                !isActionPressed(35184372350976L, 35184372350976L) && !downPressed ? 3 : 2
                        );
                        verticalArrowSprite.setPosition(
                                screenWidth / 2 - frames[76].width / 2 / 2,
                                listBottomY
                        );
                        verticalArrowSprite.paint(g);
                    }
                }
                break;

            case 2:
            case 4:
            default:
                break;

            case 3:
                int yTop = itemHeight + 40 - 40 + (40 - frames[76].height / 2) / 2;
                int yBot = screenHeight - 40 + (40 - frames[76].height / 2) / 2;

                // This kind moves by gridRow alone, and its arrows react only to the action
                // masks, not to the pointer flags.
                if (itemCount < totalRows) {
                    if (gridRow > 0) {
                        verticalArrowSprite.setPosition(
                                screenWidth / 2 - frames[76].width / 2 / 2,
                                yTop
                        );
                        verticalArrowSprite.setFrame(
                                isActionPressed(4398046642180L, 4398046642180L) ? 0 : 1
                        );
                        verticalArrowSprite.paint(g);
                    }

                    // The down arrow stays while one or more positions follow gridRow, i.e.
                    // until gridRow reaches totalRows - 1.
                    if (gridRow + 1 < totalRows) {
                        verticalArrowSprite.setFrame(
                                isActionPressed(35184372350976L, 35184372350976L) ? 2 : 3
                        );
                        verticalArrowSprite.setPosition(
                                screenWidth / 2 - frames[76].width / 2 / 2,
                                yBot
                        );
                        verticalArrowSprite.paint(g);
                    }
                }
                break;

            case 5:
                int topOffs = 1 + headerHeight + 2 + (cursorSprite.getHeight() + 1);
                // The + 40 - 40 and frame-height terms cancel, so the up arrow sits a half-band
                // below the header stack.
                int rowTopY = topOffs + frames[60].height + 40 - 40 - frames[60].height
                        + (40 - frames[76].height / 2) / 2;
                int rowBottomY = screenHeight - 40 + (40 - frames[76].height / 2) / 2;

                if (textRowCount > maxRows) {
                    if (firstRow > 0) {
                        verticalArrowSprite.setPosition(
                                screenWidth / 2 - frames[76].width / 2 / 2,
                                rowTopY
                        );

                        if (!isActionPressed(4398046642180L, 4398046642180L) && !upPressed) {
                            verticalArrowSprite.setFrame(1);
                        } else {
                            verticalArrowSprite.setFrame(0);
                        }

                        verticalArrowSprite.paint(g);
                    }

                    if (firstRow < textRowCount - maxRows) {
                        verticalArrowSprite.setFrame(
                                !isActionPressed(35184372350976L, 35184372350976L) && !downPressed ? 3 : 2
                        );
                        verticalArrowSprite.setPosition(
                                screenWidth / 2 - frames[76].width / 2 / 2,
                                rowBottomY
                        );
                        verticalArrowSprite.paint(g);
                    }
                }
        }
    }


    /**
     * Paints five parts of an animated sprite group at fixed offsets from the screen centre, then
     * advances the animation by wall-clock time. Because the timers are checked here, the
     * animation only moves on frames where this method is called.
     */
    private static void drawPlayerSprite(Graphics g) {
        if (playerSprite == null) return;

        g.setClip(0, 0, screenWidth, screenHeight);

        // Each of the first four parts takes its frame from its own row of frameTable, indexed by
        // animFrame, plus blinkOffset. The rows must therefore hold frames 0 and 1, and the
        // sprite must have frames at those indices + 2.
        playerSprite.setFrame(frameTable[0][animFrame] + blinkOffset);
        playerSprite.setPosition(
                screenWidth / 2 + 30 - frames[15].width / 8,
                screenHeight / 2 + 93 - frames[15].width / 8
        );
        playerSprite.paint(g);

        playerSprite.setFrame(frameTable[1][animFrame] + blinkOffset);
        playerSprite.setPosition(
                screenWidth / 2 + 38 - frames[15].width / 8,
                screenHeight / 2 + 53 - frames[15].width / 8
        );
        playerSprite.paint(g);

        playerSprite.setFrame(frameTable[2][animFrame] + blinkOffset);
        playerSprite.setPosition(
                screenWidth / 2 - 72,
                screenHeight / 2 - 69
        );
        playerSprite.paint(g);

        playerSprite.setFrame(frameTable[3][animFrame] + blinkOffset);
        playerSprite.setPosition(
                screenWidth / 2 - 153,
                screenHeight / 2 + 135 - frames[15].width / 8
        );
        playerSprite.paint(g);

        // The fifth part ignores blinkOffset and steps through frameOrder, which needs at least
        // four entries.
        playerSprite.setFrame(frameOrder[animStep]);
        playerSprite.setPosition(
                screenWidth / 2 - 77 - frames[15].width / 8,
                screenHeight / 2 + 94 - frames[15].width / 8
        );
        playerSprite.paint(g);

        // Every 500 ms animFrame toggles between 0 and 1 and animStep cycles 0, 1, 2, 3, 0.
        if (System.currentTimeMillis() - lastAnimTime > 500L) {
            animFrame = animFrame <= 0 ? ++animFrame : (byte) 0;
            animStep = animStep < 3 ? ++animStep : (byte) 0;
            lastAnimTime = System.currentTimeMillis();
        }

        // Every 2 s blinkOffset toggles between 0 and 2, switching the first four parts to an
        // alternate pair of frames.
        if (System.currentTimeMillis() - lastBlinkTime > 2000L) {
            blinkOffset = blinkOffset == 2 ? (byte) 0 : (byte) 2;
            lastBlinkTime = System.currentTimeMillis();
        }
    }


    /**
     * Draws the visible window of a text list. Each row of entries holds an entry id in [0] and a
     * paging argument in [1], and drawWrappedText renders each entry once, starting at the first row
     * where it appears.
     */
    private static void drawEntryList(Graphics g) {
        // Height of one page of rows, used to centre the list vertically.
        int listHeight = textRowsShown * (cellSize + lineSpacing);
        int topOffs;
        // When more rows exist than fit, the list is centred below the header stack, one tile and
        // one 40-pixel band. Otherwise the block starts 40 pixels higher and is centred over 40
        // more pixels, a net shift up of 20.
        if (maxRows < textRowCount) {
            topOffs = 1 + headerHeight + 2 + (cursorSprite.getHeight() + 1)
                    + frames[60].height + 40
                    + ((screenHeight
                    - (1 + headerHeight + 2 + (cursorSprite.getHeight() + 1)
                    + frames[60].height + 40))
                    - 40 - frames[60].height - listHeight) / 2;
        } else {
            topOffs = 1 + headerHeight + 2 + (cursorSprite.getHeight() + 1)
                    + frames[60].height + 40 - 40
                    + ((screenHeight
                    - (1 + headerHeight + 2 + (cursorSprite.getHeight() + 1)
                    + frames[60].height + 40))
                    - 40 - frames[60].height + 40 - listHeight) / 2;
        }

        int leftX = frames[61].width
                - frames[61].width / 4;
        int textWidth = screenWidth
                - 2 * frames[61].width
                + 2 * (frames[61].width / 4);

        int endRow = firstRow + textRowsShown;
        int width = textWidth;
        int lastEntry = -100;
        int x = leftX;
        int y = topOffs;
        // Vertical step per row.
        int gap = fontHeight + lineSpacing;
        g.setClip(0, 0, screenWidth, screenHeight);
        drawPlayfieldFrame(g);
        selectFont(0, 1);

        if (debugMode && currentScreen == 31) {
            if (debugMode) {
                g.fillRect(0, 0, screenWidth, screenHeight);
                y = 0;
            }

            byte[] textData = encodeText(RemoteSync.statusMessage);
            byte[] fallback = encodeText(RemoteSync.statusMessage);

            // The line count of the status text is turned into an offset in units of fontHeight.
            int lineHeight = (wrapText(fallback, width).length - 4) / 2 * fontHeight;
            drawWrappedLines(g, textData, wrapText(textData, width), x, y, width, lineHeight, 0, 3);
        } else {
            // Walks rows firstRow to firstRow + textRowsShown - 1, stopping early at textRowCount.
            for (int row = firstRow; row < endRow && row < textRowCount; ++row) {
                // consecutive rows of the same entry are drawn once
                if (entries[row][1] >= 0 && entries[row][0] != -100 && entries[row][0] != lastEntry) {
                    lastEntry = entries[row][0];
                    // The height passed is the space from this row to the bottom of the window.
                    // Example: firstRow 2 and textRowsShown 5 give endRow 7, so an entry at row 4
                    // may use gap * 3.
                    drawWrappedText(g, entries[row][0],
                            x, y, width,
                            gap * (endRow - row),
                            entries[row][1], textAnchor);
                }

                y += gap;
            }
        }

        drawSoftKeys(g);
    }


    /**
     * Draws the option menu of the current screen, with a background panel, an optional icon and a
     * label per visible item, and adds value arrows for items 26 and 61.
     */
    private static void drawOptionList(Graphics g) {
        drawPlayfieldFrame(g);
        // Screens with three or fewer table entries have only the playfield frame drawn.
        if (itemTable[currentScreen].length <= 3) {
            return;
        }

        // Text anchor 4 left-aligns labels just right of the icon column; any other anchor centres
        // them.
        if (textAnchor == Graphics.LEFT) {
            columnX = 1 + frames[61].width
                    + getFrameImage(16).getWidth() / 8 + 3;
        } else {
            columnX = screenWidth >> 1;
        }

        int yTop = 1 + headerHeight + 2 + (cursorSprite.getHeight() + 1) + 40
                - (40 - frames[76].height / 2) / 2
                + frames[60].height;

        if (gameScreen != null) {
            yTop = bottomMargin + frames[60].height;
        }

        // When the first menu entry is not 20, a header block of contentHeight sits above the
        // items, so the list starts lower and is centred over less space.
        if (menuItems[0] != 20) {
            yTop += contentHeight;
        }

        // Row pitch is always 40 because cellSize + (40 - cellSize) = 40; the last row's gap is
        // dropped. Example: cellSize 30 and 4 items give 160 - 10 = 150 plus two tile heights.
        int listHeight = itemCount * (cellSize + (40 - cellSize))
                - (40 - cellSize) + 2 * frames[60].height;

        int start;
        if (menuItems[0] != 20) {
            if (gameScreen != null) {
                start = yTop + ((screenHeight - 40
                        - 2 * frames[60].height
                        + 2 * frames[60].height
                        - contentHeight
                        - bottomMargin) - listHeight) / 2;
            } else {
                start = yTop + ((screenHeight
                        - (1 + headerHeight + 2
                        + (cursorSprite.getHeight() + 1)
                        + 40 - (40 - frames[76].height / 2) / 2
                        + frames[60].height))
                        - 40 - frames[60].height
                        + 2 * frames[60].height
                        - contentHeight
                        - listHeight) / 2;
            }
        } else {
            start = yTop + ((screenHeight
                    - (1 + headerHeight + 2
                    + (cursorSprite.getHeight() + 1)
                    + 40 - (40 - frames[76].height / 2) / 2
                    + frames[60].height))
                    - 40 - frames[60].height
                    + 2 * frames[60].height
                    - listHeight) / 2;
        }

        startIndex = 1;
        // When the menu scrolls, the first drawn index skips any leading hidden items, then moves
        // listScroll visible items further. Hidden items found on the way push the end one step
        // further. Example: item 1 hidden and listScroll 2 give start 4, or 5 if item 3 is hidden
        // too.
        if (totalRows > maxVisible) {
            // items flagged with 4096 are hidden and do not count towards the scroll offset
            int item = 1;
            while ((menuItems[item] & 4096) != 0) {
                ++item;
            }

            startIndex = item + listScroll;
            for (; item < startIndex; ++item) {
                if ((menuItems[item] & 4096) != 0) {
                    ++startIndex;
                }
            }
        } else {
            startIndex = firstItem;
        }

        int drawn = 0;
        // Each call uses up one blink tick. When the count drops below zero blinking stops and
        // blinkDone is set once for other code to pick up.
        if (blinking) {
            if (--blinkCounter < 0) blinking = false;
            if (!blinking) blinkDone = true;
        }

        // The last two menu entries are never drawn as items, and only visible items count towards
        // maxVisible.
        for (int i = startIndex;
             i < menuItems.length - 2 && drawn < maxVisible;
             ++i) {
            if ((menuItems[i] & 4096) == 0) {
                ++drawn;
                int tx = columnX;
                if (i == currentIndex) {
                    fontImage.setFrame(0);
                } else {
                    fontImage.setFrame(1);
                }

                // On even ticks the selected item gets the highlight panel, so it flashes while
                // blinking lasts.
                if (blinking && blinkCounter % 2 == 0
                        && i == currentIndex) {
                    drawHighlightPanel(g, start);
                } else {
                    drawPanel(g, start);
                }

                // Screens 1, 6 and 18 have no icons. Elsewhere, icon frame i - 1 matches the
                // item's position in menuItems.
                if (currentScreen != 1
                        && currentScreen != 6
                        && currentScreen != 18) {
                    SoundPlayer.iconSprite.setFrame(i - 1);
                    SoundPlayer.iconSprite.setPosition(
                            tx - getFrameImage(16).getWidth() / 8 - 3,
                            start + cellSize / 2 - getFrameImage(16).getHeight() / 6
                    );
                    SoundPlayer.iconSprite.paint(g);
                }

                // Item 26 shows its label followed by the label for soundModeText, and item 61 shows
                // text 62 while inputMode is positive; both get change arrows.
                if (menuItems[i] == 26) {
                    drawText(g,
                            getTextString(menuItems[i])
                                    + ": " + getTextString(soundModeText),
                            tx, start, textAnchor);
                    drawRowArrows(g, start, i);
                } else if (menuItems[i] == 61) {
                    drawText(g, getTextString(inputMode > 0 ? 62 : menuItems[i]), tx, start, textAnchor);
                    drawRowArrows(g, start, i);
                } else {
                    drawTextId(g, menuItems[i], tx, start, textAnchor);
                }

                // Screen 3 adds a right-aligned tag: block 139 on items 1 and 4, block 140 on the
                // rest except the last drawable item, index length - 3.
                if (currentScreen == 3) {
                    if (i == 1 || i == 4) {
                        drawTextId(g, 139, screenWidth - tx, start, 8);
                    } else if (i != menuItems.length - 3) {
                        drawTextId(g, 140, screenWidth - tx, start, 8);
                    }
                }

                start += cellSize + (40 - cellSize);
            }
        }

        // Resets to frame 0 so later drawing does not keep the non-selected style of the last row.
        fontImage.setFrame(0);
    }

	/*
	 * Loads start-up data in numbered steps and draws framed menu screens on a canvas, all through
	 * static state shared by every method. runLoadStep advances loadStage by one per call: it reads
	 * application properties, restores a saved record into fields and RemoteSync, and loads the frame
	 * images that the drawing code indexes. drawPlayfieldFrame sizes a bordered box from the current
	 * screen kind and row counts. drawTrophyGrid draws a grid of cells inside that box, then drawSoftKeys
	 * adds two bottom soft-key panels. Images 44 to 65, 16 and 66 must be loaded before any drawing
	 * runs.
	 */
	/**
	 * All fields and methods shown are static, so every instance of the canvas shares the same layout,
	 * loading and menu state.
	 */


    /**
     * Draws the frame, then a grid of columnCount cells per row for itemCount rows starting at row
     * firstGridRow, then the soft-key panels. The grid is skipped when releaseSprites has nulled its
     * sprites.
     */
    private static void drawTrophyGrid(Graphics g) {
        AppConfig.drawPlayfieldFrame(g);
        int rowStartX;
        // Each cell is a third of frame 73's width, and the row is centred between the side
        // borders. Example: frame 61 width 10, cell width 30, four columns: (360 - 10 - 120) / 2 =
        // 115, so rowStartX = 10 - 5 + 115 = 120.
        int x = rowStartX = AppConfig.frames[61].width - AppConfig.frames[61].width / 2 + (screenWidth - (AppConfig.frames[61].width / 2 << 1) - columnCount * (AppConfig.frames[73].width / 3)) / 2;
        int y;
        // When all rows fit, the grid is centred below itemHeight + 40. Otherwise the else form
        // subtracts 40 and adds 40 inside the halving, which puts the grid 20 pixels higher.
        if (itemCount < totalRows) {
            y = itemHeight + 40 + (screenHeight - 40 - 2 * AppConfig.frames[60].height - (itemHeight + 40) - captionLines * (cellSize + lineSpacing) - itemCount * AppConfig.frames[73].height) / 2 + AppConfig.frames[60].height;
        } else {
            y = itemHeight + 40 - 40 + (screenHeight - 40 - 2 * AppConfig.frames[60].height - (itemHeight + 40) - captionLines * (cellSize + lineSpacing) + 40 - itemCount * AppConfig.frames[73].height) / 2
                    + AppConfig.frames[60].height;
        }
        int columnInRow = 1;
        if (AppConfig.trophySprite != null && AppConfig.dotCursorSprite != null) {
            // Indices run from firstGridRow * columnCount over itemCount full rows. Indices of 12 or
            // more are skipped but still count as loop steps, so trophies is never read past 12
            // entries.
            for (int i = firstGridRow * columnCount; i < itemCount * columnCount + firstGridRow * columnCount; ++i) {
                if (i < 12) {
                    if (AppConfig.trophies[i] != 0) {
                        AppConfig.trophySprite.setFrame(i);
                        // Centres a quarter-width, third-height cell of frame 74 inside the cell;
                        // the shift by one is a halving.
                        AppConfig.trophySprite.setPosition(x + (AppConfig.frames[73].width / 3 - AppConfig.frames[74].width / 4 >> 1), y + (AppConfig.frames[73].height - AppConfig.frames[74].height / 3 >> 1));
                        AppConfig.trophySprite.paint(g);
                    } else {
                        AppConfig.dotCursorSprite.setFrame(2);
                        AppConfig.dotCursorSprite.setPosition(x, y);
                        AppConfig.dotCursorSprite.paint(g);
                    }
                    // A second pass paints the cursor overlay on every cell: frame 0 marks the
                    // cell equal to gridCell, frame 1 marks all the others.
                    if (AppConfig.gridCell == i) {
                        AppConfig.dotCursorSprite.setFrame(0);
                    } else {
                        AppConfig.dotCursorSprite.setFrame(1);
                    }
                    AppConfig.dotCursorSprite.setPosition(x, y);
                    AppConfig.dotCursorSprite.paint(g);
                    x += AppConfig.frames[73].width / 3;
                    // columnInRow counts columns from 1. After columnCount cells, x returns to rowStartX
                    // and y moves down one cell height.
                    if (columnInRow == columnCount) {
                        columnInRow = 1;
                        x = rowStartX;
                        y += AppConfig.frames[73].height;
                    } else {
                        ++columnInRow;
                    }
                }
                AppConfig.fontImage.setFrame(0);
                // Draws the menu text for entry gridCell + 1 in the band of captionLines text rows
                // above the bottom bar.
                AppConfig.drawWrappedText(g, AppConfig.menuItems[gridCell + 1], 0, screenHeight - 40 - captionLines * cellSize, screenWidth, cellSize * captionLines, 0, 33);
            }
        }
        AppConfig.drawSoftKeys(g);
    }


    /**
     * Computes a bordered box for the current state and screen kind, then paints four corners and
     * tiles the edges pixel by pixel. This fills the edges whatever the edge image widths are.
     */
    private static void drawPlayfieldFrame(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int rows = itemCount;
        if (AppConfig.currentState == 45 && AppConfig.menuTimer > 0) {
            rows = lastPageSize;
        }
        // Places the content top below the strip with height headerHeight and the cursor sprite's height,
        // plus half of the space that frame 76's half height leaves in a 40-pixel band. headerHeight is set
        // only in step 15, so that step must run before this method.
        int contentTop = 1 + AppConfig.headerHeight + 2 + (AppConfig.cursorSprite.getHeight() + 1) + 40 - (40 - AppConfig.frames[76].height / 2) / 2;
        if (AppConfig.gameScreen != null) {
            contentTop = AppConfig.bottomMargin;
        }
        if (AppConfig.menuItems[0] != 20) {
            contentTop += AppConfig.contentHeight;
        }
        // cellSize + (40 - cellSize) is always 40, so rows are 40 pixels apart and the last gap is
        // removed. Example: 3 rows with cellSize 30 gives 120 - 10 = 110, plus two top-edge
        // heights.
        int frameHeight = rows * (cellSize + (40 - cellSize)) - (40 - cellSize) + 2 * AppConfig.frames[60].height;
        int top;
        if (AppConfig.menuItems[0] != 20) {
            if (AppConfig.gameScreen != null) {
                top = contentTop + (screenHeight - 40 - 2 * AppConfig.frames[60].height + 2 * AppConfig.frames[60].height - AppConfig.contentHeight - AppConfig.bottomMargin - frameHeight) / 2;
            } else {
                top = contentTop + (screenHeight
                        - (1 + AppConfig.headerHeight + 2 + (AppConfig.cursorSprite.getHeight() + 1) + 40 - (40 - AppConfig.frames[76].height / 2) / 2 + AppConfig.frames[60].height)
                        - 40 - AppConfig.frames[60].height - AppConfig.contentHeight + 2 * AppConfig.frames[60].height - frameHeight) / 2;
            }
        } else {
            top = contentTop + (screenHeight
                    - (1 + AppConfig.headerHeight + 2 + (AppConfig.cursorSprite.getHeight() + 1) + 40 - (40 - AppConfig.frames[76].height / 2) / 2 + AppConfig.frames[60].height) - 40
                    - AppConfig.frames[60].height + 2 * AppConfig.frames[60].height - frameHeight) / 2;
        }
        int bottom = top + frameHeight;
        int x1 = 1;
        int x2 = screenWidth - 1;
        // State 45 shrinks the frame around its centre. A timer magnitude from 3 to 6 closes it
        // vertically by (6 - |t|) / 4 of half the height. A magnitude of 2 or less collapses it
        // vertically and narrows it by (2 - |t|) / 2 of half the width.
        if (AppConfig.currentState == 45) {
            // opening/closing animation of the frame
            int horizTravel = x2 - 1;
            int verticalMid = top + frameHeight / 2;
            if (Math.abs(AppConfig.menuTimer) > 2) {
                // Example: |menuTimer| 6 leaves the height unchanged; at 4, top and bottom each
                // move in by half of half the height.
                top += frameHeight / 2 * (6 - Math.abs(AppConfig.menuTimer)) / 4;
                bottom -= frameHeight / 2 * (6 - Math.abs(AppConfig.menuTimer)) / 4;
            } else {
                x1 = 1 + horizTravel / 2 * (2 - Math.abs(AppConfig.menuTimer)) / 2;
                x2 -= horizTravel / 2 * (2 - Math.abs(AppConfig.menuTimer)) / 2;
                top += frameHeight / 2;
                bottom -= frameHeight / 2;
            }
            // Clamps keep at least two edge tiles across and two tiles high around the centre, so
            // corners never cross.
            if (x1 > screenWidth / 2 - AppConfig.frames[61].width) {
                x1 = screenWidth / 2 - AppConfig.frames[61].width;
                x2 = screenWidth / 2 + AppConfig.frames[61].width;
            }
            if (top > verticalMid - AppConfig.frames[60].height) {
                top = verticalMid - AppConfig.frames[60].height;
                bottom = verticalMid + AppConfig.frames[60].height;
            }
        } else if (AppConfig.getScreenKind(currentScreen) == 3) {
            int height = rows * AppConfig.frames[73].height;
            if (itemCount < totalRows) {
                top = itemHeight + 40 + (screenHeight - 40 - 2 * AppConfig.frames[60].height - (itemHeight + 40) - captionLines * (cellSize + lineSpacing) - rows * AppConfig.frames[73].height) / 2;
            } else {
                // As in drawTrophyGrid, the overflow case puts the frame 20 pixels higher than the
                // centred case.
                top = itemHeight + 40 - 40 + (screenHeight - 40 - 2 * AppConfig.frames[60].height - (itemHeight + 40) - captionLines * (cellSize + lineSpacing) + 40 - rows * AppConfig.frames[73].height) / 2;
            }
            bottom = top + height + 2 * AppConfig.frames[60].height;
            x1 = 0;
            x2 = screenWidth;
        } else if (AppConfig.getScreenKind(currentScreen) == 6) {
            top = screenHeight / 3 + 25 - cellSize / 2 - cellSize - AppConfig.frames[60].height;
            // Kind 6 is two cell heights taller, and raised by the same amount, when a stored key
            // exists.
            int height = cellSize / 2 + 80 + (cellSize << 1) - 25;
            if (!AppConfig.hideSubtitle) {
                height += 2 * cellSize;
                top -= 2 * cellSize;
            }
            bottom = top + height + 2 * AppConfig.frames[60].height;
            x1 = 0;
            x2 = screenWidth;
        } else if (AppConfig.getScreenKind(currentScreen) == 7) {
            // Kind 7 makes room for the logo sprite plus one and a half cells. It trims two thirds
            // of a top-edge height and moves the frame down by half of headerHeight.
            int height = cellSize / 2 + cellSize + AppConfig.digitSprite.getHeight() + (AppConfig.frames[60].height << 1) - (AppConfig.frames[60].height / 3 << 1);
            top = screenHeight / 2 - cellSize / 2 - cellSize - AppConfig.frames[60].height + AppConfig.headerHeight / 2 + AppConfig.frames[60].height / 3;
            bottom = top + height + 2 * AppConfig.frames[60].height;
            x1 = 0;
            x2 = screenWidth;
        } else if (AppConfig.getScreenKind(currentScreen) == 5) {
            // Kind 5 fits textRowsShown text rows. As with the grid, the maxRows >= textRowCount case
            // moves the frame up by 20 pixels.
            int height = textRowsShown * (fontHeight + lineSpacing);
            if (maxRows < textRowCount) {
                top = 1 + AppConfig.headerHeight + 2 + (AppConfig.cursorSprite.getHeight() + 1) + AppConfig.frames[60].height + 40 - AppConfig.frames[60].height + (screenHeight
                        - (1 + AppConfig.headerHeight + 2 + (AppConfig.cursorSprite.getHeight() + 1) + AppConfig.frames[60].height + 40) - 40 - AppConfig.frames[60].height - height) / 2;
            } else {
                top = 1 + AppConfig.headerHeight + 2 + (AppConfig.cursorSprite.getHeight() + 1) + AppConfig.frames[60].height + 40 - 40 - AppConfig.frames[60].height + (screenHeight
                        - (1 + AppConfig.headerHeight + 2 + (AppConfig.cursorSprite.getHeight() + 1) + AppConfig.frames[60].height + 40) - 40 - AppConfig.frames[60].height + 40 - height)
                        / 2;
            }
            bottom = top + height + 2 * AppConfig.frames[60].height;
            x1 = 0;
            x2 = screenWidth;
        } else if (AppConfig.getScreenKind(currentScreen) == 8) {
            // Kind 8 fills everything from itemHeight + 40 down to the bottom bar, less one cell and
            // half the bar margin.
            int height = screenHeight - 40 - 2 * AppConfig.frames[60].height - itemHeight - cellSize - (40 - cellSize) / 2;
            top = itemHeight + 40;
            bottom = top + height + 2 * AppConfig.frames[60].height;
            x1 = 0;
            x2 = screenWidth;
        }
        // Anchors 20, 24, 36 and 40 are the MIDP TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT
        // combinations. They pin each corner image to the box edges.
        AppConfig.frames[62].paint(g, x1, top, 20);
        AppConfig.frames[63].paint(g, x2, top, 24);
        AppConfig.frames[64].paint(g, x1, bottom, 36);
        AppConfig.frames[65].paint(g, x2, bottom, 40);
        // Frame 60 tiles the top and bottom edges and frame 61 tiles the sides. Both loops stop
        // one tile short of each corner, or tileOverlap pixels later.
        for (int x3 = x1 + AppConfig.frames[61].width; x3 < x2 - AppConfig.frames[61].width + tileOverlap; ++x3) {
            AppConfig.frames[60].paint(g, x3, top, 20);
            AppConfig.frames[60].paint(g, x3, bottom, 36);
        }
        for (int y3 = top + AppConfig.frames[60].height; y3 < bottom - AppConfig.frames[60].height + tileOverlap; ++y3) {
            AppConfig.frames[61].paint(g, x1, y3, 20);
            AppConfig.frames[61].paint(g, x2, y3, 24);
        }
    }


    /**
     * Draws a panel two frame-46 heights tall centred on y + cellSize / 2. It spans the full inner
     * width unless leftPanel or rightPanel picks a half that ends 20 pixels from the centre.
     */
    private static void drawPanel(Graphics g, int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int y0 = y + cellSize / 2 - AppConfig.frames[46].height;
        int y2 = y0 + (AppConfig.frames[46].height << 1) - tileOverlap;
        // The written -w / 2 truncates toward zero, so the inset equals w - w / 2. For an odd
        // width of 11 that is 11 - 5 = 6 pixels.
        int x1 = 1 + AppConfig.frames[61].width + -AppConfig.frames[61].width / 2;
        int x2 = screenWidth - 1 - AppConfig.frames[61].width - -AppConfig.frames[61].width / 2;
        if (AppConfig.leftPanel) {
            x1 = 0;
            x2 = screenWidth / 2 - 20;
        }
        if (AppConfig.rightPanel) {
            x1 = screenWidth / 2 + 20;
            x2 = screenWidth;
        }
        AppConfig.frames[48].paint(g, x1, y0, 20);
        AppConfig.frames[49].paint(g, x2, y0, 24);
        AppConfig.frames[50].paint(g, x1, y2, 36);
        AppConfig.frames[51].paint(g, x2, y2, 40);
        int x3 = x1 + AppConfig.frames[44].width;
        while (x3 < x2 - AppConfig.frames[44].width + tileOverlap) {
            AppConfig.frames[46].paint(g, x3, y0, 20);
            AppConfig.frames[47].paint(g, x3, y2, 36);
            ++x3;
        }
        int y3 = y0 + AppConfig.frames[46].height;
        while (y3 < y2 - AppConfig.frames[46].height + tileOverlap) {
            // Side pieces move outward by tileOverlap, matching the one-pixel overhang of the tiling
            // loops.
            AppConfig.frames[44].paint(g, x1 - tileOverlap, y3, 20);
            AppConfig.frames[45].paint(g, x2 + tileOverlap, y3, 24);
            ++y3;
        }
    }


    /**
     * Same geometry as drawPanel, drawn with frames 52 to 59, so either method can be swapped in
     * for the blinking highlight.
     */
    private static void drawHighlightPanel(Graphics g, int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int y1 = y + cellSize / 2 - AppConfig.frames[46].height;
        int y2 = y1 + (AppConfig.frames[46].height << 1) - tileOverlap;
        int x1 = 1 + AppConfig.frames[61].width + -AppConfig.frames[61].width / 2;
        int x2 = screenWidth - 1 - AppConfig.frames[61].width - -AppConfig.frames[61].width / 2;
        if (AppConfig.leftPanel) {
            x1 = 0;
            x2 = screenWidth / 2 - 20;
        }
        if (AppConfig.rightPanel) {
            x1 = screenWidth / 2 + 20;
            x2 = screenWidth;
        }
        AppConfig.frames[56].paint(g, x1, y1, 20);
        AppConfig.frames[57].paint(g, x2, y1, 24);
        AppConfig.frames[58].paint(g, x1, y2, 36);
        AppConfig.frames[59].paint(g, x2, y2, 40);
        int x3 = x1 + AppConfig.frames[44].width;
        while (x3 < x2 - AppConfig.frames[44].width + tileOverlap) {
            AppConfig.frames[54].paint(g, x3, y1, 20);
            AppConfig.frames[55].paint(g, x3, y2, 36);
            ++x3;
        }
        int y3 = y1 + AppConfig.frames[46].height;
        while (y3 < y2 - AppConfig.frames[46].height + tileOverlap) {
            AppConfig.frames[52].paint(g, x1 - tileOverlap, y3, 20);
            AppConfig.frames[53].paint(g, x2 + tileOverlap, y3, 24);
            ++y3;
        }
    }


    /**
     * Draws up to two soft-key panels in the bottom bar. Entries menuItems.length - 2 and
     * menuItems.length - 1 of the current screen's menuActions row decide the left and right
     * panels.
     */
    private static void drawSoftKeys(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int x1 = AppConfig.frames[44].width;
        int y1 = screenHeight - 40 + (40 - cellSize) / 2;
        AppConfig.fontImage.setFrame(0);
        // blinkCounter drops once per paint. Once it goes below zero, blinking ends and blinkDone
        // is set, so whoever started the blink can act after the last flash.
        if (AppConfig.blinking) {
            if (--AppConfig.blinkCounter < 0) {
                AppConfig.blinking = false;
            }
            if (!AppConfig.blinking) {
                AppConfig.blinkDone = true;
            }
        }
        if (AppConfig.menuActions[currentScreen][AppConfig.menuItems.length - 2] != 0) {
            AppConfig.leftPanel = true;
            // The highlight shows only on even counter values and only on the side matching
            // pendingDir, with 1 for left and 0 for right, so that side flashes on alternate
            // paints.
            if (AppConfig.blinking && AppConfig.blinkCounter % 2 == 0 && AppConfig.pendingDir == 1) {
                AppConfig.drawHighlightPanel(g, y1);
            } else {
                AppConfig.drawPanel(g, y1);
            }
            AppConfig.leftPanel = false;
            SoundPlayer.iconSprite.setFrame(0);
            // The sprite frame is a third of image 16's height, so subtracting a sixth centres it
            // on the cell middle. The text then starts one frame width (an eighth of the image)
            // plus 3 pixels to the right.
            SoundPlayer.iconSprite.setPosition(x1, y1 + cellSize / 2 - AppConfig.getFrameImage(16).getHeight() / 6);
            SoundPlayer.iconSprite.paint(g);
            AppConfig.drawText(g, AppConfig.getTextString(155), x1 + AppConfig.getFrameImage(16).getWidth() / 8 + 3, y1, 4);
        }
        if (AppConfig.menuActions[currentScreen][AppConfig.menuItems.length - 1] != 0) {
            // The right panel starts 20 pixels past the centre, matching the half-width span
            // drawPanel uses when rightPanel is set.
            int x2 = screenWidth / 2 + 20 + AppConfig.frames[44].width;
            AppConfig.rightPanel = true;
            if (AppConfig.blinking && AppConfig.blinkCounter % 2 == 0 && AppConfig.pendingDir == 0) {
                AppConfig.drawHighlightPanel(g, y1);
            } else {
                AppConfig.drawPanel(g, y1);
            }
            AppConfig.rightPanel = false;
            SoundPlayer.iconSprite.setFrame(1);
            SoundPlayer.iconSprite.setPosition(x2, y1 + cellSize / 2 - AppConfig.getFrameImage(16).getHeight() / 6);
            SoundPlayer.iconSprite.paint(g);
            AppConfig.drawText(g, AppConfig.getTextString(67), x2 + AppConfig.getFrameImage(16).getWidth() / 8 + 3, y1, 4);
        }
    }


    /**
     * Frees the grid images and sprites and the sync CRC table. drawTrophyGrid then skips the cell
     * loop, because it requires both sprites to be non-null.
     */
    static void releaseSprites() {
        AppConfig.releaseImage(71);
        AppConfig.releaseImage(66);
        AppConfig.releaseImage(68);
        AppConfig.releaseImage(74);
        AppConfig.releaseImage(73);
        AppConfig.trophySprite = null;
        AppConfig.dotCursorSprite = null;
        AppConfig.fontImage.releaseFrame(2);
        RemoteSync.crcTable = null;
        System.gc();
    }


    /*
     * Performs one step of the staged start-up loading; returns true once all steps are done.
     */
    private static boolean runLoadStep() {
        // loadStage stops at 19, so every call after the last step returns true again without
        // reloading anything.
        if (loadStage < 19) {
            ++loadStage;
        }
        switch (loadStage) {
            case 1: {
                loadingStarted = true;
                for (int i = 0; i < 12; ++i) {
                    playerSoundIds[i] = -1;
                }
                try {
                    // A missing property makes trim throw; the catch then leaves hasInfoUrl false.
                    infoUrl = midlet.getAppProperty("MIDlet-Info-URL").trim();
                    if (infoUrl.length() > 0) {
                        hasInfoUrl = true;
                    }
                }
                catch (Exception e) {
                    hasInfoUrl = false;
                }
                break;
            }
            case 2: {
                // Rows 5 and 6 become 30% and 60% of row 2, rounded down; for example 50 gives 15
                // and 30. The loop runs over the length of row 1, so rows 2, 5 and 6 must be at
                // least that long.
                for (int i = 0; i < animTable[1].length; ++i) {
                    animTable[5][i] = 30 * animTable[2][i] / 100;
                    animTable[6][i] = 60 * animTable[2][i] / 100;
                }
                midlet.getAppProperty(firstProbeKey);
                if (midlet.getAppProperty(vendorKey) != null) {
                    vendor = midlet.getAppProperty(vendorKey);
                }
                appVersion = midlet.getAppProperty("MIDlet-Version").trim();
                DataInputStream stream = null;
                ByteArrayInputStream saved = AppConfig.loadSaveData();
                try {
                    // Fields are read in a fixed order: three UTF strings, six ints, the whole
                    // trophies array, a boolean, three bytes and an int. The writer must use
                    // the same order. A failure partway leaves earlier fields filled and later
                    // ones unchanged.
                    if (saved != null && saved.available() != 0) {
                        stream = new DataInputStream(saved);
                        RemoteSync.userId = stream.readUTF();
                        RemoteSync.newName = stream.readUTF();
                        RemoteSync.userName = stream.readUTF();
                        counters[0] = stream.readInt();
                        counters[1] = stream.readInt();
                        counters[2] = stream.readInt();
                        counters[3] = stream.readInt();
                        counters[4] = stream.readInt();
                        counters[5] = stream.readInt();
                        stream.read(trophies);
                        hasNewName = stream.readBoolean();
                        soundMode = stream.readByte();
                        // The flags carry the saved mode to step 16, which rebuilds soundMode
                        // from them.
                        applySoundMode();
                        // The byte is read only to keep the stream in step; rawFlag always ends as
                        // 0.
                        rawFlag = stream.readByte();
                        rawFlag = 0;
                        inputMode = stream.readByte();
                        languageIndex = stream.readInt();
                    }
                }
                catch (Exception e) {
                    // unreadable saved data is ignored
                }
                finally {
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                    }
                    catch (Throwable e) {}
                }
                RemoteSync.load();
                RemoteSync.scoreUrl = midlet.getAppProperty(scoreUrlKey);
                if (midlet.getAppProperty(splashKey) != null
                        && midlet.getAppProperty(splashKey).compareTo("true") == 0) {
                    anniversarySplash = true;
                }
                if (midlet.getAppProperty("PAC-MAN_Debug") != null) {
                    debugMode = true;
                }
                // todaySeconds briefly holds milliseconds, and the division by 1000 below turns it
                // into seconds.
                todaySeconds = System.currentTimeMillis();
                startDate = new Date(todaySeconds);
                startCalendar = Calendar.getInstance();
                startCalendar.setTime(startDate);
                startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                startCalendar.set(Calendar.MINUTE, 0);
                startCalendar.set(Calendar.SECOND, 1);
                startDate = startCalendar.getTime();
                todaySeconds = startDate.getTime() / 1000L;
                // An empty stored id is treated as absent, and an empty or null key sets
                // hideSubtitle.
                if (RemoteSync.userId != null && RemoteSync.userId.equals("")) {
                    RemoteSync.userId = null;
                }
                if (RemoteSync.userName == null) {
                    hideSubtitle = true;
                }
                if (RemoteSync.userName != null && RemoteSync.userName.equals("")) {
                    hideSubtitle = true;
                }
                modeIndex = -1;
                platformMidlet = midlet;
                overrideValue = midlet.getAppProperty(infoKey);
                midlet.getAppProperty(flagKey);
                gameOver = overrideValue != null;
                if (midlet.getAppProperty(timeoutKey) != null) {
                    // The property gives seconds and is stored in milliseconds. A non-numeric
                    // value makes parseInt throw out of this step.
                    timeoutMillis = Integer.parseInt(midlet.getAppProperty(timeoutKey)) * 1000;
                }
                AppConfig.initLayout(screenWidth, screenHeight);
                // A one-pixel tiling overlap is used only when the platform string contains the
                // matched vendor name.
                if (System.getProperty("microedition.platform").indexOf("Nokia") >= 0) {
                    tileOverlap = 1;
                }
                break;
            }
            case 3: {
                AppConfig.loadImage(75);
                AppConfig.loadImage(76);
                // Frames are half the image in each direction, so each sprite has a 2 x 2 grid of
                // frames.
                arrowSprite = new Sprite(AppConfig.getFrameImage(75), AppConfig.frames[75].width / 2, AppConfig.frames[75].height / 2);
                verticalArrowSprite = new Sprite(AppConfig.getFrameImage(76), AppConfig.frames[76].width / 2, AppConfig.frames[76].height / 2);
                // The in-game sound icon holds two frames side by side, on then off. It sits in
                // the bottom left corner, as the pause icon sits in the bottom right one.
                AppConfig.loadImage(77);
                soundIcon = new Sprite(AppConfig.getFrameImage(77), AppConfig.frames[77].width / 2, AppConfig.frames[77].height);
                soundIconX = (40 - soundIcon.getWidth()) / 2;
                soundIconY = screenHeight - 40 + (40 - soundIcon.getWidth()) / 2;
                break;
            }
            case 4: {
                AppConfig.loadImage(2);
                // The logo strip holds 14 frames across at full height, and the cursor strip holds
                // 3.
                digitSprite = new Sprite(AppConfig.getFrameImage(2), AppConfig.getFrameImage(2).getWidth() / 14, AppConfig.getFrameImage(2).getHeight());
                AppConfig.loadImage(13);
                cursorSprite = new Sprite(AppConfig.getFrameImage(13), AppConfig.frames[13].width / 3, AppConfig.frames[13].height);
                break;
            }
            case 5: {
                AppConfig.loadImage(52);
                AppConfig.loadImage(53);
                AppConfig.loadImage(54);
                AppConfig.loadImage(55);
                break;
            }
            case 6: {
                AppConfig.loadImage(56);
                AppConfig.loadImage(57);
                AppConfig.loadImage(58);
                AppConfig.loadImage(59);
                break;
            }
            case 7: {
                AppConfig.loadImage(44);
                AppConfig.loadImage(45);
                break;
            }
            case 8: {
                AppConfig.loadImage(46);
                AppConfig.loadImage(47);
                break;
            }
            case 9: {
                AppConfig.loadImage(48);
                AppConfig.loadImage(49);
                break;
            }
            case 10: {
                AppConfig.loadImage(50);
                AppConfig.loadImage(51);
                break;
            }
            case 11: {
                AppConfig.loadImage(60);
                AppConfig.loadImage(61);
                AppConfig.loadImage(64);
                break;
            }
            case 12: {
                AppConfig.loadImage(62);
                AppConfig.loadImage(65);
                AppConfig.loadImage(63);
                break;
            }
            case 13: {
                AppConfig.loadImage(16);
                // The soft-key sprite is an 8 x 3 grid; drawSoftKeys uses frames 0 and 1 and derives
                // its offsets from these divisions.
                SoundPlayer.iconSprite = new Sprite(AppConfig.getFrameImage(16), AppConfig.getFrameImage(16).getWidth() / 8, AppConfig.getFrameImage(16).getHeight() / 3);
                break;
            }
            case 14: {
                AppConfig.loadImage(72);
                break;
            }
            case 15: {
                AppConfig.loadImage(66);
                // headerHeight and markerWidth come from frame 66. The frame and content-top formulas read
                // headerHeight, so drawing must wait for this step.
                markerWidth = AppConfig.frames[66].width;
                headerHeight = AppConfig.frames[66].height;
                AppConfig.loadImage(68);
                break;
            }
            case 16: {
                AppConfig.setupLevel();
                break;
            }
            case 17: {
                try {
                    // Loading failure is ignored and leaves background null.
                    splashImage = Image.createImage("/img_presented_by.png");
                }
                catch (Exception e) {
                    // the image is optional
                }
                AppConfig.loadImage(69);
                break;
            }
            case 18: {
                AppConfig.preparePlayer(0x8000);
                AppConfig.preparePlayer(40961);
                break;
            }
            case 19: {
                // The final step returns before updateFrameTime, unlike every earlier step.
                return true;
            }
            default: {
                break;
            }
        }
        AppConfig.updateFrameTime();
        return false;
    }


    /**
     * Resetting loadStage to 0 makes the next runLoadStep call begin again at step 1; nextStage
     * records where to go afterwards.
     */
    private static void setStage(int stage) {
        AppConfig.loadStage = 0;
        AppConfig.nextStage = stage;
    }


    private static void setNextState(int state) {
        AppConfig.nextState = state;
    }

	/*
	 * Loads and lays out the game's resources and moves the game between numbered states. A caller
	 * stores the wanted state in nextState and applyPendingState acts on it only when it differs from
	 * currentState, then records it as current. Everything is static, so the loaded tables, the sound
	 * player and the layout values are shared by every caller. State 5 loads all resources; 30, 40,
	 * 50, 60 and 70 create, update or drop the SoundPlayer and set the stage.
	 */


	/**
	 * Does nothing unless nextState differs from currentState.
	 */
	private static void applyPendingState() {
		if (currentState == nextState) {
			return;
		}

		switch (nextState) {
			case 5:
				loadCharset();
				// Each outer dimension of 2 holds one entry per loaded font, 0 and 1.
				fontGlyphTables = new byte[2][5][];
				fontSourceTables = new byte[2][3][];
				fontHeaders = new int[2][4];
				fontGlyphParts = new short[2][];
				fontImages = new ImageSequence[2];
				currentFont = -1;
				loadFont(0);
				lineSpacing = -4;
				// Takes fontHeight as it stands right after loadFont(0); itemHeight takes it
				// after loadFont(1), so the order of these lines decides both values.
				cellSize = fontHeight;
				loadFont(1);
				itemHeight = fontHeight;
				selectFont(0, 1);
				loadCharset();
				texts = new byte[169][];
				for (int i = 0; i <= 0; ++i) {
					loadedPackInfo[0] = -1;
				}

				expandedTexts = new byte[13][];
				textBlocks = new byte[13][];
				packedTextIds = new short[13];
				packedTextCount = 0;

				for (int i = 0; i < 13; ++i) {
					packedTextIds[i] = -1;
				}

				textFragments = new byte[23][];

				try {
					// entry count, table size, then id and text for each entry
					DataInputStream stream = openResource("I");
					// readByte is signed, so counts or ids above 127 would read as negative.
					int count = stream.readByte();
					// The table holds the highest id plus one slots, so ids index it directly and
					// unused ids stay null.
					stringTable = new byte[stream.readByte() + 1][];
					stringIds = new int[count];

					for (int i = 0; i < count; ++i) {
						stringIds[i] = stream.readByte();
						stringTable[stringIds[i]] = encodeText(readString(stream));
					}

					stream.close();
				} catch (Exception ignored) {
				}

				SpriteRenderer.trigTable = loadSinTable();
				openArchive("imgs", imageArchiveIndex);
				loadImage(70);
				loadImage(15);
				// Frames are square, one eighth of the image width on each side: a width of 256
				// gives 32 by 32.
				playerSprite = new Sprite(getFrameImage(15), frames[15].width / 8, frames[15].width / 8);
				loadImage(18);
				loadImage(67);
				setStage(17);
				break;
			case 30:
				if (gameScreen != null) {
					SoundPlayer.releaseResources();
					gameScreen = null;
				}

				setStage(7);
				break;
			case 40:
				if (gameScreen != null) {
					SoundPlayer.pauseRequested = false;
				}
				break;
			case 50:
				setStage(29);
				gameScreen = new SoundPlayer();
				SoundPlayer.highlightsOn = modeFlag;
				SoundPlayer.altPalette = modeExtraFlag;
				SoundPlayer.startAngle = modeValue;
				SoundPlayer.durationMinutes = modeStep;
				SoundPlayer.stageIndex = modeIndex;
				SoundPlayer.seedValues = modeThresholds;
				break;
			case 60:
				if (gameScreen != null) {
					SoundPlayer.lastUpdateTime = System.currentTimeMillis();
				}
				break;
			case 70:
				// returnToTitle sets nextState to 30, so currentState becomes 30 without running
				// the state 30 branch.
				returnToTitle();
				if (gameScreen != null) {
					SoundPlayer.releaseResources();
					gameScreen = null;
				}
				break;
			default:
				break;
		}
		currentState = nextState;
	}


	private static void initLayout(int screenWidth, int screenHeight) {
		layoutWidth = screenWidth;
		layoutHeight = screenHeight;
		frameLimit = 120;
		speed = 5;
		exitCode = 30;
		sheetTileSize = 22;
		baseWidth = 800;
		mapHeight = 480;
		// With a layoutHeight of 640 this is (480 - 640) / 2 = -80, and offsetTop below becomes 20
		// + 80 = 100.
		verticalOffset = (480 - layoutHeight) / 2;
		viewWidth = baseWidth;
		margin = 20;
		leftBound = 319;
		rightBound = 330;
		topBound = 257;
		bottomBound = 388;
		padding = 11;
		quarterWidth = AppConfig.screenWidth >> 2;
		// Uses the static AppConfig.screenWidth, not the parameter: for 360 it is 3 * 90 - 22 = 248.
		gridWidth = 3 * (AppConfig.screenWidth >> 2) - (padding << 1);
		offsetTop = 20 - verticalOffset;
		maxDelay = 1408;
		hudY = 20;
		hudHeight = 65;
		ghostRadius = 17;
		powerTime = 63;
		fruitX = 14;
		fruitY = 58;
		// Gives 17 and, below, 62, derived from hudY and hudHeight.
		scoreX = hudY - 3;
		scoreY = hudHeight - 3;
		lifeX = 7;
		lifeY = AppConfig.screenHeight - 20;
		spacing = 11;
	}

	
	/**
	 * Unlike returnToTitle, applies state 30 at once. Since gameScreen is already null by then,
	 * the state 30 branch skips SoundPlayer.releaseResources.
	 */
	public static void restartLevel() {
		if (gameScreen != null) {
			gameScreen = null;
		}
		silenceChannels();
		saveSettings();
		nextState = 30;
		applyPendingState();
	}


	/**
	 * Only requests state 30; nothing changes until the next applyPendingState call.
	 */
	private static void returnToTitle() {
		if (gameScreen != null) {
			gameScreen = null;
		}
		nextState = 30;
	}
}
