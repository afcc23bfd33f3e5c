/**
 * Plain fields for a count, a payload, a version and a tag.
 */
public final class DataBlock {
   short count;
   byte[] data;
   short version;
   byte[] tag;
}
