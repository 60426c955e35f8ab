package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valvonix.ichess.ChessMIDlet;

/**
 * The single-player jobs, run headless through the keys the way a player runs them.
 */
public class SinglePlayerTest {
	static ChessMIDlet midlet;

	@BeforeClass
	public static void start() throws Exception {
		midlet = Host.start();
		assertTrue(Host.waitForState(ChessMIDlet.STATE_MAIN_MENU, 10000));
	}

	@Before
	public void backToMainMenu() {
		midlet.saveRecordStoreData(ChessMidlet.RECORD_SAVE, null);
		midlet.goState(ChessMIDlet.STATE_MAIN_MENU, true);
	}

	/** Main menu → New game → FIRE in the pre-match room. */
	static void newGame() throws Exception {
		Host.key(Canvas.FIRE);
		assertEquals(ChessMIDlet.STATE_PREMATCH, midlet.state);
		Host.key(Canvas.FIRE);
		assertEquals(ChessMIDlet.STATE_PLAYING_MATCH, midlet.state);
	}

	/** Moves the cursor from a1 (White's view) and presses FIRE on from, then on to. */
	static void move(String from, String to) {
		cursorTo(from);
		Host.key(Canvas.FIRE);
		cursorTo(to);
		Host.key(Canvas.FIRE);
	}

	static String cursor = "a1";

	static void cursorTo(String square) {
		if (midlet.rootPane.message != null) {
			Host.key(Canvas.FIRE); // the first key only hides the message
		}
		for (int f = cursor.charAt(0); f < square.charAt(0); f++) Host.key(Canvas.RIGHT);
		for (int f = cursor.charAt(0); f > square.charAt(0); f--) Host.key(Canvas.LEFT);
		for (int r = cursor.charAt(1); r < square.charAt(1); r++) Host.key(Canvas.UP);
		for (int r = cursor.charAt(1); r > square.charAt(1); r--) Host.key(Canvas.DOWN);
		cursor = square;
	}

	@Test
	public void saveAndContinueBringBackTheGameRecord() throws Exception {
		cursor = "a1";
		newGame();
		move("e2", "e4");
		assertEquals("the engine's turn", 1, midlet.chessBoard.position.sideToMove);
		assertTrue(Host.waitFor(() -> midlet.chessBoard.position.sideToMove == 0 && midlet.chessBoard.position.historyCount == 2, 10000));
		String record = midlet.chessBoard.getPositionText();
		String pieces = midlet.chessBoard.serializePieces();

		Host.code(-6); // game menu: Save is its first item
		Host.key(Canvas.FIRE);
		assertEquals(ChessMIDlet.STATE_MAIN_MENU, midlet.state);
		assertTrue(midlet.haveSave());

		Host.key(Canvas.DOWN); // Continue
		Host.key(Canvas.FIRE);
		assertEquals(ChessMIDlet.STATE_PLAYING_MATCH, midlet.state);
		BoardUtil position = midlet.chessBoard.position;
		assertEquals(record, position.toPositionString());
		assertEquals(0, position.sideToMove);
		assertEquals(pieces.split("\t").length, midlet.chessBoard.serializePieces().split("\t").length);

		// the continued record undoes back to the opening
		position.unmakeMove();
		position.unmakeMove();
		BoardUtil opening = new BoardUtil();
		opening.loadFrom(BoardUtilTest.OPENING);
		assertEquals(opening.toPositionString(), position.toPositionString());
		assertEquals(opening.legalMoves().size(), position.legalMoves().size());
	}
}
