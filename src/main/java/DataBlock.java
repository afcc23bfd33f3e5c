/**
 * Plain fields for a layout's energizer and dot cells: each a count and its (x, y) byte pairs.
 */
public final class DataBlock {
   short energizerCount;
   byte[] energizerCells;
   short dotCount;
   byte[] dotCells;
}
