/*
 * Loads level data from resources into game objects. loadFrames reads a point list from a scene
 * resource and expands it into two closed rings of 7-byte link records, each joining a point to
 * the next and the last back to the first, then hands the table and the ring start points to the
 * game. loadTable reads a dots record into the counts and cell-pair arrays of a block.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Reads level frame data and record tables from resources.
 */
public final class MapLoader {

    private byte firstKey;
    private byte firstA;
    private byte secondKey;
    private byte secondA;
    private byte firstB;
    private byte secondB;
    /**
     * Two rings of count records each, 7 bytes per record: from-key, from-A, ring flag, to-key,
     * to-A, to-B, to-C.
     */
    private byte[] frameData;
    int frameCount;

    static byte[] readResource(final int idx) {
        return AppConfig.loadMap(idx);
    }

    final void loadFrames(final int idx, final MazeGame mazeGame) {
        try {
            final DataInputStream input = new DataInputStream(new ByteArrayInputStream(AppConfig.loadScene(idx)));
            // The count is little-endian, while each point after it is a big-endian int read by
            // readInt.
            final int count = input.readUnsignedByte() | (input.readUnsignedByte() << 8) | (input.readUnsignedByte() << 16) | (input.readUnsignedByte() << 24);
            this.frameCount = count;
            if (count > 1) {
                // For count 3 this is 42 bytes: records of the ring flagged 1 at 0, 7 and 14, the
                // other ring at 21, 28 and 35.
                this.frameData = new byte[(count << 1) * 7];
                // first sequence; each entry links a point to the next one, the last back to the first
                int packed = input.readInt();
                // Bytes of a point from high to low are key, A, B, C; the shift keeps the sign,
                // but the byte cast drops it again.
                int key = packed >> 24;
                byte valueA = (byte)(packed >> 16);
                byte valueB = (byte)(packed >> 8);
                byte valueC = (byte)packed;
                this.firstKey = (byte)key;
                this.firstA = valueA;
                this.firstB = valueB;
                int frameOffset = 0;
                // Each pass links the previous point to the one just read, so count-1 records are
                // written here.
                for (int i = 0; i < count - 1; i++) {
                    final int previousKey = key;
                    final byte previousA = valueA;
                    packed = input.readInt();
                    key = packed >> 24;
                    valueA = (byte)(packed >> 16);
                    valueB = (byte)(packed >> 8);
                    valueC = (byte)packed;
                    this.frameData[frameOffset] = (byte)previousKey;
                    this.frameData[frameOffset + 1] = previousA;
                    this.frameData[frameOffset + 2] = 1;
                    this.frameData[frameOffset + 3] = (byte)key;
                    this.frameData[frameOffset + 4] = valueA;
                    this.frameData[frameOffset + 5] = valueB;
                    this.frameData[frameOffset + 6] = valueC;
                    frameOffset += 7;
                }
                // The closing record uses the first point's key, A and B but the last point's C.
                this.frameData[frameOffset] = (byte)key;
                this.frameData[frameOffset + 1] = valueA;
                this.frameData[frameOffset + 2] = 1;
                this.frameData[frameOffset + 3] = this.firstKey;
                this.frameData[frameOffset + 4] = this.firstA;
                this.frameData[frameOffset + 5] = this.firstB;
                this.frameData[frameOffset + 6] = valueC;
                frameOffset += 7;
                // second sequence, marked with 0
                packed = input.readInt();
                key = packed >> 24;
                valueA = (byte)(packed >> 16);
                valueB = (byte)(packed >> 8);
                valueC = (byte)packed;
                this.secondKey = (byte)key;
                this.secondA = valueA;
                this.secondB = valueB;
                for (int i = 0; i < count - 1; i++) {
                    final int previousKey = key;
                    final byte previousA = valueA;
                    packed = input.readInt();
                    key = packed >> 24;
                    valueA = (byte)(packed >> 16);
                    valueB = (byte)(packed >> 8);
                    valueC = (byte)packed;
                    this.frameData[frameOffset] = (byte)previousKey;
                    this.frameData[frameOffset + 1] = previousA;
                    this.frameData[frameOffset + 2] = 0;
                    this.frameData[frameOffset + 3] = (byte)key;
                    this.frameData[frameOffset + 4] = valueA;
                    this.frameData[frameOffset + 5] = valueB;
                    this.frameData[frameOffset + 6] = valueC;
                    frameOffset += 7;
                }
                this.frameData[frameOffset] = (byte)key;
                this.frameData[frameOffset + 1] = valueA;
                this.frameData[frameOffset + 2] = 0;
                this.frameData[frameOffset + 3] = this.secondKey;
                this.frameData[frameOffset + 4] = this.secondA;
                this.frameData[frameOffset + 5] = this.secondB;
                this.frameData[frameOffset + 6] = valueC;
            }
            input.close();
            // With count 0 or 1 no records are built, so the game receives whatever table and
            // start points this loader already held, null and zero for a new loader.
            mazeGame.levelScript = this.frameData;
            mazeGame.levelIndexA = this.firstKey;
            mazeGame.levelSeedB = this.firstA;
            mazeGame.levelIndexB = this.secondKey;
            mazeGame.levelSeedA = this.secondA;
            mazeGame.levelCursorB = this.frameCount;
            mazeGame.levelCursorA = 0;
        }
        catch (Exception ex) {
            // unreadable level data leaves the game unchanged
        }
    }

    /**
     * Record layout: one byte of energizer count, two bytes per energizer cell, a little-endian
     * 16-bit dot count, then two bytes per dot cell; index is 1-based.
     */
    static void loadTable(final int index, final DataBlock block) {
        final byte[] record = AppConfig.loadDots(index - 1);
        block.energizerCount = (short)(record[0] & 255);
        if (block.energizerCount != 0) {
            block.energizerCells = new byte[block.energizerCount * 2];
            System.arraycopy(record, 1, block.energizerCells, 0, block.energizerCount * 2);
        }
        else {
            block.energizerCells = null;
        }
        // Example: a count of 4 fills bytes 1–8, so the dot count sits at 9–10 and the dot cells
        // start at 11.
        final int n = block.energizerCount * 2 + 1;
        block.dotCount = 0;
        block.dotCount |= (record[n] & 255);
        block.dotCount |= (record[n + 1] & 255) << 8;
        // An empty list is stored as null rather than as an empty array.
        if (block.dotCount != 0) {
            block.dotCells = new byte[block.dotCount * 2];
            System.arraycopy(record, n + 2, block.dotCells, 0, block.dotCount * 2);
            return;
        }
        block.dotCells = null;
    }
}
