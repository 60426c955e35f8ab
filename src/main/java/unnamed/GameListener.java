/*
 * Callbacks for lobby and match events: matches created, removed, started or changing presence,
 * players joining, leaving or being kicked, game and chat messages, broadcasts, disconnection and
 * leaving a game.
 */
package unnamed;

public interface GameListener {
	public void matchCreated(Match match);
	public void matchRemoved(Match match);
	public void gameMessageReceived(DataRecord msg);
	public void playerJoinedMatch(Match match, PlayerStats player);
	public void playerLeftMatch(Match match, PlayerStats player);
	public void playerKickedMatch(Match match, PlayerStats player);
	public void matchStarted(Match match);
	public void matchPresenceChanged(Match match);

	public void disconnect();

	public void broadcastMessage(String text);
	public void chatErrorMsg(DataRecord msg);
	public void chatRecieved(DataRecord msg);

	public void leaveGame(int rank, int reason, String matchId);
}
