import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class TrophiesTest {
	@Test
	public void theArrowsMoveTheCursorOverTheGridTheCaptionFollowsAndAnEarnedCellShowsItsIcon() throws Exception {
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

		// An earned trophy is drawn with its own frame of the icon sprite in place of the empty
		// cell, the last cell too.
		((byte[]) Emulator.get("trophies"))[11] = 1;
		Thread.sleep(500L);
		assertEquals(11, ((Sprite) Emulator.get("trophySprite")).getFrame());

		Emulator.key(-7);
		Emulator.await(40, 2, 5000L);
	}

	// The selected cell and its grid row.
	private static void assertCursor(int cell, int row) throws Exception {
		assertEquals(cell, Emulator.getInt("gridCell"));
		assertEquals(row, Emulator.getInt("gridRow"));
	}

	// The caption band above the soft keys, as the game paints it.
	private static int[] caption() throws Exception {
		int top = 600 - Emulator.getInt("captionLines") * Emulator.getInt("cellSize");
		return Emulator.pixels(0, top, 360, 600 - top);
	}
}
