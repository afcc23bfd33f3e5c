/*
 * Builds and draws the touch screens of a game canvas and keeps their state in static fields.
 * configureMode and startGame set up a game: the first loads one mode's settings, and the second
 * resets the timer base, sets the sound flags and queues the next states. layoutButtons,
 * layoutBackButton and layoutMenu fill the shared buttons array with Slot rectangles for the
 * current screen. They work out positions from the screen size, the sizes of the frames entries
 * and the text metrics. drawNameEntry paints the ten-letter name row, and its formulas must stay
 * in step with layoutButtons case 6 so that each touch area lies over its painted arrow.
 * getPlayerName reads the same nameLetters and alphabet to build the entered name.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

/**
 * All screen state is held in static fields, so every instance shares one button set, one name
 * buffer and one set of mode settings.
 */
public final class AppConfig extends Canvas implements Runnable, PlayerListener {

  private static int[] intTable;
  private static String textBuffer;
  private static char[] charTable;
  private static byte modeByte;
  private static int cellWidth;
  private static byte[] byteData;
  // Font used for the letter row; its frame selects the highlight.
  private static ImageSequence font;
  private static int[] offsetsA = {0, 6};
  private static int[] offsetsB = {0, 13, 26};
  private static int[] toggleValues = {0, 1};
  private static byte[][] levelTiles;
  private static byte[][] levelData;
  private static short[][] animFrames = new short[5][];
  private static int gapWidth;
  private static int[] baseValues = {32768, -1, -1, -1, -1, -1, -1, 40961, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
          -1, -1, -1, -1, -1, -1, -1, -1};
  private static boolean musicOn = true;
  private static int[] scoreSlots = new int[12];
  private static int[] timeSlots = new int[12];

  // Screen size.
  public static int screenWidth = 360;
  /**
   * Both sizes are public and not final. The layout and draw methods read them on each call, so a
   * new size takes effect at the next layout.
   */
  public static int screenHeight = 640;

  /**
   * Layout and drawing index this array directly at 60, 61, 73, 75 and 76. It must therefore be
   * filled and at least 77 long before they run.
   */
  public static ImageSequence[] frames;
  public static boolean stateFlag;

  // Touch areas of the current screen.
  private static Slot[] buttons;

  // Held state of the four arrows on the name entry screen.
  private static boolean rightArrowHeld;
  private static boolean leftArrowHeld;
  private static boolean upArrowHeld;
  private static boolean downArrowHeld;

  /**
   * Toggled by toggleBlink, so it only ever holds 0 or 1.
   */
  private static int blinkPhase;
  /**
   * While this is false, the next layout call runs releaseLevel and allocates a new Slot array and
   * new Slot objects. While it is true, the call only rewrites the coordinates of the Slots that
   * already exist and keeps the old array length. A screen that needs a different number of
   * buttons therefore needs this reset to false first.
   */
  static boolean buttonsBuilt;
  private static int[] menuItems;
  /**
   * Passed to getScreenKind, whose result picks the layout branch in layoutButtons.
   */
  private static int currentScreen;
  /**
   * When itemCount is below this value, the list and grid layouts add two 40-pixel centred slots
   * at the end of the array.
   */
  private static int columnThreshold;
  private static int itemCount;
  private static int levelCount;
  /**
   * Set by layoutMenu to the number of rows that fit between the 80 pixels reserved at the top and
   * the 40 at the bottom.
   */
  private static int maxRows;
  private static int contentHeight;
  private static int bottomMargin;
  private static int headerHeight;

  static Sprite cursorSprite;
  private static Sprite arrowSprite;
  private static Sprite digitArrowSprite;

  private static int itemHeight;
  private static int cellSize;
  private static short[] cachedLines;
  private static int columnCount;
  private static int textLines;
  private static int textId;
  private static int letterWidth;
  /**
   * Index from 0 to 9 of the letter under the cursor. It places the cursor highlight, the two
   * digit arrows and their touch slots.
   */
  private static int cursorDigit;
  /**
   * Each entry is an index into alphabet, and the first ten entries are read.
   */
  private static byte[] nameLetters;
  private static char[] alphabet;
  private static boolean drawLoadingScreen;
  private static boolean hideSubtitle;
  private static int nextState;
  /**
   * Only tested against null here: a non-null player moves the case 0 list and its first arrow
   * slot below bottomMargin.
   */
  private static SoundPlayer activePlayer;

  // Settings loaded by configureMode().
  private static boolean modeFlag;
  private static boolean modeExtraFlag;
  private static short modeValue;
  private static byte modeStep;
  private static int modeIndex;
  /**
   * configureMode writes indices 0 to 4 without creating the array, so the array must exist with
   * at least five elements before it runs.
   */
  private static int[] modeThresholds;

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
    scheduleEvent(50, false, 0);
  }

  /**
   * Prepares a game start: it resets the timer base, hands the music setting to setSoundFlags,
   * queues state 18 and stores 40 in nextState.
   */
  public static void startGame() {
    // A timer of zero or less leaves startMillis untouched.
    if(SoundPlayer.timerMillis > 0L)
      SoundPlayer.startMillis = System.currentTimeMillis();
    boolean flag = musicOn;
    setSoundFlags(false, flag, true);
    queueState(18);
    nextState = 40;
  }

  /**
   * Cycles the phase 0, 1, 0. Any value above 1 resets it to 0, so a stray value of 5 becomes 0 at
   * the next call.
   */
  private static void toggleBlink() {
    blinkPhase++;
    if(blinkPhase > 1)
      blinkPhase = 0;
  }

  // Builds the touch areas of the current screen; once built, the Slot objects are reused.
  private static void layoutButtons() {
    // Every arrow, edge and list button is a square or row 40 pixels high.
    byte buttonSize = 40;
    // Kind 1 returns before touching buttons or buttonsBuilt, so the previous screen's slots stay
    // in place.
    if(getScreenKind(currentScreen) == 1)
      return;
    // releaseLevel runs only before a fresh allocation, never when slots are being repositioned.
    if(!buttonsBuilt)
      releaseLevel();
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
      if(itemCount < columnThreshold) {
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
          if(activePlayer != null)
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

      if(itemCount < columnThreshold) {
        if(!buttonsBuilt)
          buttons[buttons.length - 2] = new Slot();
        buttons[buttons.length - 2].x = screenWidth / 2 - 20;
        if(activePlayer != null) {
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
        // Both branches centre textLines text lines plus itemCount rows of frames[73].height in
        // the space under itemHeight + 40. Without the arrows, buttonSize is given back to that
        // space.
        if(itemCount < columnThreshold)
          gridTop = (itemHeight + buttonSize) + (((screenHeight - buttonSize) - 2 * frames[60].height - (itemHeight + buttonSize)) - textLines * (cellSize + getLineGap()) - itemCount * frames[73].height) / 2 + frames[60].height;
        else
          gridTop = (itemHeight + buttonSize) - buttonSize + (screenHeight - buttonSize - 2 * frames[60].height - (itemHeight + buttonSize) - textLines * (cellSize + getLineGap()) + buttonSize - itemCount * frames[73].height) / 2 + frames[60].height;
      
        int column = 0;
        int row = 0;

        // The count is one slot per grid cell, plus slot 0, plus two arrow slots below the
        // threshold. For example, 3 items and 4 columns give 15 slots, or 13 without the arrows.
        if(itemCount < columnThreshold) {
        	  if(!buttonsBuilt)
                buttons = new Slot[itemCount * columnCount + 3];
        	}else if(!buttonsBuilt) {
              buttons = new Slot[itemCount * columnCount + 1];
        	}
        if(itemCount < columnThreshold) {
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
    	if(levelCount > maxRows) {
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
      releaseLevel();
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


  // Lays out text block id; scroll arrows are added when levelCount exceeds maxRows.
  private static void layoutMenu(int id) {
    textId = id;
    // The side margin scales as 10 pixels per 240 of width: at 360 it is 15 on each side, leaving
    // 330.
    int textWidth = screenWidth - 2 * (10 * screenWidth / 240);
    cachedLines = getCachedLines(id, textWidth);
    layoutItems(id, textWidth);

    // cellWidth + gapWidth must be non-zero. For example, 16 + 4 at height 640 gives 520 / 20 = 26
    // rows.
    maxRows = (screenHeight - 80 - 40) / (cellWidth + gapWidth);
    // Unlike layoutButtons, this method always allocates new slots and leaves buttonsBuilt
    // unchanged.
    releaseLevel();
    // The extra slots are a top-centre arrow at y 0 and a bottom arrow at screenHeight - 80, just
    // above the bottom row.
    if(levelCount > maxRows) {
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
      drawTextBlock(g, 86, screenWidth / 2, (screenHeight / 3 - 2 * cellSize) + 25, 0x21);
      drawText(g, "" + GameData.userName, screenWidth / 2, (screenHeight / 3 + 25) - cellSize, 0x21);
    }
    drawTextBlock(g, 87, screenWidth / 2, screenHeight / 3 + 25, 0x21);
    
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
        font.setFrame(2);
      else
        font.setFrame(0);
      drawText(g, alphabet[nameLetters[i]] + "", letterX + letterWidth / 2, baseline, 0x21);
      letterX += letterWidth + 1;
    }

    // Leaves the font on frame 1 for the text drawn later.
    font.setFrame(1);
    arrowSprite.setPosition((40 - frames[75].width / 2) / 2, baseline - (frames[75].height / 2 + cellSize) / 2);
    // Each arrow switches to its other frame when either the key test or its held flag is true.
    arrowSprite.setFrame(!isActionPressed(1081344L, 1081344L) && !leftArrowHeld ? 3 : 1);
    arrowSprite.paint(g);
    arrowSprite.setFrame(!isActionPressed(8454144L, 8454144L) && !rightArrowHeld ? 2 : 0);
    arrowSprite.setPosition((screenWidth - 40) + (40 - frames[75].width / 2) / 2, baseline - frames[75].height / 2);
    arrowSprite.paint(g);
    int cursorLeft = lettersLeft + (cursorDigit * (letterWidth + 1));
    // The digit arrows are placed from cursorLeft with the same offsets as their touch slots in
    // layoutButtons.
    digitArrowSprite.setPosition(cursorLeft + (letterWidth - frames[76].width / 2) / 2, (baseline - cellSize / 2 - 40) + (40 - frames[76].height / 2) / 2);
    digitArrowSprite.setFrame(!isActionPressed(4398046642180L, 4398046642180L) && !upArrowHeld ? 1 : 0);
    digitArrowSprite.paint(g);
    digitArrowSprite.setFrame(!isActionPressed(35184372350976L, 35184372350976L) && !downArrowHeld ? 3 : 2);
    digitArrowSprite.setPosition(cursorLeft + (letterWidth - frames[76].width / 2) / 2, (baseline - cellSize / 2 + 2) + (40 - frames[76].height / 2) / 2);
    digitArrowSprite.paint(g);
    drawArrows(g);
  }

  /**
   * Always returns ten characters, mapping each nameLetters entry through alphabet. An entry
   * outside alphabet's range throws ArrayIndexOutOfBoundsException.
   */
  private static String getPlayerName()
  {
    String s = "";
    for(int i = 0; i < 10; i++)
      s = s + "" + alphabet[nameLetters[i]];

    return s;
  }
}
