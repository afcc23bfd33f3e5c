/*
 * Keeps one set of static state for a touch and key driven menu and play screen, plus helpers that
 * load numbered entries from named archives. updateInput runs per input pass and picks handling by
 * currentState. In state 60 it turns swipes or taps into direction masks through markAction. In
 * state 40 it lays out the buttons and calls processDrag, which hit-tests the buttons, tracks
 * highlight and hold-repeat, and delays each activation until a blink set up by beginSlide has
 * ended. tick then reads the key masks to move list, grid and name-editor cursors, runs the online
 * score steps, and clears the masks at the end.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

/**
 * Every field and method here is static, so all callers share one copy of the input, menu and
 * layout state.
 */
public final class AppConfig extends Canvas implements Runnable, PlayerListener {
    private static String archiveName;
    private static int[] scoreTable;
    private static int[] colorTable;
    private static byte loadStage;
    private static ImageSequence[] sequenceCache;
    private static byte[] rawBytes;
    /**
     * Default size; setupLevel derives screenHintStart and the scrollX range from these two
     * values.
     */
    public static int screenWidth = 360;
    public static int screenHeight = 640;
    public static short soundLevel;
    private static int currentState;
    public static ImageSequence[] frames;
    static int[] frameLengths;
    /**
     * Touch targets. Each hit test reads row as the left x and col as the top y, with width and
     * height giving the extent.
     */
    private static TouchButton[] buttons;
    /**
     * These four highlight flags are set by processDrag and all cleared once the pointer leaves
     * the selX/selY/selWidth/selHeight rectangle, or on release.
     */
    private static boolean leftHover;
    private static boolean leftDrag;
    private static boolean downPressed;
    private static boolean downHover;
    private static int selX;
    private static int selY;
    private static int selWidth;
    private static int selHeight;
    /**
     * Absolute menuItems index of the toggle entry last pressed on screens 1, 6 and 18.
     */
    private static int row;
    /**
     * Scroll offset into menuItems: on-screen button index maps to menuItems[col + skippedItems +
     * index + 1].
     */
    private static int col;
    /**
     * dragX and dragY hold the swipe anchor; -1 means no anchor yet.
     */
    private static int dragX;
    private static int dragY;
    /**
     * 0 selects swipe input in state 60; any other value selects taps read relative to the player
     * position.
     */
    private static int inputMode;
    /**
     * Number of entries carrying the 4096 flag up to the tapped item, counted on release for
     * screen kind 0.
     */
    private static int skippedItems;
    public static int gameMode;
    static boolean buttonsBuilt;
    /**
     * While true, processDrag and the movement part of tick do nothing.
     */
    private static boolean blinking;
    private static int blinkCounter;
    private static boolean blinkDone;
    /**
     * Index given to beginSlide, read when the blink ends; -1 once consumed.
     */
    private static int pendingDir;
    private static boolean afterLoad;
    private static boolean hasStarted;
    /**
     * Time of the last hold-repeat firing; 0 means no hold is in progress.
     */
    private static long holdStart;
    /**
     * In tap mode this is set on release, and the next press or move is read as a direction target
     * and clears it.
     */
    private static boolean dragging;
    private static int[][] itemTable;
    private static byte[][] menuVisible;
    /**
     * Entries start at index 1; the last two positions serve as the two action slots in
     * menuVisible, so list navigation stops at length - 3.
     */
    private static int[] menuItems;
    private static int currentScreen;
    private static int currentIndex;
    /**
     * When itemCount is below this, kinds 0 and 3 show scroll buttons and the grid on screen 4
     * scrolls instead of wrapping.
     */
    private static int columnThreshold;
    private static int itemCount;
    /**
     * screenHintWidth and screenHintStart bound firstRow; scroll buttons appear on kinds 1 and 5
     * when the width exceeds the start.
     */
    private static int screenHintWidth;
    private static int screenHintStart;
    private static int firstRow;
    private static int gestureMarkerWidth;
    private static int gestureMarkerHeight;
    /**
     * Horizontal position that tick advances and wraps between -(screenWidth + gestureMarkerWidth)
     * / 2 and +(screenWidth + gestureMarkerWidth) / 2.
     */
    private static int scrollX;
    static Sprite cursorSprite;
    /**
     * Grid state for screen 4: 12 cells in columnCount columns, column is the cell index, gridRow
     * its row and firstIndex the first shown row.
     */
    private static int columnCount;
    private static int firstIndex;
    private static int column;
    private static int gridRow;
    /**
     * Name editor: ten positions, cycleValues[i] indexes alphabet in the range 0 to alphaMax - 1,
     * and cursorDigit is the edited position.
     */
    private static int alphaMax;
    private static int cursorDigit;
    private static byte[] cycleValues;
    private static char[] alphabet;
    private static int levelRow;
    private static int nextScreen;
    private static boolean isNewRecord;
    private static int optionIndex;
    private static int pageCount;
    static int pendingScreen;
    private static int score;
    private static int record;
    private static boolean isTransitioning;
    private static boolean hasNewName;
    private static boolean hideSubtitle;
    private static boolean optionChanged;
    private static int saveStep;
    private static boolean soundToggled;
    private static boolean layoutPending;
    static int canvasWidth;
    static int selectedKey;

    /**
     * An empty array does nothing; a null array throws NullPointerException before any call.
     */
    public static void preloadAll(int[] ids) {
        for (int index = 0; index < ids.length; index++) {
            releaseImage(ids[index]);
        }
    }

    /**
     * Loads on first use, then returns only the first frame of the sequence; this relies on
     * preloadImage filling frames[index].
     */
    public static Image getFrameImage(int index) {
        if (frames[index] == null) {
            preloadImage(index);
        }

        return frames[index].frames[0];
    }

    /**
     * Offset tables passed to initArchive together with an archive name; mapsTable, offsetsB and
     * musicIds hold the same values.
     */
    private static int[] offsetsA = {0, 6};
    private static int[] offsetsB = {0, 13, 26};
    private static int[] mapsTable = {0, 13, 26};
    private static int[] dotsTable = {0, 106};

    /**
     * Each loader calls initArchive, reads one entry and then calls closeArchive, so the read
     * always sits between the open and the close.
     */
    public static byte[] loadDots(int index) {
        initArchive("dots", dotsTable);
        byte[] data = readEntry(index);
        closeArchive();
        return data;
    }

    private static byte[][] spriteData;
    private static int glyphWidth;
    private static int gapWidth;
    private static byte[] dotBytes;
    private static byte[] colorData;

    public static byte[] loadScene(int index) {
        initArchive("scen", offsetsA);
        byte[] data = readEntry(index);
        closeArchive();
        return data;
    }

    public static byte[] loadMap(int index) {
        initArchive("maps", mapsTable);
        byte[] data = readEntry(index);
        closeArchive();
        return data;
    }

    /**
     * Only opens the archive: no entry is read and closeArchive is not called here.
     */
    public static void loadTurns() {
        initArchive("turns", offsetsB);
    }

    /**
     * 64-bit action masks; tick zeroes all three at the end of a pass when keysHeld is nonzero.
     */
    private static long keysPressed = 0L;
    private static long keysHeld = 0L;
    private static long currentActions = 0L;
    private static int idleCount = 0;
    private static int touchX = 0;
    private static int touchY = 0;
    /**
     * 1 and 2 are handled as a press and a touch in progress, 3 as the end of a touch, after which
     * it is reset to 0.
     */
    private static int touchAction = 0;
    /**
     * Starts at 1; tick clears bit 4 while the online score calls run and sets it again after
     * them.
     */
    private static int stateFlags = 1;
    public static int gameMode2;

    public static void loadWays() {
        // The ways archive is opened with the musicIds table.
        initArchive("ways", musicIds);
    }

    private static int[] bitmapTable = {0, 1};
    private static int[] musicIds = {0, 13, 26};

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
                    GameView.pauseSprite.setFrame(0);
                    if (inputMode == 0) {
                        // A release over any button requests the menu; the loop does not break, so
                        // overlapping buttons just set the same flag again.
                        if (touchAction == 3) {
                            for (int index = 0; index < buttons.length; ++index) {
                                if (touchY >= buttons[index].col && touchY <= buttons[index].col + buttons[index].height
                                        && touchX >= buttons[index].row
                                        && touchX <= buttons[index].row + buttons[index].width) {
                                    GameView.menuRequested = true;
                                }
                            }

                            // Clears the anchor so the next touch starts a fresh swipe.
                            touchAction = 0;
                            dragX = -1;
                            dragY = -1;
                        } else if (touchAction == 1) {
                            // A press that starts on a button returns before the anchor is set, so
                            // it never starts a swipe.
                            for (int index = 0; index < buttons.length; ++index) {
                                if (touchY >= buttons[index].col && touchY <= buttons[index].col + buttons[index].height
                                        && touchX >= buttons[index].row
                                        && touchX <= buttons[index].row + buttons[index].width) {
                                    GameView.pauseSprite.setFrame(1);
                                    return;
                                }
                            }

                            dragX = touchX;
                            dragY = touchY;
                        } else if (touchAction == 2) {
                            // A move with no earlier press anchors here, which gives a zero delta
                            // on this pass.
                            if (dragX == -1) {
                                dragX = touchX;
                                dragY = touchY;
                            }

                            for (int index = 0; index < buttons.length; ++index) {
                                if (touchY >= buttons[index].col && touchY <= buttons[index].col + buttons[index].height
                                        && touchX >= buttons[index].row
                                        && touchX <= buttons[index].row + buttons[index].width) {
                                    GameView.pauseSprite.setFrame(1);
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
                    } else if (touchAction == 3) {
                        for (int index = 0; index < buttons.length; ++index) {
                            if (touchY >= buttons[index].col && touchY <= buttons[index].col + buttons[index].height
                                    && touchX >= buttons[index].row
                                    && touchX <= buttons[index].row + buttons[index].width) {
                                GameView.menuRequested = true;
                            }
                        }

                        touchAction = 0;
                        // In tap mode the release arms dragging, so the following press picks a
                        // direction.
                        dragging = true;
                    } else if (touchAction == 1 || touchAction == 2) {
                        for (int index = 0; index < buttons.length; ++index) {
                            if (touchY >= buttons[index].col && touchY <= buttons[index].col + buttons[index].height
                                    && touchX >= buttons[index].row
                                    && touchX <= buttons[index].row + buttons[index].width) {
                                // Clearing dragging here means a press on a button never also
                                // counts as a direction tap.
                                GameView.pauseSprite.setFrame(1);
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
                            // offset, then labelOffset.
                            int centerX =
                                    0 + ((canvasWidth >> 1) + GameView.session.playfield.offsetX);
                            int centerY =
                                    GameView.scaleToScreen(GameView.session.playerSprite.spriteHeight + GameView.session.playfield.offsetY)
                                            + GameView.labelOffset;
                            // Deltas are measured from the lower-left corner of a labelSize square
                            // centred on that point. Example: centerX 180 and labelSize 40 give
                            // left 160, so a tap at x 200 has deltaX 40.
                            int left = centerX - GameView.labelSize / 2;
                            int bottom = centerY + GameView.labelSize / 2;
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
            // If buttons is null, for example after releaseLevel, the length read throws and ends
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
                    processState(menuVisible[currentScreen][menuItems.length - 2]);
                } else if (pendingDir == 0) {
                    processState(menuVisible[currentScreen][menuItems.length - 1]);
                } else if (pendingDir == 1) {
                    processState(menuVisible[currentScreen][menuItems.length - 2]);
                }

                blinkDone = false;
                pendingDir = -1;
            }

            // Drops every highlight as soon as the pointer moves outside the remembered button
            // rectangle.
            if (leftDrag || leftHover || downPressed || downHover) {
                if (touchY < selY
                        || touchY > selY + selHeight
                        || touchX < selX
                        || touchX > selX + selWidth) {
                    leftDrag = false;
                    leftHover = false;
                    downPressed = false;
                    downHover = false;
                }
            }

            if (touchAction == 1 || touchAction == 2) {
                for (int index = 0; index < buttons.length; ++index) {
                    if (touchY >= buttons[index].col && touchY <= buttons[index].col + buttons[index].height
                            && touchX >= buttons[index].row
                            && touchX <= buttons[index].row + buttons[index].width) {
                        int delay;
                        // The last button repeats action 41 while held. This happens on kinds 0
                        // and 3 when itemCount is below columnThreshold, on kinds 1 and 5 when
                        // screenHintWidth exceeds screenHintStart, and always on kind 6.
                        if ((
                                itemCount < columnThreshold
                                        && (getScreenKind(currentScreen) == 0
                                        || getScreenKind(currentScreen) == 3)
                                        && index == buttons.length - 1)
                                || (
                                screenHintWidth > screenHintStart
                                        && (getScreenKind(currentScreen) == 1
                                        || getScreenKind(currentScreen) == 5)
                                        && index == buttons.length - 1)
                                || getScreenKind(currentScreen) == 6
                                && index == buttons.length - 1) {
                            downHover = true;
                            downPressed = false;
                            selX = buttons[index].row;
                            selY = buttons[index].col;
                            selWidth = buttons[index].width;
                            selHeight = buttons[index].height;
                            // Repeat interval is 150 ms on kind 1 and 300 ms elsewhere. The first
                            // press fires at once and stores the time; later passes fire only when
                            // more than the interval has passed since the last firing.
                            delay = getScreenKind(currentScreen) == 1 ? 150 : 300;
                            if (holdStart == 0L) {
                                processState(41);
                                holdStart = System.currentTimeMillis();
                                return;
                            }

                            if (System.currentTimeMillis() - holdStart > delay) {
                                processState(41);
                                holdStart = System.currentTimeMillis();
                            }

                            return;
                        }

                        // Same rule as above for the second-to-last button, which repeats action
                        // 40.
                        if ((
                                itemCount < columnThreshold
                                        && (getScreenKind(currentScreen) == 0
                                        || getScreenKind(currentScreen) == 3)
                                        && index == buttons.length - 2)
                                || (
                                screenHintWidth > screenHintStart
                                        && (getScreenKind(currentScreen) == 1
                                        || getScreenKind(currentScreen) == 5)
                                        && index == buttons.length - 2)
                                || getScreenKind(currentScreen) == 6
                                && index == buttons.length - 2) {
                            downPressed = true;
                            downHover = false;
                            selX = buttons[index].row;
                            selY = buttons[index].col;
                            selWidth = buttons[index].width;
                            selHeight = buttons[index].height;
                            delay = getScreenKind(currentScreen) == 1 ? 150 : 300;
                            if (holdStart == 0L) {
                                processState(40);
                                holdStart = System.currentTimeMillis();
                                return;
                            }

                            if (System.currentTimeMillis() - holdStart > delay) {
                                processState(40);
                                holdStart = System.currentTimeMillis();
                            }

                            return;
                        }

                        // On screens 1, 6 and 18, entries 26, 29, 60 and 61 choose a side by touch
                        // x. Example: row 20 and width 200 give a split at 110; x beyond it sets
                        // leftHover, otherwise leftDrag.
                        if (currentScreen == 1 || currentScreen == 6 || currentScreen == 18) {
                            if (menuItems[col + skippedItems + index + 1] == 29
                                    || menuItems[col + skippedItems + index + 1] == 26
                                    || menuItems[col + skippedItems + index + 1] == 60
                                    || menuItems[col + skippedItems + index + 1] == 61) {
                                if (touchX > (buttons[index].row + buttons[index].width) / 2) {
                                    leftDrag = false;
                                    leftHover = true;
                                    selX = buttons[index].row;
                                    selY = buttons[index].col;
                                    selWidth = buttons[index].width;
                                    selHeight = buttons[index].height;
                                    row = col + skippedItems + index + 1;
                                } else {
                                    leftDrag = true;
                                    leftHover = false;
                                    selX = buttons[index].row;
                                    selY = buttons[index].col;
                                    selWidth = buttons[index].width;
                                    selHeight = buttons[index].height;
                                    row = col + skippedItems + index + 1;
                                }
                            }
                        } else if (getScreenKind(currentScreen) == 7
                                || getScreenKind(currentScreen) == 8) {
                            if (touchY >= buttons[index].col
                                    && touchY <= buttons[index].col
                                    + buttons[index].height
                                    && touchX >= buttons[index].row
                                    && touchX <= buttons[index].row
                                    + buttons[index].width) {
                                if (index == buttons.length - 2) {
                                    leftDrag = true;
                                    leftHover = false;
                                    selX = buttons[index].row;
                                    selY = buttons[index].col;
                                    selWidth = buttons[index].width;
                                    selHeight = buttons[index].height;
                                } else if (index == buttons.length - 1) {
                                    leftDrag = false;
                                    leftHover = true;
                                    selX = buttons[index].row;
                                    selY = buttons[index].col;
                                    selWidth = buttons[index].width;
                                    selHeight = buttons[index].height;
                                }
                            }
                        } else if (getScreenKind(currentScreen) == 6) {
                            if (touchY >= buttons[index].col
                                    && touchY <= buttons[index].col
                                    + buttons[index].height
                                    && touchX >= buttons[index].row
                                    && touchX <= buttons[index].row
                                    + buttons[index].width) {
                                if (index == buttons.length - 4) {
                                    leftDrag = true;
                                    leftHover = false;
                                    selX = buttons[index].row;
                                    selY = buttons[index].col;
                                    selWidth = buttons[index].width;
                                    selHeight = buttons[index].height;
                                } else if (index == buttons.length - 3) {
                                    leftDrag = false;
                                    leftHover = true;
                                    selX = buttons[index].row;
                                    selY = buttons[index].col;
                                    selWidth = buttons[index].width;
                                    selHeight = buttons[index].height;
                                }
                            }
                        } else if (getScreenKind(currentScreen) == 3
                                && index > 0) {
                            column = columnCount * firstIndex + index - 1;
                        }
                    }
                }
            } else if (touchAction == 3) {
                // Only buttons marked selected react to release, and only the first hit counts
                // because of the break.
                for (int index = 0; index < buttons.length; ++index) {
                    if (touchY >= buttons[index].col
                            && touchY <= buttons[index].col + buttons[index].height
                            && touchX >= buttons[index].row
                            && touchX <= buttons[index].row + buttons[index].width
                            && buttons[index].selected) {
                        // Count flagged entries up to the tapped item.
                        skippedItems = 0;
                        // Only kind 0 counts flagged entries, so skippedItems stays 0 for the
                        // other list screens.
                        if (getScreenKind(currentScreen) == 0) {
                            for (int itemPos = 1; itemPos <= col + index + 1; ++itemPos) {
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
                                    processState(38);
                                } else if (index == buttons.length - 3) {
                                    processState(39);
                                }
                            }

                            if (getScreenKind(currentScreen) == 8) {
                                if (index == 1) {
                                    processState(38);
                                } else if (index == 2) {
                                    processState(39);
                                }
                            }

                            if (getScreenKind(currentScreen) == 7) {
                                if (index == buttons.length - 2) {
                                    processState(38);
                                } else if (index == buttons.length - 1) {
                                    processState(39);
                                }
                            }

                            // Button 0 always starts the blink, and button 1 does too except on
                            // kinds 7 and 8, where index 1 is handled by their own checks above.
                            if (index == 0) {
                                beginSlide(index);
                            }

                            if (index == 1
                                    && getScreenKind(currentScreen) != 8
                                    && getScreenKind(currentScreen) != 7) {
                                beginSlide(index);
                            }

                            clearPointer();
                        } else {
                            // Same index mapping as on press. A plain entry starts the blink and
                            // is activated later through the length - 2 slot; a toggle entry fires
                            // 39 on the right side or 38 on the left side at once.
                            currentIndex = col + skippedItems + index + 1;
                            if (menuItems[currentIndex] != 29
                                    && menuItems[currentIndex] != 26
                                    && menuItems[currentIndex] != 60
                                    && menuItems[currentIndex] != 61) {
                                beginSlide(index);
                            } else {
                                if (touchX > (buttons[index].row + buttons[index].width) / 2) {
                                    processState(39);
                                } else {
                                    processState(38);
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
                downPressed = false;
                downHover = false;
                leftDrag = false;
                leftHover = false;
                holdStart = 0L;
            }
        }
    }

    /**
     * processDrag ignores input until blinkDone is set, then activates the action chosen by
     * pendingDir.
     */
    private static void beginSlide(int pendingDirection) {
        blinking = true;
        blinkDone = false;
        blinkCounter = 4;
        pendingDir = pendingDirection;
    }

    /**
     * Each entry is nulled before the array itself; after this, updateInput throws on buttons and
     * clears buttonsBuilt.
     */
    private static void releaseLevel() {
        if (buttons != null) {
            for (int index = 0; index < buttons.length; ++index) {
                buttons[index] = null;
            }

            buttons = null;
        }
    }

    private static void setupLevel() {
        // When no server URL is set, one entry in both itemTable and menuVisible is replaced.
        if (OnlineScores.serverUrl == null) {
            itemTable[2][3] = 70;
            menuVisible[2][3] = 35;
        }

        selectTrack(0, 1);
        // Rows of glyphWidth + gapWidth that fit after the fixed margins. Example: height 640,
        // marker height 20, cursor height 15, frames[60].col 30, glyph 20 and gap 4 give (640 -
        // 109 - 40 - 30) / 24 = 19. frames[60] must already be loaded.
        screenHintStart = (screenHeight
                - (1
                + gestureMarkerHeight
                + 2
                + (cursorSprite.getHeight() + 1)
                + frames[60].col
                + 40)
                - 40
                - frames[60].col) / (glyphWidth + gapWidth);
        scrollX = -((screenWidth + gestureMarkerWidth) / 2);
        // Reset before updateSoundCommand, so the check below sees only the value that call
        // leaves.
        gameMode2 = 0;
        updateSoundCommand();
        if (gameMode2 == 2
                && currentState == 60
                && GameView.gameOverTimer == 0) {
            if (!GameView.menuRequested) {
                playSound2(32768, -1);
            } else {
                stopSound();
            }
        }
    }

    private static void tick() {
        // Example: a marker width of 40 steps by 1 per tick from -200 to 200 and then wraps. A
        // width under 32 gives a step of 0, so it does not move.
        scrollX += gestureMarkerWidth / 32;
        if (scrollX > (screenWidth + gestureMarkerWidth) / 2) {
            scrollX = -((screenWidth + gestureMarkerWidth) / 2);
        }

        switch (currentScreen) {
            case 21:
            case 29:
                // Position wraps between 0 and 9. Characters wrap between 0 and alphaMax - 1;
                // example: alphaMax 27 turns a value of 0 minus one into 26.
                if (isActionHeld(1081344L, 1081344L) && --cursorDigit < 0) {
                    cursorDigit = 9;
                }

                if (isActionHeld(8454144L, 8454144L) && ++cursorDigit >= 10) {
                    cursorDigit = 0;
                }

                if (isActionHeld(4398046642180L, 4398046642180L)) {
                    --cycleValues[cursorDigit];
                    if (cycleValues[cursorDigit] < 0) {
                        cycleValues[cursorDigit] = (byte) (alphaMax - 1);
                    }
                }

                if (isActionHeld(35184372350976L, 35184372350976L)) {
                    ++cycleValues[cursorDigit];
                    if (cycleValues[cursorDigit] >= alphaMax) {
                        cycleValues[cursorDigit] = 0;
                    }
                }

                // The length - 2 slot becomes 1 if any of the ten characters is not a space, and
                // stays 0 otherwise; that slot is what a confirm action passes to processState.
                menuVisible[currentScreen][menuItems.length - 2] = 0;

                for (int index = 0; index < 10; ++index) {
                    if (alphabet[cycleValues[index]] != ' ') {
                        menuVisible[currentScreen][menuItems.length - 2] = 1;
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
                // The first tick on screen 27 only sets isNewRecord, so the network work runs on
                // the following tick.
                if (isNewRecord) {
                    stateFlags &= ~4;
                    try {
                        switch (saveStep) {
                            case 0:
                                // An existing non-empty userId is logged in; otherwise a new one
                                // is registered with newName and stored.
                                if (OnlineScores.userId != null && !OnlineScores.userId.equals("")) {
                                    OnlineScores.login(OnlineScores.userId);
                                } else {
                                    OnlineScores.userId = OnlineScores.register(OnlineScores.newName);
                                }

                                // In step 0, results are sent and stats fetched only when gameMode
                                // is not 1 and a userId exists.
                                if (gameMode != 1) {
                                    if (hasNewName) {
                                        OnlineScores.changeName();
                                        hasNewName = false;
                                    }

                                    if (OnlineScores.userId != null) {
                                        OnlineScores.sendResults();
                                        OnlineScores.getStats(score, record, isTransitioning);
                                    }
                                }
                                break;
                            case 1:
                                if (OnlineScores.userId != null && !OnlineScores.userId.equals("")) {
                                    OnlineScores.login(OnlineScores.userId);
                                } else {
                                    OnlineScores.userId = OnlineScores.register(OnlineScores.newName);
                                }

                                if (gameMode != 1 && hasNewName) {
                                    OnlineScores.changeName();
                                    hasNewName = false;
                                }

                                // In step 1 the game is saved only for a non-empty userName.
                                if (OnlineScores.userName != null
                                        && !OnlineScores.userName.equals(new String(""))) {
                                    saveGame();
                                    hideSubtitle = false;
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                    }

                    stateFlags |= 4;
                    updateFrameTime();
                    // A 400 status, or a target other than 21 with no pending screen, leads to
                    // screen 31; otherwise to nextScreen.
                    if (OnlineScores.status == 400
                            || nextScreen != 21 && pendingScreen <= 0) {
                        changeScreen(31, 0, false);
                    } else {
                        changeScreen(nextScreen, 0, false);
                    }
                } else {
                    isNewRecord = true;
                }
                break;
            case 28:
                // optionIndex is clamped to 0 through pageCount - 1 and does not wrap.
                if (isActionHeld(1081344L, 1081344L)
                        && optionIndex > 0) {
                    --optionIndex;
                }

                if (isActionHeld(8454144L, 8454144L)
                        && optionIndex < pageCount - 1) {
                    ++optionIndex;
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
                // Example with columnCount 3: column 1 in gridRow 0 becomes -2 in row -1. Without
                // scrolling this wraps to gridRow 3 and column 10. When scrolling, it is clamped
                // back to row 0 and firstIndex follows the cursor.
                case 4:
                    column -= columnCount;
                    --gridRow;
                    if (itemCount < columnThreshold) {
                        if (gridRow < 0) {
                            gridRow = 0;
                            column += columnCount;
                        }

                        if (gridRow < firstIndex) {
                            --firstIndex;
                        }
                    } else if (gridRow < 0 || column < 0) {
                        gridRow = 12 / columnCount - 1;
                        column = 12 + column;
                    }
                    break;
                default:
                    // Steps back at least once, never below 1, and repeats while on a flagged
                    // entry. col drops when the cursor reaches col plus the flagged entries passed
                    // after the first unflagged one.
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

                        for (; flagPos < currentIndex; ++flagPos) {
                            if ((menuItems[flagPos] & 4096) != 0) {
                                ++count;
                            }
                        }

                        if (currentIndex <= col + count) {
                            --col;
                        }
                    } while ((menuItems[currentIndex] & 4096) != 0);

                    readLevelScore();
            }
        } else if (isActionHeld(35184372350976L, 35184372350976L)) {
            switch (currentScreen) {
                // A wrap goes to row 0 in the same column. Example: column 10 plus 3 is 13, which
                // is 12 or more, so gridRow becomes 0 and column 13 % 3 = 1.
                case 4:
                    column += columnCount;
                    ++gridRow;
                    if (itemCount < columnThreshold) {
                        if (gridRow >= 12 / columnCount) {
                            --gridRow;
                            column -= columnCount;
                        } else if (gridRow >= itemCount + firstIndex
                                && gridRow <= columnThreshold) {
                            ++firstIndex;
                        }
                    } else if (gridRow >= 12 / columnCount || column >= 12) {
                        gridRow = 0;
                        column %= columnCount;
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
                            col = currentIndex - itemCount;
                            int flagPos;
                            for (flagPos = 1; (menuItems[flagPos] & 4096) != 0; ++flagPos) {
                            }

                            for (int i = flagPos; i < currentIndex; ++i) {
                                if ((menuItems[i] & 4096) != 0) {
                                    --col;
                                }
                            }
                        }
                    } while ((menuItems[currentIndex] & 4096) != 0);

                    readLevelScore();
            }
        } else if (isActionHeld(1081344L, 1081344L)) {
            switch (currentScreen) {
                case 1:
                case 6:
                case 18:
                    // On screens 1, 6 and 18 the selected entry decides: 5 cycles the sound mode,
                    // backward here and forward in the other direction, and 42 calls toggleBlink.
                    if (menuVisible[currentScreen][currentIndex] == 5) {
                        cycleSoundMode(false);
                    }

                    if (menuVisible[currentScreen][currentIndex] == 42) {
                        toggleBlink();
                    }
                    break;
                case 4:
                    // Column wraps inside its row. Example: columnCount 3 and gridRow 2 give
                    // columns 6 to 8, so 6 minus one becomes 8.
                    --column;
                    if (column < columnCount * gridRow) {
                        column += columnCount;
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
                    if (menuVisible[currentScreen][currentIndex] == 5) {
                        cycleSoundMode(true);
                    }

                    if (menuVisible[currentScreen][currentIndex] == 42) {
                        toggleBlink();
                    }
                    break;
                case 4:
                    ++column;
                    if (column >= columnCount * gridRow + columnCount) {
                        column -= columnCount;
                    }
                    break;
                default:
                    break;
            }
        } else if (isActionHeld(4096L, 4096L)) {
            processState(menuVisible[currentScreen][menuItems.length - 2]);
        } else if (isActionHeld(8192L, 8192L)) {
            processState(menuVisible[currentScreen][menuItems.length - 1]);
        } else if (isActionHeld(274877927424L, 274877927424L)) {
            processState(menuVisible[currentScreen][menuItems.length - 2]);
        }

        // Checked apart from the chain above, so a vertical action also scrolls firstRow, kept
        // between 0 and screenHintWidth - screenHintStart.
        if (isActionPressed(4398046642180L, 4398046642180L)
                || isActionHeld(4398046642180L, 4398046642180L)) {
            if (firstRow > 0) {
                --firstRow;
            }
        } else if ((isActionPressed(35184372350976L, 35184372350976L)
                || isActionHeld(35184372350976L, 35184372350976L))
                && firstRow < screenHintWidth - screenHintStart) {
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
}
