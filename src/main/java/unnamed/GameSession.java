/*
 * Client-side session for a game server. It owns a MessageChannel, turns each call into a numbered
 * request, and blocks in sendAndWait until handleMessage receives the reply whose version matches.
 * handleMessage either hands a message to the caller waiting for it or, when nobody waits, passes
 * server pushes about matches, chat and broadcasts to the GameListener. Calls depend on order:
 * connect, then login to get the session and channel ids, joinChannel before createMatch or
 * refreshMatches, and a current match before leaveMatch or kickPlayer. The tables of matches,
 * pending replies and slots are used both by the request methods and by handleMessage.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class GameSession
{
    private MessageChannel connection;
    private String sessionId;
    private String channelId;
    /**
     * Taken from the first value message that carries a name, and sent back in answer to each
     * message 0.
     */
    private String sessionKey;
    private GameListener listener;
    private PlayerStats localPlayer;
    public String captchaId;
    public Image captchaImage;
    private ServerEntry currentChannel;
    private Match currentMatch;
    /**
     * Known matches by id. refreshMatches replaces them, and pushes 216, 217, 218, 226 and 228
     * update them.
     */
    private Hashtable matches = new Hashtable();
    /**
     * Reply slots keyed by expected message version. sendAndWait adds a slot and handleMessage
     * removes it.
     */
    private Hashtable pendingReplies = new Hashtable();
    /**
     * Wallets keyed by slot number, filled by refreshSlots.
     */
    private Hashtable slots = new Hashtable();
    public SortedVector channels;

    public GameSession (GameListener listener)
    {
        this.listener = listener;
    }

    public void connect(String host, int port) throws IOException
    {
        connection = new MessageChannel(this, host, port);
        connection.start();
    }

    public void connect(String host) throws IOException
    {
        connection = new MessageChannel(this, host);
        connection.start();
    }

    public boolean isConnected()
    {
        // True from connect until disconnect; only the field is checked.
        return connection != null;
    }

    public boolean isLoggedIn()
    {
        // Set by a successful login and cleared by logout.
        return sessionId != null;
    }

    public int login(String userName, String password, String playerName)
    {
        // Request 10 carries a version string, the credentials, a null value and the player name,
        // followed by the int 2; the answer comes as message 11.
        DataRecord request = DataRecord.createValue(10);
        request.addValue("1.0");
        request.addValue(userName);
        request.addValue(password);
        request.addValue(null);
        request.addValue(playerName);
        request.addIntValue(2);
        DataRecord response = sendAndWait(request, 11);
        // a new session is in no channel and no match yet; after a disconnect the old ones stay
        // until here, for the screens that still leave them
        currentChannel = null;
        currentMatch = null;

        // Index 0 means success. Any other index is returned as it is and leaves sessionId
        // unchanged.
        if (response.getIndex() == 0)
        {
            sessionId = response.getValue(0);

            // Without a player name, neither the local player nor the channel id is set, so the
            // channel calls that check them will throw IllegalStateException.
            if (playerName != null)
            {
                localPlayer = new PlayerStats(sessionId);
                // A reply with more than three values carries a bonus first, which moves the
                // channel id and stats one place right. With four values, the bonus is at 1, the
                // channel at 2 and the stats at 3; otherwise the channel is at 1 and the stats at
                // 2.
                if (response.valueCount() > 3)
                {
                    localPlayer.setBonus(response.getIntValue(1, 0));
                    channelId = response.getValue(2);
                    localPlayer.parseStats(response.splitValue(3));
                }
                else
                {
                    channelId = response.getValue(1);
                    localPlayer.parseStats(response.splitValue(2));
                }
            }
        }
        return response.getIndex();
    }

    /**
     * If the image data does not decode, captchaImage keeps its old value while captchaId is still
     * replaced.
     */
    public int loadCaptcha()
    {
        // Request 402 carries no arguments; reply 403 holds the captcha id and the Base64 image.
        DataRecord response = sendAndWait(DataRecord.createValue(402), 403);
        if (response.getIndex() == 0)
        {
            captchaId = response.getValue(0);
            byte imageData[] = Base64.decode(response.getValue(1));
            if (imageData != null)
            {
                captchaImage = Image.createImage(imageData, 0, imageData.length);
            }
        }
        return response.getIndex();
    }

    public int register(String login, String password, String answer)
    {
        DataRecord request = DataRecord.createValue(404);
        request.addValue(login);
        request.addValue(password);
        // Sends the id from the last loadCaptcha, so loadCaptcha must run first.
        request.addValue(captchaId);
        request.addValue(answer);
        return sendAndWait(request, 405).getIndex();
    }


    /**
     * Adds one string value per argument, in order; a null array sends a request with no values.
     */
    private DataRecord sendRequest(int requestIndex, String args[], int replyIndex)
    {
        DataRecord request;
        int i;
        request = DataRecord.createValue(requestIndex);
        if (args != null)
        {
            for (i = 0; i < args.length; i++)
            {
                request.addValue(args[i]);
            }

        }
        return sendAndWait(request, replyIndex);
    }

    /**
     * Waits at most 30 seconds for the message whose version equals replyIndex. Pending waits are
     * keyed by reply index, so only one wait per index is held. If no reply arrives,
     * MessageException is thrown.
     */
    private DataRecord sendAndWait(DataRecord data, int replyIndex)
    {
        try
        {
            // The one-element array is both the mailbox and the lock on which the reply is
            // signalled.
            DataRecord reply[] = new DataRecord[1];
            // handleMessage stores the reply in this slot and wakes the waiting thread; the slot
            // is there before the request goes out, so a quick reply is not missed
            pendingReplies.put(new Integer(replyIndex), reply);
            connection.send(data);
            try
            {
                synchronized (reply)
                {
                    // Checking first covers a reply that arrived between send and this point;
                    // otherwise the wait ends on notify or after 30 seconds.
                    if (reply[0] == null) reply.wait(30000L);
                }
            }
            catch (InterruptedException e)
            {

            }
            // An interrupted wait is treated like a timeout. On a timeout the slot stays in
            // pendingReplies, so a late reply with that version goes into it and is not dispatched
            // as a push.
            if (reply[0] == null)
            {
                throw new MessageException("Expected: " + replyIndex);
            }
            else
            {
                return reply[0];
            }
        }
        catch (Throwable thrown)
        {
            // Any failure, including an IOException from send, is rethrown unchanged even though
            // this method declares no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    /** Callback for each message received from the connection. */
    public void handleMessage(DataRecord message)
    {

        boolean wasCurrent;
        DataRecord reply[];
        // A waiting request claims the message first. Because the slot is removed here, each slot
        // takes only one reply.
        reply = (DataRecord[])pendingReplies.remove(new Integer(message.version));

        if (reply == null)
        {
            if (message.isValue())
            {
                // The first named message sets the session key for the rest of the session.
                if (sessionKey == null && (message.name != null))
                {
                    sessionKey = message.name;
                }

                // Any exception while handling a push is caught here, so a malformed push is
                // ignored and handleMessage returns normally.
                try
                {
                    switch (message.version)
                    {
                        case 0:
                            // Message 0 is answered with a named value of version 0 that carries
                            // the stored session key.
                            send(DataRecord.createNamedValue(0, sessionKey));
                            break;

                        case 216:
                        {
                            Match match = (Match)matches.get(message.getValue(0));
                            if (match != null)
                            {
                                // Messages 216 and 226 differ only in passing 1 or 2 to
                                // setStatus. Ids of unknown matches are ignored.
                                match.setStatus(1);
                                listener.matchStarted(match);
                            }
                        }
                        break;

                        case 217:
                        {
                            // The match is removed from the table; the listener hears of it only
                            // if the match was known.
                            Match match = (Match)matches.remove(message.getValue(0));
                            if (match != null)
                            {
                                listener.matchRemoved(match);
                            }
                        }

                        break;

                        case 218:
                        {
                            Match match = (Match)matches.get(message.getValue(0));
                            if (match != null)
                            {
                                // update the players of the match
                                wasCurrent = match == currentMatch;
                                int presenceChanged = 0;
                                // Value 0 is the match id; each later value is one player record,
                                // and its tier selects the change.
                                for (int idx = 1; idx < message.valueCount(); idx++)
                                {
                                    PlayerStats player = PlayerStats.fromStrings(message.splitValue(idx));
                                    switch (player.getTier())
                                    {
                                        // Tier 1 adds a player with an unknown name. For a known
                                        // player it updates the slot and rank, and the level only
                                        // when the new one is positive. Only this tier leads to
                                        // matchPresenceChanged.
                                        case 1:
                                            PlayerStats existing = match.getPlayer(player.getName());
                                            if (existing == null)
                                            {
                                                match.addPlayer(player);
                                            }
                                            else
                                            {
                                                existing.setSlot(player.getSlot());
                                                existing.setRank(player.getRank());
                                                if (player.getLevel() > 0)
                                                {
                                                    existing.setLevel(player.getLevel());
                                                }
                                            }
                                            presenceChanged = 1;
                                            break;
                                        // Tier 2 is a leave. When the local player leaves, the
                                        // current match is cleared with no callback; when another
                                        // player leaves, playerLeftMatch is raised.
                                        case 2:
                                            match.removePlayer(player.getName());
                                            if (player.getName().equals(localPlayer.getName()))
                                            {
                                                if (wasCurrent)
                                                {
                                                    currentMatch = null;
                                                }
                                            }
                                            else if (wasCurrent)
                                            {
                                                listener.playerLeftMatch(match, player);
                                            }
                                            break;
                                        // Tier 3 is a join. For the local player it adds the
                                        // session's own localPlayer object rather than the parsed
                                        // copy.
                                        case 3:
                                            if (player.getName().equals(localPlayer.getName()))
                                            {
                                                match.addPlayer(localPlayer);
                                            }
                                            else
                                            {
                                                match.addPlayer(player);
                                                if (wasCurrent)
                                                {
                                                    listener.playerJoinedMatch(currentMatch, player);
                                                }
                                            }
                                            break;
                                        case 6:
                                            match.removePlayer(player.getName());
                                            // Kicks compare base names. The listener is told of its
                                            // own match, even when the local player is the one kicked.
                                            if (player.getBaseName().equals(localPlayer.getBaseName()))
                                            {
                                                currentMatch = null;
                                            }
                                            if (wasCurrent)
                                            {
                                                listener.playerKickedMatch(match, player);
                                            }
                                            break;
                                    }
                                }

                                if (presenceChanged != 0)
                                {
                                    listener.matchPresenceChanged(match);
                                }
                            }
                        }
                        break;

                        case 226:
                        {
                            Match match = (Match)matches.get(message.getValue(0));
                            if (match != null)
                            {
                                match.setStatus(2);
                            }
                        }

                        break;

                        case 228:
                        {
                            Match match = Match.parseMatch(message.splitValue(0));
                            // A created match is stored unless it has the current match's id, in
                            // which case the table entry stays as it was; the listener is told in
                            // both cases.
                            if (currentMatch == null || !currentMatch.id.equals(match.id))
                            {
                                matches.put(match.id, match);
                            }
                            listener.matchCreated(match);
                        }
                        break;

                        case 340:
                            // Values 0 and 1 are joined with ": ".
                            listener.broadcastMessage(message.getValue(0) + ": " + message.getValue(1));
                            break;

                        case 32:
                        {
                            // Chat lines whose third value contains "/kick " are not passed on;
                            // that is the text form kickPlayer sends as its third value.
                            if (message.getValue(2).indexOf("/kick ") == -1)
                                listener.chatRecieved(message);
                        }
                        break;

                        case 31:
                        {
                            // Index 0 is a plain acknowledgement, so only other indexes reach the
                            // listener.
                            if (message.getIndex() != 0)
                            {
                                listener.chatErrorMsg(message);
                            }
                        }
                        break;

                        case 213:
                            // Message 213 is handled only for index 8, and its first value is
                            // passed on.
                            if (message.getIndex() == 8)
                            {
                                listener.leaveGame(213, 8, message.getValue(0));
                            }
                            break;
                    }
                }
                catch (Exception exception)
                {

                }
            }

            else if (message.isGroup())
            {

                // Group messages go to the listener when no request waits for them; messages of
                // other kinds are dropped.
                listener.gameMessageReceived(message);
            }

        }

        else
        {
            // The waiting thread wakes up with the message in its slot.
            synchronized (reply)
            {
                reply[0] = message;
                reply.notifyAll();
            }
        }
    }

    public int createMatch(String password, String matchName)
    {
        // Requires a login that set the channel id and a channel that has been joined.
        if (channelId == null || currentChannel == null)
        {
            throw new IllegalStateException("NoGameOrChannel");
        }
        else
        {
            DataRecord request = DataRecord.createValue(24);
            request.addValue(channelId);
            request.addValue(currentChannel.getName());
            // Password and name are added only when they are non-null, so the request has two to
            // four values.
            if (password != null)
            {
                request.addValue(password);
            }
            if (matchName != null)
            {
                request.addValue(matchName);
            }
            DataRecord response = sendAndWait(request, 25);
            if (response.getIndex() == 0)
            {
                // The created match comes in the second reply value and becomes the current match.
                currentMatch = Match.parseMatch(response.splitValue(1));
                matches.put(currentMatch.id, currentMatch);
            }
            return response.getIndex();
        }
    }

    public Match getCurrentMatch()
    {
        return currentMatch;
    }

    public String getChannelId()
    {
        return channelId;
    }

    public int refreshMatches(int fromElo, int toElo, String searchName)
    {
        if (channelId == null || currentChannel == null)
        {
            throw new IllegalStateException("NoJoinedGameChannel");
        }
        else
        {
            DataRecord request = DataRecord.createValue(214);
            request.addValue(channelId);
            request.addValue(currentChannel.getName());
            // A negative bound is sent as null; for example, fromElo -1 and toElo 1500 send null
            // and "1500".
            request.addValue(fromElo < 0 ? null : String.valueOf(fromElo));
            request.addValue(toElo < 0 ? null : String.valueOf(toElo));
            if (searchName != null)
            {
                request.addValue(searchName);
            }
            DataRecord response = sendAndWait(request, 215);
            if (response.getIndex() == 0)
            {
                // The table is cleared only on success; the reply values from index 2 on are the
                // matches.
                matches.clear();
                for (int i = 2; i < response.valueCount(); i++)
                {
                    Match match = Match.parseMatch(response.splitValue(i));
                    matches.put(match.id, match);
                }
            }
            return response.getIndex();
        }
    }

    public Match[] getMatches()
    {
        // The order follows the Hashtable enumeration, not the order the server sent.
        Match result[] = new Match[matches.size()];
        int i = 0;
        for (Enumeration enumeration = matches.elements(); enumeration.hasMoreElements();)
        {
            result[i] = (Match)enumeration.nextElement();
            i++;
        }

        return result;
    }

    /**
     * A slot not yet in the table is added to it. An empty cash field becomes 999 and an
     * unparsable one becomes -1. A bad slot or gold field throws NumberFormatException.
     */
    public int refreshSlots()
    {
        if (channelId == null)
        {
            throw new IllegalStateException("NoJoinedGame");
        }
        DataRecord response = sendRequest(320, new String[]
        {
            channelId
        }, 321);
        if (response.getIndex() == 0)
        {
            for (int i = 1; i < response.valueCount(); i++)
            {
                String fields[] = response.splitValue(i);
                // Each record has the slot number in field 0, cash in field 1 and gold in field 2.
                Wallet wallet = getSlot(Integer.parseInt(fields[0]));
                if (wallet == null)
                {
                    wallet = new Wallet();
                    slots.put(new Integer(Integer.parseInt(fields[0])), wallet);
                }
                if (wallet != null)
                {
                    if (fields[1] != null && !fields[1].equals(""))
                    {
                        try
                        {
                            wallet.setCashAmount(Integer.parseInt(fields[1]));
                        }
                        catch (Exception exception)
                        {
                            wallet.setCashAmount(-1);
                        }
                    }
                    else
                    {
                        wallet.setCashAmount(999);
                    }
                    wallet.setGoldAmount(Integer.parseInt(fields[2]));
                    wallet.setEnabled(true);
                }
            }
        }
        return response.getIndex();
    }

    public Wallet getSlot(int index)
    {
        return (Wallet)slots.get(new Integer(index));
    }

    public int leaveMatch()
    {
        if (currentMatch == null)
        {
            throw new IllegalStateException("NoCurrentMatch");
        }
        // On success the local player is removed from the match and the current match is cleared;
        // a failure index keeps both as they are.
        DataRecord response = sendRequest(210, new String[]
        {
            currentMatch.id
        }, 211);
        if (response.getIndex() == 0)
        {
            currentMatch.removePlayer(localPlayer.getName());
            currentMatch = null;
        }

        return response.getIndex();

    }

    public void send(DataRecord data)
            throws IOException
    {
        connection.send(data);
    }

    public void logout()
            throws IOException
    {
        // Sent without waiting for a reply. The connection stays open and only sessionId is
        // cleared.
        send(DataRecord.createValue(12));
        sessionId = null;
    }

    public void disconnect()
    {
        if (connection != null)
        {
            connection.close();
        }
        // Cleared even when it was already null, so isConnected returns false afterwards.
        connection = null;
    }

    public PlayerStats getLocalPlayer()
    {
        return localPlayer;
    }

    public int joinMatch(String id, String password)
    {
        // Only one match is held at a time, so the current one must be left first.
        if (currentMatch != null)
        {
            throw new IllegalStateException("AlreadyInMatch");
        }
        DataRecord response = sendRequest(28, new String[]
        {
            id, password
        }, 29);

        if (response.getIndex() == 0)
        {
            Match match = Match.parseMatch(response.splitValue(0));
            matches.put(match.id, match);
            // The joined match is stored in the table and made current, unless a match with the
            // same id already is current.
            if (currentMatch == null || !currentMatch.id.equals(match.id))
            {
                currentMatch = match;
            }
        }

        return response.getIndex();
    }

    public int joinChannel(String name)
    {
        if (channelId == null)
        {
            throw new IllegalStateException("NoJoinedGame");
        }
        // A channel is joined once per login; login clears currentChannel.
        if (currentChannel != null)
        {
            throw new IllegalStateException("InChannel");
        }
        DataRecord response = sendRequest(242, new String[]
        {
            channelId, name
        }, 243);
        if (response.getIndex() == 0)
        {
            // The channel entry is the third reply value.
            currentChannel = ServerEntry.fromStrings(response.splitValue(2));
        }

        return response.getIndex();

    }

    public static String makeChannelKey(String gameName, String channelName)
    {
        // For example, game "chess" and channel "main" give "c:chess:main".
        return "c:" + gameName + ":" + channelName;
    }

    public int refreshLocalPlayer()
    {
        if (localPlayer == null)
        {
            throw new IllegalStateException("PlayerNotLoaded");
        }
        // Looks the player up by base name and applies the returned offsets to the same
        // localPlayer object.
        DataRecord response = sendRequest(318, new String[]
        {
            localPlayer.getBaseName()
        }, 319);
        if (response.getIndex() == 0)
        {
            localPlayer.parseOffsets(response.splitValue(0));
        }

        return response.getIndex();

    }

    public void notifyDisconnected()
    {
        // Only the listener is told; the session fields stay as they are until the next login.
        listener.disconnect();
    }

    public void kickPlayer(String user) throws IOException
    {
        // The kick goes out as request 30 with "/kick <user>" as its third value, without waiting
        // for a reply, and it reads the current match's id.
        DataRecord request = DataRecord.createValue(30);
        request.addValue (channelId);
        request.addValue(currentMatch.id);
        request.addValue("/kick " + user);

        send(request);
    }

    public ServerEntry getCurrentChannel()
    {
        return currentChannel;
    }

    // rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked, so the throwable leaves as it is whatever its type; the
        // return type lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
