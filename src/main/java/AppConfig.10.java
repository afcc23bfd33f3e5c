/*
 * Loads and lays out the game's resources and moves the game between numbered states. A caller
 * stores the wanted state in nextState and applyPendingState acts on it only when it differs from
 * currentState, then records it as current. Everything is static, so the loaded tables, the sound
 * player and the layout values are shared by every caller. State 5 loads all resources; 30, 40,
 * 50, 60 and 70 create, update or drop the SoundPlayer and set the stage.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

public final class AppConfig extends Canvas implements Runnable, PlayerListener {

	private static String message;
	private static int tickCount;
	private static int[] workBuffer;
	private static int[] backBuffer;
	private static int bonusLevel;
	private static ImageSequence currentSequence;
	private static int sequenceIndex;
	/**
	 * Starts at -1, meaning no track is loaded; state 5 resets it to -1 before loading.
	 */
	private static int loadedTrack = -1;
	private static byte[][][] trackData;
	private static byte[][][] trackHeaders;
	private static int[][] trackParams;
	private static short[][] trackNotes;
	private static ImageSequence[] trackSequences;
	/**
	 * Passed to initArchive in state 5; its 23 entries match the 23 slots of soundData.
	 */
	private static int[] mediaIds = {0, 1, 15, 16, 17, 21, 26, 32, 34, 44, 52, 63, 66, 69, 70, 71, 72, 73, 74, 75, 78,
			99, 100};
	private static int[] trackIds = {0, 6};
	private static int[] stepOffsets = {0, 13, 26};
	private static int[] toggleValues = {0, 1};
	private static byte[][] charData;
	private static byte[][] charCache;
	private static short[] charIds;
	private static byte[][] soundData;
	private static int charCount = 0;
	private static byte[][] glyphCache;
	private static short[] glyphIds = new short[3];
	private static int scrollOffset;
	private static byte[][] stringTable;
	private static int[] stringIds;
	private static int[] flagTable = {32768, -1, -1, -1, -1, -1, -1, 40961, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	public static int width = 360;
	public static int height = 640;
	private static PACMANCE midlet;
	private static int currentState;
	public static ImageSequence[] frames;
	static int[] frameLengths;
	private static int[] scratchValues;
	private static Sprite sprite;
	private static int itemHeight;
	private static int itemWidth;
	private static int nextState;
	private static SoundPlayer soundPlayer;
	private static boolean gameStarted;
	private static boolean levelFinished;
	private static short startAngle;
	private static byte language;
	private static int highScore;
	private static int[] highScores;
	private static int baseWidth;
	private static int verticalOffset;
	static int cellSize, mapHeight, viewWidth, frameLimit, layoutWidth, layoutHeight, margin, leftBound, rightBound,
			topBound,
			bottomBound, padding, quarterWidth, gridWidth, offsetTop, maxDelay, hudY, hudHeight, ghostRadius,
			powerTime, fruitX, fruitY, scoreX, scoreY, lifeX, lifeY, spacing, speed, exitCode;
	public static int gameMode;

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
				// Each outer dimension of 2 holds one entry per loaded track, 0 and 1.
				trackData = new byte[2][5][];
				trackHeaders = new byte[2][3][];
				trackParams = new int[2][4];
				trackNotes = new short[2][];
				trackSequences = new ImageSequence[2];
				loadedTrack = -1;
				loadTrack(0);
				scrollOffset = -4;
				// Takes bonusLevel as it stands right after loadTrack(0); itemHeight takes it
				// after loadTrack(1), so the order of these lines decides both values.
				itemWidth = bonusLevel;
				loadTrack(1);
				itemHeight = bonusLevel;
				selectTrack(0, 1);
				loadCharset();
				glyphCache = new byte[169][];
				for (int i = 0; i <= 0; ++i) {
					glyphIds[0] = -1;
				}

				charCache = new byte[13][];
				charData = new byte[13][];
				charIds = new short[13];
				charCount = 0;

				for (int i = 0; i < 13; ++i) {
					charIds[i] = -1;
				}

				soundData = new byte[23][];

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

				SpriteRenderer.sineTable = loadSinTable();
				initArchive("imgs", mediaIds);
				ensureImage(70);
				ensureImage(15);
				// Frames are square, one eighth of the image width on each side: a width of 256
				// gives 32 by 32.
				sprite = new Sprite(getFrameImage(15), frames[15].width / 8, frames[15].width / 8);
				ensureImage(18);
				ensureImage(67);
				setStage(17);
				break;
			case 30:
				if (soundPlayer != null) {
					SoundPlayer.release();
					soundPlayer = null;
				}

				setStage(7);
				break;
			case 40:
				if (soundPlayer != null) {
					SoundPlayer.paused = false;
				}
				break;
			case 50:
				setStage(29);
				soundPlayer = new SoundPlayer();
				SoundPlayer.started = gameStarted;
				SoundPlayer.levelFinished = levelFinished;
				SoundPlayer.startAngle = startAngle;
				SoundPlayer.language = language;
				SoundPlayer.highScore = highScore;
				SoundPlayer.highScores = highScores;
				break;
			case 60:
				if (soundPlayer != null) {
					SoundPlayer.lastUpdateTime = System.currentTimeMillis();
				}
				break;
			case 70:
				// returnToTitle sets nextState to 30, so currentState becomes 30 without running
				// the state 30 branch.
				returnToTitle();
				if (soundPlayer != null) {
					SoundPlayer.release();
					soundPlayer = null;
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
		cellSize = 22;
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
		quarterWidth = width >> 2;
		// Uses the static width, not screenWidth: for 360 it is 3 * 90 - 22 = 248.
		gridWidth = 3 * (width >> 2) - (padding << 1);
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
		lifeY = height - 20;
		spacing = 11;
	}
	
	/**
	 * Unlike returnToTitle, applies state 30 at once. Since soundPlayer is already null by then,
	 * the state 30 branch skips SoundPlayer.release.
	 */
	public static void restartLevel() {
		if (soundPlayer != null) {
			soundPlayer = null;
		}
		silenceChannels();
		saveGame();
		nextState = 30;
		applyPendingState();
	}

	/**
	 * Only requests state 30; nothing changes until the next applyPendingState call.
	 */
	private static void returnToTitle() {
		if (soundPlayer != null) {
			soundPlayer = null;
		}
		nextState = 30;
	}
}
