/*
 * Draws a horizontally wrapping backdrop made of two tile strips over a full-screen fill in one
 * palette hue, with an animated band of shifting hues that sweeps across it. buildStrip packs
 * sheet tiles into frontStrip or backStrip through the shared pixelBuffer. setViewport stores the
 * view size and fills both palette rows, so palette must already hold two rows of at least 360
 * ints. prepareScroll picks a target, a signed step and a starting range. Each drawWheel call then
 * draws the band and the strips and moves the band one step toward the target. drawHighlights
 * paints the hue fill and the darker side bands that setMode enables.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ColorScroller {
   /**
    * Static, so it holds the Graphics passed to the most recent drawHighlights or drawWheel call
    * on any instance.
    */
   public static Graphics graphics;
   private int viewWidth = 0;
   private int viewHeight = 0;
   private int offsetX = 0;
   private int offsetY = 0;
   private int startBound = 0;
   private int endBound = 0;
   int centerX = 0;
   /**
    * Column index into both palette rows, kept in 0..359 by setHue and used as a degree of hue.
    */
   private int hue = 100;
   /**
    * Set by drawWheel when tickCount reaches tickThreshold, and cleared on the call where
    * rangeStart reaches targetPos.
    */
   boolean animating = false;
   /**
    * The position that rangeStart must reach exactly for a sweep to end.
    */
   private int targetPos = 0;
   /**
    * Signed step per drawWheel call: positive moves the band forward, negative moves it back.
    */
   private int speed = 0;
   /**
    * rangeStart and rangeEnd bound the band drawn by drawWheel; restStart and restEnd are copied
    * back into them when a sweep ends.
    */
   private int rangeStart = 0;
   private int rangeEnd = 0;
   private int restStart = 0;
   private int restEnd = 0;
   int tickCount = 0;
   /**
    * drawWheel starts or advances a sweep only while tickCount is at least this; resetTicks copies
    * it into tickCount.
    */
   private int tickThreshold = 1;
   /**
    * Counts the first ten steps of a sweep, during which only the leading edge moves, so the band
    * widens by ten steps before its trailing edge starts to follow.
    */
   private int settleCount = 0;
   private boolean active = false;
   private boolean leftActive = false;
   private boolean rightActive = false;
   private int leftEdge = 0;
   private int rightEdge = 464;
   /**
    * Row 0 holds dark colours (value 121) and row 1 bright colours (value 247), one per degree of
    * hue, filled by setViewport.
    */
   public int[][] palette;
   boolean altPalette = false;
   static Image frontStrip;
   static Image backStrip;
   /**
    * Shared scratch buffer that buildStrip fills and then wraps as an RGB image.
    */
   public static int[] pixelBuffer;

   /**
    * Packs the tiles named in data into one strip stored in pixelBuffer, with stripCols tiles per
    * row: 14 normally, 15 when front is set. Each tile is read from a sheet 12 tiles wide, so tile
    * 27 comes from column 3, row 2.
    */
   static void buildStrip(byte[] data, boolean front) {
      Image image = AppConfig.getFrameImage(99);
      int[] pixels = new int[AppConfig.sheetTileSize * AppConfig.sheetTileSize];
      int stripCols = 14;
      if (front) {
         stripCols++;
      }

      int stripWidth = stripCols * AppConfig.sheetTileSize;
      // Marks indices already copied, so each distinct tile number is read from the sheet once and
      // copied to every place it occurs.
      byte[] done = new byte[data.length];

      int idx;
      for(idx = 0; idx < data.length; ++idx) {
         if (done[idx] != 1) {
            byte tile;
            int srcY = (tile = data[idx]) / 12 * AppConfig.sheetTileSize;
            int srcX = tile % 12 * AppConfig.sheetTileSize;
            image.getRGB(pixels, 0, AppConfig.sheetTileSize, srcX, srcY, AppConfig.sheetTileSize, AppConfig.sheetTileSize);
            // Example with stripCols 14: index 20 lands in tile column 6 of tile row 1.
            int dstX = idx % stripCols * AppConfig.sheetTileSize;
            // dstY is a flat offset into pixelBuffer rather than a row number: the tile row times
            // sheetTileSize times stripWidth.
            int dstY = idx / stripCols * AppConfig.sheetTileSize * stripWidth;

            // dstX and dstY advance for every j, matched or not, so they always point at index j's
            // place in the strip.
            for(int j = idx; j < data.length; ++j) {
               if (done[j] == 0 && tile == data[j]) {
                  done[j] = 1;
                  int src = 0;
                  int dst = dstY + dstX;

                  int row;
                  int col;
                  for(row = 0; row < AppConfig.sheetTileSize; ++row) {
                     for(col = 0; col < AppConfig.sheetTileSize; ++col) {
                        pixelBuffer[dst++] = pixels[src++];
                     }

                     // Jumps to the same tile column on the next pixel row; with 16-pixel tiles
                     // and 14 columns this adds 224 - 16 = 208.
                     dst += stripWidth - AppConfig.sheetTileSize;
                  }
               }

               if ((dstX += AppConfig.sheetTileSize) >= stripWidth) {
                  dstX = 0;
                  dstY += AppConfig.sheetTileSize * stripWidth;
               }
            }
         }
      }

      // Clears the old image and runs the collector before building the new one, so both large
      // images are not held at once. The height is always 15 tile rows, so pixelBuffer must hold
      // at least stripWidth * sheetTileSize * 15 ints.
      if (front) {
         frontStrip = null;
         System.gc();
         frontStrip = Image.createRGBImage(pixelBuffer, stripWidth, AppConfig.sheetTileSize * 15, true);
      } else {
         backStrip = null;
         System.gc();
         backStrip = Image.createRGBImage(pixelBuffer, stripWidth, AppConfig.sheetTileSize * 15, true);
      }

   }

   /**
    * Mode 0 clears active; 1 enables the left band with its edge at offsetX; 2 enables the right
    * band with its edge at offsetY; 3 and 4 clear one band flag but leave active; any other value
    * changes nothing. When a sweep ends, active is recomputed from the two flags.
    */
   public final void setMode(int mode) {
      switch (mode) {
         case 0:
            this.active = false;
            break;
         case 1:
            this.active = true;
            this.leftActive = true;
            this.leftEdge = this.offsetX;
            break;
         case 2:
            this.active = true;
            this.rightActive = true;
            this.rightEdge = this.offsetY;
            break;
         case 3:
            this.leftActive = false;
            break;
         case 4:
            this.rightActive = false;
      }

   }

   /**
    * These offsets are read by setMode and prepareScroll, so they must be set before either is
    * called.
    */
   public final void setOffset(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
   }

   /**
    * Setting tickCount to the threshold lets the next drawWheel call start or advance a sweep.
    */
   public final void resetTicks() {
      this.tickCount = this.tickThreshold;
   }

   public final boolean isIdle() {
      return !this.animating;
   }

   /**
    * Integer HSV to RGB with hue in 0..359 and sat and val in 0..255, using 8 fractional bits.
    * Example: hue 90, sat 255, val 247 gives scaled 384, sector 1, frac 128, mixUp 127 and vUp
    * 123, so the result has red 123, green 247 and blue 0.
    */
   private static int hsvToRgb(int hue, int sat, int val) {
      int rgb = 0;
      if (sat == 0) {
         // Zero saturation gives a grey, with all three channels equal to val.
         rgb = (val << 16) + (val << 8) + val;
      } else {
         int scaled;
         int sector = (scaled = (hue << 8) / 60) >> 8 << 8;
         int frac = scaled - sector;
         int mixUp = (sat << 8) * frac >> 16;
         int mixDown = (sat << 8) * (256 - frac) >> 16;
         int vMin = val * (255 - sat) / 255;
         int vUp = val * (255 - mixUp) / 255;
         int vDown = val * (255 - mixDown) / 255;
         // A sector above 5 matches no case, so rgb stays 0.
         switch (sector >> 8) {
            case 0:
               rgb = (val << 16) + (vDown << 8) + vMin;
               break;
            case 1:
               rgb = (vUp << 16) + (val << 8) + vMin;
               break;
            case 2:
               rgb = (vMin << 16) + (val << 8) + vDown;
               break;
            case 3:
               rgb = (vMin << 16) + (vUp << 8) + val;
               break;
            case 4:
               rgb = (vDown << 16) + (vMin << 8) + val;
               break;
            case 5:
               rgb = (val << 16) + (vMin << 8) + vUp;
         }
      }

      return rgb;
   }

   /**
    * Also rebuilds both palette rows, so altPalette must be set before this call for it to take
    * effect.
    */
   public final void setViewport(int width, int height) {
      this.viewWidth = width;
      this.viewHeight = height;

      for(int angle = 0; angle < 360; ++angle) {
         if (this.altPalette) {
            // With altPalette, hues 181..239 become hue 180 with saturation falling 4 per degree
            // (175 at angle 200). Hues 240..299 become hue 300 with saturation rising from 0, so
            // angle 240 is grey.
            if (angle > 180 && angle < 240) {
               this.palette[0][angle] = hsvToRgb(180, 255 - (angle - 180 << 2), 121);
               this.palette[1][angle] = hsvToRgb(180, 255 - (angle - 180 << 2), 247);
            } else if (angle >= 240 && angle < 300) {
               this.palette[0][angle] = hsvToRgb(300, angle - 240 << 2, 121);
               this.palette[1][angle] = hsvToRgb(300, angle - 240 << 2, 247);
            } else {
               this.palette[0][angle] = hsvToRgb(angle, 255, 121);
               this.palette[1][angle] = hsvToRgb(angle, 255, 247);
            }
         } else {
            this.palette[0][angle] = hsvToRgb(angle, 255, 121);
            this.palette[1][angle] = hsvToRgb(angle, 255, 247);
         }
      }

   }

   /**
    * Example with step 16, offsetY 40, offsetX 40 and pos 300: startBound = -(16 - 8) - 120 = -128
    * and endBound = 16 - 260 % 16 + 300 = 312. Moving forward, the band runs up from offsetX
    * toward 312. Moving back, it runs down from offsetY toward -128.
    */
   public final void prepareScroll(boolean forward, int step, int pos) {
      this.startBound = -(step - this.offsetY % step) - 120;
      this.endBound = step - (pos - this.offsetX) % step + pos;
      if (forward) {
         // Raises leftEdge to at least startBound before a forward sweep.
         this.leftEdge = this.leftEdge < this.startBound ? this.startBound : this.leftEdge;
         this.targetPos = this.endBound;
         this.speed = step;
         this.restStart = this.offsetX;
         this.restEnd = this.offsetX;
         this.rangeStart = this.restStart;
         this.rangeEnd = this.restEnd;
         this.settleCount = 0;
      } else {
         // Raises rightEdge to at least endBound before a backward sweep.
         this.rightEdge = this.rightEdge < this.endBound ? this.endBound : this.rightEdge;
         this.targetPos = this.startBound;
         this.speed = -step;
         this.restStart = this.offsetY;
         this.restEnd = this.offsetY;
         this.rangeStart = this.restStart;
         this.rangeEnd = this.restEnd;
         this.settleCount = 0;
      }

   }

   public final void setCenterX(int x) {
      this.centerX = x;
   }

   /**
    * Returns false and keeps the current hue for values outside 0..359.
    */
   public final boolean setHue(int value) {
      if (value >= 0 && value < 360) {
         this.hue = value;
         return true;
      } else {
         return false;
      }
   }

   /**
    * When on is false, only clears the screen to black. Otherwise it fills the screen with the
    * bright hue and draws each enabled dark band only when its shifted edge lies strictly between
    * minVis and maxVis. The left band is leftEdge wide and the right band is rightPos - rightEdge
    * wide.
    */
   public final void drawHighlights(Graphics g, boolean on, int shift, int leftPos, int minVis, int maxVis, int rightPos, int offset) {
      graphics = g;
      if (!on) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
      } else {
         graphics.setColor(this.palette[1][this.hue]);
         graphics.fillRect(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
         if (this.leftActive) {
            if (this.leftEdge - shift > minVis && this.leftEdge - shift < maxVis) {
               graphics.setColor(this.palette[0][this.hue]);
               graphics.fillRect(-shift + offset, 0, this.leftEdge, AppConfig.screenHeight);
            }

            if (leftPos > minVis && leftPos < maxVis) {
               graphics.setColor(this.palette[0][this.hue]);
               graphics.fillRect(leftPos + offset, 0, this.leftEdge, AppConfig.screenHeight);
            }
         }

         if (this.rightActive) {
            if (rightPos - shift > minVis && rightPos - shift < maxVis) {
               graphics.setColor(this.palette[0][this.hue]);
               graphics.fillRect(this.rightEdge + offset - shift, 0, rightPos - this.rightEdge, AppConfig.screenHeight);
            }

            if (this.rightEdge - shift > minVis && this.rightEdge - shift < maxVis) {
               graphics.setColor(this.palette[0][this.hue]);
               graphics.fillRect(this.rightEdge - shift + offset, 0, rightPos - this.rightEdge, AppConfig.screenHeight);
            }
         }

      }
   }

   public final void drawWheel(Graphics g, byte[] rowsA, byte[] rowsB, byte[] rowsC, int half, int contentH) {
      // Draws nothing unless all five references are non-null.
      if (rowsA != null && rowsB != null && rowsC != null && frontStrip != null && backStrip != null) {
         // Centres content of height contentH in the view. The bars above and below are painted
         // black after the translation is undone.
         int yShift = (this.viewHeight - contentH) / 2;
         graphics = g;
         g.translate(0, yShift);
         int prevFrontX = Integer.MIN_VALUE;
         int prevBackX = Integer.MIN_VALUE;
         // One wrap of the scroll is period = 2 * half. The view edges around centerX are wrapped
         // once into it. Example: half 240, centerX 20, viewWidth 240 gives left -100 + 480 = 380
         // and right 140.
         int period = half << 1;
         int firstOff = 0;
         int secondOff = 0;
         int wrapRight = 0;
         int drawFirst = 1;
         int drawSecond = 1;
         int left = this.centerX - this.viewWidth / 2;
         int right = this.centerX + this.viewWidth / 2;
         int firstX = 0;
         int secondX = 0;
         if (left < 0) {
            left += period;
         }

         if (right > period) {
            right -= period;
         }

         // A flag stays 1 only when its edge lies in the second half. In the example, left 380
         // keeps drawFirst and right 140 clears drawSecond, so the branch at 366 gives firstOff
         // 100, secondOff 140, firstX 380 and secondX 0.
         if (left < half) {
            drawFirst = 0;
         }

         if (right < half) {
            drawSecond = 0;
         }

         if (drawFirst != 0 || drawSecond != 0) {
            if (drawFirst == 1 && drawSecond == 1) {
               if (left < right) {
                  firstOff = 0;
                  secondOff = right - left - half;
                  int wrapped = left - half;
                  firstX = left;
                  secondX = wrapped + half;
               } else {
                  wrapRight = right - half;
                  int wrapped = left - half;
                  firstOff = half - wrapped;
                  secondOff = half;
                  firstX = wrapped + half;
                  secondX = 0;
               }
            } else if (drawFirst == 0 && drawSecond == 1) {
               firstOff = half - left;
               secondOff = right - half;
               firstX = left;
               secondX = half;
            } else if (drawFirst == 1 && drawSecond == 0) {
               int wrapped = left - half;
               firstOff = half - wrapped;
               secondOff = right;
               firstX = wrapped + half;
               secondX = 0;
            }
         } else if (left < right) {
            secondOff = 0;
            firstOff = right - left;
            firstX = left;
            secondX = right;
         } else {
            wrapRight = right;
            firstOff = half - left;
            secondOff = half;
            firstX = left;
            secondX = half;
         }

         int sweepHue;
         int x;
         int from;
         int to;
         // The band is drawn as 320-pixel vertical lines, at most 120 wide. Its hue starts 120
         // degrees behind the current hue (hue 50 starts at 290) and steps once per line.
         if (this.animating) {
            if (this.speed < 0) {
               sweepHue = this.hue - 120 < 0 ? 360 + (this.hue - 120) : this.hue - 120;
               from = this.rangeStart < 0 ? 0 : this.rangeStart;
               to = this.rangeStart + 120 < this.rangeEnd ? this.rangeStart + 120 : this.rangeEnd;

               for(x = from; x < to; ++x) {
                  graphics.setColor(this.palette[1][sweepHue]);
                  graphics.drawLine(x - firstX, 0, x - firstX, 320);
                  // Extra copies of each line are drawn at offset positions when the view
                  // straddles the wrap point.
                  if (secondX == 0) {
                     graphics.drawLine(x + firstOff, 0, x + firstOff, 320);
                  }

                  if (wrapRight > 0) {
                     graphics.drawLine(x + firstOff + secondOff, 0, x + firstOff + secondOff, 320);
                  }

                  sweepHue = sweepHue + 1 > 359 ? 361 - sweepHue : sweepHue + 1;
               }
            } else {
               sweepHue = this.hue - 120 < 0 ? 360 + (this.hue - 120) : this.hue - 120;
               from = this.rangeEnd > period ? period : this.rangeEnd;
               to = this.rangeEnd - 120 > this.rangeStart ? this.rangeEnd - 120 : this.rangeStart;

               for(x = from; x > to; --x) {
                  graphics.setColor(this.palette[1][sweepHue]);
                  graphics.drawLine(x - firstX, 0, x - firstX, 320);
                  if (wrapRight > 0) {
                     graphics.drawLine(x + firstOff, 0, x + firstOff, 320);
                  }

                  sweepHue = sweepHue + 1 > 359 ? 361 - sweepHue : sweepHue + 1;
               }
            }
         }

         // tx places the strip pair so that centerX lands at the middle of the view. Two passes
         // lay the front and back strips side by side, each pass moving on by their combined
         // width, and a drawImage is skipped when its x equals the one drawn on the previous pass.
         int tx = (this.viewWidth >> 1) - this.centerX;
         int frontWidth = frontStrip.getWidth();
         int backWidth = backStrip.getWidth();

         for(x = 0; x < 2; ++x) {
            if (tx < 0) {
               if (tx + frontWidth > 0) {
                  sweepHue = tx;
                  from = tx + frontWidth;
               } else {
                  sweepHue = tx + frontWidth + backWidth;
                  from = tx + frontWidth;
               }
            } else {
               sweepHue = tx;
               from = tx - backWidth;
            }

            if (prevFrontX != sweepHue) {
               graphics.drawImage(frontStrip, sweepHue, 0, 0);
            }

            if (prevBackX != from) {
               graphics.drawImage(backStrip, from, 0, 0);
            }

            tx += frontWidth + backWidth;
            prevFrontX = sweepHue;
            prevBackX = from;
         }

         // Each call moves the leading edge by speed, and the trailing edge follows only after
         // settleCount reaches 10. The sweep ends only on a call where rangeStart equals
         // targetPos.
         if (this.tickCount >= this.tickThreshold) {
            this.animating = true;
            if (this.rangeStart != this.targetPos) {
               if (this.speed < 0) {
                  this.rangeStart += this.speed;
                  if (this.settleCount < 10) {
                     ++this.settleCount;
                  } else {
                     this.rangeEnd += this.speed;
                  }

                  // While active, a band's edge is pushed outward to follow the sweep.
                  if (this.active && this.leftEdge > this.rangeStart) {
                     this.leftEdge = this.rangeStart;
                  }
               } else {
                  this.rangeEnd += this.speed;
                  if (this.settleCount < 10) {
                     ++this.settleCount;
                  } else {
                     this.rangeStart += this.speed;
                  }

                  if (this.active && this.rightEdge < this.rangeEnd) {
                     this.rightEdge = this.rangeEnd;
                  }
               }
            } else {
               this.animating = false;
               this.rangeStart = this.restStart;
               this.rangeEnd = this.restEnd;
               this.tickCount = 0;
               this.settleCount = 0;
               // After a sweep, bands stay active only if setMode left one of their flags set.
               this.active = this.leftActive || this.rightActive;
            }
         }

         g.translate(0, -yShift);
         g.setColor(0);
         g.fillRect(0, 0, this.viewWidth, yShift);
         g.fillRect(0, this.viewHeight - yShift, this.viewWidth, yShift);
      }

   }

   /**
    * Returns an image eight times as wide that holds eight copies side by side. Copy n gets alpha
    * n * 32 (copy 3 gets 96) on every pixel whose source alpha is non-zero. Fully transparent
    * source pixels stay 0, the array's default.
    */
   public static Image createTintedStrip(Image image) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] srcPixels = new int[width * height];
      int[] dstPixels = new int[(width << 3) * height];
      image.getRGB(srcPixels, 0, width, 0, 0, width, height);

      for(int pass = 0; pass < 8; ++pass) {
         int alphaTint = pass << 5;
         int dstIdx = pass * width;

         for(int row = 0; row < height; ++row) {
            for(int col = 0; col < width; ++col) {
               if (srcPixels[row * width + col] >> 24 != 0) {
                  dstPixels[dstIdx] = (srcPixels[row * width + col] & 16777215) + (alphaTint << 24);
               }

               ++dstIdx;
            }

            // Skips over the other seven copies' parts of this pixel row.
            dstIdx += width * 7;
         }
      }

      return Image.createRGBImage(dstPixels, width << 3, height, true);
   }
}
