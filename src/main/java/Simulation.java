/**
 * Holds one moving piece's grid position, direction, waypoint arrays and timers, together with
 * several counters. reset puts the piece on its home cell, restores fixed defaults and clears the
 * counters. It also writes a matching start position and timing into the given Cursor sprite, so
 * the two objects begin in step.
 */
public final class Simulation {
   int col;
   int row;
   int homeCol;
   int homeRow;
   int waypointCol;
   int waypointRow;
   boolean paused;
   int phase;
   int direction;
   int waypointCount;
   int[] waypointDirections;
   long straightCells;
   long startStamp;
   long timeoutMs;
   long accumulated;
   long lastTick;
   long pendingTicks;
   boolean finished;
   int targetCol;
   int targetRow;
   boolean looping;
   long releaseDelay;
   long baseReleaseDelay;
   long homeTime;
   int houseSpeed;
   int directionStep;
   int crossings;
   int travel;
   int maxTravelStep;
   /**
    * Allocated by reset as 20 ints on first use and kept across later resets.
    */
   int[] trail = null;
   int trailLength;
   int trailSlot;
   boolean enabled;
   int[] waypointCells;
   int waypointIndex;
   boolean active;

   /**
    * Puts the ghost back on its home cell. The sprite is placed at the cell's centre for 16-pixel
    * tiles; for example, column 28 gives x 224. waypointDirections and waypointCells are replaced
    * only when waypointCount is positive, and trail is allocated only once.
    */
   final void reset(int homeCol, int homeRow, int direction, boolean looping, long releaseDelay, long homeTime, Cursor sprite, int waypointCount) {
      this.col = homeCol;
      this.row = homeRow;
      this.homeCol = homeCol;
      this.homeRow = homeRow;
      this.phase = 0;
      this.direction = direction;
      this.startStamp = 0L;
      // Fixed defaults restored on every reset: a 10000 ms timeout, houseSpeed 40 and
      // maxTravelStep 16.
      this.timeoutMs = 10000L;
      this.accumulated = 0L;
      this.looping = looping;
      this.releaseDelay = releaseDelay;
      // Both delays start equal on each reset.
      this.baseReleaseDelay = releaseDelay;
      this.houseSpeed = 40;
      this.homeTime = homeTime;
      this.pendingTicks = 0L;
      this.finished = false;
      this.travel = 0;
      this.maxTravelStep = 16;
      sprite.x = homeCol << 4 >> 1;
      sprite.y = homeRow << 4 >> 1;
      sprite.prevX = sprite.x;
      sprite.prevY = sprite.y;
      sprite.anchorX = sprite.x;
      sprite.anchorY = sprite.y;
      sprite.tileX = 0;
      sprite.tileY = 0;
      // Sprite timing starts at the given home time, with elapsed cleared and a 100 ms frame
      // interval.
      sprite.moveStart = homeTime;
      sprite.elapsed = 0L;
      sprite.frameInterval = 100L;
      this.waypointCount = waypointCount;
      if (this.waypointCount > 0) {
         this.waypointDirections = new int[this.waypointCount];
         this.waypointCells = new int[this.waypointCount << 1];
      }

      this.active = true;
      // Waypoint progress restarts at the first entry even when the arrays are reused.
      this.waypointIndex = 0;
      this.straightCells = 0L;
      this.directionStep = 0;
      this.paused = false;
      this.trailLength = 0;
      this.trailSlot = 0;
      if (this.trail == null) {
         this.trail = new int[20];
      }

   }
}
