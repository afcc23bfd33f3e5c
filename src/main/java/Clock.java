/**
 * Plain fields for the view's scroll, size and margins, the frame times and the turn hint.
 */
public final class Clock {
   int scrollX;
   int scrollY;
   int visibleCols;
   int visibleRows;
   int marginX;
   int marginY;
   long currentTime;
   long previousTime;
   long turnWaitMs;
   boolean turnClockwise;
   long animFrames;
}
