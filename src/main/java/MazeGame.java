/**
 * Simulates a maze chase on a 57-by-29 grid of half-tile cells, moving the player and four ghosts
 * by pixel distances computed from elapsed milliseconds. tileMask holds per-cell exits (bit 1 <<
 * direction, with 0 left, 1 down, 2 right, 3 up) and a 0x40 decision flag, while tileState holds a
 * 0x40 walkable flag plus item codes. startGame, setupStage, loadLevelTiles and initView prepare
 * state; updateFrame then runs each frame and drives stepPhaseTimer, updateSpeed, movePlayer and
 * updateGhostTargets, which calls updateGhost. Clearing one half places a bonus on the other half,
 * and eating it reloads the cleared half and sweeps its new cells in column by column.
 */
public final class MazeGame
{
  /**
   * Cap factor on player speed relative to baseSpeed, on the 65535-means-1.0 scale; the
   * constructor's 145000 is about 2.2 times baseSpeed.
   */
  private int speedCap;
  /**
   * One cap per stage, indexed by the stage passed to setupStage, so stages run 0 to 5.
   */
  private int[] levelSpeedCaps;
  /**
   * Per-cell flood result read by updateGhost. buildDistanceMap writes into it without allocating
   * it, so it must already hold at least 1653 entries. Walls hold 255, walkable cells start at
   * -256 (low byte zero), and a reached cell holds -256 plus its step count, the start cell
   * counting as 1.
   */
  short[] distances;
  /**
   * Template copied into distances before each flood; buildDistanceMap rebuilds it for every new
   * tileState.
   */
  private short[] baseDistances;
  /**
   * Read position in bfsQueue during floodDistances; being static it is shared by all instances.
   */
  private static short queueHeadIndex;
  /**
   * Write position in bfsQueue; each walkable cell is enqueued at most once per flood, so it stays
   * at or below 1653.
   */
  private short queueTailIndex;
  /**
   * Columns 22 and 34: moving vertically on them multiplies player speed by slowdownFactors[0],
   * and ghosts wrap between the top and bottom rows only on these columns.
   */
  private int gateColumnA;
  private int gateColumnB;
  /**
   * Number of rows whose column 0 is walkable; it sizes openRows, openRowLeft and openRowRight.
   */
  private int openRowCount;
  /**
   * Those rows in ascending order; ghosts wrap horizontally only on them, and movePlayer searches
   * them for the player's row.
   */
  int[] openRows;
  /**
   * For each open row, openRowLeft is the last column of the walkable run starting at column 0 and
   * openRowRight the first column of the run ending at column 56. Example: with columns 0 to 5
   * walkable and 6 a wall, openRowLeft is 5.
   */
  int[] openRowLeft;
  int[] openRowRight;
  /**
   * Number of cells a ghost may travel without turning before updateGhost stops using the distance
   * map and turns clockwise instead.
   */
  private long maxStraightCells;
  /**
   * Pixels per tile; a cell is half a tile, so cell n sits at pixel n * tileSize / 2, which is 8
   * pixels per cell for the 16 set by startGame.
   */
  private byte tileSize;
  /**
   * Per-cell exit bits, 57 cells per row: bit (1 << direction) is set when that way is open, and
   * 0x40 marks cells where ghosts decide and where pellet cells are listed.
   */
  byte[] tileMask;
  /**
   * Per-cell contents: 0x40 walkable, and item codes 1 dot, 2 energizer, 3 bonus in the low bits;
   * clampToTile treats 0 as a wall.
   */
  byte[] tileState;
  /**
   * Holds the previous tileState while loadLevelTiles builds a new one during a half reload, and
   * is set back to null afterwards.
   */
  byte[] savedTileState;
  /**
   * Copy of the freshly reloaded tiles, including the new half's items, from which the sweep
   * restores columns into tileState.
   */
  byte[] baselineTiles;
  /**
   * Cells on even rows and even columns whose tileMask has 0x40; clampToTile falls back to the
   * entry at nearestPelletIndex.
   */
  Position[] pelletCells;
  /**
   * Item layout for the left half as (x,y) byte pairs in dotCells and energizerCells; layoutB
   * plays the same role for the right half, with x mirrored as 56 - x.
   */
  DataBlock layoutA;
  DataBlock layoutB;
  private int pelletCount;
  /**
   * Index in pelletCells of the cell with the smallest col*col + row*row.
   */
  private int nearestPelletIndex;
  /**
   * Queue of cell indices for floodDistances; it must hold at least 1653 entries.
   */
  short[] bfsQueue;
  /**
   * Rows of 7 bytes; bytes 3 and 4 of a row give a half's archive index and the seed passed to
   * MapLoader.loadTable.
   */
  byte[] levelScript;
  /**
   * Archive offsets: the left half reads entry levelIndexA and the right half entry 13 +
   * levelIndexB.
   */
  int levelIndexA;
  int levelIndexB;
  /**
   * Seeds for loadTable: levelSeedB fills layoutA when the left half reloads, and levelSeedA fills
   * layoutB when the right half reloads.
   */
  int levelSeedB;
  int levelSeedA;
  /**
   * Dots left in the left half (A, columns 0 to 28) and the right half (B, columns 29 to 56);
   * together with the energizer counts they decide when a half is cleared.
   */
  int dotCountA;
  int dotCountB;
  int energizerCountA;
  int energizerCountB;
  /**
   * Lock for the bonus at (22,14): 255 while armed, 1 once the bonus is placed, 0 after it is
   * eaten, which reloads the right half. phaseLockB does the same for the bonus at (34,14), which
   * reloads the left half.
   */
  private int phaseLockA;
  private int phaseLockB;
  /**
   * Sweep in progress: 0 none, 1 leftward over a reloaded left half, 2 rightward over a reloaded
   * right half.
   */
  int sweepSide;
  /**
   * Sweep front in pixels; phaseColumn is the same front as a cell column, and the saved copies
   * keep last frame's values so stepPhaseTimer knows which columns it passed.
   */
  private int phaseProgress;
  private int savedPhaseProgress;
  private int phaseColumn;
  private int savedPhaseColumn;
  /**
   * Sweep speed in pixels per second.
   */
  private int phaseSpeed;
  /**
   * Shared clock and viewport: currentTime and previousTime bound each frame, and scrollX,
   * scrollY, visibleCols and visibleRows define the shown area.
   */
  Clock view;
  /**
   * Player pixel state: the anchor and moveStart from which travel is measured, prevX/prevY from
   * the last frame, and viewX/viewY relative to the scroll.
   */
  Cursor playerSprite;
  /**
   * Player cell, heading, queued heading, speeds, lives and the locked flag of a stopped player.
   */
  Body playerState;
  /**
   * The ghosts and ghostSprites arrays must have at least this many slots.
   */
  private int ghostCount;
  Cursor[] ghostSprites;
  Simulation[] ghosts;
  /**
   * Deaths since the last extra life; each, up to 8, multiplies player speed by streakDecay in
   * updateSpeed.
   */
  private int ghostStreak;
  private long startMillis;
  /**
   * Level time in ms; it also picks the scoreHistory bucket and the number of timeDecay steps, one
   * per full minute.
   */
  private long levelElapsedMs;
  long levelDurationMs;
  /**
   * Times when the player and ghost clocks were paused; zero means not paused, and
   * accumulateTimers shifts movement timestamps by the time since them.
   */
  private long pauseStart;
  private long ghostPauseStart;
  /**
   * While set, ghosts in phase 2 can be eaten and powerElapsedMs runs toward powerDurationMs in
   * updateFrame.
   */
  boolean powerActive;
  long powerElapsedMs;
  long powerDurationMs;
  /**
   * Length of one energizer's effect, recomputed each frame by updateSpeed from the score tier.
   */
  private long ghostFrightenMs;
  /**
   * Chase and scatter windows: modeIndex alternates between 1 for chaseWindowMs and 2 for
   * scatterWindowMs, carrying any excess into the next window.
   */
  private long chaseWindowMs;
  private long chaseElapsedMs;
  private long scatterWindowMs;
  private long scatterElapsedMs;
  /**
   * 1 makes phase-1 ghosts target the player or a cell near it, 2 makes them target their
   * waypoints.
   */
  private int modeIndex;
  /**
   * Positions in bonusValues for bonuses eaten at column 22 (A) and elsewhere (B), each stopping
   * at 21.
   */
  private int bonusIndexA;
  private int bonusIndexB;
  /**
   * Set by markPauseStart; clockPaused stops movePlayer and most of updateFrame, and ghostAiPaused
   * stops updateGhostTargets.
   */
  private boolean clockPaused;
  private boolean ghostAiPaused;
  /**
   * Transition length in frames: 95 after a death and 20 after eating a ghost; transitionKind 1 or
   * 2 says which, and transitionTicks is compared against it.
   */
  private int transitionFrames;
  int transitionTicks;
  int transitionKind;
  /**
   * Running total; the four sub-scores below split it by source.
   */
  long score;
  private long dotScore;
  private long energizerScore;
  private long fruitScore;
  private long ghostScore;
  /**
   * Points per item: dotPoints rises by 10 per dot tier, fruitPoints takes the current bonusValues
   * entry, and ghostEatPoints is 400 times the combo.
   */
  private long dotPoints;
  private long energizerPoints;
  long fruitPoints;
  private long ghostEatPoints;
  /**
   * Dots eaten in each tier; pelletTallyLimit holds 60, 80, 100 and 120 for tiers 0 to 3, and tier
   * 4 has no limit.
   */
  byte[] pelletTally;
  byte[] pelletTallyLimit;
  /**
   * Current dot tier 0 to 4; it also selects the frightenedSpeedTable factor.
   */
  private int tallyIndex;
  /**
   * Ghosts eaten during the current power; cleared when power ends or the player dies.
   */
  private byte ghostComboCount;
  long lastGhostPoints;
  /**
   * Up to 8 rows of (column, row, points) for recently entered cells; 127 in every field marks a
   * row without points.
   */
  byte[][] recentEvents;
  int recentEventCount;
  /**
   * Three ints per historyBucketMs bucket: dots and energizers, bonuses, then ghosts.
   */
  int[] scoreHistory;
  private long historyBucketMs;
  /**
   * Points toward the next extra life; every 20000 earns one.
   */
  private long extraLifeProgress;
  /**
   * Highest speed used by the player or a ghost this frame; cleared at the start of each frame's
   * update.
   */
  long maxSpeed;
  private boolean pendingStart;
  int levelCursorA;
  private int levelsPlayedA;
  int levelCursorB;
  private int levelsPlayedB;
  /**
   * Pixel radius; a ghost touches the player when the squared pixel distance is at most its
   * square.
   */
  int collisionRadius;
  /**
   * Supplies frameCount, the number of levelScript rows.
   */
  MapLoader levelSource;
  int subSteps;
  private int levelIndex;
  long startSpeed;
  /**
   * 25 factors chosen by score / 20000, from 65535 (1.0) up to 190027 (about 2.9).
   */
  private int[] speedTable;
  /**
   * One factor per dot tier, selected by tallyIndex.
   */
  private int[] frightenedSpeedTable;
  /**
   * Ghost speed factors relative to player speed: index 0 normal, 1 phase 2, 2 phase 3, 3 while
   * leaving the house.
   */
  private int[] ghostSpeedTable;
  /**
   * Bonus values in order of pickup; once an index reaches 21, 7650 repeats.
   */
  private int[] bonusValues;
  /**
   * Each factor is above 65535, so each raises speed: index 0 (about 1.10) on gate columns and
   * tunnel ends, index 1 (the same value) during power, index 2 (about 1.05) near a turn cell.
   */
  private int[] slowdownFactors;
  /**
   * Release delays in ms, one row per stage and one column per ghost; releaseDelays holds the
   * current stage's row, divided by the score factor in updateSpeed.
   */
  private int[][] releaseDelayTable;
  private int[] releaseDelays;
  /**
   * Rows of (stage, ghost, waypoint direction), grouped by stage and then ghost, ended by a row of
   * -1.
   */
  private int[][] stageSchedule;
  /**
   * Same row order as stageSchedule, holding (stage, ghost, col, row) waypoint cells.
   */
  private int[][] stageScheduleDetail;
  /**
   * Per-step factors: streakDecay (about 0.97) per streak death and timeDecay (about 1.03) per
   * elapsed minute.
   */
  private long streakDecay;
  private long timeDecay;
  
  /**
   * Sets only the constant tables, caps and the stored startSpeed. ghosts, ghostSprites, view,
   * playerSprite, playerState, distances and bfsQueue are not allocated here and must be assigned
   * before startGame and the frame methods run.
   */
  public MazeGame(long startSpeed)
  {
    this.speedCap = 145000;
    this.levelSpeedCaps =
      new int[] { 91753, 72094, 85200, 72094, 85200, 85200 };
    this.pelletTally = new byte[5];
    this.pelletTallyLimit = new byte[4];
    this.recentEvents = new byte[8][3];
    this.speedTable = new int[] { 65535, 72089, 79298, 87227, 95943, 102694,
                                  109882, 117574, 125804, 134611, 139983, 145582,
                                  151405, 157462, 163760, 167035, 170376, 173784,
                                  177259, 180804, 182612, 184439, 186283, 188146,
                                  190027 };
    this.frightenedSpeedTable =
      new int[] { 65535, 68222, 71237, 74382, 77987 };
    this.ghostSpeedTable =
      new int[] { 58327, 19661, 104856, 25000 };
    this.bonusValues = new int[] { 1000, 1200, 1400, 1600, 1800, 2000,
                                   2200, 2400, 2600, 4000, 4200, 4400, 4600,
                                   4800, 5000, 5200, 5400, 5600, 5800, 6000,
                                   6200, 7650 };
    this.slowdownFactors =
      new int[] { 72089, 72089, 68812 };
    this.releaseDelayTable = new int[][] {
                                         { 1900, 2500, 4100, 5700 },
                                         { 1400, 2100, 3100, 4350 },
                                         { 1900, 2700, 4000, 5550 },
                                         { 900, 1700, 2500, 3450 },
                                         { 1600, 2400, 3300, 4450 },
                                         { 1500, 2200, 3300, 4450 } };
    this.releaseDelays =
      new int[] { 1900, 2500, 4100, 5700 };
    this.stageSchedule = new int[][]
      { { 0, 0, 2 }, { 0, 1, 3 }, { 0, 2, 2 }, { 0, 3, 0 },
        { 1, 0, 2 }, { 1, 0, 1 }, { 1, 1, 3 }, { 1, 1, 2 }, { 1, 1, 3 },
        { 1, 1, 0 }, { 1, 1, 1 }, { 1, 1, 0 }, { 1, 2, 2 }, { 1, 3, 0 },
        { 2, 0, 2 }, { 2, 1, 3 }, { 2, 2, 2 }, { 2, 3, 0 }, { 3, 0, 2 },
        { 3, 1, 3 }, { 3, 2, 2 }, { 3, 3, 0 }, { 4, 0, 2 }, { 4, 1, 3 },
        { 4, 1, 1 }, { 4, 1, 0 }, { 4, 1, 3 }, { 4, 1, 2 }, { 4, 1, 1 },
        { 4, 1, 0 }, { 4, 2, 2 }, { 4, 2, 2 }, { 4, 3, 0 }, { 4, 3, 0 },
        { 5, 0, 2 }, { 5, 0, 3 }, { 5, 0, 2 }, { 5, 1, 3 }, { 5, 1, 0 },
        { 5, 2, 2 }, { 5, 2, 2 }, { 5, 3, 0 }, { 5, 3, 0 }, { -1, -1, -1 } };
    this.stageScheduleDetail = new int[][]
      { { 0, 0, 46, 8 }, { 0, 1, 10, 8 }, { 0, 2, 46, 22 }, { 0, 3, 10, 16 },
        { 1, 0, 46, 9 }, { 1, 0, 36, 6 }, { 1, 1, 22, 8 }, { 1, 1, 26, 10 },
        { 1, 1, 28, 8 }, { 1, 1, 24, 6 }, { 1, 1, 22, 12 }, { 1, 1, 10, 21 },
        { 1, 2, 46, 22 }, { 1, 3, 14, 16 }, { 2, 0, 54, 8 }, { 2, 1, 6, 4 },
        { 2, 2, 42, 18 }, { 2, 3, 14, 12 }, { 3, 0, 50, 8 }, { 3, 1, 10, 4 },
        { 3, 2, 46, 12 }, { 3, 3, 26, 18 }, { 4, 0, 36, 6 }, { 4, 1, 24, 6 },
        { 4, 1, 22, 8 }, { 4, 1, 20, 10 }, { 4, 1, 18, 8 }, { 4, 1, 20, 6 },
        { 4, 1, 22, 8 }, { 4, 1, 10, 12 }, { 4, 2, 36, 18 }, { 4, 2, 44, 18 },
        { 4, 3, 21, 18 }, { 4, 3, 4, 18 }, { 5, 0, 34, 2 }, { 5, 0, 38, 18 },
        { 5, 0, 50, 14 }, { 5, 1, 22, 8 }, { 5, 1, 6, 14 }, { 5, 2, 38, 12 },
        { 5, 2, 50, 14 }, { 5, 3, 22, 12 }, { 5, 3, 6, 14 }, { -1, -1, -1, -1 } };
    this.streakDecay = 63569L;
    this.timeDecay = 67501L;
    this.startSpeed = startSpeed;
  }
  
  /**
   * Resets a new game: fills the four ghost and sprite slots, places the player at cell (28,22)
   * heading right and locked with 3 lives, and clears scores, tiers, timers and tile arrays. It
   * must run before setupStage, which calls methods on the ghost objects created here. The
   * startSpeed argument is cast through byte, so values above 127 wrap, and becomes both speed and
   * baseSpeed.
   */
  public final void startGame(long startSpeed)
  {
    this.subSteps = 0;
    this.ghosts[0] = new Simulation();
    this.ghosts[1] = new Simulation();
    this.ghosts[2] = new Simulation();
    this.ghosts[3] = new Simulation();
    this.ghostSprites[0] = new Cursor();
    this.ghostSprites[1] = new Cursor();
    this.ghostSprites[2] = new Cursor();
    this.ghostSprites[3] = new Cursor();
    this.gateColumnA = 22;
    this.gateColumnB = 34;
    this.tileState = null;
    this.tileMask = null;
    this.pelletCells = null;
    this.baselineTiles = null;
    this.savedTileState = null;
    this.tileSize = 16;
    this.phaseSpeed = 250;
    this.openRows = null;
    this.openRowLeft = null;
    this.openRowRight = null;
    // The clock's first currentTime is the game start, so the first frame's elapsed time is
    // measured from here.
    this.startMillis = System.currentTimeMillis();
    this.view.currentTime = this.startMillis;
    this.view.animFrames = 0L;
    this.playerState.col = 28;
    this.playerState.row = 22;
    this.playerState.direction = 2;
    this.playerState.speed = ((byte)startSpeed);
    this.playerState.baseSpeed = this.playerState.speed;
    this.playerState.locked = true;
    this.playerState.lives = 3;
    this.playerState.queuedDirection = -1;
    this.playerState.lastTurnCol = 0;
    this.playerState.lastTurnRow = 0;
    this.playerState.turnCol = 0;
    this.playerState.turnRow = 0;
    this.ghostCount = 4;
    this.transitionKind = 0;
    this.ghostStreak = 0;
    this.score = 0L;
    this.dotScore = 0L;
    this.energizerScore = 0L;
    this.fruitScore = 0L;
    this.ghostScore = 0L;
    this.dotPoints = 10L;
    this.energizerPoints = 100L;
    this.fruitPoints = 500L;
    this.ghostComboCount = 0;
    this.extraLifeProgress = 0L;
    this.pelletTally[0] = 0;
    this.pelletTally[1] = 0;
    this.pelletTally[2] = 0;
    this.pelletTally[3] = 0;
    this.pelletTally[4] = 0;
    this.pelletTallyLimit[0] = 60;
    this.pelletTallyLimit[1] = 80;
    this.pelletTallyLimit[2] = 100;
    this.pelletTallyLimit[3] = 120;
    this.tallyIndex = 0;
    this.levelElapsedMs = 0L;
    // Ten minutes; with a 15000 ms bucket this sizes scoreHistory below.
    this.levelDurationMs = 600000L;
    this.historyBucketMs = 15000L;
    this.chaseWindowMs = 20000L;
    this.chaseElapsedMs = 0L;
    this.scatterWindowMs = 7000L;
    this.scatterElapsedMs = 0L;
    this.powerActive = false;
    this.ghostFrightenMs = 10000L;
    // Example: 600000 / 15000 = 40 buckets, times 3 plus 1 gives 121 ints.
    this.scoreHistory = new int[(int)(this.levelDurationMs / this.historyBucketMs) * 3 + 1];
    // Taking 1 ms off keeps the clamped levelElapsedMs at 599999, whose bucket 39 reaches at most
    // index 39 * 3 + 2 = 119.
    this.levelDurationMs -= 1L;
    this.recentEventCount = 0;
    // Marks all 8 recentEvents rows as carrying no points.
    for (int row = 0; row < 8; row++) {
      this.recentEvents[row][2] = 127;
    }
    this.levelScript = null;
    this.maxStraightCells = 30L;
    this.bonusIndexB = 0;
    this.bonusIndexA = 0;
    this.sweepSide = 0;
  }
  
  /**
   * Converts minutes to ms; above 9 minutes one millisecond is taken off. Example: 5 gives 300000
   * and 12 gives 719999.
   */
  final void setDurationMinutes(int minutes)
  {
    this.levelDurationMs = (minutes * 60000);
    long value;
    if (minutes > 9) {
      value = this.levelDurationMs - 1L;
    } else {
      value = this.levelDurationMs;
    }
    this.levelDurationMs = value;
  }
  
  /**
   * Recomputes player speed from baseSpeed through fixed-point factors: the score tier, the dot
   * tier, one streakDecay per streak death up to 8, one timeDecay per full minute, then the stage
   * cap. Example: baseSpeed 100 and score 45000 (tier 2, factor 79298) give 121; dot tier 0 keeps
   * 121; one streak death gives 121 * 63569 / 65535 = 117; at minute 0 the stage-0 cap is 100 *
   * 91753 / 65535 = 140, so 117 stands.
   */
  private void updateSpeed()
  {
    long baseSpeed = this.playerState.baseSpeed;
    int idx;
    // The table has 25 entries, so scores of 480000 and above all use the last factor.
    if ((idx = (int)(this.score / 20000L)) > 24) {
      idx = 24;
    }
    // 65535 stands for 1.0 in these fixed-point factors. Example: with baseSpeed = 100 and
    // speedTable[1] = 72089, the scaled speed is 100 * 72089 / 65535 = 110.
    long scaled = baseSpeed * this.speedTable[idx] / 65535L;
    // 458745000 is 7000 * 65535, so the power length is 3000 ms plus 7000 ms divided by the score
    // factor: 10000 at tier 0 and 3000 + 6363 = 9363 at tier 1.
    this.ghostFrightenMs = (3000 + 458745000 / this.speedTable[idx]);
    long result = scaled * this.frightenedSpeedTable[this.tallyIndex] / 65535L;
    int streak;
    if ((streak = this.ghostStreak) > 8) {
      streak = 8;
    }
    for (int s = 0; s < streak; s++) {
      result = result * this.streakDecay / 65535L;
    }
    int minutes = (int)(this.levelElapsedMs / 60000L);
    for (int step = 0; step < minutes; step++) {
      result = result * this.timeDecay / 65535L;
    }
    int oldSpeed = this.playerState.speed;
    // The final speed never exceeds baseSpeed * speedCap / 65535. speedCap is set per stage from
    // levelSpeedCaps.
    if (result > this.playerState.baseSpeed * this.speedCap / 65535) {
      result = this.playerState.baseSpeed * this.speedCap / 65535;
    }
    this.playerState.speed = ((int)result);
    // Re-anchoring on a change matters because travel is speed times the time since moveStart;
    // without it the new speed would rescale the whole distance since the last anchor and the
    // sprites would jump.
    if (this.playerState.speed != oldSpeed)
    {
      syncPlayerPosition();
      for (int step = 0; step < this.ghostCount; step++) {
        resetGhostPosition(step, false);
      }
      for (int step = 0; step < this.ghostCount; step++) {
        // Release delays are divided by the same factor the player speed was multiplied by. Example:
        // 1900 * 65535 / 72089 = 1727 at step 1.
        this.releaseDelays[step] = (this.releaseDelayTable[this.levelIndex][step] * 65535 / this.speedTable[idx]);
      }
    }
  }
  
  /**
   * Restores columns from (inclusive) to to (exclusive) of all 29 rows from baselineTiles into
   * tileState; equal bounds copy nothing. Example: from 20 to 23 copies three cells per row, and
   * idx then skips the other 54 to reach column 20 of the next row.
   */
  private void copyTileRows(int from, int to)
  {
    if (from != to)
    {
      int idx = from;
      for (int row = 0; row < 29; row++)
      {
        for (int col = from; col < to; col++)
        {
          this.tileState[idx] = this.baselineTiles[idx];
          idx++;
        }
        idx += 57 - (to - from);
      }
    }
  }
  
  /**
   * Points each ghost at its first waypoint pair; used after setupStage fills the waypoint arrays,
   * after a death and after a half reload.
   */
  private void resetGhostTargets()
  {
    this.ghosts[0].waypointCol = this.ghosts[0].waypointCells[0];
    this.ghosts[0].waypointRow = this.ghosts[0].waypointCells[1];
    this.ghosts[1].waypointCol = this.ghosts[1].waypointCells[0];
    this.ghosts[1].waypointRow = this.ghosts[1].waypointCells[1];
    this.ghosts[2].waypointCol = this.ghosts[2].waypointCells[0];
    this.ghosts[2].waypointRow = this.ghosts[2].waypointCells[1];
    this.ghosts[3].waypointCol = this.ghosts[3].waypointCells[0];
    this.ghosts[3].waypointRow = this.ghosts[3].waypointCells[1];
  }
  
  /**
   * Freezes both clocks at the current time; accumulateTimers later shifts timestamps forward by
   * the frozen span.
   */
  private void markPauseStart()
  {
    this.pendingStart = false;
    this.pauseStart = (this.ghostPauseStart = this.view.currentTime);
    this.clockPaused = true;
    this.ghostAiPaused = true;
  }
  
  /**
   * Ends a pause by shifting timestamps forward by its length, so speed times (now - moveStart)
   * leaves out paused time. With false it shifts the player's moveStart and moveRef and clears
   * pauseStart; with true it shifts every ghost sprite and clears ghostPauseStart. Example: paused
   * at 5000 and resumed at 6500 moves each timestamp 1500 ms later.
   */
  final void accumulateTimers(boolean ghostTimers)
  {
    // While pauseStart is still set, the frame clock's previousTime and the level time also move
    // by the pause length, on every call made before pauseStart is cleared.
    if (this.pauseStart != 0L)
    {
      this.view.previousTime += this.view.currentTime - this.pauseStart;
      this.levelElapsedMs += this.view.currentTime - this.pauseStart;
    }
    if (!ghostTimers)
    {
      this.playerSprite.moveStart += this.view.currentTime - this.pauseStart;
      this.playerSprite.moveRef += this.view.currentTime - this.pauseStart;
      this.pauseStart = 0L;
      this.clockPaused = false;
    }
    if (ghostTimers)
    {
      for (int g = 0; g < this.ghostCount; g++)
      {
        this.ghostSprites[g].moveStart += this.view.currentTime - this.ghostPauseStart;
        this.ghostSprites[g].moveRef += this.view.currentTime - this.ghostPauseStart;
      }
      this.ghostPauseStart = 0L;
      this.ghostAiPaused = false;
    }
  }
  
  /**
   * Loads the stage's tables: sets the speed cap, resets the four ghosts at their start cells with
   * this stage's unscaled release delays, copies each ghost's group of schedule rows into its
   * waypoint arrays, and starts in waypoint mode. stage indexes levelSpeedCaps and
   * releaseDelayTable and must occur in stageSchedule, so it runs 0 to 5.
   */
  final void setupStage(int stage)
  {
    this.speedCap = this.levelSpeedCaps[stage];
    this.levelIndex = stage;
    int firstEntry0;
    // Finds the stage's first schedule row; rows are ordered by stage and then by ghost.
    for (firstEntry0 = 0; this.stageSchedule[firstEntry0][0] != stage; firstEntry0++) {}
    int endEntry0;
    // endEntry0 - firstEntry0 is ghost 0's waypoint count. Example: stage 1 has two rows for ghost 0, so its
    // waypointDirections and waypointCells get two entries.
    for (endEntry0 = firstEntry0; (this.stageSchedule[endEntry0][0] == stage) && (this.stageSchedule[endEntry0][1] == this.stageSchedule[firstEntry0][1]); endEntry0++) {}
    this.releaseDelays[0] = this.releaseDelayTable[stage][0];
    this.ghosts[0].reset(28, 13, 1, false, this.releaseDelays[0], this.view.currentTime, this.ghostSprites[0], endEntry0 - firstEntry0);
    int slot0 = 0;
    this.ghosts[0].direction = 1;
    int entry0 = firstEntry0;
    while ((this.stageSchedule[entry0][0] == stage) && (this.stageSchedule[entry0][1] == this.stageSchedule[firstEntry0][1]))
    {
      this.ghosts[0].waypointDirections[slot0] = this.stageSchedule[entry0][2];
      // stageScheduleDetail lines up row for row with stageSchedule. Its columns 2 and 3 go into
      // waypointCells as (col,row) pairs at even and odd indices.
      this.ghosts[0].waypointCells[(slot0 << 1)] = this.stageScheduleDetail[entry0][2];
      this.ghosts[0].waypointCells[((slot0 << 1) + 1)] = this.stageScheduleDetail[entry0][3];
      entry0++;
      slot0++;
    }
    // Ghost 1's rows start right after ghost 0's; this loop only counts them and the loop below
    // walks them again to copy them. Ghosts 2 and 3 repeat the pattern.
    int firstEntry1 = entry0;
    for (; (this.stageSchedule[entry0][0] == stage) && (this.stageSchedule[entry0][1] == this.stageSchedule[firstEntry1][1]); entry0++) {}
    this.releaseDelays[1] = this.releaseDelayTable[stage][1];
    this.ghosts[1].reset(28, 15, 1, false, this.releaseDelays[1], this.view.currentTime, this.ghostSprites[1], entry0 - firstEntry1);
    int slot1 = 0;
    this.ghosts[1].direction = 3;
    int entry1 = firstEntry1;
    while ((this.stageSchedule[entry1][0] == stage) && (this.stageSchedule[entry1][1] == this.stageSchedule[firstEntry1][1]))
    {
      this.ghosts[1].waypointDirections[slot1] = this.stageSchedule[entry1][2];
      this.ghosts[1].waypointCells[(slot1 << 1)] = this.stageScheduleDetail[entry1][2];
      this.ghosts[1].waypointCells[((slot1 << 1) + 1)] = this.stageScheduleDetail[entry1][3];
      entry1++;
      slot1++;
    }
    int firstEntry2 = entry1;
    for (; (this.stageSchedule[entry1][0] == stage) && (this.stageSchedule[entry1][1] == this.stageSchedule[firstEntry2][1]); entry1++) {}
    this.releaseDelays[2] = this.releaseDelayTable[stage][2];
    this.ghosts[2].reset(26, 14, 3, false, this.releaseDelays[2], this.view.currentTime, this.ghostSprites[2], entry1 - firstEntry2);
    int slot2 = 0;
    this.ghosts[2].direction = 3;
    int entry2 = firstEntry2;
    while ((this.stageSchedule[entry2][0] == stage) && (this.stageSchedule[entry2][1] == this.stageSchedule[firstEntry2][1]))
    {
      this.ghosts[2].waypointDirections[slot2] = this.stageSchedule[entry2][2];
      this.ghosts[2].waypointCells[(slot2 << 1)] = this.stageScheduleDetail[entry2][2];
      this.ghosts[2].waypointCells[((slot2 << 1) + 1)] = this.stageScheduleDetail[entry2][3];
      entry2++;
      slot2++;
    }
    int firstEntry3 = entry2;
    for (; (this.stageSchedule[entry2][0] == stage) && (this.stageSchedule[entry2][1] == this.stageSchedule[firstEntry3][1]); entry2++) {}
    this.releaseDelays[3] = this.releaseDelayTable[stage][3];
    this.ghosts[3].reset(30, 14, 3, true, this.releaseDelays[3], this.view.currentTime, this.ghostSprites[3], entry2 - firstEntry3);
    int slot3 = 0;
    this.ghosts[3].direction = 3;
    int entry3 = firstEntry3;
    while ((this.stageSchedule[entry3][0] == stage) && (this.stageSchedule[entry3][1] == this.stageSchedule[firstEntry3][1]))
    {
      this.ghosts[3].waypointDirections[slot3] = this.stageSchedule[entry3][2];
      this.ghosts[3].waypointCells[(slot3 << 1)] = this.stageScheduleDetail[entry3][2];
      this.ghosts[3].waypointCells[((slot3 << 1) + 1)] = this.stageScheduleDetail[entry3][3];
      entry3++;
      slot3++;
    }
    for (int g = 0; g < this.ghostCount; g++)
    {
      // The view-relative position depends on the scroll offsets view.scrollX and view.scrollY, so it
      // is recomputed after the reset moves the sprites.
      this.ghostSprites[g].viewX = (this.ghostSprites[g].x - this.view.scrollX);
      this.ghostSprites[g].viewY = (this.ghostSprites[g].y - this.view.scrollY);
    }
    resetGhostTargets();
    // A stage starts with modeIndex 2, so ghosts head for their waypointCells targets first.
    // Returning ghosts home uses modeIndex 1 instead.
    this.modeIndex = 2;
  }
  
  /**
   * Puts the ghosts back at their start cells after a death, paused and with no waypoints, using
   * the current releaseDelays, which updateSpeed may have scaled. Chase mode with zeroed mode
   * timers follows, so released ghosts target the player.
   */
  private void resetGhostsToHome()
  {
    this.ghosts[0].reset(28, 13, 1, false, this.releaseDelays[0], this.view.currentTime, this.ghostSprites[0], 0);
    this.ghosts[0].direction = 1;
    this.ghosts[0].paused = true;
    this.ghosts[1].reset(28, 15, 1, false, this.releaseDelays[1], this.view.currentTime, this.ghostSprites[1], 0);
    this.ghosts[1].direction = 3;
    this.ghosts[1].paused = true;
    this.ghosts[2].reset(26, 14, 3, false, this.releaseDelays[2], this.view.currentTime, this.ghostSprites[2], 0);
    this.ghosts[2].direction = 3;
    this.ghosts[2].paused = true;
    this.ghosts[3].reset(30, 14, 3, true, this.releaseDelays[3], this.view.currentTime, this.ghostSprites[3], 0);
    this.ghosts[3].direction = 3;
    this.ghosts[3].paused = true;
    for (int g = 0; g < this.ghostCount; g++)
    {
      this.ghostSprites[g].viewX = (this.ghostSprites[g].x - this.view.scrollX);
      this.ghostSprites[g].viewY = (this.ghostSprites[g].y - this.view.scrollY);
    }
    resetGhostTargets();
    this.modeIndex = 1;
    this.chaseElapsedMs = 0L;
    this.scatterElapsedMs = 0L;
  }
  
  /**
   * Fits the view into 240 by 320 pixels with tiles of tileSize pixels and places the player
   * sprite at its cell. Example with tileSize 16: 230/16 = 14 columns and 310/16 = 19 rows, capped
   * to 14 and 15; marginX = (240 - 224)/2 = 8, marginY = (320 - 240)/2 = 40, scrollX = (29 - 14 -
   * 1) * 16 / 2 = 112 and scrollY = 0. visibleCols below 29 switches movement to the modulo
   * wrapping in movePlayer and updateGhost.
   */
  final void initView()
  {
    int cols = 230 / this.tileSize;
    int rows = 310 / this.tileSize;
    this.view.visibleCols = (cols < 29 ? cols : 29);
    this.view.visibleRows = (rows < 15 ? rows : 15);
    this.view.marginX = ((240 - this.view.visibleCols * this.tileSize) / 2);
    if (15 > this.view.visibleRows) {
      this.view.marginY = 15;
    } else {
      this.view.marginY = ((320 - this.view.visibleRows * this.tileSize) / 2);
    }
    if (this.view.visibleCols != 29) {
      this.view.scrollX = ((29 - this.view.visibleCols - 1) * this.tileSize >> 1);
    } else {
      this.view.scrollX = 0;
    }
    if (this.view.visibleRows != 15) {
      this.view.scrollY = ((this.playerState.row - this.view.visibleRows - 1) * this.tileSize >> 1);
    } else {
      this.view.scrollY = 0;
    }
    this.view.turnWaitMs = 0L;
    // Cell (28,22) with tileSize 16 is pixel (224,176).
    this.playerSprite.x = (this.tileSize * this.playerState.col >> 1);
    this.playerSprite.y = (this.tileSize * this.playerState.row >> 1);
    this.playerSprite.viewX = (this.playerSprite.x - this.view.scrollX);
    this.playerSprite.viewY = (this.playerSprite.y - this.view.scrollY);
    this.playerSprite.prevX = this.playerSprite.x;
    this.playerSprite.prevY = this.playerSprite.y;
    this.playerSprite.anchorX = this.playerSprite.x;
    this.playerSprite.anchorY = this.playerSprite.y;
    this.playerSprite.frame = 0;
    this.playerSprite.moveStart = this.view.currentTime;
    // movePlayer keeps the player locked until currentTime reaches this timeout and then starts it
    // heading left.
    this.playerState.timeout = this.view.currentTime;
  }
  
  /**
   * Rebuilds tileMask and tileState for the whole grid from two archives (exit bytes from
   * loadTurns, walk codes from loadWays), using entry levelIndexA for the left 29 columns and 13 +
   * levelIndexB for the right 28. It then fixes the ghost house, lists open rows and pellet cells,
   * adds the requested halves' items, and resets the distance template. Both halves' walls are
   * always rebuilt; the flags only choose whose items are placed.
   */
  final void loadLevelTiles(boolean useLayoutA, boolean useLayoutB)
  {
    MazeGame self = this;
    // The old arrays are dropped and a collection requested before the 1653-entry replacements are
    // allocated.
    self.tileMask = null;
    self.tileState = null;
    System.gc();
    int leftIndex = 0 + self.levelIndexA;
    int rightIndex = 13 + self.levelIndexB;
    AppConfig.loadTurns();
    byte[] leftCells = AppConfig.readEntry(leftIndex);
    byte[] rightCells = AppConfig.readEntry(rightIndex);
    AppConfig.closeArchive();
    self.tileMask = new byte[1653];
    int row;
    int col;
    int blocked;
    // Left cells copy the archive byte; nonzero ones gain 0x40 except in rows 12 to 16 from column
    // 24, around the house.
    for (row = 0; row < 29; row++)
    {
      for (col = 0; col < 29; col++)
      {
        blocked = 0;
        if ((row >= 12) && (row <= 16) && (col >= 24)) {
          blocked = 1;
        }
        self.tileMask[(row * 57 + col)] = ((byte)((leftCells[(row * 29 + col)] != 0) && (blocked == 0) ? leftCells[(row * 29 + col)] | 0x40 : leftCells[(row * 29 + col)]));
      }
      // Right entries are 28 wide and land at column 29 + col; the excluded area there is rows 12
      // to 16 up to column 33.
      for (col = 0; col < 28; col++)
      {
        blocked = 0;
        if ((row >= 12) && (row <= 16) && (col <= 4)) {
          blocked = 1;
        }
        self.tileMask[(row * 57 + 29 + col)] = ((byte)((rightCells[(row * 28 + col)] != 0) && (blocked == 0) ? rightCells[(row * 28 + col)] | 0x40 : rightCells[(row * 28 + col)]));
      }
    }
    System.gc();
    leftIndex = 0 + self.levelIndexA;
    rightIndex = 13 + self.levelIndexB;
    AppConfig.loadWays();
    leftCells = AppConfig.readEntry(leftIndex);
    rightCells = AppConfig.readEntry(rightIndex);
    AppConfig.closeArchive();
    self.tileState = new byte[1653];
    for (row = 0; row < 29; row++)
    {
      for (col = 0; col < 29; col++) {
        // Codes 0 and 2 become walkable (64). A code-0 cell without 0x40 gets left and right exits
        // (0x5) unless the cell to its left has code 1, in which case it gets down and up (0xA); a
        // code-2 cell gets left and right only at column 0.
        switch (leftCells[(row * 29 + col)])
        {
        case 0: 
          self.tileState[(row * 57 + col)] = 64;
          if ((self.tileMask[(row * 57 + col)] & 0x40) == 0) {
            if (leftCells[(row * 29 + col - 1)] != 1) {
              self.tileMask[(row * 57 + col)] = ((byte)(self.tileMask[(row * 57 + col)] | 0x5));
            } else {
              self.tileMask[(row * 57 + col)] = ((byte)(self.tileMask[(row * 57 + col)] | 0xA));
            }
          }
          break;
        case 2: 
          self.tileState[(row * 57 + col)] = 64;
          if (col == 0) {
            self.tileMask[(row * 57 + col)] = ((byte)(self.tileMask[(row * 57 + col)] | 0x5));
          } else {
            self.tileMask[(row * 57 + col)] = ((byte)(self.tileMask[(row * 57 + col)] | 0xA));
          }
          break;
        }
      }
      // Mirror of the left half: a code-0 cell looks at the cell to its right, and a code-2 cell
      // gets left and right exits at column 27, which is grid column 56.
      for (col = 0; col < 28; col++) {
        switch (rightCells[(row * 28 + col)])
        {
        case 0: 
          self.tileState[(row * 57 + 29 + col)] = 64;
          if ((self.tileMask[(row * 57 + 29 + col)] & 0x40) == 0) {
            if (rightCells[(row * 28 + col + 1)] != 1) {
              self.tileMask[(row * 57 + 29 + col)] = ((byte)(self.tileMask[(row * 57 + 29 + col)] | 0x5));
            } else {
              self.tileMask[(row * 57 + 29 + col)] = ((byte)(self.tileMask[(row * 57 + 29 + col)] | 0xA));
            }
          }
          break;
        case 2: 
          self.tileState[(row * 57 + 29 + col)] = 64;
          if (col == 27) {
            self.tileMask[(row * 57 + 29 + col)] = ((byte)(self.tileMask[(row * 57 + 29 + col)] | 0x5));
          } else {
            self.tileMask[(row * 57 + 29 + col)] = ((byte)(self.tileMask[(row * 57 + 29 + col)] | 0xA));
          }
          break;
        }
      }
    }
    // An open row is one whose column 0 is walkable.
    self.openRowCount = 0;
    for (row = 0; row < 29; row++) {
      if ((self.tileState[(row * 57)] & 0x40) != 0) {
        self.openRowCount += 1;
      }
    }
    self.openRows = null;
    self.openRowLeft = null;
    self.openRowRight = null;
    System.gc();
    self.openRows = new int[self.openRowCount];
    self.openRowLeft = new int[self.openRowCount];
    self.openRowRight = new int[self.openRowCount];
    int openIdx = 0;
    for (row = 0; row < 29; row++) {
      if ((self.tileState[(row * 57)] & 0x40) != 0)
      {
        self.openRows[openIdx] = row;
        openIdx++;
      }
    }
    try
    {
      self.pelletCount = 0;
      // Counts only even rows and even columns, the same cells the next loop lists.
      for (row = 0; row < 29; row += 2) {
        for (col = 0; col < 57; col += 2) {
          if ((self.tileMask[(row * 57 + col)] & 0x40) != 0) {
            self.pelletCount += 1;
          }
        }
      }
      self.pelletCells = new Position[self.pelletCount];
      // tIdx walks the same cells directly: two per column over 29 even columns adds 58, and the
      // extra 56 makes 114, the start of the row two below.
      int tIdx = 0;
      int pIdx = 0;
      for (row = 0; row < 29; row += 2)
      {
        for (col = 0; col < 57; col += 2)
        {
          if ((self.tileMask[tIdx] & 0x40) != 0)
          {
            self.pelletCells[pIdx] = new Position();
            self.pelletCells[pIdx].posX = col;
            self.pelletCells[pIdx].posY = row;
            pIdx++;
          }
          tIdx += 2;
        }
        tIdx += 56;
      }
      // Rewrites the house block (rows 13 to 15, columns 24 to 32) as open everywhere except
      // across its outer edges: the top row has no up exit (7), the bottom row loses down (0xD),
      // column 24 loses left (0xE) and column 32 loses right (0xB).
      for (row = 13; row <= 15; row++) {
        for (col = 24; col <= 32; col++)
        {
          byte mask = 15;
          if (row == 13) {
            mask = 7;
          }
          if (row == 15) {
            mask = (byte)(mask & 0xD);
          }
          if (col == 24) {
            mask = (byte)(mask & 0xE);
          }
          if (col == 32) {
            mask = (byte)(mask & 0xB);
          }
          self.tileMask[(row * 57 + col)] = mask;
          self.tileState[(row * 57 + col)] = 64;
        }
      }
      // Index 712 is (28,12) and 655 is (28,11), both set to down and up only; 769 is (28,13),
      // which gains an up exit. Together they join the house to (28,10).
      self.tileMask[712] = 10;
      self.tileState[712] = 64;
      self.tileMask[655] = 10;
      self.tileState[655] = 64;
      self.tileMask[769] = ((byte)(self.tileMask[769] | 0x8));
      // Picks the pellet cell closest to (0,0) by squared distance; the starting bound 4090
      // exceeds the largest possible value, 56*56 + 28*28 = 3920.
      int bestDist = 4090;
      int i;
      int d2;
      for (i = 0; i < self.pelletCount; i++) {
        if ((d2 = self.pelletCells[i].posX * self.pelletCells[i].posX + self.pelletCells[i].posY * self.pelletCells[i].posY) < bestDist)
        {
          bestDist = d2;
          self.nearestPelletIndex = i;
        }
      }
      // Example: with row 14 walkable from column 0 to 5, the left scan stops at 6 and stores 5;
      // the right scan mirrors this downward from column 56, stopping at column 28 at the latest.
      for (i = 0; i < self.openRowCount; i++)
      {
        self.openRowLeft[i] = 0;
        while ((self.openRowLeft[i] <= 28) && (self.tileState[(self.openRows[i] * 57 + self.openRowLeft[i])] != 0)) {
          self.openRowLeft[i] += 1;
        }
        self.openRowLeft[i] -= 1;
        self.openRowRight[i] = 56;
        while ((self.openRowRight[i] >= 28) && (self.tileState[(self.openRows[i] * 57 + self.openRowRight[i])] != 0)) {
          self.openRowRight[i] -= 1;
        }
        self.openRowRight[i] += 1;
      }
    }
    catch (Exception ex) {}
    if (useLayoutA)
    {
      int dotIndex = 0;
      for (int n = 0; n < layoutA.dotCount; n++)
      {
        byte tileX = layoutA.dotCells[(dotIndex++)];
        byte tileY = layoutA.dotCells[(dotIndex++)];
        // Layout dotCells pairs are (x,y) dot cells (state bit 0x1). energizerCells pairs are energizer cells
        // (bit 0x2).
        self.tileState[(tileY * 57 + tileX)] = ((byte)(self.tileState[(tileY * 57 + tileX)] | 0x1));
      }
      int energizerIndex = 0;
      for (int m = 0; m < layoutA.energizerCount; m++)
      {
        byte tileX = layoutA.energizerCells[(energizerIndex++)];
        byte tileY = layoutA.energizerCells[(energizerIndex++)];
        self.tileState[(tileY * 57 + tileX)] = ((byte)(self.tileState[(tileY * 57 + tileX)] | 0x2));
      }
      self.dotCountA = layoutA.dotCount;
      self.energizerCountA = layoutA.energizerCount;
      self.phaseLockA = 255;
    }
    if (useLayoutB)
    {
      int dotIndex = 0;
      for (int n = 0; n < layoutB.dotCount; n++)
      {
        // Example: a right-layout x of 3 lands on column 53.
        int tileX = 56 - layoutB.dotCells[(dotIndex++)];
        byte tileY = layoutB.dotCells[(dotIndex++)];
        self.tileState[(tileY * 57 + tileX)] = ((byte)(self.tileState[(tileY * 57 + tileX)] | 0x1));
      }
      int energizerIndex = 0;
      for (int m = 0; m < layoutB.energizerCount; m++)
      {
        int tileX = 56 - layoutB.energizerCells[(energizerIndex++)];
        byte tileY = layoutB.energizerCells[(energizerIndex++)];
        self.tileState[(tileY * 57 + tileX)] = ((byte)(self.tileState[(tileY * 57 + tileX)] | 0x2));
      }
      self.dotCountB = layoutB.dotCount;
      self.energizerCountB = layoutB.energizerCount;
      self.phaseLockB = 255;
    }
    // The distance template must follow every change in walkable cells.
    buildDistanceMap();
  }
  
  // Breadth-first distance fill from (col,row); stops one step after the target cell has been dequeued.
  private void floodDistances(int col, int row, int targetCol, int targetRow)
  {
    // Restoring the template makes walls read 255 and every walkable cell -256, then the start
    // cell is seeded with distance 1.
    System.arraycopy(this.baseDistances, 0, this.distances, 0, this.distances.length);
    int reached = 0;
    int active = 1;
    int targetIndex = targetRow * 57 + targetCol;
    this.distances[(row * 57 + col)] = ((short)(this.distances[(row * 57 + col)] | 0x1));
    this.bfsQueue[0] = ((short)(row * 57 + col));
    queueHeadIndex = 0;
    this.queueTailIndex = 1;
    int prevReached;
    // Stops when the queue empties or just after the target: prevReached holds whether the
    // previous dequeued cell was the target, so the target's neighbours are labelled and one more
    // dequeued cell is expanded before active drops to 0.
    while ((queueHeadIndex < this.queueTailIndex) && (active != 0))
    {
      short cell = this.bfsQueue[(queueHeadIndex++)];
      // Adding 1 to the raw short keeps the -256 high byte, so a step count d is stored as -256 +
      // d.
      short nextDist = (short)(this.distances[cell] + 1);
      prevReached = reached != 0 ? 1 : 0;
      reached = targetIndex == cell ? 1 : 0;
      // Exit bits choose neighbours: 0x1 left, 0x4 right, 0x8 up, 0x2 down, each wrapping across
      // the grid edge, so left of column 0 is column 56 and above row 0 is row 28.
      if ((this.tileMask[cell] & 0x1) != 0)
      {
        int neighbor = cell - 1;
        if (cell % 57 == 0) {
          neighbor += 57;
        }
        // Only cells with a zero low byte, walkable and not yet reached, are labelled and
        // enqueued, so each enters the queue at most once.
        if ((this.distances[neighbor] & 0xFF) == 0)
        {
          this.distances[neighbor] = ((short)(this.distances[neighbor] | nextDist));
          this.bfsQueue[(this.queueTailIndex++)] = ((short)neighbor);
        }
      }
      if ((this.tileMask[cell] & 0x4) != 0)
      {
        int neighbor = cell + 1;
        if (cell % 57 == 56) {
          neighbor -= 57;
        }
        if ((this.distances[neighbor] & 0xFF) == 0)
        {
          this.distances[neighbor] = ((short)(this.distances[neighbor] | nextDist));
          this.bfsQueue[(this.queueTailIndex++)] = ((short)neighbor);
        }
      }
      if ((this.tileMask[cell] & 0x8) != 0)
      {
        int neighbor = cell - 57;
        if (cell < 57) {
          neighbor += 1653;
        }
        if ((this.distances[neighbor] & 0xFF) == 0)
        {
          this.distances[neighbor] = ((short)(this.distances[neighbor] | nextDist));
          this.bfsQueue[(this.queueTailIndex++)] = ((short)neighbor);
        }
      }
      if ((this.tileMask[cell] & 0x2) != 0)
      {
        int neighbor = cell + 57;
        if (cell >= 1596) {
          neighbor -= 1653;
        }
        if ((this.distances[neighbor] & 0xFF) == 0)
        {
          this.distances[neighbor] = ((short)(this.distances[neighbor] | nextDist));
          this.bfsQueue[(this.queueTailIndex++)] = ((short)neighbor);
        }
      }
      if (prevReached != 0) {
        active = 0;
      }
    }
  }
  
  /**
   * Rebuilds the template from tileState: cells without 0x40 become 255 and walkable cells -256,
   * in both distances and a new baseDistances.
   */
  private void buildDistanceMap()
  {
    this.baseDistances = new short[1653];
    int idx = 0;
    for (int cell = 0; cell < 1653; cell++)
    {
      if ((this.tileState[idx] & 0x40) == 0)
      {
        this.distances[idx] = 255;
        this.baseDistances[idx] = 255;
      }
      else
      {
        this.distances[idx] = -256;
        this.baseDistances[idx] = -256;
      }
      idx++;
    }
  }
  
  /**
   * Advances the player one frame: turns the time since moveStart into travelled pixels, eats
   * items on the current and sometimes the next cell, checks ghost collisions, takes a queued turn
   * once its centre is passed, stops at walls, wraps at edges, and recomputes the cell from the
   * new pixels. It returns early while the clock is paused, while locked, and on the frame a turn
   * is taken.
   */
  private void movePlayer()
  {
    if (this.clockPaused) {
      return;
    }
    // Exits of the cell held at the start of the frame; the turn and wall tests below use this,
    // not the cell reached after moving.
    byte tile = this.tileMask[(this.playerState.row * 57 + this.playerState.col)];
    int col = this.playerState.col;
    int row = this.playerState.row;
    // direction is the current heading and queuedDirection the queued one (-1 for none). The cell index is
    // floor(x / (tileSize / 2)), so moving down or right the next centre lies in the following
    // cell, while moving left or up it is the current cell.
    switch (this.playerState.direction)
    {
    case 1: 
      row++;
      break;
    case 2: 
      col++;
      break;
    }
    // Wrapping past column 56 subtracts 58, so 57 becomes -1 and is clamped to 0; rows do the same
    // with 30.
    if (col > 56) {
      col -= 58;
    }
    if (col < 0) {
      col = 0;
    }
    if (row > 28) {
      row -= 30;
    }
    if (row < 0) {
      row = 0;
    }
    // A locked player keeps last frame's position.
    int nx = this.playerSprite.prevX;
    int ny = this.playerSprite.prevY;
    if (this.playerState.locked)
    {
      // While stopped, time spent waiting for a different queued heading accumulates, and
      // turnClockwise records whether it is one step clockwise in the order 0, 1, 2, 3, 0.
      if ((this.playerState.direction != this.playerState.queuedDirection) && (this.playerState.queuedDirection != -1))
      {
        this.view.turnWaitMs += this.view.currentTime - this.view.previousTime;
        int nextDir = this.playerState.direction == 3 ? 0 : this.playerState.direction + 1;
        this.view.turnClockwise = (this.playerState.queuedDirection == nextDir);
      }
      // Unlocks once the start timeout has passed, provided the current move began no later than
      // it; the player then heads left.
      if ((this.view.currentTime - this.playerState.timeout >= 0L) && (this.playerSprite.moveStart - this.playerState.timeout <= 0L))
      {
        this.playerState.direction = 0;
        this.playerState.locked = false;
      }
      // Resetting the anchor each locked frame makes travel start from zero when movement resumes.
      this.playerSprite.anchorX = nx;
      this.playerSprite.anchorY = ny;
      this.playerSprite.moveStart = this.view.currentTime;
      checkGhostCollisions();
      return;
    }
    this.playerState.locked = false;
    int speed = this.playerState.speed;
    // Speed factors multiply in turn. Example: speed 100 on a gate column moving vertically
    // becomes 100 * 72089 / 65535 = 110.
    if (((this.playerState.col == this.gateColumnA) || (this.playerState.col == this.gateColumnB)) && ((this.playerState.direction == 1) || (this.playerState.direction == 3))) {
      speed = speed * this.slowdownFactors[0] / 65535;
    }
    int found = 0;
    int foundIdx = 0;
    // Finds the player's row among the open rows, if any.
    for (int j = 0; j < this.openRowCount; j++) {
      if (this.openRows[j] == this.playerState.row)
      {
        found = 1;
        foundIdx = j;
        break;
      }
    }
    // On an open row, at or beyond either tunnel end, and moving horizontally.
    if ((found != 0) && ((this.playerState.col <= this.openRowLeft[foundIdx]) || (this.playerState.col >= this.openRowRight[foundIdx])) && ((this.playerState.direction == 0) || (this.playerState.direction == 2))) {
      speed = speed * this.slowdownFactors[0] / 65535;
    }
    if (this.powerActive) {
      speed = speed * this.slowdownFactors[1] / 65535;
    }
    // Within tileSize pixels (Manhattan) of the last turn cell, speed takes slowdownFactors[2];
    // farther away the marker is cleared. Zero in either coordinate means no marker, so cells on
    // column 0 or row 0 never get it.
    if ((this.playerState.lastTurnCol != 0) && (this.playerState.lastTurnRow != 0))
    {
      int tx = this.playerState.lastTurnCol * this.tileSize >> 1;
      int ty = this.playerState.lastTurnRow * this.tileSize >> 1;
      if (((this.playerSprite.x > tx ? this.playerSprite.x - tx : tx - this.playerSprite.x) + (this.playerSprite.y > ty ? this.playerSprite.y - ty : ty - this.playerSprite.y)) <= this.tileSize)
      {
        speed = speed * this.slowdownFactors[2] / 65535;
      }
      else
      {
        this.playerState.lastTurnCol = 0;
        this.playerState.lastTurnRow = 0;
      }
    }
    // turnCol/turnRow is the cell found by updateFrame's turn search; nearing it gives the same
    // factor, and it is cleared only when a turn is taken.
    if ((this.playerState.turnCol != 0) && (this.playerState.turnRow != 0))
    {
      int sx = this.playerState.turnCol * this.tileSize >> 1;
      int sy = this.playerState.turnRow * this.tileSize >> 1;
      if (((this.playerSprite.x > sx ? this.playerSprite.x - sx : sx - this.playerSprite.x) + (this.playerSprite.y > sy ? this.playerSprite.y - sy : sy - this.playerSprite.y)) <= this.tileSize) {
        speed = speed * this.slowdownFactors[2] / 65535;
      }
    }
    // Re-anchoring on a speed change keeps the distance already covered from being rescaled.
    if (this.playerState.effectiveSpeed != speed) {
      syncPlayerPosition();
    }
    this.playerState.effectiveSpeed = speed;
    if (speed > this.maxSpeed) {
      this.maxSpeed = speed;
    }
    // Pixels since the anchor: speed in pixels per second times elapsed ms over 1000. Example:
    // speed 110 and 50 ms give 5 pixels.
    int travel = (int)(speed * (this.view.currentTime - this.playerSprite.moveStart) / 1000L);
    switch (this.playerState.direction)
    {
    case 0: 
      nx = this.playerSprite.anchorX - travel;
      break;
    case 1: 
      ny = this.playerSprite.anchorY + travel;
      break;
    case 2: 
      nx = this.playerSprite.anchorX + travel;
      break;
    case 3: 
      ny = this.playerSprite.anchorY - travel;
    }
    int pixX = this.playerState.col * this.tileSize >> 1;
    int pixY = this.playerState.row * this.tileSize >> 1;
    // True once the new position reaches or passes the current cell's pixel on the heading axis;
    // the +1 before halving rounds up for left and up when tileSize is odd.
    if (((this.playerState.direction == 0) && (nx <= (this.playerState.col * this.tileSize + 1 >> 1))) || ((this.playerState.direction == 1) && (ny >= (this.playerState.row * this.tileSize >> 1))) || ((this.playerState.direction == 2) && (nx >= (this.playerState.col * this.tileSize >> 1))) || ((this.playerState.direction == 3) && (ny <= (this.playerState.row * this.tileSize + 1 >> 1))))
    {
      int nextX = 0;
      int nextY = 0;
      // Cells whose items are collected this frame: the current one, plus the next one when
      // heading down or right, or cell 0 of the row or column on the first full-view wrap step
      // left or up. Down and right fall back to one cell when the player is on turnRow or turnCol,
      // or one past it, with a turn queued.
      int steps = 1;
      switch (this.playerState.direction)
      {
      case 0: 
        if ((nx <= 0) && (this.playerState.col == 1) && (this.view.visibleCols == 29) && (!this.playerState.locked))
        {
          nextX = 0;
          nextY = (byte)this.playerState.row;
          steps = 2;
        }
        break;
      case 1: 
        nextY = this.playerState.row + 1;
        nextX = this.playerState.col;
        if (nextY > 28) {
          nextY = 0;
        }
        steps = 2;
        if (((this.playerState.row == this.playerState.turnRow + 1) || (this.playerState.row == this.playerState.turnRow)) && (this.playerState.queuedDirection != -1)) {
          steps = 1;
        }
        break;
      case 2: 
        nextX = this.playerState.col + 1;
        nextY = this.playerState.row;
        if (nextX > 56) {
          nextX = 0;
        }
        steps = 2;
        if (((this.playerState.col == this.playerState.turnCol + 1) || (this.playerState.col == this.playerState.turnCol)) && (this.playerState.queuedDirection != -1)) {
          steps = 1;
        }
        break;
      case 3: 
        if ((ny <= 0) && (this.playerState.row == 1) && (this.view.visibleRows == 15) && (!this.playerState.locked))
        {
          nextY = 0;
          nextX = (byte)this.playerState.col;
          steps = 2;
        }
        break;
      }
      for (int stepIdx = 0; stepIdx < steps; stepIdx++)
      {
        int cx;
        int cy;
        byte cellBits;
        byte scored = 0;
        // Step 0 checks the current cell and step 1 the next.
        cx = stepIdx == 0 ? (byte)this.playerState.col : nextX;
        cy = stepIdx == 0 ? (byte)this.playerState.row : nextY;
        byte item;
        // Clearing 0x40 leaves the item code: 1 dot, 2 energizer, 3 bonus.
        if ((item = (byte)((cellBits = this.tileState[(cy * 57 + cx)]) & 0xBF)) != 0) {
          switch (item)
          {
          case 1: 
            // The tier advances before the dot is counted, so with tier 0 full at 60 the 61st dot
            // counts in tier 1 and earns 20.
            if ((this.tallyIndex < 4) && (this.pelletTally[this.tallyIndex] == this.pelletTallyLimit[this.tallyIndex]))
            {
              this.tallyIndex += 1;
              this.dotPoints += 10L;
            }
            if (cx >= 29) {
              this.dotCountB -= 1;
            } else {
              this.dotCountA -= 1;
            }
            // Keeping only 0x40 leaves the cell walkable and empty.
            this.tileState[(cy * 57 + cx)] = ((byte)(cellBits & 0x40));
            // Only dots record points in recentEvents; the byte cast holds dotPoints, which
            // reaches at most 50.
            scored = (byte)this.dotPoints;
            this.score += this.dotPoints;
            this.extraLifeProgress += this.dotPoints;
            this.dotScore += this.dotPoints;
            this.pelletTally[this.tallyIndex] = ((byte)(this.pelletTally[this.tallyIndex] + 1));
            int[] history = this.scoreHistory;
            // Column 0 of the bucket's triple. Example: 31000 ms is bucket 2, index 6.
            int bucket = (int)(this.levelElapsedMs / this.historyBucketMs) * 3;
            history[bucket] = (int)(history[bucket] + this.dotPoints);
            break;
          case 2: 
            if (cx >= 29) {
              this.energizerCountB -= 1;
            } else {
              this.energizerCountA -= 1;
            }
            this.tileState[(cy * 57 + cx)] = ((byte)(cellBits & 0x40));
            this.score += this.energizerPoints;
            this.extraLifeProgress += this.energizerPoints;
            this.energizerScore += this.energizerPoints;
            history = this.scoreHistory;
            bucket = (int)(this.levelElapsedMs / this.historyBucketMs) * 3;
            history[bucket] = (int)(history[bucket] + this.energizerPoints);
            // A first energizer starts a full period; one eaten during power moves the end.
            // Example: 4000 ms into a 10000 ms power, the end moves to 14000, leaving another
            // 10000 ms.
            if (!this.powerActive)
            {
              this.powerDurationMs = this.ghostFrightenMs;
              this.powerElapsedMs = 0L;
            }
            else
            {
              this.powerDurationMs = (this.ghostFrightenMs + this.powerElapsedMs);
            }
            // Every ghost not in phase 3 enters phase 2 with its timer copied from the shared
            // power clock, so they all end together.
            for (int g = 0; g < this.ghostCount; g++) {
              if (this.ghosts[g].phase != 3)
              {
                if (this.ghosts[g].phase != 2) {
                  // A ghost still inside its release window gets lastTick recomputed as the time
                  // elapsed since homeTime plus the time to cross horizontally to column 28 at
                  // speed * 72089 / 65535.
                  if (this.view.currentTime - this.ghosts[g].homeTime <= this.ghosts[g].releaseDelay + this.ghosts[g].lastTick)
                  {
                    int homeX = 28 * this.tileSize >> 1;
                    int distX = homeX > this.ghostSprites[g].x ? homeX - this.ghostSprites[g].x : this.ghostSprites[g].x - homeX;
                    this.ghosts[g].lastTick = (this.view.currentTime - this.ghosts[g].homeTime + (0 + distX) * 1000 / (speed * this.slowdownFactors[1] / 65535));
                  }
                }
                if (this.view.currentTime - this.ghosts[g].homeTime > this.ghosts[g].releaseDelay + this.ghosts[g].lastTick) {
                  // A ghost that is out of the house and not already in phase 2 reverses (direction ^
                  // 2) and snaps to its cell.
                  if (((this.ghosts[g].col != 28) || ((this.ghosts[g].row != 24) && (this.ghosts[g].row != 25))) || (this.ghosts[g].direction != 3)) {
                    if (this.ghosts[g].phase != 2) {
                      this.ghosts[g].direction ^= 0x2;
                      resetGhostPosition(g, true);
                    }
                  }
                }
                this.ghosts[g].phase = 2;
                this.ghosts[g].timeoutMs = this.powerDurationMs;
                this.ghosts[g].accumulated = this.powerElapsedMs;
                this.ghostSprites[g].frame = 0;
                this.ghostSprites[g].phase = 0;
              }
            }
            this.powerActive = true;
            break;
          // Eating a bonus drops its half's lock from 1 to 0, which triggers the reload below.
          case 3: 
            if (cx >= 29) {
              this.phaseLockB -= 1;
            } else {
              this.phaseLockA -= 1;
            }
            this.tileState[(cy * 57 + cx)] = ((byte)(cellBits & 0x40));
            // Bonuses at column 22 and elsewhere climb separate indices. Example: the third bonus
            // eaten at column 22 is worth bonusValues[2] = 1400.
            if (cx == 22)
            {
              this.fruitPoints = this.bonusValues[this.bonusIndexA];
              int nextIndex;
              if (this.bonusIndexA < 21) {
                this.bonusIndexA = (nextIndex = this.bonusIndexA + 1);
              } else {
                nextIndex = 21;
              }
              this.bonusIndexA = nextIndex;
            }
            else
            {
              this.fruitPoints = this.bonusValues[this.bonusIndexB];
              int nextIndex;
              if (this.bonusIndexB < 21) {
                this.bonusIndexB = (nextIndex = this.bonusIndexB + 1);
              } else {
                nextIndex = 21;
              }
              this.bonusIndexB = nextIndex;
            }
            this.score += this.fruitPoints;
            this.extraLifeProgress += this.fruitPoints;
            this.fruitScore += this.fruitPoints;
            history = this.scoreHistory;
            // Column 1 of the bucket's triple.
            bucket = (int)(this.levelElapsedMs / this.historyBucketMs) * 3 + 1;
            history[bucket] = (int)(history[bucket] + this.fruitPoints);
          }
        }
        // After the last checked cell, recentEvents shifts up one row and the newest row is
        // written at recentEventCount - 1: a scoring cell adds (col, row, points), and entering a
        // different cell without points adds a row of 127s.
        if (stepIdx == steps - 1)
        {
          if (this.recentEventCount < 8) {
            this.recentEventCount += 1;
          }
          if (scored > 0)
          {
            for (int i = 0; i < 7; i++) {
              for (int j = 0; j < 3; j++) {
                this.recentEvents[i][j] = this.recentEvents[(i + 1)][j];
              }
            }
            this.recentEvents[(this.recentEventCount - 1)][0] = ((byte)cx);
            this.recentEvents[(this.recentEventCount - 1)][1] = ((byte)cy);
            this.recentEvents[(this.recentEventCount - 1)][2] = scored;
          }
          else if ((this.recentEventCount > 0) && ((this.recentEvents[(this.recentEventCount - 1)][0] != cx) || (this.recentEvents[(this.recentEventCount - 1)][1] != cy)))
          {
            for (int i = 0; i < 7; i++) {
              for (int j = 0; j < 3; j++) {
                this.recentEvents[i][j] = this.recentEvents[(i + 1)][j];
              }
            }
            for (int i = 0; i < 3; i++) {
              this.recentEvents[(this.recentEventCount - 1)][i] = Byte.MAX_VALUE;
            }
          }
        }
      }
      // When the left half has no dots or energizers, a bonus (code 3) appears at index 832, cell
      // (34,14) on the right half, and its lock moves to 1; both counters are set to zero.
      if ((this.dotCountA + this.energizerCountA <= 0) && (this.phaseLockB == 255))
      {
        this.tileState[832] = ((byte)(this.tileState[832] | 0x3));
        this.phaseLockB = 1;
        this.dotCountA = 0;
        this.energizerCountA = 0;
      }
      // Likewise a cleared right half places a bonus at index 820, cell (22,14).
      if ((this.dotCountB + this.energizerCountB <= 0) && (this.phaseLockA == 255))
      {
        this.tileState[820] = ((byte)(this.tileState[820] | 0x3));
        this.phaseLockA = 1;
        this.dotCountB = 0;
        this.energizerCountB = 0;
      }
      // Eating the (22,14) bonus reloads the right half from levelScript row levelCursorB. A
      // leftward sweep still running is first completed by copying its remaining columns, since
      // baselineTiles is about to be replaced.
      if ((this.phaseLockA == 0) && (this.sweepSide != 2))
      {
        if (this.sweepSide == 1) {
          copyTileRows(0, this.savedPhaseColumn);
        }
        this.baselineTiles = null;
        this.phaseLockA = 255;
        this.sweepSide = 2;
        // For tileSize 16 the front starts at pixel 192 (column 24) and moves right.
        this.savedPhaseProgress = (this.phaseProgress = (this.tileSize * 24 + 1 >> 1));
        this.phaseColumn = 23;
        this.savedPhaseColumn = 23;
        this.levelIndexB = this.levelScript[(7 * this.levelCursorB + 3)];
        this.levelSeedA = this.levelScript[(7 * this.levelCursorB + 4)];
        this.levelCursorB += 1;
        this.levelsPlayedB += 1;
        if (this.levelsPlayedB == this.levelSource.frameCount) {
          this.levelCursorB = this.levelSource.frameCount;
        }
        // loadLevelTiles replaces tileState, so the old array is kept here to merge from.
        this.savedTileState = this.tileState;
        MapLoader.loadTable(this.levelSeedA, this.layoutB);
        this.dotCountB = this.layoutB.dotCount;
        this.energizerCountB = this.layoutB.energizerCount;
        loadLevelTiles(false, true);
        this.baselineTiles = new byte[1653];
        System.arraycopy(this.tileState, 0, this.baselineTiles, 0, 1653);
        // Right columns keep the new layout's upper four bits, including the 0x40 walkable flag,
        // but take their old item bits, hiding the new items until the sweep copies them from
        // baselineTiles; left columns 0 to 27 are restored as they were.
        for (int gridRow = 0; gridRow < 29; gridRow++)
        {
          for (int gridCol = 29; gridCol < 57; gridCol++)
          {
            this.tileState[(gridRow * 57 + gridCol)] = ((byte)(this.tileState[(gridRow * 57 + gridCol)] & 0xF0));
            this.tileState[(gridRow * 57 + gridCol)] = ((byte)(this.tileState[(gridRow * 57 + gridCol)] | this.savedTileState[(gridRow * 57 + gridCol)] & 0xBF));
          }
          for (int gridCol = 0; gridCol < 28; gridCol++) {
            this.tileState[(gridRow * 57 + gridCol)] = this.savedTileState[(gridRow * 57 + gridCol)];
          }
        }
        this.savedTileState = null;
        resetGhostTargets();
      }
      // Eating the (34,14) bonus reloads the left half the same way from row levelCursorA with a
      // leftward sweep; a rightward sweep in progress is finished first.
      if ((this.phaseLockB == 0) && (this.sweepSide != 1))
      {
        if (this.sweepSide == 2) {
          copyTileRows(this.savedPhaseColumn, 57);
        }
        this.baselineTiles = null;
        this.phaseLockB = 255;
        this.sweepSide = 1;
        // For tileSize 16 the front starts at pixel 272 (column 34) and moves left.
        this.savedPhaseProgress = (this.phaseProgress = (this.tileSize * 34 + 1 >> 1));
        this.phaseColumn = 33;
        this.savedPhaseColumn = 33;
        this.levelIndexA = this.levelScript[(7 * this.levelCursorA + 3)];
        this.levelSeedB = this.levelScript[(7 * this.levelCursorA + 4)];
        this.levelCursorA += 1;
        this.levelsPlayedA += 1;
        if (this.levelsPlayedA == this.levelSource.frameCount) {
          this.levelCursorA = 0;
        }
        this.savedTileState = this.tileState;
        MapLoader.loadTable(this.levelSeedB, this.layoutA);
        this.dotCountA = this.layoutA.dotCount;
        this.energizerCountA = this.layoutA.energizerCount;
        loadLevelTiles(true, false);
        this.baselineTiles = new byte[1653];
        System.arraycopy(this.tileState, 0, this.baselineTiles, 0, 1653);
        for (int gridRow = 0; gridRow < 29; gridRow++)
        {
          for (int gridCol = 0; gridCol < 28; gridCol++)
          {
            this.tileState[(gridRow * 57 + gridCol)] = ((byte)(this.tileState[(gridRow * 57 + gridCol)] & 0xF0));
            this.tileState[(gridRow * 57 + gridCol)] = ((byte)(this.tileState[(gridRow * 57 + gridCol)] | this.savedTileState[(gridRow * 57 + gridCol)] & 0xBF));
          }
          for (int gridCol = 29; gridCol < 57; gridCol++) {
            this.tileState[(gridRow * 57 + gridCol)] = this.savedTileState[(gridRow * 57 + gridCol)];
          }
        }
        this.savedTileState = null;
        resetGhostTargets();
      }
    }
    // Collisions are tested with last frame's sprite position, before this frame's position is
    // stored.
    checkGhostCollisions();
    // In a narrow view, pixel x is kept within 29 tiles and the anchor moves by the same amount so
    // travel stays consistent; y likewise within 15 tiles.
    if (this.view.visibleCols < 29)
    {
      while (nx < 0)
      {
        nx += 29 * this.tileSize;
        this.playerSprite.anchorX += 29 * this.tileSize;
      }
      while (nx > 29 * this.tileSize)
      {
        nx -= 29 * this.tileSize;
        this.playerSprite.anchorX -= 29 * this.tileSize;
      }
    }
    if (this.view.visibleRows < 15)
    {
      while (ny < 0)
      {
        ny += 15 * this.tileSize;
        this.playerSprite.anchorY += 15 * this.tileSize;
      }
      while (ny > 15 * this.tileSize)
      {
        ny -= 15 * this.tileSize;
        this.playerSprite.anchorY -= 15 * this.tileSize;
      }
    }
    // A queued turn is taken only if the held cell opens that way and the sprite has reached its
    // centre; overshoot is the distance past the centre.
    if (this.playerState.queuedDirection != -1)
    {
      if ((tile & 1 << this.playerState.queuedDirection) != 0)
      {
        int arrived = 0;
        int overshoot = 0;
        switch (this.playerState.direction)
        {
        case 0: 
          arrived = nx <= pixX ? 1 : 0;
          overshoot = pixX - nx;
          break;
        case 1: 
          arrived = ny >= pixY ? 1 : 0;
          overshoot = ny - pixY;
          break;
        case 2: 
          arrived = nx >= pixX ? 1 : 0;
          overshoot = nx - pixX;
          break;
        case 3: 
          arrived = ny <= pixY ? 1 : 0;
          overshoot = pixY - ny;
        }
        // On column 28 above row 10 heading down, turns wait for the door handling below.
        if ((this.playerState.col == 28) && (this.playerState.row <= 10) && (this.playerState.direction == 1))
        {
          arrived = 0;
          this.view.turnWaitMs = 0L;
        }
        if (arrived != 0)
        {
          // Taking the turn snaps the sprite to the cell centre, records the look-ahead cell as
          // the last turn for the speed factor, and restarts travel from the centre.
          this.playerState.direction = this.playerState.queuedDirection;
          this.playerState.queuedDirection = -1;
          this.playerState.lastTurnCol = col;
          this.playerState.lastTurnRow = row;
          this.playerState.turnCol = 0;
          this.playerState.turnRow = 0;
          int[] pos = new int[3];
          pos[0] = this.playerState.direction;
          pos[1] = this.playerState.col;
          pos[2] = this.playerState.row;
          clampToTile(pos, true);
          this.playerState.direction = pos[0];
          this.playerState.col = pos[1];
          this.playerState.row = pos[2];
          this.playerSprite.x = pixX;
          this.playerSprite.y = pixY;
          // With a positive overshoot, a new heading of left or up steps the cell index back one,
          // wrapping -1 to 56 or 28.
          if (overshoot > 0) {
            switch (this.playerState.direction)
            {
            case 0: 
              this.playerState.col -= 1;
              if (this.playerState.col == -1) {
                this.playerState.col = 56;
              }
              break;
            case 3: 
              this.playerState.row -= 1;
              if (this.playerState.row == -1) {
                this.playerState.row = 28;
              }
              break;
            }
          }
          this.playerSprite.viewX = (pixX - this.view.scrollX);
          this.playerSprite.viewY = (pixY - this.view.scrollY);
          this.playerSprite.prevX = pixX;
          this.playerSprite.prevY = pixY;
          this.playerSprite.anchorX = pixX;
          this.playerSprite.anchorY = pixY;
          this.playerSprite.tileX = this.playerState.col;
          this.playerSprite.tileY = this.playerState.row;
          this.playerSprite.moveStart = this.view.currentTime;
          this.view.turnWaitMs = 0L;
          return;
        }
      }
      else
      {
        // The queued way is closed here, so the wait time grows as in the locked case.
        this.view.turnWaitMs += this.view.currentTime - this.view.previousTime;
        int nextDir = this.playerState.direction == 3 ? 0 : this.playerState.direction + 1;
        this.view.turnClockwise = (this.playerState.queuedDirection == nextDir);
      }
    }
    // At the door (28,10) the down exit is masked out when the player heads or queues down, so the
    // player cannot enter the house.
    if ((this.playerState.col == 28) && (this.playerState.row == 10) && ((this.playerState.queuedDirection == 1) || ((this.playerState.direction == 1) && (this.playerState.queuedDirection == -1)))) {
      tile = (byte)(tile & 0xD);
    }
    // Heading down column 28 onto row 10, the player stops at the door: distance past its centre
    // becomes sideways distance toward a queued left or right, and with nothing queued the exits
    // are cleared so the wall test below locks the player there.
    if ((this.playerState.col == 28) && (this.playerState.row <= 10) && (this.playerState.direction == 1) && (ny >= (10 * this.tileSize >> 1)))
    {
      this.playerState.row = 10;
      int doorY = this.playerState.row * this.tileSize >> 1;
      int doorX = this.playerState.col * this.tileSize >> 1;
      this.playerSprite.y = doorY;
      if (this.playerState.queuedDirection == 0) {
        nx = doorX - (ny - doorY);
      }
      if (this.playerState.queuedDirection == 2) {
        nx = doorX + (ny - doorY);
      }
      if (this.playerState.queuedDirection == -1)
      {
        tile = 0;
        ny = doorY;
      }
    }
    // With no exit ahead, the player stops exactly at the cell centre on the frame it crosses it
    // and is locked.
    if (((tile & 1 << this.playerState.direction) == 0) || ((this.playerState.col == 28) && (this.playerState.row == 10) && (this.playerState.queuedDirection == 1))) {
      switch (this.playerState.direction)
      {
      case 0: 
        pixX = this.playerState.col * this.tileSize >> 1;
        if ((this.playerSprite.prevX >= pixX) && (nx <= pixX) && ((tile & 1 << this.playerState.direction) == 0))
        {
          nx = pixX;
          this.playerState.locked = true;
        }
        break;
      case 1: 
        pixY = this.playerState.row * this.tileSize >> 1;
        if ((this.playerSprite.prevY <= pixY) && (ny >= pixY) && ((tile & 1 << this.playerState.direction) == 0))
        {
          ny = pixY;
          this.playerState.locked = true;
        }
        break;
      case 2: 
        pixX = this.playerState.col * this.tileSize >> 1;
        if ((this.playerSprite.prevX <= pixX) && (nx >= pixX) && ((tile & 1 << this.playerState.direction) == 0))
        {
          nx = pixX;
          this.playerState.locked = true;
        }
        break;
      case 3: 
        pixY = this.playerState.row * this.tileSize >> 1;
        if ((this.playerSprite.prevY >= pixY) && (ny <= pixY) && ((tile & 1 << this.playerState.direction) == 0))
        {
          ny = pixY;
          this.playerState.locked = true;
        }
        break;
      }
    }
    // Full views wrap at the grid edge: leaving left re-enters at x = 28 tiles, passing
    // (visibleCols - 1) tiles going right re-enters at 0, and rows wrap between 0 and 14 tiles,
    // each restarting the move from there.
    switch (this.playerState.direction)
    {
    case 0: 
      if ((nx <= 0) && (this.view.visibleCols == 29) && (!this.playerState.locked))
      {
        nx = 28 * this.tileSize;
        this.playerSprite.x = nx;
        this.playerSprite.anchorX = nx;
        this.playerSprite.moveStart = this.view.currentTime;
      }
      break;
    case 1: 
      if ((ny >= (this.view.visibleRows - 1) * this.tileSize) && (this.view.visibleRows == 15) && (!this.playerState.locked))
      {
        ny = 0;
        this.playerSprite.y = 0;
        this.playerSprite.anchorY = 0;
        this.playerSprite.moveStart = this.view.currentTime;
      }
      break;
    case 2: 
      if ((nx >= (this.view.visibleCols - 1) * this.tileSize) && (this.view.visibleCols == 29) && (!this.playerState.locked))
      {
        nx = 0;
        this.playerSprite.x = 0;
        this.playerSprite.anchorX = 0;
        this.playerSprite.moveStart = this.view.currentTime;
      }
      break;
    case 3: 
      if ((ny <= 0) && (this.view.visibleRows == 15) && (!this.playerState.locked))
      {
        ny = 14 * this.tileSize;
        this.playerSprite.y = ny;
        this.playerSprite.anchorY = ny;
        this.playerSprite.moveStart = this.view.currentTime;
      }
      break;
    }
    this.playerSprite.prevX = this.playerSprite.x;
    this.playerSprite.prevY = this.playerSprite.y;
    this.playerSprite.x = nx;
    this.playerSprite.y = ny;
    // A locked player gets prev equal to its position so the next frame's crossing tests start
    // from the stop point.
    if (this.playerState.locked)
    {
      this.playerSprite.prevX = nx;
      this.playerSprite.prevY = ny;
    }
    this.playerSprite.tileX = this.playerState.col;
    this.playerSprite.tileY = this.playerState.row;
    // Cell from pixels: for tileSize 16 this is (x + 8) * 2 / 16 - 1, so x = 100 gives cell 12.
    this.playerState.col = ((this.playerSprite.x + (this.tileSize + 1 >> 1) << 1) / this.tileSize - 1);
    if (this.playerState.col > 56) {
      this.playerState.col -= 58;
    }
    if (this.playerState.col < 0) {
      this.playerState.col = 0;
    }
    this.playerState.row = ((this.playerSprite.y + (this.tileSize + 1 >> 1) << 1) / this.tileSize - 1);
    if (this.playerState.row > 28) {
      this.playerState.row -= 30;
    }
    if (this.playerState.row < 0) {
      this.playerState.row = 0;
    }
    // With restriction clampToTile keeps the player out of the house; if it changed the cell, the
    // sprite snaps to that cell's centre and restarts its move, and landing on the door (28,10)
    // faces down, locked.
    int[] pos = new int[3];
    pos[0] = this.playerState.direction;
    pos[1] = this.playerState.col;
    pos[2] = this.playerState.row;
    boolean ok = clampToTile(pos, true);
    this.playerState.direction = pos[0];
    this.playerState.col = pos[1];
    this.playerState.row = pos[2];
    if (!ok)
    {
      pixX = this.playerState.col * this.tileSize >> 1;
      pixY = this.playerState.row * this.tileSize >> 1;
      this.playerSprite.x = pixX;
      this.playerSprite.y = pixY;
      this.playerSprite.prevX = pixX;
      this.playerSprite.prevY = pixY;
      this.playerSprite.anchorX = pixX;
      this.playerSprite.anchorY = pixY;
      this.playerSprite.moveStart = this.view.currentTime;
      if ((this.playerState.col == 28) && (this.playerState.row == 10))
      {
        this.playerState.direction = 1;
        this.playerState.locked = true;
      }
    }
    this.playerSprite.viewX = (pixX - this.view.scrollX);
    this.playerSprite.viewY = (pixY - this.view.scrollY);
  }
  
  /**
   * Moves one ghost one frame and chooses its heading. Travel comes from a phase-dependent speed
   * and the time since moveStart; edge wraps end the update early, house exit and entry follow
   * scripted steps, and at decision cells the ghost follows waypoint directions, the distance map
   * toward its target, or a random exit. Afterwards the cell is recomputed and clamped and a
   * blocked heading replaced. Phases: 0 in the house, 1 normal, 2 eatable during power, 3
   * returning to the door at (28,10).
   */
  private void updateGhost(int ghost)
  {
    try
    {
      int speed = 0;
      // Starts from last frame's pixels; the perpendicular axis is pinned to the cell centre
      // below.
      int nx = this.ghostSprites[ghost].prevX;
      int ny = this.ghostSprites[ghost].prevY;
      byte tile = this.tileMask[(this.ghosts[ghost].row * 57 + this.ghosts[ghost].col)];
      int pixX;
      int pixY;
      // Release: once the house delay passes, the ghost enters phase 1 and gets two timings.
      // Example: player speed 110 gives 110 * 58327 / 65535 = 97 pixels per second; a ghost 16
      // pixels from column 28 and 16 below row 12 gets lastTick 32 * 1000 / 97 = 329 ms.
      if ((this.ghosts[ghost].phase == 0) && (this.view.currentTime - this.ghosts[ghost].homeTime > this.ghosts[ghost].releaseDelay))
      {
        this.ghosts[ghost].phase = 1;
        this.ghosts[ghost].startStamp = 0L;
        pixX = 28 * this.tileSize >> 1;
        pixY = 12 * this.tileSize >> 1;
        int distX = 0 + (pixX > this.ghostSprites[ghost].x ? pixX - this.ghostSprites[ghost].x : this.ghostSprites[ghost].x - pixX);
        int distY = pixY > this.ghostSprites[ghost].y ? pixY - this.ghostSprites[ghost].y : this.ghostSprites[ghost].y - pixY;
        this.ghosts[ghost].lastTick = ((distX + distY) * 1000 / (this.playerState.speed * this.ghostSpeedTable[0] / 65535));
        // Time to cover three quarters of a tile at factor 25000.
        this.ghosts[ghost].pendingTicks = (3 * this.tileSize * 1000 / (4 * (this.playerState.speed * this.ghostSpeedTable[3] / 65535)));
        // Heads right when left of column 28, up when on it, otherwise left.
        this.ghosts[ghost].direction = (pixX > this.ghostSprites[ghost].x ? 2 : pixX == this.ghostSprites[ghost].x ? 3 : 0);
        resetGhostPosition(ghost, false);
      }
      // inHouse is 1 inside the block of rows 13 to 15 and columns 24 to 32, or on column 28 in
      // rows 11 to 13.
      int inHouse = ((this.ghosts[ghost].col < 24) || (this.ghosts[ghost].col > 32) || (this.ghosts[ghost].row < 13) || (this.ghosts[ghost].row > 15)) && ((this.ghosts[ghost].col != 28) || (this.ghosts[ghost].row < 11) || (this.ghosts[ghost].row > 13)) ? 0 : 1;
      // Off column 28 while between rows 10 and 12 in pixels, finished is cleared, so phase 1 goes
      // back to the normal factor.
      if ((this.ghosts[ghost].col != 28) && (this.ghostSprites[ghost].y > 10 * this.tileSize >> 1) && (this.ghostSprites[ghost].y <= 12 * this.tileSize >> 1)) {
        this.ghosts[ghost].finished = false;
      }
      switch (this.ghosts[ghost].phase)
      {
      case 0: 
        // Speeds by phase: 0 uses the ghost's own houseSpeed, 1 uses factor 58327 (or 25000 while
        // finished), 2 uses 19661, and 3 uses 104856, all scaled from the player speed.
        speed = this.ghosts[ghost].houseSpeed;
        break;
      case 1: 
        if (this.ghosts[ghost].finished) {
          speed = this.playerState.speed * this.ghostSpeedTable[3] / 65535;
        } else {
          speed = this.playerState.speed * this.ghostSpeedTable[0] / 65535;
        }
        break;
      case 2: 
        speed = this.playerState.speed * this.ghostSpeedTable[1] / 65535;
        break;
      case 3: 
        speed = this.playerState.speed * this.ghostSpeedTable[2] / 65535;
      }
      if (speed > this.maxSpeed) {
        this.maxSpeed = speed;
      }
      // pixX/pixY is the current cell centre; a vertical heading pins x to it and a horizontal one
      // pins y.
      pixX = this.ghosts[ghost].col * this.tileSize >> 1;
      pixY = this.ghosts[ghost].row * this.tileSize >> 1;
      if ((this.ghosts[ghost].direction & 0x1) == 1) {
        nx = pixX;
      }
      if ((this.ghosts[ghost].direction & 0x1) == 0) {
        ny = pixY;
      }
      int turned = 0;
      int oldTravel = this.ghosts[ghost].travel;
      // Travel since the last anchor, limited per frame to maxTravelStep beyond the previous value, so
      // a long frame cannot carry a ghost through walls.
      this.ghosts[ghost].travel = ((int)(speed * (this.view.currentTime - this.ghostSprites[ghost].moveStart) / 1000L));
      if (this.ghosts[ghost].travel - oldTravel > this.ghosts[ghost].maxTravelStep) {
        this.ghosts[ghost].travel = (oldTravel + this.ghosts[ghost].maxTravelStep);
      }
      switch (this.ghosts[ghost].direction)
      {
      case 0: 
        nx = this.ghostSprites[ghost].anchorX - this.ghosts[ghost].travel;
        boolean onRow = false;
        for (int k = 0; k < this.openRowCount; k++) {
          if (this.openRows[k] == this.ghosts[ghost].row)
          {
            onRow = true;
            break;
          }
        }
        // Horizontal wrap only on an open row at column 0 or 56. In full view the sprite jumps by
        // 28 tiles and restarts its move; in either view the update ends after recomputing the
        // cell.
        if ((this.ghosts[ghost].col == 0) && (onRow) && (nx <= 0))
        {
          if (this.view.visibleCols == 29)
          {
            nx += this.tileSize * 28;
            this.ghostSprites[ghost].x = nx;
            this.ghostSprites[ghost].anchorX = nx;
            this.ghostSprites[ghost].prevX = nx;
            this.ghostSprites[ghost].moveStart = this.view.currentTime;
            this.ghostSprites[ghost].anchorY = this.ghostSprites[ghost].y;
            this.ghostSprites[ghost].prevY = this.ghostSprites[ghost].y;
          }
          turned = 1;
        }
        break;
      case 3: 
        ny = this.ghostSprites[ghost].anchorY - this.ghosts[ghost].travel;
        // Vertical wrap only on the gate columns at row 0 or 28, by 14 tiles in full view.
        if ((this.ghosts[ghost].row == 0) && ((this.ghosts[ghost].col == this.gateColumnA) || (this.ghosts[ghost].col == this.gateColumnB)) && (ny <= 0))
        {
          if (this.view.visibleRows == 15)
          {
            ny += this.tileSize * 14;
            this.ghostSprites[ghost].y = ny;
            this.ghostSprites[ghost].anchorY = ny;
            this.ghostSprites[ghost].prevY = ny;
            this.ghostSprites[ghost].moveStart = this.view.currentTime;
            this.ghostSprites[ghost].anchorX = this.ghostSprites[ghost].x;
            this.ghostSprites[ghost].prevX = this.ghostSprites[ghost].x;
          }
          turned = 1;
        }
        break;
      case 1: 
        ny = this.ghostSprites[ghost].anchorY + this.ghosts[ghost].travel;
        if ((this.ghosts[ghost].row == 28) && ((this.ghosts[ghost].col == this.gateColumnA) || (this.ghosts[ghost].col == this.gateColumnB)) && (ny >= this.tileSize * 14))
        {
          if (this.view.visibleRows == 15)
          {
            ny -= this.tileSize * 14;
            this.ghostSprites[ghost].y = ny;
            this.ghostSprites[ghost].anchorY = ny;
            this.ghostSprites[ghost].prevY = ny;
            this.ghostSprites[ghost].moveStart = this.view.currentTime;
            this.ghostSprites[ghost].anchorX = this.ghostSprites[ghost].x;
            this.ghostSprites[ghost].prevX = this.ghostSprites[ghost].x;
          }
          turned = 1;
        }
        break;
      case 2: 
        nx = this.ghostSprites[ghost].anchorX + this.ghosts[ghost].travel;
        onRow = false;
        for (int k = 0; k < this.openRowCount; k++) {
          if (this.openRows[k] == this.ghosts[ghost].row)
          {
            onRow = true;
            break;
          }
        }
        if ((this.ghosts[ghost].col == 56) && (onRow) && (nx >= this.tileSize * 28))
        {
          if (this.view.visibleCols == 29)
          {
            nx -= this.tileSize * 28;
            this.ghostSprites[ghost].x = nx;
            this.ghostSprites[ghost].anchorX = nx;
            this.ghostSprites[ghost].prevX = nx;
            this.ghostSprites[ghost].moveStart = this.view.currentTime;
            this.ghostSprites[ghost].anchorY = this.ghostSprites[ghost].y;
            this.ghostSprites[ghost].prevY = this.ghostSprites[ghost].y;
          }
          turned = 1;
        }
        break;
      }
      // A wrap counts as one straight cell and skips the turn logic for this frame.
      if (turned != 0)
      {
        this.ghosts[ghost].straightCells += 1L;
        if (this.view.visibleCols < 29)
        {
          this.ghostSprites[ghost].prevX = this.ghostSprites[ghost].x;
          this.ghostSprites[ghost].x = nx;
          while (this.ghostSprites[ghost].x < 0)
          {
            this.ghostSprites[ghost].x += 29 * this.tileSize;
            this.ghostSprites[ghost].prevX += 29 * this.tileSize;
          }
          while (this.ghostSprites[ghost].x > 29 * this.tileSize)
          {
            this.ghostSprites[ghost].x -= 29 * this.tileSize;
            this.ghostSprites[ghost].prevX -= 29 * this.tileSize;
          }
        }
        if (this.view.visibleRows < 15)
        {
          this.ghostSprites[ghost].prevY = this.ghostSprites[ghost].y;
          this.ghostSprites[ghost].y = ny;
          while (this.ghostSprites[ghost].y < 0)
          {
            this.ghostSprites[ghost].y += 15 * this.tileSize;
            this.ghostSprites[ghost].prevY += 15 * this.tileSize;
          }
          while (this.ghostSprites[ghost].y > 15 * this.tileSize)
          {
            this.ghostSprites[ghost].y -= 15 * this.tileSize;
            this.ghostSprites[ghost].prevY -= 15 * this.tileSize;
          }
        }
        this.ghosts[ghost].col = ((this.ghostSprites[ghost].x + (this.tileSize + 1 >> 1) << 1) / this.tileSize - 1);
        if (this.ghosts[ghost].col > 56) {
          this.ghosts[ghost].col -= 58;
        }
        if (this.ghosts[ghost].col < 0) {
          this.ghosts[ghost].col = 0;
        }
        this.ghosts[ghost].row = ((this.ghostSprites[ghost].y + (this.tileSize + 1 >> 1) << 1) / this.tileSize - 1);
        if (this.ghosts[ghost].row > 28) {
          this.ghosts[ghost].row -= 30;
        }
        if (this.ghosts[ghost].row < 0) {
          this.ghosts[ghost].row = 0;
        }
        return;
      }
      // Narrow views wrap pixels modulo 29 tiles across and 15 down, moving anchor and sprite
      // together.
      if (this.view.visibleCols < 29)
      {
        for (; nx < 0; nx += 29 * this.tileSize)
        {
          this.ghostSprites[ghost].anchorX += 29 * this.tileSize;
          this.ghostSprites[ghost].x += 29 * this.tileSize;
        }
        for (; nx > 29 * this.tileSize; nx -= 29 * this.tileSize)
        {
          this.ghostSprites[ghost].anchorX -= 29 * this.tileSize;
          this.ghostSprites[ghost].x -= 29 * this.tileSize;
        }
      }
      if (this.view.visibleRows < 15)
      {
        for (; ny < 0; ny += 15 * this.tileSize)
        {
          this.ghostSprites[ghost].anchorY += 15 * this.tileSize;
          this.ghostSprites[ghost].y += 15 * this.tileSize;
        }
        for (; ny > 15 * this.tileSize; ny -= 15 * this.tileSize)
        {
          this.ghostSprites[ghost].anchorY -= 15 * this.tileSize;
          this.ghostSprites[ghost].y -= 15 * this.tileSize;
        }
      }
      // During the exit window (release delay plus lastTick in phase 1, lastTick alone in phase 2)
      // the ghost is steered to column 28 and then turned up, its position written directly.
      if ((this.ghosts[ghost].phase != 0) && (this.ghosts[ghost].phase != 3) && (this.view.currentTime - this.ghosts[ghost].homeTime < (this.ghosts[ghost].phase == 2 ? 0L : this.ghosts[ghost].releaseDelay) + this.ghosts[ghost].lastTick))
      {
        pixX = 28 * this.tileSize >> 1;
        pixY = 12 * this.tileSize >> 1;
        if (((this.ghosts[ghost].direction == 2) && (nx > pixX)) || ((this.ghosts[ghost].direction == 0) && (nx < pixX)))
        {
          nx = pixX;
          this.ghosts[ghost].direction = 3;
          this.ghostSprites[ghost].anchorX = nx;
          this.ghostSprites[ghost].prevX = nx;
          this.ghostSprites[ghost].moveStart = this.view.currentTime;
          this.ghostSprites[ghost].anchorY = this.ghostSprites[ghost].y;
          this.ghostSprites[ghost].tileX = this.ghosts[ghost].col;
          this.ghostSprites[ghost].tileY = this.ghosts[ghost].row;
        }
        this.ghostSprites[ghost].x = nx;
        this.ghostSprites[ghost].y = ny;
      }
      // Fires only on the frame the exit timer expires: previous frame time (previousTime) before it,
      // current time at or after.
      if ((this.ghosts[ghost].phase == 1) && (this.view.currentTime - this.ghosts[ghost].homeTime >= this.ghosts[ghost].releaseDelay + this.ghosts[ghost].lastTick) && (this.view.previousTime - this.ghosts[ghost].homeTime < this.ghosts[ghost].releaseDelay + this.ghosts[ghost].lastTick))
      {
        if (inHouse != 0) {
          this.ghosts[ghost].finished = true;
        }
        // Time to climb from the current y to row 10 at factor 25000; the check below fires once
        // this has also elapsed.
        this.ghosts[ghost].pendingTicks = ((this.ghostSprites[ghost].y - (10 * this.tileSize >> 1)) * 1000 / (this.playerState.speed * this.ghostSpeedTable[3] / 65535));
        resetGhostPosition(ghost, false);
        this.ghostSprites[ghost].y = ny;
      }
      // One-shot at release delay + lastTick + pendingTicks: clears finished and re-anchors.
      if ((this.ghosts[ghost].phase == 1) && (this.view.currentTime - this.ghosts[ghost].homeTime >= this.ghosts[ghost].releaseDelay + this.ghosts[ghost].lastTick + this.ghosts[ghost].pendingTicks) && (this.view.previousTime - this.ghosts[ghost].homeTime < this.ghosts[ghost].releaseDelay + this.ghosts[ghost].lastTick + this.ghosts[ghost].pendingTicks))
      {
        this.ghosts[ghost].finished = false;
        resetGhostPosition(ghost, false);
      }
      // A returning ghost always targets the door (28,10); enabled is cleared when it crosses
      // column 28 on row 18.
      if (this.ghosts[ghost].phase == 3)
      {
        this.ghosts[ghost].targetCol = 28;
        this.ghosts[ghost].targetRow = 10;
        if (this.ghosts[ghost].enabled) {
          if ((this.ghosts[ghost].row == 18) && (((this.ghostSprites[ghost].x <= 28 * this.tileSize >> 1) && (nx >= 28 * this.tileSize >> 1)) || ((this.ghostSprites[ghost].x >= 28 * this.tileSize >> 1) && (nx <= 28 * this.tileSize >> 1))))
          {
            this.ghosts[ghost].targetCol = 28;
            this.ghosts[ghost].targetRow = 10;
            this.ghosts[ghost].enabled = false;
          }
          else
          {
            this.ghosts[ghost].targetCol = 28;
            this.ghosts[ghost].targetRow = 10;
          }
        }
      }
      // Heading before any decision, used to detect a turn and to forbid reversing.
      int prevDir = this.ghosts[ghost].direction;
      if (this.ghosts[ghost].phase != 0)
      {
        // Same area test as inHouse, applied to the player.
        boolean playerInHouse = ((this.playerState.col >= 24) && (this.playerState.col <= 32) && (this.playerState.row >= 13) && (this.playerState.row <= 15)) || ((this.playerState.col == 28) && (this.playerState.row >= 11) && (this.playerState.row <= 13));
        if (inHouse != 0)
        {
          this.ghosts[ghost].trailLength = 0;
          this.ghosts[ghost].trailSlot = 0;
        }
        // Outside the house the decision cell is the one ahead, as for the player; inside, the
        // current cell's exits are used.
        int col = this.ghosts[ghost].col;
        int row = this.ghosts[ghost].row;
        byte bits;
        if (inHouse == 0)
        {
          switch (this.ghosts[ghost].direction)
          {
          case 1: 
            row++;
            break;
          case 2: 
            col++;
            break;
          }
          if (col > 56) {
            col -= 58;
          }
          if (col < 0) {
            col = 0;
          }
          if (row > 28) {
            row -= 30;
          }
          if (row < 0) {
            row = 0;
          }
          pixX = col * this.tileSize >> 1;
          pixY = row * this.tileSize >> 1;
          bits = this.tileMask[(row * 57 + col)];
          switch (this.ghosts[ghost].direction)
          {
          case 0: 
            // crossings counts frames since the ghost passed the look-ahead cell's centre;
            // decisions run only when it is 1, so once per cell.
            this.ghosts[ghost].crossings += (nx < pixX ? 1 : 0);
            break;
          case 1: 
            this.ghosts[ghost].crossings += (ny >= pixY ? 1 : 0);
            break;
          case 2: 
            this.ghosts[ghost].crossings += (nx >= pixX ? 1 : 0);
            break;
          case 3: 
            this.ghosts[ghost].crossings += (ny < pixY ? 1 : 0);
          }
        }
        else
        {
          bits = tile;
          this.ghosts[ghost].crossings = 0;
        }
        turnDecision:
        {
          // At a decision cell on its first crossing.
          if (((bits & 0x40) != 0) && (this.ghosts[ghost].crossings == 1))
          {
            boolean scripted = false;
            // An active ghost advances one scripted step per decision.
            if (this.ghosts[ghost].active) {
              this.ghosts[ghost].directionStep += 1;
            }
            // Waypoint directions from waypointDirections are followed in phase 1 while the scripted steps
            // last.
            if ((this.ghosts[ghost].directionStep <= this.ghosts[ghost].waypointCount) && (this.ghosts[ghost].active) && (this.ghosts[ghost].phase == 1))
            {
              this.ghosts[ghost].direction = this.ghosts[ghost].waypointDirections[(this.ghosts[ghost].directionStep - 1)];
              scripted = true;
              // While more scripted steps remain, active is cleared, so later decisions use the
              // normal rules until updateGhostTargets reaches the next waypoint and sets it again.
              if (this.ghosts[ghost].directionStep < this.ghosts[ghost].waypointCount) {
                this.ghosts[ghost].active = false;
              }
            }
            if ((!scripted) || (this.ghosts[ghost].phase != 1))
            {
              // Fallback heading: one step clockwise, or its opposite if the current cell has no
              // such exit.
              int nd;
              if ((nd = this.ghosts[ghost].direction + 1) == 4) {
                nd = 0;
              }
              if ((tile & 1 << nd) == 0) {
                nd ^= 0x2;
              }
              boolean allow = true;
              // Phase 2 picks a random exit instead of using the distance map.
              if (this.ghosts[ghost].phase == 2) {
                allow = false;
              }
              // Phase 1 also goes random once all waypoints are used, looping is set and the
              // player is within 130 pixels (16900 is 130 squared).
              if ((this.ghosts[ghost].phase == 1) && (this.ghosts[ghost].waypointIndex >= this.ghosts[ghost].waypointCount) && (this.ghosts[ghost].looping) && ((this.playerSprite.x - this.ghostSprites[ghost].x) * (this.playerSprite.x - this.ghostSprites[ghost].x) + (this.playerSprite.y - this.ghostSprites[ghost].y) * (this.playerSprite.y - this.ghostSprites[ghost].y) < 16900)) {
                allow = false;
              }
              // A returning ghost at the door turns down into the house.
              if ((this.ghosts[ghost].phase == 3) && (col == 28) && (row == 10))
              {
                this.ghosts[ghost].direction = 1;
                nd = 1;
                prevDir = -1;
                allow = false;
              }
              if (allow)
              {
                // Beyond maxStraightCells cells without a turn, the ghost defaults to turning clockwise.
                if (this.ghosts[ghost].straightCells > this.maxStraightCells)
                {
                  nd = this.ghosts[ghost].direction + 1;
                  if ((tile & 1 << nd) == 0) {
                    nd ^= 0x2;
                  }
                }
                // Distance pathing runs only outside the house, while the player is outside it
                // unless the ghost is in phase 2, and within the straight-run limit.
                if ((inHouse == 0) && ((!playerInHouse) || (this.ghosts[ghost].phase == 2)) && (this.ghosts[ghost].straightCells <= this.maxStraightCells))
                {
                  // Targets inside the house area are replaced by the door.
                  if ((this.ghosts[ghost].targetCol >= 24) && (this.ghosts[ghost].targetCol <= 32) && (this.ghosts[ghost].targetRow >= 11) && (this.ghosts[ghost].targetRow <= 15))
                  {
                    this.ghosts[ghost].targetCol = 28;
                    this.ghosts[ghost].targetRow = 10;
                  }
                  if ((col != this.ghosts[ghost].targetCol) || (row != this.ghosts[ghost].targetRow))
                  {
                    // The flood runs from the target to the ghost's cell, so each neighbour's
                    // value is its step count from the target.
                    floodDistances(this.ghosts[ghost].targetCol, this.ghosts[ghost].targetRow, this.ghosts[ghost].col, this.ghosts[ghost].row);
                    int alt;
                    int cand;
                    int ni;
                    int ci;
                    // Tries headings clockwise from the current one, skipping closed exits, the
                    // reverse of prevDir and down at the door; each neighbour whose value is below
                    // the decision cell's replaces the choice, so the last such candidate in this
                    // order wins.
                    for (alt = 0; alt <= 3; alt++)
                    {
                      if ((cand = this.ghosts[ghost].direction + alt) >= 4) {
                        cand -= 4;
                      }
                      if (((bits & 1 << cand) != 0) && (prevDir != (cand ^ 0x2)) && ((col != 28) || (row != 10) || (cand != 1)))
                      {
                        if ((col == this.ghosts[ghost].targetCol) && (row == this.ghosts[ghost].targetRow)) {
                          break;
                        }
                        ni = ci = row * 57 + col;
                        switch (cand)
                        {
                        case 0: 
                          ni--;
                          if (col == 0) {
                            ni += 57;
                          }
                          break;
                        case 1: 
                          ni += 57;
                          if (row == 28) {
                            ni -= 1653;
                          }
                          break;
                        case 2: 
                          ni++;
                          if (col == 56) {
                            ni -= 57;
                          }
                          break;
                        case 3: 
                          ni -= 57;
                          if (row == 0) {
                            ni += 1653;
                          }
                          break;
                        }
                        if (this.distances[ni] < this.distances[ci]) {
                          nd = cand;
                        }
                      }
                    }
                  }
                }
              }
              else if (this.ghosts[ghost].phase != 3)
              {
                // Counts open exits (one fewer at the door) and takes the pick-th open exit, in
                // order 0 to 3, that is not the reverse. Example: three exits give pick 1 or 2
                // from (random & 0x7FFFFFFF) % 2 + 1; two or fewer always take the first.
                int cnt = 0;
                cnt += ((bits & 0x8) != 0 ? 1 : 0);
                cnt += ((bits & 0x4) != 0 ? 1 : 0);
                cnt += ((bits & 0x2) != 0 ? 1 : 0);
                cnt += ((bits & 0x1) != 0 ? 1 : 0);
                if ((col == 28) && (row == 10)) {
                  cnt--;
                }
                int pick;
                if (cnt > 2) {
                  pick = 0 + (AppConfig.random.nextInt() & 0x7FFFFFFF) % (cnt - 1 - 1 + 1) + 1;
                } else {
                  pick = 1;
                }
                int seen = 0;
                for (nd = 0; nd <= 3; nd++) {
                  if ((nd != (this.ghosts[ghost].direction ^ 0x2)) && ((col != 28) || (row != 10) || (nd != 1)))
                  {
                    if ((bits & 1 << nd) != 0) {
                      seen++;
                    }
                    if (pick == seen) {
                      break;
                    }
                  }
                }
              }
              if ((this.ghosts[ghost].phase != 3) && (nd < 0) && (nd <= 3))
              {
                nd = prevDir;
                for (int alt = 0; alt < 4; alt++)
                {
                  if ((tile & 1 << nd) != 0) {
                    break;
                  }
                  nd++;
                  if (nd > 3) {
                    nd = 0;
                  }
                }
              }
              this.ghosts[ghost].direction = nd;
            }
          }
          else if ((inHouse != 0) && (this.ghosts[ghost].phase == 3))
          {
            // A returning ghost inside the house works its way to its home cell.
            boolean onHouseRow = false;
            if ((inHouse != 0) && (this.ghosts[ghost].row == 14) && (this.ghosts[ghost].col != 28) && (this.ghosts[ghost].col != this.ghosts[ghost].homeCol)) {
              onHouseRow = true;
            }
            // It becomes a house ghost again (phase 0, base delay, restarted clocks, snapped home)
            // when it crosses its home row's centre on its home column, or stands on row 14 away
            // from column 28 and its home column.
            if (((this.ghosts[ghost].col == this.ghosts[ghost].homeCol) && (this.ghostSprites[ghost].prevY <= this.ghosts[ghost].homeRow * this.tileSize >> 1) && (ny >= this.ghosts[ghost].homeRow * this.tileSize >> 1)) || (onHouseRow))
            {
              this.ghosts[ghost].releaseDelay = this.ghosts[ghost].baseReleaseDelay;
              this.ghosts[ghost].row = this.ghosts[ghost].homeRow;
              this.ghosts[ghost].phase = 0;
              this.ghosts[ghost].homeTime = this.view.currentTime;
              this.ghosts[ghost].trailLength = 0;
              this.ghosts[ghost].trailSlot = 0;
              this.ghosts[ghost].startStamp = 0L;
              this.ghosts[ghost].accumulated = 0L;
              resetGhostPosition(ghost, true);
              nx = this.ghosts[ghost].homeCol * this.tileSize >> 1;
              ny = this.ghosts[ghost].homeRow * this.tileSize >> 1;
              this.ghostSprites[ghost].moveStart = this.view.currentTime;
              this.ghostSprites[ghost].moveRef = this.view.currentTime;
            }
            else
            {
              // Descending column 28 past row 13: a ghost whose home is elsewhere stops at row 13
              // and turns toward its home column; one whose home is on column 28 above row 14
              // settles at once.
              if ((this.ghosts[ghost].col == 28) && (this.ghosts[ghost].phase == 3) && (this.ghosts[ghost].direction == 1) && (ny >= 13 * this.tileSize >> 1))
              {
                if (this.ghosts[ghost].homeCol != 28)
                {
                  this.ghosts[ghost].row = 13;
                  resetGhostPosition(ghost, true);
                  nx = this.ghostSprites[ghost].x;
                  ny = 13 * this.tileSize >> 1;
                }
                else if (this.ghosts[ghost].homeRow < 14)
                {
                  this.ghosts[ghost].releaseDelay = this.ghosts[ghost].baseReleaseDelay;
                  this.ghosts[ghost].row = this.ghosts[ghost].homeRow;
                  this.ghosts[ghost].phase = 0;
                  this.ghosts[ghost].direction = 1;
                  // Home rows above 14 are not reached here. The delay is the pixel distance to
                  // row 16 divided by houseSpeed.
                  int pixDelta = (16 - this.ghosts[ghost].homeRow >> 1) * this.tileSize;
                  this.ghosts[ghost].releaseDelay = (pixDelta * 1000 / this.ghosts[ghost].houseSpeed);
                  this.ghosts[ghost].homeTime = this.view.currentTime;
                  this.ghosts[ghost].trailLength = 0;
                  this.ghosts[ghost].trailSlot = 0;
                  this.ghosts[ghost].startStamp = 0L;
                  this.ghosts[ghost].accumulated = 0L;
                  resetGhostPosition(ghost, true);
                  nx = this.ghosts[ghost].homeCol * this.tileSize >> 1;
                  ny = this.ghosts[ghost].homeRow * this.tileSize >> 1;
                  this.ghostSprites[ghost].moveStart = this.view.currentTime;
                  this.ghostSprites[ghost].moveRef = this.view.currentTime;
                  break turnDecision;
                }
                if (this.ghosts[ghost].homeCol < 28) {
                  this.ghosts[ghost].direction = 0;
                }
                if (this.ghosts[ghost].homeCol > 28) {
                  this.ghosts[ghost].direction = 2;
                }
                if (this.ghosts[ghost].homeCol == 28) {
                  this.ghosts[ghost].direction = 1;
                }
              }
              // Home on column 28 below row 13: keep going down.
              if ((this.ghosts[ghost].col == 28) && (this.ghosts[ghost].phase == 3) && (this.ghosts[ghost].homeCol == 28) && (this.ghosts[ghost].homeRow > 13)) {
                this.ghosts[ghost].direction = 1;
              }
              // Crossing the home column on row 13 snaps to it and turns down.
              if (((this.ghostSprites[ghost].prevX < this.ghosts[ghost].homeCol * this.tileSize >> 1) && (nx >= this.ghosts[ghost].homeCol * this.tileSize >> 1) && (this.ghosts[ghost].direction == 2)) || ((this.ghostSprites[ghost].prevX > this.ghosts[ghost].homeCol * this.tileSize >> 1) && (nx <= this.ghosts[ghost].homeCol * this.tileSize >> 1) && (this.ghosts[ghost].direction == 0)))
              {
                if (this.ghosts[ghost].row == 13)
                {
                  this.ghosts[ghost].col = this.ghosts[ghost].homeCol;
                  resetGhostPosition(ghost, true);
                  nx = this.ghosts[ghost].homeCol * this.tileSize >> 1;
                  ny = this.ghostSprites[ghost].y;
                  this.ghosts[ghost].direction = 1;
                }
              }
            }
          }
          else if ((inHouse != 0) && (this.ghosts[ghost].phase != 3) && ((!playerInHouse) || (this.ghosts[ghost].phase == 2)))
          {
            // Other ghosts inside the house head for column 28 and then up, unless the player is
            // inside and the ghost is not in phase 2.
            if (this.ghosts[ghost].col == 28) {
              this.ghosts[ghost].direction = 3;
            } else if (this.ghosts[ghost].col < 28) {
              this.ghosts[ghost].direction = 2;
            } else {
              this.ghosts[ghost].direction = 0;
            }
          }
          else if ((inHouse != 0) && (playerInHouse) && (this.ghosts[ghost].phase == 1))
          {
            // With the player inside, a phase-1 ghost chases within the house: vertically on the
            // same column, otherwise down from above row 13, then sideways toward the player.
            if (this.ghosts[ghost].col == this.playerState.col)
            {
              if (this.ghosts[ghost].row < this.playerState.row) {
                this.ghosts[ghost].direction = 1;
              } else {
                this.ghosts[ghost].direction = 3;
              }
            }
            else if (this.ghosts[ghost].row < 13) {
              this.ghosts[ghost].direction = 1;
            } else if (this.ghosts[ghost].col < this.playerState.col) {
              this.ghosts[ghost].direction = 2;
            } else {
              this.ghosts[ghost].direction = 0;
            }
          }
          else if (inHouse == 0)
          {
            // Between decision cells the heading is kept, and leaving a decision cell resets
            // crossings.
            this.ghosts[ghost].direction = prevDir;
            if (((tile & 0x40) == 0) && (inHouse == 0)) {
              this.ghosts[ghost].crossings = 0;
            }
          }
        }
        // A turn outside the house carries the distance already moved past the centre onto the new
        // axis. Example: heading right with pixX 200 and nx 203, turning down sets nx to 200 and
        // ny to pixY + 3.
        if ((this.ghosts[ghost].direction != prevDir) && ((inHouse == 0) || (this.ghosts[ghost].phase != 3)))
        {
          if (inHouse == 0)
          {
            int shift = (pixX > nx ? pixX - nx : nx - pixX) + (pixY > ny ? pixY - ny : ny - pixY);
            if ((this.ghosts[ghost].direction & 0x1) == 1)
            {
              if (this.ghosts[ghost].direction == 1) {
                ny += shift;
              } else {
                ny -= shift;
              }
              nx = pixX;
            }
            if ((this.ghosts[ghost].direction & 0x1) == 0)
            {
              if (this.ghosts[ghost].direction == 2) {
                nx += shift;
              } else {
                nx -= shift;
              }
              ny = pixY;
            }
          }
          // The new move starts here with a fresh straight count.
          this.ghosts[ghost].straightCells = 0L;
          this.ghostSprites[ghost].prevX = nx;
          this.ghostSprites[ghost].prevY = ny;
          this.ghostSprites[ghost].moveStart = this.view.currentTime;
          this.ghostSprites[ghost].anchorX = nx;
          this.ghostSprites[ghost].anchorY = ny;
          this.ghostSprites[ghost].tileX = this.ghosts[ghost].col;
          this.ghostSprites[ghost].tileY = this.ghosts[ghost].row;
        }
        else if (this.ghosts[ghost].phase == 1)
        {
          switch (this.ghosts[ghost].direction)
          {
          // Counts cells travelled since the last turn, wrapping by 57 columns or 29 rows.
          // maxStraightCells is compared against this count.
          case 0: 
            if (this.ghostSprites[ghost].tileX < this.ghosts[ghost].col) {
              this.ghosts[ghost].straightCells += (57 + this.ghostSprites[ghost].tileX - this.ghosts[ghost].col);
            } else {
              this.ghosts[ghost].straightCells += (this.ghostSprites[ghost].tileX - this.ghosts[ghost].col);
            }
            break;
          case 1: 
            if (this.ghostSprites[ghost].tileY > this.ghosts[ghost].row) {
              this.ghosts[ghost].straightCells += (29 + this.ghosts[ghost].row - this.ghostSprites[ghost].tileY);
            } else {
              this.ghosts[ghost].straightCells += (this.ghosts[ghost].row - this.ghostSprites[ghost].tileY);
            }
            break;
          case 2: 
            if (this.ghostSprites[ghost].tileX > this.ghosts[ghost].col) {
              this.ghosts[ghost].straightCells += (57 + this.ghosts[ghost].col - this.ghostSprites[ghost].tileX);
            } else {
              this.ghosts[ghost].straightCells += (this.ghosts[ghost].col - this.ghostSprites[ghost].tileX);
            }
            break;
          case 3: 
            if (this.ghostSprites[ghost].tileY < this.ghosts[ghost].row) {
              this.ghosts[ghost].straightCells += (29 + this.ghostSprites[ghost].tileY - this.ghosts[ghost].row);
            } else {
              this.ghosts[ghost].straightCells += (this.ghostSprites[ghost].tileY - this.ghosts[ghost].row);
            }
            break;
          }
        }
      }
      // Commits this frame's pixels.
      this.ghostSprites[ghost].prevX = this.ghostSprites[ghost].x;
      this.ghostSprites[ghost].prevY = this.ghostSprites[ghost].y;
      this.ghostSprites[ghost].x = nx;
      this.ghostSprites[ghost].y = ny;
      if (this.view.visibleCols < 29)
      {
        while (this.ghostSprites[ghost].x < 0)
        {
          this.ghostSprites[ghost].x += 29 * this.tileSize;
          this.ghostSprites[ghost].prevX += 29 * this.tileSize;
          this.ghostSprites[ghost].anchorX += 29 * this.tileSize;
        }
        while (this.ghostSprites[ghost].x > 29 * this.tileSize)
        {
          this.ghostSprites[ghost].x -= 29 * this.tileSize;
          this.ghostSprites[ghost].prevX -= 29 * this.tileSize;
          this.ghostSprites[ghost].anchorX -= 29 * this.tileSize;
        }
      }
      if (this.view.visibleRows < 15)
      {
        while (this.ghostSprites[ghost].y < 0)
        {
          this.ghostSprites[ghost].y += 15 * this.tileSize;
          this.ghostSprites[ghost].prevY += 15 * this.tileSize;
          this.ghostSprites[ghost].anchorY += 15 * this.tileSize;
        }
        while (this.ghostSprites[ghost].y > 15 * this.tileSize)
        {
          this.ghostSprites[ghost].y -= 15 * this.tileSize;
          this.ghostSprites[ghost].prevY -= 15 * this.tileSize;
          this.ghostSprites[ghost].anchorY -= 15 * this.tileSize;
        }
      }
      this.ghostSprites[ghost].tileX = this.ghosts[ghost].col;
      this.ghostSprites[ghost].tileY = this.ghosts[ghost].row;
      // Cell recomputed from the final pixels with the same wraps as for the player.
      this.ghosts[ghost].col = ((nx + (this.tileSize + 1 >> 1) << 1) / this.tileSize - 1);
      if (this.ghosts[ghost].col > 56) {
        this.ghosts[ghost].col -= 58;
      }
      if (this.ghosts[ghost].col < 0) {
        this.ghosts[ghost].col = 0;
      }
      this.ghosts[ghost].row = ((ny + (this.tileSize + 1 >> 1) << 1) / this.tileSize - 1);
      if (this.ghosts[ghost].row > 28) {
        this.ghosts[ghost].row -= 30;
      }
      if (this.ghosts[ghost].row < 0) {
        this.ghosts[ghost].row = 0;
      }
      // Leaving a decision cell ends the crossing count.
      if ((this.ghosts[ghost].phase != 0) && (((tile = this.tileMask[(this.ghosts[ghost].row * 57 + this.ghosts[ghost].col)]) & 0x40) == 0) && (inHouse == 0)) {
        this.ghosts[ghost].crossings = 0;
      }
      if (this.ghosts[ghost].phase == 0)
      {
        inHouse = 1;
        // A phase-0 ghost that hits a wall, or rises above row 13, bounces back (direction ^ 2).
        if (((tile & 1 << this.ghosts[ghost].direction) == 0) || ((this.ghosts[ghost].row <= 12) && (this.ghosts[ghost].row != this.ghostSprites[ghost].tileY)))
        {
          switch (this.ghosts[ghost].direction)
          {
          case 0: 
            nx = pixX;
            break;
          case 1: 
            ny = pixY;
            break;
          case 2: 
            nx = pixX;
            break;
          case 3: 
            ny = pixY;
            break;
          }
          this.ghostSprites[ghost].anchorX = nx;
          this.ghostSprites[ghost].anchorY = ny;
          this.ghostSprites[ghost].moveStart = this.view.currentTime;
          if (this.ghosts[ghost].row <= 12) {
            this.ghosts[ghost].row = 13;
          }
          this.ghosts[ghost].direction ^= 0x2;
        }
      }
      // Outside the house and not returning, the ghost is kept out of the house; after any
      // correction it snaps to the cell centre and its straight count resets.
      int[] pos = new int[3];
      pos[0] = this.ghosts[ghost].direction;
      pos[1] = this.ghosts[ghost].col;
      pos[2] = this.ghosts[ghost].row;
      boolean ok = clampToTile(pos, (inHouse == 0) && (this.ghosts[ghost].phase != 3));
      this.ghosts[ghost].direction = pos[0];
      this.ghosts[ghost].col = pos[1];
      this.ghosts[ghost].row = pos[2];
      if (!ok)
      {
        resetGhostPosition(ghost, true);
        this.ghosts[ghost].straightCells = 0L;
      }
      byte tileNow = this.tileMask[(this.ghosts[ghost].row * 57 + this.ghosts[ghost].col)];
      // A heading outside 0 to 3 counts as blocked, and down at the door is blocked unless
      // returning.
      boolean blocked = (this.ghosts[ghost].direction >= 0) && (this.ghosts[ghost].direction <= 3) ? (tileNow & 1 << this.ghosts[ghost].direction) == 0 : true;
      if ((this.ghosts[ghost].row == 10) && (this.ghosts[ghost].col == 28) && (this.ghosts[ghost].phase != 3) && (this.ghosts[ghost].direction == 1)) {
        blocked = true;
      }
      // A blocked heading after a correction or a crossing takes the first open exit clockwise,
      // never down at the door unless returning.
      if ((blocked) && ((!ok) || (this.ghosts[ghost].crossings != 0)) && (inHouse == 0))
      {
        int cand = 0;
        for (int alt = 0; alt < 4; alt++)
        {
          if ((cand = this.ghosts[ghost].direction + alt) >= 4) {
            cand -= 4;
          }
          if (((this.ghosts[ghost].row != 10) || (this.ghosts[ghost].col != 28) || (this.ghosts[ghost].phase == 3) || (cand != 1)) && ((tileNow & 1 << cand) != 0)) {
            break;
          }
        }
        this.ghosts[ghost].direction = cand;
        resetGhostPosition(ghost, true);
        this.ghosts[ghost].straightCells = 0L;
        return;
      }
      // Still blocked on column 28 after a correction: head up.
      if ((blocked) && (!ok) && (this.ghosts[ghost].col == 28))
      {
        this.ghosts[ghost].direction = 3;
        resetGhostPosition(ghost, true);
        this.ghosts[ghost].straightCells = 0L;
      }
      // An invalid heading takes the first open exit counting from 0.
      if ((this.ghosts[ghost].direction < 0) || (this.ghosts[ghost].direction > 3))
      {
        int cand = 0;
        for (int alt = 0; alt < 4; alt++)
        {
          cand = alt;
          if (((this.ghosts[ghost].row != 10) || (this.ghosts[ghost].col != 28) || (this.ghosts[ghost].phase == 3) || (cand != 1)) && ((tileNow & 1 << cand) != 0)) {
            break;
          }
        }
        this.ghosts[ghost].direction = cand;
        resetGhostPosition(ghost, true);
        this.ghosts[ghost].straightCells = 0L;
        return;
      }
      return;
    }
    catch (Exception ex) {}
  }
  
  /**
   * Sets each ghost's target for the frame and then moves it with updateGhost, in ghost order.
   * Phase-1 ghosts, with the player outside the house, target by mode: in chase ghosts 0 and 3
   * take the player's cell, ghost 1 a cell 6 steps ahead of the player and ghost 2 a cell 6 steps
   * behind; in waypoint mode their waypoint. Waypoint progress and the trail are also updated
   * here.
   */
  private void updateGhostTargets()
  {
    if (this.ghostAiPaused) {
      return;
    }
    byte tile = this.tileMask[(this.playerState.row * 57 + this.playerState.col)];
    // The player is treated as in the house area using the same box as inHouse.
    boolean playerInHouse = ((this.playerState.col < 24) || (this.playerState.col > 32) || (this.playerState.row < 13) || (this.playerState.row > 15)) && ((this.playerState.col != 28) || (this.playerState.row < 11) || (this.playerState.row > 13)) ? false : true;
    if ((this.ghosts[0].phase == 1) && (!playerInHouse))
    {
      if (this.modeIndex == 1)
      {
        this.ghosts[0].targetCol = this.playerState.col;
        this.ghosts[0].targetRow = this.playerState.row;
      }
      else
      {
        this.ghosts[0].targetCol = this.ghosts[0].waypointCol;
        this.ghosts[0].targetRow = this.ghosts[0].waypointRow;
      }
    }
    if ((this.ghosts[1].phase == 1) && (!playerInHouse))
    {
      if (this.modeIndex == 1)
      {
        this.ghosts[1].targetCol = this.playerState.col;
        this.ghosts[1].targetRow = this.playerState.row;
        // Ghost 1 walks 6 cells from the player's cell along the player's heading; a closed
        // heading turns clockwise (not down at the door) or reverses, and each later closed cell
        // takes its first open exit that is not a reversal. Example: player at (10,5) heading
        // right in a straight corridor gives target (16,5).
        int dir = this.playerState.direction;
        if ((tile & 1 << dir) == 0)
        {
          dir++;
          if (dir == 4) {
            dir = 0;
          }
          if ((dir == 1) && (this.ghosts[1].targetCol == 28) && (this.ghosts[1].targetRow == 10)) {
            dir = 3;
          }
          if ((tile & 1 << dir) == 0) {
            dir ^= 0x2;
          }
        }
        for (int step = 0; step < 6; step++)
        {
          if ((this.tileMask[(this.ghosts[1].targetRow * 57 + this.ghosts[1].targetCol)] & 1 << dir) == 0)
          {
            int alt;
            for (alt = 0; (alt <= 3) && (((alt == 1) && (this.ghosts[1].targetCol == 28) && (this.ghosts[1].targetRow == 10)) || ((this.tileMask[(this.ghosts[1].targetRow * 57 + this.ghosts[1].targetCol)] & 1 << alt) == 0) || (alt == (dir ^ 0x2))); alt++) {}
            dir = alt;
          }
          switch (dir)
          {
          case 0: 
            this.ghosts[1].targetCol -= 1;
            if (this.ghosts[1].targetCol < 0) {
              this.ghosts[1].targetCol = 56;
            }
            break;
          case 1: 
            this.ghosts[1].targetRow += 1;
            if (this.ghosts[1].targetRow >= 28) {
              this.ghosts[1].targetRow = 0;
            }
            break;
          case 2: 
            this.ghosts[1].targetCol += 1;
            if (this.ghosts[1].targetCol >= 56) {
              this.ghosts[1].targetCol = 0;
            }
            break;
          case 3: 
            this.ghosts[1].targetRow -= 1;
            if (this.ghosts[1].targetRow < 0) {
              this.ghosts[1].targetRow = 28;
            }
            break;
          }
        }
      }
      else
      {
        this.ghosts[1].targetCol = this.ghosts[1].waypointCol;
        this.ghosts[1].targetRow = this.ghosts[1].waypointRow;
      }
    }
    if ((this.ghosts[2].phase == 1) && (!playerInHouse))
    {
      if (this.modeIndex == 1)
      {
        this.ghosts[2].targetCol = this.playerState.col;
        this.ghosts[2].targetRow = this.playerState.row;
        // Ghost 2 makes the same walk starting opposite the player's heading, so its target lies
        // behind the player.
        int dir = this.playerState.direction ^ 0x2;
        if ((tile & 1 << dir) == 0)
        {
          dir++;
          if (dir == 4) {
            dir = 0;
          }
          if ((dir == 1) && (this.ghosts[2].targetCol == 28) && (this.ghosts[2].targetRow == 10)) {
            dir = 3;
          }
          if ((tile & 1 << dir) == 0) {
            dir ^= 0x2;
          }
        }
        for (int step = 0; step < 6; step++)
        {
          if ((this.tileMask[(this.ghosts[2].targetRow * 57 + this.ghosts[2].targetCol)] & 1 << dir) == 0)
          {
            int alt;
            for (alt = 0; (alt <= 3) && (((alt == 1) && (this.ghosts[2].targetCol == 28) && (this.ghosts[2].targetRow == 10)) || ((this.tileMask[(this.ghosts[2].targetRow * 57 + this.ghosts[2].targetCol)] & 1 << alt) == 0) || (alt == (dir ^ 0x2))); alt++) {}
            dir = alt;
          }
          switch (dir)
          {
          case 0: 
            this.ghosts[2].targetCol -= 1;
            if (this.ghosts[2].targetCol < 0) {
              this.ghosts[2].targetCol = 56;
            }
            break;
          case 1: 
            this.ghosts[2].targetRow += 1;
            if (this.ghosts[2].targetRow >= 28) {
              this.ghosts[2].targetRow = 0;
            }
            break;
          case 2: 
            this.ghosts[2].targetCol += 1;
            if (this.ghosts[2].targetCol >= 56) {
              this.ghosts[2].targetCol = 0;
            }
            break;
          case 3: 
            this.ghosts[2].targetRow -= 1;
            if (this.ghosts[2].targetRow < 0) {
              this.ghosts[2].targetRow = 28;
            }
            break;
          }
        }
      }
      else
      {
        this.ghosts[2].targetCol = this.ghosts[2].waypointCol;
        this.ghosts[2].targetRow = this.ghosts[2].waypointRow;
      }
    }
    if ((this.ghosts[3].phase == 1) && (!playerInHouse))
    {
      if (this.modeIndex == 1)
      {
        this.ghosts[3].targetCol = this.playerState.col;
        this.ghosts[3].targetRow = this.playerState.row;
      }
      else
      {
        this.ghosts[3].targetCol = this.ghosts[3].waypointCol;
        this.ghosts[3].targetRow = this.ghosts[3].waypointRow;
      }
    }
    for (int g = 0; g < this.ghostCount; g++)
    {
      // A waypoint of (0,0) means none, and paused ghosts skip waypoint following.
      if ((!this.ghosts[g].paused) && ((this.ghosts[g].waypointCol != 0) || (this.ghosts[g].waypointRow != 0))) {
        // Reaching the current waypoint advances to the next waypointCells pair. After the last
        // pair the ghost is paused.
        if ((this.ghosts[g].waypointCol == this.ghosts[g].col) && (this.ghosts[g].waypointRow == this.ghosts[g].row))
        {
          this.ghosts[g].waypointIndex += 1;
          if (this.ghosts[g].waypointIndex == this.ghosts[g].waypointCount) {
            this.ghosts[g].paused = true;
          } else {
            this.ghosts[g].waypointCol = this.ghosts[g].waypointCells[(2 * this.ghosts[g].waypointIndex)];
            this.ghosts[g].waypointRow = this.ghosts[g].waypointCells[(2 * this.ghosts[g].waypointIndex + 1)];
            this.ghosts[g].active = true;
          }
        }
        else
        {
          this.ghosts[g].targetCol = this.ghosts[g].waypointCol;
          this.ghosts[g].targetRow = this.ghosts[g].waypointRow;
        }
      }
      // Returning ghosts always target the door, overriding the above.
      if (this.ghosts[g].phase == 3)
      {
        this.ghosts[g].targetCol = 28;
        this.ghosts[g].targetRow = 10;
      }
      updateGhost(g);
      // After moving, a ghost outside the house records its pixel position in its trail.
      boolean inHouse = ((this.ghosts[g].col < 24) || (this.ghosts[g].col > 32) || (this.ghosts[g].row < 13) || (this.ghosts[g].row > 15)) && ((this.ghosts[g].col != 28) || (this.ghosts[g].row < 11) || (this.ghosts[g].row > 13)) ? false : true;
      if (!inHouse)
      {
        Simulation sim = this.ghosts[g];
        Cursor sprite = this.ghostSprites[g];
        // Outside the house a ring of the last 10 pixel positions is kept. trailLength saturates at
        // 10 and trailSlot is the write slot.
        if (sim.trailLength < 10) {
          sim.trailLength += 1;
        }
        sim.trailSlot += 1;
        if (sim.trailSlot >= 10) {
          sim.trailSlot = 0;
        }
        sim.trail[(sim.trailSlot << 1)] = sprite.x;
        sim.trail[((sim.trailSlot << 1) + 1)] = sprite.y;
      }
    }
  }
  
  /**
   * Tests the player against each ghost not in phase 3 by squared pixel distance. Touching a
   * phase-1 ghost kills the player and returns at once; touching a phase-2 ghost eats it, scores
   * it and starts a short pause, and later ghosts are still checked. Example: with collisionRadius
   * 6, offsets (4,4) give 32, within 36.
   */
  private void checkGhostCollisions()
  {
    for (int g = 0; g < this.ghostCount; g++)
    {
      if (this.ghosts[g].phase != 3)
      {
        int px = this.playerSprite.x;
        int py = this.playerSprite.y;
        int gx = this.ghostSprites[g].x;
        int gy = this.ghostSprites[g].y;
        if ((px - gx) * (px - gx) + (py - gy) * (py - gy) <= this.collisionRadius * this.collisionRadius)
        {
          int dist;
          // Touching a phase-1 ghost freezes the clocks for 95 transition frames, decrements
          // lives, lengthens the streak and resets the dot tiers and power.
          if (this.ghosts[g].phase == 1)
          {
            markPauseStart();
            this.subSteps = 0;
            this.transitionKind = 1;
            this.transitionFrames = 95;
            this.transitionTicks = 0;
            if (this.playerState.lives >= 0) {
              this.playerState.lives -= 1;
            }
            this.ghostStreak += 1;
            this.ghostComboCount = 0;
            this.recentEventCount = 0;
            this.dotPoints = 10L;
            this.pelletTally[0] = 0;
            this.pelletTally[1] = 0;
            this.pelletTally[2] = 0;
            this.pelletTally[3] = 0;
            this.pelletTally[4] = 0;
            this.tallyIndex = 0;
            this.powerActive = false;
            this.powerElapsedMs = 0L;
            this.powerDurationMs = 0L;
            this.playerState.queuedDirection = -1;
            this.view.turnWaitMs = 0L;
            return;
          }
          if (this.ghosts[g].phase == 2)
          {
            this.ghosts[g].phase = 3;
            // Manhattan distance from the ghost's cell to the door (28,10); enabled is set when it
            // exceeds 2.
            dist = (this.ghosts[g].col > 28 ? this.ghosts[g].col - 29 + 1 : 28 - this.ghosts[g].col) + (this.ghosts[g].row > 10 ? this.ghosts[g].row - 15 + 5 : 10 - this.ghosts[g].row);
            this.ghosts[g].enabled = (dist > 2);
            resetGhostPosition(g, true);
            this.ghosts[g].straightCells = 0L;
            this.ghostSprites[g].frame = 0;
            this.ghostSprites[g].phase = 0;
            // The combo grows only during power, so the first ghost of a power is worth 400 and
            // the third 1200, capped at 3200 from the eighth on.
            if (this.powerActive) {
              this.ghostComboCount = ((byte)(this.ghostComboCount + 1));
            }
            this.ghostEatPoints = (this.ghostComboCount * 400);
            if (this.ghostComboCount > 8) {
              this.ghostEatPoints = 3200L;
            }
            this.lastGhostPoints = this.ghostEatPoints;
            this.score += this.ghostEatPoints;
            this.extraLifeProgress += this.ghostEatPoints;
            this.ghostScore += this.ghostEatPoints;
            int[] history = this.scoreHistory;
            // Column 2 of the bucket's triple.
            int bucket = (int)(this.levelElapsedMs / this.historyBucketMs) * 3 + 2;
            history[bucket] = (int)(history[bucket] + this.ghostEatPoints);
            // Eating a ghost freezes both clocks for a 20-frame transition.
            markPauseStart();
            this.transitionKind = 2;
            this.transitionFrames = 20;
            this.transitionTicks = 0;
          }
        }
      }
    }
  }
  
  /**
   * Runs one frame. With input null it advances time, the sweep, speed, the player, extra lives,
   * ghost animation and phase timers, ghost AI, scrolling, power and mode; with a press event
   * (eventType 1) it queues a heading and may start or redirect movement. While the clock is
   * paused only the transition end, level time and sweep are handled.
   */
  final void updateFrame(KeyInput input)
  {
    try
    {
      if (this.clockPaused)
      {
        // When transitionTicks passes the transition length, the pause ends.
        if (this.transitionTicks > this.transitionFrames)
        {
          switch (this.transitionKind)
          {
          // After a death the ghosts restart at home; moving their moveStart and moveRef back by
          // the pause length cancels the shift accumulateTimers(true) applies below. The player's
          // move restarts from pauseStart, which that shift brings to the current time.
          case 1: 
            resetGhostsToHome();
            for (int g = 0; g < this.ghostCount; g++)
            {
              this.ghostSprites[g].moveStart -= this.view.currentTime - this.pauseStart;
              this.ghostSprites[g].moveRef -= this.view.currentTime - this.pauseStart;
            }
            this.playerSprite.prevX = this.playerSprite.x;
            this.playerSprite.prevY = this.playerSprite.y;
            this.playerSprite.anchorX = this.playerSprite.x;
            this.playerSprite.anchorY = this.playerSprite.y;
            this.playerSprite.tileX = this.playerState.col;
            this.playerSprite.tileY = this.playerState.row;
            this.playerSprite.moveStart = this.pauseStart;
          }
          this.transitionKind = 0;
          SoundPlayer.spiralStarted = false;
          this.transitionTicks = 0;
          accumulateTimers(true);
          accumulateTimers(false);
        }
        // With the clock paused, level time and the sweep keep running and nothing moves.
        if (input == null)
        {
          this.levelElapsedMs += this.view.currentTime - this.view.previousTime;
          if (this.sweepSide != 0) {
            stepPhaseTimer();
          }
          return;
        }
      }
      if (input == null)
      {
        this.maxSpeed = 0L;
        this.levelElapsedMs += this.view.currentTime - this.view.previousTime;
        // Level time stops at levelDurationMs.
        if (this.levelElapsedMs >= this.levelDurationMs) {
          this.levelElapsedMs = this.levelDurationMs;
        }
        // Speed is recomputed before the player moves, and ghosts move after the player so their
        // targets use its new cell.
        stepPhaseTimer();
        updateSpeed();
        movePlayer();
        // Every 20000 points adds one to lives and clears the streak. Any excess is carried over.
        if (this.extraLifeProgress >= 20000L)
        {
          this.ghostStreak = 0;
          this.playerState.lives += 1;
          this.extraLifeProgress -= 20000L;
        }
        for (int g = 0; g < this.ghostCount; g++)
        {
          this.ghostSprites[g].elapsed += this.view.currentTime - this.view.previousTime;
          // Each time elapsed reaches frameInterval the frame is recomputed as 2 * heading +
          // sprite phase with headings 1 and 2 swapped, so heading 1 gives 4 plus the phase, or
          // toggled between 0 and 1 in phase 2; the excess time carries over.
          if (this.ghostSprites[g].elapsed >= this.ghostSprites[g].frameInterval)
          {
            this.ghostSprites[g].phase += 1;
            if (this.ghosts[g].phase != 2)
            {
              this.ghostSprites[g].phase = (1 - this.ghostSprites[g].phase);
              int dir;
              if (((dir = this.ghosts[g].direction) != 0) && (dir != 3)) {
                dir = 3 - dir;
              }
              this.ghostSprites[g].frame = ((dir << 1) + this.ghostSprites[g].phase);
            }
            else
            {
              this.ghostSprites[g].frame = (1 - this.ghostSprites[g].frame);
            }
            this.ghostSprites[g].elapsed -= this.ghostSprites[g].frameInterval;
          }
          if (this.ghosts[g].phase == 1) {
            this.ghosts[g].startStamp += this.view.currentTime - this.view.previousTime;
          }
          if (this.ghosts[g].phase == 2) {
            // A phase-2 ghost returns to phase 1 once its accumulated time exceeds its copied
            // power length, re-anchored in place, and this also ends power.
            if (this.ghosts[g].accumulated > this.ghosts[g].timeoutMs)
            {
              this.ghosts[g].phase = 1;
              this.ghostSprites[g].frame = 0;
              this.ghostSprites[g].phase = 0;
              this.ghosts[g].startStamp = 0L;
              this.ghosts[g].accumulated = 0L;
              this.ghostSprites[g].prevX = this.ghostSprites[g].x;
              this.ghostSprites[g].prevY = this.ghostSprites[g].y;
              this.ghostSprites[g].moveStart = this.view.currentTime;
              this.ghostSprites[g].anchorX = this.ghostSprites[g].x;
              this.ghostSprites[g].anchorY = this.ghostSprites[g].y;
              this.ghostSprites[g].tileX = this.ghosts[g].col;
              this.ghostSprites[g].tileY = this.ghosts[g].row;
              this.ghostComboCount = 0;
              this.powerActive = false;
            }
            else
            {
              this.ghosts[g].accumulated += this.view.currentTime - this.view.previousTime;
            }
          }
        }
        updateGhostTargets();
        // Narrow views scroll to keep the player centred, wrapped into 0 to 29 tiles. Example: 14
        // columns at tileSize 16 give scrollX = x - 120.
        if (this.view.visibleCols < 29)
        {
          this.view.scrollX = (this.playerSprite.x - ((29 - this.view.visibleCols) * this.tileSize >> 1));
          while (this.view.scrollX < 0) {
            this.view.scrollX += 29 * this.tileSize;
          }
          while (this.view.scrollX > 29 * this.tileSize) {
            this.view.scrollX -= 29 * this.tileSize;
          }
        }
        // Rows likewise: scrollY = y - (visibleRows - 1) * tileSize / 2, wrapped into 0 to 15
        // tiles.
        if (this.view.visibleRows < 15)
        {
          this.view.scrollY = (this.playerSprite.y - ((this.view.visibleRows - 1) * this.tileSize >> 1));
          while (this.view.scrollY < 0) {
            this.view.scrollY += 15 * this.tileSize;
          }
          while (this.view.scrollY > 15 * this.tileSize) {
            this.view.scrollY -= 15 * this.tileSize;
          }
        }
        this.playerSprite.viewX = (this.playerSprite.x - this.view.scrollX);
        if (this.playerSprite.viewX < 0) {
          this.playerSprite.viewX += 29 * this.tileSize;
        }
        this.playerSprite.viewY = (this.playerSprite.y - this.view.scrollY);
        if (this.playerSprite.viewY < 0) {
          this.playerSprite.viewY += 15 * this.tileSize;
        }
        if (this.playerSprite.viewY < 0) {
          this.playerSprite.viewY += 15 * this.tileSize;
        }
        for (int g = 0; g < this.ghostCount; g++)
        {
          this.ghostSprites[g].viewX = (this.ghostSprites[g].x - this.view.scrollX);
          while (this.ghostSprites[g].viewX < 0) {
            this.ghostSprites[g].viewX += 29 * this.tileSize;
          }
          this.ghostSprites[g].viewY = (this.ghostSprites[g].y - this.view.scrollY);
          while (this.ghostSprites[g].viewY < 0) {
            this.ghostSprites[g].viewY += 15 * this.tileSize;
          }
        }
        if (this.powerActive)
        {
          this.powerElapsedMs += this.view.currentTime - this.view.previousTime;
          if (this.powerElapsedMs >= this.powerDurationMs)
          {
            this.powerElapsedMs = 0L;
            this.ghostComboCount = 0;
            this.powerActive = false;
          }
        }
        // Mode switching carries the overshoot: a chase ending at 20030 ms starts scatter at 30
        // ms.
        switch (this.modeIndex)
        {
        case 1: 
          this.chaseElapsedMs += this.view.currentTime - this.view.previousTime;
          if (this.chaseElapsedMs > this.chaseWindowMs)
          {
            this.modeIndex = 2;
            this.scatterElapsedMs = (this.chaseElapsedMs - this.chaseWindowMs);
            this.chaseElapsedMs = 0L;
          }
          break;
        case 2: 
          this.scatterElapsedMs += this.view.currentTime - this.view.previousTime;
          if (this.scatterElapsedMs > this.scatterWindowMs)
          {
            this.modeIndex = 1;
            this.chaseElapsedMs = (this.scatterElapsedMs - this.scatterWindowMs);
            this.scatterElapsedMs = 0L;
          }
          break;
        }
        return;
      }
      if (input.eventType != 1) {
        return;
      }
      // The bit in input.direction is also the tileMask exit bit for that heading, so tile &
      // input.direction tests whether the held cell opens that way. Example: bit 4 takes two
      // shifts and queues heading 2, right.
      byte tile = this.tileMask[(this.playerState.row * 57 + this.playerState.col)];
      int dir = this.playerState.direction;
      this.playerState.queuedDirection = 0;
      int bit = input.direction;
      int col = this.playerState.col;
      int row = this.playerState.row;
      // The look-ahead cell matches movePlayer's.
      if (!this.playerState.locked) {
        switch (this.playerState.direction)
        {
        case 1: 
          row++;
          break;
        case 2: 
          col++;
        }
      }
      if (col > 56) {
        col -= 58;
      }
      if (col < 0) {
        col = 0;
      }
      if (row > 28) {
        row -= 30;
      }
      if (row < 0) {
        row = 0;
      }
      int pixX = col * this.tileSize >> 1;
      int pixY = row * this.tileSize >> 1;
      // input.direction must be a single set bit (1, 2, 4 or 8). queuedDirection becomes its bit index, and a zero
      // mask would never end this loop.
      while (bit != 1)
      {
        bit >>= 1;
        this.playerState.queuedDirection += 1;
      }
      // A perpendicular request while moving (heading and request of different parity) searches
      // ahead along the heading, wrapping, for the first cell that opens the requested way,
      // stopping at the door for down, and stores it as turnCol/turnRow. A full loop without a
      // match ends back at the start cell.
      if ((!this.playerState.locked) && (this.playerState.queuedDirection != -1) && ((this.playerState.direction + this.playerState.queuedDirection & 0x1) == 1))
      {
        this.playerState.turnCol = col;
        this.playerState.turnRow = row;
        int startX;
        int startY;
        switch (this.playerState.direction)
        {
        case 0: 
          startX = this.playerState.turnCol;
          do
          {
            if (((this.tileMask[(57 * this.playerState.turnRow + this.playerState.turnCol)] & input.direction) != 0) || ((this.playerState.turnCol == 28) && (this.playerState.turnRow == 10) && (this.playerState.queuedDirection == 1))) {
              break;
            }
            this.playerState.turnCol -= 1;
            if (this.playerState.turnCol < 0) {
              this.playerState.turnCol = 56;
            }
          } while (startX != this.playerState.turnCol);
          break;
        case 1: 
          startY = this.playerState.turnRow;
          do
          {
            if (((this.tileMask[(57 * this.playerState.turnRow + this.playerState.turnCol)] & input.direction) != 0) || ((this.playerState.turnCol == 28) && (this.playerState.turnRow == 10) && (this.playerState.queuedDirection == 1))) {
              break;
            }
            this.playerState.turnRow += 1;
            if (this.playerState.turnRow == 28) {
              this.playerState.turnRow = 0;
            }
          } while (startY != this.playerState.turnRow);
          break;
        case 2: 
          startX = this.playerState.turnCol;
          do
          {
            if (((this.tileMask[(57 * this.playerState.turnRow + this.playerState.turnCol)] & input.direction) != 0) || ((this.playerState.turnCol == 28) && (this.playerState.turnRow == 10) && (this.playerState.queuedDirection == 1))) {
              break;
            }
            this.playerState.turnCol += 1;
            if (this.playerState.turnCol == 56) {
              this.playerState.turnCol = 0;
            }
          } while (startX != this.playerState.turnCol);
          break;
        case 3: 
          startY = this.playerState.turnRow;
          do
          {
            if (((this.tileMask[(57 * this.playerState.turnRow + this.playerState.turnCol)] & input.direction) != 0) || ((this.playerState.turnCol == 28) && (this.playerState.turnRow == 10) && (this.playerState.queuedDirection == 1))) {
              break;
            }
            this.playerState.turnRow -= 1;
            if (this.playerState.turnRow < 0) {
              this.playerState.turnRow = 28;
            }
          } while (startY != this.playerState.turnRow);
        }
      }
      // If the held cell opens the requested way (not down at the door), a locked player starts at
      // once from the look-ahead cell's centre; a moving player simply stays unlocked.
      if (((tile & input.direction) != 0) && ((this.playerState.queuedDirection != 1) || (this.playerState.row != 10) || (this.playerState.col != 28)))
      {
        if (this.playerState.locked)
        {
          this.playerState.direction = this.playerState.queuedDirection;
          this.playerState.queuedDirection = -1;
          this.playerSprite.x = pixX;
          this.playerSprite.y = pixY;
          this.playerSprite.anchorX = this.playerSprite.x;
          this.playerSprite.anchorY = this.playerSprite.y;
          this.playerSprite.prevX = this.playerSprite.x;
          this.playerSprite.prevY = this.playerSprite.y;
          this.playerSprite.moveStart = this.view.currentTime;
        }
        this.playerState.locked = false;
        return;
      }
      // The request stays in queuedDirection for movePlayer to apply at a later cell, and the wait
      // time restarts.
      this.playerState.direction = dir;
      this.view.turnWaitMs = 0L;
      return;
    }
    catch (Exception ex) {}
  }
  
  // Keeps a tile position out of the ghost house and on walkable cells; true only when the position was already valid.
  private boolean clampToTile(int[] pos, boolean restrict)
  {
    int dir = pos[0];
    int col = pos[1];
    int row = pos[2];
    boolean colFail = false;
    boolean rowFail = false;
    // With restrict, column 28 rows 11 to 15 is refused and pos left unchanged.
    if ((restrict) && (col == 28) && (row > 10) && (row <= 15)) {
      return false;
    }
    // Rows 11 and 12 beside the house: restricted positions move up to row 10, others into row 13
    // heading down.
    if (((row == 11) || (row == 12)) && (col >= 23) && (col <= 33) && (col != 28))
    {
      if (restrict)
      {
        pos[0] = dir;
        pos[1] = col;
        pos[2] = 10;
        return false;
      }
      row = 13;
      dir = 1;
      rowFail = true;
    }
    // Rows 16 and 17: restricted positions move down to row 18, others to row 15 heading up.
    if (((row == 16) || (row == 17)) && (col >= 23) && (col <= 33)) {
      if (restrict)
      {
        row = 18;
        rowFail = true;
      }
      else
      {
        row = 15;
        dir = 3;
        rowFail = true;
      }
    }
    // Column 23 beside the house: restricted positions go to 22, others inside to 24, heading
    // right unless the row was already moved.
    if ((col == 23) && (row >= 12) && (row <= 16))
    {
      if (restrict)
      {
        col = 22;
      }
      else
      {
        col = 24;
        if (!rowFail) {
          dir = 2;
        }
      }
      colFail = true;
    }
    // Column 33: restricted to 34, otherwise 32 heading left unless the row was already moved.
    if ((col == 33) && (row >= 12) && (row <= 16))
    {
      if (restrict)
      {
        col = 34;
      }
      else
      {
        col = 32;
        if (!rowFail) {
          dir = 0;
        }
      }
      colFail = true;
    }
    // With no house correction, a walkable in-range cell is accepted unchanged, the only case that
    // returns true; a wall is corrected along the heading's axis.
    if ((!colFail) && (!rowFail))
    {
      if ((col >= 0) && (col < 57) && (row >= 0) && (row < 29))
      {
        if (this.tileState[(row * 57 + col)] != 0)
        {
          pos[0] = dir;
          pos[1] = col;
          pos[2] = row;
          return true;
        }
        if ((dir != 0) && (dir != 2)) {
          rowFail = true;
        } else {
          colFail = true;
        }
      }
      if ((col < 0) || (col >= 57)) {
        colFail = true;
      }
      if ((row < 0) || (row >= 29)) {
        rowFail = true;
      }
      // Both axes failed: fall back to the pellet cell nearest (0,0).
      if ((colFail) && (rowFail))
      {
        pos[0] = dir;
        pos[1] = this.pelletCells[this.nearestPelletIndex].posX;
        pos[2] = this.pelletCells[this.nearestPelletIndex].posY;
        return false;
      }
      int origCol = col;
      int origRow = row;
      // Column correction: an out-of-range column starts from an edge chosen by heading, then
      // scans rightward when heading left and leftward otherwise for a walkable cell; failing that
      // it scans the other way from the original column.
      if (colFail)
      {
        if ((col < 0) || (col >= 57))
        {
          if (dir == 2) {
            col = 0;
          } else {
            col = 56;
          }
        }
        while ((col >= 0) && (col < 57) && (this.tileState[(row * 57 + col)] == 0))
        {
          if (dir == 0) {
            col++;
          } else {
            col--;
          }
        }
        if ((col >= 0) && (col < 57))
        {
          pos[0] = dir;
          pos[1] = col;
          pos[2] = row;
          return false;
        }
        col = origCol;
        row = origRow;
        if ((col < 0) || (col >= 57))
        {
          if (dir == 2) {
            col = 0;
          } else {
            col = 56;
          }
        }
        while ((col >= 0) && (col < 57) && (this.tileState[(row * 57 + col)] == 0))
        {
          if (dir == 0) {
            col--;
          } else {
            col++;
          }
        }
        if ((col >= 0) && (col < 57))
        {
          pos[0] = dir;
          pos[1] = col;
          pos[2] = row;
          return false;
        }
      }
      // Row correction: scans up when heading down and down otherwise, then the other way from the
      // original row.
      if (rowFail)
      {
        if ((row < 0) || (row >= 29))
        {
          if (dir == 1) {
            row = 0;
          } else {
            row = 28;
          }
        }
        while ((row >= 0) && (row < 29) && (this.tileState[(row * 57 + col)] == 0))
        {
          if (dir == 1) {
            row--;
          } else {
            row++;
          }
        }
        if ((row >= 0) && (row < 29))
        {
          pos[0] = dir;
          pos[1] = col;
          pos[2] = row;
          return false;
        }
        int alongCol = origCol;
        int alongRow = origRow;
        if ((origRow < 0) || (alongRow >= 29))
        {
          if (dir == 1) {
            alongRow = 0;
          } else {
            alongRow = 28;
          }
        }
        while ((alongRow >= 0) && (alongRow < 29) && (this.tileState[(alongRow * 57 + alongCol)] == 0))
        {
          if (dir == 1) {
            alongRow++;
          } else {
            alongRow--;
          }
        }
        if ((alongRow >= 0) && (alongRow < 29))
        {
          pos[0] = dir;
          pos[1] = alongCol;
          pos[2] = alongRow;
          return false;
        }
      }
      return false;
    }
    // House corrections return the adjusted position with false.
    pos[0] = dir;
    pos[1] = col;
    pos[2] = row;
    return false;
  }
  
  /**
   * Re-anchors the player sprite at its current pixel and cell with moveStart at the previous
   * frame time, so this frame's travel is measured at the new speed from here.
   */
  private void syncPlayerPosition()
  {
    int cx = this.playerSprite.x;
    int cy = this.playerSprite.y;
    this.playerSprite.viewX = (cx - this.view.scrollX);
    this.playerSprite.viewY = (cy - this.view.scrollY);
    this.playerSprite.prevX = cx;
    this.playerSprite.prevY = cy;
    this.playerSprite.anchorX = cx;
    this.playerSprite.anchorY = cy;
    this.playerSprite.tileX = this.playerState.col;
    this.playerSprite.tileY = this.playerState.row;
    this.playerSprite.moveStart = this.view.previousTime;
  }
  
  /**
   * Re-anchors a ghost sprite: with home true it first snaps to the ghost's cell centre, otherwise
   * it stays at its current pixel. moveStart becomes the previous frame time and the last cell the
   * current one.
   */
  private void resetGhostPosition(int ghost, boolean home)
  {
    int pixX;
    int pixY;
    if (home)
    {
      pixX = this.ghosts[ghost].col * this.tileSize >> 1;
      pixY = this.ghosts[ghost].row * this.tileSize >> 1;
      this.ghostSprites[ghost].x = pixX;
      this.ghostSprites[ghost].y = pixY;
    }
    else
    {
      pixX = this.ghostSprites[ghost].x;
      pixY = this.ghostSprites[ghost].y;
    }
    this.ghostSprites[ghost].x = pixX;
    this.ghostSprites[ghost].y = pixY;
    this.ghostSprites[ghost].viewX = (pixX - this.view.scrollX);
    this.ghostSprites[ghost].viewY = (pixY - this.view.scrollY);
    this.ghostSprites[ghost].prevX = pixX;
    this.ghostSprites[ghost].prevY = pixY;
    this.ghostSprites[ghost].anchorX = pixX;
    this.ghostSprites[ghost].anchorY = pixY;
    this.ghostSprites[ghost].moveStart = this.view.previousTime;
    this.ghostSprites[ghost].tileX = this.ghosts[ghost].col;
    this.ghostSprites[ghost].tileY = this.ghosts[ghost].row;
  }
  
  /**
   * Advances the sweep that reveals a reloaded half. The front moves phaseSpeed pixels per second,
   * left for side 1 and right for side 2; columns it passes beyond the house area are copied from
   * baselineTiles, and at the grid edge the sweep ends. Example: side 1 at 272 with a 40 ms frame
   * moves 10 pixels to 262, column 262 * 2 / 16 = 32.
   */
  private void stepPhaseTimer()
  {
    // The bonus on the half being swept is set again each frame, since copied columns come from
    // baselineTiles.
    if ((this.sweepSide == 2) && (this.phaseLockB == 1)) {
      this.tileState[832] = ((byte)(this.tileState[832] | 0x3));
    }
    if ((this.sweepSide == 1) && (this.phaseLockA == 1)) {
      this.tileState[820] = ((byte)(this.tileState[820] | 0x3));
    }
    if (this.sweepSide != 0)
    {
      int ended = 0;
      this.savedPhaseProgress = this.phaseProgress;
      this.savedPhaseColumn = this.phaseColumn;
      if (this.sweepSide == 1) {
        this.phaseProgress = ((int)(this.phaseProgress - (this.view.currentTime - this.view.previousTime) * this.phaseSpeed / 1000L));
      } else {
        this.phaseProgress = ((int)(this.phaseProgress + (this.view.currentTime - this.view.previousTime) * this.phaseSpeed / 1000L));
      }
      // Ends at 0 or at 29 tiles (464 pixels for tileSize 16), setting the column to 0 or 57.
      if ((this.phaseProgress <= 0) || (this.phaseProgress >= this.tileSize * 29))
      {
        if (this.sweepSide == 1)
        {
          this.phaseColumn = 0;
          this.phaseProgress = 0;
        }
        else
        {
          this.phaseColumn = 57;
          this.phaseProgress = (this.tileSize * 29);
        }
        ended = 1;
      }
      else
      {
        // Pixel to column is 2 * progress / tileSize; 57 would lie past the last column.
        this.phaseColumn = (this.phaseProgress << 1) / this.tileSize;
        if (this.phaseColumn == 57) {
          this.phaseColumn = 56;
        }
      }
      // Columns between last frame's and this frame's front are copied only when the front moved
      // and has passed column 23 going left or 33 going right, or has ended.
      if ((this.savedPhaseProgress != this.phaseProgress) && (((this.sweepSide == 1) && (this.phaseColumn <= 23)) || ((this.sweepSide == 2) && (this.phaseColumn >= 33)) || (ended != 0)))
      {
        int start;
        int end;
        if (this.sweepSide == 1)
        {
          start = this.phaseColumn;
          end = this.savedPhaseColumn;
        }
        else
        {
          end = this.phaseColumn;
          start = this.savedPhaseColumn;
        }
        copyTileRows(start, end);
      }
      if (ended != 0) {
        this.sweepSide = 0;
      }
    }
  }
  
  /**
   * Leaves every field at its Java default, including the tables the other constructor fills.
   */
  public MazeGame() {}
}
