/**
 * Plain fields for the player's cell, heading, speed, lives and turn cells.
 */
public final class Body {
   int col;
   int row;
   boolean locked;
   int direction;
   int queuedDirection;
   int speed;
   int effectiveSpeed;
   int baseSpeed;
   int lives;
   long timeout;
   int lastTurnCol;
   int lastTurnRow;
   int turnCol;
   int turnRow;
}
