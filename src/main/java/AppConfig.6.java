/*
 * Drives the menu screens of a Canvas-based game: it turns action codes into screen changes, value
 * edits and game or network steps. handleAction dispatches each action and may rewrite it into
 * another action. changeScreen switches screens, records where it came from in four parallel
 * history stacks, and recomputes the page layout and the scroll limits. popHistory reads those
 * stacks back in the same order when going back. getScreenKind sorts screens into layout kinds
 * that both layoutPage and the scroll actions branch on. setPending schedules the next state,
 * normally by way of transition state 45 with a countdown in menuTimer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

public final class AppConfig extends Canvas implements Runnable, PlayerListener {

  private static String statusMessage;
  private static int[] primaryValues;
  private static int[] secondaryValues;
  private static boolean isNewRecord;
  private static boolean gameOver2;
  private static String pendingText;
  private static String infoUrl;
  private static int lineHeight;
  private static byte[] primaryData;
  private static byte[] secondaryData;
  private static ImageSequence currentSequence;
  private static int[][] tableData;
  private static int[] pairOffsets = {0, 6};
  private static int[] tripleOffsets = {0, 13, 26};
  private static byte[][] byteTable;
  private static int lineGap;
  private static int[] keyFlags = {32768, -1, -1, -1, -1, -1, -1, 40961, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
  private static int[] playerGroup = new int[12];
  private static int[] playerSoundIds = new int[12];
  private static int[] playerCounts = new int[12];
  private static int itemIndex = 0;
  public static int screenWidth = 360;
  public static int screenHeight = 640;
  public static short frameCounter2;
  public static ImageSequence[] frames;
  private static Image backgroundImage;
  public static boolean isRunning;
  private static boolean cheatEnabled2;
  public static int gameMode2;
  private static GameObject[] objects;
  private static boolean downPressed;
  private static int pieceBase;
  static boolean buttonsBuilt;
  private static boolean blinkDone;
  private static boolean instantTransition;
  // Per-screen menu entries; bit 0x1000 hides an entry.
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
  private static int menuTimer;
  private static int pendingArg;
  private static int fontSize;
  private static int score;
  private static int levelCount;
  private static int maxRows;
  private static int columnSpacing;
  private static int firstRow;
  private static int[][] entries;
  private static int[] rowBuffer;
  private static int contentHeight;
  private static int headerHeight;
  static Sprite cursorSprite;
  private static int itemHeight;
  private static int cellSize;
  private static short[] imageTable;
  private static byte[] pendingImage;
  private static int[] imageIds;
  private static int columnCount;
  private static int firstIndex;
  private static int columnPos;
  private static int cursorPos;
  private static int maxCols;
  private static int letterWidth;
  private static int charCount;
  private static int cursorDigit;
  private static byte[] cycleValues;
  private static char[] alphabet;
  private static int levelOffset;
  private static int levelRow;
  private static int nextScreen;
  private static boolean inputPending;
  private static int optionIndex;
  private static int pageCount;
  static int[] counters;
  static byte[] recordBytes;
  static byte[] stateB;
  static int pendingCount;
  private static int selectedLevel;
  private static int globalMode;
  private static boolean isTransitioning;
  private static boolean hasNewName;
  private static boolean hideSubtitle;
  private static boolean afterLoad;
  private static int saveStep;
  private static boolean helpShown;
  private static int nextState;
  private static SoundPlayer currentDialog;
  private static boolean hasStarted;
  private static boolean isHardMode;
  static int exitCode;
  public static int gameMode;

  /**
   * Loops so that a case can swap in a new action and continue instead of returning. For example,
   * action 1 on an unlisted screen reads menuVisible[currentScreen][currentIndex]; if that is 14,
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
              inputPending = false;
              changeScreen(27, 0, false);
              return;
            case 26:
              startSelectedLevel();
              return;
            case 30:
              changeScreen(21, 0, false);
              return;
            default:
              // The current entry's menuVisible byte becomes the action, so menu entries carry
              // their own action codes.
              action = menuVisible[currentScreen][currentIndex];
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
              popHistory(historyPos);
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
              int tmpPos = popHistory(historyPos);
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
              pieceBase = popHistory(historyScroll);
              break;
            }
          }
          return;
        case 3:
          switch (currentScreen) {
            case 7:
              // Zeroes the six counters and the first 12 bytes of recordBytes and stateB, saves,
              // and then runs action 2 to go back. Both byte arrays must hold at least 12 entries.
              counters[0] = 0;
              counters[1] = 0;
              counters[2] = 0;
              counters[3] = 0;
              counters[4] = 0;
              counters[5] = 0;
              for (int i = 0; i < 12; i++) {
                recordBytes[i] = 0;
                stateB[i] = 0;
              }
              saveGame();
              action = 2;
              continue;
            case 16:
              resumeGame();
              return;
            case 17:
              exitGame();
              return;
            case 19:
              // Sets the state directly, with no transition step.
              nextState = 30;
              return;
            case 20:
              // Does anything only while a dialog object exists. The buttons are marked stale
              // before layoutBackButton so they get rebuilt.
              if (currentDialog != null) {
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
              // instantTransition is set.
              setPending(90, false, 0);
              return;
            case 35:
            case 36:
              setCounter(30);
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
          pendingImage = encodeText("#image:");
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
          selectSlot(currentIndex - 1);
          return;
        case 24:
          // Shift the level start time by the time spent paused
          if (SoundPlayer.levelStartTime > 0L) {
            SoundPlayer.levelStartTime += System.currentTimeMillis() - SoundPlayer.pauseStartTime;
          }
          // gameMode2 picks the flags: 2 sets the first argument, 1 sets the second, and any other
          // value clears both.
          prepareGame(gameMode2 == 2, gameMode2 == 1);
          buttonsBuilt = false;
          layoutBackButton();
          setPending(60, false, 0);
          SoundPlayer.paused = false;
          return;
        case 25:
          prepareGame(gameMode2 == 2, gameMode2 == 1);
          queueState(20);
          return;
        case 26:
          prepareGame(gameMode2 == 2, gameMode2 == 1);
          queueState(19);
          return;
        case 27:
          if (cheatEnabled2) {
            setCounter(19);
            return;
          }
          setCounter(20);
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
          // Actions 31 and 32 differ only in isTransitioning (true or false) and in that 32 also
          // resets optionIndex. Both set nextScreen = 28, so backing out of screen 31 lands on
          // screen 25.
          RemoteSync.status = 200;
          gameMode = -1;
          isTransitioning = true;
          saveStep = 0;
          nextScreen = 28;
          queueState(22);
          return;
        case 32:
          RemoteSync.status = 200;
          gameMode = -1;
          optionIndex = 0;
          isTransitioning = false;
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
          // levelRow wrap around (0..9 and 0..5), while optionIndex stops at 0.
          if (menuVisible[currentScreen][currentIndex] == 5) {
            cycleSoundMode(false);
          }
          if (menuVisible[currentScreen][currentIndex] == 42) {
            toggleBlink();
          }
          if (getScreenKind(currentScreen) == 6 && --cursorDigit < 0) {
            cursorDigit = 9;
          }
          if (getScreenKind(currentScreen) == 8 && optionIndex > 0) {
            optionIndex--;
          }
          if (getScreenKind(currentScreen) == 7 && --levelRow < 0) {
            levelRow = 5;
            return;
          }
          break;
        case 39:
          if (menuVisible[currentScreen][currentIndex] == 5) {
            cycleSoundMode(true);
          }
          if (menuVisible[currentScreen][currentIndex] == 42) {
            toggleBlink();
          }
          // Mirror of action 38: cursorDigit wraps from 9 to 0, levelRow wraps from 5 to 0, and
          // optionIndex stops at pageCount - 1.
          if (getScreenKind(currentScreen) == 6 && ++cursorDigit >= 10) {
            cursorDigit = 0;
          }
          if (getScreenKind(currentScreen) == 8 && optionIndex < pageCount - 1) {
            optionIndex++;
          }
          if (getScreenKind(currentScreen) == 7 && ++levelRow >= 6) {
            levelRow = 0;
            return;
          }
          break;
        case 40:
          switch (getScreenKind(currentScreen)) {
            case 0:
              // Scrolling stops at the top; pieceBase is the index of the first visible list row.
              if (pieceBase > 0) {
                pieceBase--;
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
              // On grid screens, clamping and scrolling apply only when fewer grid rows are shown
              // than exist (itemCount < columnThreshold).
              cursorPos--;
              if (itemCount < columnThreshold) {
                if (cursorPos < 0) {
                  cursorPos = 0;
                }
                if (cursorPos < firstIndex) {
                  firstIndex--;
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
              // pieceBase grows only while visible rows plus the offset stay below the number of
              // visible entries. With 8 entries and itemCount 5, it stops at 3.
              if (itemCount + pieceBase < columnThreshold) {
                pieceBase++;
                return;
              }
              break;
            case 1:
            case 5:
              // firstRow stops where the last maxRows text rows fill the page.
              if (firstRow < levelCount - maxRows) {
                firstRow++;
                return;
              }
              break;
            case 3:
              cursorPos++;
              if (itemCount < columnThreshold) {
                // The cursor is held to the last grid row; 12 / columnCount is the number of rows
                // in the 12-cell grid.
                if (cursorPos >= 12 / columnCount) {
                  cursorPos--;
                  return;
                }
                if (cursorPos >= itemCount + firstIndex && cursorPos <= columnThreshold) {
                  firstIndex++;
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
          toggleBlink();
          return;
        default:
          break;
      }
      return;
    }
  }

  /**
   * When gameOver2 is set, pendingText is pointed at infoUrl before openPendingUrl runs; otherwise
   * the existing pendingText is kept.
   */
  private static void resumeGame() {
    silenceChannels();
    if (gameOver2) {
      pendingText = infoUrl;
    }
    openPendingUrl();
  }

  /**
   * score becomes the measured width of the selected entry's text. Any exception, such as
   * currentIndex past the end of menuItems, leaves it at 0.
   */
  private static void updateScore() {
    score = 0;
    try {
      score += measureWidth(getTextBytes(menuItems[currentIndex]));
    } catch (Exception e) {
    }
  }

  /**
   * Opens the screen with history saved. If a restart is pending, screen 4 is opened on top, so
   * the requested screen is stored in history beneath it. The flag is cleared only after both
   * calls, which keeps changeScreen from stopping the music in either one.
   */
  private static void queueState(int screen) {
    openScreen(screen);
    if (SoundPlayer.restartPending) {
      openScreen(4);
      SoundPlayer.restartPending = false;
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
        if (gameOver2) {
          // Bit 0x1000 hides entry 6 of screen 2, so that entry is shown only when gameOver2 is
          // set.
          itemTable[2][6] &= ~0x1000;
        } else {
          itemTable[2][6] |= 0x1000;
        }
        // Leaving the image screen frees its images
        if (currentScreen == 8) {
          for (int i = 0; i < imageIds.length; i++) {
            int id = imageIds[i];
            frames[id] = null;
          }
          pendingImage = null;
          imageTable = null;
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
        if (RemoteSync.status != 402 && pendingCount <= 0) {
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
      pushHistory(pieceBase, historyScroll);
      pushHistory(itemCount, historyPos);
    }
    pieceBase = 0;
    currentIndex = newIndex;
    // menuItems shares the itemTable row, so later changes to the 0x1000 bits in itemTable show up
    // on the current page.
    menuItems = itemTable[currentScreen];
    // Music and effects keep playing while a restart is pending or when screen 27 is entered.
    if (!SoundPlayer.restartPending && newScreen != 27) {
      stopMusic();
      stopEffects();
    }
    // layoutPage needs the new menuItems and may move currentIndex to the first visible entry.
    // updateScore runs after it so it measures the entry that is actually selected.
    layoutPage();
    updateScore();
    fontSize = 4;
    switch (currentScreen) {
      case 1:
      case 6:
      case 18:
        fontSize = 1;
        break;
      case 3:
        fontSize = 4;
        break;
      case 21:
      case 29:
        selectTrack(0, 1);
        letterWidth = measureWidth(encodeText("W"));
        charCount = alphabet.length;
        cursorDigit = 0;
        if (RemoteSync.newName != null) {
          buildKeyIndex(RemoteSync.newName);
        }
        // The second-to-last entry is given action 0, so selecting it through the default mapping
        // does nothing.
        menuVisible[currentScreen][menuItems.length - 2] = 0;
        break;
      case 22:
        // Without afterLoad, screen 22 redirects at once to screen 27 without history. This outer
        // call then carries on with currentScreen already 27, so the kind-5 layout and setPending
        // run a second time.
        if (!afterLoad) {
          changeScreen(27, 0, false);
          inputPending = false;
        }
        break;
      default:
        break;
    }
    // maxRows is first computed with 40 px of slack. If the wrapped text still needs more rows, it
    // is recomputed without the slack and the entries are rebuilt, because buildEntries resets
    // firstRow and levelCount.
    if (getScreenKind(currentScreen) == 5) {
      selectTrack(0, 1);
      maxRows = (screenHeight - (1 + headerHeight + 2 + (cursorSprite.getHeight() + 1) + frames[60].height + 40) - 40
          - frames[60].height + 40) / (lineHeight + lineGap);
      buildEntries(menuItems[1], screenWidth - 2 * frames[61].width + 2 * (frames[61].width / 4));
      if (maxRows < levelCount) {
        maxRows = (screenHeight - (1 + headerHeight + 2 + (cursorSprite.getHeight() + 1) + frames[60].height + 40)
            - 40 - frames[60].height) / (lineHeight + lineGap);
        buildEntries(menuItems[1], screenWidth - 2 * frames[61].width + 2 * (frames[61].width / 4));
      }
      fontSize = 1;
    }
    // The buttons are marked for rebuilding and state 40 is scheduled through the transition step.
    itemIndex = 0;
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
    levelCount = 0;
    for (int i = 0; i < ids.length; i++) {
      int lines;
      if ((lines = countLines(ids[i], width)) == 0) {
        lines = 1;
      }
      for (int line = 0; line < lines; line++) {
        entries[levelCount + line][0] = ids[i];
        entries[levelCount + line][1] = line;
      }
      levelCount += lines;
    }
    // columnSpacing is the number of rows actually shown: levelCount, capped at maxRows.
    columnSpacing = levelCount > maxRows ? maxRows : levelCount;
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
   * and 8 use track 1 and itemHeight, while other kinds use track 0 and cellSize. For header id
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
        selectTrack(0, 1);
        currentSequence.setFrame(0);
        contentHeight = countLines(textId, screenWidth - 2) * (cellSize + lineGap);
      } else {
        selectTrack(1, 1);
        currentSequence.setFrame(0);
        int lines = countLines(textId, screenWidth - 2);
        contentHeight = (itemHeight + lineGap) * lines;
      }
    }
    selectTrack(0, 1);
    switch (getScreenKind(currentScreen)) {
      case 3: {
        // maxCols is the largest wrapped line count among texts 97 to 108, the captions of the 12
        // cells.
        int lines = countLines(97, screenWidth);
        for (int i = 1; i < 12; i++) {
          if (lines < countLines(i + 97, screenWidth)) {
            lines = countLines(i + 97, screenWidth);
          }
        }
        maxCols = lines;
        columnCount = (screenWidth - (frames[61].width / 2 << 1)) / (frames[73].width / 3);
        // The column count is lowered until it divides 12, so every row is full. For example, a
        // fit of 5 becomes 4, which gives columnThreshold = 3 rows.
        while (12 % columnCount != 0) {
          columnCount--;
        }
        columnThreshold = 12 / columnCount;
        // Height is first tried with 40 px of slack. If that shows fewer rows than exist, it is
        // recomputed without the slack.
        if ((maxVisible = (screenHeight - 40 - 2 * frames[60].height - (itemHeight + 40)
            - maxCols * (cellSize + lineGap) + 40) / frames[73].height) < columnThreshold) {
          maxVisible = (screenHeight - 40 - 2 * frames[60].height - (itemHeight + 40)
              - maxCols * (cellSize + lineGap)) / frames[73].height;
        }
        itemCount = columnThreshold > maxVisible ? maxVisible : columnThreshold;
        firstIndex = 0;
        // cursorPos is the grid row of cell columnPos. If that row is below the visible window,
        // firstIndex scrolls to it: columnPos 10 with 4 columns is row 2, and with itemCount 2
        // firstIndex becomes 1.
        if ((cursorPos = columnPos / columnCount) + 1 > itemCount) {
          firstIndex = cursorPos + 1 - itemCount;
          return;
        }
        break;
      }
      default: {
        columnThreshold = 0;
        firstItem = -1;
        // Counts the entries without the 0x1000 hide bit among indices 1 to length-3; the last two
        // entries are never counted. firstItem is the first visible index, or -1 if there is none.
        for (int i = 1; i <= menuItems.length - 3; i++) {
          if ((menuItems[i] & 0x1000) == 0) {
            if (firstItem == -1) {
              firstItem = i;
            }
            columnThreshold++;
          }
        }
        int space;
        if (currentDialog == null) {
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
          if (currentDialog != null) {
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
        if (columnThreshold > maxVisible) {
          int reduced;
          if (currentDialog == null) {
            reduced = screenHeight - (1 + headerHeight + 2 + (cursorSprite.getHeight() + 1) + 40
                - (40 - frames[76].height / 2) / 2 + frames[60].height) - 40 - frames[60].height;
          } else {
            reduced = screenHeight - 40 - 2 * frames[60].height;
          }
          if (menuItems[0] != 20) {
            reduced -= contentHeight;
            if (currentDialog != null) {
              reduced -= 40;
            }
          }
          maxVisible = (reduced + 2 * frames[60].height) / (cellSize + (40 - cellSize));
        }
        // At least two rows are always allowed, even on a very short screen.
        if (maxVisible <= 1) {
          maxVisible = 2;
        }
        itemCount = columnThreshold > maxVisible ? maxVisible : columnThreshold;
        break;
      }
    }
  }

  /**
   * An immediate request for state 40 opens queuedState directly as a screen. Any other immediate
   * state is set directly. A deferred request stores its target in pendingArg and starts menuTimer
   * at 6; nextState becomes 45 unless instantTransition is set. All deferred calls here pass 0 as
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
    pendingArg = state;
    // Without instant transitions, go through the transition state first
    if (!instantTransition) {
      nextState = 45;
      return;
    }
    nextState = pendingArg;
  }
}
