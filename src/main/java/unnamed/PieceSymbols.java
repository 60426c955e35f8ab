/*
 * Single-letter symbols for six chess piece kinds, looked up by index.
 */
package unnamed;

public class PieceSymbols {

	public static final String[] PIECE_LETTERS = {
		"P", "N", "R", "B", "K","Q"
	};
}
