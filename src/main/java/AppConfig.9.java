/*
 * Loads start-up data in numbered steps and draws framed menu screens on a canvas, all through
 * static state shared by every method. runLoadStep advances loadStage by one per call: it reads
 * application properties, restores a saved record into fields and RemoteSync, and loads the frame
 * images that the drawing code indexes. drawPlayfieldFrame sizes a bordered box from the current
 * screen kind and row counts. drawGameArea draws a grid of cells inside that box, then drawArrows
 * adds two bottom soft-key panels. Images 44 to 65, 16 and 66 must be loaded before any drawing
 * runs.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

/**
 * All fields and methods shown are static, so every instance of the canvas shares the same layout,
 * loading and menu state.
 */
public final class AppConfig
extends Canvas
implements Runnable,
PlayerListener {
    private static int[] intBuffer;
    private static boolean hasInfoUrl;
    private static String infoUrl;
    private static char[] charBuffer;
    private static byte modeByte;
    /**
     * Row pitch for kind-5 screens, added to columnSpacing for each shown line.
     */
    private static int lineHeight;
    private static byte[] dataBytes;
    private static byte[] resourceBytes;
    private static ImageSequence soundPlayer;
    private static short[][] shortTable;
    private static int[] pairOffsets = {0, 6};
    private static int[] tripleOffsets = {0, 13, 26};
    private static byte[][] byteTable;
    private static byte[][] screenTable;
    /**
     * Extra vertical gap added to cellSize per row of bottom text in the grid and list layouts.
     */
    private static int columnSpacing;
    /**
     * Both sound arrays hold 12 slots; step 1 of runLoadStep sets every playerSoundIds entry to
     * -1.
     */
    private static InputStream[] soundStreams = new InputStream[12];
    private static int[] playerSoundIds = new int[12];
    /**
     * Default canvas size in pixels; every layout formula below measures from these two values.
     */
    public static int containerWidth = 360;
    public static int containerHeight = 640;
    public static short frameCounter;
    private static boolean loadingStarted = false;
    private static PACMANCE midlet;
    private static int currentState;
    public static ImageSequence[] frames;
    static int[] frameIds;
    private static Image background;
    /**
     * Either 0 or 1, and 1 only when step 2 finds the platform string match. It lengthens every
     * edge-tiling loop and shifts the side pieces of the soft-key panels outward by this many
     * pixels.
     */
    private static int textGap;
    private static int[][] animTable;
    private static int[] extraValues;
    private static boolean featureEnabled;
    public static boolean debugMode;
    public static int savedSetting;
    /**
     * Index of the last step run by runLoadStep, from 0 up to a ceiling of 19; setStage puts it
     * back to 0.
     */
    static int loadStage;
    private static int nextStage;
    private static boolean optionFlag;
    private static int savedIndex;
    /**
     * While blinking is true, drawArrows counts blinkCounter down once per paint. When the count
     * drops below zero, blinking ends and blinkDone is set.
     */
    private static boolean blinking;
    private static int blinkCounter;
    private static boolean blinkDone;
    private static int pendingDir;
    /**
     * Set only while drawArrows draws one soft-key panel, so drawPanel and drawHighlightPanel span
     * half the width instead of the full width.
     */
    private static boolean leftPanel;
    private static boolean rightPanel;
    private static byte[][] menuVisible;
    private static int[] menuItems;
    private static int currentScreenId;
    private static int maxRows;
    private static int itemCount;
    private static int previousItemCount;
    /**
     * Drives the open and close animation of the frame in state 45; only its absolute value sets
     * the size, and a positive value makes the frame use previousItemCount rows.
     */
    private static int menuTimer;
    private static int maxLines;
    private static int lineCount;
    private static int shownLines;
    private static int columnThreshold;
    private static int dialogTop;
    private static int titleWidth;
    private static int Y2;
    static Sprite cursorSprite;
    private static Sprite arrowSprite;
    private static Sprite cursorSprite2;
    private static Sprite blinkySprite;
    private static Sprite dotCursorSprite;
    private static int listTop;
    private static int cellSize;
    private static int columnCount;
    private static int firstIndex;
    private static int columnPos;
    private static int maxCols;
    private static Sprite logoSprite;
    static byte rawFlag;
    static int[] savedValues;
    /**
     * Holds one flag per grid cell; a non-zero entry draws that cell's blinkySprite frame instead
     * of the empty-cell marker. Saved data refills it.
     */
    static byte[] recordBytes;
    private static Date startDate;
    private static Calendar startCalendar;
    /**
     * Set in step 2 to seconds since the epoch, taken from a Calendar whose hour and minute are
     * zeroed and whose second is 1.
     */
    static long todaySeconds;
    private static boolean stateFlag;
    private static boolean savedFlag;
    /**
     * True when the restored key is null or empty. In that case a kind-6 screen gets a shorter
     * frame, with two fewer cell rows.
     */
    private static boolean keyMissing;
    private static String firstProbeKey;
    static int savedCounter;
    private static String overrideKey;
    private static String overrideValue;
    private static String timeoutKey;
    private static String syncPropertyKey;
    private static String secondProbeKey;
    static int timeoutMillis;
    static boolean hasOverride;
    private static String customValueKey;
    static String customValue;
    private static String featureKey;
    static String appVersion;
    private static PACMANCE activeMidlet;
    private static int counter;
    private static SoundPlayer currentDialog;
    static int pendingIndex;

    /**
     * Draws the frame, then a grid of columnCount cells per row for itemCount rows starting at row
     * firstIndex, then the soft-key panels. The grid is skipped when releaseSprites has nulled its
     * sprites.
     */
    private static void drawGameArea(Graphics g) {
        AppConfig.drawPlayfieldFrame(g);
        int rowStartX;
        // Each cell is a third of frame 73's width, and the row is centred between the side
        // borders. Example: frame 61 width 10, cell width 30, four columns: (360 - 10 - 120) / 2 =
        // 115, so rowStartX = 10 - 5 + 115 = 120.
        int x = rowStartX = AppConfig.frames[61].width - AppConfig.frames[61].width / 2 + (containerWidth - (AppConfig.frames[61].width / 2 << 1) - columnCount * (AppConfig.frames[73].width / 3)) / 2;
        int y;
        // When all rows fit, the grid is centred below listTop + 40. Otherwise the else form
        // subtracts 40 and adds 40 inside the halving, which puts the grid 20 pixels higher.
        if (itemCount < maxRows) {
            y = listTop + 40 + (containerHeight - 40 - 2 * AppConfig.frames[60].height - (listTop + 40) - maxCols * (cellSize + columnSpacing) - itemCount * AppConfig.frames[73].height) / 2 + AppConfig.frames[60].height;
        } else {
            y = listTop + 40 - 40 + (containerHeight - 40 - 2 * AppConfig.frames[60].height - (listTop + 40) - maxCols * (cellSize + columnSpacing) + 40 - itemCount * AppConfig.frames[73].height) / 2
                    + AppConfig.frames[60].height;
        }
        int rcd = 1;
        if (AppConfig.blinkySprite != null && AppConfig.dotCursorSprite != null) {
            // Indices run from firstIndex * columnCount over itemCount full rows. Indices of 12 or
            // more are skipped but still count as loop steps, so recordBytes is never read past 12
            // entries.
            for (int i = firstIndex * columnCount; i < itemCount * columnCount + firstIndex * columnCount; ++i) {
                if (i < 12) {
                    if (AppConfig.recordBytes[i] != 0) {
                        AppConfig.blinkySprite.setFrame(i);
                        // Centres a quarter-width, third-height cell of frame 74 inside the cell;
                        // the shift by one is a halving.
                        AppConfig.blinkySprite.setPosition(x + (AppConfig.frames[73].width / 3 - AppConfig.frames[74].width / 4 >> 1), y + (AppConfig.frames[73].height - AppConfig.frames[74].height / 3 >> 1));
                        AppConfig.blinkySprite.paint(g);
                    } else {
                        AppConfig.dotCursorSprite.setFrame(2);
                        AppConfig.dotCursorSprite.setPosition(x, y);
                        AppConfig.dotCursorSprite.paint(g);
                    }
                    // A second pass paints the cursor overlay on every cell: frame 0 marks the
                    // cell equal to columnPos, frame 1 marks all the others.
                    if (AppConfig.columnPos == i) {
                        AppConfig.dotCursorSprite.setFrame(0);
                    } else {
                        AppConfig.dotCursorSprite.setFrame(1);
                    }
                    AppConfig.dotCursorSprite.setPosition(x, y);
                    AppConfig.dotCursorSprite.paint(g);
                    x += AppConfig.frames[73].width / 3;
                    // rcd counts columns from 1. After columnCount cells, x returns to rowStartX
                    // and y moves down one cell height.
                    if (rcd == columnCount) {
                        rcd = 1;
                        x = rowStartX;
                        y += AppConfig.frames[73].height;
                    } else {
                        ++rcd;
                    }
                }
                AppConfig.soundPlayer.setFrame(0);
                // Draws the menu text for entry columnPos + 1 in the band of maxCols text rows
                // above the bottom bar.
                AppConfig.drawPagedText(g, AppConfig.menuItems[columnPos + 1], 0, containerHeight - 40 - maxCols * cellSize, containerWidth, cellSize * maxCols, 0, 33);
            }
        }
        AppConfig.drawArrows(g);
    }

    /**
     * Computes a bordered box for the current state and screen kind, then paints four corners and
     * tiles the edges pixel by pixel. This fills the edges whatever the edge image widths are.
     */
    private static void drawPlayfieldFrame(Graphics g) {
        g.setClip(0, 0, containerWidth, containerHeight);
        int rows = itemCount;
        if (AppConfig.currentState == 45 && AppConfig.menuTimer > 0) {
            rows = previousItemCount;
        }
        // Places the content top below the strip with height Y2 and the cursor sprite's height,
        // plus half of the space that frame 76's half height leaves in a 40-pixel band. Y2 is set
        // only in step 15, so that step must run before this method.
        int contentTop = 1 + AppConfig.Y2 + 2 + (AppConfig.cursorSprite.getHeight() + 1) + 40 - (40 - AppConfig.frames[76].height / 2) / 2;
        if (AppConfig.currentDialog != null) {
            contentTop = AppConfig.dialogTop;
        }
        if (AppConfig.menuItems[0] != 20) {
            contentTop += AppConfig.columnThreshold;
        }
        // cellSize + (40 - cellSize) is always 40, so rows are 40 pixels apart and the last gap is
        // removed. Example: 3 rows with cellSize 30 gives 120 - 10 = 110, plus two top-edge
        // heights.
        int frameHeight = rows * (cellSize + (40 - cellSize)) - (40 - cellSize) + 2 * AppConfig.frames[60].height;
        int top;
        if (AppConfig.menuItems[0] != 20) {
            if (AppConfig.currentDialog != null) {
                top = contentTop + (containerHeight - 40 - 2 * AppConfig.frames[60].height + 2 * AppConfig.frames[60].height - AppConfig.columnThreshold - AppConfig.dialogTop - frameHeight) / 2;
            } else {
                top = contentTop + (containerHeight
                        - (1 + AppConfig.Y2 + 2 + (AppConfig.cursorSprite.getHeight() + 1) + 40 - (40 - AppConfig.frames[76].height / 2) / 2 + AppConfig.frames[60].height)
                        - 40 - AppConfig.frames[60].height - AppConfig.columnThreshold + 2 * AppConfig.frames[60].height - frameHeight) / 2;
            }
        } else {
            top = contentTop + (containerHeight
                    - (1 + AppConfig.Y2 + 2 + (AppConfig.cursorSprite.getHeight() + 1) + 40 - (40 - AppConfig.frames[76].height / 2) / 2 + AppConfig.frames[60].height) - 40
                    - AppConfig.frames[60].height + 2 * AppConfig.frames[60].height - frameHeight) / 2;
        }
        int bottom = top + frameHeight;
        int x1 = 1;
        int x2 = containerWidth - 1;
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
            if (x1 > containerWidth / 2 - AppConfig.frames[61].width) {
                x1 = containerWidth / 2 - AppConfig.frames[61].width;
                x2 = containerWidth / 2 + AppConfig.frames[61].width;
            }
            if (top > verticalMid - AppConfig.frames[60].height) {
                top = verticalMid - AppConfig.frames[60].height;
                bottom = verticalMid + AppConfig.frames[60].height;
            }
        } else if (AppConfig.getScreenKind(currentScreenId) == 3) {
            int height = rows * AppConfig.frames[73].height;
            if (itemCount < maxRows) {
                top = listTop + 40 + (containerHeight - 40 - 2 * AppConfig.frames[60].height - (listTop + 40) - maxCols * (cellSize + columnSpacing) - rows * AppConfig.frames[73].height) / 2;
            } else {
                // As in drawGameArea, the overflow case puts the frame 20 pixels higher than the
                // centred case.
                top = listTop + 40 - 40 + (containerHeight - 40 - 2 * AppConfig.frames[60].height - (listTop + 40) - maxCols * (cellSize + columnSpacing) + 40 - rows * AppConfig.frames[73].height) / 2;
            }
            bottom = top + height + 2 * AppConfig.frames[60].height;
            x1 = 0;
            x2 = containerWidth;
        } else if (AppConfig.getScreenKind(currentScreenId) == 6) {
            top = containerHeight / 3 + 25 - cellSize / 2 - cellSize - AppConfig.frames[60].height;
            // Kind 6 is two cell heights taller, and raised by the same amount, when a stored key
            // exists.
            int height = cellSize / 2 + 80 + (cellSize << 1) - 25;
            if (!AppConfig.keyMissing) {
                height += 2 * cellSize;
                top -= 2 * cellSize;
            }
            bottom = top + height + 2 * AppConfig.frames[60].height;
            x1 = 0;
            x2 = containerWidth;
        } else if (AppConfig.getScreenKind(currentScreenId) == 7) {
            // Kind 7 makes room for the logo sprite plus one and a half cells. It trims two thirds
            // of a top-edge height and moves the frame down by half of Y2.
            int height = cellSize / 2 + cellSize + AppConfig.logoSprite.getHeight() + (AppConfig.frames[60].height << 1) - (AppConfig.frames[60].height / 3 << 1);
            top = containerHeight / 2 - cellSize / 2 - cellSize - AppConfig.frames[60].height + AppConfig.Y2 / 2 + AppConfig.frames[60].height / 3;
            bottom = top + height + 2 * AppConfig.frames[60].height;
            x1 = 0;
            x2 = containerWidth;
        } else if (AppConfig.getScreenKind(currentScreenId) == 5) {
            // Kind 5 fits shownLines text rows. As with the grid, the lineCount >= maxLines case
            // moves the frame up by 20 pixels.
            int height = shownLines * (lineHeight + columnSpacing);
            if (lineCount < maxLines) {
                top = 1 + AppConfig.Y2 + 2 + (AppConfig.cursorSprite.getHeight() + 1) + AppConfig.frames[60].height + 40 - AppConfig.frames[60].height + (containerHeight
                        - (1 + AppConfig.Y2 + 2 + (AppConfig.cursorSprite.getHeight() + 1) + AppConfig.frames[60].height + 40) - 40 - AppConfig.frames[60].height - height) / 2;
            } else {
                top = 1 + AppConfig.Y2 + 2 + (AppConfig.cursorSprite.getHeight() + 1) + AppConfig.frames[60].height + 40 - 40 - AppConfig.frames[60].height + (containerHeight
                        - (1 + AppConfig.Y2 + 2 + (AppConfig.cursorSprite.getHeight() + 1) + AppConfig.frames[60].height + 40) - 40 - AppConfig.frames[60].height + 40 - height)
                        / 2;
            }
            bottom = top + height + 2 * AppConfig.frames[60].height;
            x1 = 0;
            x2 = containerWidth;
        } else if (AppConfig.getScreenKind(currentScreenId) == 8) {
            // Kind 8 fills everything from listTop + 40 down to the bottom bar, less one cell and
            // half the bar margin.
            int height = containerHeight - 40 - 2 * AppConfig.frames[60].height - listTop - cellSize - (40 - cellSize) / 2;
            top = listTop + 40;
            bottom = top + height + 2 * AppConfig.frames[60].height;
            x1 = 0;
            x2 = containerWidth;
        }
        // Anchors 20, 24, 36 and 40 are the MIDP TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT
        // combinations. They pin each corner image to the box edges.
        AppConfig.frames[62].paint(g, x1, top, 20);
        AppConfig.frames[63].paint(g, x2, top, 24);
        AppConfig.frames[64].paint(g, x1, bottom, 36);
        AppConfig.frames[65].paint(g, x2, bottom, 40);
        // Frame 60 tiles the top and bottom edges and frame 61 tiles the sides. Both loops stop
        // one tile short of each corner, or textGap pixels later.
        for (int x3 = x1 + AppConfig.frames[61].width; x3 < x2 - AppConfig.frames[61].width + textGap; ++x3) {
            AppConfig.frames[60].paint(g, x3, top, 20);
            AppConfig.frames[60].paint(g, x3, bottom, 36);
        }
        for (int y3 = top + AppConfig.frames[60].height; y3 < bottom - AppConfig.frames[60].height + textGap; ++y3) {
            AppConfig.frames[61].paint(g, x1, y3, 20);
            AppConfig.frames[61].paint(g, x2, y3, 24);
        }
    }

    /**
     * Draws a panel two frame-46 heights tall centred on y + cellSize / 2. It spans the full inner
     * width unless leftPanel or rightPanel picks a half that ends 20 pixels from the centre.
     */
    private static void drawPanel(Graphics g, int y) {
        g.setClip(0, 0, containerWidth, containerHeight);
        int y0 = y + cellSize / 2 - AppConfig.frames[46].height;
        int y2 = y0 + (AppConfig.frames[46].height << 1) - textGap;
        // The written -w / 2 truncates toward zero, so the inset equals w - w / 2. For an odd
        // width of 11 that is 11 - 5 = 6 pixels.
        int x1 = 1 + AppConfig.frames[61].width + -AppConfig.frames[61].width / 2;
        int x2 = containerWidth - 1 - AppConfig.frames[61].width - -AppConfig.frames[61].width / 2;
        if (AppConfig.leftPanel) {
            x1 = 0;
            x2 = containerWidth / 2 - 20;
        }
        if (AppConfig.rightPanel) {
            x1 = containerWidth / 2 + 20;
            x2 = containerWidth;
        }
        AppConfig.frames[48].paint(g, x1, y0, 20);
        AppConfig.frames[49].paint(g, x2, y0, 24);
        AppConfig.frames[50].paint(g, x1, y2, 36);
        AppConfig.frames[51].paint(g, x2, y2, 40);
        int x3 = x1 + AppConfig.frames[44].width;
        while (x3 < x2 - AppConfig.frames[44].width + textGap) {
            AppConfig.frames[46].paint(g, x3, y0, 20);
            AppConfig.frames[47].paint(g, x3, y2, 36);
            ++x3;
        }
        int y3 = y0 + AppConfig.frames[46].height;
        while (y3 < y2 - AppConfig.frames[46].height + textGap) {
            // Side pieces move outward by textGap, matching the one-pixel overhang of the tiling
            // loops.
            AppConfig.frames[44].paint(g, x1 - textGap, y3, 20);
            AppConfig.frames[45].paint(g, x2 + textGap, y3, 24);
            ++y3;
        }
    }

    /**
     * Same geometry as drawPanel, drawn with frames 52 to 59, so either method can be swapped in
     * for the blinking highlight.
     */
    private static void drawHighlightPanel(Graphics g, int y) {
        g.setClip(0, 0, containerWidth, containerHeight);
        int y1 = y + cellSize / 2 - AppConfig.frames[46].height;
        int y2 = y1 + (AppConfig.frames[46].height << 1) - textGap;
        int x1 = 1 + AppConfig.frames[61].width + -AppConfig.frames[61].width / 2;
        int x2 = containerWidth - 1 - AppConfig.frames[61].width - -AppConfig.frames[61].width / 2;
        if (AppConfig.leftPanel) {
            x1 = 0;
            x2 = containerWidth / 2 - 20;
        }
        if (AppConfig.rightPanel) {
            x1 = containerWidth / 2 + 20;
            x2 = containerWidth;
        }
        AppConfig.frames[56].paint(g, x1, y1, 20);
        AppConfig.frames[57].paint(g, x2, y1, 24);
        AppConfig.frames[58].paint(g, x1, y2, 36);
        AppConfig.frames[59].paint(g, x2, y2, 40);
        int x3 = x1 + AppConfig.frames[44].width;
        while (x3 < x2 - AppConfig.frames[44].width + textGap) {
            AppConfig.frames[54].paint(g, x3, y1, 20);
            AppConfig.frames[55].paint(g, x3, y2, 36);
            ++x3;
        }
        int y3 = y1 + AppConfig.frames[46].height;
        while (y3 < y2 - AppConfig.frames[46].height + textGap) {
            AppConfig.frames[52].paint(g, x1 - textGap, y3, 20);
            AppConfig.frames[53].paint(g, x2 + textGap, y3, 24);
            ++y3;
        }
    }

    /**
     * Draws up to two soft-key panels in the bottom bar. Entries menuItems.length - 2 and
     * menuItems.length - 1 of the current screen's menuVisible row decide the left and right
     * panels.
     */
    private static void drawArrows(Graphics g) {
        g.setClip(0, 0, containerWidth, containerHeight);
        int x1 = AppConfig.frames[44].width;
        int y1 = containerHeight - 40 + (40 - cellSize) / 2;
        AppConfig.soundPlayer.setFrame(0);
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
        if (AppConfig.menuVisible[currentScreenId][AppConfig.menuItems.length - 2] != 0) {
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
            SoundPlayer.playerSprite.setFrame(0);
            // The sprite frame is a third of image 16's height, so subtracting a sixth centres it
            // on the cell middle. The text then starts one frame width (an eighth of the image)
            // plus 3 pixels to the right.
            SoundPlayer.playerSprite.setPosition(x1, y1 + cellSize / 2 - AppConfig.getFrameImage(16).getHeight() / 6);
            SoundPlayer.playerSprite.paint(g);
            AppConfig.drawText(g, AppConfig.getBlockText(155), x1 + AppConfig.getFrameImage(16).getWidth() / 8 + 3, y1, 4);
        }
        if (AppConfig.menuVisible[currentScreenId][AppConfig.menuItems.length - 1] != 0) {
            // The right panel starts 20 pixels past the centre, matching the half-width span
            // drawPanel uses when rightPanel is set.
            int x2 = containerWidth / 2 + 20 + AppConfig.frames[44].width;
            AppConfig.rightPanel = true;
            if (AppConfig.blinking && AppConfig.blinkCounter % 2 == 0 && AppConfig.pendingDir == 0) {
                AppConfig.drawHighlightPanel(g, y1);
            } else {
                AppConfig.drawPanel(g, y1);
            }
            AppConfig.rightPanel = false;
            SoundPlayer.playerSprite.setFrame(1);
            SoundPlayer.playerSprite.setPosition(x2, y1 + cellSize / 2 - AppConfig.getFrameImage(16).getHeight() / 6);
            SoundPlayer.playerSprite.paint(g);
            AppConfig.drawText(g, AppConfig.getBlockText(67), x2 + AppConfig.getFrameImage(16).getWidth() / 8 + 3, y1, 4);
        }
    }

    /**
     * Frees the grid images and sprites and the sync CRC table. drawGameArea then skips the cell
     * loop, because it requires both sprites to be non-null.
     */
    static void releaseSprites() {
        AppConfig.releaseImage(71);
        AppConfig.releaseImage(66);
        AppConfig.releaseImage(68);
        AppConfig.releaseImage(74);
        AppConfig.releaseImage(73);
        AppConfig.blinkySprite = null;
        AppConfig.dotCursorSprite = null;
        AppConfig.soundPlayer.releaseFrame(2);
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
                if (midlet.getAppProperty(customValueKey) != null) {
                    customValue = midlet.getAppProperty(customValueKey);
                }
                appVersion = midlet.getAppProperty("MIDlet-Version").trim();
                DataInputStream stream = null;
                ByteArrayInputStream saved = AppConfig.openSaveData();
                try {
                    // Fields are read in a fixed order: three UTF strings, six ints, the whole
                    // recordBytes array, a boolean, three bytes and an int. The writer must use
                    // the same order. A failure partway leaves earlier fields filled and later
                    // ones unchanged.
                    if (saved != null && saved.available() != 0) {
                        stream = new DataInputStream(saved);
                        RemoteSync.storedId = stream.readUTF();
                        RemoteSync.storedName = stream.readUTF();
                        RemoteSync.storedKey = stream.readUTF();
                        savedValues[0] = stream.readInt();
                        savedValues[1] = stream.readInt();
                        savedValues[2] = stream.readInt();
                        savedValues[3] = stream.readInt();
                        savedValues[4] = stream.readInt();
                        savedValues[5] = stream.readInt();
                        stream.read(recordBytes);
                        savedFlag = stream.readBoolean();
                        savedSetting = stream.readByte();
                        // The byte is read only to keep the stream in step; rawFlag always ends as
                        // 0.
                        rawFlag = stream.readByte();
                        rawFlag = 0;
                        savedIndex = stream.readByte();
                        savedCounter = stream.readInt();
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
                RemoteSync.init();
                RemoteSync.propertyValue = midlet.getAppProperty(syncPropertyKey);
                if (midlet.getAppProperty(featureKey) != null
                        && midlet.getAppProperty(featureKey).compareTo("true") == 0) {
                    featureEnabled = true;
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
                startCalendar.set(Calendar.HOUR, 0);
                startCalendar.set(Calendar.MINUTE, 0);
                startCalendar.set(Calendar.SECOND, 1);
                startDate = startCalendar.getTime();
                todaySeconds = startDate.getTime() / 1000L;
                // An empty stored id is treated as absent, and an empty or null key sets
                // keyMissing.
                if (RemoteSync.storedId != null && RemoteSync.storedId.equals("")) {
                    RemoteSync.storedId = null;
                }
                if (RemoteSync.storedKey == null) {
                    keyMissing = true;
                }
                if (RemoteSync.storedKey != null && RemoteSync.storedKey.equals("")) {
                    keyMissing = true;
                }
                pendingIndex = -1;
                activeMidlet = midlet;
                overrideValue = midlet.getAppProperty(overrideKey);
                midlet.getAppProperty(secondProbeKey);
                hasOverride = overrideValue != null;
                if (midlet.getAppProperty(timeoutKey) != null) {
                    // The property gives seconds and is stored in milliseconds. A non-numeric
                    // value makes parseInt throw out of this step.
                    timeoutMillis = Integer.parseInt(midlet.getAppProperty(timeoutKey)) * 1000;
                }
                AppConfig.layoutScreen(containerWidth, containerHeight);
                // A one-pixel tiling overlap is used only when the platform string contains the
                // matched vendor name.
                if (System.getProperty("microedition.platform").indexOf("Nokia") >= 0) {
                    textGap = 1;
                }
                break;
            }
            case 3: {
                AppConfig.loadImage(75);
                AppConfig.loadImage(76);
                // Frames are half the image in each direction, so each sprite has a 2 x 2 grid of
                // frames.
                arrowSprite = new Sprite(AppConfig.getFrameImage(75), AppConfig.frames[75].width / 2, AppConfig.frames[75].height / 2);
                cursorSprite2 = new Sprite(AppConfig.getFrameImage(76), AppConfig.frames[76].width / 2, AppConfig.frames[76].height / 2);
                break;
            }
            case 4: {
                AppConfig.loadImage(2);
                // The logo strip holds 14 frames across at full height, and the cursor strip holds
                // 3.
                logoSprite = new Sprite(AppConfig.getFrameImage(2), AppConfig.getFrameImage(2).getWidth() / 14, AppConfig.getFrameImage(2).getHeight());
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
                // The soft-key sprite is an 8 x 3 grid; drawArrows uses frames 0 and 1 and derives
                // its offsets from these divisions.
                SoundPlayer.playerSprite = new Sprite(AppConfig.getFrameImage(16), AppConfig.getFrameImage(16).getWidth() / 8, AppConfig.getFrameImage(16).getHeight() / 3);
                break;
            }
            case 14: {
                AppConfig.loadImage(72);
                break;
            }
            case 15: {
                AppConfig.loadImage(66);
                // Y2 and titleWidth come from frame 66. The frame and content-top formulas read
                // Y2, so drawing must wait for this step.
                titleWidth = AppConfig.frames[66].width;
                Y2 = AppConfig.frames[66].height;
                AppConfig.loadImage(68);
                break;
            }
            case 16: {
                AppConfig.loadExtraResources();
                break;
            }
            case 17: {
                try {
                    // Loading failure is ignored and leaves background null.
                    background = Image.createImage("/img_presented_by.png");
                }
                catch (Exception e) {
                    // the image is optional
                }
                AppConfig.loadImage(69);
                break;
            }
            case 18: {
                AppConfig.playSound(0x8000);
                AppConfig.playSound(40961);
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

    private static void setCounter(int counter) {
        AppConfig.counter = counter;
    }

}
