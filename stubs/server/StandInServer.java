/*
 * Stand-in for the game's server, which cannot be had here. It answers what the client code sends:
 * login, captcha and sign-up, the channel, the match list, matches with their players, and relays
 * play and chat between the two players of a match. It does not judge moves. It keeps everything in
 * memory, speaks the socket transport (zero-ended XML messages) and the HTTP one (the GET probe, msg,
 * wait and id posts and polls), serves the settings text of the updates URL, and reads console
 * commands on its standard input (broadcast, drop, left, list).
 *
 * Start: java -cp "target/classes:target/lib/*" server.StandInServer [socketPort] [httpPort]
 */
package server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.DataRecord;
import unnamed.PackedRecord;
import unnamed.TreeParser;
import unnamed.XmlBuilder;
import unnamed.XmlElement;

public class StandInServer {
	static final String GAME = "chess";
	static final String OPENING = "R:5:0:0\tN:4:1:0\tB:3:2:0\tQ:2:3:0\tK:1:4:0\tB:6:5:0\tN:7:6:0\tR:8:7:0"
			+ "\tP:9:0:1\tP:10:1:1\tP:11:2:1\tP:12:3:1\tP:13:4:1\tP:14:5:1\tP:15:6:1\tP:16:7:1"
			+ "\tP:59:0:6\tP:60:1:6\tP:61:2:6\tP:62:3:6\tP:63:4:6\tP:64:5:6\tP:65:6:6\tP:66:7:6"
			+ "\tR:55:0:7\tN:54:1:7\tB:53:2:7\tQ:52:3:7\tK:51:4:7\tB:56:5:7\tN:57:6:7\tR:58:7:7";
	/** Refusal codes; each has a text in /ichess-en.txt ("401", "410" or "405" cases). */
	static final int WRONG_PASSWORD = 2, MATCH_PASSWORD = 1, MATCH_FULL = 2, MATCH_GONE = 3, LOGIN_TAKEN = 5, WRONG_CAPTCHA = 1074;

	final int socketPort;
	final int httpPort;
	/** Encrypted login → {player name, encrypted password}; equal inputs give equal text. */
	final Map<String, String[]> accounts = new HashMap<String, String[]>();
	final List<Peer> peers = new ArrayList<Peer>();
	final Map<String, Match> matches = new HashMap<String, Match>();
	final Map<String, HttpPeer> sessions = new HashMap<String, HttpPeer>();
	final Random random = new Random();
	int nextPlayer = 1, nextMatch = 1, nextSession = 1;

	public StandInServer(int socketPort, int httpPort) {
		this.socketPort = socketPort;
		this.httpPort = httpPort;
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 7001,
				args.length > 1 ? Integer.parseInt(args[1]) : 7002);
		server.start();
		server.console(new BufferedReader(new InputStreamReader(System.in)));
	}

	public void start() throws IOException {
		final ServerSocket listener = new ServerSocket(socketPort);
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					new SocketPeer(listener.accept()).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();

		HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		http.createContext("/game", this::game);
		http.createContext("/settings", this::settings);
		http.start();
		log("listening: socket " + socketPort + ", http " + httpPort + " (/game, /settings)");
	}

	static void log(String text) {
		System.out.println("[stand-in] " + text);
	}

	// ---------------------------------------------------------------- console

	void console(BufferedReader in) throws IOException {
		log("console: broadcast TEXT | drop NAME | left NAME | list");
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] words = line.trim().split(" ", 2);
			String arg = words.length > 1 ? words[1] : "";
			synchronized (this) {
				if (words[0].equals("broadcast")) {
					for (Peer p : peers) {
						p.send(value(340, 0, "Server", arg));
					}
				} else if (words[0].equals("drop")) {
					for (Peer p : new ArrayList<Peer>(peers)) {
						if (arg.equals(p.name)) {
							p.close();
							gone(p);
						}
					}
				} else if (words[0].equals("left")) {
					for (Peer p : peers) {
						if (arg.equals(p.name)) {
							p.send(value(213, 8, GAME));
						}
					}
				} else if (words[0].equals("list")) {
					for (Peer p : peers) {
						log(p.name + (p.match == null ? "" : " in " + p.match.id));
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------- messages

	static String escape(String field) {
		return field.replace("%", "%25").replace("|", "%7C").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A value record with its reply index. */
	static String value(int version, int index, String... fields) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			text.append(i > 0 ? "|" : "").append(escape(fields[i]));
		}
		XmlBuilder xb = new XmlBuilder();
		xb.writeElement("v", new String[] {"c", "r"}, new String[] {String.valueOf(version), String.valueOf(index)}, text.toString());
		return xb.toString();
	}

	/** A game message of a match. */
	static String group(String matchId, int type, Object... fields) {
		PackedRecord packed = new PackedRecord(type);
		for (Object f : fields) {
			packed.addString(String.valueOf(f));
		}
		DataRecord record = DataRecord.createGroup(matchId);
		record.setText(packed.serialize());
		XmlBuilder xb = new XmlBuilder();
		record.write(xb);
		return xb.toString();
	}

	/** Parses and answers one message of a peer. */
	synchronized void receive(Peer from, String text) {
		try {
			XmlElement node = from.parser.parse(text);
			if (node.getName().equals("v")) {
				DataRecord record = DataRecord.createNamedValue(node.getIntAttribute("c"), node.getAttribute("s"));
				if (node.getText() != null) {
					record.parseValues(node.getText());
				}
				request(from, record);
			} else if (node.getName().equals("g")) {
				DataRecord record = DataRecord.createGroup(node.getAttribute("m"));
				record.setText(node.getText());
				Match m = matches.get(record.getLabel());
				if (m != null && m.peers.contains(from)) {
					play(from, m, PackedRecord.deserialize(record));
				}
			}
		} catch (Exception e) {
			log("bad message from " + from.name + ": " + text + " (" + e + ")");
		}
	}

	String field(DataRecord r, int i) {
		return i < r.valueCount() ? r.getValue(i) : "";
	}

	static String strip(String encrypted) {
		return encrypted.startsWith("##") ? encrypted.substring(2) : encrypted;
	}

	void request(Peer from, DataRecord r) throws IOException {
		switch (r.version) {
		case 0: // keep-alive answer
			break;
		case 10: { // login
			String login = strip(field(r, 1)), password = strip(field(r, 2));
			String[] account = accounts.get(login);
			if (account == null) {
				account = new String[] {"Player" + nextPlayer++, password};
				accounts.put(login, account);
			} else if (!account[1].equals(password)) {
				from.send(value(11, WRONG_PASSWORD));
				return;
			}
			from.name = account[0];
			log(from.name + " logged in");
			from.send(value(11, 0, from.name, GAME, "0\t1"));
			break;
		}
		case 402: { // captcha
			from.captchaId = "cap" + random.nextInt(1000000);
			from.captchaCode = String.valueOf(1000 + random.nextInt(9000));
			from.send(value(403, 0, from.captchaId, captcha(from.captchaCode)));
			break;
		}
		case 404: { // sign up
			String login = strip(field(r, 0));
			if (from.captchaCode == null || !field(r, 2).equals(from.captchaId) || !field(r, 3).trim().equals(from.captchaCode)) {
				log("sign-up refused: wrong captcha answer");
				from.send(value(405, WRONG_CAPTCHA));
			} else if (accounts.containsKey(login)) {
				log("sign-up refused: login taken");
				from.send(value(405, LOGIN_TAKEN));
			} else {
				accounts.put(login, new String[] {"Player" + nextPlayer++, strip(field(r, 1))});
				log("signed up " + accounts.get(login)[0]);
				from.send(value(405, 0));
			}
			from.captchaCode = null;
			break;
		}
		case 242: // join channel
			from.inChannel = true;
			from.send(value(243, 0, field(r, 0), field(r, 1), "lobby\tlocalhost\t0\t" + peers.size()));
			break;
		case 214: { // list matches
			List<String> fields = new ArrayList<String>();
			fields.add(field(r, 0));
			fields.add(field(r, 1));
			for (Match m : matches.values()) {
				fields.add(m.record());
			}
			from.send(value(215, 0, fields.toArray(new String[0])));
			break;
		}
		case 24: { // create match
			String password = r.valueCount() > 3 ? field(r, 2) : "";
			String name = r.valueCount() > 3 ? field(r, 3) : field(r, 2);
			Match m = new Match("m:" + nextMatch++, name, password, from);
			matches.put(m.id, m);
			leave(from);
			from.match = m;
			from.send(value(25, 0, field(r, 0), m.record()));
			toChannel(value(228, 0, m.record()), from);
			break;
		}
		case 28: { // join match
			Match m = matches.get(field(r, 0));
			int refusal = m == null ? MATCH_GONE : m.peers.size() >= 2 ? MATCH_FULL
					: !m.password.equals("") && !m.password.equals(field(r, 1)) ? MATCH_PASSWORD : 0;
			if (refusal != 0) {
				from.send(value(29, refusal));
				break;
			}
			leave(from);
			m.peers.add(from);
			m.rank.put(from, 0);
			from.match = m;
			from.send(value(29, 0, m.record()));
			toChannel(value(218, 0, m.id, m.entry(3, from)), null);
			config(m);
			break;
		}
		case 210: // leave match
			leave(from);
			from.send(value(211, 0));
			break;
		case 318: // player info
			from.send(value(319, 0, "0\t0\t0"));
			break;
		case 320: // wallet
			from.send(value(321, 0, field(r, 0)));
			break;
		case 12: // logout
			gone(from);
			break;
		case 30: { // chat
			Match m = matches.get(field(r, 1));
			String text = field(r, 2);
			if (m == null || !m.peers.contains(from)) {
				from.send(value(31, 5, field(r, 0), field(r, 1)));
			} else if (text.startsWith("/kick ") && m.host == from) {
				for (Peer p : new ArrayList<Peer>(m.peers)) {
					if (p != from && p.name.equals(text.substring(6).trim())) {
						toChannel(value(218, 0, m.id, m.entry(6, p)), null);
						m.peers.remove(p);
						p.match = null;
						config(m);
					}
				}
			} else {
				for (Peer p : m.peers) {
					p.send(value(32, 0, field(r, 0), m.id, text, from.name));
				}
			}
			break;
		}
		default:
			log("unanswered request " + r.version + " from " + from.name);
		}
	}

	/** A PNG of the code, in Base64. */
	static String captcha(String code) throws IOException {
		BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 120, 40);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
		g.drawString(code, 30, 30);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return Base64.getEncoder().encodeToString(png.toByteArray());
	}

	// ---------------------------------------------------------------- matches

	class Match {
		final String id, name, password;
		Peer host;
		final List<Peer> peers = new ArrayList<Peer>();
		final Map<Peer, Integer> rank = new HashMap<Peer, Integer>();
		int status, hostColour = 1, timeLimit, turn;
		int[] secondsLeft = new int[2];
		long turnStart;
		final Map<String, String> squareOf = new HashMap<String, String>();
		final Map<String, String> idAt = new HashMap<String, String>();

		Match(String id, String name, String password, Peer host) {
			this.id = id;
			this.name = name;
			this.password = password == null ? "" : password;
			this.host = host;
			peers.add(host);
			rank.put(host, 1);
		}

		/** id, variant, host, status, name, started, password marker, players. */
		String record() {
			StringBuilder sb = new StringBuilder(id + "\t" + GAME + "\t" + host.name + "\t" + status + "\t" + name + "\t"
					+ (status == 1 ? "1" : "0") + "\t" + (password.equals("") ? "" : "*"));
			for (Peer p : peers) {
				sb.append('\t').append(p.name);
			}
			return sb.toString();
		}

		/** The host plays side 0, the guest side 1. */
		int slot(Peer p) {
			return p == host ? 0 : 1;
		}

		/** A player entry of 218: tier (3 joined, 2 left, 6 kicked), name, rank, slot. */
		String entry(int tier, Peer p) {
			return tier + "\t" + p.name + "\t0\t-\t-\t" + slot(p);
		}

		int colour(int slot) {
			return slot == 0 ? hostColour : 3 - hostColour;
		}

		void sendAll(String message) {
			for (Peer p : peers) {
				p.send(message);
			}
		}
	}

	/** The match config (11): theme, time limit, and name:slot:rank:colour of each player. */
	void config(Match m) {
		StringBuilder players = new StringBuilder();
		for (Peer p : m.peers) {
			players.append(players.length() > 0 ? "\t" : "").append(p.name).append(':').append(m.slot(p)).append(':')
					.append(p == m.host ? 1 : m.rank.get(p)).append(':').append(m.colour(m.slot(p)));
		}
		m.sendAll(group(m.id, 11, 0, m.timeLimit, players));
	}

	/**
	 * A message to everyone in the channel but one (or none): match created, over, and each change
	 * of a match's players (218), so each list shows the match as it stands.
	 */
	void toChannel(String message, Peer except) {
		for (Peer p : peers) {
			if (p.inChannel && p != except) {
				p.send(message);
			}
		}
	}

	/** Takes the peer out of its match; the one left behind hosts it, an empty match is removed. */
	void leave(Peer p) {
		Match m = p.match;
		if (m == null) {
			return;
		}
		p.match = null;
		m.peers.remove(p);
		m.rank.remove(p);
		if (m.peers.isEmpty()) {
			matches.remove(m.id);
			for (Peer other : peers) {
				if (other.inChannel && other.match == null) {
					other.send(value(217, 0, m.id));
				}
			}
			return;
		}
		String left = m.entry(2, p);
		if (m.host == p) {
			m.host = m.peers.get(0);
			m.rank.put(m.host, 1);
		}
		m.status = 0;
		toChannel(value(218, 0, m.id, left), p); // the one who left has the reply to its request
		config(m);
	}

	void gone(Peer p) {
		leave(p);
		peers.remove(p);
		if (p instanceof HttpPeer) {
			sessions.remove(((HttpPeer) p).session);
		}
	}

	void play(Peer from, Match m, PackedRecord cmd) {
		int slot = m.slot(from);
		switch (cmd.type) {
		case 10: // config, the host's choice
			if (from == m.host) {
				m.hostColour = cmd.getInt(1);
				m.timeLimit = cmd.getInt(2);
			}
			config(m);
			break;
		case 14: // ready
			m.rank.put(from, cmd.getInt(0));
			m.sendAll(group(m.id, 14, cmd.getInt(0), slot));
			break;
		case 19: { // start
			m.status = 1;
			m.squareOf.clear();
			m.idAt.clear();
			for (String piece : OPENING.split("\t")) {
				String[] t = piece.split(":");
				m.squareOf.put(t[1], t[2] + ":" + t[3]);
				m.idAt.put(t[2] + ":" + t[3], t[1]);
			}
			m.secondsLeft[0] = m.secondsLeft[1] = m.timeLimit;
			m.turn = m.colour(0) == 1 ? 0 : 1;
			m.turnStart = System.currentTimeMillis();
			m.sendAll(value(216, 0, m.id));
			m.sendAll(group(m.id, 23, OPENING));
			m.sendAll(group(m.id, 24, m.turn));
			break;
		}
		case 25: { // move
			String[] t = cmd.getString(1).split(":");
			String id = t[1], to = t[2] + ":" + t[3], from2 = m.squareOf.get(id);
			String letter = cmd.size() > 2 && !cmd.getString(2).equals("") ? cmd.getString(2) : t[0];
			List<String> moved = new ArrayList<String>();
			moved.add(letter + ":" + id + ":" + to);
			if (from2 != null) {
				int fromFile = from2.charAt(0) - '0', toFile = t[2].charAt(0) - '0';
				if (t[0].equals("P") && fromFile != toFile && !m.idAt.containsKey(to)) {
					m.squareOf.remove(m.idAt.remove(toFile + ":" + from2.charAt(2))); // en passant
				}
				place(m, id, to);
				if (t[0].equals("K") && Math.abs(toFile - fromFile) == 2) {
					String corner = (toFile > fromFile ? 7 : 0) + ":" + t[3];
					String rook = m.idAt.get(corner);
					String rookTo = (toFile > fromFile ? toFile - 1 : toFile + 1) + ":" + t[3];
					if (rook != null) {
						place(m, rook, rookTo);
						moved.add("R:" + rook + ":" + rookTo);
					}
				}
			}
			long now = System.currentTimeMillis();
			if (m.timeLimit > 0) {
				m.secondsLeft[slot] = Math.max(0, m.secondsLeft[slot] - (int) ((now - m.turnStart) / 1000));
			}
			m.turnStart = now;
			m.turn = 1 - slot;
			log(from.name + " moves " + String.join(" ", moved));
			m.sendAll(group(m.id, 26, slot, String.join("\t", moved), m.secondsLeft[slot]));
			m.sendAll(group(m.id, 24, m.turn));
			break;
		}
		case 28: // 1 resign, 2 draw offer
			log(from.name + (cmd.getInt(0) == 1 ? " resigns" : " offers a draw"));
			if (cmd.getInt(0) == 1) {
				result(m, slot, 0);
			} else {
				other(m, from).send(group(m.id, 28, 1));
			}
			break;
		case 29: // answer to a draw offer
			log(from.name + (cmd.getString(1).equals("1") ? " accepts the draw" : " declines the draw"));
			other(m, from).send(group(m.id, 29, cmd.getString(0), cmd.getString(1)));
			if (cmd.getString(1).equals("1")) {
				result(m, slot, 2);
			}
			break;
		}
	}

	void place(Match m, String id, String square) {
		String old = m.squareOf.get(id);
		if (old != null) {
			m.idAt.remove(old);
		}
		String taken = m.idAt.put(square, id);
		if (taken != null && !taken.equals(id)) {
			m.squareOf.remove(taken);
		}
		m.squareOf.put(id, square);
	}

	Peer other(Match m, Peer p) {
		for (Peer q : m.peers) {
			if (q != p) {
				return q;
			}
		}
		return p;
	}

	/** 39 for both players: the slot's result (0 lost, 1 won, 2 draw) and the other's. */
	void result(Match m, int slot, int result) {
		int otherResult = result == 2 ? 2 : 1 - result;
		m.sendAll(group(m.id, 39, slot + "\t" + result + "\t0\t0\t1", (1 - slot) + "\t" + otherResult + "\t0\t0\t1"));
		m.status = 2;
		toChannel(value(226, 0, m.id), null);
	}

	// ---------------------------------------------------------------- transports

	abstract class Peer {
		String name = "?";
		Match match;
		boolean inChannel;
		String captchaId, captchaCode;
		final TreeParser parser = new TreeParser();

		abstract void send(String xml);

		abstract void close();
	}

	/** Zero-ended XML messages over a socket, both ways. */
	class SocketPeer extends Peer implements Runnable {
		final Socket socket;
		final OutputStream out;

		SocketPeer(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		void start() {
			synchronized (StandInServer.this) {
				peers.add(this);
			}
			log("socket connection");
			new Thread(this).start();
		}

		public void run() {
			try {
				InputStream in = socket.getInputStream();
				ByteArrayOutputStream message = new ByteArrayOutputStream();
				for (int ch = in.read(); ch != -1; ch = in.read()) {
					if (ch == 0) {
						receive(this, message.toString("UTF-8"));
						message.reset();
					} else {
						message.write(ch);
					}
				}
			} catch (IOException e) {
				// the connection ended
			}
			synchronized (StandInServer.this) {
				gone(this);
			}
			close();
		}

		synchronized void send(String xml) {
			try {
				out.write(xml.getBytes("UTF-8"));
				out.write(0);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** A session of the HTTP transport: what waits for it goes out with its next post or poll. */
	class HttpPeer extends Peer {
		final String session;
		final List<String> queue = new ArrayList<String>();

		HttpPeer(String session) {
			this.session = session;
		}

		void send(String xml) {
			queue.add(xml);
		}

		void close() {
			sessions.remove(session);
		}

		String drain() throws IOException {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < queue.size(); i++) {
				sb.append(sb.length() > 0 ? "&" : "").append("msg").append(i).append('=').append(URLEncoder.encode(queue.get(i), "UTF-8"));
			}
			queue.clear();
			return sb.toString();
		}
	}

	void game(HttpExchange exchange) throws IOException {
		String reply = "";
		int status = 200;
		if (exchange.getRequestMethod().equals("POST")) {
			Map<String, String> form = new HashMap<String, String>();
			String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			synchronized (this) {
				HttpPeer peer = sessions.get(form.get("id"));
				if (form.get("id") == null) {
					peer = new HttpPeer("s" + nextSession++ + "x" + random.nextInt(100000));
					sessions.put(peer.session, peer);
					peers.add(peer);
					log("http session " + peer.session);
				}
				if (peer == null) {
					status = 404; // a dropped or unknown session
				} else {
					if (form.get("msg") != null) {
						receive(peer, form.get("msg"));
					}
					if (form.get("id") == null) {
						String queued = peer.drain();
						reply = "id=" + peer.session + (queued.equals("") ? "" : "&" + queued);
					} else if (form.get("msg") == null) {
						reply = peer.drain();
					}
				}
			}
		}
		respond(exchange, status, reply);
	}

	/** The settings text ChessMidlet.updateNewSettings reads: version, force-update, then the settings. */
	void settings(HttpExchange exchange) throws IOException {
		respond(exchange, 200, "version=1.0.7\nforceUpdate=1.0.0\nhost=localhost\nport=" + socketPort
				+ "\nhttpURL=http://localhost:" + httpPort + "/game");
	}

	static void respond(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
