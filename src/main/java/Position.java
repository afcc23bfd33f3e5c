/**
 * Mutable pair of integer coordinates with no behaviour of its own.
 */
public final class Position {
	int posX;
	int posY;
}
