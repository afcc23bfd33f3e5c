/**
 * Plain fields for one sprite's position, movement and animation frame.
 */
final class Cursor {
   int x;
   int y;
   int prevX;
   int prevY;
   int anchorX;
   int anchorY;
   int tileX;
   int tileY;
   long moveStart;
   long moveRef;
   int viewX;
   int viewY;
   int phase;
   int frame;
   int frameStep;
   long elapsed;
   long frameInterval;
}
