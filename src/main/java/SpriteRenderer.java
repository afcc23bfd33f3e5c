/*
 * Static drawing helpers for game effects and counters, working on a Graphics and mostly a
 * frame-based Sprite. Circular effects share one fixed-point scheme: a radius shifted left by 7
 * times a trigTable entry, shifted right by 14, gives radius*entry/128, and the entry 191 steps
 * round the 256-step table supplies the other axis. drawSpiral reads the offsets table that
 * randomizeParams refills, drawClock keeps its blink state in static fields across calls, and
 * random values come from AppConfig.random.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteRenderer {
	/**
	 * Draws the spiral lines around a centre point; a higher fade gives a
	 * darker colour.
	 */
	static final void drawSpiral(final Graphics g, int centerX, int centerY, int size, int scale, int angle, int fade) {
		// Fade is held to 2–17, giving grey 255 at 2 down to 15 at 17 in steps of 16.
		if(fade < 2)
		{
			fade = 2;
		}
		int level = fade > 17 ? 17 : fade;
		g.setColor((255 - ((level - 2) << 4)), (255 - ((level - 2) << 4)), (255 - (
				(level - 2) << 4)));
		int radius = size * scale;
		int extra = radius / 4;
		int inner = radius << 7;
		int outer = radius + extra << 7;
		int lineCount = 9;
		int step = 0;
		// Each pass draws two segments mirrored through the centre, then shrinks the radius by the
		// row's divisor and turns the angle back by the row's step; the nine passes read rows 0–8.
		while (step < lineCount) {
			
			// trigTable[angle] is not masked, so angle must arrive within 0–255.
			g.drawLine(centerX + ((outer * trigTable[(angle + 191) & 255]) >> 14), centerY
					+ ((outer * (int) trigTable[angle]) >> 14), centerX + ((inner * (int) trigTable[(angle
					+ 191) & 255]) >> 14),
					centerY + ((inner * (int) trigTable[angle]) >> 14));
			g.drawLine(centerX - ((outer * (int) trigTable[(angle + 191) & 255]) >> 14),
					centerY - ((outer * (int) trigTable[angle]) >> 14), centerX
							- ((inner * (int) trigTable[(angle + 191) & 255]) >> 14),
					centerY - ((inner * (int) trigTable[angle]) >> 14));
			radius = (size * scale) / offsets[step][1];
			int width = (size * scale) / (level * offsets[step][1]);
			inner = radius << 7;
			outer = radius + width << 7;
			// Wraps by adding 255, e.g. angle 2 with step 4 becomes 253.
			angle = (angle - offsets[step][0]) < 0 ? angle + 255
					- offsets[step][0] : angle - offsets[step][0];

			step++;
		}
	}

	/**
	 * Draws a number digit by digit from right to left. The layout selects
	 * the arrangement: 0 and 1 draw a labelled horizontal or vertical counter, 2
	 * and 3 plain digits, 4 digits centred on the given x.
	 */
	static void drawNumber(final Graphics g, int x, int y, int n, int digits,
			final Sprite images, int layout, boolean highScore) {
		int cell;
		// Layout 0 ignores x and starts at the screen's right edge for a high score, else far
		// enough right that the three label cells end at 0: digits 3 and cell 8 put the digits at
		// 40, 32, 24 and the labels at 16, 8, 0.
		if (layout == 0) {
			cell = images.getWidth() + 1;
			int drawX;
			if(highScore){
				drawX = AppConfig.screenWidth - cell;
			}
			else{
				drawX = cell * (digits + 2);
			}
			for (int i = 0; i < digits; i++) {
				// Only the lowest "digits" places are drawn; higher digits are dropped and
				// missing ones show as zero.
				int digit = n % 10;
				n /= 10;
				images.setPosition(drawX, y);
				drawX -= cell;
				images.setFrame(digit);
				images.paint(g);
			}
			if(highScore){
				images.setPosition(drawX, y);
				drawX -= cell;
				images.setFrame(13);
				images.paint(g);
				images.setPosition(drawX, y);
				drawX -= cell;
				images.setFrame(12);
				images.paint(g);
			}
			else{
				images.setPosition(drawX, y);
				drawX -= cell;
				images.setFrame(11);
				images.paint(g);
				images.setPosition(drawX, y);
				drawX -= cell;
				images.setFrame(10);
				images.paint(g);
				images.setPosition(drawX, y);
				drawX -= cell;
				images.setFrame(1);
				images.paint(g);
			}
		} else if (layout == 1) {
			cell = images.getHeight() + 1;
			int drawY;
			if(highScore){
				drawY = AppConfig.screenHeight - 10 - cell;
			}
			else{
				drawY = 10 + (cell * (digits + 2));
			}
			for (int i = 0; i < digits; i++) {
				int digit = n % 10;
				n /= 10;
				images.setPosition(x, drawY);
				drawY -= cell;
				images.setFrame(digit);
				images.paint(g);
			}
			// Leaves an extra 9-pixel gap between the digits and the labels above them.
			drawY -= 9;
			if(highScore){
				images.setPosition(x, drawY);
				drawY -= cell;
				images.setFrame(13);
				images.paint(g);
				images.setPosition(x, drawY);
				drawY -= cell;
				images.setFrame(12);
				images.paint(g);
			}
			else{
				images.setPosition(x, drawY);
				drawY -= cell;
				images.setFrame(11);
				images.paint(g);
				images.setPosition(x, drawY);
				drawY -= cell;
				images.setFrame(10);
				images.paint(g);
				images.setPosition(x, drawY);
				drawY -= cell;
				images.setFrame(1);
				images.paint(g);
			}
		} 
		else if (layout == 2) {
			cell = images.getWidth() + 1;
			for (int k = 0; k < digits; k++) {
				int digit = n % 10;
				n /= 10;
				images.setPosition(x, y);
				x -= cell;
				images.setFrame(digit);
				images.paint(g);
			}
		} else if (layout == 3) {
			cell = images.getHeight() + 1;
			for (int k = 0; k < digits; k++) {
				int digit = n % 10;
				n /= 10;
				images.setPosition(x, y);
				y -= cell;
				images.setFrame(digit);
				images.paint(g);
			}
		}
		else if (layout == 4) {
			cell = images.getWidth();
			// Shifts right by half the total width so the run centres on x, e.g. 3 digits 7 wide
			// start at x + 11.
			int drawX = x + ((digits * cell)/2 + 1);
			cell = cell + 1;
			for (int k = 0; k < digits; k++) {
				int digit = n % 10;
				n /= 10;
				images.setPosition(drawX, y);
				drawX -= cell;
				images.setFrame(digit);
				images.paint(g);
			}
		}
	}
	/** Angle lookup table with 256 entries, scaled so that products are shifted by 14. */
	static byte[] trigTable;
	/** Draws the time as m:ss centred on the screen; blinks when a full minute is reached. */
	static void drawClock(final Graphics g, int y, int seconds, final Sprite images){
		int blinkFrame = 0;
		int cell = images.getWidth() + 1;
		int minutes = seconds / 60;
		int secs = seconds % 60;
		// Centres a width of four 4/5-cell steps plus one cell; with cell 10 on a 176-wide screen
		// x is (176 - 42) / 2 = 67.
		int x = (AppConfig.screenWidth - ((((cell * 4) / 5) * 4) + cell)) / 2;
		images.getHeight();
		// While seconds are 0, blinkOn toggles on each of the first 8 draws, and a draw that
		// starts with it set uses digit frames 12 higher; any other second resets the count.
		if (secs == 0) {
			if(blinkOn){
				blinkFrame = 12;
			}
			blinkOn = blinkCount++ < 8 ? !blinkOn : false;
		}
		else{
			blinkOn = false;
			blinkCount = 0;
		}
		// Minutes use a single frame, so only 0–9 minutes map to a digit.
		images.setFrame(minutes + blinkFrame);
		images.setPosition(x, y);
		images.paint(g);
		x += (cell * 4) / 5;
		images.setFrame(10);
		images.setPosition(x, y);
		images.paint(g);
		x += (cell * 4) / 5;
		images.setFrame((secs / 10) + blinkFrame);
		images.setPosition(x, y);
		images.paint(g);
		x += cell;
		images.setFrame((secs % 10) + blinkFrame);
		images.setPosition(x, y);
		images.paint(g);
		x += (cell * 4) / 5;
		images.setFrame(11);
		images.setPosition(x, y);
		images.paint(g);
	}
	/** Draws a horizontal band of the sprite; a step of 6 shows it whole. */
	static void drawSlidingSprite(final Graphics g, int x, int y, int step,
			final Sprite sprite) {
		int spriteHeight = sprite.getHeight();
		int spriteWidth = sprite.getWidth();

		// The band is centred on the sprite's middle; height 24 with step 3 gives top 6 and band
		// height 12.
		int bandTop = (spriteHeight / 2 - (spriteHeight * step) / 12);
		int bandHeight = (spriteHeight * step) / 6;

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clip_w = g.getClipWidth();
		int clip_h = g.getClipHeight();
		g.setClip(x, y + bandTop, spriteWidth, bandHeight);
		if (bandHeight != 0) {
			sprite.setPosition(x, y);
			sprite.paint(g);
		}
		// The saved clip is set back, so later drawing is not held to the band.
		g.setClip(clipX, clipY, clip_w, clip_h);
	}
	/**
	 * Blink state of drawClock, kept between calls.
	 */
	static byte blinkCount;
	static boolean blinkOn;
	static void drawScore(final Graphics g, int x, int y,
			int step, int score, final Sprite digitSprite) {
		
		if (step == 0) {
			return;
		}
		// Scores above 999 show four digits, others three with leading zeros, e.g. 5 as 005.
		int n = (score > 999) ? 4 : 3;
		int spriteHeight = digitSprite.getHeight();
		int spriteWidth = digitSprite.getWidth();
		int bandTop = (spriteHeight / 2 - (spriteHeight * step) / 12);
		int bandHeight = (spriteHeight * step) / 6;
		// Unlike drawSlidingSprite, the clip is afterwards set to the full layout area rather than
		// restored.
		g.setClip(x, y + bandTop, spriteWidth << 2, bandHeight);
		// x moves to the units column three widths right, and each digit is drawn one width
		// further left.
		x += spriteWidth * 3;
		for (int k = 0; k < n; k++) {
			digitSprite.setFrame(score % 10);
			digitSprite.setPosition(x, y);
			digitSprite.paint(g);
			x -= spriteWidth;
			score /= 10;
		}
		g.setClip(0, 0, AppConfig.layoutWidth, AppConfig.layoutHeight);
	}

	static void drawSparkles(final Graphics g, int centerX, int centerY, int radius,
			int count, final Sprite sprite) {
		sprite.setFrame(1);
		for (int k = 0; k < count; k++) {
			// Angle 0–254 and distance radius to radius+4, shifted left by 7 for the fixed-point
			// product.
			int angle = 0
					+ ((AppConfig.random.nextInt() & 0x7fffffff) % 255);
			int distance = ((0
					+ ((AppConfig.random.nextInt() & 0x7fffffff) % 5) + radius)) << 7;
			int dx = trigTable[(angle + 191) & 255];
			int dy = trigTable[angle & 255];

			dx *= distance;
			dx = dx >> 14;
			dy *= distance;
			dy = dy >> 14;
			sprite.setPosition(centerX + dx, centerY + dy);
			sprite.paint(g);
		}
	}

	/**
	 * Per spiral step: column 0 is the angle step, column 1 the radius divisor.
	 */
	private static int[][] offsets = { { 1, 1 }, { 4, 2 }, { 6, 2 }, { 20, 4 },
			{ 20, 4 }, { 20, 4 }, { 6, 6 }, { 6, 6 }, { 6, 6 }, { 6, 6 } };

	static void randomizeParams() {
		offsets[0][0] = 1;
		offsets[1][0] = 4;
		offsets[2][0] = 6;
		// Rows 3–5 get steps of 18–21, 17–21 and 16–21; rows 6–9 get 4 up to 7, 9, 11 and 13.
		offsets[3][0] = (((AppConfig.random.nextInt() & 0x7fffffff) % 4) + 18);
		offsets[4][0] = (((AppConfig.random.nextInt() & 0x7fffffff) % 5) + 17);
		offsets[5][0] = (((AppConfig.random.nextInt() & 0x7fffffff) % 6) + 16);
		offsets[6][0] = (((AppConfig.random.nextInt() & 0x7fffffff) % 4) + 4);
		offsets[7][0] = (((AppConfig.random.nextInt() & 0x7fffffff) % 6) + 4);
		offsets[8][0] = (((AppConfig.random.nextInt() & 0x7fffffff) % 8) + 4);
		offsets[9][0] = (((AppConfig.random.nextInt() & 0x7fffffff) % 10) + 4);
	}

	/**
	 * Scales source to wnew by hnew by nearest sample into texture, then lowers every alpha that is
	 * not zero by fade*fadeScale, stopping at 0.
	 */
	final static void buildTexture(int texture[], int wnew, int hnew,
			final int source[], final int sourceWidth, final int sourceHeight, int fade,
			int fadeScale) {

		int size = texture.length;
		if (size > 0)
			texture[0] = 0;
		// clears the whole buffer by doubling the zeroed part
		int used = 1;
		while (used < size) {
			final int count = ((size - used) < used) ? (size - used) : used;
			System.arraycopy(texture, 0, texture, used, count);
			used += used;
		}
		for (int y = 0; y < hnew; y++) {
			for (int x = 0; x < wnew; x++) {
				// Nearest sample: a 4-wide source scaled to 8 maps x 5 to column 5*4/8 = 2;
				// texture must hold wnew*hnew entries.
				texture[y * wnew + x] = source[sourceWidth
						* (y * sourceHeight / hnew) + x * sourceWidth / wnew];
			}
		}
		final int pixelCount = wnew * hnew;

		// lowers the alpha of every visible pixel
		for (int i = 0; i < pixelCount; i++) {
			int alpha = texture[i] >>> 24;
			// Fully transparent pixels stay so; alpha 200 with fade 3 and scale 20 becomes 140.
			if (alpha != 0)
				alpha -= fade * fadeScale;
			if (alpha < 0) {
				alpha = 0;
			}
			texture[i] = (alpha << 24) | (texture[i] & 0xffffff);
		}
	}

	/**
	 * Each row holds two angles reset to 0, then x and y radii whose signs set the direction;
	 * entries 4 and 5, the angle increments read by drawMotionSprites, are left as they are.
	 */
	static void initMotion(byte[][] motion) {
		motion[0][0] = 0; // ANGLE
		motion[0][1] = 0; // ANGLE
		motion[0][2] = (byte) (13 + (((AppConfig.random.nextInt()
				& 0x7fffffff) % 6)));
		motion[0][3] = (byte) (3 + (((AppConfig.random.nextInt()
				& 0x7fffffff) % 2)));

		motion[1][0] = 0; // ANGLE
		motion[1][1] = 0; // ANGLE
		motion[1][2] = (byte) (7 + (((AppConfig.random.nextInt()
				& 0x7fffffff) % 6)));
		motion[1][3] = (byte) (10 + (((AppConfig.random.nextInt()
				& 0x7fffffff) % 6)));

		motion[2][0] = 0; // ANGLE
		motion[2][1] = 0; // ANGLE
		motion[2][2] = (byte) (7 + (((AppConfig.random.nextInt()
				& 0x7fffffff) % 6)));
		motion[2][3] = (byte) (-(10 + (((AppConfig.random.nextInt()
				& 0x7fffffff) % 6))));

		motion[3][0] = 0; // ANGLE
		motion[3][1] = 0; // ANGLE
		motion[3][2] = (byte) (-(13 + (((AppConfig.random.nextInt()
				& 0x7fffffff) % 6))));
		// a random value is drawn here but the radius is fixed
		AppConfig.random.nextInt();
		motion[3][3] = -2;

		motion[4][0] = 0; // ANGLE
		motion[4][1] = 0; // ANGLE
		motion[4][2] = (byte) (-(7 + (((AppConfig.random.nextInt()
				& 0x7fffffff) % 6))));
		motion[4][3] = (byte) (10 + (((AppConfig.random.nextInt()
				& 0x7fffffff) % 6)));

		motion[5][0] = 0; // ANGLE
		motion[5][1] = 0; // ANGLE
		motion[5][2] = (byte) (-(7 + (((AppConfig.random.nextInt()
				& 0x7fffffff) % 6))));
		motion[5][3] = (byte) (-(10 + (((AppConfig.random.nextInt()
				& 0x7fffffff) % 6))));
	}

	static void drawMotionSprites(final Graphics g, int centerX,
			int centerY, byte[][] motion, final Sprite sprites) {
		sprites.setFrame(0);
		for (int idx = 0; idx < 6; idx++) {
			int angleX = (int) motion[idx][0] & 255;
			int angleY = (int) motion[idx][1] & 255;
			// Example: x radius 13 with entry 127 gives (1664*127)>>14 = 12 pixels from the
			// centre.
			sprites.setPosition(centerX + (((motion[idx][2] << 7) * 
					(int) trigTable[angleX]) >> 14),
					centerY + (((motion[idx][3] << 7) 
							* (int) trigTable[angleY]) >> 14));
			sprites.paint(g);
			// Angles are bytes, so they wrap round by overflow and are masked to 0–255 for lookup.
			motion[idx][0] += motion[idx][4];
			motion[idx][1] += motion[idx][5];
		}
	}

	static void drawEntities(final Graphics g, int[][] entities,
			final Sprite sprites, int scrollX) {
		sprites.setFrame(1);
		for (int k = 0; k < 4; k++) {
			// Only the first four rows are drawn; a value of 127 in column 2 hides an entity.
			if (entities[k][2] != 127) {
				sprites.setPosition(entities[k][0] - scrollX, entities[k][1]);
				sprites.paint(g);
			}
		}
	}

}
