/*
 * Drives the program's online play end to end. Each test logs the program in with OnlineTest's
 * helpers, creates or joins a match, and pairs it with an OtherPlayer whose GameSession sends
 * packed game records and logs what it receives. The program is moved through its screens by
 * calling onAction on the room, game and chat screens or by pressing keys through Host, and it is
 * checked by polling its fields with Host.waitFor. The static cursor field links pick across
 * calls, and midlet and server come from OnlineTest through the static import. Each test starts
 * from the logged-out main menu that loggedOut restores.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.OnlineTest.*;

import java.io.BufferedReader;
import java.io.StringReader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valvonix.ichess.ChessMIDlet;

/**
 * The online jobs of part 2: the pre-match room, play, draw and resign, chat and the server's
 * notices, with the program against a second player's GameSession through the stand-in.
 */
public class OnlinePlayTest {
	/**
	 * The square the board's cursor is taken to be on, as a file letter and a rank digit. pick
	 * moves relative to it and then updates it, so it stays right only if every board key press
	 * goes through pick and each new game starts it at a1.
	 */
	static String cursor;

	/**
	 * Uses OnlineTest's setup, which starts the server and waits for the MIDlet's main menu.
	 */
	@BeforeClass
	public static void start() throws Exception {
		OnlineTest.start();
	}

	@Before
	public void loggedOut() throws Exception {
		// Runs OnlineTest's reset: pending tasks drained, the connection dropped, stored records
		// cleared, the main menu shown and the server's matches gone.
		new OnlineTest().loggedOut();
		// Each game begins with the cursor on a1, which pick's relative moves assume.
		cursor = "a1";
	}

	/**
	 * Wraps the packed text in a group record addressed to the player's current match id and sends
	 * it through that player's own session, so it reaches the program as the other side's game
	 * message. The player must be in a match, because getCurrentMatch() is dereferenced.
	 */
	static void send(OtherPlayer player, String packed) throws Exception {
		DataRecord record = DataRecord.createGroup(player.session.getCurrentMatch().id);
		record.setText(packed);
		player.session.send(record);
	}

	/**
	 * Polls for up to 5 s whether any logged event begins with the prefix. Events are not removed
	 * here, so an event from earlier in the test also counts unless the caller clears the vector
	 * first.
	 */
	static boolean saw(OtherPlayer player, String event) throws Exception {
		return Host.waitFor(() -> {
			for (int i = 0; i < player.events.size(); i++) {
				if (((String) player.events.elementAt(i)).startsWith(event)) {
					return true;
				}
			}
			return false;
		}, 5000);
	}

	static PlayerSetupScreen room() throws Exception {
		// Read again by reflection on each call, so the caller gets the object the MIDlet holds at
		// that moment.
		return (PlayerSetupScreen) Host.field(midlet, "preMatchScreen");
	}

	static ChessGame game() throws Exception {
		return (ChessGame) Host.field(midlet, "matchScreen");
	}

	/** The program hosts a room that the other player joins and gets ready in. */
	static OtherPlayer hostWithGuest() throws Exception {
		logIn();
		// The program creates the room through its client directly, and the pre-match state is
		// then entered by hand without the list screen's create form.
		midlet.client.createMatch("", "Room G");
		midlet.goState(ChessMIDlet.STATE_PREMATCH, true);
		// The nanoTime suffix gives each guest a login that has not been used before in the run.
		OtherPlayer guest = new OtherPlayer("guest" + System.nanoTime());
		assertEquals(0, guest.session.joinMatch(midlet.client.getCurrentMatch().id, ""));
		// Waits until the program's own copy of the match lists both players, which happens only
		// once the join has reached it.
		assertTrue(Host.waitFor(() -> midlet.client.getCurrentMatch().getPlayers().length == 2, 5000));
		return guest;
	}

	/** The guest is ready and the program, as host, starts: its own colour is White. */
	static OtherPlayer playing() throws Exception {
		OtherPlayer guest = hostWithGuest();
		// The guest's record raises player 1's rank to 1, which the room takes as ready. The wait
		// below checks that the record arrived.
		send(guest, "14|1|1");
		assertTrue(Host.waitFor(() -> midlet.getPlayer(1).getRank() == 1, 5000));
		midlet.rootPane.showMessage(null, 0); // the list's message, which a key would have closed
		// Room action 4, picked here by the host, starts the match.
		room().onAction("4");
		// the turn (24) came when its message shows; until then a key could go to the board
		boolean turn = Host.waitFor(() -> midlet.state == ChessMIDlet.STATE_PLAYING_MATCH && midlet.chessBoard.idByPosition.size() == 32
				&& midlet.getResourceString(310).equals(midlet.rootPane.message), 5000);
		// The failure text carries the state, the piece count and the shown message, so a timeout
		// shows which condition was missing. 32 is the full set of pieces at the start.
		assertTrue(midlet.state + " " + midlet.chessBoard.idByPosition.size() + " " + midlet.rootPane.message, turn);
		return guest;
	}

	static void pick(String square) throws Exception {
		// An open message is closed first, so this FIRE press does not count as a board selection.
		if (midlet.rootPane.message != null) {
			Host.key(Canvas.FIRE);
		}
		// Files compare as letters and ranks as digits. For example, going from a1 to e2 takes
		// four RIGHT presses and one UP press.
		for (int f = cursor.charAt(0); f < square.charAt(0); f++) Host.key(Canvas.RIGHT);
		for (int f = cursor.charAt(0); f > square.charAt(0); f--) Host.key(Canvas.LEFT);
		for (int r = cursor.charAt(1); r < square.charAt(1); r++) Host.key(Canvas.UP);
		for (int r = cursor.charAt(1); r > square.charAt(1); r--) Host.key(Canvas.DOWN);
		// The cursor is recorded before FIRE so that it matches where the arrows left it.
		cursor = square;
		Host.key(Canvas.FIRE);
	}

	/** The program moves, and the move comes back from the server to both players. */
	static void move(OtherPlayer guest, String from, String to, String relayed) throws Exception {
		pick(from);
		pick(to);
		// The guest must see the server relay the move as a record starting with 26|0|. For the e2
		// pawn going to e4, the entry's last two numbers are file 4 and rank 3, both counted from
		// zero.
		assertTrue(relayed, saw(guest, "game 26|0|" + relayed));
		// The move counts as done once the program's game no longer has its own side to move.
		assertTrue(Host.waitFor(() -> game().sideToMove != game().mySide, 5000));
	}

	/** The other player (Black, side 1) moves a piece "T:id:file:rank". */
	static void otherMoves(OtherPlayer guest, String piece) throws Exception {
		// The record goes out as the guest's game message. The wait ends when the program's game
		// has its own side to move again, which means it has applied the move.
		send(guest, "25|1|" + piece);
		assertTrue(Host.waitFor(() -> game().sideToMove == game().mySide, 5000));
	}

	@Test
	public void thePreMatchRoomListsBothPlayersAndPassesTheHostsChoices() throws Exception {
		OtherPlayer guest = hostWithGuest();
		assertTrue(midlet.client.getCurrentMatch().isHostPlayer(midlet.client.getLocalPlayer()));
		send(guest, "14|1|1");
		assertTrue("the guest is ready", Host.waitFor(() -> midlet.getPlayer(1).getRank() == 1, 5000));

		// Events from joining and readying are dropped, so saw matches only what the keys below
		// cause.
		guest.events.clear();
		// With no menu open, UP in the room changes the time limit, which the room passes to the
		// guest in an 11 record.
		Host.key(Canvas.UP);
		assertTrue("the time limit reaches the guest", saw(guest, "game 11|0|900|"));
		// RIGHT changes the colour choice. The record then carries the host's name and its
		// settings after the 900 limit.
		Host.key(Canvas.RIGHT);
		assertTrue("and the colour", saw(guest, "game 11|0|900|" + midlet.client.getLocalPlayer().getName() + ":0:1:2"));

		room().onAction("6"); // kick
		assertTrue(saw(guest, "kicked "));
		// The kick has reached the program once its match is down to one player.
		assertTrue(Host.waitFor(() -> midlet.client.getCurrentMatch().getPlayers().length == 1, 5000));

		room().onAction("9"); // exit room
		// Text 301 is shown at once, before the switch to the match list.
		assertEquals(midlet.getResourceString(301), midlet.rootPane.message);
		assertTrue(Host.waitForState(ChessMIDlet.STATE_SELECT_MATCH, 5000));
		guest.session.disconnect();
	}

	@Test
	public void aKickedGuestIsBackAtTheMatchList() throws Exception {
		OtherPlayer host = new OtherPlayer("host" + System.nanoTime());
		assertEquals(0, host.session.createMatch("", "Room K"));
		logIn();
		// The program joins through its client directly and then enters the room state by hand.
		assertEquals(0, midlet.client.joinMatch(host.session.getCurrentMatch().id, ""));
		midlet.goState(ChessMIDlet.STATE_PREMATCH, true);
		// The host kicks the program's player by name. The program must fall back to the match
		// list and show text 850.
		host.session.kickPlayer(midlet.client.getLocalPlayer().getName());
		assertTrue(Host.waitForState(ChessMIDlet.STATE_SELECT_MATCH, 5000));
		assertEquals(midlet.getResourceString(850), midlet.rootPane.message);
		host.session.disconnect();
	}

	@Test
	public void movesGoBothWaysAndTheEnginePositionFollowsTheBoard() throws Exception {
		OtherPlayer guest = playing();
		move(guest, "e2", "e4", "P:13:4:3");
		otherMoves(guest, "P:63:4:4");
		// positionById maps piece id 63 to 4:4, which is e5 in the zero-based file:rank scheme of
		// the relayed records.
		assertEquals("4:4", midlet.chessBoard.positionById.get("63"));

		pick("e4");
		pick("e5");
		// Moving the e4 pawn onto the occupied e5 is refused with text 413 instead of a move.
		assertEquals("e5 is taken now", midlet.getResourceString(413), midlet.rootPane.message);
		move(guest, "g1", "f3", "N:7:5:2");
		otherMoves(guest, "N:54:2:5");
		move(guest, "f1", "c4", "B:6:2:3");
		otherMoves(guest, "N:57:5:5");
		// Castling is relayed as two tab-separated entries: the king to 6:0 (g1) and the rook to
		// 5:0 (f1).
		move(guest, "e1", "g1", "K:1:6:0\tR:8:5:0");
		assertEquals("the rook moved on the board too", "5:0", midlet.chessBoard.positionById.get("8"));

		otherMoves(guest, "P:62:3:5");
		// The menu reference is dropped before the action, so the abort runs with no menu open.
		midlet.rootPane.openMenu = null;
		game().onAction("1"); // abort
		assertTrue(Host.waitFor(() -> current() instanceof ConfirmAlert, 3000));
		Alert confirm = (Alert) current();
		// The confirmation's first command is invoked by reflection on the alert, which also acts
		// as its own command listener.
		confirm.getClass().getMethod("commandAction", Command.class, Displayable.class)
				.invoke(confirm, Host.field(confirm, "firstCommand"), confirm);
		assertTrue(Host.waitForState(ChessMIDlet.STATE_SELECT_MATCH, 5000));
		// The guest must see the program leave the match.
		assertTrue(saw(guest, "left "));
		guest.session.disconnect();
	}

	@Test
	public void aDrawOfferAndItsAnswerAndAResignationEndTheGame() throws Exception {
		OtherPlayer guest = playing();
		// Setting moveNumber before rebuildMenu builds the menu for a game 30 moves in, and that
		// menu includes the draw offer as action 4.
		game().moveNumber = 30;
		game().rebuildMenu();
		game().onAction("4"); // offer a draw
		assertTrue(saw(guest, "game 28|1"));
		// The guest declines with 29|1|2, and the program must show the decline text under the
		// opponent's name.
		send(guest, "29|1|2");
		assertTrue(Host.waitFor(() -> (game().opponentName + " declined the draw").equals(midlet.rootPane.message), 5000));

		send(guest, "28|2"); // the other offers one
		assertTrue(Host.waitFor(() -> current() instanceof ConfirmAlert, 5000));
		Alert offer = (Alert) current();
		offer.getClass().getMethod("commandAction", Command.class, Displayable.class)
				.invoke(offer, Host.field(offer, "firstCommand"), offer);
		// Accepting the other player's offer sends 29|1|1 back.
		assertTrue(saw(guest, "game 29|1|1"));
		assertTrue("the draw ends the game", Host.waitFor(() -> "2".equals(game().resultCode), 5000));
		// The game holds gameOverState 1 after the draw.
		assertEquals(1, ((Integer) Host.field(game(), "gameOverState")).intValue());

		game().onAction("5"); // Options: back to the room
		assertEquals(ChessMIDlet.STATE_PREMATCH, midlet.state);
		// Room action 4 starts a second game. The wait checks that it is the program's move and
		// that gameOverState is back at 0.
		room().onAction("4");
		assertTrue(Host.waitFor(() -> game().sideToMove == game().mySide && ((Integer) Host.field(game(), "gameOverState")).intValue() == 0, 5000));
		// moveNumber is set again because it is read from the new game that game() now returns.
		game().moveNumber = 30;
		game().onAction("3"); // resign
		// Resigning sets result code 0, and the guest receives a 39 record.
		assertTrue(Host.waitFor(() -> "0".equals(game().resultCode), 5000));
		assertTrue(saw(guest, "game 39|"));
		guest.session.disconnect();
	}

	@Test
	public void chatReachesBothPlayersFromTheRoomAndTheGame() throws Exception {
		OtherPlayer guest = hostWithGuest();
		room().onAction("7"); // chat
		assertEquals(ChessMIDlet.STATE_CHAT, midlet.state);
		ChatScreen chat = (ChatScreen) Host.field(midlet, "chatScreen");
		// Chat action 1 opens the input. The send command is then driven on the input screen
		// directly.
		chat.onAction("1");
		chat.chatInput.setString("hello");
		chat.commandAction(chat.sendCommand, chat.chatInput);
		assertTrue(saw(guest, "chat hello"));
		// The program's log must hold exactly one message once the sent line is added.
		assertTrue(Host.waitFor(() -> ((java.util.Vector) Host.field(chat.chatLog, "messages")).size() == 1, 5000));
		// a log longer than its view follows the last line; after Clear the next frame starts at the top
		javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage(240, 320);
		// Forty lines overflow the 240x320 frame. After one paint, adding a line moves the scroll
		// offset above zero so the view follows the end.
		for (int i = 0; i < 40; i++) chat.addChatMessage("line " + i, "guest");
		chat.paint(frame.getGraphics());
		chat.addChatMessage("last", "guest");
		assertTrue(chat.scrollBar.getScrollOffset() > 0);
		chat.onAction("2"); // clear
		assertEquals(0, ((java.util.Vector) Host.field(chat.chatLog, "messages")).size());
		javax.microedition.lcdui.Graphics g = frame.getGraphics();
		chat.paint(g);
		// Painting the empty log leaves a translation of the screen's y plus 80, the same value as
		// with no scroll offset.
		assertEquals("the scroll bar undoes its offset", chat.getY() + 80, g.getTranslateY());
		chat.addChatMessage("next", "guest");
		assertEquals(0, chat.scrollBar.getScrollOffset());
		chat.onAction("3"); // back
		assertEquals(ChessMIDlet.STATE_PREMATCH, midlet.state);

		DataRecord line = DataRecord.createValue(30);
		// The guest sends chat as a raw code-30 record whose values are its channel id, the match
		// id and the line, in that order.
		line.addValue(guest.session.getChannelId());
		line.addValue(guest.session.getCurrentMatch().id);
		line.addValue("hi [] back");
		guest.session.send(line);
		assertTrue("the new-message icon", Host.waitFor(() -> midlet.newChatMessage, 5000));
		// The newest log entry's chars end with a colon, a space and the text, after the sender's
		// part.
		assertTrue(new String((char[]) Host.field(((java.util.Vector) Host.field(chat.chatLog, "messages")).lastElement(), "chars")).endsWith(": hi [] back"));
		guest.session.disconnect();
	}

	@Test
	public void theServersNoticesReachTheProgram() throws Exception {
		logIn();
		// The server's private console method is called by reflection with one command line at a
		// time, as if it had been typed at its console.
		java.lang.reflect.Method console = server.getClass().getDeclaredMethod("console", BufferedReader.class);
		console.setAccessible(true);
		console.invoke(server, new BufferedReader(new StringReader("broadcast all well\n")));
		// The notice may already be scrolling or may still be queued behind another, so either
		// place counts.
		assertTrue(Host.waitFor(() -> ("Server: all well").equals(midlet.rootPane.scrollText)
				|| midlet.rootPane.scrollQueue.contains("Server: all well"), 5000));

		midlet.client.createMatch("", "Room L"); // the notice comes in the pre-match room
		midlet.goState(ChessMIDlet.STATE_PREMATCH, true);
		String name = midlet.client.getLocalPlayer().getName();
		// A left command naming the program's own player while it is in a room brings up the alert
		// with text 724 and drops the connection.
		console.invoke(server, new BufferedReader(new StringReader("left " + name + "\n")));
		assertTrue("the game-left alert", Host.waitFor(() -> current() instanceof ConfirmAlert
				&& midlet.getResourceString(724).equals(((Alert) current()).getString()), 5000));
		assertFalse(midlet.client.isConnected());
		loggedOut(); // the room's own leave ends first

		logIn();
		name = midlet.client.getLocalPlayer().getName();
		// A drop command ends the program's connection. The disconnect alert can take longer to
		// show, so this wait is 10 s.
		console.invoke(server, new BufferedReader(new StringReader("drop " + name + "\n")));
		assertTrue("the disconnect alert", Host.waitFor(() -> current() instanceof ConfirmAlert
				&& midlet.getResourceString(403).equals(((Alert) current()).getString()), 10000));
		Alert alert = (Alert) current();
		alert.getClass().getMethod("commandAction", Command.class, Displayable.class)
				.invoke(alert, Host.field(alert, "thirdCommand"), alert);
		assertTrue(Host.waitForState(ChessMIDlet.STATE_MAIN_MENU, 5000));
	}

	/**
	 * Builds a game record for the program's current match, to be passed straight to
	 * gameMessageReceived with no server in between.
	 */
	static DataRecord gameMessage(String packed) {
		DataRecord record = DataRecord.createGroup(midlet.client.getCurrentMatch().id);
		record.setText(packed);
		return record;
	}

	@Test
	public void aRefusedMoveAndACheckShowTheirTexts() throws Exception {
		OtherPlayer guest = playing();
		// A 27 record shows text 418 and sets the program's clock from its last field, 600.
		midlet.gameMessageReceived(gameMessage("27|0|41|-|-|600"));
		assertEquals(midlet.getResourceString(418), midlet.rootPane.message);
		assertEquals(600, game().mySecondsLeft);
		// A 26 record for side 1 shows text 308 and sets the opponent's clock to 590.
		midlet.gameMessageReceived(gameMessage("26|1|P:63:4:4|590|1"));
		assertEquals(midlet.getResourceString(308), midlet.rootPane.message);
		assertEquals(590, game().opponentSecondsLeft);
		midlet.gameMessageReceived(DataRecord.createGroup("m:other")); // another match's message is not read
		guest.session.disconnect();
	}
}
