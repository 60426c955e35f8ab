/*
 * Parses a server entry from a string array of name, address, score and an optional depth and
 * extra value.
 */
package unnamed;

public class ServerEntry {
	private String name;
	private String address;
	private int score;
	private int depth;
	private String extra;

	public ServerEntry(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Needs at least three values; a missing depth stays 0 and a missing extra stays null.
	 */
	public static ServerEntry fromStrings(String[] values) {
		ServerEntry entry = new ServerEntry(values[0]);

		entry.address = values[1];
		entry.score = Integer.parseInt(values[2]);
		if (values.length>3) {
			entry.depth = Integer.parseInt(values[3]);
		}
		if (values.length>4) {
			entry.extra = values[4];
		}
		
		return entry;
	}

	public String getAddress() {
		return address;
	}

	public int getDepth() {
		return depth;
	}
}
