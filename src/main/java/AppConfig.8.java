/*
 * Draws the menu, option-list, score-table and text-page screens of a MIDP Canvas from static
 * state shared by the whole class. Each draw routine reads layout sizes (screenWidth,
 * screenHeight, cellSize, headerHeight) and frame dimensions from the frames array. It centres its
 * content in the space left between the header and footer bands, then paints paging or scroll
 * arrows. An arrow shows its pressed frame when isActionPressed reports its mask or when a pointer
 * flag such as leftHover, leftDrag, downPressed or downHover is set. None of these routines clamps
 * the scroll offsets (pieceBase, firstRow, cursorPos, optionIndex), so those must already be in
 * range when drawing starts.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

/**
 * Every member shown here is static, so all screens share one set of layout, scroll and animation
 * fields, and changing a field for one screen affects every screen that reads it.
 */
public final class AppConfig extends Canvas implements Runnable, PlayerListener {
    private static String currentName;
    private static int[] counts;
    private static int[] entrySizes;
    private static char[] charTable;
    private static byte phase;
    private static int bonusLevel;
    private static byte[] tileData;
    private static byte[] levelData2;
    private static byte[] colorData;
    private static ImageSequence soundPlayer;
    private static byte[][][] frameTiles;
    private static short[][] frameBoxes;
    private static int[] offsetsA = {0, 6};
    private static byte[][] spriteData;
    private static int gapWidth;
    public static int screenWidth = 360;
    public static int screenHeight = 640;
    private static int currentState;
    public static ImageSequence[] frames;
    static int[] frameLengths;
    public static boolean debugMode;
    public static int gameMode2;
    private static Slot[] buttons;
    private static boolean leftHover;
    private static boolean leftDrag;
    private static boolean downPressed;
    private static boolean downHover;
    private static int dragPiece;
    private static int pieceBase;
    private static int blinkPhase;
    private static boolean blinking;
    private static int blinkCounter;
    private static boolean blinkDone;
    private static int[][] itemTable;
    private static int[] menuItems;
    private static int currentScreen;
    private static int currentIndex;
    private static int columnThreshold;
    private static int firstItem;
    private static int maxVisible;
    private static int itemCount;
    private static int startIndex;
    private static int otherValue;
    private static int fontSize;
    private static int columnX;
    private static int levelCount;
    private static int maxRows;
    private static int columnSpacing;
    private static int firstRow;
    private static int[][] entries;
    private static int contentHeight;
    private static int bottomMargin;
    private static int markerWidth;
    private static int headerHeight;
    private static int scrollX;
    static Sprite cursorSprite;
    private static Sprite arrowSprite;
    private static Sprite cursorSprite2;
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
    private static int cursorPos;
    private static Sprite logoSprite;
    /**
     * Filled by buildKeyIndex with one alphabet index per character of a name, up to ten of them.
     */
    private static byte[] cycleValues;
    private static char[] alphabet;
    /**
     * Selected tab on the paged counter screen; nextTab keeps it in 0..5, and it indexes both
     * counters and the text blocks 40..45.
     */
    private static int levelRow;
    private static int optionIndex;
    private static int rowsShown;
    private static int pageCount;
    private static int scrollLimit;
    /**
     * Counter values indexed by levelRow on the tab screen and by scrollLimit for the player's own
     * score row.
     */
    static int[] counters;
    static String[] playerNames;
    static int[] playerScores;
    static int entryCount;
    static int pendingScreen;
    private static SoundPlayer currentDialog;
    static int exitCode;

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
    private static void drawPageButtons(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Vertical position shared by both arrows: half a cell above the centre line, less a
        // further cell, the height of one frames[60] tile and a 40-pixel band.
        int centreY = screenHeight / 2 - cellSize / 2 - cellSize - frames[60].height - 40;

        ((Layer) arrowSprite).setPosition(
                (40 - frames[75].width / 2) / 2,
                centreY + (40 - frames[75].height / 2) / 2
        );
        // Frame 1 is the pressed left arrow and frame 3 the idle one; the right arrow below uses 0
        // and 2 in the same way.
        arrowSprite.setFrame(
                !isActionPressed(1081344L, 1081344L) && !leftDrag ? 3 : 1
        );
        arrowSprite.paint(g);

        arrowSprite.setFrame(
                !isActionPressed(8454144L, 8454144L) && !leftHover ? 2 : 0
        );
        ((Layer) arrowSprite).setPosition(
                screenWidth - 40 + (40 - frames[75].width / 2) / 2,
                centreY + (40 - frames[75].height / 2) / 2
        );
        arrowSprite.paint(g);

        drawPlayfieldFrame(g);
        // Title blocks 40..45 match tabs 0..5, so levelRow must stay in the range nextTab keeps.
        drawTextBlock(
                g, 40 + levelRow,
                screenWidth / 2,
                screenHeight / 2 + headerHeight / 2,
                33
        );

        // The counter value is drawn one cell below the title, using logoSprite for the digits.
        SpriteRenderer.drawNumber(
                g, screenWidth / 2,
                screenHeight / 2 + headerHeight / 2 + cellSize,
                counters[levelRow], 8,
                logoSprite, 4, true
        );

        // Painted last so the shared arrows sit on top of the tab content.
        drawArrows(g);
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
        soundPlayer.setFrame(1);

        // Rows that fit between the header band and the footer, with one row kept back for the
        // player's own line. Example: if the available height is 300 and cellSize is 30, that
        // gives 10 - 1 = 9 rows.
        rowsShown = (
                screenHeight - 40 - 2 * frames[60].height
                        - itemHeight - cellSize - (40 - cellSize) / 2
        ) / cellSize - 1;

        // Pages are limited both by the 50-entry cap and by the number of stored entries. Example:
        // with 9 rows, 50 / 9 = 5, but with pendingScreen = 20 the count drops to 20 / 9 = 2.
        // Fewer stored entries than one page gives 0, and then the next-page arrow never appears.
        pageCount = 50 / rowsShown;
        int availablePages;
        if ((availablePages = pendingScreen / rowsShown) < pageCount) {
            pageCount = availablePages;
        }

        int leftX = frames[61].width - frames[61].width / 4;
        int rowY = itemHeight + 40 + frames[60].height;
        int firstShown = rowsShown * optionIndex;

        int i;
        // All three bounds are needed: the page end, the 50-entry cap on the name and score
        // arrays, and the number of entries actually stored.
        for (i = firstShown; i < firstShown + rowsShown && i < 50 && i < pendingScreen; ++i) {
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
        // entryCount + 1, e.g. 12 entries ahead gives rank 13.
        String ownLabel = "50+ ";
        if (entryCount < 50) {
            ownLabel = entryCount + 1 + " ";
        }

        ownLabel = ownLabel + RemoteSync.newName;

        // The own row is drawn with frame 2 of soundPlayer instead of the frame 1 used for the
        // table rows, so it stands apart from the listed entries.
        soundPlayer.setFrame(2);
        drawText(g, ownLabel, leftX, i, 20);
        drawText(g, "" + counters[scrollLimit], screenWidth - leftX, i, 24);

        // The previous-page arrow is shown only after the first page.
        if (optionIndex > 0) {
            ((Layer) arrowSprite).setPosition(
                    (40 - frames[75].width / 2) / 2,
                    itemHeight + (40 - frames[75].height / 2) / 2
            );

            arrowSprite.setFrame(
                    !isActionPressed(1081344L, 1081344L) && !leftDrag ? 3 : 1
            );
            arrowSprite.paint(g);
        }

        // The next-page arrow is shown while a later page exists; optionIndex counts from 0, hence
        // the - 1.
        if (optionIndex < pageCount - 1) {
            arrowSprite.setFrame(
                    !isActionPressed(8454144L, 8454144L) && !leftHover ? 2 : 0
            );
            ((Layer) arrowSprite).setPosition(
                    screenWidth - 40 + (40 - frames[75].width / 2) / 2,
                    itemHeight + (40 - frames[75].height / 2) / 2
            );
            arrowSprite.paint(g);
        }

        drawArrows(g);
    }

    /**
     * Paints the background for the current screen. While a dialog is open only frames[70] is
     * drawn, centred. Otherwise the screen number picks a background kind and a frame, and kinds
     * that are not special clear to black and may add the animated sprite group and the scrolling
     * header.
     */
    private static void drawStateScreen(Graphics g) {
        if (currentDialog != null) {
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
                            // The marker frame depends only on whether gameMode2 is positive.
                            cursorSprite.setFrame(gameMode2 > 0 ? 0 : 1);
                            ((Layer) cursorSprite).setPosition(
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
                || leftHover && dragPiece == id) {
            arrowSprite.setFrame(0);
        } else {
            arrowSprite.setFrame(2);
        }

        ((Layer) arrowSprite).setPosition(rightX, arrowY);
        arrowSprite.paint(g);

        if (id == currentIndex && isActionPressed(1081344L, 1081344L)
                || leftDrag && dragPiece == id) {
            arrowSprite.setFrame(1);
        } else {
            arrowSprite.setFrame(3);
        }

        ((Layer) arrowSprite).setPosition(leftX, arrowY);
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
                if (currentDialog != null) {
                    // In a dialog the arrow anchors to bottomMargin. If frames[76].height is not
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

                // Arrows appear only when fewer items are visible than columnThreshold. Example:
                // threshold 8, 5 visible, pieceBase 3 shows the up arrow, but 3 + 5 = 8 is not
                // below 8, so there is no down arrow.
                if (itemCount < columnThreshold) {
                    if (pieceBase > 0) {
                        cursorSprite2.setFrame(
                                !isActionPressed(4398046642180L, 4398046642180L) && !downPressed ? 1 : 0
                        );
                        ((Layer) cursorSprite2).setPosition(
                                screenWidth / 2 - frames[76].width / 2 / 2,
                                topY
                        );
                        cursorSprite2.paint(g);
                    }

                    if (pieceBase + itemCount < columnThreshold) {
                        cursorSprite2.setFrame(
                                !isActionPressed(35184372350976L, 35184372350976L) && !downHover ? 3 : 2
                        );
                        ((Layer) cursorSprite2).setPosition(
                                screenWidth / 2 - frames[76].width / 2 / 2,
                                bottomY
                        );
                        cursorSprite2.paint(g);
                    }
                }
                break;

            case 1:
                // Row lists scroll by firstRow over levelCount rows, maxRows at a time, and the
                // down arrow sits above the bottom 80-pixel band.
                topY = 0 + (40 - frames[76].height / 2) / 2;
                int listBottomY = screenHeight - 80 + (40 - frames[76].height / 2) / 2;

                if (levelCount > maxRows) {
                    if (firstRow > 0) {
                        ((Layer) cursorSprite2).setPosition(
                                screenWidth / 2 - frames[76].width / 2 / 2,
                                topY
                        );

                        if (!isActionPressed(4398046642180L, 4398046642180L) && !downPressed) {
                            cursorSprite2.setFrame(1);
                        } else {
                            cursorSprite2.setFrame(0);
                        }

                        cursorSprite2.paint(g);
                    }

                    if (firstRow < levelCount - maxRows) {
                        cursorSprite2.setFrame(
                                !isActionPressed(35184372350976L, 35184372350976L) && !downHover ? 3 : 2
                        );
                        ((Layer) cursorSprite2).setPosition(
                                screenWidth / 2 - frames[76].width / 2 / 2,
                                listBottomY
                        );
                        cursorSprite2.paint(g);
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

                // This kind moves by cursorPos alone, and its arrows react only to the action
                // masks, not to the pointer flags.
                if (itemCount < columnThreshold) {
                    if (cursorPos > 0) {
                        ((Layer) cursorSprite2).setPosition(
                                screenWidth / 2 - frames[76].width / 2 / 2,
                                yTop
                        );
                        cursorSprite2.setFrame(
                                isActionPressed(4398046642180L, 4398046642180L) ? 0 : 1
                        );
                        cursorSprite2.paint(g);
                    }

                    // The down arrow stays while one or more positions follow cursorPos, i.e.
                    // until cursorPos reaches columnThreshold - 1.
                    if (cursorPos + 1 < columnThreshold) {
                        cursorSprite2.setFrame(
                                isActionPressed(35184372350976L, 35184372350976L) ? 2 : 3
                        );
                        ((Layer) cursorSprite2).setPosition(
                                screenWidth / 2 - frames[76].width / 2 / 2,
                                yBot
                        );
                        cursorSprite2.paint(g);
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

                if (levelCount > maxRows) {
                    if (firstRow > 0) {
                        ((Layer) cursorSprite2).setPosition(
                                screenWidth / 2 - frames[76].width / 2 / 2,
                                rowTopY
                        );

                        if (!isActionPressed(4398046642180L, 4398046642180L) && !downPressed) {
                            cursorSprite2.setFrame(1);
                        } else {
                            cursorSprite2.setFrame(0);
                        }

                        cursorSprite2.paint(g);
                    }

                    if (firstRow < levelCount - maxRows) {
                        cursorSprite2.setFrame(
                                !isActionPressed(35184372350976L, 35184372350976L) && !downHover ? 3 : 2
                        );
                        ((Layer) cursorSprite2).setPosition(
                                screenWidth / 2 - frames[76].width / 2 / 2,
                                rowBottomY
                        );
                        cursorSprite2.paint(g);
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
        // animFrame2, plus blinkOffset. The rows must therefore hold frames 0 and 1, and the
        // sprite must have frames at those indices + 2.
        playerSprite.setFrame(frameTable[0][animFrame2] + blinkOffset);
        ((Layer) playerSprite).setPosition(
                screenWidth / 2 + 30 - frames[15].width / 8,
                screenHeight / 2 + 93 - frames[15].width / 8
        );
        playerSprite.paint(g);

        playerSprite.setFrame(frameTable[1][animFrame2] + blinkOffset);
        ((Layer) playerSprite).setPosition(
                screenWidth / 2 + 38 - frames[15].width / 8,
                screenHeight / 2 + 53 - frames[15].width / 8
        );
        playerSprite.paint(g);

        playerSprite.setFrame(frameTable[2][animFrame2] + blinkOffset);
        ((Layer) playerSprite).setPosition(
                screenWidth / 2 - 72,
                screenHeight / 2 - 69
        );
        playerSprite.paint(g);

        playerSprite.setFrame(frameTable[3][animFrame2] + blinkOffset);
        ((Layer) playerSprite).setPosition(
                screenWidth / 2 - 153,
                screenHeight / 2 + 135 - frames[15].width / 8
        );
        playerSprite.paint(g);

        // The fifth part ignores blinkOffset and steps through frameOrder, which needs at least
        // four entries.
        playerSprite.setFrame(frameOrder[animStep]);
        ((Layer) playerSprite).setPosition(
                screenWidth / 2 - 77 - frames[15].width / 8,
                screenHeight / 2 + 94 - frames[15].width / 8
        );
        playerSprite.paint(g);

        // Every 500 ms animFrame2 toggles between 0 and 1 and animStep cycles 0, 1, 2, 3, 0.
        if (System.currentTimeMillis() - lastFrameTime2 > 500L) {
            animFrame2 = animFrame2 <= 0 ? ++animFrame2 : (byte) 0;
            animStep = animStep < 3 ? ++animStep : (byte) 0;
            lastFrameTime2 = System.currentTimeMillis();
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
     * paging argument in [1], and drawPagedText renders each entry once, starting at the first row
     * where it appears.
     */
    private static void drawEntryList(Graphics g) {
        // Height of one page of rows, used to centre the list vertically.
        int listHeight = columnSpacing * (cellSize + gapWidth);
        int topOffs;
        // When more rows exist than fit, the list is centred below the header stack, one tile and
        // one 40-pixel band. Otherwise the block starts 40 pixels higher and is centred over 40
        // more pixels, a net shift up of 20.
        if (maxRows < levelCount) {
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

        int rows = columnSpacing;
        int endRow = firstRow + rows;
        int width = textWidth;
        int lastEntry = -100;
        int x = leftX;
        int y = topOffs;
        // Vertical step per row.
        int gap = bonusLevel + gapWidth;
        Graphics gfx = g;
        g.setClip(0, 0, screenWidth, screenHeight);
        drawPlayfieldFrame(gfx);
        selectTrack(0, 1);

        if (debugMode && currentScreen == 31) {
            if (debugMode) {
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                y = 0;
            }

            byte[] textData = encodeText(RemoteSync.statusMessage);
            byte[] fallback = encodeText(RemoteSync.statusMessage);

            // The line count of the status text is turned into an offset in units of bonusLevel.
            int lineHeight = (splitLines(fallback, width).length - 4) / 2 * bonusLevel;
            drawPage(gfx, textData, splitLines(textData, width), x, y, width, lineHeight, 0, 3);
        } else {
            // Walks rows firstRow to firstRow + columnSpacing - 1, stopping early at levelCount.
            for (int row = firstRow; row < endRow && row < levelCount; ++row) {
                // consecutive rows of the same entry are drawn once
                if (entries[row][1] >= 0 && entries[row][0] != -100 && entries[row][0] != lastEntry) {
                    lastEntry = entries[row][0];
                    // The height passed is the space from this row to the bottom of the window.
                    // Example: firstRow 2 and columnSpacing 5 give endRow 7, so an entry at row 4
                    // may use gap * 3.
                    drawPagedText(gfx, entries[row][0],
                            x, y, width,
                            gap * (endRow - row),
                            entries[row][1], fontSize);
                }

                y += gap;
            }
        }

        drawArrows(g);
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

        // Font size 4 left-aligns labels just right of the icon column; any other size centres
        // them.
        if (fontSize == 4) {
            columnX = 1 + frames[61].width
                    + getFrameImage(16).getWidth() / 8 + 3;
        } else {
            columnX = screenWidth >> 1;
        }

        int yTop = 1 + headerHeight + 2 + (cursorSprite.getHeight() + 1) + 40
                - (40 - frames[76].height / 2) / 2
                + frames[60].height;

        if (currentDialog != null) {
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
            if (currentDialog != null) {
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
        // pieceBase visible items further. Hidden items found on the way push the end one step
        // further. Example: item 1 hidden and pieceBase 2 give start 4, or 5 if item 3 is hidden
        // too.
        if (columnThreshold > maxVisible) {
            // items flagged with 4096 are hidden and do not count towards the scroll offset
            int item = 1;
            while ((menuItems[item] & 4096) != 0) {
                ++item;
            }

            startIndex = item + pieceBase;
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
                    soundPlayer.setFrame(0);
                } else {
                    soundPlayer.setFrame(1);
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
                    SoundPlayer.playerSprite.setFrame(i - 1);
                    ((Layer) SoundPlayer.playerSprite).setPosition(
                            tx - getFrameImage(16).getWidth() / 8 - 3,
                            start + cellSize / 2 - getFrameImage(16).getHeight() / 6
                    );
                    SoundPlayer.playerSprite.paint(g);
                }

                // Item 26 shows its label followed by the label for otherValue, and item 61 shows
                // text 62 while blinkPhase is positive; both get change arrows.
                if (menuItems[i] == 26) {
                    drawText(g,
                            getBlockText(menuItems[i])
                                    + ": " + getBlockText(otherValue),
                            tx, start, fontSize);
                    drawRowArrows(g, start, i);
                } else if (menuItems[i] == 61) {
                    drawText(g, getBlockText(blinkPhase > 0 ? 62 : menuItems[i]), tx, start, fontSize);
                    drawRowArrows(g, start, i);
                } else {
                    if (menuItems[i] >= 40) {
                        int itemCode = menuItems[i];
                    }
                    drawTextBlock(g, menuItems[i], tx, start, fontSize);
                }

                // Screen 3 adds a right-aligned tag: block 139 on items 1 and 4, block 140 on the
                // rest except the last drawable item, index length - 3.
                if (currentScreen == 3) {
                    if (i == 1 || i == 4) {
                        drawTextBlock(g, 139, screenWidth - tx, start, 8);
                    } else if (i != menuItems.length - 3) {
                        drawTextBlock(g, 140, screenWidth - tx, start, 8);
                    }
                }

                start += cellSize + (40 - cellSize);
            }
        }

        // Resets to frame 0 so later drawing does not keep the non-selected style of the last row.
        soundPlayer.setFrame(0);
    }

}
