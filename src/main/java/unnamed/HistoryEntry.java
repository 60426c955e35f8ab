package unnamed;

/**
 * One played move of the game record, with what undoing it restores: the captured piece, the
 * castle rights, the en passant square and the fifty-move count before it.
 */
public final class HistoryEntry
{
	public Move move;
	public int captured;
	public int castling;
	public int enPassant;
	public int fifty;
}
