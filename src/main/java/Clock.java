/**
 * Plain fields for counters and timing values.
 */
public final class Clock {
   int index;
   int count;
   int capacity;
   int delay;
   int retries;
   int limit;
   long startTime;
   long endTime;
   long lastTime;
   boolean expired;
   long duration;
}
