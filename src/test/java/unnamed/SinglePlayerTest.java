/*
 * Drives the chess MIDlet's single-player mode headless, as a player would, through arrow keys,
 * FIRE and raw key codes. The MIDlet starts once for the class. Before each test, any running
 * engine search is given time to finish, the save record is written as null, and the main menu is
 * shown on the canvas. The helpers keep the board cursor's square in the static cursor string and
 * turn each move into counted arrow presses plus FIRE. continueFrom writes a save and loads it
 * through Continue, so a test can begin from a set position, and engine replies are awaited by
 * watching the side to move and the history count.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valvonix.ichess.ChessMIDlet;

/**
 * The single-player jobs, run headless through the keys as a player runs them.
 */
public class SinglePlayerTest {
	static ChessMIDlet midlet;
	/**
	 * The square the board cursor is taken to stand on. cursorTo counts arrow presses from it, so
	 * it must follow the real cursor, and it is set back to a1 for each fresh board.
	 */
	static String cursor;

	@BeforeClass
	public static void start() throws Exception {
		midlet = Host.start();
		assertTrue(Host.waitForState(ChessMIDlet.STATE_MAIN_MENU, 10000));
	}

	@Before
	public void backToMainMenu() throws Exception {
		// let an engine search of the test before end first
		Host.waitFor(() -> midlet.state != ChessMIDlet.STATE_PLAYING_MATCH || game().sideToMove == game().mySide, 6000);
		// A null save keeps Continue out of the main menu at the start of each test, which the
		// first test's haveSave check and its DOWN count rely on.
		midlet.saveRecordStoreData(ChessMidlet.RECORD_SAVE, null);
		// A soft-key menu left open by the last test is closed here, since that menu, not the
		// board, would take the next keys.
		if (midlet.rootPane.openMenu != null) {
			midlet.rootPane.openMenu.expanded = false;
			midlet.rootPane.openMenu = null;
		}
		midlet.goState(ChessMIDlet.STATE_MAIN_MENU, true);
		// Tests that end on a form or an alert leave that screen current, so the canvas is shown
		// again.
		midlet.display(midlet.canvas);
		cursor = "a1";
	}

	static ChessGame game() throws Exception {
		return (ChessGame) Host.field(midlet, "matchScreen");
	}

	static int gameOverState() throws Exception {
		// The tests read 1 right after a game ends and 2 once a key has hidden the result panel.
		return ((Integer) Host.field(game(), "gameOverState")).intValue();
	}

	static String message() {
		return midlet.rootPane.message;
	}

	/** Main menu → New game, then FIRE in the pre-match room. */
	static void newGame() throws Exception {
		cursor = "a1";
		Host.key(Canvas.FIRE);
		assertEquals(ChessMIDlet.STATE_PREMATCH, midlet.state);
		Host.key(Canvas.FIRE);
		assertEquals(ChessMIDlet.STATE_PLAYING_MATCH, midlet.state);
	}

	/** A save as ChessGame writes it: config, counters, pieces (and the engine's record). */
	static void continueFrom(String pieces, int moveNumber, int seconds, int minutes, String record) throws Exception {
		cursor = "a1";
		// With minutes 0, moveNumber 10, seconds 0 and no record, the text is
		// "0\t1\t0|10\t0\t0\t0|" followed by the pieces. Each piece is "letter:id:file:rank",
		// counting files and ranks from 0, so "K:1:4:0" puts piece 1 on e1.
		midlet.saveRecordStoreData(ChessMidlet.RECORD_SAVE, "0\t1\t" + minutes + "|" + moveNumber + "\t0\t" + seconds + "\t" + seconds
				+ "|" + pieces + (record == null ? "" : "|" + record));
		midlet.goState(ChessMIDlet.STATE_MAIN_MENU, true);
		// With a save present, Continue is the second main-menu item, so one DOWN and FIRE load
		// it.
		Host.key(Canvas.DOWN);
		Host.key(Canvas.FIRE);
		assertEquals(ChessMIDlet.STATE_PLAYING_MATCH, midlet.state);
	}

	/** The cursor starts on a1 (White's view); FIRE on from, then on to. */
	static void move(String from, String to) throws Exception {
		pick(from);
		pick(to);
	}

	static void pick(String square) throws Exception {
		cursorTo(square);
		Host.key(Canvas.FIRE);
	}

	static void cursorTo(String square) throws Exception {
		if (message() != null) {
			Host.key(Canvas.FIRE); // the first key only hides the message
		}
		// Letters and digits are compared as chars, so their differences count presses. From a1 to
		// e2 that is four RIGHT and one UP, with UP raising the rank as in White's view.
		for (int f = cursor.charAt(0); f < square.charAt(0); f++) Host.key(Canvas.RIGHT);
		for (int f = cursor.charAt(0); f > square.charAt(0); f--) Host.key(Canvas.LEFT);
		for (int r = cursor.charAt(1); r < square.charAt(1); r++) Host.key(Canvas.UP);
		for (int r = cursor.charAt(1); r > square.charAt(1); r--) Host.key(Canvas.DOWN);
		cursor = square;
	}

	static String squareOf(int pieceId) {
		// Gives "file:rank" from 0 for a piece id, such as "4:3" for e4. It gives null once the
		// piece has left the board, which is how the en passant tests see a capture.
		return (String) midlet.chessBoard.positionById.get(String.valueOf(pieceId));
	}

	static boolean engineMoved(int historyCount) throws Exception {
		// True once the player is to move again with historyCount half-moves recorded, such as 2
		// after the player's first move and the engine's answer. The wait lasts up to 10000 ms.
		return Host.waitFor(() -> game().sideToMove == game().mySide
				&& midlet.chessBoard.position.historyCount == historyCount, 10000);
	}

	/** Picks the n-th item of the open soft-key menu. */
	static void menuItem(int n) throws Exception {
		// Code -6 opens the soft-key menu, as the pre-match test sees in rootPane.openMenu. The
		// DOWN presses count from the first item, so n = 1 picks the second.
		Host.code(-6);
		for (int i = 0; i < n; i++) Host.key(Canvas.DOWN);
		Host.key(Canvas.FIRE);
	}

	static void answer(Alert alert, String commandField) throws Exception {
		// Calls the alert's commandAction by reflection with the Command kept in the named field,
		// as if that command had been chosen.
		alert.getClass().getMethod("commandAction", Command.class, Displayable.class)
				.invoke(alert, Host.field(alert, commandField), alert);
	}

	@Test
	public void mainMenuSkipsContinueWithoutASaveAndShowsHelp() throws Exception {
		assertFalse(midlet.haveSave());
		Host.key(Canvas.DOWN);
		Host.key(Canvas.DOWN); // New game → Multiplayer → Help
		Host.key(Canvas.FIRE);
		assertTrue(Host.waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof Form, 3000));
		Displayable help = Display.getDisplay(midlet).getCurrent();
		assertEquals(midlet.getResourceString(925), help.getTitle());
		// the help form's commands are in the host's own Menu list, current while a command runs
		String loginHelp = ((Command) Host.field(midlet, "cmdHelp")).getLabel(); // the help form's and the login form's
		Host.menu(loginHelp);
		// The help form stays current while its page commands change its title, so these waits
		// compare titles rather than screens.
		assertTrue(Host.waitFor(() -> midlet.getResourceString(926).equals(help.getTitle()), 3000));
		Host.menu(midlet.getResourceString(915));
		assertTrue(Host.waitFor(() -> midlet.getResourceString(915).equals(help.getTitle()), 3000));
		Host.menu(midlet.getResourceString(907));
		assertTrue(Host.waitFor(() -> Display.getDisplay(midlet).getCurrent() == midlet.canvas, 3000));

		Host.key(Canvas.UP); // back on Multiplayer
		Host.key(Canvas.FIRE);
		assertEquals(ChessMIDlet.STATE_LOGIN, midlet.state);
		assertTrue(Host.waitFor(() -> Display.getDisplay(midlet).getCurrent() == midlet.frmLogin, 3000));
		// The same help form object opens from the login form, which is checked by identity.
		Host.menu(loginHelp);
		assertTrue(Host.waitFor(() -> Display.getDisplay(midlet).getCurrent() == help, 3000));
		Host.menu(midlet.getResourceString(907));
		assertTrue("Close returns to the login form", Host.waitFor(() -> Display.getDisplay(midlet).getCurrent() == midlet.frmLogin, 3000));
	}

	@Test
	public void preMatchKeysCycleTheTimeAndColourAndFireStarts() throws Exception {
		Host.key(Canvas.FIRE);
		assertEquals(ChessMIDlet.STATE_PREMATCH, midlet.state);
		// Each UP steps to the next of 15, 30, 60 and 0 minutes, and DOWN from 0 gives 60, so the
		// cycle wraps both ways.
		int[] up = {15, 30, 60, 0};
		for (int i = 0; i < up.length; i++) {
			Host.key(Canvas.UP);
			assertEquals(up[i], midlet.matchConfig[ChessMIDlet.MATCH_TIME]);
		}
		Host.key(Canvas.DOWN);
		assertEquals(60, midlet.matchConfig[ChessMIDlet.MATCH_TIME]);
		Host.key(Canvas.RIGHT);
		assertEquals(2, midlet.matchConfig[ChessMIDlet.MATCH_COLOR]);
		Host.key(Canvas.LEFT);
		assertEquals(1, midlet.matchConfig[ChessMIDlet.MATCH_COLOR]);

		Host.code(-6);
		Menu menu = midlet.rootPane.openMenu;
		assertEquals("5", menu.getItem(0).name); // help
		assertEquals("9", menu.getItem(1).name); // exit
		Host.code(-7);
		assertNull(midlet.rootPane.openMenu);

		Host.key(Canvas.FIRE);
		assertEquals(ChessMIDlet.STATE_PLAYING_MATCH, midlet.state);
		// The 60 minutes chosen above become 60 × 60 = 3600 seconds on the player's clock.
		assertEquals(3600, game().mySecondsLeft);
	}

	@Test
	public void playingTheEngineChecksEachPickAndTheEngineAnswers() throws Exception {
		newGame();
		// FIRE on the empty e3 and then on Black's e7 pawn each leave a message instead of a
		// selection. After that, e2 to f3 is refused with the history still at 0.
		pick("e3");
		assertEquals(midlet.getResourceString(419), message());
		pick("e7");
		assertEquals(midlet.getResourceString(420), message());
		move("e2", "f3");
		assertEquals(midlet.getResourceString(413), message());
		assertEquals(0, midlet.chessBoard.position.historyCount);
		move("e2", "e4");
		assertEquals("4:3", squareOf(13));
		assertTrue("the engine answers within its search time", engineMoved(2));
	}

	@Test
	public void playingBlackTheEngineOpens() throws Exception {
		Host.key(Canvas.FIRE);
		Host.key(Canvas.RIGHT);
		Host.key(Canvas.FIRE);
		assertEquals(2, game().playerColor);
		assertTrue(engineMoved(1));
		assertEquals(1, midlet.chessBoard.position.sideToMove);
	}

	@Test
	public void castlingMovesTheRookOnTheBoard() throws Exception {
		// White has the king on e1 and the rook on h1, and Black's king is on a8. The king's
		// two-square step must also carry the rook from h1 to f1 (5:0).
		continueFrom("K:1:4:0\tR:8:7:0\tP:9:0:1\tK:51:0:7\tP:59:0:6", 10, 0, 0, null);
		move("e1", "g1");
		assertEquals("6:0", squareOf(1));
		assertEquals("5:0", squareOf(8));
	}

	@Test
	public void theEngineTakesEnPassantAndThePawnDisappears() throws Exception {
		// Black's king has no move and its pawn is blocked: taking en passant is its only move
		continueFrom("K:1:2:6\tP:10:1:5\tB:3:4:2\tP:12:3:1\tK:51:0:7\tP:63:4:3", 10, 0, 0, null);
		move("d2", "d4");
		assertTrue(engineMoved(2));
		assertNull("the white pawn taken en passant is gone", squareOf(12));
		// The black pawn from e4 lands on d3, behind the d4 square the white pawn reached.
		assertEquals("3:2", squareOf(63));
	}

	@Test
	public void enPassantAfterContinueTakesThePawnThatJustMovedTwo() throws Exception {
		// saved right after Black's e7-e5 beside the White pawn on d5
		continueFrom("K:1:4:0\tP:12:3:4\tK:51:4:7\tP:63:4:4", 10, 0, 0, "10:1:0:0|12,28,0,24,0:6:0:-1:0");
		// e6 is empty, so the pawn's diagonal step there can only succeed as an en passant
		// capture.
		move("d5", "e6");
		assertEquals("4:5", squareOf(12));
		assertNull("the black pawn taken en passant is gone", squareOf(63));
	}

	@Test
	public void promotionAsksForThePieceAndKeysChooseIt() throws Exception {
		continueFrom("K:1:4:0\tP:10:1:6\tK:51:7:4", 10, 0, 0, null);
		move("b7", "b8");
		assertTrue(game().promotionPending);
		// Until a piece is chosen, the pawn is still reported on b7 (1:6).
		assertEquals("moved before the choice", "1:6", squareOf(10));
		// The 3 key chooses the knight, which lands on b8 (1:7).
		Host.code(Canvas.KEY_NUM3);
		assertFalse(game().promotionPending);
		assertEquals("1:7", squareOf(10));
		assertEquals("N", midlet.chessBoard.getPieceType(10));
	}

	@Test
	public void checkmateEndsTheGameAndAKeyHidesThePanel() throws Exception {
		// White has the king on g6 and the queen on e7 against Black's king on h8. The queen's
		// move to g7 is mate.
		continueFrom("K:1:6:5\tQ:2:4:6\tK:51:7:7", 10, 0, 0, null);
		move("e7", "g7");
		assertEquals(1, gameOverState());
		assertEquals("1", game().resultCode);
		Host.key(Canvas.LEFT);
		assertEquals(2, gameOverState());
		Host.code(-6);
		assertEquals(2, midlet.rootPane.openMenu.getItemCount()); // help and abort
		Host.code(-7);
		Host.code(-7); // Options: back to the pre-match room
		assertEquals(ChessMIDlet.STATE_PREMATCH, midlet.state);
	}

	@Test
	public void stalemateRepetitionAndFiftyMovesEndDrawn() throws Exception {
		// White has the king on a1 and the queen on g5 against Black's king on h8. After g5-g6 the
		// black king has no move and is not in check, so the game ends in stalemate.
		continueFrom("K:1:0:0\tQ:2:6:4\tK:51:7:7", 10, 0, 0, null);
		move("g5", "g6");
		assertEquals("2", game().resultCode);
		assertEquals(1, gameOverState());

		// the knights went out and back twice: Nf3 stands a third time
		BoardUtil b = new BoardUtil();
		b.loadFrom(BoardUtilTest.OPENING);
		int[][] shuffle = {{62, 45}, {1, 18}, {45, 62}, {18, 1}};
		// i % 4 plays the four knight moves twice, eight in all. The board's own position string
		// becomes the save's record, so the earlier positions come along with the loaded game.
		for (int i = 0; i < 8; i++) {
			b.makeMove(new Move(shuffle[i % 4][0], shuffle[i % 4][1], 0, 0));
		}
		continueFrom(BoardUtilTest.OPENING, 8, 0, 0, b.toPositionString());
		move("g1", "f3");
		assertEquals("2", game().resultCode);
		assertEquals(1, gameOverState());

		// the fifty-move count stands at 99
		continueFrom("K:1:4:0\tN:7:6:0\tK:51:4:7\tN:54:2:5", 60, 0, 0, "60:1:99:0|1,18,0,0,0:6:0:-1:98");
		// The knight move is neither a capture nor a pawn move, so it takes the count from 99 to
		// 100 half-moves.
		move("g1", "f3");
		assertEquals("2", game().resultCode);
		assertEquals(1, gameOverState());
	}

	@Test
	public void theClockRunsForTheSideToMovePausesAndRunsOut() throws Exception {
		Host.key(Canvas.FIRE);
		Host.key(Canvas.UP); // 15 minutes
		Host.key(Canvas.FIRE);
		// Only the player's clock falls while White is to move, and the opponent's stays at 15 ×
		// 60 = 900.
		assertTrue(Host.waitFor(() -> game().mySecondsLeft < 900, 3000));
		assertEquals(900, game().opponentSecondsLeft);

		Host.code(-7); // Pause
		assertTrue(game().timerStopped);
		int stopped = game().mySecondsLeft;
		// 1.5 seconds is longer than one whole second of the clock, so a running clock would show
		// here.
		Thread.sleep(1500);
		assertEquals(stopped, game().mySecondsLeft);
		Host.code(-7); // Resume
		assertFalse(game().timerStopped);
		midlet.canvas.hideNotify(); // the host hides the application
		assertTrue(game().timerStopped);
		Host.code(-7);
		move("e2", "e5");
		assertEquals(midlet.getResourceString(413), message());
		int refused = game().mySecondsLeft;
		assertTrue("a refused move leaves the clock running", Host.waitFor(() -> game().mySecondsLeft < refused, 3000));
		move("e2", "e4");
		Host.code(-7); // Pause and Resume while the engine searches
		Host.code(-7);
		// Counts live AiMoveThread threads across the whole JVM. Pausing and resuming mid-search
		// must not start a second search.
		assertEquals("one engine search at a time", 1,
				Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof AiMoveThread).count());
		assertTrue(engineMoved(2));

		// With seconds set to 2 in a 15-minute game, the clock runs out within the 5-second wait.
		continueFrom("K:1:4:0\tK:51:4:7\tP:59:0:6", 10, 2, 15, null);
		assertTrue(Host.waitFor(() -> gameOverState() == 1, 5000));
		assertEquals("0", game().resultCode);
	}

	@Test
	public void theReloadItemReturnsToTheLastSaveAndABrokenSaveIsCleared() throws Exception {
		Object mainMenu = Host.field(midlet, "mainMenuScreen");
		Component newGameItem = (Component) Host.field(mainMenu, "newGameItem");
		Component continueItem = (Component) Host.field(mainMenu, "continueItem");
		Component multiplayerItem = (Component) Host.field(mainMenu, "multiplayerItem");
		newGame();
		Host.code(-6);
		int[] places = new int[3];
		Host.onEventThread(() -> {
			midlet.canvas.keyPressed(midlet.canvas.getKeyCode(Canvas.FIRE)); // Save
			// where the menu's first frame draws them: before any paint of the host
			places[0] = newGameItem.getY();
			places[1] = continueItem.getY();
			places[2] = multiplayerItem.getY();
		});
		assertEquals(ChessMIDlet.STATE_MAIN_MENU, midlet.state);
		assertTrue(midlet.haveSave());
		assertTrue("Continue is placed before the first frame", places[0] < places[1] && places[1] < places[2]);

		// After h1-h2 and the engine's answer, the reload must put rook 8 back on h1 (7:0), where
		// this save placed it.
		continueFrom("K:1:4:0\tR:8:7:0\tK:51:0:7\tP:59:0:6", 10, 0, 0, null);
		move("h1", "h2");
		assertTrue(engineMoved(2));
		Host.key(Canvas.FIRE);
		menuItem(1); // Save, then Continue: reload
		assertTrue(Host.waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof ConfirmAlert, 3000));
		answer((Alert) Display.getDisplay(midlet).getCurrent(), "firstCommand");
		assertEquals("7:0", squareOf(8));

		// A save the game cannot read leaves the main menu up, shows an alert and removes the
		// save, which haveSave then confirms.
		midlet.saveRecordStoreData(ChessMidlet.RECORD_SAVE, "broken");
		midlet.goState(ChessMIDlet.STATE_MAIN_MENU, true);
		Host.key(Canvas.DOWN);
		Host.key(Canvas.FIRE);
		assertEquals(ChessMIDlet.STATE_MAIN_MENU, midlet.state);
		assertTrue(Host.waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof Alert, 3000));
		assertEquals(midlet.getResourceString(729), ((Alert) Display.getDisplay(midlet).getCurrent()).getString());
		assertFalse(midlet.haveSave());
	}

	@Test
	public void aDrawOfferFromMoveThirtyEndsDrawnAndAbortLeaves() throws Exception {
		// From move 30, the soft-key menu's third item is the one named "4". Choosing it ends the
		// game drawn at once, with no engine answer awaited.
		continueFrom("K:1:4:0\tR:8:7:0\tK:51:0:7\tP:59:0:6", 30, 0, 0, null);
		Host.code(-6);
		assertEquals("4", midlet.rootPane.openMenu.getItem(2).name); // after save and reload
		Host.key(Canvas.DOWN);
		Host.key(Canvas.DOWN);
		Host.key(Canvas.FIRE);
		assertEquals("2", game().resultCode);
		assertEquals(1, gameOverState());
		Host.key(Canvas.FIRE);
		menuItem(1); // help, abort
		assertEquals(ChessMIDlet.STATE_MAIN_MENU, midlet.state);
	}

	@Test
	public void aLandscapeScreenGivesTheWarning() throws Exception {
		// A 320 × 240 screen is wider than tall and gets the warning. Setting 240 × 320 afterwards
		// restores the upright size for the tests that follow.
		midlet.canvas.sizeChanged(320, 240);
		assertTrue(Host.waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof ConfirmAlert, 3000));
		assertEquals(midlet.getResourceString(725), ((Alert) Display.getDisplay(midlet).getCurrent()).getString());
		midlet.canvas.sizeChanged(240, 320);
	}
}
