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
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Serves as the Canvas that is repainted, the Runnable that FrameLoop.task schedules each frame,
 * and the PlayerListener that instance registers again on players it recreates.
 */
public final class AppConfig extends Canvas implements Runnable, PlayerListener {
    private static String archiveName;
    private static int archiveLength;
    private static int[] entryOffsets;
    private static int[] entrySizes;
    private static boolean exitRequested;
    private static boolean archiveOpen;
    private static byte textState;
    private static int fontHeight;
    private static byte[] textData;
    private static short[] textOffsets;
    private static byte[] glyphWidths;
    private static byte[] glyphData;
    private static byte[] glyphMap;
    private static byte[][][] glyphCache;
    private static short[][] stringTables;
    // entry index table of the "imgs" archive
    private static int[] imageArchiveIndex = {0, 1, 15, 16, 17, 21, 26, 32, 34, 44, 52, 63, 66, 69, 70, 71, 72, 73,
            74, 75, 78, 99, 100};
    private static int[] levelArchiveIndex = {0, 6};
    private static int[] textArchiveIndex = {0, 13, 26};
    // entry index table of the "sintable" archive
    private static int[] sinTableIndex = {0, 1};
    /**
     * Holds up to 13 blocks. A language switch clears all 13 slots and sets every textBlockIds
     * entry to -1, so loadTexts has to read them again.
     */
    private static byte[][] textBlocks;
    private static short[] textBlockIds;
    /**
     * Has 23 slots, the same count as imageArchiveIndex, and all of them are cleared on a language
     * switch.
     */
    private static byte[][] imageEntryCache;
    private static int cacheCount = 0;
    /**
     * Indexed by entry number. When a range is pending, the language switch nulls every slot from
     * pendingRange[1] up to pendingRange[1] + pendingRange[2] - 1.
     */
    private static byte[][] entryCache;
    private static byte loadedLanguage;
    // [0]: -1 when nothing is pending, [1]: first entry, [2]: entry count
    private static short[] pendingRange = new short[3];
    /**
     * Five slots, all nulled after a language switch so that no line built from the old texts
     * stays in use.
     */
    private static short[][] textLines = new short[5][];
    private static int lineSpacing;
    private static int[] languageIds;
    private static boolean initialized;
    /**
     * 0 means no exit prompt. At 1 the next frame moves it to 2, and at 2 one key mask exits the
     * game while another sets it back to 0. While it is nonzero, screen updates are skipped.
     */
    private static byte exitConfirmState = 0;
    // sound played for each game event, -1 for none
    private static int[] eventSounds = {32768, -1, -1, -1, -1, -1, -1, 40961, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private static boolean musicEnabled = true;
    private static boolean effectsEnabled = true;
    /**
     * Set by the first pause that closes the players, and by a deviceUnavailable event. Because
     * pause checks it first, the current sound is recorded only once per interruption.
     */
    private static boolean audioInterrupted = false;
    /**
     * pause spins while this is true, so it never closes players that are in use.
     */
    private static boolean audioBusy = false;
    /**
     * Slot arrays of length 12 that run in parallel: the player, its stream, its type, its sound
     * id and the loops it has left.
     */
    private static Player[] players = new Player[12];
    private static InputStream[] playerStreams = new InputStream[12];
    private static int[] playerTypes = new int[12];
    private static int[] playerSoundIds = new int[12];
    private static int[] playerLoops = new int[12];
    /**
     * Slot of the sound that is playing, or -1. pause reads this slot's sound id and loop count.
     */
    private static byte currentPlayer = -1;
    private static int resumeSound = -1;
    private static int resumeLoops;
    private static int orientation;
    /**
     * Key bit masks. previousKeysPressed keeps the mask from the frame before, and repeatKeys
     * collects held keys for auto-repeat.
     */
    private static long keysDown = 0L;
    private static long keysPressed = 0L;
    private static long previousKeysPressed = 0L;
    private static long repeatKeys = 0L;
    private static long lastRepeatTime = 0L;
    /**
     * While this is positive, every frame clears keysDown and keysPressed. The frame that brings
     * it to zero also calls resetKeys.
     */
    private static int inputBlockFrames = 0;
    /**
     * In screen 10 any nonzero value ends the splash. The value is cleared at the end of every
     * screen-10 frame.
     */
    private static int pendingKey = 0;
    public static AppConfig instance;
    private static Display display;
    private static boolean limitFrameRate = true;
    private static long frameTime;
    private static long lastFrameTime = 0L;
    // bit 1: running, bit 2: paused, bit 4: shown, bit 8: waiting for resume
    private static int runState = 1;
    public static int screenWidth = 360;
    public static int screenHeight = 640;
    /**
     * If positive, run pauses once the gap between two frames exceeds this many milliseconds while
     * the shown bit is set. If zero or less, hideNotify pauses at once.
     */
    public static short pauseDelay;
    private static boolean audioInitialized = false;
    private static PACMANCE midlet;
    /**
     * Current screen code. New values are written to pendingScreen and take effect through
     * applyPendingScreen at the end of a frame.
     */
    private static int screen;
    public static ImageResource[] images;
    static int[] imageIds;
    private static Image splashImage;
    /**
     * Counts down by 10 per frame in screens 19 and 20. From 595 it first drops below zero on the
     * 60th frame, since 595 - 600 = -5, which is about 3.9 s at 65 ms a frame.
     */
    private static int fadeLevel;
    /**
     * One 64x64 tile of ARGB pixels (4096 ints). fillColor records the colour it currently holds.
     */
    private static int[] fillBuffer;
    private static int fillColor;
    public static boolean showSoundMode;
    private static long soundModeShownTime;
    public static boolean skipIntro;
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
    static int loadStep;
    private static boolean needsRedraw;
    private static int scrollOffset;
    private static int selectedOption;
    static boolean layoutReady;
    private static boolean penDown;
    private static boolean penDragged;
    private static boolean penReleased;
    private static boolean penMoved;
    private static int[] menuLayout;
    private static int menuId;
    private static int menuItemCount;
    private static int[] languageMenu;
    private static int visibleItems;
    private static int soundIconFrame;
    private static int transitionTimer;
    private static int nextScreen;
    private static int minVisibleRows;
    private static int visibleRows;
    /**
     * Counts from 4 down to -4 and then wraps to 5. A key press sets it to -1.
     */
    private static int splashCounter;
    private static int headerHeight;
    static Sprite titleSprite;
    private static Sprite buttonSprite;
    private static Sprite arrowSprite;
    private static int menuSelection;
    private static int menuScroll;
    static byte progress;
    static int[] highScores;
    /**
     * Written raw by saveSettings with no length in front, so a reader has to know its size in
     * advance.
     */
    static byte[] unlockedLevels;
    private static boolean vibrationEnabled;
    static int languageIndex;
    private static String exitUrl;
    private static boolean layoutDirty;
    private static PACMANCE platformMidlet;
    private static int pendingScreen;
    private static GameScreen gameScreen;
    public static int frameCount;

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
                display.callSerially(FrameLoop.task);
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
        // For example, with pauseDelay 500 and a gap of 800 ms between frames while the shown bit
        // is set, the game pauses here. The rest of this frame then skips the screen update.
        if (pauseDelay > 0 && (runState & 4) == 4 && elapsed > pauseDelay) {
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
        // Adds held keys to repeatKeys when a key was pressed since the last clear, and otherwise
        // at most every 300 ms.
        if (keysPressed != 0L || System.currentTimeMillis() - lastRepeatTime > 300L) {
            repeatKeys |= keysDown;
            lastRepeatTime = System.currentTimeMillis();
        }
        if (inputBlockFrames > 0) {
            inputBlockFrames--;
            keysDown = 0L;
            keysPressed = 0L;
            if (inputBlockFrames == 0) {
                resetKeys();
            }
        }
        lastFrameTime = frameTime;
        // While the exit prompt is up, no screen logic or input update runs. The pending screen,
        // audio servicing and repaint below still do.
        if (exitConfirmState != 0) {
            if (exitConfirmState == 1) {
                exitConfirmState = 2;
            }
            if (exitConfirmState == 2) {
                if (checkKeys(532480L, 532480L)) {
                    exitGame();
                } else if (checkKeys(20512L, 20512L)) {
                    exitConfirmState = 0;
                }
            }
        } else if ((runState & 2) != 2) {
            // Saves last frame's press mask before clearing it, so code comparing the two masks
            // can tell new presses from held ones.
            previousKeysPressed = keysPressed;
            keysPressed = 0L;
            updateInput();
            switch (screen) {
                // The start screen only forwards to screen 5 on the next frame.
                case 0:
                    {
                        pendingScreen = 5;
                        resetTimer();
                        break;
                    }
                // Waits until isReady holds, then switches language. An unset index of -1 falls
                // back to language 0.
                case 5:
                    if (isReady()) {
                        if (languageIndex == -1) {
                            languageIndex = 0;
                        }
                        int language = languageIndex;
                        if (languageMenu[0] != -1 && loadedLanguage == languageIds[language]) {
                            reloadTexts(2);
                        }
                        languageIndex = language;
                        // Frees every entry of the pending range: its cached bytes, its text block
                        // when textBlockFor gives a slot above 0, and its block. Setting
                        // pendingRange[0] to -1 marks the range as handled.
                        if (pendingRange[0] != -1) {
                            int entry = pendingRange[1];
                            short count = pendingRange[2];
                            for (int n = 0; n < count; n++) {
                                entryCache[entry] = null;
                                int textBlock;
                                if ((textBlock = textBlockFor(entry)) > 0) {
                                    textBlocks[textBlock] = null;
                                }
                                freeBlock(blockIndex(entry, false));
                                entry++;
                            }
                            pendingRange[0] = -1;
                        }
                        // The byte cast keeps only the low 8 bits of the index.
                        loadedLanguage = (byte) language;
                        cacheCount = 0;
                        for (int n = 0; n < 13; n++) {
                            textBlockIds[n] = -1;
                        }
                        if (pendingRange[0] != -1) {
                            loadTexts();
                        }
                        for (int n = 0; n < 5; n++) {
                            textLines[n] = null;
                        }
                        if (textBlocks != null) {
                            for (int n = 0; n < 13; n++) {
                                textBlocks[n] = null;
                            }
                        }
                        if (imageEntryCache != null) {
                            for (int n = 0; n < 23; n++) {
                                imageEntryCache[n] = null;
                            }
                        }
                        loadTexts();
                        // Persists the chosen language together with the other settings.
                        saveSettings();
                        if (exitConfirmState != 0) {
                            openMenu(33);
                            exitConfirmState = 0;
                        } else {
                            showTransition(1, 2, true);
                        }
                        resetTimer();
                    }
                    break;
                // Screen 10 waits for a key and then moves on to screen 15.
                case 10:
                    if (--splashCounter <= -5) {
                        splashCounter = 5;
                    }
                    if (pendingKey != 0) {
                        splashCounter = -1;
                        pendingScreen = 15;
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
                        buttonSprite = new Sprite(getImage(74), images[74].width / 4, images[74].height / 3);
                        arrowSprite = new Sprite(getImage(73), images[73].width / 3, images[73].height);
                        openMenu(2);
                        resetTimer();
                        break;
                    }
                case 19:
                    // skipIntro asks for screen 10 at once. The fade below still runs on this
                    // frame.
                    if (skipIntro) {
                        switchScreen(10, true, 0);
                    }
                    // When the fade runs out, image 69 and the tile buffer are released, and
                    // fadeLevel is reset to 595 so screen 20 fades for the same 60 frames.
                    if ((fadeLevel -= 10) < 0) {
                        releaseImage(69);
                        fillBuffer = null;
                        fadeLevel = 595;
                        switchScreen(20, true, 0);
                    }
                    break;
                case 20:
                    if ((fadeLevel -= 10) < 0) {
                        splashImage = null;
                        fillBuffer = null;
                        switchScreen(10, true, 0);
                    }
                    break;
                case 30:
                    {
                        // resources are loaded one step per frame
                        boolean done;
                        // Steps: 1 collects garbage, 3 opens the image archive, 5 to 7 load images
                        // from it, 8 closes it and 9 starts the session and switches to screen 40.
                        // Loading is spread this way over nine frames.
                        switch (++loadStep) {
                            case 1:
                                {
                                    System.gc();
                                    resetTimer();
                                    done = false;
                                    break;
                                }
                            case 3:
                                {
                                    openArchive("imgs", imageArchiveIndex);
                                    resetTimer();
                                    done = false;
                                    break;
                                }
                            case 5:
                                {
                                    loadImage(71);
                                    resetTimer();
                                    done = false;
                                    break;
                                }
                            case 6:
                                {
                                    loadImage(66);
                                    loadImage(68);
                                    resetTimer();
                                    done = false;
                                    break;
                                }
                            case 7:
                                {
                                    loadImage(74);
                                    loadImage(73);
                                    buttonSprite = new Sprite(getImage(74), images[74].width / 4, images[74].height / 3);
                                    arrowSprite = new Sprite(getImage(73), images[73].width / 3, images[73].height);
                                    resetTimer();
                                    done = false;
                                    break;
                                }
                            case 8:
                                {
                                    closeArchive();
                                    resetTimer();
                                    done = false;
                                    break;
                                }
                            case 9:
                                Session.start();
                                done = true;
                                break;
                            default:
                                {
                                    resetTimer();
                                    done = false;
                                    break;
                                }
                        }
                        if (done) {
                            switchScreen(40, true, 2);
                        }
                        break;
                    }
                case 40:
                    updateMenu();
                    break;
                case 45:
                    // transitionTimer counts down once per frame. At 0 the screen goes to
                    // nextScreen, unless that is 40. At -6 it goes to 40, so a transition to 40
                    // lasts six frames longer.
                    if (--transitionTimer == 0 && nextScreen != 40) {
                        pendingScreen = nextScreen;
                    }
                    if (transitionTimer == -6) {
                        pendingScreen = 40;
                    }
                    break;
                case 50:
                    {
                        // GameScreen.load is called again on every frame until it returns true. An
                        // exception counts as not loaded, so the screen stays at 50 and tries
                        // again.
                        boolean loaded = false;
                        try {
                            // An existing game screen is marked as resumed before it loads.
                            if (gameScreen != null) {
                                GameScreen.resumed = true;
                            }
                            loaded = GameScreen.load();
                        } catch (Exception e) {}
                        if (loaded) {
                            try {
                                Thread.sleep(100L);
                            } catch (Exception e) {}
                            pendingScreen = 60;
                        }
                        resetTimer();
                        break;
                    }
                case 60:
                    GameScreen.update();
                    GameScreen.animate();
                    if (checkKeys(8192L, 8192L)) {
                        GameScreen.menuOpen = true;
                    }
                    break;
                case 70:
                    if (checkKeys(8192L, 8192L)) {
                        closeScreen();
                    }
                    // With no exitUrl this key just closes the screen. Otherwise the URL goes to
                    // platformRequest, and the game exits even when that request throws.
                    if (checkKeys(274877923328L, 274877923328L)) {
                        if (exitUrl == null) {
                            closeScreen();
                            break;
                        }
                        String url = exitUrl;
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
            boolean soundKeyAllowed = screen != 0 && screen != 5 && screen != 10 && screen != 20 && screen != 30
                    && screen != 45
                    && (screen != 60 || GameScreen.level.status != 254 && GameScreen.level.status != 255)
                    && screen != 50;
            // Each press moves soundMode forward and shows the mode indicator. The indicator hides
            // 3000 ms after the last press.
            if (soundKeyAllowed && checkKeys(8589934592L, 8589934592L)) {
                showSoundMode = true;
                soundModeShownTime = System.currentTimeMillis();
                cycleSoundMode(true);
            }
            if (showSoundMode && System.currentTimeMillis() - soundModeShownTime > 3000L) {
                showSoundMode = false;
            }
            switch (screen) {
                case 10:
                    // Cleared at the end of every screen-10 frame, so only a key that arrives
                    // before the next frame's check ends the splash.
                    pendingKey = 0;
                    break;
                default:
                    break;
            }
        }
        applyPendingScreen();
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
            display.callSerially(FrameLoop.task);
        }
    }

    /**
     * With a positive pauseDelay, hiding does not pause. The run loop pauses later, when it sees a
     * long gap between frames.
     */
    public final void hideNotify() {
        if (pauseDelay <= 0) {
            pause();
        }
    }

    /**
     * Pauses only when the canvas is shown, initialized, running, not already paused and not
     * waiting for resume. The paused bit is set before waiting on audioBusy so that run stops its
     * updates.
     */
    public static void pause() {
        resetKeys();
        if ((runState & 4) == 4 && initialized) {
            if ((runState & 1) == 1 && (runState & 2) != 2 && (runState & 8) != 8) {
                runState |= 2;
                while (audioBusy) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {}
                }
                suspendAudio();
                if (!audioInterrupted) {
                    audioInterrupted = true;
                    // remember the playing sound so it can be restarted on resume
                    if (currentPlayer >= 0) {
                        // A finite count loses the play that has already started, so loops 3
                        // becomes 2. Zero and negative counts are kept as they are.
                        if ((resumeLoops = playerLoops[currentPlayer]) > 0) {
                            resumeLoops--;
                        }
                        resumeSound = playerSoundIds[currentPlayer];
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
            if (audioInitialized) {
                releaseAudio();
            }
            runState = 0;
        }
    }

    private static void resize(int width, int height) {
        // GameScreen.resizing keeps a nested call from starting a second relayout while one is in
        // progress.
        if (GameScreen.resizing) {
            return;
        }
        GameScreen.resizing = true;
        screenWidth = width;
        screenHeight = height;
        // Width less than height gives orientation 0, so 360x640 gives 0. Equal or wider sizes
        // give 1.
        if (screenWidth - screenHeight < 0) {
            orientation = 0;
        } else {
            orientation = 1;
        }
        resetKeys();
        layoutScreen(screenWidth, screenHeight);
        if (gameScreen != null) {
            // During loading (screen 50) the game layout is only flagged with layoutPending and
            // not run.
            if (screen != 50) {
                GameScreen.layout();
            } else {
                GameScreen.layoutPending = true;
            }
            // A resize during active play opens the in-game menu.
            if (screen == 60 && (runState & 2) != 2) {
                GameScreen.menuOpen = true;
            }
        }
        if (screen == 40 || screen == 45) {
            rebuildMenu();
            if (menuType(menuId) == 1) {
                scrollToItem(menuSelection);
            }
            if (menuType(menuId) == 5) {
                selectFont(0, 1);
                // For example, with screenHeight 640, headerHeight 20, a title sprite 30 high,
                // image 60 40 high and a row of 16 + 4: 640 - 134 - 40 - 40 + 40 = 466, and 466 /
                // 20 = 23 rows.
                visibleRows = (screenHeight - (1 + headerHeight + 2 + (titleSprite.getHeight() + 1)
                        + images[60].height + 40) - 40 - images[60].height + 40) / (fontHeight + lineSpacing);
                // Width passed to layoutMenu: the screen minus two image-61 widths plus two
                // quarters of that width. A 360 screen and a 40-wide image give 360 - 80 + 20 =
                // 300.
                layoutMenu(menuLayout[1], screenWidth - 2 * images[61].width + 2 * (images[61].width / 4));
                if (visibleRows < minVisibleRows) {
                    // The fallback numerator is 40 smaller than the first, so with the numbers
                    // above it gives 426 / 20 = 21 rows.
                    visibleRows = (screenHeight - (1 + headerHeight + 2 + (titleSprite.getHeight() + 1)
                            + images[60].height + 40) - 40 - images[60].height) / (fontHeight + lineSpacing);
                    layoutMenu(menuLayout[1], screenWidth - 2 * images[61].width + 2 * (images[61].width / 4));
                }
            }
            // Scrolls to the end of the list. Twelve items with eight visible give an offset of 4.
            scrollOffset = 0;
            if (menuItemCount > visibleItems) {
                scrollOffset = menuItemCount - visibleItems;
            }
        }
        // Clearing layoutReady forces a fresh layout. The closing pause call is still subject to
        // all of pause's own conditions.
        layoutReady = false;
        menuScroll = 0;
        GameScreen.resizing = false;
        pause();
    }

    protected final void sizeChanged(int width, int height) {
        resize(width, height);
    }

    // stores how long the running game timers had been going when the game was paused
    private static void recordPauseTimes() {
        // Each offset is elapsed time since its start, so a start at 1000 and a current time of
        // 4500 give 3500. A start time of 0 means the timer is not running, and its offset stays
        // 0.
        if (gameScreen != null) {
            GameScreen.levelTimeOffset = 0L;
            GameScreen.bonusTimeOffset = 0L;
            if (GameScreen.levelStartTime > 0L) {
                GameScreen.levelTimeOffset = System.currentTimeMillis() - GameScreen.levelStartTime;
            }
            if (GameScreen.bonusStartTime > 0L) {
                GameScreen.bonusTimeOffset = System.currentTimeMillis() - GameScreen.bonusStartTime;
            }
            GameScreen.resumed = true;
        }
    }

    /**
     * Most cases build a String and return it through encodeText. Case 0 returns getTextBytes(5)
     * directly, and unknown items give an empty string.
     */
    private static byte[] menuLabel(int item) {
        String label;
        switch (item) {
            case 0:
                return getTextBytes(5);
            case 1:
                // Items 1 to 5 join a letter, text 12 and one of texts 7 to 11 with single spaces
                // between them.
                label = new StringBuffer().append("W ").append(getText(12)).append(" ").append(getText(7)).toString();
                break;
            case 2:
                label = new StringBuffer().append("Z ").append(getText(12)).append(" ").append(getText(8)).toString();
                break;
            case 3:
                label = new StringBuffer().append("A ").append(getText(12)).append(" ").append(getText(9)).toString();
                break;
            case 4:
                label = new StringBuffer().append("D ").append(getText(12)).append(" ").append(getText(10)).toString();
                break;
            case 5:
                label = new StringBuffer().append("S ").append(getText(12)).append(" ").append(getText(11)).toString();
                break;
            case 6:
                label = "N";
                break;
            case 7:
                label = "B";
                break;
            case 11:
                label = getText(145);
                break;
            case 16:
                label = getText(153);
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
                label = getText(154);
                break;
            case 20:
                // Items 20 and 21 are empty without a current session. Item 22 shows text 158 with
                // a session and text 159 without one.
                if (Session.current != null) {
                    label = getText(156);
                    break;
                }
                label = "";
                break;
            case 21:
                if (Session.current != null) {
                    label = getText(157);
                    break;
                }
                label = "";
                break;
            case 22:
                if (Session.current != null) {
                    label = getText(158);
                    break;
                }
                label = getText(159);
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
                if (playerLoops[index] != 0) {
                    playerLoops[index]--;
                    if (playerLoops[index] != 0) {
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
            audioInterrupted = true;
        }
        // A device that comes back resumes audio only if the game is not paused, so sound does not
        // start behind the pause screen.
        if (event == "deviceAvailable" && (runState & 2) != 2) {
            resumeAudio();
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
     * Fixed field order: user name, user id and region as UTF strings (null written as ""), six
     * high-score ints, the raw unlockedLevels bytes, the vibration flag, then soundMode, progress
     * and selectedOption as single bytes, then languageIndex as an int. Any failure is ignored,
     * and the stream is closed on both paths.
     */
    public static void saveSettings() {
        DataOutputStream stream = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            (stream = new DataOutputStream(bytes)).writeUTF(Session.userName != null ? Session.userName : "");
            stream.writeUTF(Session.userId != null ? Session.userId : "");
            stream.writeUTF(Session.region != null ? Session.region : "");
            stream.writeInt(highScores[0]);
            stream.writeInt(highScores[1]);
            stream.writeInt(highScores[2]);
            stream.writeInt(highScores[3]);
            stream.writeInt(highScores[4]);
            stream.writeInt(highScores[5]);
            stream.write(unlockedLevels);
            stream.writeBoolean(vibrationEnabled);
            stream.writeByte(soundMode);
            stream.writeByte(progress);
            stream.writeByte(selectedOption);
            stream.writeInt(languageIndex);
            // Only a fully written buffer reaches writeRecord, because any exception above skips
            // this call.
            writeRecord(bytes);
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
        if ((effectsEnabled || musicEnabled) && !isPlaying(sound) && sound != -1) {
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
        if (screen == 40 && gameScreen != null) {
            return;
        }
        muteAudio();
        switch (soundMode) {
            case 2:
                // Mode 2 during game mode 0 starts sound 32768 with endless loops when the in-game
                // menu is closed, and calls resumeMusic when it is open.
                if (screen == 60 && GameScreen.mode == 0) {
                    if (!GameScreen.menuOpen) {
                        playSound(32768, -1);
                        break;
                    }
                    resumeMusic();
                }
                break;
            default:
                break;
        }
        restoreAudio();
    }

    private static void applySoundMode() {
        if (soundMode == 2) {
            // Picks icon frame 27 for mode 2, 28 for mode 1 and 24 otherwise, then hands the mode
            // to setAudio as two flags.
            soundIconFrame = 27;
        } else if (soundMode == 1) {
            soundIconFrame = 28;
        } else {
            soundIconFrame = 24;
        }
        setAudio(soundMode == 2, soundMode == 1, true);
    }

    public static void muteAudio() {
        // Saves both flags for restoreAudio, which waits 60 ms and passes them back to setAudio
        // with false as the third argument.
        savedMusic = musicEnabled;
        savedEffects = effectsEnabled;
        if (savedMusic || savedEffects) {
            setAudio(true, true, true);
        }
    }

    public static void restoreAudio() {
        try {
            Thread.sleep(60L);
        } catch (Exception e) {}
        setAudio(savedMusic, savedEffects, false);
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
            images[id] = new ImageResource();
            byte[] data = readEntry(id);
            images[id].load(data, 0);
        }
        closeArchive();
    }

    // loads an image from the already opened archive
    private static void loadImage(int id) {
        // Does nothing for an image that is already loaded. Otherwise the archive must already be
        // open, as in loading step 5.
        if (images[id] == null) {
            images[id] = new ImageResource();
            byte[] data = readEntry(id);
            images[id].load(data, 0);
        }
    }

    public static void loadImageFromArchive(int id) {
        // Opens and closes the archive only when the image is missing, so a loaded image costs no
        // archive access.
        if (images[id] == null) {
            openArchive("imgs", imageArchiveIndex);
            images[id] = new ImageResource();
            byte[] data = readEntry(id);
            images[id].load(data, 0);
            closeArchive();
        }
    }

    public static void releaseImage(int id) {
        // Only drops the reference, so the memory comes back through garbage collection, which
        // screen 15 triggers right after its release.
        if (images[id] != null) {
            images[id] = null;
        }
    }
}
