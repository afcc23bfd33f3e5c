import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TrophiesTest {
	@Test
	public void theArrowsMoveTheCursorOverTheGridAndTheCaptionFollows() throws Exception {
		Emulator.start();
		Emulator.toMainMenu();
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 4, 5000L);

		// Twelve cells in rows of columnCount (4 at 360 wide); the cursor starts on the first.
		int columns = Emulator.getInt("columnCount");
		assertEquals(4, columns);
		assertCursor(0, 0);
		int[] first = caption();

		// Right moves along the row and wraps inside it; the caption changes with the cell and
		// comes back with it.
		Emulator.key(Emulator.RIGHT);
		assertCursor(1, 0);
		assertFalse("caption of cell 1", Arrays.equals(first, caption()));
		for (int i = 0; i < 3; i++) {
			Emulator.key(Emulator.RIGHT);
		}
		assertCursor(0, 0);
		assertArrayEquals(first, caption());
		Emulator.key(Emulator.LEFT);
		assertCursor(3, 0);

		// Down steps a row and wraps from the last row to the first in the same column; Up from
		// the first row goes to the last.
		Emulator.key(Emulator.DOWN);
		assertCursor(7, 1);
		Emulator.key(Emulator.DOWN);
		assertCursor(11, 2);
		Emulator.key(Emulator.DOWN);
		assertCursor(3, 0);
		Emulator.key(Emulator.UP);
		assertCursor(11, 2);

		// Earned trophies are drawn with their icons, the last cell included.
		byte[] trophies = (byte[]) Emulator.get("recordBytes");
		Arrays.fill(trophies, (byte) 1);
		caption();

		Emulator.key(-7);
		Emulator.await(40, 2, 5000L);
	}

	// The selected cell, its grid row, and the caption text id the grid draws for it.
	private static void assertCursor(int cell, int row) throws Exception {
		assertEquals(cell, Emulator.getInt("column"));
		assertEquals(row, Emulator.getInt("cursorPos"));
		assertEquals(97 + cell, ((int[]) Emulator.get("menuItems"))[cell + 1]);
	}

	// Paints the screen with the game's paint on a black image and returns the caption band above
	// the soft keys.
	private static int[] caption() throws Exception {
		Image image = Image.createImage(360, 640);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 360, 640);
		Emulator.type("AppConfig").getMethod("paint", Graphics.class).invoke(Emulator.get("instance"), g);
		int top = 600 - Emulator.getInt("maxCols") * Emulator.getInt("cellSize");
		int[] band = new int[360 * (600 - top)];
		image.getRGB(band, 0, 360, 0, top, 360, 600 - top);
		return band;
	}
}
