/*
 * Renders text from a bitmap font, loads text packs and expands fragment references, word-wraps
 * texts through a small cache, keeps one save record, and pools media players for sounds, all as
 * static state on a Canvas subclass. Text is a byte array of glyph indices in which 254 breaks a
 * line and 255 followed by a byte refers to a shared fragment. getText resolves either a plain
 * pack text or an expanded packed one, and drawing, measuring and wrapping all read through it.
 * Wrapped line tables are keyed by text id, width, letter spacing and font version, so a change to
 * any of them forces a re-wrap. openStore makes sure record 1 exists before loadSaveData or
 * saveData touch it, and preparePlayer picks or creates one of twelve player slots before
 * startPlayer applies the volume for the slot's type.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so the font, the text caches, the save flags and the player pool are
 * shared by all instances.
 */
public final class AppConfig extends Canvas implements Runnable, PlayerListener {
    private static int[] miscInts;
    private static boolean enabledFlag;
    private static boolean activeFlag;
    /**
     * Maps a glyph index to its character. encodeText searches it and getTextString indexes it, so
     * its order defines the byte encoding.
     */
    private static char[] fontChars;
    private static byte spaceWidth;
    private static int fontHeight;
    /**
     * Indexed by unsigned glyph byte. Width plus letterSpacing is the advance used alike by
     * drawing, measuring and wrapping.
     */
    private static byte[] glyphWidths;
    private static byte[] glyphHeights;
    private static byte[] glyphOffsetsY;
    private static byte[] glyphSourceX;
    private static byte[] glyphSourceY;
    /**
     * Per glyph, the index of its first component entry in the part tables, or -1 for a plain
     * glyph cut straight from fontImage.
     */
    private static short[] glyphParts;
    /**
     * Component entries use two consecutive slots: the first names the glyph drawn as a component,
     * the second names the glyph to continue with.
     */
    private static byte[] partGlyphs;
    /**
     * When the second slot of a pair is negative, its negation is the component's x offset and the
     * pen does not advance.
     */
    private static byte[] partOffsetsX;
    private static byte[] partOffsetsY;
    private static ImageSequence fontImage;
    private static int fontBaseline;
    private static int letterSpacing;
    /**
     * Copied into every wrapped line table header; getWrappedLines compares it to spot tables
     * built for another font.
     */
    private static int fontVersion = -1;
    private static byte[][][] byteGrids;
    private static int[][] intGrids;
    private static short[][] shortGrids;
    private static int[] defaultPair = {0, 6};
    /**
     * packedTexts, expandedTexts and packedTextIds are parallel arrays; only the first
     * packedTextCount entries are in use.
     */
    private static byte[][] packedTexts;
    private static byte[][] expandedTexts;
    private static short[] packedTextIds;
    private static byte[][] textFragments;
    private static int packedTextCount = 0;
    private static byte[][] texts;
    private static byte currentPack;
    /**
     * Index 0 holds the pack number last loaded, index 1 its first text id, and index 2 its text
     * count.
     */
    private static short[] loadedPackInfo = new short[3];
    /**
     * Five wrapped line tables; wrapCacheNext is the round-robin index of the next slot to evict.
     */
    private static short[][] wrapCache = new short[5][];
    private static byte wrapCacheNext;
    private static int lineSpacing;
    private static boolean textsLoaded;
    /**
     * Once set after a failed save, nothing in this code clears it, so all later loads and saves
     * are skipped.
     */
    private static boolean storageDisabled = false;
    private static byte saveError = 0;
    private static byte musicVolume = 70;
    private static byte soundVolume = 70;
    private static boolean soundOff = false;
    private static boolean soundBusy = false;
    /**
     * The twelve player slots are parallel across players, playerStreams, playerTypes,
     * playerSounds and playerStates.
     */
    private static Player[] players = new Player[12];
    private static InputStream[] playerStreams = new InputStream[12];
    private static int[] playerTypes = new int[12];
    private static int[] playerSounds = new int[12];
    private static int[] playerStates = new int[12];
    private static byte musicSlot = -1;
    /**
     * Indexed by the sound id's type bits, so only types 0 and 1 have a mime type.
     */
    private static String[] mimeTypes = {"audio/midi", "audio/x-wav"};
    private static int currentSound = -1;
    /**
     * Bit 2 makes closePlayer stop and deallocate a player before closing it.
     */
    private static int soundFlags = 1;
    public static int screenWidth = 360;
    public static int screenHeight = 640;
    private static PACMANCE midlet;

    // Characters 254 are line breaks and 255 marks a fragment reference.
    private static void drawText(Graphics graphics, byte[] text, int x, int y, int start, int end, int anchor) {
        // An empty array returns here, since start 0 is not below length 0.
        if (start >= text.length) {
            return;
        }
        if (end >= text.length) {
            return;
        }
        // The anchor bits follow the MIDP Graphics constants: 0x40 BASELINE, 0x20 BOTTOM, 2
        // VCENTER, 1 HCENTER and 8 RIGHT. Anything else leaves x and y as the top-left corner.
        if ((anchor & 0x40) != 0) {
            y -= fontBaseline;
        } else if ((anchor & 0x20) != 0) {
            y -= fontHeight;
        } else if ((anchor & 2) != 0) {
            y -= fontHeight >> 1;
        }
        if ((anchor & 1) != 0) {
            x -= rangeWidth(text, start, end) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= rangeWidth(text, start, end);
        }
        // drawGlyph takes a baseline y and lifts each glyph by its own offset above it.
        int baseY = y + fontBaseline;
        // The clip is saved because drawGlyph narrows it to each glyph cell; it is restored after
        // the loop.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (; start <= end; start++) {
            int ch;
            // A 255 byte draws nothing and does not advance. Texts from getText already have their
            // references expanded.
            if ((ch = text[start] & 0xff) != 255) {
                if (ch != 254) {
                    drawGlyph(graphics, ch, x, baseY);
                    // The advance must match rangeWidth, or centered and right-anchored text would
                    // drift from its measured width.
                    x += (ch & 0xff) == 254 ? (int) spaceWidth : glyphWidths[ch & 0xff] + letterSpacing;
                } else {
                    // A line break here only advances by spaceWidth. Multi-line layout comes from
                    // drawWrappedLines calling this once per line.
                    x += spaceWidth;
                }
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Composite glyphs are drawn part by part before the base glyph.
    private static void drawGlyph(Graphics graphics, int glyph, int x, int y) {
        byte next;
        // Each pass draws one component recursively at its offset, then moves on to the
        // continuation glyph with the pair's y shift and advance. The loop ends at a glyph with no
        // parts, which is drawn below. Example: if partOffsetsX[p+1] is -3, the component sits 3
        // px right of x and x stays put.
        for (; glyphParts[glyph] != -1; glyph = next) {
            int part = glyphParts[glyph];
            int partX;
            byte advance;
            if (partOffsetsX[part + 1] < 0) {
                partX = -partOffsetsX[part + 1];
                advance = 0;
            } else {
                partX = partOffsetsX[part];
                advance = partOffsetsX[part + 1];
            }
            drawGlyph(graphics, partGlyphs[part], x + partX, y + partOffsetsY[part]);
            part++;
            next = partGlyphs[part];
            y += partOffsetsY[part];
            x += advance;
        }
        // top is the baseline less the glyph's rise above it.
        int top = y - glyphOffsetsY[glyph];
        byte width = glyphWidths[glyph];
        byte height = glyphHeights[glyph];
        int srcX = glyphSourceX[glyph] & 0xff;
        int srcY = glyphSourceY[glyph] & 0xff;
        // Glyphs fully off screen or of zero size are skipped.
        if (x <= screenWidth && top <= screenHeight && x + width >= 0 && top + height >= 0 && width != 0 && height != 0) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int drawX = x;
            int drawY = top;
            int hidden = 0;
            // These steps intersect the glyph box with the current clip. hidden is set when they
            // do not overlap at all.
            if (x <= clipX && clipX < x + width) {
                drawX = clipX;
            } else if (clipX >= x + width) {
                hidden = 1;
            }
            if (top <= clipY && clipY < top + height) {
                drawY = clipY;
            } else if (clipY >= top + height) {
                hidden = 1;
            }
            if (clipX + clipWidth < x || clipY + clipHeight < top) {
                hidden = 1;
            }
            int drawWidth;
            if (x + width <= clipWidth + clipX) {
                drawWidth = x + width - drawX;
            } else {
                drawWidth = clipX + clipWidth - drawX;
            }
            int drawHeight;
            if (top + height <= clipHeight + clipY) {
                drawHeight = top + height - drawY;
            } else {
                drawHeight = clipY + clipHeight - drawY;
            }
            // The intersection is computed first, but a hidden glyph returns before any clip
            // change.
            if (hidden != 0) {
                return;
            }
            // The clip limits the font sheet to this glyph's cell. The sheet is offset by srcX and
            // srcY so the cell lands at x and top. Example: srcX 40 and x 10 put the sheet at -30,
            // and its column 40 shows at 10.
            graphics.setClip(drawX, drawY, drawWidth, drawHeight);
            fontImage.paint(graphics, x - srcX, top - srcY, 20);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * text must be non-null. An empty array gives end -1, so the result is -letterSpacing.
     */
    public static int textWidth(byte[] text) {
        return rangeWidth(text, 0, text.length - 1);
    }

    // Width of the widest line between start and end.
    private static int rangeWidth(byte[] text, int start, int end) {
        // Each glyph adds its width plus letterSpacing, and a 254 byte closes a line. One
        // letterSpacing comes off the end because the last glyph has no gap after it. Example:
        // widths 5 and 6 with spacing 1 give 6 + 7 = 13, returned as 12.
        int widest = 0;
        int width = 0;
        if (text != null) {
            for (; start <= end; start++) {
                int ch;
                if ((ch = text[start] & 0xff) != 255) {
                    if (ch != 254) {
                        width += (text[start] & 0xff) == 254 ? (int) spaceWidth : glyphWidths[text[start] & 0xff] + letterSpacing;
                    } else {
                        if (width > widest) {
                            widest = width;
                        }
                        width = 0;
                    }
                }
            }
        }
        if (width > widest) {
            widest = width;
        }
        return widest - letterSpacing;
    }

    /**
     * Linear search over the packed entries; -1 means the id was never moved to the packed list.
     */
    private static int findPackedText(int textId) {
        for (int index = 0; index < packedTextCount; index++) {
            if (packedTextIds[index] == textId) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Reads a signed 16-bit length, then the bytes. If the length cannot be read, null is
     * returned.
     */
    private static byte[] readBytes(DataInputStream stream) {
        byte[] data = null;
        try {
            data = new byte[stream.readShort()];
            stream.read(data);
        } catch (Exception e) {}
        return data;
    }

    /**
     * Reads a modified-UTF-8 string and returns null on any failure.
     */
    private static String readString(DataInputStream stream) {
        String s = null;
        try {
            s = stream.readUTF();
        } catch (Exception e) {}
        return s;
    }

    private static short[] getWrappedLines(int textId, int width) {
        // With allocate true a slot is always returned, evicting a table if all five are taken.
        int slot = findWrapSlot(textId, true);
        if (wrapCache[slot] == null || wrapCache[slot][1] != width || wrapCache[slot][2] != letterSpacing || wrapCache[slot][3] != fontVersion) {
            wrapCache[slot] = wrapText(getText(textId), width);
            // wrapText writes -1 into the id field, so the id is set here after the rebuild.
            wrapCache[slot][0] = (short) textId;
        }
        return wrapCache[slot];
    }

    // Result: header of 4 values, then pairs of (line end index, line width).
    private static short[] wrapText(byte[] text, int width) {
        int[] lines;
        (lines = new int[(text.length << 1) + 4])[0] = -1;
        lines[1] = width;
        lines[2] = letterSpacing;
        lines[3] = fontVersion;
        int count = 4;
        int lineStart = 0;
        int lineWidth = 0;
        int breakAt = 0;
        int breakWidth = 0;
        for (short pos = 0; pos < text.length; pos++) {
            // An explicit break ends the line at the 254 byte itself with the width gathered so
            // far. It also resets the break point so later lines cannot break back into this one.
            if ((text[pos] & 0xff) == 254) {
                lines[count] = pos;
                count++;
                lines[count] = lineWidth;
                count++;
                lineStart = pos + 1;
                lineWidth = 0;
                breakAt = pos;
                breakWidth = 0;
            } else {
                // A zero byte is remembered as the latest break opportunity, along with the width
                // before it.
                if (text[pos] == 0) {
                    breakAt = pos;
                    breakWidth = lineWidth;
                }
                // The line overflows only past width + letterSpacing, because the last glyph's
                // trailing gap does not count.
                if ((lineWidth += (text[pos] & 0xff) == 254 ? (int) spaceWidth : glyphWidths[text[pos] & 0xff] + letterSpacing) > width + letterSpacing) {
                    // With no usable break point on this line, it breaks hard before the current
                    // glyph. Example: width 20, spacing 1, glyphs 5 wide and no zero bytes: at pos
                    // 3 the sum is 24 > 21, so the line ends at 2 with width 17 and the next
                    // starts at 3 with width 5.
                    if (breakAt == 0 || count > 4 && breakAt == lines[count - 2]) {
                        breakAt = pos - 1;
                        breakWidth = rangeWidth(text, lineStart, pos - 1);
                    }
                    // The break byte ends this line. The next line starts after it and its width
                    // is re-measured through pos.
                    lines[count] = breakAt;
                    count++;
                    lines[count] = breakWidth;
                    count++;
                    lineStart = breakAt + 1;
                    lineWidth = rangeWidth(text, lineStart, pos);
                }
            }
        }
        // Text after the last break becomes a final line. Empty text yields the header alone,
        // meaning zero lines.
        if (text.length > 0 && lineStart != text.length) {
            lines[count] = text.length - 1;
            count++;
            lines[count] = lineWidth;
            count++;
        }
        // The narrowing to short means positions and widths must fit in 16 bits.
        short[] result = new short[count];
        for (int n = 0; n < count; n++) {
            result[n] = (short) lines[n];
        }
        return result;
    }

    /**
     * A table already holding textId wins even if an empty slot comes first. Otherwise the first
     * empty slot is used when allocating, and failing that the slot at wrapCacheNext is evicted.
     * Without allocate, a missing id gives -1.
     */
    private static int findWrapSlot(int textId, boolean allocate) {
        int free = -1;
        for (int slot = 0; slot < 5; slot++) {
            if (wrapCache[slot] == null) {
                if (allocate && free < 0) {
                    free = slot;
                }
            } else if (wrapCache[slot][0] == textId) {
                return slot;
            }
        }
        if (free >= 0) {
            return free;
        }
        if (allocate) {
            // The index is captured before freeWrapSlot advances the round-robin pointer.
            byte evicted = wrapCacheNext;
            freeWrapSlot(wrapCacheNext);
            return evicted;
        }
        return -1;
    }

    /**
     * Out-of-range indices, including -1, are ignored, so a findWrapSlot miss can be passed
     * straight in.
     */
    private static void freeWrapSlot(int slot) {
        if (slot >= 0 && slot < 5 && wrapCache[slot] != null) {
            // The pointer advances only when its own slot is freed, so full-cache evictions cycle
            // through slots 0 to 4 in order.
            if (wrapCacheNext == slot) {
                wrapCacheNext = (byte) ((wrapCacheNext + 1) % 5);
            }
            wrapCache[slot] = null;
        }
    }

    private static void loadTextPack() {
        // Loading is skipped when currentPack is already the loaded pack.
        if (loadedPackInfo[0] == currentPack) {
            return;
        }
        try {
            DataInputStream stream;
            (stream = openResource(new StringBuffer().append("PACK").append(currentPack).toString())).skip(0L);
            // The first unsigned short is the length of a block that is skipped.
            stream.skip(stream.readUnsignedShort());
            short count = 0;
            short first = 0;
            try {
                first = stream.readShort();
                count = stream.readShort();
            } catch (Exception e) {}
            // If the two shorts cannot be read, count stays 0 and no texts load, but the pack is
            // still recorded as loaded.
            loadedPackInfo[1] = first;
            loadedPackInfo[2] = count;
            for (int n = 0; n < count; n++) {
                int id = first + n;
                texts[id] = readBytes(stream);
                int packed = 0;
                for (int pos = 0; pos < texts[id].length; pos++) {
                    if ((texts[id][pos] & 0xff) == 255) {
                        packed = 1;
                        break;
                    }
                }
                // Texts containing a 255 reference move to the packed list and their texts slot is
                // nulled, which sends getText down the expansion path.
                if (packed != 0) {
                    int index = -1;
                    // An id already in the packed list is replaced in place, so each id appears
                    // once.
                    for (int other = 0; other < packedTextCount; other++) {
                        if (packedTextIds[other] == id) {
                            index = other;
                        }
                    }
                    if (index == -1) {
                        packedTexts[packedTextCount] = texts[id];
                        packedTextIds[packedTextCount++] = (short) id;
                    } else {
                        packedTexts[index] = texts[id];
                        packedTextIds[index] = (short) id;
                    }
                    texts[id] = null;
                }
            }
            stream.close();
            System.gc();
            // This is set only after every read succeeds. A failure jumps to the catch first, so
            // the next call retries.
            loadedPackInfo[0] = (short) currentPack;
            if (!textsLoaded) {
                textsLoaded = true;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void drawTextId(Graphics graphics, int textId, int x, int y, int anchor) {
        byte[] text = getText(textId);
        int end = text.length - 1;
        int left = x;
        int flags = anchor;
        // The horizontal anchor is resolved here from the whole text's widest line and then
        // cleared. Adding 0x10 (TOP) leaves drawText to apply only the vertical adjustment.
        if ((anchor & 1) != 0) {
            left = x - (rangeWidth(text, 0, end) >> 1);
            flags = anchor & ~1;
        } else if ((anchor & 8) != 0) {
            left = x - rangeWidth(text, 0, end);
            flags = anchor & ~8;
        }
        drawText(graphics, text, left, y, 0, end, flags | 0x10);
    }

    private static boolean drawWrappedText(Graphics graphics, int textId, int x, int y, int width, int height, int firstLine, int anchor) {
        // The wrap table comes from the cache keyed by textId and width, and drawing begins at
        // firstLine.
        return drawWrappedLines(graphics, getText(textId), getWrappedLines(textId, width), x, y, width, height, firstLine, anchor);
    }

    // Returns false when the box is full before the last line.
    private static boolean drawWrappedLines(Graphics graphics, byte[] text, short[] lines, int x, int y, int width, int height, int line, int anchor) {
        // Each line takes two entries after the four-value header.
        int lineCount = (lines.length - 4) / 2;
        if (line >= lineCount) {
            return true;
        }
        int lineX = x;
        int lineHeight = fontHeight + lineSpacing;
        int start = 0;
        // VCENTER centers the block when it fits. Example: height 100, line height 20 and 3 lines
        // give a spare of 20, so y moves down by 20. Otherwise y moves by half of height mod
        // lineHeight.
        if ((anchor & 2) != 0) {
            int spare;
            if ((spare = (height - lineCount * lineHeight) / 2) > 0) {
                y += spare;
            } else {
                y += height % lineHeight / 2;
            }
        }
        // BOTTOM pushes the block down by the unused height. Otherwise the starting line is
        // recomputed and clamped to 0.
        if ((anchor & 0x20) != 0) {
            int spare;
            if ((spare = height - lineCount * lineHeight) > 0) {
                y += spare;
            } else if ((line = lineCount - height % lineHeight) < 0) {
                line = 0;
            }
        }
        int centered = 0;
        int rightAligned = 0;
        if ((anchor & 1) != 0) {
            lineX = x + (width >> 1);
            centered = 1;
        } else if ((anchor & 8) != 0) {
            lineX = x + width;
            rightAligned = 1;
        }
        // bottom is the last y at which a whole line still fits inside the box.
        int bottom = height + (y - lineHeight);
        if (line != 0) {
            // The first drawn line starts one past the end index of the line before it.
            start = lines[2 * (line - 1) + 4] + 1;
        }
        for (; line < lineCount; line++) {
            int shift = 0;
            int entry = (line << 1) + 4;
            if (centered != 0) {
                // The stored line width gives the shift: half of it when centered, all of it when
                // right-aligned.
                shift = lines[entry + 1] / 2;
            }
            if (rightAligned != 0) {
                shift = lines[entry + 1];
            }
            // Anchor 20 sets none of the bits drawText adjusts for, so the shift applied here is
            // final.
            drawText(graphics, text, lineX - shift, y, start, lines[entry], 20);
            // Drawing stops once y passes bottom while lines remain. The caller can resume with a
            // later first line.
            if ((y += lineHeight) > bottom && line < lineCount - 1) {
                return false;
            }
            start = lines[entry] + 1;
        }
        return true;
    }

    // Packed texts have their fragment references expanded once and cached.
    private static byte[] getText(int textId) {
        // A null entry means loadTextPack moved the text to the packed list.
        if (texts[textId] == null) {
            int index = findPackedText(textId);
            if (expandedTexts[index] == null) {
                byte[] packed;
                // The first pass finds the expanded length. Each two-byte reference is replaced by
                // its fragment's length, and a fragment is loaded the first time it is met.
                // Example: 10 bytes with one reference to a 7-byte fragment give 10 - 2 + 7 = 15.
                int length = (packed = packedTexts[index]).length;
                for (int pos = 0; pos < packed.length; pos++) {
                    if ((packed[pos] & 0xff) == 255) {
                        length -= 2;
                        pos++;
                        byte fragment = packed[pos];
                        if (textFragments[fragment] == null) {
                            textFragments[fragment] = loadFragment(fragment);
                        }
                        length += textFragments[fragment].length;
                    }
                }
                int out = 0;
                byte[] expanded = new byte[length];
                // The second pass copies plain bytes and splices fragment contents in place of
                // each reference.
                for (int pos = 0; pos < packed.length; pos++) {
                    if ((packed[pos] & 0xff) == 255) {
                        pos++;
                        for (int n = 0; n < textFragments[packed[pos]].length; n++) {
                            expanded[out++] = textFragments[packed[pos]][n];
                        }
                    } else {
                        expanded[out++] = packed[pos];
                    }
                }
                expandedTexts[index] = expanded;
                // Any cached wrap table for this id is dropped so it is rebuilt from the expanded
                // bytes.
                freeWrapSlot(findWrapSlot(packedTextIds[index], false));
            }
            return expandedTexts[index];
        }
        return texts[textId];
    }

    /**
     * Each character becomes its index in fontChars, and '\n' becomes -2, which reads as 254, the
     * line break. The whole result is null if any character is missing from the font. Example:
     * with 'A' at index 3, "A\nA" encodes as 3, -2, 3.
     */
    public static byte[] encodeText(String s) {
        int length = s.length();
        char[] chars = s.toCharArray();
        byte[] encoded = new byte[length];
        for (int n = 0; n < length; n++) {
            char c;
            if ((c = chars[n]) != '\n') {
                int index;
                for (index = 0; index < fontChars.length; index++) {
                    if (c == fontChars[index]) {
                        encoded[n] = (byte) index;
                        break;
                    }
                }
                if (index == fontChars.length) {
                    return null;
                }
            } else {
                encoded[n] = -2;
            }
        }
        return encoded;
    }

    private static int lineCount(int textId, int width) {
        // The line count is the number of pairs after the four-value header.
        return (getWrappedLines(textId, width).length - 4) / 2;
    }

    /**
     * Reverses encodeText. Every byte other than 254 indexes fontChars, so it must lie below
     * fontChars.length.
     */
    private static String getTextString(int textId) {
        byte[] text;
        if ((text = getText(textId)) == null) {
            return "";
        }
        int length = text.length;
        StringBuffer buffer = new StringBuffer();
        for (int n = 0; n < length; n++) {
            int ch;
            if ((ch = text[n] & 0xff) == 254) {
                buffer.append('\n');
            } else {
                buffer.append(fontChars[ch]);
            }
        }
        return buffer.toString();
    }

    private static int getLineSpacing() {
        return lineSpacing;
    }

    /**
     * An existing store is opened without creating it. A name not in the list is created, and a
     * null list or failed open falls back to creating it.
     */
    private static RecordStore openStore(String name) {
        RecordStore store = null;
        String[] names = null;
        try {
            names = RecordStore.listRecordStores();
        } catch (Exception e) {}
        if (names != null) {
            try {
                int n;
                for (n = 0; n < names.length; n++) {
                    if (names[n].compareTo(name) == 0) {
                        store = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }
                if (n == names.length) {
                    store = RecordStore.openRecordStore(name, true);
                }
            } catch (Exception e) {}
        }
        if (store == null) {
            try {
                store = RecordStore.openRecordStore(name, true);
            } catch (Exception e) {}
        }
        try {
            // A next record id of 1 means no record was ever added. One empty record is added so
            // that record 1 exists for getRecord and setRecord.
            if (store.getNextRecordID() == 1) {
                // a new store gets its single save record
                try {
                    for (int n = 0; n <= 0; n++) {
                        store.addRecord(new byte[0], 0, 0);
                    }
                } catch (Exception e) {}
            }
        } catch (Exception e) {}
        return store;
    }

    private static ByteArrayInputStream loadSaveData() {
        ByteArrayInputStream stream = null;
        if (storageDisabled) {
            return null;
        }
        RecordStore store = openStore("PacmanCEJ2ME");
        try {
            byte[] record;
            // In MIDP, getRecord returns null for a record with no data, so a fresh store yields a
            // null stream.
            if ((record = store.getRecord(1)) != null) {
                stream = new ByteArrayInputStream(record);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        return stream;
    }

    private static boolean saveData(ByteArrayOutputStream stream) {
        if (storageDisabled) {
            return false;
        }
        boolean saved = false;
        try {
            byte[] data = stream.toByteArray();
            RecordStore store;
            (store = openStore("PacmanCEJ2ME")).setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            saved = true;
        } catch (Exception e) {}
        // A failure disables storage for the rest of the run and sets saveError to 1; a success
        // clears saveError.
        storageDisabled |= !saved;
        saveError = saved ? (byte) 0 : (byte) 1;
        return saved;
    }

    /**
     * Releasing a slot clears its sound and type markers, closes its player, resets its state and
     * forgets it as the music slot.
     */
    private static void releaseSlot(int slot) {
        playerSounds[slot] = -1;
        playerTypes[slot] = -1;
        closePlayer(slot);
        playerStates[slot] = 0;
        if (slot == musicSlot) {
            musicSlot = -1;
        }
    }

    private static void closePlayer(int slot) {
        try {
            if (players[slot] != null) {
                if ((soundFlags & 2) == 2) {
                    // 400 is Player.STARTED, so only a running player is stopped before it is
                    // deallocated.
                    if (players[slot].getState() == 400) {
                        players[slot].stop();
                    }
                    players[slot].deallocate();
                    players[slot].close();
                    players[slot] = null;
                    playerStreams[slot] = null;
                    return;
                }
                players[slot].close();
                players[slot] = null;
                playerStreams[slot] = null;
            }
            return;
        } catch (Throwable e) {
            return;
        }
    }

    private static void startPlayer(int slot) {
        try {
            VolumeControl control;
            if ((control = (VolumeControl) ((Controllable) players[slot]).getControl("VolumeControl")) != null) {
                // Type 0 takes musicVolume and every other type takes soundVolume, on the 0-100
                // VolumeControl scale.
                if (playerTypes[slot] == 0) {
                    control.setLevel(musicVolume);
                } else {
                    control.setLevel(soundVolume);
                }
            }
            players[slot].start();
            return;
        } catch (Throwable e) {
            return;
        }
    }

    // Sound id: low 9 bits select the resource, bits 13-14 the media type.
    private static void createPlayer(int slot) {
        try {
            // Example: id 0x2005 opens resource "a5", and its type (0x2005 >> 13) & 3 = 1 selects
            // "audio/x-wav".
            playerStreams[slot] = openResource(new StringBuffer().append("a").append(playerSounds[slot] & 0x1ff).toString());
            playerTypes[slot] = playerSounds[slot] >> 13 & 3;
            players[slot] = Manager.createPlayer(playerStreams[slot], mimeTypes[playerTypes[slot]]);
            // Prefetching acquires the player's resources now, so a later start has less to do.
            players[slot].prefetch();
            return;
        } catch (Throwable e) {
            // -1 in playerSounds is how preparePlayer learns that creation failed.
            playerSounds[slot] = -1;
            return;
        }
    }

    private static void stopPlayer(int slot) {
        try {
            players[slot].stop();
        } catch (Throwable e) {}
        // The state is reset even if stop throws, and currentSound is cleared only when it names
        // this slot's sound.
        playerStates[slot] = 0;
        if (currentSound == playerSounds[slot]) {
            currentSound = -1;
        }
    }

    // Returns the player slot for the sound, or -1 if none is available.
    private static int preparePlayer(int soundId) {
        // soundBusy stays true while the pool is being changed and is cleared on every return
        // path.
        soundBusy = true;
        refreshSounds();
        if (soundOff) {
            soundBusy = false;
            return -1;
        }
        // Type bits 2 and 3 have no entry in mimeTypes; such ids return slot 0 without touching
        // the pool.
        if ((soundId >> 13 & 3) >= 2) {
            soundBusy = false;
            return 0;
        }
        int free = -1;
        int idle = -1;
        int slot;
        // The scan remembers the first empty slot and the last slot that is neither playing nor
        // holding music. An idle slot already holding this sound ends the scan and is reused as it
        // is.
        for (slot = 0; slot < 12; slot++) {
            if (players[slot] == null) {
                if (free < 0) {
                    free = slot;
                }
            } else if (players[slot].getState() != 400 && slot != musicSlot) {
                idle = slot;
                if (playerSounds[slot] == soundId) {
                    break;
                }
            }
        }
        if (slot < 12) {
            soundBusy = false;
            return slot;
        }
        int target;
        // An empty slot is preferred. Otherwise the last idle slot found is released and reused.
        if (free >= 0) {
            target = free;
        } else {
            target = idle;
            releaseSlot(idle);
        }
        playerSounds[target] = soundId;
        createPlayer(target);
        // createPlayer marks a failure by setting the slot's sound to -1, so no slot is returned.
        if (playerSounds[target] < 0) {
            target = -1;
        }
        soundBusy = false;
        return target;
    }
}
