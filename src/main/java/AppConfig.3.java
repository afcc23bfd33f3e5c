/*
 * Runs the game's full-screen canvas: it keeps all shared state in static fields, turns key and
 * pointer events into per-action bit masks, manages a fixed pool of twelve media players for music
 * and effects, and paints whichever screen the current state number selects. Key events look up
 * every bound action through keyBindings and set bits in keysPressed and keysHit, which the game
 * reads through isActionHeld and isActionPressed, with modeFlag choosing between two masks. Sound
 * requests go through playSound, which checks suspension, the enable flags and priorities before
 * it claims a slot. flushPending and stopAllSounds coordinate through the busy flag. The
 * constructor must run first, since it sets instance, display and the screen size that every other
 * method uses.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Registers itself as PlayerListener on players with a loop count other than 1, so the single
 * instance receives their events.
 */
public final class AppConfig extends Canvas implements Runnable, PlayerListener {
    private static String currentText;
    private static int[] counts;
    private static int[] levelCounts;
    private static boolean loading;
    private static char[] charTable;
    private static byte statusByte;
    private static int bonusLevel;
    private static byte[] colorData;
    private static byte[] blockData;
    private static byte[] indexData;
    private static byte[] extraData;
    private static SpriteFrame soundPlayer;
    private static int[][] layoutTable;
    private static int[] offsetPair = {0, 6};
    private static int[] stepOffsets = {0, 13, 26};
    private static byte[][] byteTables;
    private static int speed;
    private static byte errorFlag = 0;
    /**
     * Indexed by the low nine bits of a sound code; a playing sound with bit 0x8000 is displaced
     * only by one whose value is strictly higher.
     */
    private static int[] priorities = {10, 9};
    private static byte musicVolume = 70;
    private static byte musicVolume2 = 70;
    private static boolean musicAllowed = true;
    private static boolean musicOn = true;
    private static boolean cancelled = false;
    private static boolean busy = false;
    /**
     * Parallel arrays over the twelve player slots: the Player, its group index into activeCounts,
     * the sound code it holds (-1 when empty) and its remaining loop count.
     */
    private static Player[] players = new Player[12];
    private static int[] playerGroup = new int[12];
    private static int[] playerSoundIds = new int[12];
    private static int[] playerCounts = new int[12];
    /**
     * Counts started players per group, so every playerGroup value must be 0 or 1.
     */
    private static byte[] activeCounts = new byte[2];
    /**
     * Slot of the player started for a code with bit 0x8000, or -1 when there is none.
     */
    private static byte activePlayer = -1;
    private static int pendingSound = -1;
    private static int pendingLoops;
    private static int currentSoundId = -1;
    private static int queuedLoops;
    private static int modeFlag;
    /**
     * Action bit masks: keysPressed follows the physical keys, keysHit latches presses until
     * resetInput, and currentActions and keysLatched are cleared every frame.
     */
    private static long keysPressed = 0L;
    private static long keysHit = 0L;
    private static long currentActions = 0L;
    private static long keysReleased = 0L;
    private static long keysLatched = 0L;
    private static long lastInputTime = 0L;
    private static int cheatCode;
    private static int cheatModulus;
    private static boolean cheatsEnabled = true;
    private static int cheatFlags;
    /**
     * itemIndex records the pointer phase: 0 idle, 1 pressed, 2 dragged, 3 released.
     */
    private static int pointerX = 0;
    private static int pointerY = 0;
    private static int itemIndex = 0;
    public static AppConfig instance;
    private static Display display;
    private static long frameStart2;
    private static long lastFrameTime = 0L;
    /**
     * Bit 2 marks the suspended state that input and paint check; the constructor adds bit 4.
     */
    private static int flags = 1;
    public static Random random;
    public static int screenWidth = 360;
    public static int screenHeight = 640;
    public static short frameCounter2;
    private static PACMANCE midlet;
    private static int currentState;
    public static SpriteFrame[] frames;
    private static Image splashImage;
    private static int fadeTimer;
    private static int[] markers;
    public static int gameMode;
    static int loadStage;
    private static int loadTotal;
    private static boolean downPressed;
    private static boolean downHover;
    private static int dragStartX;
    private static int dragStartY;
    private static boolean blinking;
    private static int[] menuItems;
    private static int currentScreen;
    private static int levelCount;
    private static int maxRows;
    private static int firstRow;
    private static int[][] entries;
    private static int contentHeight;
    private static int textTop;
    private static int idleTimer;
    private static int headerHeight;
    static Sprite cursorSprite;
    private static int smallLineHeight;
    private static int cellSize;
    private static short[] frameDelays;
    private static byte[] pendingImage;
    private static int[] imageIds;
    private static int levelOffset;
    private static int scrollLimit;
    private static String infoKey;
    private static String infoText;
    private static boolean helpShown;
    static boolean gameOver;
    private static SoundPlayer currentDialog;

    /**
     * While cancelled is set, a request with bit 0x8000 replaces any earlier queued one, and
     * flushPending replays it once the players are rebuilt.
     */
    public static void playSound(int soundCode, int loops) {
        if (cancelled) {
            // While sound is suspended only music requests are queued for later
            if ((soundCode & 0x8000) != 0) {
                currentSoundId = soundCode;
                queuedLoops = loops;
            }
            return;
        }
        // Bits 13 and 14 form a field whose values 2 and 3 are rejected outright, so only 0 and 1
        // reach the players.
        if ((soundCode >> 13 & 3) >= 2) {
            return;
        }
        // Recounts started players per group in activeCounts, and marks slots without a Player as
        // holding no sound (-1).
        int i;
        for (i = 0; i < activeCounts.length; i += 1) {
            activeCounts[i] = 0;
        }

        for (i = 0; i < players.length; i += 1) {
            if (players[i] != null) {
                if (players[i].getState() == Player.STARTED) {
                    activeCounts[playerGroup[i]]++;
                }
            } else {
                playerSoundIds[i] = -1;
            }
        }

        // Bit 0x8000 decides which enable flag applies: musicAllowed for those codes, musicOn for
        // all others.
        boolean musicSound = (soundCode & 0x8000) != 0;
        if (musicSound && !musicAllowed || !musicSound && !musicOn) {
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
        i = playSound(soundCode);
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
     * Sleeps a millisecond at a time until flushPending clears busy, so players are not reset
     * while they are being rebuilt.
     */
    private static void waitForPlayers() {
        while (busy) {
            try {
                Thread.sleep(1L);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Leaves the suspended state by recreating a player for every slot that still holds a sound
     * code, restarting the interrupted player in activePlayer with its saved loop count, and then
     * replaying the request that playSound queued. busy is held during the rebuild so that
     * stopAllSounds waits.
     */
    private static void flushPending() {
        if (cancelled) {
            busy = true;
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

            busy = false;
            // The queued request is replayed only after busy drops and cancelled is false, so
            // playSound treats it as a normal request.
            if (currentSoundId >= 0) {
                playSound(currentSoundId, queuedLoops);
                currentSoundId = -1;
            }
        }
    }

    /**
     * Drops any queued request, waits for a rebuild to finish, then resets every existing player.
     * While suspended it does nothing more, and System.gc asks the VM to reclaim released media.
     */
    public static void stopAllSounds() {
        currentSoundId = -1;
        waitForPlayers();
        if (!cancelled) {
            for (int i = 0; i < players.length; i += 1) {
                if (players[i] != null) {
                    resetPlayer(i);
                }
            }

            activePlayer = -1;
            pendingSound = -1;
            System.gc();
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
        musicOn = sfx;
    }

    private static void applySoundFlags(boolean music, boolean sfx) {
        setSoundFlags(music, sfx, true);
    }

    // Bit mask of every action bound to the given key code
    private static long getActionMask(int keyCode) {
        long mask = 0L;
        // A key bound to several actions sets several bits; action indices must stay below 64 for
        // the shift into a long.
        for (int action = 0; action < keyBindings.length; action++) {
            for (int j = 0; j < keyBindings[action].length; j++) {
                if (keyBindings[action][j] == keyCode) {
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
        // Input is ignored for key code 0, for unbound keys and while flags bit 2 is set.
        if (keyCode != 0 && (mask = getActionMask(keyCode)) != 0L && (flags & 2) != 2) {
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
            // keysHit keeps the press until resetInput, so a tap released before the next frame
            // still counts.
            keysPressed |= mask;
            keysHit |= mask;
        }
    }

    public final void keyReleased(int keyCode) {
        releaseKey(keyCode);
    }

    /**
     * The drag start keeps the press position while later events overwrite pointerX and pointerY.
     */
    protected final void pointerPressed(int x, int y) {
        itemIndex = 1;
        pointerX = x;
        pointerY = y;
        dragStartX = pointerX;
        dragStartY = pointerY;
    }

    protected final void pointerReleased(int x, int y) {
        // While flags bit 2 is set, a tap resumes play instead of acting as input. It clears
        // input, rebuilds the players, stamps SoundPlayer.resumeTime and, in state 60 with
        // gameMode 2 and a dialog, restarts code 32768 looping before flags becomes 5.
        if ((flags & 2) == 2) {
            if ((flags & 2) == 2) {
                resetInput();
                System.gc();
                flushPending();
                System.gc();
                SoundPlayer.resumeTime = System.currentTimeMillis();
                if (currentDialog != null && currentState == 60 && gameMode == 2) {
                    silenceChannels();
                    playSound(32768, -1);
                }
                flags = 1;
                flags = 5;
                updateFrameTime();
            }
            updateFrameTime();
            return;
        }
        itemIndex = 3;
        pointerX = x;
        pointerY = y;
    }

    protected final void pointerDragged(int x, int y) {
        itemIndex = 2;
        pointerX = x;
        pointerY = y;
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
        if (itemIndex == 3) {
            itemIndex = 0;
        }

        for (int i = 0; i < 32; i++) {
            if (0L != 0L) {
                for (int j = 0; j < keyBindings[i].length; j++) {
                    releaseKey(keyBindings[i][j]);
                }
            }
        }
    }

    /**
     * A full reset that also drops held keys and the hit latch, and stamps lastInputTime with the
     * current time.
     */
    private static void resetInput() {
        keysHit = 0L;
        currentActions = 0L;
        keysPressed = 0L;
        keysLatched = 0L;
        lastInputTime = System.currentTimeMillis();
        itemIndex = 0;
    }

    /**
     * Returns the index of the single set bit, or Integer.MIN_VALUE when mask is zero, has several
     * bits set or lies beyond keyBindings.length.
     */
    private static int bitIndex(long mask) {
        for (int i = 0; i < keyBindings.length; i++) {
            if (1L << i == mask) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * modeFlag 1 switches every action query to its alternate mask, so markAction, isActionHeld
     * and isActionPressed must use the same pairing.
     */
    private static void markAction(long action, long altAction) {
        if (modeFlag == 1) {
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
        return modeFlag == 1
                ? (currentActions & altAction) != 0L ? true : false
                : (currentActions & action) != 0L ? true : false;
    }

    private static boolean isActionPressed(long action, long altAction) {
        return modeFlag == 1
                ? (keysPressed & altAction) != 0L ? true : false
                : (keysPressed & action) != 0L ? true : false;
    }

    private static void clearPointer() {
        itemIndex = 0;
    }

    protected AppConfig() {
    }

    public AppConfig(PACMANCE owner, Display targetDisplay) {
        // The shared instance and display are set first, since the sound and paint code read them.
        midlet = owner;
        instance = this;
        display = targetDisplay;
        frameCounter2 = -1;

        try {
            DataInputStream in;
            byte value;
            // c.p holds two volume bytes, one skipped byte and a short. Zero values keep the
            // defaults, and a missing or short file leaves everything at the defaults because the
            // catch swallows the failure.
            if ((value = (in = openResource("c.p")).readByte()) != 0) {
                musicVolume = value;
            }

            byte value2;
            if ((value2 = in.readByte()) != 0) {
                musicVolume2 = value2;
            }

            in.readByte();

            short counter;
            if ((counter = in.readShort()) != 0) {
                frameCounter2 = counter;
            }

            in.close();
        } catch (Throwable ignored) {
        }

        random = new Random();
        // Full-screen mode is set before the size is read, so layoutScreen gets the usable area.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        layoutScreen(screenWidth, screenHeight);
        initCheatCodes();
        // Priming lastFrameTime here makes the first timed frame measure from construction.
        updateFrameTime();
        flags |= 4;
    }

    /**
     * Returns milliseconds since the previous call and moves the mark; before any call
     * lastFrameTime is 0, so the first result is the whole clock value.
     */
    public static long updateFrameTime() {
        long elapsed = (frameStart2 = System.currentTimeMillis()) - lastFrameTime;
        lastFrameTime = frameStart2;
        return elapsed;
    }

    private static void exitGame() {
        try {
            resumeGame2();
            ((MIDlet) midlet).notifyDestroyed();
        } catch (Exception ignored) {
        }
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
        // The checks run in priority order: nothing while loading, then the error message, the
        // suspended screen, a blank screen for the dialog, and finally the per-state screens.
        if (loading) {
            return;
        }
        if (errorFlag != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("error saving message", 10, 10, 0);
            return;
        }
        if ((flags & 2) == 2) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            selectTrack(0, 1);
            soundPlayer.setFrame(0);
            drawPagedText(graphics, 0, 5, 0, screenWidth - 10, screenHeight - 20, 0, 3);
            return;
        }
        if (currentDialog != null && SoundPlayer.blankScreen) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        // In state 60 with a dialog, repaints are skipped while SoundPlayer.warningShown stays
        // true, so the dialog is drawn once per clearing of that flag.
        if (currentState == 60 && currentDialog != null) {
            if (SoundPlayer.warningShown) {
                return;
            }
            SoundPlayer.warningShown = true;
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
                // and the width 330, and x starts at 15. At half of loadTotal the end is 345 / 2 =
                // 172, so tiles go at 15, 26 … 169; at stage 0 the end is 0 and nothing is drawn.
                int end = ((x = (screenWidth - barWidth) / 2) + barWidth) * loadStage / loadTotal;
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
                    drawPagedText(graphics, 127, 1, screenHeight - cellSize, screenWidth - 2,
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
                // byte of the colour passed to fillRectAlpha.
                int alpha = fadeTimer % 300;
                if (rising) {
                    alpha = 300 - alpha;
                }
                if (alpha > 254) {
                    alpha = 254;
                }
                fillRectAlpha(graphics, screenWidth - frames[69].width >> 1, screenHeight - frames[69].height >> 1,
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
                fillRectAlpha(graphics, screenWidth - splashImage.getWidth() >> 1,
                        screenHeight - splashImage.getHeight() >> 1, splashImage.getWidth() + 1,
                        splashImage.getHeight() + 1, alpha << 24);
                return;
            }
            case 40: {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawStateScreen(graphics);
                textTop = 0;
                // menuItems[0] is the text id, screen 28 adds levelOffset, and id 20 draws no
                // text.
                int textId = menuItems[0];
                if (currentScreen == 28) {
                    textId += levelOffset;
                }
                if (textId != 20) {
                    if (screenType(currentScreen) != 3 && screenType(currentScreen) != 6
                            && screenType(currentScreen) != 8) {
                        if (currentDialog == null) {
                            // textTop sits below the header and cursor sprite, plus 40 minus half
                            // of (40 - half the height of frames[76]); screens 16, 1 and 17 leave
                            // that extra part out.
                            textTop = 1 + headerHeight + 2 + (cursorSprite.getHeight() + 1) + 40
                                    - (40 - frames[76].height / 2) / 2;
                            if (currentScreen == 16 || currentScreen == 1 || currentScreen == 17) {
                                textTop = 1 + headerHeight + 2 + (cursorSprite.getHeight() + 1);
                            }
                        }
                        selectTrack(0, 1);
                        soundPlayer.setFrame(0);
                        contentHeight = countLines(textId, screenWidth - 2) * (cellSize + speed);
                        drawPagedText(graphics, textId, 1, textTop, screenWidth - 2, contentHeight, 0, 17);
                        selectTrack(0, 1);
                    } else {
                        // Screen types 3, 6 and 8 use track 1 and smallLineHeight for the text
                        // height, and other types use cellSize; track 0 is restored afterwards
                        // either way.
                        selectTrack(1, 1);
                        soundPlayer.setFrame(0);
                        int lineCount = countLines(textId, screenWidth - 2);
                        contentHeight = (smallLineHeight + speed) * lineCount;
                        drawPagedText(graphics, textId, 1, textTop, screenWidth - 2, contentHeight, 0, 17);
                        selectTrack(0, 1);
                    }
                }
                // For type 8, scrollLimit is textId - 80, floored at 0.
                if (screenType(currentScreen) == 8 && (scrollLimit = textId - 79 - 1) < 0) {
                    scrollLimit = 0;
                }
                switch (screenType(currentScreen)) {
                    case 0:
                        drawOptionList(graphics);
                        break;
                    case 1: {
                        soundPlayer.setFrame(1);
                        int y = 40;
                        int start = 0;
                        // List rows are clipped to the band from y 40 down to 80 pixels above the
                        // bottom.
                        graphics.setClip(0, 40, screenWidth, screenHeight - 80 - 40);
                        // From index 4, frameDelays holds line end offsets at even positions, so a
                        // row whose line index is not 0 resumes one past the previous row's end.
                        if (entries[firstRow][1] != 0) {
                            start = frameDelays[2 * (firstRow - 1) + 4] + 1;
                        }
                        // Draws maxRows + 1 rows so that a partly visible last row still shows,
                        // stopping at levelCount.
                        for (int row = firstRow; row < firstRow + maxRows + 1 && row < levelCount; row++) {
                            byte[] bytes = getBlockBytes(entries[row][0]);
                            int endIndex = 2 * entries[row][1] + 4;
                            // A line starting with the 7-byte marker stands for an image
                            boolean isImage = false;
                            if (frameDelays[endIndex] - start >= 7) {
                                isImage = true;
                                for (int n = 0; n < 7; n++) {
                                    if (bytes[start + n] != pendingImage[n]) {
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
                                for (int pos = frameDelays[endIndex] - 1; pos >= start + 7; pos--) {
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
                                drawEncodedText(graphics, bytes, 10 * screenWidth / 240, y, start,
                                        frameDelays[endIndex], 20);
                                // Text rows advance by bonusLevel + speed, and image rows by the
                                // frame height.
                                y += bonusLevel + speed;
                            }
                            // The next row starts one byte past this row's end offset, skipping
                            // the separator.
                            start = frameDelays[endIndex] + 1;
                        }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        drawArrows(graphics);
                        break;
                    }
                    case 3:
                        drawGameArea(graphics);
                        break;
                    case 5:
                        drawEntryList(graphics);
                        break;
                    case 6:
                        drawNameEntry(graphics);
                        break;
                    case 7:
                        drawPageButtons(graphics);
                        break;
                    case 8:
                        drawHighScores(graphics);
                        break;
                    default:
                        break;
                }
                // The overlay is drawn after every state-40 screen type, on top of the list or
                // area.
                drawOverlay(graphics);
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
                currentDialog.paint2(graphics);
                return;
            case 70:
                return;
            default:
                break;
        }
    }
}
