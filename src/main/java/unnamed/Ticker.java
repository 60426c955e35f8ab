package unnamed;

/**
 * Called by ChessCanvas about once a second.
 */
public interface Ticker {
	public void tick();
}
