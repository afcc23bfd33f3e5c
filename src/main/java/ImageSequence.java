/*
 * Decodes a short frame sequence from a packed byte array and caches each frame as an Image on
 * demand. load picks a layout from bits 4–5 of the first byte: palette indices shared by all
 * frames with one palette per frame, or one encoded image whose block from byte 33 is swapped per
 * frame. setFrame builds, caches and selects a frame for paint; a single-frame sequence is built
 * at once and its buffers freed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageSequence {

	private void freeBuf() {
		palettes = null;
		frameRows = null;
		imageData = null;
		System.gc();
	}
	
	private int frameCount;
	/** Frame Data */
	protected Image[] frames;
	private byte[] imageData;
	private int[][] palettes;
	private int blockSize;
	private int palSize;
	private byte[][] frameRows;
	public int width;
	public int height;

	/**
	 * Stays -1 until the first successful setFrame, so paint must not run before it.
	 */
	private int currentFrame = -1;

	private byte type;
	private int frameSize;
	final void load(final byte[] src, int offset) {

		// The low four bits give 0–15 frames; bits 4–5 pick the layout, 0x20 for palette-indexed
		// and 0 for encoded image.
		frameCount = (byte) (src[0] & (byte) 0xf);
		type = (byte) (src[0] & (byte) 0x30);
		int currentSrc = 1;

		if (type == 0x20) {
			palSize = src[currentSrc++] & 0xff;
			// A count byte of 0 stands for 256 entries, since one byte holds at most 255.
			if (palSize == 0)
				palSize = 256;

			palettes = new int[frameCount][palSize];
			for (int idx = 0; idx < frameCount; idx++) {
				for (int y = 0; y < palSize; y++) {
					// Entries are little-endian 32-bit values; read as ARGB by createRGBImage, the
					// fourth byte is alpha.
					palettes[idx][y] = (src[currentSrc] & 0xff)
							| (src[currentSrc + 1] & 0xff) << 8
							| (src[currentSrc + 2] & 0xff) << 16
							| (src[currentSrc + 3] & 0xff) << 24;
					currentSrc += 4;
				}
			}

			width = (src[currentSrc] & 0xff)
					| (src[currentSrc + 1] & 0xff) << 8;
			currentSrc += 2;
			height = (src[currentSrc] & 0xff)
					| (src[currentSrc + 1] & 0xff) << 8;
			currentSrc += 2;

			int mapSize = width * height;
			imageData = new byte[mapSize];
			for (int y = 0; y < mapSize; y++) {
				imageData[y] = src[currentSrc];
				currentSrc++;
			}

		}
		frames = new Image[frameCount];
		if (type == 0) {
			// 1. Read image data length from four bytes of the header
			frameSize = (src[currentSrc++] & 0xff)
					| (src[currentSrc++] & 0xff) << 8
					| (src[currentSrc++] & 0xff) << 16
					| (src[currentSrc++] & 0xff) << 24;

			// 2. Read length of the per-frame row block from two bytes
			blockSize = (src[currentSrc++] & 0xff)
					| (src[currentSrc++] & 0xff) << 8;

			// 3. Allocate Image storage buffer = frameSize
			imageData = new byte[frameSize];
			// 4. Copy the image data that follows the 7-byte header at the given offset
			currentSrc = offset + 7;
			for (int y = 0; y < frameSize; y++) {
				imageData[y] = src[currentSrc];
				currentSrc++;
			}
			// Big-endian 16-bit values at bytes 18–19 and 22–23 of the encoded image give its
			// size.
			width = (imageData[18] & 0xff) << 8
					| (imageData[19] & 0xff);
			height = (imageData[22] & 0xff) << 8
					| (imageData[23] & 0xff);

			// 5. Check if multi-frame animation
			if (frameCount > 1) {
				// Row 0 keeps frame 0's own block from the image so setFrame(0) can put it back
				// after another frame was patched in; later frames' blocks follow the image data
				// in src.
				frameRows = new byte[frameCount][blockSize];
				for (int idx = 0; idx < blockSize; idx++) {
					frameRows[0][idx] = imageData[idx + 33];
				}
				for (int idx = 1; idx < frameCount; idx++) {
					for (int y = 0; y < blockSize; y++) {
						frameRows[idx][y] = src[currentSrc];
						currentSrc++;
					}
				}
			}
		}
	

		if (frameCount == 1) {
			setFrame(0);
			freeBuf();
		}
	}

	/**
	 * frameCount is fixed at 1, so the frame-block branch never runs; the copy takes src.length
	 * bytes starting at offset_src, so it needs offset_src to be 0.
	 */
	final void loadSingle(final byte[] src, int offset_src) {
		frameCount = 1;
		type = 0;
		frames = new Image[frameCount];

		frameSize = src.length;
		imageData = new byte[frameSize];
		for (int y = 0; y < frameSize; y++) {
			imageData[y] = src[offset_src];
			offset_src++;
		}
		width = (imageData[18] & 0xff) << 8
				| (imageData[19] & 0xff);
		height = (imageData[22] & 0xff) << 8
				| (imageData[23] & 0xff);
		if (frameCount > 1) {
			frameRows = new byte[frameCount][blockSize];
			for (int idx = 0; idx < blockSize; idx++) {
				frameRows[0][idx] = imageData[idx + 33];
			}
			for (int idx = 1; idx < frameCount; idx++) {
				for (int y = 0; y < blockSize; y++) {
					frameRows[idx][y] = src[offset_src];
					offset_src++;
				}
			}
		}

		if (frameCount == 1) {
			setFrame(0);
			freeBuf();
		}
	}

	/**
	 * Slots at or past frameCount are ignored without changing the selection; a cached slot is
	 * only reselected.
	 */
	final void setFrame(final int slotIdx) {

		if (slotIdx >= frameCount) {
			return;
		}
		
		if (frames[slotIdx] == null && slotIdx < frameCount) {

			if (type == 0x20) {
				if (frames[slotIdx] == null) {
					final int[] frameBuffer = new int[width * height];
					// Each pixel index picks a colour from this frame's palette, so frames share
					// pixels and differ only in colours.
					for (int idx = 0; idx < frameBuffer.length; idx++)
						frameBuffer[idx] = palettes[slotIdx][imageData[idx] & 0xff];
					frames[slotIdx] = Image.createRGBImage(frameBuffer, width,
							height, true);

					System.gc();
				}
			} else {
				// frames after the first only differ in the bytes at offset 33
				if (frameCount > 1) {
					// Writes this frame's block over bytes 33 onward of the one shared image
					// buffer before decoding it.
					for (int y = 0; y < blockSize; y++) {
						imageData[y + 33] = frameRows[slotIdx][y];
					
					}
						
				}

				frames[slotIdx] = Image.createImage(imageData, 0, frameSize);
			}
		}
		currentFrame = slotIdx;
	}

	final void paint(final Graphics g, final int x, final int y, final int anchor) {
		g.drawImage(frames[currentFrame], x, y, anchor);
	}

	/**
	 * Clears a cached slot; setFrame decodes it again from the buffers, which only multi-frame
	 * sequences keep.
	 */
	final void releaseFrame(final int idx) {
		frames[idx] = null;
	}
}
