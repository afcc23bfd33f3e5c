/**
 * Plain fields for screen position, size and selection.
 */
final class Slot {
   int x;
   int y;
   int width;
   int height;
   boolean selected;
}
