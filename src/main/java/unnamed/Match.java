/*
 * Holds one lobby match, usually built by parseMatch from string tokens, with its players kept in
 * a Hashtable keyed by getName. getKey is the part of the id after ':' and becomes the display
 * name when that token is empty. Host checks compare against a player's base name.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class Match {
	public final String id;

	private int status = 0;
	private String variant;
	private String host;
	private String displayName;
	private boolean started;
	/**
	 * Keyed by PlayerStats.getName().
	 */
	private Hashtable players = new Hashtable();

	public int top;
	public int bottom;
	public String password;

	public Match(String id) {
		this.id = id;
	}

	public String getKey() {
		return StringUtil.substringAfter(id, ":");
	}

	/**
	 * Builds a new array on each call, in the Hashtable's enumeration order rather than the order
	 * players were added.
	 */
	public PlayerStats[] getPlayers() {
		PlayerStats[] players = new PlayerStats[this.players.size()];
		int index = 0;
		for (Enumeration enu = this.players.elements(); enu.hasMoreElements(); ) {
			players[index++] = (PlayerStats) enu.nextElement();
		}

		return players;
	}

	public void addPlayer(PlayerStats p) {
		// A player whose name is already present replaces the earlier entry.
		this.players.put(p.getName(), p);
	}

	/**
	 * Token layout: id, variant, host, status (must parse as an int), display name, started
	 * flag ("1" means started), optional password, then player names from index 7. At least six
	 * tokens are required.
	 */
	public static Match parseMatch(String[] tokens) {
		Match m = new Match(tokens[0]);
		m.variant = tokens[1];

		m.host = tokens[2];
		m.status = Integer.parseInt(tokens[3]);

		if (tokens[4].equals("")) {
			m.displayName = m.getKey();
		} else {
			m.displayName = tokens[4];
		}

		m.started = tokens[5].equals("1");

		// A present but empty password token is kept, and hasPassword then reports false.
		m.password = tokens.length > 6 ? tokens[6] : null;

		for (int i = 7; i < tokens.length; i++) {
			m.addPlayer(new PlayerStats(tokens[i]));
		}

		return m;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getStatus() {
		return status;
	}


	public boolean hasPassword() {
		return password != null && !password.equals("");
	}

	public String getHost() {
		return host;
	}

	public boolean isHostPlayer(PlayerStats p) {
		return host.equals(p.getBaseName());
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Removal uses the given string as the key, so it only matches when it equals the name the
	 * player was stored under.
	 */
	public void removePlayer(String baseName) {
		players.remove(baseName);
	}

	public PlayerStats getPlayer(String name) {
		return (PlayerStats) players.get(name);
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setHost(String baseName) {
		host = baseName;
	}

	public void setDisplayName(String s) {
		displayName = s;
	}

}
