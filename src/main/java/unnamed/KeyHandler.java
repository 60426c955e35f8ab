/*
 * Callback the canvas calls on each key press, before its root pane.
 */
package unnamed;

public interface KeyHandler {
	
	public void keyPressed(final ChessCanvas canvas, final KeyEvent event);
}
