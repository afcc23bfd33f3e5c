/*
 * Writes the game's data files into src/main/resources; run from the project root with
 * "java tools/MakeResources.java". It writes the archives fn0-fn1 (character set and two bitmap
 * fonts), imgs0-imgs21 (image entries 0-99), sintable0, scen0 (six stages), maps0-maps1,
 * turns0-turns1, ways0-ways1 and dots0 (one maze for both halves), the text pack PACK0, the
 * language list I, c.p, the sounds a0 (MIDI) and a1 (WAV), img_presented_by.png and adc.raw
 * (online settings). Every block file starts with one little-endian size per entry. Images are
 * blank placeholders except the fonts, the digit sheet, the dot, the power pellet, the maze tiles,
 * the player's and the ghosts' flat colours, the black menu and dialog backgrounds and the
 * trophy cells and icons. The output is the same on every run.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class MakeResources {

	static final File OUT = new File("src/main/resources");

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		OUT.mkdirs();
		writeFonts();
		writeImages();
		writeMaze();
		writeTexts();
		byte[] sin = new byte[256];
		for (int i = 0; i < 256; i++) {
			sin[i] = (byte) Math.round(127 * Math.sin(2 * Math.PI * i / 256));
		}
		archive("sintable", new int[]{0, 1}, new byte[][]{sin});
		// Music and effects volume, one unused byte, pause delay 0 (keeps the code's default).
		write("c.p", new byte[]{70, 70, 0, 0, 0});
		ByteArrayOutputStream lang = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(lang);
		d.writeByte(1);
		d.writeByte(0);
		d.writeByte(0);
		d.writeUTF("English");
		write("I", lang.toByteArray());
		write("a0", silentMidi());
		write("a1", silentWav());
		write("img_presented_by.png", png(16, 16, new int[]{0}, new byte[256]));
		write("adc.raw", settings("http://localhost:8765/", "maze"));
	}

	// ---------------------------------------------------------------- files and archives

	static void write(String name, byte[] data) throws IOException {
		Files.write(new File(OUT, name).toPath(), data);
	}

	/** Block b of an archive is name+b and holds entries table[b] to table[b+1]-1. */
	static void archive(String name, int[] table, byte[][] entries) throws IOException {
		for (int b = 0; b + 1 < table.length; b++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int e = table[b]; e < table[b + 1]; e++) {
				int n = entries[e].length;
				out.write(new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
			}
			for (int e = table[b]; e < table[b + 1]; e++) {
				out.write(entries[e]);
			}
			write(name + b, out.toByteArray());
		}
	}

	// ---------------------------------------------------------------- images

	/** An 8-bit paletted PNG; PLTE sits at offset 33, where the image entries swap palettes. */
	static byte[] png(int w, int h, int[] argb, byte[] pixels) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		ByteArrayOutputStream hdr = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(hdr);
		d.writeInt(w);
		d.writeInt(h);
		d.write(new byte[]{8, 3, 0, 0, 0});
		out.write(chunk("IHDR", hdr.toByteArray()));
		out.write(plte(argb));
		byte[] alpha = new byte[argb.length];
		for (int i = 0; i < argb.length; i++) {
			alpha[i] = (byte) (argb[i] >>> 24);
		}
		out.write(chunk("tRNS", alpha));
		byte[] raw = new byte[(w + 1) * h];
		for (int y = 0; y < h; y++) {
			System.arraycopy(pixels, y * w, raw, y * (w + 1) + 1, w);
		}
		Deflater z = new Deflater(9);
		z.setInput(raw);
		z.finish();
		byte[] buf = new byte[raw.length + 1024];
		int n = z.deflate(buf);
		out.write(chunk("IDAT", java.util.Arrays.copyOf(buf, n)));
		out.write(chunk("IEND", new byte[0]));
		return out.toByteArray();
	}

	static byte[] plte(int[] argb) throws IOException {
		byte[] rgb = new byte[argb.length * 3];
		for (int i = 0; i < argb.length; i++) {
			rgb[3 * i] = (byte) (argb[i] >> 16);
			rgb[3 * i + 1] = (byte) (argb[i] >> 8);
			rgb[3 * i + 2] = (byte) argb[i];
		}
		return chunk("PLTE", rgb);
	}

	static byte[] chunk(String type, byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		d.writeInt((int) crc.getValue());
		return out.toByteArray();
	}

	/**
	 * Image entry type 0x00: frame count, u32 LE PNG length, u16 LE palette chunk length, the PNG,
	 * then one replacement palette chunk for each further frame.
	 */
	static byte[] entry(byte[] png, byte[]... extraPalettes) {
		int step = extraPalettes.length == 0 ? 0 : extraPalettes[0].length;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1 + extraPalettes.length);
		int n = png.length;
		out.writeBytes(new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
		out.writeBytes(new byte[]{(byte) step, (byte) (step >> 8)});
		out.writeBytes(png);
		for (byte[] p : extraPalettes) {
			out.writeBytes(p);
		}
		return out.toByteArray();
	}

	/** A one-frame image of a single colour; colour 0 is fully transparent. */
	static byte[] flat(int w, int h, int argb) throws IOException {
		return entry(png(w, h, new int[]{argb}, new byte[w * h]));
	}

	static void writeImages() throws IOException {
		byte[][] e = new byte[100][];
		for (int i = 0; i < 100; i++) {
			e[i] = flat(16, 16, 0);
		}
		// Sizes follow the sprite cutting: the tile size is width(15) / 8 = 16.
		e[0] = flat(48, 32, 0);                 // 3 x 2 frames
		e[1] = flat(32, 16, 0);                 // 2 x 1
		e[2] = digits();                        // 14 frames of 10 x 14
		e[3] = flat(144, 32, 0);                // 12 x 2
		e[4] = flat(16, 80, 0);                 // 1 x 5, tinted into 8 x 5
		for (int i : new int[]{7, 8, 9, 10, 11, 12}) {
			e[i] = flat(120, 40, 0);            // intro and time-up banners
		}
		e[13] = flat(48, 16, 0);                // 3 x 1
		e[14] = flat(64, 32, 0);                // 2 x 1
		// 8 x 8 frames of 16 x 16: the ghosts' frames 0-39 (rows 0-4) red, the player's frames
		// 40-63 (rows 5-7, also the lives icon) yellow.
		byte[] sprites = new byte[128 * 128];
		fill(sprites, 128, 0, 80, 128, 48, 1);
		e[15] = entry(png(128, 128, new int[]{0xFFFF0000, 0xFFFFFF00}, sprites));
		e[16] = flat(128, 48, 0);               // 8 x 3
		e[17] = flat(128, 64, 0);               // 8 x 4 trail frames
		e[18] = flat(4, 4, 0xFFFFFFFF);         // dot, also the loading bar tile
		e[19] = flat(10, 10, 0xFFFFFFFF);       // power pellet
		for (int i = 20; i <= 22; i++) {
			e[i] = flat(64, 16, 0);             // 4 frames of 16 x 16
		}
		for (int i = 34; i <= 43; i++) {
			e[i] = flat(120, 40, 0);            // last-ten-seconds banners
		}
		for (int i = 44; i <= 59; i++) {
			e[i] = flat(12, 12, 0);             // panel pieces
		}
		e[60] = flat(20, 20, 0);
		e[61] = flat(20, 20, 0);
		for (int i = 62; i <= 65; i++) {
			e[i] = flat(12, 12, 0);
		}
		e[66] = flat(256, 24, 0);
		e[67] = flat(256, 24, 0);
		e[68] = flat(512, 24, 0);
		e[69] = flat(64, 64, 0);
		// Images 70 and 71 are painted centred as the whole background of the menus and
		// dialogs, some with no fill first: opaque black, the size of the screen.
		e[70] = flat(360, 640, 0xFF000000);
		e[71] = flat(360, 640, 0xFF000000);
		e[73] = trophyCells();                  // 3 x 1 trophy cells of 64 x 64
		e[74] = trophyIcons();                  // 4 x 3 trophy icons of 48 x 48
		e[75] = flat(32, 32, 0);                // 2 x 2 arrows
		e[76] = flat(32, 32, 0);                // 2 x 2 arrows
		// Maze tiles, 22 x 22 and 12 to a row: tile 0 is a path, tile 1 a wall.
		byte[] tiles = new byte[264 * 22];
		for (int y = 0; y < 22; y++) {
			for (int x = 0; x < 264; x++) {
				tiles[y * 264 + x] = (byte) (x < 22 ? 1 : x < 44 ? 2 : 0);
			}
		}
		e[99] = entry(png(264, 22, new int[]{0, 0xFF000000, 0xFF2121DE}, tiles));
		archive("imgs", new int[]{0, 1, 15, 16, 17, 21, 26, 32, 34, 44, 52, 63, 66, 69, 70, 71, 72, 73, 74, 75, 78,
				99, 100}, e);
	}

	/** Sets the w x h rectangle at (x, y) of a w0-wide index image to colour c. */
	static void fill(byte[] px, int w0, int x, int y, int w, int h, int c) {
		for (int j = y; j < y + h; j++) {
			java.util.Arrays.fill(px, j * w0 + x, j * w0 + x + w, (byte) c);
		}
	}

	/** Colour index 1 where a drawn sheet is more than half opaque, 0 elsewhere. */
	static byte[] mask(BufferedImage sheet) {
		int w = sheet.getWidth();
		byte[] px = new byte[w * sheet.getHeight()];
		for (int p = 0; p < px.length; p++) {
			px[p] = (byte) ((sheet.getRGB(p % w, p / w) >>> 24) > 127 ? 1 : 0);
		}
		return px;
	}

	/**
	 * Image 2, the digit sheet of drawNumber: 14 frames of 10 x 14, drawn as the fonts are, white.
	 * Frames 0-9 are the digits; drawNumber sets frames 1, 10 and 11 before the score and 12 and 13
	 * before the best score, so 10-13 are the letters of "1UP" and "HI".
	 */
	static byte[] digits() throws IOException {
		int w = 10;
		int h = 14;
		String glyphs = "0123456789UPHI";
		BufferedImage sheet = new BufferedImage(w * 14, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = sheet.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setColor(java.awt.Color.WHITE);
		// The largest bold size whose glyphs all fit a frame less one pixel across and two down.
		Font f = null;
		java.awt.Rectangle[] box = new java.awt.Rectangle[14];
		for (int size = 20; f == null; size--) {
			f = new Font(Font.SANS_SERIF, Font.BOLD, size);
			for (int i = 0; i < 14; i++) {
				box[i] = f.createGlyphVector(g.getFontRenderContext(), glyphs.substring(i, i + 1))
						.getPixelBounds(null, 0, 0);
				if (box[i].width > w - 1 || box[i].height > h - 2) {
					f = null;
					break;
				}
			}
		}
		g.setFont(f);
		for (int i = 0; i < 14; i++) {
			g.setClip(i * w, 0, w, h);
			g.drawString(glyphs.substring(i, i + 1), i * w + (w - box[i].width) / 2 - box[i].x,
					(h - box[i].height) / 2 - box[i].y);
		}
		return entry(png(w * 14, h, new int[]{0, 0xFFFFFFFF}, mask(sheet)));
	}

	/**
	 * Image 73, the trophy grid's cells (64 x 64): frame 0 outlines the selected cell in yellow,
	 * frame 1 every other cell in grey, and frame 2, under a trophy not yet earned, is a dark grey
	 * square where the icon would sit.
	 */
	static byte[] trophyCells() throws IOException {
		byte[] px = new byte[192 * 64];
		fill(px, 192, 0, 0, 64, 64, 1);
		fill(px, 192, 3, 3, 58, 58, 0);
		fill(px, 192, 64, 0, 64, 64, 2);
		fill(px, 192, 65, 1, 62, 62, 0);
		fill(px, 192, 136, 8, 48, 48, 3);
		return entry(png(192, 64, new int[]{0, 0xFFFFFF00, 0xFF808080, 0xFF303030}, px));
	}

	/** Image 74, the earned trophies' icons: 4 x 3 frames of 48 x 48, each a gold disc. */
	static byte[] trophyIcons() throws IOException {
		byte[] px = new byte[192 * 144];
		for (int y = 0; y < 144; y++) {
			for (int x = 0; x < 192; x++) {
				int dx = 2 * (x % 48) - 47;
				int dy = 2 * (y % 48) - 47;
				px[y * 192 + x] = (byte) (dx * dx + dy * dy <= 40 * 40 ? 1 : 0);
			}
		}
		return entry(png(192, 144, new int[]{0, 0xFFFFC000}, px));
	}

	// ---------------------------------------------------------------- character set and fonts

	static void writeFonts() throws IOException {
		// Glyph index i is the character 0x20 + i, so index 0 is the space.
		ByteArrayOutputStream cs = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(cs);
		d.writeShort(95);
		for (int c = 0x20; c < 0x7F; c++) {
			d.writeShort(c);
		}
		byte[][] fn = new byte[5][];
		fn[0] = cs.toByteArray();
		byte[][] font0 = font(new Font(Font.SANS_SERIF, Font.BOLD, 14));
		byte[][] font1 = font(new Font(Font.SANS_SERIF, Font.BOLD, 18));
		fn[1] = font0[0];
		fn[2] = font0[1];
		fn[3] = font1[0];
		fn[4] = font1[1];
		archive("fn", new int[]{0, 4, 5}, fn);
	}

	/**
	 * Returns the plain (non-FAC) glyph table and a three-frame glyph sheet: frame 0 white, frame 1
	 * grey (menu items not selected), frame 2 yellow. Every glyph cell is the full line box, so a
	 * glyph's rise is the ascent. The line height adds 4 for the -4 line spacing the code uses.
	 */
	static byte[][] font(Font f) throws IOException {
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		FontMetrics fm = probe.createGraphics().getFontMetrics(f);
		int asc = fm.getAscent();
		int h = asc + fm.getDescent();
		// Glyphs 0 and 1 get the space width from the code, so '!' is centred in that width.
		int space = Math.max(fm.charWidth(' '), fm.charWidth('!'));
		int[][] cell = new int[95][];
		int x = 0;
		int y = 0;
		for (int i = 0; i < 95; i++) {
			int w = i < 2 ? space : fm.charWidth((char) (0x20 + i));
			if (x + w > 256) {
				x = 0;
				y += h;
			}
			cell[i] = new int[]{x, y, w};
			x += w;
		}
		int sheetH = y + h;
		BufferedImage sheet = new BufferedImage(256, sheetH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = sheet.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(f);
		g.setColor(java.awt.Color.WHITE);
		for (int i = 1; i < 95; i++) {
			char c = (char) (0x20 + i);
			g.setClip(cell[i][0], cell[i][1], cell[i][2], h);
			g.drawString(String.valueOf(c), cell[i][0] + (cell[i][2] - fm.charWidth(c)) / 2, cell[i][1] + asc);
		}
		byte[] px = mask(sheet);
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		t.write(new byte[]{(byte) (h + 4), (byte) asc, (byte) space, 0, 95});
		for (int i = 0; i < 95; i++) {
			t.write(new byte[]{(byte) i, (byte) cell[i][2], (byte) h, (byte) cell[i][0], (byte) cell[i][1], (byte) asc});
		}
		byte[] image = entry(png(256, sheetH, new int[]{0, 0xFFFFFFFF}, px),
				plte(new int[]{0, 0xFFA0A0A0}), plte(new int[]{0, 0xFFFFFF00}));
		return new byte[][]{t.toByteArray(), image};
	}

	// ---------------------------------------------------------------- maze

	/**
	 * The left half of the maze in tiles (15 x 15, column 14 is the centre column); the right half
	 * mirrors columns 0-13. Tile (r, c) is grid cell (2r, 2c) of the 57 x 29 grid, and the cell
	 * between two open tiles is open too. Row 7 holds the tunnel (from column 0) and the ghost home
	 * (columns 12-14), which is closed to the side and opens upward through the door at (6, 14).
	 */
	static final String[] HALF = {
			"###############",
			"#..............",
			"#.###.#####.###",
			"#..............",
			"#.###.#####.###",
			"#.....#####....",
			"#.###.#####.##.",
			"...............",
			"#.###.#####.###",
			"#.....#####....",
			"#.###.#####.###",
			"#..............",
			"#.###.#####.###",
			"#..............",
			"###############"};

	static boolean tile(int r, int c) {
		return HALF[r].charAt(c <= 14 ? c : 28 - c) == '.';
	}

	/** Open cells of the 57 x 29 grid. */
	static boolean[][] cells() {
		boolean[][] open = new boolean[29][57];
		for (int y = 0; y < 29; y++) {
			for (int x = 0; x < 57; x++) {
				if (y % 2 == 0 && x % 2 == 0) {
					open[y][x] = tile(y / 2, x / 2);
				} else if (y % 2 == 0) {
					open[y][x] = tile(y / 2, x / 2) && tile(y / 2, x / 2 + 1);
				} else if (x % 2 == 0) {
					open[y][x] = tile(y / 2, x / 2) && tile(y / 2 + 1, x / 2);
				}
			}
		}
		// The home is the block of rows 13-15 and columns 24-32, closed at its sides.
		for (int y = 13; y <= 15; y++) {
			for (int x = 24; x <= 32; x++) {
				open[y][x] = true;
			}
		}
		open[14][23] = false;
		open[14][33] = false;
		return open;
	}

	static void writeMaze() throws IOException {
		boolean[][] open = cells();
		// turns: exit bits (1 left, 2 down, 4 right, 8 up) on every open cell that is not a
		// straight corridor; ways: 0 open, 2 vertical corridor or tunnel mouth, 1 wall.
		byte[] turns = new byte[29 * 57];
		byte[] ways = new byte[29 * 57];
		for (int y = 0; y < 29; y++) {
			for (int x = 0; x < 57; x++) {
				int i = y * 57 + x;
				if (!open[y][x]) {
					ways[i] = 1;
					continue;
				}
				boolean l = x == 0 || open[y][x - 1];
				boolean r = x == 56 || open[y][x + 1];
				boolean u = y > 0 && open[y - 1][x];
				boolean dn = y < 28 && open[y + 1][x];
				int bits = (l ? 1 : 0) | (dn ? 2 : 0) | (r ? 4 : 0) | (u ? 8 : 0);
				// The code never flags cells in rows 12-16, columns 24-33, and rebuilds the home.
				boolean fixed = y >= 12 && y <= 16 && x >= 24 && x <= 33;
				if (bits == 5) {
					ways[i] = (byte) (x == 0 || x == 56 ? 2 : 0);
				} else if (bits == 10) {
					ways[i] = 2;
				} else if (!fixed) {
					turns[i] = (byte) bits;
				}
			}
		}
		byte[][] t = new byte[26][];
		byte[][] w = new byte[26][];
		byte[][] m = new byte[26][];
		for (int k = 0; k < 13; k++) {
			t[k] = half(turns, 0, 29);
			t[13 + k] = half(turns, 29, 28);
			w[k] = half(ways, 0, 29);
			w[13 + k] = half(ways, 29, 28);
			m[k] = tiles(0, 15);
			m[13 + k] = tiles(15, 14);
		}
		archive("turns", new int[]{0, 13, 26}, t);
		archive("ways", new int[]{0, 13, 26}, w);
		archive("maps", new int[]{0, 13, 26}, m);

		// Dots on the open tile centres of the left half, read as mirrored for the right half, so
		// none sits in the centre column; none in the home, the tunnel mouth or the bonus cell.
		ByteArrayOutputStream dots = new ByteArrayOutputStream();
		int[][] power = {{2, 2}, {2, 26}};
		int count = 0;
		for (int y = 0; y < 29; y += 2) {
			for (int x = 2; x < 28; x += 2) {
				if (open[y][x] && !(y >= 12 && y <= 16 && x >= 24) && !(x == 22 && y == 14)
						&& !(x == 2 && (y == 2 || y == 26))) {
					dots.write(x);
					dots.write(y);
					count++;
				}
			}
		}
		ByteArrayOutputStream layout = new ByteArrayOutputStream();
		layout.write(power.length);
		for (int[] p : power) {
			layout.write(p[0]);
			layout.write(p[1]);
		}
		layout.write(count);
		layout.write(count >> 8);
		layout.writeBytes(dots.toByteArray());
		byte[][] d = new byte[106][];
		java.util.Arrays.fill(d, layout.toByteArray());
		archive("dots", new int[]{0, 106}, d);

		// Each stage: a count of 2, then two records for the left loop and two for the right, each
		// packing map index, dots index + 1 and two unused bytes.
		byte[][] s = new byte[6][];
		for (int k = 0; k < 6; k++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(out);
			o.write(new byte[]{2, 0, 0, 0});
			for (int loop = 0; loop < 2; loop++) {
				o.writeInt(0 << 24 | 1 << 16);
				o.writeInt(1 << 24 | 2 << 16);
			}
			s[k] = out.toByteArray();
		}
		archive("scen", new int[]{0, 6}, s);
	}

	static byte[] half(byte[] grid, int x0, int width) {
		byte[] out = new byte[29 * width];
		for (int y = 0; y < 29; y++) {
			System.arraycopy(grid, y * 57 + x0, out, y * width, width);
		}
		return out;
	}

	/** Map tiles for tile columns c0 to c0+width-1 of the whole maze, 15 rows. */
	static byte[] tiles(int c0, int width) {
		byte[] out = new byte[15 * width];
		for (int r = 0; r < 15; r++) {
			for (int c = 0; c < width; c++) {
				out[r * width + c] = (byte) (tile(r, c0 + c) ? 0 : 1);
			}
		}
		return out;
	}

	// ---------------------------------------------------------------- texts

	static void writeTexts() throws IOException {
		String[] t = new String[169];
		java.util.Arrays.fill(t, "-");
		t[0] = "Paused. Press any key to go on.";
		t[5] = "Keys";
		t[6] = "Press Select to go on.";
		t[7] = "Up";
		t[8] = "Down";
		t[9] = "Left";
		t[10] = "Right";
		t[11] = "Select";
		t[14] = "Yes";
		t[15] = "No";
		t[20] = " ";
		t[24] = "Off";
		t[25] = "Sound settings";
		t[26] = "Sound";
		t[27] = "On";
		t[28] = "Vibrate";
		t[30] = "Continue";
		t[31] = "Play";
		t[32] = "Trophies";
		t[34] = "Online scores";
		t[35] = "Options";
		t[36] = "Help";
		t[38] = "Exit";
		for (int i = 0; i < 6; i++) {
			t[40 + i] = "Mode " + (i + 1);
		}
		t[48] = "Paused";
		t[50] = "Resume";
		t[51] = "Restart";
		t[52] = "Main menu";
		t[53] = "How to play";
		t[54] = "Trophies";
		t[55] = "Controls";
		t[56] = "Scoring";
		t[57] = "Modes";
		t[58] = "About";
		t[61] = "Controls: swipe";
		t[62] = "Controls: tap";
		t[64] = "Reset records";
		t[65] = "Exit the game?";
		t[66] = "OK";
		t[67] = "Back";
		t[70] = "Best scores";
		t[71] = "Player name";
		t[72] = "Mode 1";
		t[73] = "Mode 1 today";
		t[79] = "Mode 1 ranking";
		t[80] = "Mode 1 today";
		for (int i = 2; i <= 6; i++) {
			t[72 + i] = "Mode " + i;
			t[79 + i] = "Mode " + i + " ranking";
		}
		t[86] = "Current name:";
		t[87] = "Enter your name:";
		t[88] = "Connect to the score server? Network charges may apply.";
		t[89] = "Could not reach the score server. Please try again later.";
		t[92] = "Quit to the main menu?";
		t[97] = "Score over 200,000 points.";
		t[98] = "Score over 400,000 points.";
		for (int i = 0; i < 6; i++) {
			t[99 + i] = "Play Mode " + (i + 1) + " until the time runs out.";
		}
		t[105] = "Score 3200 points for one ghost.";
		t[106] = "Make a quick turn.";
		t[107] = "Refresh one side of the maze 10 times.";
		t[108] = "Fill a bonus stack.";
		t[109] = "Trophies";
		t[110] = "My ranking";
		t[112] = "Top 50";
		t[114] = "Online scores are not available.";
		t[115] = "Your scores were sent.";
		t[117] = "Connecting, please wait...";
		t[118] = "Reset all best scores and trophies?";
		t[119] = "Restart the game?";
		t[127] = "Press any key";
		t[130] = "Choose a player name for the online rankings.";
		t[131] = "Steer through the maze, eat the dots and keep away from the ghosts. "
				+ "After a power pellet you can eat the ghosts for a short time.\n"
				+ "Clear one side of the maze and a bonus appears on the other side. "
				+ "Eat it to refill the cleared side.\n"
				+ "The game ends when the time runs out or you lose your last life.";
		// The key legend and the version are fragments that the game builds (loadFragment).
		t[132] = ref(0) + "\n" + ref(1) + "\n" + ref(2) + "\n" + ref(3) + "\n" + ref(4) + "\n" + ref(5) + "\n"
				+ ref(6) + " - " + ref(11) + "\n" + ref(7) + " - " + ref(16) + "\nOn a touch screen, swipe or tap to steer.";
		t[133] = "Dots, power pellets, ghosts and bonus items all score points. "
				+ "Dots are worth more the more of them you eat, and each ghost eaten in a row is worth "
				+ "more than the last.";
		t[134] = "Each mode has its own time limit and its own best score. "
				+ "Modes marked 5 min last five minutes, the others ten.";
		t[136] = "Trophies are earned for high scores, for playing each mode until the time runs out "
				+ "and for other feats. They stay earned until you reset the records.";
		t[137] = "Maze, a maze chase game.\n" + ref(19) + ": " + ref(18);
		t[138] = "Player name";
		t[139] = "5 min";
		t[140] = "10 min";
		t[145] = "Sound on or off";
		t[153] = "Back";
		t[154] = "Version";
		t[155] = "Select";
		t[156] = "Resume";
		t[157] = "Restart";
		t[158] = "Quit game";
		t[159] = "Exit";
		t[166] = "Visit website";
		t[167] = "Open the website?";
		t[168] = "Sound: turns the sound on or off.\nControls: chooses swipe or tap steering.\n"
				+ "Reset records: clears the best scores and trophies.";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(t.length);
		for (String s : t) {
			d.writeShort(s.length());
			for (char c : s.toCharArray()) {
				d.writeByte(c == '\n' ? 254 : c == REF ? 255 : c - 0x20);
			}
		}
		write("PACK0", out.toByteArray());
	}

	static final char REF = '\u00ff';

	/** Byte 255 and a fragment number: getText splices in that fragment. */
	static String ref(int fragment) {
		return "" + REF + (char) (0x20 + fragment);
	}

	// ---------------------------------------------------------------- sounds and settings

	/** One second of silence: format 0, 480 ticks a beat at 120 beats a minute. */
	static byte[] silentMidi() {
		return new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 1, (byte) 0xE0,
				'M', 'T', 'r', 'k', 0, 0, 0, 12,
				0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20,
				(byte) 0x87, 0x40, (byte) 0xFF, 0x2F, 0};
	}

	/** One second of silence, 8000 Hz, 8-bit mono PCM. */
	static byte[] silentWav() {
		int n = 8000;
		byte[] w = new byte[44 + n];
		int[] hdr = {0x46464952, 36 + n, 0x45564157, 0x20746D66, 16, 0x00010001, 8000, 8000, 0x00080001,
				0x61746164, n};
		for (int i = 0; i < hdr.length; i++) {
			for (int b = 0; b < 4; b++) {
				w[4 * i + b] = (byte) (hdr[i] >> (8 * b));
			}
		}
		java.util.Arrays.fill(w, 44, w.length, (byte) 0x80);
		return w;
	}

	/**
	 * The envelope RemoteSync.load reads: seed 0 (nothing masked), multiplier, modulus, length,
	 * the records 0 = server URL and 1 = app id, and the CRC-32 of the records.
	 */
	static byte[] settings(String url, String appId) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream b = new DataOutputStream(body);
		String[] values = {url, appId};
		for (int id = 0; id < 2; id++) {
			ByteArrayOutputStream v = new ByteArrayOutputStream();
			new DataOutputStream(v).writeUTF(values[id]);
			b.writeShort(id);
			b.writeShort(v.size());
			b.write(v.toByteArray());
		}
		CRC32 crc = new CRC32();
		crc.update(body.toByteArray());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(0);
		d.writeInt(125);
		d.writeInt(2796203);
		d.writeInt(body.size());
		d.write(body.toByteArray());
		d.writeInt((int) crc.getValue());
		return out.toByteArray();
	}
}
