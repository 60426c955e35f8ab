package unnamed;

/**
 * Receives the name of the menu entry or button that MenuPanel fired.
 */
public interface MatchListener {
	public void onAction(String name);
}
