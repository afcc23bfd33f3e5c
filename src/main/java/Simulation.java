public final class Simulation {
   int width;
   int height;
   int startWidth;
   int startHeight;
   int bestScore;
   int spawnLimit;
   boolean paused;
   int phase;
   int level;
   int capacity;
   int[] history;
   long elapsed;
   long startStamp;
   long timeoutMs;
   long accumulated;
   long lastTick;
   long pendingTicks;
   boolean finished;
   int cursor;
   int stage;
   boolean looping;
   long startTime;
   long baseTime;
   long speedLimit;
   int spacing;
   int rowCount;
   int sequence;
   int anchorIndex;
   int scaleBits;
   int[] buffer = null;
   int stepCount;
   int retryCount;
   boolean enabled;
   int[] sampleBuffer;
   int score;
   boolean active;

   /**
    * Restores the session to its starting state. The cursor is placed at the center in 1/16 units;
    * for example, width 240 gives x 1920. history and sampleBuffer are replaced only when
    * maxCount is positive, and buffer is allocated only once.
    */
   final void reset(int newWidth, int newHeight, int newLevel, boolean looping, long startTime, long speedLimit, Cursor cursor, int maxCount) {
      this.width = newWidth;
      this.height = newHeight;
      this.startWidth = newWidth;
      this.startHeight = newHeight;
      this.phase = 0;
      this.level = newLevel;
      this.startStamp = 0L;
      this.timeoutMs = 10000L;
      this.accumulated = 0L;
      this.looping = looping;
      this.startTime = startTime;
      this.baseTime = startTime;
      this.spacing = 40;
      this.speedLimit = speedLimit;
      this.pendingTicks = 0L;
      this.finished = false;
      this.anchorIndex = 0;
      this.scaleBits = 16;
      cursor.x = newWidth << 4 >> 1;
      cursor.y = newHeight << 4 >> 1;
      cursor.prevX = cursor.x;
      cursor.prevY = cursor.y;
      cursor.anchorX = cursor.x;
      cursor.anchorY = cursor.y;
      cursor.tileX = 0;
      cursor.tileY = 0;
      cursor.moveStart = speedLimit;
      cursor.elapsed = 0L;
      cursor.frameInterval = 100L;
      this.capacity = maxCount;
      if (this.capacity > 0) {
         this.history = new int[this.capacity];
         this.sampleBuffer = new int[this.capacity << 1];
      }

      this.active = true;
      this.score = 0;
      this.elapsed = 0L;
      this.rowCount = 0;
      this.paused = false;
      this.stepCount = 0;
      this.retryCount = 0;
      if (this.buffer == null) {
         this.buffer = new int[20];
      }

   }
}
