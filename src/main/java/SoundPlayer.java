/*
 * Runs one play session of a two-sided maze game. A staged loader builds the sprites, pixel
 * buffers, the MazeGame session and the scrolling board. update advances the simulation in fixed
 * sub-steps and counts play time. paint draws each frame and also steps the intro countdown, time
 * banners, warp slides, the death and exit sequences and the return to the menu. Nearly all state
 * is static and shared by update, paint and readInput, so processState must have returned true
 * before either update or paint runs, because both use session, board and the sprites without
 * null checks. releaseResources tears everything down, and restartLevel rebuilds the session in
 * place.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SoundPlayer
{
	/**
	 * Set by the constructor and restartLevel. paint's intro branch starts track 40961 once while
	 * this is true and then clears it; after that, update may run its one-time music switch.
	 */
	private static boolean needsInit = true;
	/**
	 * update only looks at switching the background track while this is true; paint turns it on
	 * at the same moment it starts the intro track.
	 */
	private static boolean introMusicStarted = true;
	/**
	 * Latched true by update the first time track 40961 is found not playing after the intro, so
	 * the switch to track 32768 happens once per run. The constructor, restartLevel and the intro
	 * start all clear it.
	 */
	static boolean introMusicEnded = false;
	/**
	 * Only index 0 is read in this class: it seeds the MazeGame constructor and the startGame call
	 * on restart.
	 */
	static int[] seedValues = new int[5];
	/**
	 * Milliseconds of counted play time. The countdown and the time-up check both use
	 * (levelDurationMs - elapsedTime) / 1000 as the seconds left.
	 */
	private static long elapsedTime = 0L;
	/**
	 * Wall-clock time of the previous update, used to compute the delta added to elapsedTime. A
	 * warp resets it so that map loading is not charged to the player.
	 */
	static long lastUpdateTime = 0L;
	private static KeyInput inputState = new KeyInput();
	/**
	 * Last direction passed to session.updateFrame. 127 means none, so the next real key press
	 * always differs from it and gets passed on.
	 */
	private static byte lastInput = 0;
	/**
	 * transitionKind seen at the end of the previous paint. Loading sets it to 0, so the first
	 * frame draws the highlight layer even before the game starts.
	 */
	private static int lastState = 0;
	/**
	 * Passed to setDurationMinutes after startGame, both during loading and on restart.
	 */
	static byte durationMinutes = 5;
	/**
	 * 242 plus the seconds left (243 to 252 for 1 to 10 s) while the last-ten-seconds banner is
	 * shown, otherwise 0. The time-up path sets it to 0 so only one banner animates.
	 */
	private static short bannerCode = 0;
	/**
	 * The second whose banner is showing; when it changes, bannerFade restarts from 0 so each new
	 * digit gets its own zoom.
	 */
	private static short bannerValue = 0;
	/**
	 * Counts frames while transitionKind is 253, up to 60, and then moves the session to 254.
	 */
	private static short fadeOutTicks = 0;
	/**
	 * Counts frames while transitionKind is 255; at 60 paint frees everything and returns to the
	 * menu.
	 */
	private static short exitTicks = 0;
	/**
	 * 0 while playing, 1 after the last life is lost, 2 when time runs out. A nonzero value makes
	 * releaseResources store the score and the record flags.
	 */
	static int stateCode = 0;
	static boolean altPalette = false;
	/**
	 * Screen position of the score while it glides to the centre on the exit screen; exitStep runs
	 * from 0 to 120 in steps of 2, i.e. 60 frames.
	 */
	private static int exitX = 0;
	private static int exitY = 0;
	private static int exitStep = 0;
	/**
	 * Heights of the three timer images. paint lifts each timer sprite by half of (height -
	 * tileSize), so a taller image stays centred on a one-tile cell.
	 */
	private static int heightA = 0;
	private static int heightB = 0;
	private static int heightC = 0;
	/**
	 * Dot counts from the previous frame. A difference means a pellet was eaten this frame, which
	 * restarts the blendTicks ramp.
	 */
	private static int lastDotCountA = 0;
	private static int lastDotCountB = 0;
	/**
	 * A ramp from 0 to 24. It restarts at 0 when a dot is eaten, and is held at 24 while no dot
	 * changes or the game is not running.
	 */
	private static int blendTicks = 0;
	/**
	 * Cleared at the start of each frame's ghost pass and set when any ghost is in phase 3; when
	 * set, paint plays sound channel 1.
	 */
	private static boolean sirenOn = false;
	/**
	 * Set when a 3200-point bonus is collected; recordProgress stores it in record slot 8.
	 */
	private static boolean topBonusScored = false;
	/**
	 * Set whenever the turn arrow is drawn; recordProgress stores it in record slot 9.
	 */
	private static boolean turnArrowShown = false;
	/**
	 * Selects the stored high-score counter, record slot 2 + stageIndex, the frames passed to
	 * loadFrames and the stage passed to setupStage. When it is 2, the first two event markers are
	 * skipped.
	 */
	static int stageIndex = 1;
	/**
	 * Destination for SpriteRenderer.buildTexture, sized viewWidth * frameLimit. It is freed when
	 * the countdown ends, so the banner paths reallocate it when it is null.
	 */
	private static int[] scratchPixels;
	/**
	 * ARGB copy of the glyph or banner currently being zoomed; paint replaces it with the image
	 * for the second or banner it needs.
	 */
	private static int[] spritePixels;
	/**
	 * ARGB copy of the second intro glyph, drawn growing while countTick runs.
	 */
	private static int[] altPixels;
	private static short glyphWidthA = 122;
	private static short glyphHeightA = 29;
	private static short bannerWidth = 126;
	private static short bannerHeight = 28;
	private static short glyphWidthB = 108;
	private static short glyphHeightB = 40;
	/**
	 * During the first intro phase, the glyph's extra drop below centre. It starts at half the
	 * layout height and loses one fifteenth each frame.
	 */
	private static int dropOffset = 0;
	/**
	 * Extra height and width added to a zoomed banner or glyph. Each frame removes a fraction of
	 * them, so the image shrinks toward its natural size.
	 */
	private static int sizeGrowY = 0;
	private static int sizeGrowX = 0;
	/**
	 * Intro counter that falls from 75 toward 1, one step per 83 ms, so the first phase lasts
	 * about 74 × 83 = 6142 ms.
	 */
	private static int countdown = 75;
	/**
	 * Second intro phase counter, 0 to 15 in 83 ms steps, started once countdown reaches 1.
	 */
	private static int countTick = 0;
	private static int bannerFade = 0;
	/**
	 * False during the intro countdown. While false, update pins the session clock and does not
	 * count time. paint sets it true once the countdown finishes.
	 */
	private static boolean running = false;
	/**
	 * Wall-clock start of each intro phase. A positive PausedAt value holds the milliseconds
	 * already spent; on the next frame the start is rebuilt as now minus that value and the field
	 * is cleared.
	 */
	static long countdownStart = 0L;
	static long countdownPausedAt = 0L;
	static long secondPausedAt = 0L;
	static long secondStart = 0L;
	/**
	 * Wall-clock time the current pause began; resuming from the pause menu shifts a running
	 * countdownStart by the time since then.
	 */
	static long pauseStartTime = 0L;
	/**
	 * -1 so the first countTick differs and grows the glyph right away.
	 */
	private static int lastCountTick = -1;
	private static int arrowInset = 13;
	static int tileSize = 16;
	/**
	 * Fixed simulated milliseconds per frame (60). It drives the sub-step count, the player
	 * animation timing and the game clock.
	 */
	private static byte frameDelta;
	/**
	 * Highest stack index that the warp shift and the stack drawing touch. The stack arrays hold 8
	 * entries, so this must stay at 7 or below.
	 */
	private int stackLimit;
	private static int baseY;
	private static short popupTimerA = 0;
	private static short popupTimerB = 0;
	/**
	 * Set when a pause is asked for. The next paint with transitionKind below 252 clears input,
	 * calls AppConfig.startGame and sets justResumed.
	 */
	static boolean pauseRequested = false;
	/**
	 * True for one frame after a pause. update then does not add the time gap, and paint skips
	 * the sound icon.
	 */
	static boolean justResumed = false;
	/**
	 * Makes the next paint call loadLevel first, rebuilding layout values and both maps before
	 * drawing.
	 */
	static boolean layoutPending = false;
	/**
	 * Hue that the board shows outside power mode and on the first 100 ms of it.
	 */
	static short startAngle = 200;
	/**
	 * Signed number of 30° steps from startAngle. Below 180 it counts up from 0; otherwise it
	 * counts back from 360, e.g. 200 gives -(160 / 30) = -5.
	 */
	private static int angleSteps = -((short) ((360 - startAngle) / 30));
	/**
	 * Degrees per step for the power-mode hue spin. It starts at 30, falls by 1 every 100 ms of
	 * power, and is 0 once power is older than 3 s.
	 */
	private static short spinDegrees = 30;
	/**
	 * Pixel size of one maze cell. Tile grid positions and event marker positions are multiplied
	 * by it.
	 */
	private static int cellSize = 8;
	private static int leftStackX = 54;
	private static int rightStackX = 170;
	/**
	 * Added to every maze y coordinate so the maze sits below the top area.
	 */
	static int verticalOffset = 0;
	static int verticalReset = 0;
	/**
	 * Fixed-point factor with 10 fractional bits used by scaleToScreen; 1024 leaves values
	 * unchanged.
	 */
	private static int scale = 0;
	/**
	 * Per-kind pixel offsets for tile kinds 1, 2 and 3 in the tile grid pass.
	 */
	private static int offsetXA = 15;
	private static int offsetYA = 46;
	private static int offsetXB = 12;
	private static int offsetYB = 43;
	private static int offsetXC = 9;
	private static int offsetYC = 40;
	/**
	 * Offset applied to the recent-event markers drawn from bonusFrameSprite.
	 */
	private static int arrowOffsetX = offsetXA - 2;
	private static int arrowOffsetY = offsetYA;
	private static int scoreX = 100;
	private static int scoreY = 1;
	private static int centerY = 0;
	private static int highScoreX = 220;
	private static int highScoreY = 1;
	private static int unusedR = 86;
	private static int countdownY = 1;
	/**
	 * Horizontal window for drawing sprites: one tile past each screen edge, so sprites that are
	 * partly visible still get drawn.
	 */
	private static int viewLeft = -tileSize;
	private static int viewRight = 0;
	protected static Sprite iconSprite;
	private static Sprite ghostSprite;
	private static Sprite markerSprite;
	protected static Sprite pauseSprite;
	/**
	 * Chosen by slotStates / 2 while a removed ghost's slot animates after a death.
	 */
	private static Sprite[] timerSprites = new Sprite[3];
	private static Sprite[] directionSprites = new Sprite[3];
	private static byte arrowFrame = 0;
	/**
	 * Ping-pong order 0, 1, 2, 1 for the three arrow images; arrowFrame walks through it.
	 */
	private static byte[] arrowFrames = new byte[] { 0, 1, 2, 1 };
	/**
	 * -1 after clearSlotStates. During a death each removed ghost's value rises by one per frame.
	 * Values 0 to 5 pick timer sprite 0, 1 or 2; at 6 and above nothing is drawn.
	 */
	private static byte[] slotStates = new byte[] { 0, 0, 0, 0 };
	private static ColorScroller board;
	protected static MazeGame session;
	private static Image wallImage;
	private static Image floorImage;
	/**
	 * Eight past screen positions per ghost, with index 7 the newest. -500 marks an empty entry
	 * that is drawn far off screen.
	 */
	private static int[][][] trailPositions = new int[4][8][2];
	/**
	 * True on every third frame; only then does the trail shift and take a new sample.
	 */
	private static boolean shiftTrail = true;
	private static int trailCounter = 0;
	/**
	 * Sprite frame numbers shown in a stack row, newest at index 0. The byte 255 reads back as -1
	 * and means an empty slot. Each warp on that side pushes a copy of the top and raises it, up
	 * to 21.
	 */
	private static byte[] leftStackValues = new byte[] { (byte) 255, (byte) 255, (byte) 255, (byte) 255,
			(byte) 255, (byte) 255, (byte) 255, (byte) 255 };
	private static byte[] rightStackValues = new byte[] { (byte) 255, (byte) 255, (byte) 255, (byte) 255,
			(byte) 255, (byte) 255, (byte) 255, (byte) 255 };
	private static int leftStackPos = leftStackX;
	private static int rightStackPos = rightStackX;
	/**
	 * Warp count per side, capped at 21. It selects the iconSprite frame for that side's depth
	 * marker and glow icon.
	 */
	private static int leftDepth = 0;
	private static int rightDepth = 0;
	/**
	 * Latched the first time either side's depth would pass 21; recordProgress stores it in slot
	 * 11.
	 */
	private static boolean stackMaxed = false;
	/**
	 * Set each frame while that side has no dots or power pellets left; enables the burst and glow
	 * drawing for that side.
	 */
	private static boolean leftSettled = false;
	private static boolean rightSettled = false;
	/**
	 * Cycle 0 to 6 each frame. The left icon shows while its tick is below glowThreshold and the
	 * right icon while its tick is at or above it, so each blinks.
	 */
	private static byte leftGlowTick = 0;
	private static byte rightGlowTick = 0;
	private static byte glowThreshold = 3;
	private static Sprite[] glowSprites = new Sprite[2];
	/**
	 * viewSpan is twice leftBound and is the width over which the maze wraps; the camera math
	 * splits it into cameraLeft and cameraRight.
	 */
	private static int offsetLeft = 0;
	private static int viewSpan = 0;
	private static int offsetRight = 0;
	private static byte[] leftMap = null;
	private static byte[] rightMap = null;
	/**
	 * Map for the side being slid in. It is copied over leftMap or rightMap when the slide
	 * finishes or is cut short, so both maps must be at least as long as it.
	 */
	private static byte[] pendingData = null;
	static boolean highlightsOn = true;
	/**
	 * Power-mode phase: 3 idle, 1 from the start of power, 2 once gameClock is 1000 ms past that
	 * start.
	 */
	private static byte powerPhase = 3;
	private static long powerStart = 0L;
	/**
	 * slideActive marks a slide in progress, slideRight picks the side, slideWaiting defers the
	 * map copy until the board reports the scroll done, and lastSlideId holds the sweepSide already
	 * handled.
	 */
	private static boolean slideActive = false;
	private static int lastSlideId = 0;
	private static boolean slideRight = false;
	/**
	 * Simulated milliseconds. update advances it by frameDelta each running frame and it feeds the
	 * session view's current and previous times.
	 */
	private static long gameClock = 0;
	private static boolean slideWaiting = false;
	private static Sprite countdownSprite = null;
	private static Sprite digitSprite = null;
	private static Sprite bonusFrameSprite = null;
	private static Sprite dotSprite = null;
	private static Sprite[] bonusSprites = new Sprite[8];
	private static Sprite pelletSprite = null;
	private static byte sparkleTickA = 0;
	private static byte sparkleTickB = 0;
	private static byte sparkleSpan = 0;
	private static byte sparkleRadius = 0;
	/**
	 * 0 to 14, advanced each frame; it shifts the stripe rows by one pixel of their 15-pixel
	 * spacing.
	 */
	private static int stripeOffset = 0;
	/**
	 * False once a ghost has been removed during the death sequence. Such a ghost is drawn as a
	 * timer sprite instead of its marker.
	 */
	private static boolean[] slotActive = new boolean[] { true, true, true, true };
	/**
	 * The explosion runs while flashing is true, with flashTick counting from 0 to 33.
	 */
	private static byte flashTick = 0;
	private static boolean flashing = false;
	/**
	 * Index 0 to 3 into the player's row of playerFrames. It advances while moving, so the pose
	 * cycles.
	 */
	private static byte animPhase = 0;
	/**
	 * Player frames for each heading 0 to 3. Each row starts with frame 40 and steps through two
	 * more frames and back.
	 */
	private static byte[][] playerFrames = new byte[][] { new byte[] { 40, 41, 42, 41 },
			new byte[] { 40, 45, 46, 45 },
			new byte[] { 40, 43, 44, 43 },
			new byte[] { 40, 47, 48, 47 } };
	/**
	 * Up to 8 sparkles as screen x, y and age; an age of 127 marks an empty entry.
	 */
	private static int[][] sparkleTrail = new int[8][3];
	private static byte sparkleAge = 0;
	/**
	 * A new sparkle is spawned when sparkleAge equals sparkleBit, which doubles each time, so
	 * spawns fall at ages 1, 2, 4, 8, 16 and 32.
	 */
	private static short sparkleBit = 1;
	private static short sparkleStep = 1;
	private static byte sparkleCount = 0;
	private static boolean sparkling;
	private static byte frameIndex = 0;
	/**
	 * Ghost frames, two per row and picked by frameIndex: rows 0 to 3 by direction, rows 4 to 7 by
	 * direction for phase 3, rows 8 and 9 for phase 2.
	 */
	private static byte[][] ghostFrames = new byte[][] { new byte[] { (byte) 0, (byte) 1 },
			new byte[] { (byte) 4, (byte) 5 },
			new byte[] { (byte) 2, (byte) 3 },
			new byte[] { (byte) 6, (byte) 7 },
			new byte[] { (byte) 36, (byte) 36 },
			new byte[] { (byte) 38, (byte) 38 },
			new byte[] { (byte) 37, (byte) 37 },
			new byte[] { (byte) 39, (byte) 39 },
			new byte[] { (byte) 32, (byte) 33 },
			new byte[] { (byte) 34, (byte) 35 } };
	/**
	 * Arguments for SpriteRenderer.drawSpiral. The two seeds are randomised when a bonus appears,
	 * and stage and offset then ramp by 3 up to 6.
	 */
	private static int spiralStage = 0;
	private static int spiralSeedA = 80;
	private static int spiralSeedB = 16;
	private static int spiralCount = 0;
	static boolean spiralStarted = false;
	private static int spiralOffset = 0;
	private static int iconX = 0;
	private static int iconY = 0;
	private static int bonusIndex = 0;
	/**
	 * Six rows of motion parameters given to SpriteRenderer.initMotion at load and when the death
	 * explosion starts.
	 */
	private static byte[][] motionParams = new byte[][] {
			new byte[] { (byte) 0, (byte) 0, (byte) 10, (byte) 3, (byte) 4, (byte) 8 },
			new byte[] { (byte) 0, (byte) 0, (byte) 7, (byte) 5, (byte) 4, (byte) 8 },
			new byte[] { (byte) 0, (byte) 0, (byte) 4, (byte) -7, (byte) 4, (byte) 8 },
			new byte[] { (byte) 0, (byte) 0, (byte) -10, (byte) 3, (byte) 4, (byte) 8 },
			new byte[] { (byte) 0, (byte) 0, (byte) -5, (byte) -8, (byte) 4, (byte) 8 },
			new byte[] { (byte) 0, (byte) 0, (byte) -8, (byte) 4, (byte) 4, (byte) 8 } };
	private static int highScore;
	/**
	 * Screen centres of ghosts 0 to 3 and of the player (index 4), refreshed as each is placed.
	 */
	private static int[][] slotPositions = new int[][] { new int[] { 0, 0 }, new int[] { 0, 0 },
			new int[] { 0, 0 }, new int[] { 0, 0 }, new int[] { 0, 0 } };

	/**
	 * Set after restartLevel so callers can tell the session has ended.
	 */
	static boolean gameExited = false;
	/**
	 * True only on the frame a warp starts; update then does not add time for that frame.
	 */
	private static boolean slideStarted = false;
	/**
	 * Cleared at the start of every update.
	 */
	static boolean frameReady = true;
	static boolean hintShown = false;

	static
	{
		int[] colors = { 14078305, 14043467, 14043595, 5393113, 13995080, 4690387 };
	}

	/**
	 * Takes layout values from AppConfig, so AppConfig's layout must be set before construction.
	 * stackLimit is per instance, and paint reads this instance's value when drawing the stacks.
	 */
	public SoundPlayer()
	{
		baseY = AppConfig.lifeY;
		centerY = (short) (AppConfig.layoutHeight >> 1);
		viewRight = tileSize + AppConfig.layoutWidth;
		frameDelta = 60;
		stackLimit = AppConfig.lifeX;
		introMusicStarted = false;
		needsInit = true;
		introMusicEnded = false;
	}

	/**
	 * Clears the 12 newTrophies flags and sets those earned in this run. trophies entries are only
	 * ever set to 1 here, so flags earned in earlier runs stay set while newTrophies reflects just this
	 * run.
	 */
	private static void recordProgress()
	{
		int i;
		for (i = 0; i < 12; i++)
			AppConfig.newTrophies[i] = 0;
		// Score thresholds: above 200000 sets slot 0, above 400000 also sets slot 1.
		if (session.score > 200000L)
		{
			AppConfig.trophies[0] = 1;
			AppConfig.newTrophies[0] = 1;
		}
		if (session.score > 400000L)
		{
			AppConfig.trophies[1] = 1;
			AppConfig.newTrophies[1] = 1;
		}
		// If the whole level duration has been used, the slot for this stage is set, e.g.
		// stageIndex 1 sets slot 3.
		long secondsLeft = (session.levelDurationMs - elapsedTime) / 1000L;
		if (secondsLeft <= 0L)
		{
			AppConfig.trophies[2 + stageIndex] = 1;
			AppConfig.newTrophies[2 + stageIndex] = 1;
		}
		if (topBonusScored)
		{
			AppConfig.trophies[8] = 1;
			AppConfig.newTrophies[8] = 1;
		}
		if (turnArrowShown)
		{
			AppConfig.trophies[9] = 1;
			AppConfig.newTrophies[9] = 1;
		}
		// Slot 10 is set once either side has been warped through more than 9 times.
		if ((leftDepth > 9) || (rightDepth > 9))
		{
			AppConfig.trophies[10] = 1;
			AppConfig.newTrophies[10] = 1;
		}
		if (stackMaxed)
		{
			AppConfig.trophies[11] = 1;
			AppConfig.newTrophies[11] = 1;
		}
	}

	/**
	 * Synchronous rebuild used when layoutPending is set: it recomputes layout, reloads both
	 * side maps and rebuilds both strips. The old strips and maps are dropped and a GC with a 100
	 * ms pause runs before the maps are loaded again.
	 */
	public static void loadLevel()
	{
		baseY = AppConfig.lifeY;
		// One eighth of frame 15's width, the cell size that markerSprite is cut into from image
		// 15.
		tileSize = AppConfig.frames[15].width / 8;
		arrowInset = AppConfig.margin;
		cellSize = AppConfig.padding;
		leftStackX = AppConfig.screenWidth >> 2;
		// Example: screenWidth 240 and padding 8 give 3 × 60 - 16 = 164.
		rightStackX = 3 * (AppConfig.screenWidth >> 2) - (AppConfig.padding << 1);
		verticalOffset = AppConfig.offsetTop;
		verticalReset = 0;
		scale = AppConfig.maxDelay;
		offsetXA = AppConfig.hudY;
		offsetYA = AppConfig.hudHeight;
		offsetXB = AppConfig.ghostRadius;
		offsetYB = AppConfig.powerTime;
		offsetXC = AppConfig.fruitX;
		offsetYC = AppConfig.fruitY;
		arrowOffsetX = AppConfig.scoreX;
		arrowOffsetY = AppConfig.scoreY;
		viewLeft = -tileSize;
		viewRight = tileSize + AppConfig.layoutWidth;
		offsetLeft = AppConfig.leftBound;
		offsetRight = AppConfig.rightBound;
		// Total wrap width; cameraLeft and cameraRight always add up to this value.
		viewSpan = (offsetLeft << 1);
		// Score and high score sit 20 px right of the first and third quarter marks, e.g. 80 and
		// 200 on a 240 px screen.
		scoreX = (AppConfig.screenWidth >> 2) + 20;
		centerY = AppConfig.screenHeight >> 1;
		highScoreX = 3 * (AppConfig.screenWidth >> 2) + 20;
		scoreY = 1;
		highScoreY = 1;
		countdownY = 1;
		leftMap = null;
		rightMap = null;
		ColorScroller.frontStrip = null;
		ColorScroller.backStrip = null;
		System.gc();
		try
		{
			Thread.sleep(100L);
		}
		catch (Exception e)
		{
		}
		// Left maps come from index 0 onward and right maps from index 13 onward, shifted by the
		// session's level indices.
		leftMap = AppConfig.loadMap(0 + session.levelIndexA);
		rightMap = AppConfig.loadMap(13 + session.levelIndexB);
		// The offset and viewport must be set on the board before the strips are built from the
		// maps.
		board.setOffset(AppConfig.topBound, AppConfig.bottomBound);
		board.setViewport(AppConfig.layoutWidth, AppConfig.layoutHeight);
		ColorScroller.buildStrip(leftMap, true);
		ColorScroller.buildStrip(rightMap, false);
		clearPositions();
	}

	// Runs one loading step per call; returns true once loading is complete.
	public static boolean processState()
	{
		// Cases run in ascending loadStage order, one per call; stages 3 and 28 have no case and
		// just advance. Stage 29 returns before the increment, so further calls keep returning
		// true.
		switch (AppConfig.loadStage)
		{
		case 1:
			AppConfig.releaseSprites();
			break;

		case 2:
			System.gc();
			break;

		// Layout values come from the engine, and the board is created here because stages 14, 23
		// and 25 use it.
		case 4:
			baseY = AppConfig.lifeY;
			lastState = 0;
			tileSize = AppConfig.frames[15].width / 8;
			arrowInset = AppConfig.margin;
			cellSize = AppConfig.padding;
			leftStackX = AppConfig.quarterWidth;
			rightStackX = AppConfig.gridWidth;
			verticalOffset = AppConfig.offsetTop;
			verticalReset = 0;
			scale = AppConfig.maxDelay;
			offsetXA = AppConfig.hudY;
			offsetYA = AppConfig.hudHeight;
			offsetXB = AppConfig.ghostRadius;
			offsetYB = AppConfig.powerTime;
			offsetXC = AppConfig.fruitX;
			offsetYC = AppConfig.fruitY;
			arrowOffsetX = AppConfig.scoreX;
			arrowOffsetY = AppConfig.scoreY;
			board = new ColorScroller();
			break;

		case 5:
			// Square buffer with a side of sheetTileSize * 15 pixels.
			ColorScroller.pixelBuffer = (new int[AppConfig.sheetTileSize * 15 * AppConfig.sheetTileSize * 15]);
			AppConfig.loadImages(new int[] { 34, 35, 36, 37, 38, 39, 40, 41, 42, 43 });
			// Loads three images for this language index: the first is the intro glyph that drops
			// in, the second grows at the end of the intro, and the third is the time-up banner.
			AppConfig.loadImages(new int[] { AppConfig.languageImageIds[AppConfig.languageIndex],
					AppConfig.languageImageIds[AppConfig.languageIndex] + 1,
					AppConfig.languageImageIds[AppConfig.languageIndex] + 2 });
			break;

		case 6:
			bannerCode = 0;
			bannerValue = 0;
			glyphWidthA = (short) AppConfig.getFrameImage(AppConfig.languageImageIds[AppConfig.languageIndex]).getWidth();
			glyphHeightA = (short) AppConfig.getFrameImage(AppConfig.languageImageIds[AppConfig.languageIndex]).getHeight();
			glyphWidthB = (short) AppConfig.getFrameImage(AppConfig.languageImageIds[AppConfig.languageIndex] + 1).getWidth();
			glyphHeightB = (short) AppConfig.getFrameImage(AppConfig.languageImageIds[AppConfig.languageIndex] + 1).getHeight();
			scratchPixels = (new int[AppConfig.viewWidth * AppConfig.frameLimit]);
			spritePixels = (new int[glyphWidthA * glyphHeightA]);
			altPixels = (new int[glyphWidthB * glyphHeightB]);
			// getRGB copies each glyph into its array with the glyph width as the scan length, so
			// SpriteRenderer can scale and blend the raw pixels later.
			AppConfig.getFrameImage(AppConfig.languageImageIds[AppConfig.languageIndex]).getRGB(spritePixels, 0, glyphWidthA, 0, 0,
					glyphWidthA, glyphHeightA);
			AppConfig.getFrameImage(AppConfig.languageImageIds[AppConfig.languageIndex] + 1).getRGB(altPixels, 0, glyphWidthB, 0, 0,
					glyphWidthB, glyphHeightB);
			AppConfig.loadImages(new int[] { 23, 24, 25 });
			directionSprites[0] = new Sprite(AppConfig.getFrameImage(23));
			directionSprites[1] = new Sprite(AppConfig.getFrameImage(24));
			directionSprites[2] = new Sprite(AppConfig.getFrameImage(25));
			AppConfig.releaseImages(new int[] { 23, 24, 25 });
			break;

		case 7:
			viewLeft = -tileSize;
			viewRight = tileSize + AppConfig.layoutWidth;
			clearSlotStates();
			AppConfig.loadImages(new int[] { 20, 21, 22 });
			heightA = AppConfig.getFrameImage(20).getHeight();
			heightB = AppConfig.getFrameImage(21).getHeight();
			heightC = AppConfig.getFrameImage(22).getHeight();
			// Timer images are cut into tileSize-wide frames at full image height; paint picks a
			// frame with trailBase >> 3.
			timerSprites[0] = new Sprite(AppConfig.getFrameImage(20), tileSize, heightA);
			timerSprites[1] = new Sprite(AppConfig.getFrameImage(21), tileSize, heightB);
			timerSprites[2] = new Sprite(AppConfig.getFrameImage(22), tileSize, heightC);
			AppConfig.releaseImages(new int[] { 20, 21, 22 });
			break;

		case 8:
			AppConfig.loadImages(new int[] { 5, 6 });
			glowSprites[0] = new Sprite(AppConfig.getFrameImage(5));
			glowSprites[1] = new Sprite(AppConfig.getFrameImage(6));
			AppConfig.releaseImages(new int[] { 5, 6 });
			break;

		case 9:
			SpriteRenderer.initMotion(motionParams);
			break;

		case 10:
			// The session is created here; stages 11 to 23 fill in its fields, so moving later
			// stages ahead of this one would dereference null.
			session = new MazeGame(seedValues[0]);
			break;

		case 11:
			session.distances = new short[1653];
			session.bfsQueue = new short[1653];
			session.layoutA = new DataBlock();
			session.layoutB = new DataBlock();
			break;

		case 12:
			session.view = new Clock();
			session.playerSprite = new Cursor();
			session.playerState = new Body();
			session.levelSource = new MapLoader();
			session.ghostSprites = new Cursor[4];
			session.ghosts = new Simulation[4];
			break;

		case 13:
			// The startSpeed is applied first and durationMinutes second.
			session.startGame(session.startSpeed);
			session.setDurationMinutes(durationMinutes);
			break;

		case 14:
			// Two rows of 360 entries, one per whole degree of the 0 to 359 hue angles passed to
			// setHue.
			board.palette = (new int[2][360]);
			break;

		case 15:
		{
			session.collisionRadius = AppConfig.spacing;
			int[] bonusIds = new int[] { 26, 27, 28, 29, 30, 31, 32, 33 };
			AppConfig.loadImages(bonusIds);
			for (int i = 0; i < 8; i++)
			{
				bonusSprites[i] = (new Sprite(AppConfig.getFrameImage(bonusIds[i])));
			}
			AppConfig.releaseImages(bonusIds);
			AppConfig.loadImageFromArchive(1);
			// Image 1 is split into two frames side by side for pelletSprite, which the explosion,
			// sparkles and bursts use.
			pelletSprite = (new Sprite(AppConfig.getFrameImage(1), AppConfig.getFrameImage(1).getWidth() / 2,
					AppConfig.getFrameImage(1).getHeight()));
			AppConfig.releaseImage(1);
			break;
		}

		case 16:
			AppConfig.loadImageFromArchive(17);
			dotSprite = (new Sprite(AppConfig.getFrameImage(17), tileSize, tileSize));
			AppConfig.releaseImage(17);
			AppConfig.loadImageFromArchive(4);
			// The tinted strip is cut into frames one fifth of the image's height, which
			// bonusFrameSprite indexes by event slot and value.
			bonusFrameSprite = new Sprite(ColorScroller.createTintedStrip(AppConfig.getFrameImage(4)),
					AppConfig.getFrameImage(4).getWidth(), AppConfig.getFrameImage(4).getHeight() / 5);
			AppConfig.releaseImage(4);
			// The simulated clock starts here, just before the viewport is computed.
			gameClock = System.currentTimeMillis();
			session.initView();
			break;

		case 17:
			// The event cursors start at 0 and at the loaded frame count. levelSeedB fills layoutA
			// and levelSeedA fills layoutB; restartLevel uses the same pairing.
			session.levelSource.loadFrames(stageIndex, session);
			session.levelCursorB = session.levelSource.frameCount;
			session.levelCursorA = 0;
			MapLoader.loadTable(session.levelSeedB, session.layoutA);
			MapLoader.loadTable(session.levelSeedA, session.layoutB);
			lastDotCountA = session.dotCountA;
			lastDotCountB = session.dotCountB;
			break;

		case 18:
			session.loadLevelTiles(true, true);
			session.setupStage(stageIndex);
			// Image 3 is preloaded here because stage 19 cuts countdownSprite from it and then
			// releases it.
			AppConfig.loadImageFromArchive(3);
			break;

		case 19:
			// Digits come in 14 equal frames across image 2; the countdown image is a 12 × 2 grid.
			digitSprite = new Sprite(AppConfig.getFrameImage(2), AppConfig.getFrameImage(2).getWidth() / 14,
					AppConfig.getFrameImage(2).getHeight());
			countdownSprite = new Sprite(AppConfig.getFrameImage(3), AppConfig.getFrameImage(3).getWidth() / 12,
					AppConfig.getFrameImage(3).getHeight() / 2);
			AppConfig.releaseImage(3);
			break;

		case 20:
			AppConfig.loadImageFromArchive(16);
			// Image 16 is cut into an 8 × 3 grid. Frames are chosen by depth or stack value, so
			// those values must stay below 24.
			iconSprite = new Sprite(AppConfig.getFrameImage(16), AppConfig.getFrameImage(16).getWidth() / 8,
					AppConfig.getFrameImage(16).getHeight() / 3);
			AppConfig.releaseImage(16);
			break;

		case 21:
			AppConfig.loadImageFromArchive(14);
			pauseSprite = (new Sprite(AppConfig.getFrameImage(14),
					AppConfig.getFrameImage(14).getWidth() / 2, AppConfig.getFrameImage(14).getHeight()));
			// Clearing buttonsBuilt makes layoutBackButton lay the back button out again.
			AppConfig.buttonsBuilt = false;
			AppConfig.layoutBackButton();
			AppConfig.releaseImage(14);
			break;

		case 22:
			AppConfig.loadImageFromArchive(18);
			AppConfig.loadImageFromArchive(19);
			wallImage = AppConfig.getFrameImage(18);
			floorImage = AppConfig.getFrameImage(19);
			AppConfig.releaseImage(19);
			break;

		case 23:
			AppConfig.loadImageFromArchive(15);
			AppConfig.loadImageFromArchive(0);
			markerSprite = (new Sprite(AppConfig.getFrameImage(15), tileSize, tileSize));
			ghostSprite = (new Sprite(AppConfig.getFrameImage(0),
					AppConfig.getFrameImage(0).getWidth() / 3,
					AppConfig.getFrameImage(0).getHeight() / 2));
			AppConfig.releaseImage(0);
			board.altPalette = altPalette;
			board.centerX = 0;
			board.prepareScroll(false, 5, 0);
			board.setHue(startAngle);
			// Example: startAngle 90 gives 90 / 30 = 3 positive steps, while 200 gives -5.
			angleSteps = (startAngle < 180) ? (int) (short) (startAngle / 30)
					: -((short) ((360 - startAngle) / 30));
			spinDegrees = 30;
			break;

		case 24:
			offsetLeft = AppConfig.leftBound;
			offsetRight = AppConfig.rightBound;
			viewSpan = (offsetLeft << 1);
			scoreX = (AppConfig.screenWidth >> 2) + 20;
			centerY = AppConfig.screenHeight >> 1;
			highScoreX = 3 * (AppConfig.screenWidth >> 2) + 20;
			scoreY = 1;
			highScoreY = 1;
			countdownY = 1;
			AppConfig.loadImageFromArchive(99);
			new Sprite(AppConfig.getFrameImage(99), AppConfig.sheetTileSize, AppConfig.sheetTileSize);
			// Placeholder side map until a warp loads a real one; its length sets how many bytes
			// later slides copy.
			pendingData = (new byte[435]);
			leftMap = AppConfig.loadMap(0 + session.levelIndexA);
			rightMap = AppConfig.loadMap(13 + session.levelIndexB);
			break;

		case 25:
			board.setOffset(AppConfig.topBound, AppConfig.bottomBound);
			board.setViewport(AppConfig.layoutWidth, AppConfig.layoutHeight);
			ColorScroller.buildStrip(leftMap, true);
			break;

		case 26:
			ColorScroller.buildStrip(rightMap, false);
			break;

		case 27:
			clearPositions();
			// The on-screen high score starts from the stored counter for this stage and then
			// follows the live score.
			highScore = AppConfig.counters[stageIndex];
			lastSlideId = 0;
			break;

		case 29:
			return true;

		default:
			break;
		}
		AppConfig.loadStage++;
		return false;
	}

	/**
	 * Called when a session ends and from the exit sequence. It first stores the score and record
	 * flags if the run reached a nonzero stateCode, then drops every buffer and sprite. session is
	 * null afterwards, so update and paint must not run again until loading repeats.
	 */
	public static void releaseResources()
	{
		if ((session != null) && (stateCode > 0))
		{
			// Counters hold ints, so the long score is cast when it beats the stored value.
			if (AppConfig.counters[stageIndex] < session.score)
			{
				AppConfig.counters[stageIndex] = (int) session.score;
			}
			recordProgress();
		}

		ghostSprite = null;
		markerSprite = null;
		if (board != null)
		{
			// The board's graphics, frontStrip, backStrip and pixelBuffer are static on
			// ColorScroller, so they are cleared through the class.
			ColorScroller.graphics = null;
			board.palette = null;
			ColorScroller.frontStrip = null;
			ColorScroller.backStrip = null;
			ColorScroller.pixelBuffer = null;
		}

		if (session != null)
		{
			session.openRows = null;
			session.openRowLeft = null;
			session.openRowRight = null;
			session.tileMask = null;
			session.tileState = null;
			session.savedTileState = null;
			session.baselineTiles = null;
			session.pelletCells = null;
			session.layoutA = null;
			session.layoutB = null;
			session.levelScript = null;
			session.view = null;
			session.playerSprite = null;
			session.playerState = null;
			session.ghostSprites = null;
			session.ghosts = null;
			session.pelletTally = null;
			session.pelletTallyLimit = null;
			session.recentEvents = null;
			session.scoreHistory = null;
			session.levelSource = null;
		}

		board = null;
		session = null;
		wallImage = null;
		floorImage = null;
		glowSprites[0] = null;
		glowSprites[1] = null;
		leftMap = null;
		rightMap = null;
		pendingData = null;
		digitSprite = null;
		bonusFrameSprite = null;
		dotSprite = null;
		bonusSprites[0] = null;
		bonusSprites[1] = null;
		bonusSprites[2] = null;
		bonusSprites[3] = null;
		bonusSprites[4] = null;
		bonusSprites[5] = null;
		bonusSprites[6] = null;
		bonusSprites[7] = null;
		pelletSprite = null;
		countdownSprite = null;
		timerSprites[0] = null;
		timerSprites[1] = null;
		timerSprites[2] = null;
		directionSprites[0] = null;
		directionSprites[1] = null;
		directionSprites[2] = null;
		scratchPixels = null;
		spritePixels = null;
		altPixels = null;
		altPixels = null;

		// Releases the images loaded in stages 5 and 24 (the seconds digits and the three glyphs),
		// then resets per-run state and runs a GC.
		AppConfig.releaseImage(99);
		highlightsOn = true;

		AppConfig.releaseImage(34);
		AppConfig.releaseImage(35);
		AppConfig.releaseImage(36);
		AppConfig.releaseImage(37);
		AppConfig.releaseImage(38);
		AppConfig.releaseImage(39);
		AppConfig.releaseImage(40);
		AppConfig.releaseImage(41);
		AppConfig.releaseImage(42);
		AppConfig.releaseImage(43);
		AppConfig.releaseImage(AppConfig.languageImageIds[AppConfig.languageIndex]);
		AppConfig.releaseImage(AppConfig.languageImageIds[AppConfig.languageIndex] + 1);
		AppConfig.releaseImage(AppConfig.languageImageIds[AppConfig.languageIndex] + 2);
		resetState();
		System.gc();
	}

	/**
	 * Starts a new run on the existing session without going through the loader again. It frees
	 * the glyph and strip buffers and pauses 1.5 s after a GC, then repeats the work of stages 10
	 * to 27 in the same order: reseed, set minutes, compute the viewport, load frames and tables,
	 * tiles and stage, maps and strips, glyphs.
	 */
	public static void restartLevel()
	{
		scratchPixels = null;
		altPixels = null;
		altPixels = null;
		ColorScroller.frontStrip = null;
		ColorScroller.backStrip = null;
		System.gc();
		try
		{
			Thread.sleep(1500L);
		}
		catch (Exception e)
		{
		}
		introMusicStarted = false;
		needsInit = true;
		introMusicEnded = false;
		lastSlideId = 0;
		// 127 makes the first real key press after the restart differ from lastInput, so it gets
		// forwarded.
		lastInput = 127;
		inputState.direction = 127;
		bannerCode = 0;
		bannerValue = 0;
		resetState();
		clearPositions();
		// The false call runs before the true call.
		session.accumulateTimers(false);
		session.accumulateTimers(true);
		session.startGame((long) seedValues[0]);
		session.setDurationMinutes(durationMinutes);
		session.initView();
		session.levelSource.loadFrames(stageIndex, session);
		session.levelCursorB = session.levelSource.frameCount;
		session.levelCursorA = 0;
		MapLoader.loadTable(session.levelSeedB, session.layoutA);
		MapLoader.loadTable(session.levelSeedA, session.layoutB);
		lastDotCountA = session.dotCountA;
		lastDotCountB = session.dotCountB;
		session.loadLevelTiles(true, true);
		session.setupStage(stageIndex);
		leftMap = AppConfig.loadMap(0 + session.levelIndexA);
		rightMap = AppConfig.loadMap(13 + session.levelIndexB);
		ColorScroller.buildStrip(leftMap, true);
		ColorScroller.buildStrip(rightMap, false);
		AppConfig.loadImages(new int[] { AppConfig.languageImageIds[AppConfig.languageIndex],
				AppConfig.languageImageIds[AppConfig.languageIndex] + 1,
				AppConfig.languageImageIds[AppConfig.languageIndex] + 2 });
		glyphWidthA = (short) AppConfig.getFrameImage(AppConfig.languageImageIds[AppConfig.languageIndex])
				.getWidth();
		glyphHeightA = (short) AppConfig.getFrameImage(AppConfig.languageImageIds[AppConfig.languageIndex])
				.getHeight();
		glyphWidthB = (short) AppConfig.getFrameImage(AppConfig.languageImageIds[AppConfig.languageIndex] + 1)
				.getWidth();
		glyphHeightB = (short) AppConfig
				.getFrameImage(AppConfig.languageImageIds[AppConfig.languageIndex] + 1).getHeight();
		// scratchPixels was set to null at the top, so this always allocates a fresh buffer.
		if (scratchPixels == null)
		{
			scratchPixels = new int[AppConfig.viewWidth * AppConfig.frameLimit];
		}
		spritePixels = new int[glyphWidthA * glyphHeightA];
		altPixels = new int[glyphWidthB * glyphHeightB];
		AppConfig.getFrameImage(AppConfig.languageImageIds[AppConfig.languageIndex]).getRGB(spritePixels, 0,
				glyphWidthA, 0, 0, glyphWidthA, glyphHeightA);
		AppConfig.getFrameImage(AppConfig.languageImageIds[AppConfig.languageIndex] + 1).getRGB(altPixels, 0,
				glyphWidthB, 0, 0, glyphWidthB, glyphHeightB);
		AppConfig.releaseImages(new int[] { AppConfig.languageImageIds[AppConfig.languageIndex],
				AppConfig.languageImageIds[AppConfig.languageIndex] + 1 });
		gameClock = System.currentTimeMillis();
		session.powerActive = false;
		spinDegrees = 30;
		// Stops any board animation and selects modes 0, 3 and 4 in that order; paint uses 1 and
		// 2 when a side is cleared and 3 or 4 when a slide is cut short.
		if (board != null)
		{
			board.animating = false;
			board.tickCount = 0;
			board.setMode(0);
			board.setMode(3);
			board.setMode(4);
		}
	}

	/**
	 * Returns every per-run variable to its starting value. The arrays are rebuilt from fresh
	 * literals, so changes made during play, such as removed ghost slots or pushed stack values,
	 * do not carry over.
	 */
	private static void resetState()
	{
		topBonusScored = false;
		turnArrowShown = false;
		popupTimerA = 0;
		popupTimerB = 0;
		resetSlots();
		clearSlotStates();
		resetTimers();
		running = false;
		fadeOutTicks = 0;
		exitTicks = 0;
		stateCode = 0;
		altPalette = false;
		exitX = 0;
		exitY = 0;
		exitStep = 0;
		shiftTrail = true;
		trailCounter = 0;
		leftStackPos = leftStackX;
		rightStackPos = rightStackX;
		leftDepth = 0;
		rightDepth = 0;
		stackMaxed = false;
		leftSettled = false;
		rightSettled = false;
		leftGlowTick = 0;
		rightGlowTick = 0;
		powerPhase = 3;
		powerStart = 0L;
		slideActive = false;
		slideRight = false;
		slideWaiting = false;
		stripeOffset = 0;
		flashTick = 0;
		flashing = false;
		animPhase = 0;
		frameIndex = 0;
		spiralStage = 0;
		spiralSeedA = 80;
		spiralSeedB = 16;
		spiralCount = 0;
		spiralStarted = false;
		spiralOffset = 0;
		iconX = 0;
		iconY = 0;
		bonusIndex = 0;
		leftStackValues = null;
		leftStackValues = new byte[] { (byte) 255, (byte) 255, (byte) 255,
				(byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255 };
		rightStackValues = null;
		rightStackValues = new byte[] { (byte) 255, (byte) 255, (byte) 255,
				(byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255 };
		slotActive = new boolean[] { true, true, true, true };
		playerFrames = new byte[][] { new byte[] { 40, 41, 42, 41 },
				new byte[] { 40, 45, 46, 45 }, new byte[] { 40, 43, 44, 43 },
				new byte[] { 40, 47, 48, 47 } };
		ghostFrames = new byte[][] { new byte[] { (byte) 0, (byte) 1 },
				new byte[] { (byte) 4, (byte) 5 },
				new byte[] { (byte) 2, (byte) 3 },
				new byte[] { (byte) 6, (byte) 7 },
				new byte[] { (byte) 36, (byte) 36 },
				new byte[] { (byte) 38, (byte) 38 },
				new byte[] { (byte) 37, (byte) 37 },
				new byte[] { (byte) 39, (byte) 39 },
				new byte[] { (byte) 32, (byte) 33 },
				new byte[] { (byte) 34, (byte) 35 } };
		motionParams = (new byte[][] { new byte[] { (byte) 0, (byte) 0,
				(byte) 10, (byte) 3, (byte) 4, (byte) 8 },
				new byte[] { (byte) 0, (byte) 0, (byte) 7, (byte) 5,
						(byte) 4, (byte) 8 },
				new byte[] { (byte) 0, (byte) 0, (byte) 4, (byte) -7,
						(byte) 4, (byte) 8 },
				new byte[] { (byte) 0, (byte) 0, (byte) -10, (byte) 3,
						(byte) 4, (byte) 8 },
				new byte[] { (byte) 0, (byte) 0, (byte) -5, (byte) -8,
						(byte) 4, (byte) 8 },
				new byte[] { (byte) 0, (byte) 0, (byte) -8, (byte) 4,
						(byte) 4, (byte) 8 } });
		// Marks sparkle entries 0 to 6 as empty by setting their age to 127.
		for (int i = 0; i < 7; i++)
			sparkleTrail[i][2] = 127;
	}

	/**
	 * Per-frame logic called alongside paint. It handles the one-time music switch, then, while
	 * running with stateCode 0, forwards input, runs the simulation sub-steps, animates the player
	 * and adds wall-clock time to elapsedTime. It ends with the timeout save.
	 */
	public static void update()
	{
		frameReady = false;
		// Fires once after the intro track 40961 stops. It loops track 32768 unless a pause is
		// pending or the session is in exit states 254 or 255, in which case all channels are
		// silenced.
		if (introMusicStarted && (stateCode == 0) && !introMusicEnded && !AppConfig.isPlaying(40961) && !needsInit)
		{
			introMusicEnded = true;
			if (!pauseRequested && (session.transitionKind != 254) && (session.transitionKind != 255))
				AppConfig.playSound(32768, -1);
			else
				AppConfig.silenceChannels();
		}

		if (running)
		{
			if (stateCode == 0)
			{
				MazeGame game = session;
				// Any nonzero transition counts its frames in transitionTicks; the death animation
				// in paint is timed from this count.
				if (game.transitionKind != 0)
					game.transitionTicks++;

				// Input is forwarded only when the direction changed, and only outside a
				// transition; eventType is cleared afterwards so the same press is not sent again.
				if ((session.transitionKind == 0) && (inputState.direction != lastInput))
				{
					session.updateFrame(inputState);
					lastInput = (byte) inputState.direction;
					inputState.eventType = 0;
				}
				int steps;
				// Sub-steps per frame are maxSpeed * 60 / 8000 + 1, and never fewer than last
				// frame's count. For example, maxSpeed 400 gives 3 + 1 = 4 steps of 15 ms each.
				if ((steps = (int) (session.maxSpeed * frameDelta) / 8000 + 1) < session.subSteps)
					steps = session.subSteps;

				for (int n = 0; n < steps; n++)
				{
					// Each sub-step shifts the view's current time into previousTime before the update,
					// so the session sees both the previous and the current sub-step time.
					session.view.previousTime = session.view.currentTime;
					session.view.currentTime = gameClock;
					session.updateFrame(null);
					// Integer division drops any remainder, e.g. 7 steps advance the clock 7 × 8 =
					// 56 ms.
					gameClock += (long) (frameDelta / steps);
				}
				session.subSteps = steps;

				// The player animation gets 60 ms per frame. Each time frameInterval is reached,
				// frameStep moves 0 to 3 through frameCycle (0, 1, 2, 1). Only one step is taken
				// per frame, and the leftover time carries over.
				game.playerSprite.elapsed += (long) frameDelta;
				if (game.playerSprite.elapsed >= game.playerSprite.frameInterval)
				{
					byte[] frameCycle = { 0, 1, 2, 1, 0 };
					game.playerSprite.frameStep++;
					if (game.playerSprite.frameStep == 4)
					{
						game.playerSprite.frameStep = 0;
					}
					game.playerSprite.frame = frameCycle[game.playerSprite.frameStep];
					game.view.animFrames += 1L;
					game.playerSprite.elapsed -= game.playerSprite.frameInterval;

					// While locked, a slot is added to the 8-entry recentEvents window. When the
					// window is full, rows shift down by one and the oldest is lost. The newest
					// row is marked empty (127) when it does not match the current col and row.
					if (game.playerState.locked)
					{
						if (game.recentEventCount < 8)
						{
							game.recentEventCount++;
						}
						else
						{
							for (int i = 0; i < 7; i++)
							{
								for (int j = 0; j < 3; j++)
								{
									game.recentEvents[i][j] = game.recentEvents[i + 1][j];
								}
							}
						}

						int lastIndex = game.recentEventCount - 1;
						if (game.recentEvents[lastIndex][0] != game.playerState.col
								|| game.recentEvents[lastIndex][1] != game.playerState.row)
						{
							for (int i = 0; i < 3; i++)
							{
								game.recentEvents[lastIndex][i] = 127;
							}
						}
					}
				}

				long deltaTime;
				// Time counts only when it is not the resume frame, the life count (lives) is not
				// negative, no death (1) or bonus (2) transition is running and no warp started
				// this frame. A gap of 1500 ms or more, such as a stall or pause, is skipped
				// entirely.
				if (!justResumed
						&& ((session != null) && (session.playerState.lives >= 0)
								&& (session.transitionKind != 1) && (session.transitionKind != 2) && !slideStarted)
						&& (deltaTime = System.currentTimeMillis() - lastUpdateTime) < 1500L)
				{
					elapsedTime += deltaTime;
				}
				lastUpdateTime = System.currentTimeMillis();
			}
		}
		else
		{
			session.view.currentTime = gameClock;
			elapsedTime = 0L;
			lastUpdateTime = System.currentTimeMillis();
		}

		// Runs on every frame while the engine reports game over and elapsed time has passed the
		// timeout, so the record and save repeat each frame.
		if (AppConfig.gameOver && (elapsedTime > AppConfig.timeoutMillis))
		{
			recordProgress();
			if (AppConfig.counters[stageIndex] < session.score)
			{
				AppConfig.counters[stageIndex] = (int) session.score;
			}
			AppConfig.saveSettings();
		}
	}

	public final void paint(Graphics gfx)
	{
		if (layoutPending)
		{
			loadLevel();
		}

		if (!running)
		{
			elapsedTime = 0L;
		}

		// Example: a 120000 ms level with 110500 ms elapsed leaves 9 s, which selects image 34 + 9
		// - 1 = 42 for the banner.
		int remainingSec = (int) ((session.levelDurationMs - elapsedTime) / 1000L);

		// In the last ten seconds, each new second loads its image from 34 to 43 (loaded in stage
		// 5) and starts a 5-frame zoom from 160 × 10 px larger.
		if ((remainingSec > 0) && (remainingSec < 11) && (stateCode == 0))
		{
			bannerCode = (short) (remainingSec + 242);
			if (bannerValue != remainingSec)
			{
				bannerFade = 0;
				bannerValue = (short) remainingSec;
			}
			sizeGrowY = 10;
			sizeGrowX = 160;
			bannerWidth = (short) AppConfig.getFrameImage(remainingSec + 34 - 1).getWidth();
			bannerHeight = (short) AppConfig.getFrameImage(remainingSec + 34 - 1).getHeight();
			if (scratchPixels == null)
				scratchPixels = new int[AppConfig.viewWidth * AppConfig.frameLimit];
			spritePixels = new int[bannerWidth * bannerHeight];
			AppConfig.getFrameImage(remainingSec + 34 - 1).getRGB(spritePixels, 0, bannerWidth, 0, 0, bannerWidth,
					bannerHeight);
		}

		// Time is up: stateCode becomes 2 and transitionKind 252 starts the banner, fade and exit
		// chain 252, 253, 254, 255. The time-up banner replaces spritePixels.
		if ((remainingSec == 0) && (stateCode == 0))
		{
			AppConfig.silenceChannels();
			stateCode = 2;
			session.transitionKind = 252;
			bannerFade = 0;
			bannerCode = 0;
			sizeGrowY = 60;
			sizeGrowX = 30;
			bannerWidth = (short) AppConfig.getFrameImage(AppConfig.languageImageIds[AppConfig.languageIndex] + 2).getWidth();
			bannerHeight = (short) AppConfig.getFrameImage(AppConfig.languageImageIds[AppConfig.languageIndex] + 2).getHeight();
			if (scratchPixels == null)
				scratchPixels = new int[AppConfig.viewWidth * AppConfig.frameLimit];
			spritePixels = new int[bannerWidth * bannerHeight];
			AppConfig.getFrameImage(AppConfig.languageImageIds[AppConfig.languageIndex] + 2).getRGB(spritePixels, 0,
					bannerWidth, 0, 0, bannerWidth, bannerHeight);
		}

		if (((lastDotCountA != session.dotCountA) || (lastDotCountB != session.dotCountB)) && running)
		{
			blendTicks = 0;
		}
		if ((lastDotCountA == session.dotCountA) && (lastDotCountB == session.dotCountB) && (blendTicks >= 24) || !running)
		{
			blendTicks = 24;
		}
		else
		{
			// While dots change, the ramp rises by speed * 60 / 1000 per frame up to 24; e.g. speed
			// 100 adds 6.
			blendTicks = blendTicks + session.playerState.speed * frameDelta / 1000 < 24
					? blendTicks + session.playerState.speed * frameDelta / 1000 : 24;
		}
		lastDotCountA = session.dotCountA;
		lastDotCountB = session.dotCountB;

		// The camera centres the player. Because the maze wraps, everything is drawn twice, at x -
		// cameraLeft and at x + cameraRight. For example, viewSpan 400 and cameraX -30 give
		// cameraLeft 370 and cameraRight 30.
		int playerScreenX = scaleToScreen(session.playerSprite.x + session.view.marginX);
		int cameraX = playerScreenX - ((AppConfig.layoutWidth >> 1) - session.view.marginX);
		int cameraLeft = cameraX < 0 ? viewSpan + cameraX : cameraX;
		int cameraRight = cameraX < 0 ? -cameraX : viewSpan - cameraX;
		board.drawHighlights(gfx, highlightsOn, cameraLeft, cameraRight, viewLeft, viewRight, viewSpan, session.view.marginX);

		// Screen centres are updated for each active ghost from whichever copy is on screen; if
		// both copies are, the second one wins.
		for (int i = 0; i < 4; i++)
		{
			int ghostWorldX = session.ghostSprites[i].x + session.view.marginX;
			int ghostWorldY = session.ghostSprites[i].y + session.view.marginY;
			int ghostScreenY = scaleToScreen(ghostWorldY);
			int ghostScreenX = scaleToScreen(ghostWorldX);
			if (slotActive[i])
			{
				if ((ghostScreenX - cameraLeft > viewLeft) && (ghostScreenX - cameraLeft < viewRight))
				{
					slotPositions[i][0] = (ghostScreenX - cameraLeft + (markerSprite.getWidth() / 2));
					slotPositions[i][1] = (ghostScreenY + verticalOffset + (markerSprite.getHeight() / 2));
				}
				if ((ghostScreenX + cameraRight > viewLeft) && (ghostScreenX + cameraRight < viewRight))
				{
					slotPositions[i][0] = (ghostScreenX + cameraRight + (markerSprite.getWidth() / 2));
					slotPositions[i][1] = (ghostScreenY + verticalOffset + (markerSprite.getHeight() / 2));
				}
			}
		}

		int playerWorldX = session.playerSprite.x + session.view.marginX;
		int playerWorldY = session.playerSprite.y + session.view.marginY;
		int playerScreenYWorld = scaleToScreen(playerWorldY);
		int playerScreenXWorld = scaleToScreen(playerWorldX);

		slotPositions[4][0] = playerScreenXWorld - cameraX + (markerSprite.getWidth() / 2);
		slotPositions[4][1] = playerScreenYWorld + verticalOffset + (markerSprite.getHeight() / 2);
		// The highlight pass draws onto ColorScroller.graphics, the board's own surface, not gfx:
		// the player is drawn first with frame 0, then each active ghost with a frame by index, or
		// frame 5 in phase 2. Ghosts in phase 3 are skipped.
		if ((session.transitionKind == 0) || justResumed || (lastState == 0))
		{
			if (!flashing)
			{
				ghostSprite.setFrame(0);
				ghostSprite.setPosition(slotPositions[4][0] - ghostSprite.getWidth() / 2,
						slotPositions[4][1] - ghostSprite.getHeight() / 2);
				ghostSprite.paint(ColorScroller.graphics);
			}

			for (int i = 0; i < 4; i++)
			{
				if (slotActive[i])
				{
					int ghostScreenX = scaleToScreen(session.ghostSprites[i].x + session.view.marginX);
					if ((session.ghosts[i].phase != 3) && (session.ghosts[i].phase != 2))
					{
						switch (i)
						{
						case 0:
							ghostSprite.setFrame(1);
							break;
						case 1:
							ghostSprite.setFrame(4);
							break;
						case 2:
							ghostSprite.setFrame(2);
							break;
						case 3:
							ghostSprite.setFrame(3);
							break;
						default:
							break;
						}
					}
					if (session.ghosts[i].phase == 2)
						ghostSprite.setFrame(5);
					if (session.ghosts[i].phase != 3)
					{
						ghostSprite.setPosition(slotPositions[i][0] - ghostSprite.getWidth() / 2,
								slotPositions[i][1] - ghostSprite.getHeight() / 2);
						if (((ghostScreenX + cameraRight > viewLeft) && (ghostScreenX + cameraRight < viewRight))
								|| ((ghostScreenX - cameraLeft > viewLeft) && (ghostScreenX - cameraLeft < viewRight)))
						{
							ghostSprite.paint(ColorScroller.graphics);
						}
					}
				}
			}
		}
		board.setCenterX(playerScreenX);

		// During power mode the board hue spins. The angle is 359 + angleSteps × the previous
		// frame's spinDegrees (e.g. 359 - 5 × 20 = 259 with startAngle 200), startAngle is shown
		// while spinDegrees is still 30, and the hue is 0 after 3 s.
		if (session.powerActive)
		{
			if (session.transitionKind != 1)
			{
				if (!pauseRequested && (session.transitionKind != 254) && (session.transitionKind != 255))
					AppConfig.playSound(-1, 0);
				else
					AppConfig.silenceChannels();
			}
			if (session.powerElapsedMs < 3000L)
			{
				int spinAngle = angleSteps > 0 ? angleSteps * spinDegrees : 359 + angleSteps * spinDegrees;
				int hue = (spinDegrees = (short) (int) (30L - session.powerElapsedMs / 100L)) == 30
						? (int) startAngle : spinAngle;
				board.setHue(hue);
			}
			else
			{
				board.setHue(0);
				spinDegrees = 0;
			}
			if (powerPhase == 3)
			{
				powerPhase = 1;
				powerStart = gameClock;
			}
			if ((powerPhase == 1) && (gameClock - powerStart > 1000L))
			{
				powerPhase = 2;
			}
		}
		else
		{
			board.setHue(startAngle);
			powerPhase = 3;
		}

		slideStarted = false;
		// A new nonzero sweepSide starts a slide. If the previous slide had not finished, its
		// pending map is first copied into its side and the board is switched to mode 3 or 4.
		if ((session.sweepSide != 0) && (lastSlideId != session.sweepSide))
		{
			if (slideActive && (lastSlideId != 0))
			{
				if (slideRight)
				{
					board.setMode(4);
					System.arraycopy(pendingData, 0, rightMap, 0, pendingData.length);
				}
				else
				{
					board.setMode(3);
					System.arraycopy(pendingData, 0, leftMap, 0, pendingData.length);
				}
			}
			lastSlideId = session.sweepSide;
			AppConfig.playSound(-1, 1);
			int mapIndex = 0;
			// Side 1 slides in the left map. The left stack shifts right, and its new top is one
			// more than the old top up to 21, e.g. [3, 2, -1, ...] becomes [4, 3, 2, ...]; an
			// empty top of -1 becomes 0.
			if (session.sweepSide == 1)
			{
				slideRight = false;
				board.prepareScroll(slideRight, 10, viewSpan);
				board.resetTicks();
				slideActive = true;
				mapIndex = 0 + session.levelIndexA;
				slideWaiting = true;
				for (int slot = stackLimit; slot > 0; slot--)
				{
					leftStackValues[slot] = leftStackValues[slot - 1];
				}
				byte top;
				if (leftStackValues[0] < 21)
					top = (byte) (leftStackValues[0] + 1);
				else
					top = leftStackValues[0];
				leftStackValues[0] = top;
				rightStackPos = rightStackX - tileSize;
				// stackMaxed latches the first time a depth would go past 21; the depth itself
				// then stays at 21.
				if ((leftDepth + 1 > 21) && !stackMaxed)
				{
					stackMaxed = true;
				}
				leftDepth = leftDepth < 21 ? leftDepth + 1 : leftDepth;
				leftSettled = false;
				// Restarts this side's burst tick and starts its 24-frame score popup.
				sparkleTickA = 0;
				popupTimerA = 24;
			}
			if (session.sweepSide == 2)
			{
				slideRight = true;
				board.prepareScroll(slideRight, 10, viewSpan);
				board.resetTicks();
				slideActive = true;
				mapIndex = 13 + session.levelIndexB;
				slideWaiting = true;
				for (int slot = stackLimit; slot > 0; slot--)
				{
					rightStackValues[slot] = rightStackValues[slot - 1];
				}
				byte top;
				if (rightStackValues[0] < 21)
					top = (byte) (rightStackValues[0] + 1);
				else
					top = rightStackValues[0];
				rightStackValues[0] = top;
				leftStackPos = leftStackX + tileSize;
				if ((rightDepth + 1 > 21) && !stackMaxed)
				{
					stackMaxed = true;
				}
				rightDepth = rightDepth < 21 ? rightDepth + 1 : rightDepth;
				rightSettled = false;
				sparkleTickB = 0;
				popupTimerB = 24;
			}
			// The new map is loaded into pendingData and its strip is built for the side that is
			// not slideRight. lastUpdateTime is reset so the load time is not counted as play.
			pendingData = AppConfig.loadMap(mapIndex);
			slideStarted = true;
			ColorScroller.buildStrip(pendingData, !slideRight);
			lastUpdateTime = System.currentTimeMillis();
			AppConfig.triggerFeedback();
		}
		else if (slideWaiting && board.isIdle() && (session.sweepSide == 0))
		{
			lastSlideId = session.sweepSide;
			if (slideRight)
				System.arraycopy(pendingData, 0, rightMap, 0, pendingData.length);
			else
				System.arraycopy(pendingData, 0, leftMap, 0, pendingData.length);
			slideActive = false;
			slideWaiting = false;
		}

		// A side with no dots and no power pellets left is marked settled, and the board mode is
		// set again on every such frame.
		if ((session.dotCountA == 0) && (session.energizerCountA == 0))
		{
			leftSettled = true;
			board.setMode(1);
		}
		if ((session.dotCountB == 0) && (session.energizerCountB == 0))
		{
			rightSettled = true;
			board.setMode(2);
		}
		board.drawWheel(gfx, leftMap, rightMap, pendingData, offsetLeft, offsetRight);
		lastState = session.transitionKind;

		// Scrolling blue stripes at the top and bottom of the screen
		int stripeRows = (AppConfig.layoutHeight - AppConfig.bottomMargin + 60) / 30;
		int stripeCount = stripeRows >= 2 ? stripeRows : 2;
		for (int row = 0; row < stripeCount; row++)
		{
			// Blue fades with row and offset. Example: 4 stripes, row 1, offset 5 gives 255 - (63
			// + 63 × 5 / 15) = 171.
			gfx.setColor(0, 0, 255 - (255 / stripeCount * row + 255 / stripeCount * stripeOffset / 15));
			gfx.drawLine(0, (AppConfig.layoutHeight >> 5) + row * 15 + stripeOffset, AppConfig.layoutWidth,
					(AppConfig.layoutHeight >> 5) + row * 15 + stripeOffset);
			gfx.drawLine(0, AppConfig.layoutHeight - (AppConfig.layoutHeight >> 5) - row * 15 - stripeOffset,
					AppConfig.layoutWidth,
					AppConfig.layoutHeight - (AppConfig.layoutHeight >> 5) - row * 15 - stripeOffset);
		}
		// Wrapping after 14 matches the 15-pixel row spacing, so the stripes scroll in a seamless
		// loop.
		stripeOffset = stripeOffset < 14 ? stripeOffset + 1 : 0;

		int tileIndex = 0;
		// tileState is row-major, 57 cells wide. Bit 0x40 marks a tile to draw, and masking with
		// 0xbf clears that bit to leave the kind, e.g. 0x41 is kind 1.
		byte[] tiles = session.tileState;
		try
		{
			for (int row = 0; row < 29; row++)
			{
				for (int col = 0; col < 57; col++)
				{
					byte tile;
					if (((tile = tiles[tileIndex]) & 0x40) != 0)
					{
						byte kind;
						if ((kind = (byte) (tile & 0xbf)) == 1)
						{
							int tileX = col * cellSize + offsetXA;
							int tileY = row * cellSize + verticalOffset + offsetYA;
							int leftX;
							if ((leftX = tileX - cameraLeft) > 0 && leftX < AppConfig.screenWidth)
							{
								gfx.drawImage(wallImage, leftX, tileY, 0);
							}
							int rightX;
							if ((rightX = tileX + cameraRight) > 0 && rightX < AppConfig.screenWidth)
							{
								gfx.drawImage(wallImage, rightX, tileY, 0);
							}
						}
						else if (kind == 2)
						{
							int tileX = col * cellSize + offsetXB;
							int tileY = row * cellSize + verticalOffset + offsetYB;
							int leftX;
							if ((leftX = tileX - cameraLeft) > 0 && leftX < AppConfig.screenWidth)
							{
								gfx.drawImage(floorImage, leftX, tileY, 0);
							}
							int rightX;
							if ((rightX = tileX + cameraRight) > 0 && rightX < AppConfig.screenWidth)
							{
								gfx.drawImage(floorImage, rightX, tileY, 0);
							}
						}
						else if (kind == 3)
						{
							int tileX = col * cellSize + offsetXC;
							int tileY = row * cellSize + verticalOffset + offsetYC;
							// Columns past 29 show the left side's depth frame and columns up to
							// 29 the right's. Each appears only after its sparkle tick has passed
							// 16, i.e. 17 frames into that side's burst.
							if (col > 29)
							{
								int leftX;
								if ((leftX = tileX - cameraLeft) > 0 && leftX < AppConfig.screenWidth)
								{
									iconSprite.setFrame(leftDepth);
									iconSprite.setPosition(leftX, tileY);
									if (sparkleTickA > 16)
									{
										iconSprite.paint(gfx);
									}
								}
								int rightX;
								if ((rightX = tileX + cameraRight) > 0 && rightX < AppConfig.screenWidth)
								{
									iconSprite.setFrame(leftDepth);
									iconSprite.setPosition(rightX, tileY);
									if (sparkleTickA > 16)
									{
										iconSprite.paint(gfx);
									}
								}
							}
							else
							{
								int leftX;
								if ((leftX = tileX - cameraLeft) > 0 && leftX < AppConfig.screenWidth)
								{
									iconSprite.setFrame(rightDepth);
									iconSprite.setPosition(leftX, tileY);
									if (sparkleTickB > 16)
									{
										iconSprite.paint(gfx);
									}
								}
								int rightX;
								if ((rightX = tileX + cameraRight) > 0 && rightX < AppConfig.screenWidth)
								{
									iconSprite.setFrame(rightDepth);
									iconSprite.setPosition(rightX, tileY);
									if (sparkleTickB > 16)
									{
										iconSprite.paint(gfx);
									}
								}
							}
						}
					}
					tileIndex++;
				}
			}
		}
		catch (Exception e)
		{
		}

		// Popup over cell (34, 14) for the left side and (22, 14) for the right. Over 24 frames,
		// popupStep rises 0 to 12 and falls back.
		if (popupTimerA > 0)
		{
			int cellX = 34 * cellSize;
			int cellY = 14 * cellSize;
			int popupX = cellX + offsetXC;
			int popupY = cellY + verticalOffset + offsetYC;
			int popupStep = popupTimerA > 12 ? 24 - popupTimerA : (int) popupTimerA;
			if ((popupX - cameraLeft > viewLeft + tileSize) && (popupX - cameraLeft < viewRight - tileSize))
			{
				SpriteRenderer.drawScore(gfx, popupX - cameraLeft, popupY, popupStep, (int) session.fruitPoints, digitSprite);
			}
			if ((popupX + cameraRight > viewLeft + tileSize) && (popupX + cameraRight < viewRight - tileSize))
			{
				SpriteRenderer.drawScore(gfx, popupX + cameraRight, popupY, popupStep, (int) session.fruitPoints, digitSprite);
			}
			popupTimerA--;
		}
		if (popupTimerB > 0)
		{
			int cellX = 22 * cellSize;
			int cellY = 14 * cellSize;
			int popupX = cellX + offsetXC;
			int popupY = cellY + verticalOffset + offsetYC;
			int popupStep = popupTimerB > 12 ? 24 - popupTimerB : (int) popupTimerB;
			if ((popupX - cameraLeft > viewLeft + tileSize) && (popupX - cameraLeft < viewRight - tileSize))
			{
				SpriteRenderer.drawScore(gfx, popupX - cameraLeft, popupY, popupStep, (int) session.fruitPoints, digitSprite);
			}
			if ((popupX + cameraRight > viewLeft + tileSize) && (popupX + cameraRight < viewRight - tileSize))
			{
				SpriteRenderer.drawScore(gfx, popupX + cameraRight, popupY, popupStep, (int) session.fruitPoints, digitSprite);
			}
			popupTimerB--;
		}

		// The right stack's values are drawn leftward from leftStackX, and the left stack's
		// rightward from rightStackX. On portrait screens both rows are raised 40 px.
		leftStackPos = leftStackX;
		rightStackPos = rightStackX;
		int stackX = leftStackPos;
		for (int slot = 0; slot <= this.stackLimit; slot++)
		{
			if (rightStackValues[slot] != -1)
			{
				iconSprite.setFrame(rightStackValues[slot]);
				if (AppConfig.screenWidth < AppConfig.screenHeight)
					iconSprite.setPosition(stackX, baseY - 40);
				else
					iconSprite.setPosition(stackX, baseY);
				iconSprite.paint(gfx);
			}
			stackX -= tileSize;
		}
		int otherStackX = rightStackPos;
		for (int slot = 0; slot <= this.stackLimit; slot++)
		{
			if (leftStackValues[slot] != -1)
			{
				iconSprite.setFrame(leftStackValues[slot]);
				if (AppConfig.screenWidth < AppConfig.screenHeight)
					iconSprite.setPosition(otherStackX, baseY - 40);
				else
					iconSprite.setPosition(otherStackX, baseY);
				iconSprite.paint(gfx);
			}
			otherStackX += tileSize;
		}

		highScore = highScore < session.score ? (int) session.score : highScore;
		SpriteRenderer.drawNumber(gfx, highScoreX, highScoreY, highScore, 7, digitSprite, 0, true);
		int lives;
		// lives is used as the life count; the "x n" label is drawn only while it is positive and
		// no pause is pending.
		if ((lives = session.playerState.lives) > 0 && !pauseRequested)
		{
			markerSprite.setFrame(58);
			if (AppConfig.screenWidth < AppConfig.screenHeight)
				drawLabel(gfx, markerSprite, lives, AppConfig.screenWidth, AppConfig.screenHeight - 40);
			else
				drawLabel(gfx, markerSprite, lives, AppConfig.screenWidth, AppConfig.screenHeight);
		}

		sirenOn = false;
		// trailCounter cycles 0, 1, 2, so trails shift and take a new sample every third frame.
		if (trailCounter < 2)
		{
			trailCounter++;
			shiftTrail = false;
		}
		else
		{
			trailCounter = 0;
			shiftTrail = true;
		}
		if (shiftTrail)
		{
			for (int g = 0; g < 4; g++)
			{
				for (int t = 0; t < 7; t++)
				{
					trailPositions[g][t][0] = trailPositions[g][t + 1][0];
					trailPositions[g][t][1] = trailPositions[g][t + 1][1];
				}
			}
		}
		// During a death the trails are wiped and no new sample is taken.
		if (session.transitionKind == 1)
		{
			clearPositions();
			shiftTrail = false;
		}

		boolean hiddenGhost = false;
		for (int i = 0; i < 4; i++)
		{
			int trailBase;
			// Per-ghost base added to marker and trail frames: 0, 24, 8, 16. Shifted right by 3,
			// it gives the timer frames 0, 3, 1, 2.
			switch (i)
			{
			case 0:
				trailBase = 0;
				break;
			case 1:
				trailBase = 24;
				break;
			case 2:
				trailBase = 8;
				break;
			case 3:
				trailBase = 16;
				break;
			default:
				trailBase = 0;
				break;
			}
			int ghostWorldX = session.ghostSprites[i].x + session.view.marginX;
			int ghostScreenY = scaleToScreen(session.ghostSprites[i].y + session.view.marginY);
			int ghostScreenX = scaleToScreen(ghostWorldX);
			if (slotActive[i])
			{
				if (shiftTrail && (session.ghosts[i].phase != 0))
				{
					trailPositions[i][7][0] = ghostScreenX;
					trailPositions[i][7][1] = ghostScreenY;
				}
				int frame;
				boolean frightened;
				// Phase 2 uses row 9 when the ghost sprite's frame is 1 within 3 s of power
				// starting, and row 8 otherwise; its trail uses dot frames 8 to 15.
				if (session.ghosts[i].phase == 2)
				{
					if ((session.ghostSprites[i].frame == 1) && (session.powerElapsedMs < 3000L))
						frame = ghostFrames[9][frameIndex];
					else
						frame = ghostFrames[8][frameIndex];
					hiddenGhost = false;
					frightened = true;
				}
				else
				{
					frightened = false;
					// Phase 3 hides the trail by resetting it to -500, uses the direction row from
					// 4 onward, and turns sirenOn on for this frame.
					if (hiddenGhost = (session.ghosts[i].phase == 3))
					{
						for (int t = 0; t <= 7; t++)
						{
							trailPositions[i][t][0] = -500;
							trailPositions[i][t][1] = -500;
						}
						frame = ghostFrames[session.ghosts[i].direction + 4][frameIndex];
					}
					else
					{
						frame = trailBase + ghostFrames[session.ghosts[i].direction][frameIndex];
					}
				}
				markerSprite.setFrame(frame);
				if ((ghostScreenX - cameraLeft > viewLeft) && (ghostScreenX - cameraLeft < viewRight))
				{
					if (!hiddenGhost)
					{
						for (int t = 0; t <= 7; t++)
						{
							if (frightened)
								dotSprite.setFrame(t + 8);
							else
								dotSprite.setFrame(t + trailBase);
							dotSprite.setPosition(trailPositions[i][t][0] - cameraLeft, trailPositions[i][t][1] + verticalOffset);
							dotSprite.paint(gfx);
						}
					}
					markerSprite.setPosition(ghostScreenX - cameraLeft, ghostScreenY + verticalOffset);
					slotPositions[i][0] = ghostScreenX - cameraLeft + markerSprite.getWidth() / 2;
					slotPositions[i][1] = ghostScreenY + verticalOffset + markerSprite.getHeight() / 2;
					markerSprite.paint(gfx);
				}
				if ((ghostScreenX + cameraRight > viewLeft) && (ghostScreenX + cameraRight < viewRight))
				{
					if (!hiddenGhost)
					{
						for (int t = 0; t <= 7; t++)
						{
							if (frightened)
								dotSprite.setFrame(t + 8);
							else
								dotSprite.setFrame(t + trailBase);
							dotSprite.setPosition(trailPositions[i][t][0] + cameraRight, trailPositions[i][t][1] + verticalOffset);
							dotSprite.paint(gfx);
						}
					}
					markerSprite.setPosition(ghostScreenX + cameraRight, ghostScreenY + verticalOffset);
					slotPositions[i][0] = ghostScreenX + cameraRight + markerSprite.getWidth() / 2;
					slotPositions[i][1] = ghostScreenY + verticalOffset + markerSprite.getHeight() / 2;
					markerSprite.paint(gfx);
				}
			}
			else if (slotStates[i] < 6)
			{
				// Subtraction binds before the shift, e.g. height 24 and tileSize 16 lift the
				// sprite (24 - 16) >> 1 = 4 px.
				int lift = heightA - tileSize >> 1;
				if (slotStates[i] / 2 == 1)
				{
					lift = heightB - tileSize >> 1;
				}
				if (slotStates[i] / 2 == 2)
				{
					lift = heightC - tileSize >> 1;
				}
				timerSprites[slotStates[i] / 2].setFrame(trailBase >> 3);
				if ((ghostScreenX - cameraLeft > viewLeft) && (ghostScreenX - cameraLeft < viewRight))
				{
					timerSprites[slotStates[i] / 2].setPosition(ghostScreenX - cameraLeft, ghostScreenY + verticalOffset - lift);
					timerSprites[slotStates[i] / 2].paint(gfx);
				}
				if ((ghostScreenX + cameraRight > viewLeft) && (ghostScreenX + cameraRight < viewRight))
				{
					timerSprites[slotStates[i] / 2].setPosition(ghostScreenX + cameraRight, ghostScreenY + verticalOffset - lift);
					timerSprites[slotStates[i] / 2].paint(gfx);
				}
			}
			sirenOn = hiddenGhost ? true : sirenOn;
		}

		if (sirenOn)
		{
			if (!pauseRequested && (session.transitionKind != 254) && (session.transitionKind != 255))
				AppConfig.playSound(-1, 1);
			else
				AppConfig.silenceChannels();
		}

		// Draws each non-empty recent event. The frame is i + 8 × (value / 10 - 1), e.g. value 20
		// in slot 3 gives frame 11.
		for (int i = stageIndex == 2 ? 2 : 0; i < 8; i++)
		{
			if (session.recentEvents[i][2] != 127)
			{
				int eventX = session.recentEvents[i][0] * cellSize;
				int eventY = session.recentEvents[i][1] * cellSize;
				int drawX = eventX - cameraX + arrowOffsetX;
				int drawY = eventY + verticalOffset + arrowOffsetY;
				bonusFrameSprite.setFrame(i + 8 * (session.recentEvents[i][2] / 10 - 1));
				bonusFrameSprite.setPosition(drawX, drawY);
				bonusFrameSprite.paint(gfx);
			}
		}

		int playerY = scaleToScreen(session.playerSprite.y + session.view.marginY);
		int playerX = scaleToScreen(session.playerSprite.x + session.view.marginX);
		// Shows the turn arrow for the first 500 ms after a turn, turned by a Sprite transform
		// chosen by heading and reversed.
		if ((session.transitionKind == 0) && (session.view.turnWaitMs > 0L) && (session.view.turnWaitMs <= 500L))
		{
			turnArrowShown = true;
			int transform = Sprite.TRANS_NONE;
			directionSprites[arrowFrames[arrowFrame]].setTransform(Sprite.TRANS_NONE);
			int arrowHeight = directionSprites[arrowFrames[arrowFrame]].getHeight() - 2;
			int arrowWidth = directionSprites[arrowFrames[arrowFrame]].getWidth() - 3;
			int arrowX = 0;
			int arrowY = 0;
			switch (session.playerState.direction)
			{
			case 0:
				if (session.view.turnClockwise)
				{
					transform = Sprite.TRANS_NONE;
					arrowX = playerX + arrowInset;
					arrowY = playerY + arrowInset - arrowHeight + 2;
					break;
				}
				transform = Sprite.TRANS_MIRROR_ROT180;
				arrowX = playerX + arrowInset;
				arrowY = playerY;
				break;
			case 1:
				if (session.view.turnClockwise)
				{
					transform = Sprite.TRANS_ROT270;
					arrowX = playerX + arrowHeight - 2;
					arrowY = playerY - arrowWidth;
					break;
				}
				transform = Sprite.TRANS_MIRROR_ROT90;
				arrowX = playerX;
				arrowY = playerY - arrowWidth;
				break;
			case 2:
				if (session.view.turnClockwise)
				{
					transform = Sprite.TRANS_ROT180;
					arrowX = playerX - arrowWidth;
					arrowY = playerY;
					break;
				}
				transform = Sprite.TRANS_MIRROR;
				arrowX = playerX - arrowWidth;
				arrowY = playerY + arrowInset - arrowHeight + 2;
				break;
			case 3:
				if (session.view.turnClockwise)
				{
					transform = Sprite.TRANS_ROT90;
					arrowX = playerX;
					arrowY = playerY + arrowInset;
					break;
				}
				transform = Sprite.TRANS_MIRROR_ROT270;
				arrowX = playerX + arrowInset - arrowHeight + 2;
				arrowY = playerY + arrowInset;
				break;
			default:
				break;
			}
			directionSprites[arrowFrames[arrowFrame]].setTransform(transform);
			directionSprites[arrowFrames[arrowFrame]].setPosition(arrowX - cameraX, arrowY + verticalOffset);
			directionSprites[arrowFrames[arrowFrame]].paint(gfx);
			arrowFrame = arrowFrame < 3 ? (byte) (arrowFrame + 1) : (byte) 0;
		}

		int playerFrame;
		// Death animation: after 20 transition ticks the frame is 47 + deathTicks / 2, capped at
		// 60 past 57. Ghosts are removed one per frame from deathTicks 4 to 7, and the explosion
		// starts after 42.
		if (session.transitionKind == 1)
		{
			int deathTicks;
			if ((deathTicks = session.transitionTicks > 20 ? session.transitionTicks - 20 : 0) > 0)
			{
				if (deathTicks == 1)
				{
					AppConfig.playSound(-1, 1);
				}
				if ((playerFrame = 47 + (deathTicks >> 1)) == 57)
				{
					AppConfig.playSound(-1, 1);
				}
				if (playerFrame > 57)
				{
					playerFrame = 60;
				}
				if (deathTicks > 3)
				{
					slotActive[0] = false;
					slotStates[0]++;
				}
				if (deathTicks > 4)
				{
					slotActive[1] = false;
					slotStates[1]++;
				}
				if (deathTicks > 5)
				{
					slotActive[2] = false;
					slotStates[2]++;
				}
				if (deathTicks > 6)
				{
					slotActive[3] = false;
					slotStates[3]++;
				}
				if ((deathTicks > 42) && !flashing)
				{
					SpriteRenderer.initMotion(motionParams);
					flashing = true;
					flashTick = 0;
				}
			}
			else
			{
				playerFrame = playerFrames[session.playerState.direction][animPhase];
			}
		}
		else
		{
			playerFrame = playerFrames[session.playerState.direction][animPhase];
		}

		// When the session returns to normal play while an explosion is still running, the
		// explosion stops, ghost slots are restored and the sparkle effect starts.
		if (flashing && (session.transitionKind == 0))
		{
			flashing = false;
			resetSlots();
			clearSlotStates();
			startSparkles();
		}
		// Input is held at 127 throughout the explosion. With lives left, flashTick counts to 33
		// and the explosion ends. With the life count negative, stateCode becomes 1 and transition
		// 254 starts the exit screen from the score's position.
		if (flashing)
		{
			lastInput = 127;
			inputState.direction = 127;
			if (session.playerState.lives >= 0)
			{
				SpriteRenderer.drawMotionSprites(gfx, playerX - cameraX, playerY + verticalOffset, motionParams, pelletSprite);
				byte tick;
				if (flashTick < 33)
				{
					tick = (byte) (flashTick + 1);
					flashTick = tick;
				}
				else
				{
					tick = flashTick;
				}
				flashTick = tick;
				flashing = tick == 33 ? false : flashing;
			}
			else
			{
				AppConfig.silenceChannels();
				stateCode = 1;
				session.transitionKind = 254;
				bannerCode = 0;
				exitX = scoreX;
				exitY = scoreY;
			}
			if (!flashing)
			{
				resetSlots();
				clearSlotStates();
				startSparkles();
			}
		}
		else
		{
			markerSprite.setFrame(playerFrame);
			markerSprite.setPosition(playerX - cameraX, playerY + verticalOffset);
			markerSprite.paint(gfx);
		}
		slotPositions[4][0] = playerX - cameraX + markerSprite.getWidth() / 2;
		slotPositions[4][1] = playerY + verticalOffset + markerSprite.getHeight() / 2;

		// Sparkles spawn at ages 1, 2, 4, 8, 16 and 32, offset -3 to +2 around the player in world
		// units and then scaled. Every 7th frame the list shifts, dropping the oldest, and the
		// effect stops once the first entry is empty.
		if (sparkling)
		{
			if ((sparkleAge == sparkleBit) && (sparkleCount < 6))
			{
				sparkleTrail[sparkleCount][0] = (short) (session.playerSprite.x + session.view.marginX
						+ (0 + (AppConfig.random.nextInt() & 0x7fffffff) % 6) - 3);
				sparkleTrail[sparkleCount][1] = (short) (session.playerSprite.y + session.view.marginY
						+ (0 + (AppConfig.random.nextInt() & 0x7fffffff) % 6) - 3);
				sparkleTrail[sparkleCount][2] = 0;
				sparkleTrail[sparkleCount][0] = scaleToScreen(sparkleTrail[sparkleCount][0]);
				sparkleTrail[sparkleCount][1] = scaleToScreen(sparkleTrail[sparkleCount][1]);
				sparkleTrail[sparkleCount][1] += verticalOffset;
				sparkleBit <<= 1;
				sparkleCount++;
			}
			sparkleAge++;
			if (sparkleStep > 5)
			{
				if (sparkleTrail[0][2] == 127)
				{
					sparkling = false;
				}
				for (int t = 0; t < 7; t++)
				{
					sparkleTrail[t][0] = sparkleTrail[t + 1][0];
					sparkleTrail[t][1] = sparkleTrail[t + 1][1];
					sparkleTrail[t][2] = sparkleTrail[t + 1][2];
				}
				sparkleStep = 0;
			}
			else
			{
				sparkleStep++;
			}
			SpriteRenderer.drawEntities(gfx, sparkleTrail, pelletSprite, cameraX);
		}

		// The pose advances while moving. While locked, it only advances until it reaches a pose
		// suited to the heading: phase 1 or 3 for headings 2 and 3, phase 2 for headings 0 and 1.
		if (running && (session.transitionKind == 0)
				&& (!session.playerState.locked
						|| (session.playerState.direction == 2 || session.playerState.direction == 3) && animPhase != 1 && animPhase != 3
						|| (session.playerState.direction == 0 || session.playerState.direction == 1) && animPhase != 2))
		{
			animPhase = animPhase < 3 ? (byte) (animPhase + 1) : (byte) 0;
		}
		// Alternates 0 and 1 each frame, picking the column in ghostFrames.
		frameIndex = frameIndex <= 0 ? (byte) (frameIndex + 1) : (byte) 0;

		// On a bonus, bonusIndex is points / 400 - 1, so 400 to 3200 points map to the 8 bonus
		// sprites. Example: 800 gives index 1, effect 5 and spiralSeedB 10 to 13.
		if (session.transitionKind == 2)
		{
			if (session.lastGhostPoints > 0L)
			{
				if (!spiralStarted)
				{
					SpriteRenderer.randomizeParams();
					spiralStarted = true;
					spiralStage = 0;
					spiralSeedA = 0 + (AppConfig.random.nextInt() & 0x7fffffff) % 255;
					spiralSeedB = 0 + (AppConfig.random.nextInt() & 0x7fffffff) % ((int) session.lastGhostPoints / 200 - 1 + 1) + 10;
					spiralCount = 2;
					spiralOffset = 0;
					if (session.lastGhostPoints == 3200L)
					{
						topBonusScored = true;
					}
					if ((bonusIndex = (int) session.lastGhostPoints / 400 - 1) < 2)
						AppConfig.playEventSound(4 + bonusIndex);
					else
						AppConfig.playEventSound(13 + bonusIndex - 2);
				}
				bonusIndex = (int) session.lastGhostPoints / 400 - 1;
				iconX = playerX - cameraX - 8;
				if ((iconY = playerY - 24 + verticalOffset) < AppConfig.screenHeight / 2)
				{
					iconY = iconY + markerSprite.getHeight() + bonusSprites[bonusIndex].getHeight();
				}
				SpriteRenderer.drawSpiral(gfx, playerX - cameraX + 8, playerY + 8 + verticalOffset, spiralStage, spiralSeedB,
						spiralSeedA, spiralCount);
				// The icon is lifted (index / 4 × ((index + 1) / 4)) × 4 px, which is 0 below
				// index 4, 4 px for indices 4 to 6 and 8 px for index 7.
				SpriteRenderer.drawSlidingSprite(gfx, iconX, iconY - (bonusIndex / 4 * ((bonusIndex + 1) / 4) << 2), spiralOffset,
						bonusSprites[bonusIndex]);
				spiralStage = spiralStage < 6 ? spiralStage + 3 : spiralStage;
				spiralOffset = spiralOffset < 6 ? spiralOffset + 3 : spiralOffset;
				spiralCount = spiralStage == 6 ? spiralCount + 1 : spiralCount;
			}
		}
		else if (session.lastGhostPoints > 0L)
		{
			spiralStarted = false;
			SpriteRenderer.drawSlidingSprite(gfx, iconX, iconY - (bonusIndex / 4 * ((bonusIndex + 1) / 4) << 2), spiralOffset,
					bonusSprites[bonusIndex]);
			spiralOffset = spiralOffset > 0 ? spiralOffset - 2 : spiralOffset;
		}
		gfx.setClip(0, 0, AppConfig.layoutWidth, AppConfig.layoutHeight);

		// Burst over cell (34, 14). Before tick 16 the radius is tick / 2 and the span 5 × tick /
		// 2 (tick 8 gives 4 and 20). Afterwards the radius is 16 and the span 5 × (32 - tick) / 2,
		// e.g. 30 at tick 20. The sound plays on tick 0.
		if (leftSettled)
		{
			int cellX = 34 * cellSize;
			int cellY = 14 * cellSize;
			int burstX = cellX + offsetXC;
			int burstY = cellY + verticalOffset + offsetYC;
			sparkleRadius = (sparkleSpan = (byte) (16 - sparkleTickA)) > 0 ? (byte) (sparkleTickA / 2) : (byte) 16;
			sparkleSpan = sparkleSpan > 0 ? (byte) (5 * sparkleTickA / 2) : (byte) (5 * (sparkleRadius + sparkleSpan) / 2);
			boolean burstShown = false;
			if ((burstX - cameraLeft > viewLeft + tileSize) && (burstX - cameraLeft < viewRight - tileSize))
			{
				SpriteRenderer.drawSparkles(gfx, burstX - cameraLeft, burstY, sparkleRadius / 2, sparkleSpan, pelletSprite);
				if (sparkleTickA == 0)
				{
					AppConfig.playSound(-1, 1);
				}
				burstShown = true;
			}
			if ((burstX + cameraRight > viewLeft + tileSize) && (burstX + cameraRight < viewRight - tileSize))
			{
				SpriteRenderer.drawSparkles(gfx, burstX + cameraRight, burstY, sparkleRadius / 2, sparkleSpan, pelletSprite);
				if (sparkleTickA == 0)
				{
					AppConfig.playSound(-1, 1);
				}
				burstShown = true;
			}
			sparkleTickA = sparkleTickA < 32 ? (byte) (sparkleTickA + 1) : sparkleTickA;
			// When the burst is off screen, an edge icon points toward it. The side depends on
			// whether column 34 is left or right of col, and it flips when they are more than 28
			// apart, since the shorter way then wraps.
			if ((leftGlowTick < glowThreshold) && !burstShown)
			{
				boolean onLeft = false;
				if (34 - session.playerState.col < 0)
				{
					onLeft = true;
				}
				if (Math.abs(34 - session.playerState.col) > 28)
				{
					onLeft = !onLeft;
				}
				if (!onLeft)
				{
					glowSprites[1].setPosition(AppConfig.layoutWidth - 31, AppConfig.layoutHeight / 2 - 13);
					glowSprites[1].paint(gfx);
					iconSprite.setFrame(leftDepth);
					iconSprite.setPosition(AppConfig.layoutWidth - 31 - tileSize, AppConfig.layoutHeight / 2 - tileSize / 2);
					iconSprite.paint(gfx);
				}
				else
				{
					glowSprites[0].setPosition(0, AppConfig.layoutHeight / 2 - 13);
					glowSprites[0].paint(gfx);
					iconSprite.setFrame(leftDepth);
					iconSprite.setPosition(31, AppConfig.layoutHeight / 2 - tileSize / 2);
					iconSprite.paint(gfx);
				}
			}
		}
		if (rightSettled)
		{
			int cellX = 22 * cellSize;
			int cellY = 14 * cellSize;
			int burstX = cellX + offsetXC;
			int burstY = cellY + verticalOffset + offsetYC;
			sparkleRadius = (sparkleSpan = (byte) (16 - sparkleTickB)) > 0 ? (byte) (sparkleTickB / 2) : (byte) 16;
			sparkleSpan = sparkleSpan > 0 ? (byte) (5 * sparkleTickB / 2) : (byte) (5 * (sparkleRadius + sparkleSpan) / 2);
			boolean burstShown = false;
			if ((burstX - cameraLeft > viewLeft + tileSize) && (burstX - cameraLeft < viewRight - tileSize))
			{
				SpriteRenderer.drawSparkles(gfx, burstX - cameraLeft, burstY, sparkleRadius / 2, sparkleSpan, pelletSprite);
				if (sparkleTickB == 0)
				{
					AppConfig.playSound(-1, 1);
				}
				burstShown = true;
			}
			if ((burstX + cameraRight > viewLeft + tileSize) && (burstX + cameraRight < viewRight - tileSize))
			{
				SpriteRenderer.drawSparkles(gfx, burstX + cameraRight, burstY, sparkleRadius / 2, sparkleSpan, pelletSprite);
				if (sparkleTickB == 0)
				{
					AppConfig.playSound(-1, 1);
				}
				burstShown = true;
			}
			sparkleTickB = sparkleTickB < 32 ? (byte) (sparkleTickB + 1) : sparkleTickB;
			if ((rightGlowTick >= glowThreshold) && !burstShown)
			{
				boolean onLeft = false;
				if (22 - session.playerState.col < 0)
				{
					onLeft = true;
				}
				if (Math.abs(22 - session.playerState.col) > 28)
				{
					onLeft = !onLeft;
				}
				gfx.setColor(0, 255, 255);
				if (!onLeft)
				{
					glowSprites[1].setPosition(AppConfig.layoutWidth - 31, AppConfig.layoutHeight / 2 - 13);
					glowSprites[1].paint(gfx);
					iconSprite.setFrame(rightDepth);
					iconSprite.setPosition(AppConfig.layoutWidth - 31 - tileSize, AppConfig.layoutHeight / 2 - tileSize / 2);
					iconSprite.paint(gfx);
				}
				else
				{
					glowSprites[0].setPosition(0, AppConfig.layoutHeight / 2 - 13);
					glowSprites[0].paint(gfx);
					iconSprite.setFrame(rightDepth);
					iconSprite.setPosition(31, AppConfig.layoutHeight / 2 - tileSize / 2);
					iconSprite.paint(gfx);
				}
			}
		}
		// Both ticks cycle 0 to 6 every frame, driving the blinking of the edge icons.
		leftGlowTick = leftGlowTick < 6 ? (byte) (leftGlowTick + 1) : (byte) 0;
		rightGlowTick = rightGlowTick < 6 ? (byte) (rightGlowTick + 1) : (byte) 0;
		SpriteRenderer.drawClock(gfx, countdownY, (int) ((session.levelDurationMs - elapsedTime) / 1000L), countdownSprite);

		// Intro: on the first frame the intro track starts and input is enabled. transitionKind is
		// held at -1 until the countdown ends.
		if (!running)
		{
			if (needsInit)
			{
				AppConfig.stopAllSounds();
				AppConfig.muteAudio();
				AppConfig.startSound(40961, 1);
				AppConfig.restoreAudio();
				introMusicStarted = true;
				needsInit = false;
				introMusicEnded = false;
			}
			session.transitionKind = -1;
			if (countdownStart <= 0L)
			{
				countdownStart = System.currentTimeMillis();
			}
			if (countdownPausedAt > 0L)
			{
				countdownStart = System.currentTimeMillis() - countdownPausedAt;
				countdownPausedAt = 0L;
			}
			// Example: 1660 ms after the start, countdown is 75 - 20 = 55. It never goes below 1.
			if ((countdown = (int) (75L - (System.currentTimeMillis() - countdownStart) / 83L)) <= 0)
			{
				countdown = 1;
			}
			if (countdown < 2)
			{
				if (secondStart <= 0L)
				{
					secondStart = System.currentTimeMillis();
				}
				if (secondPausedAt > 0L)
				{
					secondStart = System.currentTimeMillis() - secondPausedAt;
					secondPausedAt = 0L;
				}
				countTick = (int) (System.currentTimeMillis() - secondStart) / 83;
			}
			if (countTick > 15)
			{
				countTick = 15;
			}
			if (countdown >= 2)
			{
				// Above 15 the glyph drops in from half a screen below centre, losing one
				// fifteenth of the gap per frame; it settles just under 15 px. From 15 down to 2
				// it is stretched 2 px taller per step.
				if (countdown > 15)
				{
					if (dropOffset == 0)
						dropOffset = AppConfig.layoutHeight >> 1;
					else
						dropOffset -= dropOffset / 15;
					SpriteRenderer.buildTexture(scratchPixels, glyphWidthA, glyphHeightA, spritePixels, glyphWidthA, glyphHeightA, 0, 15);
					gfx.drawRGB(scratchPixels, 0, glyphWidthA, AppConfig.layoutWidth - glyphWidthA >> 1,
							(AppConfig.layoutHeight >> 1) + dropOffset - 14, glyphWidthA, glyphHeightA, true);
				}
				else
				{
					int stretchedHeight = glyphHeightA + 2 * (15 - countdown);
					SpriteRenderer.buildTexture(scratchPixels, glyphWidthA, stretchedHeight, spritePixels, glyphWidthA, glyphHeightA,
							15 - countdown, 15);
					gfx.drawRGB(scratchPixels, 0, glyphWidthA, AppConfig.layoutWidth - glyphWidthA >> 1,
							AppConfig.layoutHeight - (stretchedHeight - glyphHeightA) >> 1, glyphWidthA, stretchedHeight, true);
				}
			}
			if (countdown < 2)
			{
				if (lastCountTick != countTick)
				{
					// Growth per tick is 50 / (16 - countTick) wide and 15 / (16 - countTick)
					// high; countTick is capped at 15, so the divisor is at least 1.
					sizeGrowX += 50 / (16 - countTick);
					sizeGrowY += 15 / (16 - countTick);
				}
				int growWidth = 60 + sizeGrowX;
				int growHeight = 30 + sizeGrowY;
				SpriteRenderer.buildTexture(scratchPixels, growWidth, growHeight, altPixels, glyphWidthB, glyphHeightB, countTick, 5);
				gfx.drawRGB(scratchPixels, 0, growWidth, AppConfig.layoutWidth - growWidth >> 1,
						AppConfig.layoutHeight - 5 - (growHeight - glyphHeightB) >> 1, growWidth, growHeight, true);
				lastCountTick = countTick;
			}
			// The intro ends: the stage reloads, the game runs, the glyph buffers are freed,
			// looping music starts if soundMode is 2, and the intro timers are reset.
			if ((countdown == 1) && (countTick == 15))
			{
				session.view.currentTime = gameClock;
				session.setupStage(stageIndex);
				running = true;
				scratchPixels = null;
				altPixels = null;
				altPixels = null;
				session.transitionKind = 0;
				if ((AppConfig.soundMode == 2) && !AppConfig.isPlaying(32768))
				{
					AppConfig.silenceChannels();
					AppConfig.startSound(32768, -1);
				}
				resetTimers();
			}
		}

		// In exit states the screen goes black and the score glides over 60 frames toward the
		// centre, three digit widths right of the midpoint. When exitStep reaches 120 the state
		// becomes 255.
		if ((session.transitionKind != 254) && (session.transitionKind != 255))
		{
			SpriteRenderer.drawNumber(gfx, scoreX, scoreY, (int) session.score, 7, digitSprite, 0, false);
		}
		else
		{
			gfx.setColor(0);
			gfx.fillRect(0, 0, AppConfig.layoutWidth, AppConfig.layoutHeight);
			session.transitionKind = exitStep == 120 ? 255 : session.transitionKind;
			exitStep = exitStep < 120 ? exitStep + 2 : exitStep;
			int digitWidth = digitSprite.getWidth() + 1;
			exitX = scoreX + (AppConfig.screenWidth / 2 + digitWidth * 3 - scoreX) * exitStep / 120;
			exitY = scoreY + (centerY - scoreY) * exitStep / 120;
			SpriteRenderer.drawNumber(gfx, exitX, exitY, (int) session.score, 7, digitSprite, 2, false);
		}

		// The time-up banner shrinks over 15 frames, losing sizeGrow / (16 - bannerFade) per
		// frame, and then moves the session to 253.
		if ((session.transitionKind == 252) || (session.transitionKind == 253))
		{
			session.transitionKind = bannerFade == 15 ? 253 : session.transitionKind;
			sizeGrowX -= sizeGrowX / (16 - bannerFade);
			sizeGrowY -= sizeGrowY / (16 - bannerFade);
			int bannerW = bannerWidth + sizeGrowX;
			int bannerH = bannerHeight + sizeGrowY;
			SpriteRenderer.buildTexture(scratchPixels, bannerW, bannerH, spritePixels, bannerWidth, bannerHeight, 15 - bannerFade, 15);
			gfx.drawRGB(scratchPixels, 0, bannerW, AppConfig.layoutWidth - bannerW >> 1,
					AppConfig.layoutHeight - 5 - (bannerH - bannerHeight) >> 1, bannerW, bannerH, true);
			bannerFade = bannerFade < 15 ? bannerFade + 1 : bannerFade;
		}
		// Seconds banner: a 5-frame zoom, with bannerFade capped at 4 so the divisor 5 -
		// bannerFade stays at least 1.
		if ((bannerCode >= 242) && (bannerCode <= 252))
		{
			sizeGrowX -= sizeGrowX / (5 - bannerFade);
			sizeGrowY -= sizeGrowY / (5 - bannerFade);
			int bannerW = bannerWidth + sizeGrowX;
			int bannerH = bannerHeight + sizeGrowY;
			SpriteRenderer.buildTexture(scratchPixels, bannerW, bannerH, spritePixels, bannerWidth, bannerHeight, 4 - bannerFade, 50);
			gfx.drawRGB(scratchPixels, 0, bannerW, AppConfig.layoutWidth - bannerW >> 1,
					AppConfig.layoutHeight - 5 - (bannerH - bannerHeight) >> 1, bannerW, bannerH, true);
			bannerFade = bannerFade < 4 ? bannerFade + 1 : bannerFade;
		}
		if (session.transitionKind == 253)
		{
			session.transitionKind = fadeOutTicks == 60 ? 254 : session.transitionKind;
			fadeOutTicks = fadeOutTicks < 60 ? (short) (fadeOutTicks + 1) : fadeOutTicks;
		}
		// Sixty frames after reaching 255 everything is released and the menu shown. The early
		// return skips the rest of paint, which would otherwise read the freed session.
		if (session.transitionKind == 255)
		{
			if (exitTicks == 60)
			{
				releaseResources();
				AppConfig.restartLevel();
				gameExited = true;
				return;
			}
			exitTicks = exitTicks < 60 ? (short) (exitTicks + 1) : exitTicks;
		}

		// Centres the pause icon in a 40 px box at the bottom right; its width is used for both
		// axes.
		pauseSprite.setPosition(AppConfig.screenWidth - 40 + (40 - pauseSprite.getWidth()) / 2,
				AppConfig.screenHeight - 40 + (40 - pauseSprite.getWidth()) / 2);
		if ((session != null) && (session.transitionKind < 252) && !pauseRequested)
		{
			pauseSprite.paint(gfx);
		}
		if (justResumed)
		{
			justResumed = false;
		}
		// A pending pause is taken only outside the end sequence; in every other case the request
		// is discarded.
		if (pauseRequested && (session.transitionKind < 252))
		{
			lastInput = 127;
			inputState.direction = 127;
			AppConfig.startGame();
			pauseRequested = false;
			justResumed = true;
		}
		else
		{
			pauseRequested = false;
		}
		if (!justResumed && (session.transitionKind != 254) && (session.transitionKind != 255))
		{
			int iconFrame;
			if (AppConfig.soundMode > 0)
				iconFrame = 0;
			else
				iconFrame = 1;
			if (AppConfig.showSoundMode)
			{
				AppConfig.soundIcon.setFrame(iconFrame);
				AppConfig.soundIcon.setPosition(AppConfig.soundIconX, AppConfig.soundIconY);
				AppConfig.soundIcon.paint(gfx);
			}
		}
		layoutPending = false;
	}

	// Maps held actions to a direction for the next frame.
	public static void readInput()
	{
		// Each held action overwrites the previous one, so when several are held the last match in
		// the order 8, 2, 1, 4 wins. Nothing is cleared when no action is held.
		try
		{
			if (AppConfig.isActionHeld(4398046642180L, 4398046642180L))
			{
				inputState.eventType = 1;
				inputState.direction = 8;
			}
			if (AppConfig.isActionHeld(35184372350976L, 35184372350976L))
			{
				inputState.eventType = 1;
				inputState.direction = 2;
			}
			if (AppConfig.isActionHeld(1081344L, 1081344L))
			{
				inputState.eventType = 1;
				inputState.direction = 1;
			}
			if (AppConfig.isActionHeld(8454144L, 8454144L))
			{
				inputState.eventType = 1;
				inputState.direction = 4;
			}
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * -1 marks every ghost slot as idle, so its timer index starts again from 0 on the next death.
	 */
	private static void clearSlotStates()
	{
		int idx = 0;
		while (idx < 4)
			slotStates[idx++] = -1;
	}

	private static void resetSlots()
	{
		int idx = 0;
		while (idx < 4)
			slotActive[idx++] = true;
	}

	/**
	 * Fixed-point scale with 10 fractional bits, e.g. scale 768 turns 100 into 75.
	 */
	public static int scaleToScreen(int value)
	{
		return value * scale >> 10;
	}

	/**
	 * Clears the intro and banner timers so the next countdown starts fresh, and resets the
	 * renderer's blinking.
	 */
	private static void resetTimers()
	{
		sizeGrowX = 0;
		sizeGrowY = 0;
		dropOffset = 0;
		bannerFade = 0;
		countdownStart = 0L;
		secondStart = 0L;
		lastCountTick = -1;
		countdownPausedAt = 0L;
		secondPausedAt = 0L;
		SpriteRenderer.blinkOn = true;
		SpriteRenderer.blinkCount = 0;
	}

	/**
	 * -500 places every trail point far off screen until real samples replace it.
	 */
	private static void clearPositions()
	{
		for (int g = 0; g < 4; g++)
		{
			for (int t = 0; t <= 7; t++)
			{
				trailPositions[g][t][0] = -500;
				trailPositions[g][t][1] = -500;
			}
		}
	}

	/**
	 * Starts the sparkle trail: marks all 8 entries empty and restarts the spawn schedule from age
	 * 0.
	 */
	private static void startSparkles()
	{
		sparkling = true;
		sparkleBit = 1;
		sparkleAge = 0;
		for (int i = 0; i < 8; i++)
		{
			sparkleTrail[i][2] = 127;
		}
		sparkleStep = 0;
		sparkleCount = 0;
	}

	/**
	 * Draws the sprite and an "x" count label centred in areaWidth, e.g. width 240, a 16 px sprite
	 * and 20 px of text give left = (240 - 37) / 2 = 101. On landscape screens of width 160 or
	 * more where the sprite is taller than half the space below rightBound, it also moves the
	 * stack start positions.
	 */
	private static void drawLabel(Graphics graphics, Sprite sprite, int count, int areaWidth, int bottom)
	{
		String label = new StringBuffer().append("x").append(count).toString();
		AppConfig.selectDefaultFont(0);
		int spriteWidth = sprite.getWidth();
		int spriteHeight = sprite.getHeight();
		int left = (areaWidth - (sprite.getWidth() + 1 + AppConfig.textWidth(AppConfig.encodeText(label)))) / 2;
		int textY = bottom - 24;
		if (((AppConfig.screenHeight - offsetRight) / 2 < spriteHeight)
				&& (AppConfig.screenHeight < AppConfig.screenWidth) && (AppConfig.screenWidth >= 160))
		{
			if (AppConfig.rawFlag == 0)
			{
				rightStackX = AppConfig.gridWidth + tileSize / 2;
				leftStackX = AppConfig.quarterWidth - tileSize / 2;
			}
			else
			{
				rightStackX = 0 + tileSize / 2;
				leftStackX = 0 - tileSize / 2;
			}
		}
		sprite.setPosition(left, bottom - spriteHeight - 1);
		sprite.paint(graphics);
		AppConfig.drawText(graphics, label, left + spriteWidth + 1, textY, 0);
	}
}
