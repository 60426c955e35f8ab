package unnamed;

/**
 * Receives the name of the menu entry or button that MenuPanel fired.
 */
public interface MenuListener {
	public void onAction(String name);
}
