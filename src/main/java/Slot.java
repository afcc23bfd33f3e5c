/**
 * Plain fields for grid position, size and selection.
 */
final class Slot {
   int row;
   int col;
   int width;
   int height;
   boolean selected;
}
