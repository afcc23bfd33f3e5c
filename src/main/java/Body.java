/**
 * Plain fields for position, size, velocity and target.
 */
public final class Body {
   int velX;
   int velY;
   boolean locked;
   int posX;
   int posY;
   int dimX;
   int dimY;
   int prevX;
   int prevY;
   long timeout;
   int targetX;
   int targetY;
   int stepX;
   int stepY;
}
