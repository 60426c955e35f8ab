package unnamed;

/**
 * A key press as ChessCanvas.keyPressed reports it: the raw key code and its game action.
 */
public class KeyEvent {
	public int keyCode;
	public int gameAction;

	public KeyEvent(int keyCode, int modifiers, int gameAction) {
		this.keyCode = keyCode;
		this.gameAction = gameAction;
	}

	public boolean isGameAction(int action) {
		return gameAction == action;
	}

	public boolean isKeyCode(int code) {
		return keyCode == code;
	}
}
