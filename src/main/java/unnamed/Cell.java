package unnamed;

/**
 * Holder for a grid column, row and size, plus a target Move.
 */
public final class Cell
{
	public Move target;
	public int column;
	public int row;
	public int width;
	public int height;
}
