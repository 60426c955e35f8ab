/*
 * Runs the program's login, sign-up, match list, room and session requests against a StandInServer
 * in the same JVM, with sockets on port 7001 and HTTP on port 7002, and with the MIDlet driven
 * headless through Host. Tests reach the program by setting its form fields and invoking command
 * listeners on the event thread, by pressing keys, and by calling screen actions directly. Other
 * players are OtherPlayer objects with their own GameSession, and each logs what it receives as
 * strings. A daemon thread records each alert as it appears, command clears that record, and
 * alertText reports the first error since the last command. Before each test, loggedOut waits out
 * pending tasks and resets the connection, the stored records and the server's matches.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valvonix.ichess.ChessMIDlet;

import server.StandInServer;

/**
 * The online jobs of part 1, run headless against the stand-in server in the same test run. The
 * other player is a second GameSession, as the program joins one to its screens.
 */
public class OnlineTest {
	/**
	 * Shared with OnlinePlayTest through its static import of this class.
	 */
	static ChessMIDlet midlet;
	static StandInServer server;
	/**
	 * Counts logins so that each logIn uses a fresh user name: user1, user2 and so on.
	 */
	static int logins;

	@BeforeClass
	public static void start() throws Exception {
		// The two ports are the ones the sessions below connect to: 7001 for sockets and 7002 for
		// the HTTP URL.
		server = new StandInServer(7001, 7002);
		server.start();
		// Host.start launches the MIDlet only on its first call, so a second test class reuses the
		// same MIDlet.
		midlet = Host.start();
		assertTrue(Host.waitForState(ChessMIDlet.STATE_MAIN_MENU, 10000));
	}

	@Before
	public void loggedOut() throws Exception {
		// the tasks of the test before end first (one may still wait for a reply, and start another
		// 100 ms later)
		for (int i = 0; i < 3; i++) {
			final java.util.concurrent.CountDownLatch idle = new java.util.concurrent.CountDownLatch(1);
			// Each round schedules an empty task 300 ms out and waits up to 35 s for it to run, so
			// tasks queued before it have had their turn. Three rounds also catch a task that an
			// earlier one scheduled 100 ms later.
			midlet.scheduleTask(new java.util.TimerTask() {
				public void run() {
					idle.countDown();
				}
			}, 300, -1);
			idle.await(35, java.util.concurrent.TimeUnit.SECONDS);
		}
		// Only a connected client is disconnected.
		if (midlet.client.isConnected()) {
			midlet.client.disconnect();
		}
		// Clears each stored record from the login record through the game id, so nothing
		// remembered carries over into the next test.
		for (int record = ChessMidlet.RECORD_LOGININFO; record <= ChessMidlet.RECORD_GAME_ID; record++) {
			midlet.saveRecordStoreData(record, null);
		}
		midlet.goState(ChessMIDlet.STATE_MAIN_MENU, true);
		// The main menu is drawn on the canvas, so the canvas must be the screen shown.
		assertTrue(Host.waitFor(() -> current() == midlet.canvas, 3000));
		// Polls the server's private matches map by reflection until the rooms from the test
		// before are removed.
		assertTrue("the matches of the test before are gone", Host.waitFor(() -> ((java.util.Map) Host.field(server, "matches")).isEmpty(), 3000));
	}

	/** A player of its own, logged in and in the channel, as the program's GameSession joins them. */
	static class OtherPlayer implements GameListener {
		/**
		 * The session reports to this object as its listener.
		 */
		final GameSession session = new GameSession(this);
		/**
		 * Events are strings with a kind prefix, which the tests read with contains and
		 * startsWith. Vector is synchronized, so the session's thread can add events while a test
		 * thread reads them.
		 */
		final Vector events = new Vector();

		OtherPlayer(String login) throws Exception {
			session.connect("localhost", 7001);
			// The login is sent with a ## prefix and a password of the login plus pw. A reply of 0
			// means it was accepted.
			assertEquals(0, session.login("##" + login, login + "pw", "chess"));
			// Joins the lobby channel, whose key is built from the channel id returned at login.
			assertEquals(0, session.joinChannel(GameSession.makeChannelKey(session.getChannelId(), "lobby")));
		}

		public void matchCreated(Match match) {}
		public void matchRemoved(Match match) {}
		/**
		 * Game records are logged with their packed text, which saw matches by prefix.
		 */
		public void gameMessageReceived(DataRecord msg) { events.addElement("game " + msg.getText()); }
		public void playerJoinedMatch(Match match, PlayerStats player) { events.addElement("joined " + player.getName()); }
		public void playerLeftMatch(Match match, PlayerStats player) { events.addElement("left " + player.getName()); }
		public void playerKickedMatch(Match match, PlayerStats player) { events.addElement("kicked " + player.getName()); }
		public void matchStarted(Match match) { events.addElement("started"); }
		public void matchPresenceChanged(Match match) {}
		public void disconnect() { events.addElement("disconnected"); }
		public void broadcastMessage(String text) { events.addElement("broadcast " + text); }
		public void chatErrorMsg(DataRecord msg) {}
		/**
		 * Value 2 of a chat record is the line, after the channel id and the match id.
		 */
		public void chatRecieved(DataRecord msg) { events.addElement("chat " + msg.getValue(2)); }
		public void leaveGame(int rank, int reason, String matchId) {}
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * The error alerts shown since the last command. The host's alert timers end whatever alert is
	 * shown when they run out, so an alert may stand only briefly: a watcher notes each one.
	 */
	static final Vector errors = new Vector();
	/** Every alert's text since the last command: a timer left by an earlier alert may end one at once. */
	static final Vector alerts = new Vector();

	static {
		// Polls the shown screen every 2 ms and notes an alert only when the screen changes to it,
		// so an alert that stays shown is counted once.
		Thread watcher = new Thread(() -> {
			Displayable last = null;
			while (true) {
				// Nothing is read until the MIDlet has started.
				Displayable now = midlet == null ? null : current();
				if (now != last && now instanceof Alert) {
					alerts.addElement(((Alert) now).getString());
					if (((Alert) now).getType() == AlertType.ERROR) {
						errors.addElement(((Alert) now).getString());
					}
				}
				last = now;
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// Runs as a daemon so that it does not keep the JVM alive after the tests.
		watcher.setDaemon(true);
		watcher.start();
	}

	/** The text of the first error alert shown after the last command. */
	static String alertText() throws Exception {
		// Fails the test if no error alert appears within 10 s. The first error is returned, so
		// later alerts cannot hide it.
		assertTrue(Host.waitFor(() -> !errors.isEmpty(), 10000));
		return (String) errors.firstElement();
	}

	static void loginForm(String login, String password, boolean remember) throws Exception {
		midlet.goState(ChessMIDlet.STATE_LOGIN, true);
		assertTrue(Host.waitFor(() -> current() == midlet.frmLogin, 3000));
		midlet.txfLogin.setString(login);
		midlet.txfPassword.setString(password);
		// Index 0 of the choice is the remember box.
		midlet.choRememberLogin.setSelectedIndex(0, remember);
		command(midlet.cmdLogin, midlet.frmLogin);
	}

	/** The user picks a command of the screen shown. */
	static void command(Command c, Displayable screen) throws Exception {
		// Waits for the screen first, so that a command is never sent to a screen that is not yet
		// shown.
		assertTrue(Host.waitFor(() -> current() == screen, 5000));
		// The login and sign-up forms use the MIDlet as their listener, and every other screen is
		// handed to the match list screen.
		javax.microedition.lcdui.CommandListener listener = screen == midlet.frmLogin || screen == midlet.frmRegister ? midlet : list();
		// Both alert records are cleared just before the command, so they hold only what the
		// command causes.
		errors.clear();
		alerts.clear();
		// Returns when the listener has finished on the event thread, or after 10 s.
		Host.onEventThread(() -> listener.commandAction(c, screen));
	}

	/** Logs in a new player and waits for the loaded match list. */
	static void logIn() throws Exception {
		// The pre-increment makes the first name user1.
		loginForm("user" + ++logins, "secret", false);
		assertTrue(Host.waitForState(ChessMIDlet.STATE_SELECT_MATCH, 10000));
		// the list request follows the channel's join and ends the joining message (303)
		assertTrue(Host.waitFor(() -> midlet.client.getCurrentChannel() != null
				&& !midlet.getResourceString(303).equals(midlet.rootPane.message), 10000));
	}

	/** F1 through the host's input method opens the canvas's menu, F2 closes it: keys reach the canvas. */
	static void softKeysReachTheCanvas() throws Exception {
		assertTrue(Host.waitFor(() -> current() == midlet.canvas, 5000));
		// SOFT1 goes through the device's input method, as the window's F1 key does.
		Host.button("SOFT1");
		assertTrue("F1 reaches the canvas", Host.waitFor(() -> midlet.rootPane.openMenu != null, 3000));
		Host.button("SOFT2");
		assertTrue(Host.waitFor(() -> midlet.rootPane.openMenu == null, 3000));
	}

	static MatchListScreen list() throws Exception {
		return (MatchListScreen) Host.field(midlet, "mainScreen");
	}

	@Test
	public void loginChecksTheFormRemembersItAndReachesTheMatchList() throws Exception {
		// An empty login gives error 404, both as the alert and appended to the login field's
		// label.
		loginForm("", "", false);
		assertEquals(midlet.getResourceString(404), alertText());
		assertTrue(midlet.txfLogin.getLabel().indexOf(midlet.getResourceString(404)) > 0);
		// With a login but no password, the error is 405, marked on the password field.
		loginForm("erin", "", false);
		assertEquals(midlet.getResourceString(405), alertText());
		assertTrue(midlet.txfPassword.getLabel().indexOf(midlet.getResourceString(405)) > 0);

		loginForm("erin", "secret", true);
		assertTrue(Host.waitForState(ChessMIDlet.STATE_SELECT_MATCH, 10000));
		assertNotNull(midlet.client.getLocalPlayer());
		assertTrue("the empty list says so", Host.waitFor(() -> midlet.getResourceString(304).equals(midlet.rootPane.message), 10000));

		// After the disconnect, the login form is filled again from the remembered record.
		midlet.client.disconnect();
		midlet.goState(ChessMIDlet.STATE_LOGIN, true);
		assertEquals("erin", midlet.txfLogin.getString());
		assertTrue(midlet.choRememberLogin.isSelected(0));

		// A wrong password for a login that has signed up gives 4012, which is also kept as
		// lastStoredError.
		loginForm("erin", "other", false);
		assertEquals(midlet.getResourceString(4012), alertText());
		assertEquals(4012, midlet.lastStoredError);
	}

	@Test
	public void withoutAServerLoginSays406AndUpdateBringsTheSettingsBack() throws Exception {
		// The stored port and URL point at 7999, which the server does not use, and they override
		// the JAD's settings.
		midlet.saveRecordStoreData(ChessMidlet.RECORD_PORT, "7999");
		midlet.saveRecordStoreData(ChessMidlet.RECORD_HTTP_URL, "http://localhost:7999/game");
		loginForm("fay", "secret", false);
		if (!Host.waitFor(() -> !errors.isEmpty(), 6000)) {
			command(midlet.cmdLogin, midlet.frmLogin); // the host's alert timers may have ended it at once
		}
		assertEquals(midlet.getResourceString(406), alertText());

		// Update brings back the settings: alert 758 appears, the port returns to 7001 and the URL
		// returns to the 7002 address.
		command(midlet.cmdUpdate, midlet.frmLogin);
		assertTrue(Host.waitFor(() -> alerts.contains(midlet.getResourceString(758)), 10000));
		assertEquals("7001", midlet.getParam(ChessMidlet.PROPERTY_PORT, ""));
		assertEquals("http://localhost:7002/game", midlet.getParam(ChessMidlet.PROPERTY_HTTP_URL, ""));

		loginForm("fay", "secret", false);
		assertTrue(Host.waitForState(ChessMIDlet.STATE_SELECT_MATCH, 10000));
	}

	/** Fills the sign-up form and sends it; returns the error the form marks, after the new captcha came. */
	static int signUp(String login, String password, String confirm, String answer) throws Exception {
		// The login field is kept so that the wait can treat a replaced field, from a rebuilt
		// form, as a reply.
		TextField before = midlet.txfLogin;
		midlet.txfLogin.setString(login);
		midlet.txfPassword.setString(password);
		midlet.txfConfirmPassword.setString(confirm);
		midlet.txfAnswer.setString(answer);
		command(midlet.cmdRegister, midlet.frmRegister);
		// The wait's result is not checked, and lastStoredError is read however the wait ended.
		Host.waitFor(() -> midlet.txfLogin != before || midlet.state == ChessMIDlet.STATE_SELECT_MATCH, 10000);
		return midlet.lastStoredError;
	}

	@Test
	public void signUpChecksEachFieldThenTheCaptchaAndLogsIn() throws Exception {
		midlet.goState(ChessMIDlet.STATE_LOGIN, true);
		assertTrue(Host.waitFor(() -> current() == midlet.frmLogin, 3000));
		command(midlet.cmdSignup, midlet.frmLogin);
		assertTrue(Host.waitFor(() -> current() == midlet.frmRegister, 10000));
		assertNotNull("the captcha image is on the form", midlet.client.captchaImage);

		// Each call fixes one more field, so the next check in order gives its own error: empty
		// login, short login, missing password, short password, mismatch, then a login starting
		// with a digit.
		assertEquals(731, signUp("", "", "", ""));
		assertEquals(720, signUp("ab", "", "", ""));
		assertEquals(732, signUp("gina", "", "", ""));
		assertEquals(726, signUp("gina", "abc", "abc", ""));
		assertEquals(714, signUp("gina", "abcdef", "abcdeg", ""));
		assertEquals(721, signUp("2gina", "abcdef", "abcdef", ""));
		String captcha = midlet.client.captchaId;
		// A wrong answer gives 727, and a new captcha id is fetched.
		assertEquals(727, signUp("gina", "abcdef", "abcdef", "0"));
		assertNotEquals("a new captcha was fetched", captcha, midlet.client.captchaId);

		for (int i = 0; i < 4; i++) {
			Host.button("DOWN"); // the user goes down the fields to the answer, which takes the host's input
		}
		String code = null;
		// The right answer is read from the server's private peer list, taken from the peer whose
		// captcha id matches the client's.
		for (Object peer : (java.util.List) Host.field(server, "peers")) {
			if (midlet.client.captchaId.equals(Host.field(peer, "captchaId"))) {
				code = (String) Host.field(peer, "captchaCode");
			}
		}
		signUp("gina", "abcdef", "abcdef", code);
		assertTrue(Host.waitForState(ChessMIDlet.STATE_SELECT_MATCH, 10000));
		assertNotNull(midlet.client.getLocalPlayer());
		softKeysReachTheCanvas();
	}

	@Test
	public void theMatchListShowsOtherPlayersMatchesAndItsMenuWorks() throws Exception {
		// A new list screen handles DOWN with no matches loaded, and this must not throw.
		new MatchListScreen(midlet, midlet.canvas).handleKey(new KeyEvent(0, 0, Canvas.DOWN)); // before its list comes
		logIn();
		OtherPlayer b = new OtherPlayer("hal");
		OtherPlayer c = new OtherPlayer("ivy");
		assertEquals(0, b.session.createMatch("", "Room B"));
		assertEquals(0, c.session.createMatch("", "Room C"));
		assertTrue("created matches appear", Host.waitFor(() -> midlet.client.getMatches().length == 2, 5000));
		// A short pause lets the list settle before its selection is read.
		Thread.sleep(300);

		int first = ((Integer) Host.field(list(), "selectedIndex")).intValue();
		Host.key(Canvas.DOWN);
		// With two matches, DOWN from either index lands on the other one, hence 1 - first.
		assertEquals(1 - first, ((Integer) Host.field(list(), "selectedIndex")).intValue());
		Host.key(Canvas.UP);
		assertEquals(first, ((Integer) Host.field(list(), "selectedIndex")).intValue());

		// the second match is selected; then Room C goes and Room B fills up
		if (first == 0) Host.key(Canvas.DOWN);
		// Disconnecting c removes Room C.
		c.session.disconnect();
		OtherPlayer d = new OtherPlayer("joe");
		assertEquals(0, d.session.joinMatch(b.session.getCurrentMatch().id, ""));
		assertTrue(Host.waitFor(() -> midlet.client.getMatches().length == 1 && midlet.client.getMatches()[0].getPlayers().length == 2, 5000));
		// Action 4 on the selected full match shows text 759.
		list().onAction("4");
		assertEquals(midlet.getResourceString(759), midlet.rootPane.message);
		// Action 2 opens a form titled with text 919. The canvas is then shown again by hand.
		list().onAction("2");
		assertTrue(Host.waitFor(() -> current() instanceof Form && midlet.getResourceString(919).equals(current().getTitle()), 3000));
		midlet.display(midlet.canvas);
		assertTrue(Host.waitFor(() -> current() == midlet.canvas, 3000));
		// Action 9 goes back to the main menu and disconnects the client.
		list().onAction("9");
		assertEquals(ChessMIDlet.STATE_MAIN_MENU, midlet.state);
		assertFalse(midlet.client.isConnected());
		b.session.disconnect();
		d.session.disconnect();
	}

	@Test
	public void createMatchNeedsANameAndOpensThePreMatchRoom() throws Exception {
		logIn();
		// Action 0 builds the create form, whose private fields are read below.
		list().onAction("0");
		Form form = (Form) Host.field(list(), "createForm");
		Command create = (Command) Host.field(list(), "createCommand");
		((TextField) Host.field(list(), "nameField")).setString("");
		command(create, form);
		// An empty room name gives error 404.
		assertEquals(midlet.getResourceString(404), alertText());

		((TextField) Host.field(list(), "nameField")).setString("Room E");
		((TextField) Host.field(list(), "codeField")).setString("pw");
		// With a code set, the created room reports a password.
		command(create, form);
		assertTrue(Host.waitForState(ChessMIDlet.STATE_PREMATCH, 10000));
		assertEquals("Room E", midlet.client.getCurrentMatch().getDisplayName());
		assertTrue(midlet.client.getCurrentMatch().hasPassword());
		softKeysReachTheCanvas();
	}

	@Test
	public void joiningAsksThenChecksThePasswordAndOpensTheRoomForBoth() throws Exception {
		OtherPlayer host = new OtherPlayer("jay");
		assertEquals(0, host.session.createMatch("pw", "Room P"));
		logIn();
		assertEquals(1, midlet.client.getMatches().length);

		// FIRE on the only match, which has a password, first asks for confirmation.
		Host.key(Canvas.FIRE);
		assertTrue(Host.waitFor(() -> current() instanceof ConfirmAlert, 3000));
		Alert confirm = (Alert) current();
		confirm.getClass().getMethod("commandAction", Command.class, Displayable.class)
				.invoke(confirm, Host.field(confirm, "firstCommand"), confirm);
		Form passwordForm = (Form) Host.field(list(), "passwordForm");
		assertTrue(Host.waitFor(() -> current() == passwordForm, 3000));
		// After Back, Join through action 1 must show the password form again.
		command((Command) Host.field(list(), "backCommand"), passwordForm); // Back, then Join again
		assertTrue(Host.waitFor(() -> current() == midlet.canvas, 3000));
		list().onAction("1");
		assertTrue("a join after Back asks again", Host.waitFor(() -> current() == passwordForm, 3000));

		Command ok = (Command) Host.field(list(), "confirmCommand");
		((TextField) Host.field(list(), "passwordField")).setString("no");
		// A wrong password gives error 4101, and the program stays on the match list.
		command(ok, passwordForm);
		assertEquals(midlet.getResourceString(4101), alertText());
		assertEquals(ChessMIDlet.STATE_SELECT_MATCH, midlet.state);
		// Keys still reach the canvas after the refused join.
		softKeysReachTheCanvas();

		list().onAction("1");
		((TextField) Host.field(list(), "passwordField")).setString("pw");
		// The right password opens the room with both players, and the host sees the join.
		command(ok, passwordForm);
		assertTrue(Host.waitForState(ChessMIDlet.STATE_PREMATCH, 10000));
		assertEquals(2, midlet.client.getCurrentMatch().getPlayers().length);
		assertTrue(Host.waitFor(() -> host.events.contains("joined " + midlet.client.getLocalPlayer().getName()), 3000));
		host.session.disconnect();
	}

	@Test
	public void theListFollowsEachMatchsPlayersAndLeavesTheProgramsOwnRoomAlone() throws Exception {
		logIn();
		midlet.client.createMatch("", "Room O");
		midlet.goState(ChessMIDlet.STATE_PREMATCH, true);
		// -6 is the left soft key and opens the room's menu, where DOWN selects the second entry.
		Host.code(-6);
		Host.key(Canvas.DOWN);
		Menu roomMenu = midlet.rootPane.openMenu;
		assertEquals(1, roomMenu.getSelectedIndex());

		OtherPlayer host = new OtherPlayer("nia");
		OtherPlayer guest = new OtherPlayer("oto");
		assertEquals(0, host.session.createMatch("", "Room N"));
		String id = host.session.getCurrentMatch().id;
		assertTrue(Host.waitFor(() -> midlet.client.getMatches().length == 2, 5000));
		// what the list's Refresh reads
		java.util.concurrent.Callable<Integer> players = () -> {
			for (Match m : midlet.client.getMatches()) {
				if (m.id.equals(id)) {
					return m.getPlayers().length;
				}
			}
			return -1;
		};
		assertEquals(0, guest.session.joinMatch(id, ""));
		assertTrue("joined: full", Host.waitFor(() -> players.call() == 2, 5000));
		// A kick of the guest must reopen the match in the program's list and clear the guest's
		// own match.
		host.session.kickPlayer(guest.session.getLocalPlayer().getName());
		assertTrue("kicked: open", Host.waitFor(() -> players.call() == 1 && guest.session.getCurrentMatch() == null, 5000));
		assertEquals(0, guest.session.joinMatch(id, ""));
		assertTrue(Host.waitFor(() -> players.call() == 2, 5000));
		assertEquals(0, guest.session.leaveMatch());
		assertTrue("left: open", Host.waitFor(() -> players.call() == 1, 5000));

		assertSame("the program's own room and its menu stay as they were", roomMenu, midlet.rootPane.openMenu);
		assertEquals(1, roomMenu.getSelectedIndex());
		assertEquals("Room O", midlet.client.getCurrentMatch().getDisplayName());
		// -7, the other soft key, closes the menu again.
		Host.code(-7);
		host.session.disconnect();
		guest.session.disconnect();
	}

	@Test
	public void requestsGoThroughTheHttpTransportAndItsPolls() throws Exception {
		OtherPlayer socketPlayer = new OtherPlayer("kim");
		assertEquals(0, socketPlayer.session.createMatch("", "Room H"));
		// The HTTP session shares the socket player's listener, so its events go into the same
		// log.
		GameSession http = new GameSession(socketPlayer);
		http.connect("http://localhost:7002/game");
		assertEquals(0, http.login("##lee", "leepw", "chess"));
		assertEquals("replies after the first come with a poll", 0,
				http.joinChannel(GameSession.makeChannelKey(http.getChannelId(), "lobby")));
		// The refresh over HTTP returns the one match that was created over the socket.
		assertEquals(0, http.refreshMatches(-1, -1, null));
		assertEquals(1, http.getMatches().length);
		http.disconnect();
		socketPlayer.session.disconnect();
	}

	@Test
	public void refusedRequestsReturnTheirIndexAndCallsOutOfOrderAreRefused() throws Exception {
		OtherPlayer player = new OtherPlayer("max");
		GameSession again = new GameSession(player);
		again.connect("localhost", 7001);
		// A login that has signed up, given another password, is refused with index 2.
		assertEquals("a signed-up login with another password", 2, again.login("##max", "wrong", "chess"));
		try {
			// Before any channel is joined, createMatch throws IllegalStateException instead of
			// returning an index.
			again.createMatch(null, "no channel");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("NoGameOrChannel", e.getMessage());
		}
		assertEquals(0, player.session.createMatch("", "Room M"));
		try {
			// Joining while already in a match throws, even when it is the player's own match.
			player.session.joinMatch(player.session.getCurrentMatch().id, "");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("AlreadyInMatch", e.getMessage());
		}
		assertEquals(0, player.session.leaveMatch());
		assertNull(player.session.getCurrentMatch());
		// A match id the server does not have gives index 3.
		assertEquals("a match that is gone", 3, player.session.joinMatch("m:999", ""));
		again.disconnect();
		player.session.disconnect();
	}
}
