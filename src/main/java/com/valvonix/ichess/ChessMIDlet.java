/*
 * Drives a mobile chess client as a state machine: goState clears the canvas root pane and mounts
 * the screen for login, match list, pre-match setup, play, chat or main menu, creating each screen
 * lazily and keeping it for reuse. Network work is queued on one shared java.util.Timer as
 * numbered ServerTask jobs, and results come back through taskCompleted, which moves the state on,
 * starts a follow-up job or shows an alert. Server game commands arrive in gameMessageReceived,
 * are filtered by the current match id, and update the match screen, matchConfig and the
 * slot-to-name map that goState later uses to find the local side. Single-player games skip the
 * server and rebuild their board from a saved parameter string. startMainApp has to run first,
 * since it creates the canvas, timer, client and map the other methods use.
 */
package com.valvonix.ichess;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import unnamed.ResourceTable;
import unnamed.KeyEvent;
import unnamed.PackedRecord;
import unnamed.PlayerStats;
import unnamed.PlayerSetupScreen;
import unnamed.StoredRecord;
import unnamed.GameListener;
import unnamed.PieceSymbols;
import unnamed.Match;
import unnamed.BoardRenderer;
import unnamed.DataRecord;
import unnamed.ServerTask;
import unnamed.ChessCanvas;
import unnamed.ChatScreen;
import unnamed.MainMenu;
import unnamed.Move;
import unnamed.KeyHandler;
import unnamed.MatchListScreen;
import unnamed.HistoryEntry;
import unnamed.ChessMidlet;
import unnamed.ChessGame;
import unnamed.UserInputListener;
import unnamed.TaskCompletionListener;
import unnamed.StringUtil;
import unnamed.GameSession;
import unnamed.ConfirmAlert;

/**
 * Our root controller & container of all the UI components, and manage the business functions.
 */
public class ChessMIDlet extends ChessMidlet implements GameListener, KeyHandler, UserInputListener, TaskCompletionListener {
    private MatchListScreen mainScreen; // Screen to list matches
    /**
     * Pre-match setup screen, created on first entry to STATE_PREMATCH and reused; it is fed
     * either the server's current match or the local single-player match.
     */
    private PlayerSetupScreen preMatchScreen;
    /**
     * Play screen, created on first entry to STATE_PLAYING_MATCH and reused across matches; server
     * commands and the single-player restore write straight into it.
     */
    private ChessGame matchScreen;
    /**
     * Chat screen, created either on entering STATE_CHAT or when the first match chat line arrives
     * in chatRecieved, whichever comes first.
     */
    private ChatScreen chatScreen;
    private MainMenu mainMenuScreen; //The initial menu page.

    /**
     * Values held in state. goState builds screens for login, match list, prematch, playing, chat
     * and main menu; the splash state is set by constructorMainApp and left on the first key
     * press.
     */
    public static final int STATE_SPLASH = 0;
    public static final int STATE_LOGIN = 1, STATE_SELECT_MATCH = 2, STATE_PREMATCH = 3;
    public static final int		STATE_PLAYING_MATCH = 5, STATE_MATCH_ENDED = 6;
    public static final int		STATE_JOIN_GAME_CHANNEL = 7;
    public static final int		STATE_CHAT = 8;
    public static final int		STATE_MAIN_MENU = 9;

    public static final String IMGFILE_BGSPLASH = "/bg_splash.png";//For showing the splash image.
    public static final String IMGFILE_BGMAINMENU = "/bg_mainmenu.png";//For showing main menu background.
    public static final String IMGFILE_BGMATCHLIST = "/bg_matchlist.png";//For showing the background of match list.

    /**
     * Keys under which the startup images are loaded and later fetched with getImage;
     * BG_SPLASH_LOGO is removed again once login is reached.
     */
    private static final String BG_SPLASH_LOGO = "b1", BG_SPLASH_GAME = "b2", BG_MAIN = "b3", BG_PREMATCH = "b4",BG_MATCH = "b5", BG_CHAT = "b6"; //Back ground images.
    /**
     * Three ints indexed by MATCH_THEME, MATCH_TIME (in minutes) and MATCH_COLOR; filled by the
     * server's config command or by the single-player setup, and read by goState when a match
     * starts.
     */
    public int[] matchConfig;
    public static final int MATCH_CONFIG_SIZE = 3;
    public static final int MATCH_THEME = 0, MATCH_TIME = 1;
    private static final int MATCH_PLAYERS = 2; //not to use
    /**
     * MATCH_COLOR occupies index 2; in a fresh single-player board goState gives the first turn to
     * index 1 when this value is 2, and to index 0 otherwise.
     */
    public static final int MATCH_COLOR = 2;

    /**
     * stateOld holds the state before the latest change, except that a change made while in
     * STATE_CHAT leaves it alone. E.g. PREMATCH to CHAT sets stateOld to PREMATCH, and CHAT to
     * PLAYING keeps it as PREMATCH; hideNotify relies on this.
     */
    public int state, stateOld;

    /**
     * Maps a slot number as a decimal string ("0", "1") to a player name; filled by the match
     * config command and read by goState and getPlayer(int).
     */
    private java.util.Hashtable playerOrderHash;

    public BoardRenderer chessBoard; //BoardRenderer is used to show the game board.
    /**
     * Raised when a match chat line arrives while the chat screen is not current, together with a
     * repaint request.
     */
    public boolean newChatMessage;

    /**
     * Local-only match and player used when MODE is MODE_SINGLE; built by initSinglePlayerMatch
     * and dropped on return to the main menu.
     */
    private Match singlePlayerMatch;
    private PlayerStats singlePlayerMe;
    /**
     * Saved turn state from continueLastMatch: move counter, whose turn, and both clocks in
     * seconds; goState copies them into the play screen when singlePlayerturnBoardData is set.
     */
    private int singlePlayerturnCounter, singlePlayerturnIndex, singlePlayerturnMyTimer, singlePlayerturnOppTimer;
    /**
     * Saved board layout and history text; null board data makes goState load a fresh board
     * instead.
     */
    private String singlePlayerturnBoardData, singlePlayerturnBoardHistory;

    /**
     * Help form, built on the first showHelp call and then reused with a new title and text.
     */
    private Form frmHelp;
    private javax.microedition.lcdui.StringItem helpText;

//showing items of UI.
    private javax.microedition.lcdui.Command cmdHelpClose, cmdHelpPrematch,
            cmdHelpMatchList, cmdHelpHowToPlay,cmdHelpMainMenu, cmdHelpLogin;
    /**
     * Screen that the help Close command returns to.
     */
    private javax.microedition.lcdui.Displayable disHelpBack;

/**
     * This method initializes the UI controller and shows the splash screen. It is called from startApp.
     */
    @Override
    protected void startMainApp() {
        // Setup only runs while MODE is 0, and MODE is set to MODE_MULTI straight away, before any
        // loading.
        if(MODE == 0){
        try {
            MODE = MODE_MULTI;
            // Accepts CLDC 1.1 with MIDP 2.0, then retries with MIDP 2.1; if both fail, the thrown
            // message carries the profile and configuration the device reports, and the fatal
            // alert below shows it.
            boolean valid = requirePlatformConfiguration("1.1", "2.0");
            if (!valid) {
                valid = requirePlatformConfiguration("1.1", "2.1");
            }
            if (!valid) {
                throw new Exception("MIDP(" + System.getProperty("microedition.profiles")
                        + ")& CLDC(" + System.getProperty("microedition.configuration") + ")");
            }

//Load language resource
            String langFile = "/ichess-" + getParam(PROPERTY_LANG, ENGLISH) + ".txt";
            java.io.InputStream in = this.getClass().getResourceAsStream(langFile);
            if (in == null) {
                throw new Exception("MissingLanguageFile: " + langFile);
            }

            // All later getString and getResourceString lookups read this table, so it has to be
            // loaded before any screen or command is built.
            bundle = new ResourceTable(in);
            logDebug("Language file loaded");

            // ChessCanvas keeps a static link back to this controller.
            ChessCanvas.midlet = this;

            // Images are loaded under the keys later passed to getImage, e.g. BG_MATCH for the
            // play screen and BG_CHAT for chat.
            loadImageTileResource(IMGFILE_MATCH_STATE, "mw,ms,mlock", null, 24, 24);
            logDebug("Match state images loaded");
           
        //Loads images for prematch screen and match screen.
            loadImageTileResource("/prematch.png", BG_PREMATCH, null, 240, 320);
            loadImageTileResource("/play.png", BG_MATCH, null, 240, 320);

            loadImageTileResource("/filter.png", "filter", null, 120, 320);
            loadImageTileResource("/bgChat.png", BG_CHAT, null, 240, 320);

        //Load Background images.
            loadImageTileResource(IMGFILE_BGSPLASH, BG_SPLASH_LOGO, null, 240, 320);
            loadImageTileResource(IMGFILE_BGMAINMENU, BG_SPLASH_GAME, null, 240, 320);
            loadImageTileResource(IMGFILE_BGMATCHLIST, BG_MAIN, null, 240, 320);

            loadImageTileResource("/newChat.png", "newChat", null, 16, 16);

            // Cleared so the first orientation warning is shown even when repeatAlert is true.
            displayedWrongViewError = false;

            // One canvas and its root pane serve every canvas-based screen; goState swaps the
            // pane's children rather than making new canvases.
            canvas = new ChessCanvas(this, false);
            rootPane = canvas.getRootPane();
            canvas.setFullScreenMode(true);
            canvas.setBackground(getImage(BG_SPLASH_LOGO), true);
            logDebug("Backgroud loaded");

            // All zeros until the server config or the single-player setup fills it.
            matchConfig = new int[MATCH_CONFIG_SIZE];
            logDebug("Match Config Initialized");

            loadImageTileResource("/dull.png", "dull", null, 24, 24);
            
            // Board renderer used by the play screen; its position fields are overwritten when a
            // saved single-player history is restored.
            chessBoard = new BoardRenderer(this,PieceSymbols.PIECE_LETTERS,"/white.png","/black.png",25);

            logDebug("Chess board Initialized");

            playerOrderHash = new java.util.Hashtable();

            // java.util.Timer runs all its tasks on one background thread, so jobs from
            // runAsyncTask and scheduleTask never run at the same time.
            timer = new java.util.Timer();

            client = new GameSession(this);

            // Job 20 runs once after 4 seconds; the negative period selects the one-shot branch of
            // scheduleTask.
            scheduleTask(new ServerTask(this, 20, null, null), 4000, -1);
            logDebug("startApp completed");

            // Shows the canvas with the splash background; keyPressed moves on to login from here.
            display(canvas);
            } catch (Throwable e) {
            // Any Throwable, including image load errors, ends in an alert with timeout -2 (the
            // MIDP Alert.FOREVER value) whose only command exits.
            logError("startApp failed", e);
            showAlert("Fatal", "Application load failed: " + e,
                            AlertType.ERROR, null, -2, null,
                            new Command[]{new Command("Exit", Command.EXIT, 0)});
            }
        }
    }

    /**
     * Drops the server connection, then shows a confirm alert with resource text 403, with this
     * controller as its listener.
     */
    public void disconnect(){
            logDebug("Disconnected from server");
            client.disconnect();
            new ConfirmAlert("", getResourceString(403), 4, this).show(Display.getDisplay(this));

    }

    /**
     * Queues one job to start 100 ms from now on the shared timer. The listener is handed to the
     * job; this class passes itself for jobs whose results taskCompleted handles, and null where
     * it wants none.
     */
    public void runAsyncTask(int taskId, Object[] args, TaskCompletionListener listener) {
        timer.schedule(new ServerTask(this, taskId, args, listener), 100);
    }

    /**
     * A negative period runs the task once after delay; any other value schedules fixed-delay
     * repeats, and java.util.Timer rejects a period of 0 with IllegalArgumentException.
     */
    public void scheduleTask(java.util.TimerTask t, long delay, long period) {
        if (period < 0) {
            timer.schedule(t, delay);
        } else {
            timer.schedule(t, delay, period);
        }
    }

    /**
     * Switches the visible screen. reloadData matters only for prematch and playing, where it
     * makes the screen re-read match data. The match list, prematch, playing and chat cases clear
     * the root pane's children and menus before adding their own screen.
     */
    public void goState(int state, boolean reloadData) {
        System.gc();
        if (this.state != STATE_CHAT) {
            stateOld = this.state;
        }
        this.state = state;
        switch (this.state) {
            case STATE_LOGIN:
                // Login no longer needs the splash image, so its memory is released here.
                removeImage(BG_SPLASH_LOGO);

                // The form and its commands are built once; every visit empties the form, re-adds
                // the commands and builds new fields.
                if (frmLogin == null) {
                    frmLogin = new Form(bundle.getString(101));
                    signup = new StringItem("",
                            bundle.getString(755),
                            Item.HYPERLINK);
                    cmdSignup = new Command(bundle.getString(912),
                            Command.ITEM, 0);
                    cmdLogin = new Command(bundle.getString(201),
                            Command.OK, 0);
                    if (cmdHelp == null) {
                        cmdHelp = new Command(bundle.getString(908), Command.OK, 0);
                    }
                    cmdUpdate = new Command(bundle.getString(916), Command.OK, 0);
                    cmdBack = new Command(bundle.getString(905), Command.BACK, 0);
                }
                signup.removeCommand(cmdSignup);
                frmLogin.deleteAll();
                frmLogin.addCommand(cmdBack);
                frmLogin.addCommand(cmdLogin);
                frmLogin.addCommand(cmdUpdate);
                frmLogin.addCommand(cmdHelp);
                frmLogin.addCommand(cmdSignup); // the link's command, for hosts that cannot focus a link

                signup.addCommand(cmdSignup);
                // New text fields on each visit, so labels tagged with errors by updateLoginForm
                // disappear when login is shown again.
                txfLogin = new TextField(bundle.getString(500),
                        null, 16, TextField.ANY);
                txfPassword = new TextField(bundle.getString(501),
                        null, 64, TextField.ANY | TextField.PASSWORD);
                choRememberLogin = new ChoiceGroup(null,
                        ChoiceGroup.MULTIPLE, new String[]{bundle.getString(502)}, null);
                frmLogin.append(txfLogin);
                frmLogin.append(txfPassword);
                frmLogin.append(choRememberLogin);
                frmLogin.append(signup);
                signup.setItemCommandListener(this);
                frmLogin.setCommandListener(this);
                // A saved login is "name\tpassword"; with at least two fields both boxes are
                // filled and remember-me is ticked, e.g. "p1\tpw" puts p1 in the name box. Fewer
                // fields leave the boxes empty and the option unticked.
                StoredRecord msg = getRecordStoreData(RECORD_LOGININFO);
                if (msg != null && msg.payload != null) {
                    String[] _data = StringUtil.split(new String(msg.payload), "\t", true);
                    if (_data.length >= 2) {
                        txfLogin.setString(_data[0]);
                        txfPassword.setString(_data[1]);
                        choRememberLogin.setSelectedIndex(0, true);
                    }
                }
                else{
                    txfPassword.setString("");
                }
                display(frmLogin);
                break;
            // The list screen asks the server for data (job 7, with a channel key built from the
            // client's channel id and the join-channel parameter) only when the screen is new or
            // no channel is current; otherwise it refreshes from data already held.
            case STATE_SELECT_MATCH:
                canvas.setBackground(getImage(BG_MAIN), false);
                rootPane.removeAllChildren();
                rootPane.clearMenus();
                rootPane.setBackground(getImage(BG_MAIN), true);
                canvas.setFullScreenMode(true);
                boolean isNew = false;
                if (mainScreen == null) {
                    mainScreen = new MatchListScreen(this, canvas);
                    mainScreen.setAnchor(48);
                    isNew = true;
                }
                if (isNew || client.getCurrentChannel() == null) {
                    rootPane.showMessage(getResourceString(303), 0);
                    runAsyncTask(7, new Object[]{GameSession.makeChannelKey(client.getChannelId(), getParam(PROPERTY_JOIN_GAME_CHANNEL_ID, ""))}, this);
                }
                else {
                    mainScreen.refresh();
                }
                mainScreen.resetInputs();
                rootPane.addChild(mainScreen);
                // The chat screen is reset on every return to the match list.
                if(chatScreen!=null){
                    chatScreen.reset();
                }
                display(canvas);
                break;
            // With reloadData, multiplayer shows the client's current match and local player;
            // single-player builds its local match and clears saved board data, so the play state
            // that follows starts from a fresh board.
            case STATE_PREMATCH:
                rootPane.removeAllChildren();
                rootPane.clearMenus();
                rootPane.setBackground(getImage(BG_PREMATCH), true);
                canvas.setFullScreenMode(true);
                if (preMatchScreen == null) {
                    preMatchScreen = new PlayerSetupScreen(this, canvas);
                }
                preMatchScreen.setAnchor(48);
                if (reloadData && MODE != MODE_SINGLE) {
                    preMatchScreen.setMatch(client.getCurrentMatch(), client.getLocalPlayer());
                }
                else if (reloadData && MODE == MODE_SINGLE) {
                    initSinglePlayerMatch();
                    preMatchScreen.setMatch(singlePlayerMatch, singlePlayerMe);
                    singlePlayerturnBoardData = null;
                }
                preMatchScreen.refreshButtons();
                rootPane.addChild(preMatchScreen);
                display(canvas);
                rootPane.requestRepaint();
                break;
            // Without reloadData the existing play screen is only mounted again with a rebuilt
            // menu, keeping its board and clocks.
            case STATE_PLAYING_MATCH:
                rootPane.removeAllChildren();
                rootPane.clearMenus();
                rootPane.setBackground(getImage(BG_MATCH), true);
                canvas.setFullScreenMode(true);
                if (matchScreen == null) {
                    matchScreen = new ChessGame(this, canvas);
                }
                matchScreen.setAnchor(48);
                if (reloadData) {
                    // mySide is the local player's slot index, defaulting to 0; opponentName ends
                    // as the last non-local player seen.
                    int mySide = 0;
                    Match matchTemp;
                    PlayerStats localPlayer;
                    String opponentName = "";
                    if (MODE == MODE_SINGLE) {
                        matchTemp = singlePlayerMatch;
                        localPlayer = singlePlayerMe;
                        opponentName = getResourceString(763);
                    }
                    else {
                        matchTemp = client.getCurrentMatch();
                        localPlayer = client.getLocalPlayer();

                        // Walks the slots in order; with the slot map, slot i's name is read under
                        // key i+"". E.g. map {"0"="a","1"="b"} with local player "b" gives mySide
                        // 1 and opponent "a".
                        for (int i=0; i<matchTemp.getPlayers().length; i++) {
                            if (playerOrderHash == null) {
                                if (matchTemp.getPlayers()[i].getBaseName().equals(localPlayer.getBaseName())) {
                                    mySide = i;
                                }
                                else {
                                    opponentName = matchTemp.getPlayers()[i].getBaseName();
                                }
                            }
                            else {
                                if (playerOrderHash.get(i+"").equals(localPlayer.getBaseName())) {
                                    mySide = i;
                                }
                                else {
                                    opponentName = playerOrderHash.get(i+"").toString();
                                }
                            }
                        }
                    }
                    // Time is stored in minutes and passed on in seconds, e.g. MATCH_TIME 10
                    // becomes 600.
                    matchScreen.startMatch(matchTemp, mySide,
                                            matchConfig[MATCH_COLOR], opponentName,
                                            matchConfig[MATCH_TIME] * 60);
                    // Saved board, move number, clocks and turn are applied after startMatch, so
                    // they replace the values it set.
                    if (MODE == MODE_SINGLE) {
                        if (singlePlayerturnBoardData != null) {
                            matchScreen.loadState(singlePlayerturnBoardData);
                            matchScreen.moveNumber = singlePlayerturnCounter;
                            matchScreen.mySecondsLeft = singlePlayerturnMyTimer;
                            matchScreen.opponentSecondsLeft = singlePlayerturnOppTimer;
                            matchScreen.onTurnChanged(singlePlayerturnIndex);

                            // History text is
                            // "moveCount:historyCount:halfMoveCount:stateFlags|entry\tentry...",
                            // each entry being four Move constructor ints and a score joined by
                            // commas, then ":captured:castling:enPassant:fifty". E.g. a head of
                            // "3:2:0:0" sets moveCount 3 and historyCount 2.
                            if (!singlePlayerturnBoardHistory.equals("")) {
                                String[] history = StringUtil.split(singlePlayerturnBoardHistory, "|", true);

                                String[] counts = StringUtil.split(history[0], ":", true);
                                chessBoard.position.moveCount = Integer.parseInt(counts[0]);
                                chessBoard.position.historyCount = Integer.parseInt(counts[1]);
                                chessBoard.position.halfMoveCount = Integer.parseInt(counts[2]);
                                chessBoard.position.stateFlags = Integer.parseInt(counts[3]);
                                // A new 400-slot array replaces the board's history, filled from
                                // index 0 in saved order.
                                chessBoard.position.history = new HistoryEntry[400];
                                String[] segs = StringUtil.split(history[1], "\t", true);
                                String[] parts;
                                for (int i=0; i<segs.length; i++) {
                                    parts = StringUtil.split(segs[i], ":", true);
                                    chessBoard.position.history[i] = new HistoryEntry();
                                    String[] token = StringUtil.split(parts[0], ",", true);
                                    chessBoard.position.history[i].move = new Move(Integer.parseInt(token[0]), Integer.parseInt(token[1]), Integer.parseInt(token[2]), Integer.parseInt(token[3]));
                                    chessBoard.position.history[i].move.setScore(Integer.parseInt(token[4]));
                                  chessBoard.position.history[i].captured = Integer.parseInt(parts[1]);
                                    chessBoard.position.history[i].castling = Integer.parseInt(parts[2]);
                                    chessBoard.position.history[i].enPassant = Integer.parseInt(parts[3]);
                                    chessBoard.position.history[i].fifty = Integer.parseInt(parts[4]);
                                }
                            }
                        }
                        else{
                            // No saved board: the fixed 32-entry tab-separated layout is loaded,
                            // then the colour setting decides which turn index starts.
                            matchScreen.loadState("R:5:0:0" + "\t" + "P:9:0:1" + "\t"
                                + "P:59:0:6" + "\t" + "R:55:0:7" + "\t" + "N:4:1:0" + "\t"
                                + "P:10:1:1" + "\t" + "P:60:1:6" + "\t" + "N:54:1:7" + "\t"
                                + "B:3:2:0" + "\t" + "P:11:2:1" + "\t" + "P:61:2:6" + "\t"
                                + "B:53:2:7" + "\t" + "Q:2:3:0" + "\t" + "P:12:3:1" + "\t"
                                + "P:62:3:6" + "\t" + "Q:52:3:7" + "\t" + "K:1:4:0" + "\t"
                                + "P:13:4:1" + "\t" + "P:63:4:6" + "\t" + "K:51:4:7" + "\t"
                                + "B:6:5:0" + "\t" + "P:14:5:1" + "\t" + "P:64:5:6" + "\t"
                                + "B:56:5:7" + "\t" + "N:7:6:0" + "\t" + "P:15:6:1" + "\t"
                                + "P:65:6:6" + "\t" + "N:57:6:7" + "\t" + "R:8:7:0" + "\t"
                                + "P:16:7:1" + "\t" + "P:66:7:6" + "\t" + "R:58:7:7");
                            if (matchConfig[MATCH_COLOR] == 2) {
                                matchScreen.onTurnChanged(1);
                            }
                            else {
                                matchScreen.onTurnChanged(0);
                            }
                        }
                    }
                }
                // The menu is rebuilt on every entry, whether or not data was reloaded.
                matchScreen.rebuildMenu();
                rootPane.addChild(matchScreen);
                display(canvas);
                rootPane.requestRepaint();
                break;
            case STATE_CHAT:
                rootPane.removeAllChildren();
                rootPane.clearMenus();
                rootPane.setBackground(getImage(BG_CHAT), true);
                canvas.setFullScreenMode(true);
                if (chatScreen == null) {
                    chatScreen = new ChatScreen(this, canvas);
                    chatScreen.setAnchor(48);
                }
                // show() runs on every entry, whether or not the screen was just created.
                chatScreen.show();
                rootPane.addChild(chatScreen);
                display(canvas);
                break;
            case STATE_MAIN_MENU:
                // Clears all saved single-player turn state, so a later play state that is not
                // reached through continueLastMatch starts a fresh board.
                singlePlayerMatch = null;
                singlePlayerMe = null;
                singlePlayerturnBoardData = null;
                singlePlayerturnCounter = 0;
                singlePlayerturnIndex = 0;
                singlePlayerturnMyTimer = 0;
                singlePlayerturnOppTimer = 0;

                canvas.setFullScreenMode(true);

                rootPane.setBackground(getImage(BG_SPLASH_GAME), true);
                if (mainMenuScreen == null) {

                    mainMenuScreen = new MainMenu(this, canvas);
                    mainMenuScreen.setAnchor(48);
                }
                mainMenuScreen.show();
                rootPane.addChild(mainMenuScreen);
                // The menu is painted before the canvas is displayed; showNotify repeats this
                // paint when the app comes back to the main menu.
                mainMenuScreen.paint(null);
                display(canvas);
                rootPane.requestRepaint();
                break;
        }
    }

    /**
     * Handles commands from the login, registration and help forms. Commands are compared by
     * identity before the type check, so cmdHelpClose, though of type EXIT, returns to the saved
     * screen; only an unmatched EXIT command closes the application.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == cmdLogin) {
            String username = txfLogin.getString().trim();
            String password = txfPassword.getString();

            // An empty name after trimming is error 404 and an empty password 405; the code goes
            // into lastStoredError so updateLoginForm can tag the matching field label. The
            // password is not trimmed.
            if (username.equals("")) {
                lastStoredError = 404;
                showAlert(bundle.getString(400),
                        bundle.getString(lastStoredError),
                        AlertType.ERROR, frmLogin, 3000, null, null);
                updateLoginForm();
            }
            else if (password.equals("")) {
                lastStoredError = 405;
                showAlert(bundle.getString(400),
                        bundle.getString(lastStoredError),
                        AlertType.ERROR, frmLogin, 3000, null, null);
                Display.getDisplay(this).setCurrentItem(txfPassword);
                updateLoginForm();
            }
            else {
                // Valid input shows a 30-second progress alert, then starts job 1 with name,
                // password and the join-game parameter; taskCompleted case 1 handles its outcome.
                showAlert(bundle.getString(101), bundle.getString(302),
                        AlertType.INFO, null, 30000,
                        null, null);
                runAsyncTask(1, new Object[]{username, password, getParam(PROPERTY_JOIN_GAME_ID, "")}, this);
            }
        }
        else if (c == cmdRegister) {
            runAsyncTask(9, null, this);
        }
        else if (c == cmdSignup) {
            // signup is an Item, so this call reaches the Item overload, and the form command and
            // the link both start job 10.
            commandAction(c, signup);
        }
        else if (c == cmdRegisterBack) {
            // Leaving registration drops the captcha held by the client before the login form is
            // rebuilt.
            client.captchaImage = null;
            client.captchaId = null;
            goState(STATE_LOGIN, true);
        }
        else if (c == cmdAnnounceOK) {
            display(canvas);
        }

        else if (c == cmdUpdate) {
            // Job 11 is started with no listener.
            runAsyncTask(11, null, null);
        }

        else if(c == cmdBack) {
            // Back on the login form returns to the main menu.
            goState(STATE_MAIN_MENU, true);

        }

        else if (c == cmdHelpClose) {
            // disHelpBack is the screen that was showing before help opened.
            display(disHelpBack);
        }
        else if (c == cmdHelpMainMenu) {
            showHelp(FILE_HELP_MAIN_MENU, d);
        }
        else if (c == cmdHelpMatchList) {
            showHelp(FILE_HELP_MATCH_LIST, d);
        }
        else if (c == cmdHelpPrematch) {
            showHelp(FILE_HELP_PREMATCH, d);
        }
        else if (c == cmdHelpHowToPlay) {
            showHelp(FILE_HELP_PLAY, d);
        }
        else if (c == cmdHelpLogin || c == cmdHelp) {
            // Once the help form exists, cmdHelpLogin and cmdHelp are the same object, so either
            // reference opens login help.
            showHelp(FILE_HELP_LOGIN, d);
        }

        else if (c.getCommandType() == Command.EXIT) {
            closeApplication(true);
        }
    }

    /**
     * Handles a server game command. The message label has to equal the current match id; messages
     * for other matches, and any message while no match is current, are dropped. The deserialized
     * record's type then selects the handler.
     */
    public void gameMessageReceived(DataRecord msg) {
        Match match = client.getCurrentMatch();

    // validate whether DataRecord belong to current match or not
        if (match != null && match.id.equals(msg.getLabel())) {
            PackedRecord cmd = PackedRecord.deserialize(msg);
            logDebug("*** Game command: " + cmd.type);
            switch (cmd.type) {
              // Match config, ignored during play. Field 1 is the time in seconds, stored as whole
              // minutes (600 gives 10, 90 gives 1). Field 2 holds one "name:slot:rank:colour"
              // entry per player.
              case 11:
                if (state != STATE_PLAYING_MATCH) {
                    logDebug("Processing CURRENT_MATCH_CONFIG");
                    matchConfig[MATCH_TIME] = cmd.getInt(1) / 60;

                    String[] segs = cmd.getFields(2);

                    // A single entry makes the local player host if they are not host already.
                    if (segs.length == 1 && !match.getHost().equals(client.getLocalPlayer().getBaseName())) {
                        match.setHost(client.getLocalPlayer().getBaseName());
                    }

                    String[] parts;
                    for (int i=0; i<segs.length; i++) { //one entry per player in the match.
                        parts = StringUtil.split(segs[i], ":", false);
                        // Colour is taken only from the local player's entry; every entry updates
                        // the slot map and that player's rank. E.g. "a:1:2:2" maps "1" to "a",
                        // sets a's rank to 2 and, if a is the local player, sets MATCH_COLOR to 2.
                        if (client.getLocalPlayer().getBaseName().equals(parts[0])) {
                            matchConfig[MATCH_COLOR] = Integer.parseInt(parts[3]);
                            client.getLocalPlayer().setRank(Integer.parseInt(parts[2]));
                        }
                        playerOrderHash.put(parts[1], parts[0]);
                        getPlayer(parts[0]).setRank(Integer.parseInt(parts[2]));
                    }

                    if (preMatchScreen != null) {
                        preMatchScreen.onShow();
                    }
                }
                break;
            case 14:
                logDebug("Processing MATCH_READY");
                // Match ready: the first value of field 0 is a rank and the first value of field 1
                // a slot, and the player in that slot gets the rank. The loop reads field 0 first,
                // so the rank is known before it is applied.
                int rank = -1;
                for (int i=0; i<2; i++) {
                    String[] message = cmd.getFields(i);
                    if (i == 0) {
                        rank = Integer.parseInt(message[0]);
                    }
                    else if (i == 1) {
                        getPlayer(Integer.parseInt(message[0])).setRank(rank);
                    }
                }

                if (preMatchScreen != null) {
                    preMatchScreen.onShow();
                }
                break;
            case 23:
                logDebug("Processing BOARD STATUS");
                // Board status: field 0 is a whole board layout string.
                matchScreen.loadState(cmd.getString(0));
                break;
            case 24:
                logDebug("START TURN");
                if (matchScreen != null) {
                    matchScreen.onTurnChanged(cmd.getInt(0));
                }
                break;
            case 26:
                logDebug("TURN ACTION OK/RESULT");
                // Turn result: field 1 holds tab-separated moves to replay, fields 0 and 2 the
                // clock values, and an optional field 3 from 1 to 5 selects a status message;
                // other values show none.
                String[] tmp = StringUtil.split(cmd.getString(1), "\t", true);
                matchScreen.applyOpponentMoves(tmp);
                matchScreen.updateClock(cmd.getInt(0), cmd.getInt(2));
                if (cmd.size() > 3) {
                    switch (cmd.getInt(3)) {
                        case 1:
                            rootPane.showMessage(getResourceString(308), 0);
                        break;
                        case 2:
                            rootPane.showMessage(getResourceString(311), 0);
                        break;
                        case 3:
                            rootPane.showMessage(getResourceString(313), 0);
                        break;
                        case 4:
                            rootPane.showMessage(getResourceString(314), 0);
                        break;
                        case 5:
                            rootPane.showMessage(getResourceString(315), 0);
                        break;
                    }
                }
                matchScreen.requestRepaint();
                break;
            case 27:
                logDebug("TURN ACTION FAIL");
                // Turn failure: field 1's code selects the message, and unknown codes show none;
                // the clock is updated from fields 0 and 4 either way.
                switch (cmd.getInt(1)) {
                    case 31:
                        rootPane.showMessage(getResourceString(413), 0);
                        break;
                    case 41:
                        rootPane.showMessage(getResourceString(418), 0);
                        break;
                    case 51:
                        rootPane.showMessage(getResourceString(414), 0);
                        break;
                    case 52:
                        rootPane.showMessage(getResourceString(415), 0);
                        break;
                    case 53:
                        rootPane.showMessage(getResourceString(416), 0);
                        break;
                    case 54:
                        rootPane.showMessage(getResourceString(417), 0);
                        break;
                }
                matchScreen.updateClock(cmd.getInt(0), cmd.getInt(4));
                break;
          case 28:
            logDebug("PLAYER REQUEST");
            // Only request code 1 shows the draw offer.
            if (cmd.getInt(0) == 1) {
              matchScreen.showDrawOffer();
            }
            break;
          case 29: 
            logDebug("PLAYER REQUEST RESULT");
            
            // Needs at least two fields; shorter results are ignored.
            if (cmd.size() > 1) {
              matchScreen.onDialogResult(cmd.getString(0), cmd.getString(1));
            }
            break;
          case 39:
            logDebug("MATCH RESULT");
            String[] field;
            // One tab-separated entry per player. Only the entry whose first value equals the
            // local side is shown, flagged true when its fifth value is above the local player's
            // level, e.g. level 3 with value 4 gives true.
            for(int i=0; i<cmd.size(); i++) {
              field = StringUtil.split(cmd.getString(i),"\t", false);
              if (Integer.parseInt(field[0]) == matchScreen.mySide) {
                if(Integer.parseInt(field[4]) > client.getLocalPlayer().getLevel()){
                  matchScreen.showResult(field,true);
                }
                else{
                   matchScreen.showResult(field,false);
                }
              }
            }
            break;
          case 50:
            logDebug("unverified member level cap");
            // Only the status text changes; state stays as it is.
            matchScreen.setStatusText(getResourceString(712));
          break;
        }
      }
  }

    /**
     * Linear search of the current match's players by getName(); returns null when none matches.
     * Needs a current match.
     */
    public PlayerStats getPlayer(String loginname) {
        for (int i=0; i<client.getCurrentMatch().getPlayers().length; i++) {
            if (client.getCurrentMatch().getPlayers()[i].getName().equals(loginname)) {
                return client.getCurrentMatch().getPlayers()[i];
            }
        }
        return null;
    }

    public PlayerStats getPlayer(int slotid) {
        // Turns a slot into a name through the slot map, e.g. slot 1 reads key "1", then searches
        // the players by that name.
        return getPlayer(playerOrderHash.get(String.valueOf(slotid)).toString());
    }

//Callback functions of GameListener.
    public void matchCreated(Match match) {
        mainScreen.refresh();
    }

    public void matchRemoved(Match match) {
        // A removed match only matters while the prematch screen is showing; the match list is
        // reloaded then.
        if (state == STATE_PREMATCH) {
            goState(STATE_SELECT_MATCH, true);
        }
    }

    public void matchPresenceChanged(Match match) {
        preMatchScreen.onShow();
    }

    public void matchStarted(Match match) {
        logDebug("*** Match started: " + match.id);
        // reloadData makes goState read the current match and the slot map to set up the board.
        goState(STATE_PLAYING_MATCH, true);
    }

    public void playerJoinedMatch(Match match, PlayerStats playerJoined) {
        preMatchScreen.onShow();
    }

    public void playerLeftMatch(Match match, PlayerStats playerLeft) {
        // Outside the prematch screen, departures are ignored.
        if (state == STATE_PREMATCH) {
            preMatchScreen.onShow();
            preMatchScreen.selectPlayer(playerLeft);
        }
    }

    public void playerKickedMatch(Match match, PlayerStats playerLeft) {
        if (state == STATE_PREMATCH) {
            // When the kicked player is the local one, their rank returns to 0, the match list is
            // shown, and then a notice is posted on the root pane; otherwise the prematch screen
            // updates and selects that player.
            if (client.getLocalPlayer().getBaseName().equals(playerLeft.getBaseName())) {
                client.getLocalPlayer().setRank(0);
                goState(STATE_SELECT_MATCH, true);
                canvas.getRootPane().showMessage(getResourceString(850), 0);
            }
            else {
                preMatchScreen.onShow();
                preMatchScreen.selectPlayer(playerLeft);
            }
        }
    }

    public void keyPressed(ChessCanvas canvas, KeyEvent e) {
        // Only the splash state reacts; any key opens login.
        if (state == STATE_SPLASH) {
            goState(STATE_LOGIN, true);
        }
    }

    /**
     * Results of jobs queued with this controller as listener; taskId is the job number given to
     * runAsyncTask and params its arguments. Each case alerts, changes state or starts a follow-up
     * job.
     */
    public void taskCompleted(int taskId, Object[] params, int resultCode, Object[] resultParams) {
        switch (taskId) {
            case 1: { // login
                switch (resultCode) {
                    // Login result -1 shows a fixed error and leaves the form as it is.
                    case -1:
                        showAlert(bundle.getString(400),
                                bundle.getString(406),
                                 AlertType.ERROR, frmLogin,
                                 4000, null, null);
                        return;
                    // Success clears the error, saves or erases the stored login depending on
                    // remember-me, opens the match list and, when a channel id is known, starts
                    // job 4, whose success in turn starts job 8.
                    case 0:
                      lastStoredError = 0;
                      if (choRememberLogin.isSelected(0)) {
                        saveRecordStoreData(RECORD_LOGININFO, "" + params[0]+ "\t" + params[1]);
                      }
                      else {
                        saveRecordStoreData(RECORD_LOGININFO, null);
                      }
                      goState(STATE_SELECT_MATCH, true);

                      if(client.getChannelId() != null)
                         runAsyncTask(4, null, this);
                      return;
                    default:
                        // Other codes look up resource key "401" plus the code, e.g. 2 gives
                        // "4012", which updateLoginForm also marks on the name field. If that key
                        // is not a number, e.g. -5 giving "401-5", lastStoredError becomes 0. With
                        // no text for the key, a generic message carrying the code is shown.
                        String error = bundle.getString("401" + resultCode);
                        if (error != null) {
                            try{
                                lastStoredError = Integer.parseInt("401" + resultCode);
                            }
                            catch (Exception e){
                            lastStoredError = 0;
                        }
                        showAlert(bundle.getString(400),
                                error,
                                AlertType.ERROR, frmLogin,
                                4000, null, null);
                      } else {
                        showAlert(bundle.getString(400),
                                  bundle.getString(407, String.valueOf(resultCode)),
                                  AlertType.ERROR, frmLogin,
                                  4000, null, null);
                      }
                      updateLoginForm();
                        return;
                    }
            }
            case 3: {
                // List result clears the loading message; on success the list refreshes and an
                // empty-list message appears when there are no matches.
                rootPane.showMessage(null, 0);
                if(resultCode == 0) {
                    mainScreen.refresh();
                    if (client.getMatches().length == 0) {
                        rootPane.showMessage(getResourceString(304), 0);
                    }
                }
                else {
                    showAlert(getResourceString(400),
                            getResourceString(408, String.valueOf(resultCode)),
                            AlertType.ERROR, canvas,
                            3000, null, null);
                }
                break;
            }
        case 4:{
            if(resultCode == 0)
                 runAsyncTask(8, null, null);
            break;
        }
            case 5: {
                // Whatever the result, the match list follows, after any error alert.
                rootPane.showMessage(null, 0);
                if (resultCode != 0) {
                    showAlert(getResourceString(400),
                            getResourceString(402, String.valueOf(resultCode)),
                            AlertType.ERROR, canvas,
                            3000, null, null);
                }
                goState(STATE_SELECT_MATCH, true);
                break;
            }
        case 7:{ // join channel
            // A failed join only alerts; the current screen stays.
            if(resultCode != 0)
                showAlert(getResourceString(400),
                            getResourceString(411),
                            AlertType.ERROR, canvas,
                            3000, null, null);
            break;
        }
            case 9: { // register
                System.out.println("end register");
                // Positive codes 1 to 5 and 1074 each select one message, any other a generic one,
                // and job 10 then fetches a new form. Code 0 shows success and logs in through job
                // 1 with the login form's fields; -1 only fetches the form again.
                if (resultCode > 0) {
                    System.out.println("status ="+resultCode);
                    if(resultCode == 1){
                        lastStoredError = 404;
                        showAlert(bundle.getString(400),
                                bundle.getString(lastStoredError),
                                AlertType.ERROR, frmRegister,
                                3000, null, null);
                    }
                    else if(resultCode == 2){
                        lastStoredError = 721;
                        showAlert(bundle.getString(400),
                                    bundle.getString(lastStoredError),
                                    AlertType.ERROR, frmRegister,
                                    3000, null, null);
                    }
                    else if(resultCode == 3){
                        lastStoredError = 720;
                        showAlert(bundle.getString(400),
                                bundle.getString(lastStoredError),
                                AlertType.ERROR, frmRegister,
                                3000, null, null);
                    }
                    else if(resultCode == 4){
                        lastStoredError = 726;
                        showAlert(bundle.getString(400),
                                    bundle.getString(lastStoredError),
                                    AlertType.ERROR, frmRegister,
                                    3000, null, null);
                    }
                    else if(resultCode == 5){
                        lastStoredError = 716;
                        showAlert(bundle.getString(400),
                                    bundle.getString(lastStoredError),
                                    AlertType.ERROR, frmRegister,
                                    3000, null, null);
                    }
                    else if(resultCode == 1074){
                        lastStoredError = 727;
                        showAlert(bundle.getString(400),
                                    bundle.getString(lastStoredError),
                                    AlertType.ERROR, frmRegister,
                                    3000, null, null);
                    }
                    else{
                        showAlert(bundle.getString(400),
                                bundle.getString(717),
                                AlertType.ERROR, frmRegister,
                                3000, null, null);
                    }
                    runAsyncTask(10, null, this);
                }
                else if(resultCode == 0){
                    lastStoredError = 0;
                    showAlert(frmRegister.getTitle(),
                                bundle.getString(757),
                                AlertType.INFO, frmRegister,
                                3000, null, null);
                    String login = txfLogin.getString().trim();  //auto login after successfully register
                    String password = txfPassword.getString();          //auto login after successfully register
                    runAsyncTask(1, new Object[]{login, password, getParam(PROPERTY_JOIN_GAME_ID, "")}, this);
                }
                else if(resultCode == -1){
                    runAsyncTask(10, null, this);
                }
                break;
            }
            case 10: { // get register form
            // Code 0 opens registration over the login form; -1 alerts; other codes do nothing.
            if(resultCode == 0)
                showRegisterUI(frmLogin);
            else if(resultCode ==-1)
                showAlert(bundle.getString(400),
                    bundle.getString(730,String.valueOf(resultCode)),
                    AlertType.ERROR, frmLogin,
                    4000, null, null);
            break;
            }
        }
    }

    private void updateLoginForm() {
        // Tags one field label with the stored error text: 404, 4011 and 4012 mark the name, 405
        // the password, and other codes leave both labels. Each call rebuilds the label from the
        // base text, so tags do not pile up.
        if (lastStoredError == 404 || lastStoredError == 4011 || lastStoredError == 4012) {
          txfLogin.setLabel(bundle.getString(500)
            + "("  + bundle.getString(lastStoredError) + ")");
        }
        else  if (lastStoredError == 405 ) {
          txfPassword.setLabel(bundle.getString(501)
            + "(" + bundle.getString(lastStoredError) + ")");
        }
    }

    public void sendGameMessage(PackedRecord msg) {
        // Wraps the packed command in a group record addressed to the current match id. No current
        // match throws IllegalStateException; a send failure is only printed, so the caller learns
        // nothing of it.
        if(client.getCurrentMatch() == null){
            throw new java.lang.IllegalStateException("SendGameMessageWithoutMatch");
        }
        DataRecord out = DataRecord.createGroup(client.getCurrentMatch().id);
        out.setText(msg.serialize());
        try {
            client.send(out);
        } 
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void sendChatMessage(int chatType, String message, String targetUser) {
        boolean ok = false;
        DataRecord out = DataRecord.createValue(30);
        // Only chat type 1 is sent, carrying the channel id, the current match id and the text in
        // that order; other types send nothing.
        switch (chatType) {
            case 1:
                out.addValue(client.getChannelId());
                out.addValue(client.getCurrentMatch().id);
                out.addValue(message);
                ok = true;
                break;
        }
        if (ok) {
            try {
                client.send(out);
            }
            catch(Exception ex) {
                logError("fail to send chat msg", ex);
            }
        }
    }

    public void broadcastMessage(String waringMessage) {
        // Queues the text on the root pane's scrolling line.
        rootPane.queueScrollText(waringMessage);
    }
    
    public void chatErrorMsg(DataRecord msg) {
    String chatTarget = msg.getValue(1);
    String retMessage = null;
    String message = getResourceString(851);
        // Message 851 by default, 852 for index 5 and 853 for index 6. It reaches the chat screen
        // only when value 3 is missing or empty and the target in value 1 starts with 'm'.
        switch(msg.getIndex()) {
            case 5:
                message = getResourceString(852);
                break;
            case 6:
                message = getResourceString(853);
                break;
    }
    if (msg.valueCount() > 3) {
      retMessage = msg.getValue(3);
    }
    if ((retMessage == null || retMessage.equals("")) && chatTarget.charAt(0) == 'm') {
      chatScreen.addChatMessage (message, null);
    }
  }
        
    public void chatRecieved(DataRecord msg) {
    // Value 1 is the target, 2 the text and 3 the sender. Lines addressed to the current channel
    // are skipped; lines for the current match are added, and when chat is not open the
    // new-message flag is raised and a repaint requested.
    String chatTarget = msg.getValue(1);
      
    PlayerStats sender = new PlayerStats(msg.getValue(3));
    String retMessage = msg.getValue(2);
        
    boolean ownError = false;
    if (chatTarget.equals(client.getCurrentChannel().getName())) {
        //sender is the client application
      ownError = true;
    }
   
    if (!ownError && chatTarget.equals(client.getCurrentMatch().id)) {
      if (chatScreen == null) {
            chatScreen = new ChatScreen(this, canvas);
            chatScreen.setAnchor(48);
        }
      chatScreen.addChatMessage (retMessage, sender.getBaseName());
        if (state != STATE_CHAT) {
            newChatMessage = true;
            rootPane.requestRepaint();
        }
      }
  }
     
    public void display(int state) {
        // Re-shows the play screen without rebuilding it; other states do nothing. The menu is
        // rebuilt after the canvas is displayed.
        switch (state) {
            case STATE_PLAYING_MATCH:
                rootPane.clearMenus();
                rootPane.setBackground(getImage(BG_MATCH), true);
                canvas.setFullScreenMode(true);
                display(canvas);
                matchScreen.rebuildMenu();
                break;
        }
    }

    public void commandAction(Command c, Item item) {
        // Item command from the signup link; starts job 10, whose result 0 opens registration.
        if (c == cmdSignup) {
            runAsyncTask(10, null, this);
        }
    }

    public void hideNotify(){
    System.out.println("hidenotify");
    // With MODE at 1 or below, an open prematch screen, or chat opened from prematch, receives
    // action "9", and chat gets "3" first. Otherwise a multi subscreen mode falls back to
    // MODE_MULTI, and single-player play closes the open menu, stops the clock and rebuilds the
    // menu.
    if (MODE <= 1) {
        if (state == STATE_PREMATCH) { //for prematch screen or chat screen.
           preMatchScreen.onAction("9");
           System.out.println("prematch");
        }
        else if (state == STATE_CHAT && stateOld == STATE_PREMATCH) {
           chatScreen.onAction("3");
           preMatchScreen.onAction("9");
           System.out.println("chat");
        }

    }
    else if (MODE == MODE_MULTI_SUBSCREEN) {
      MODE = MODE_MULTI;
        }
        else if (MODE == MODE_SINGLE && state == STATE_PLAYING_MATCH) {
            if (rootPane.openMenu != null) {
                rootPane.openMenu = null;
            }
            matchScreen.timerStopped = true;
            matchScreen.rebuildMenu();
        }
    }

    protected void pauseApp(){

        // Pausing runs the same handling as hiding.
        hideNotify();
    }
    
  public void leaveGame(int channelType, int resultCode, String code){
    // Acts only for type 213 with result 8 and a code equal to the join-game parameter:
    // disconnects, then shows a confirm alert.
    if(channelType == 213 && resultCode == 8 && code.equals(getParam(PROPERTY_JOIN_GAME_ID,""))){
        client.disconnect();
        new ConfirmAlert(getResourceString(400),
                getResourceString(724), 4, this).show(Display.getDisplay(this));
    }
    }

   public void userInput(int controlId, int eventCode) {
        // Any control other than 1 returns to the main menu when bit value 4 is set in eventCode,
        // e.g. 5 (binary 101) does and 3 (binary 011) does not.
        if (controlId != 1) {
            if ((eventCode & 4) > 0) {
                goState(STATE_MAIN_MENU,true);
            }
        }
    }

    public void initSinglePlayerMatch() {
        // The local player and a two-player match (local player as host plus a fixed opponent) are
        // created once, but matchConfig is replaced on every call with theme 0, colour 1 and time
        // 0.
        if (singlePlayerMe == null) {
            singlePlayerMe = new PlayerStats(getResourceString(762));
        }
        if (singlePlayerMatch == null) {
            singlePlayerMatch = new Match("0");
            singlePlayerMatch.setDisplayName(getResourceString(311));
            singlePlayerMatch.addPlayer(singlePlayerMe);
            singlePlayerMatch.addPlayer(new PlayerStats(getResourceString(763)));
            singlePlayerMatch.setHost(singlePlayerMe.getBaseName());
        }

        //Initializing the configuration of settings.
        matchConfig = new int[MATCH_CONFIG_SIZE];
        matchConfig[MATCH_THEME] = 0;
        matchConfig[MATCH_COLOR] = 1;
        matchConfig[MATCH_TIME] = 0;
    }

    public void continueLastMatch() {
        // Resumes a saved single-player game from PROPERTY_SAVE, laid out as
        // "theme\tcolour\ttime|counter\tturn\tmyClock\toppClock|board|counts|entries". An empty
        // value, or fewer than three parts, shows an error and clears the saved record.
        String singlePlayerData = getParam(PROPERTY_SAVE, "");
        if (singlePlayerData == null || singlePlayerData.equals("")) {
            continueLastMatchError();
        }
        else {
            String outs[] = StringUtil.split(singlePlayerData, "|", true);
            String parts[];
            if (outs.length < 3) {
                continueLastMatchError();
            }
            else {
                // Runs before the parsing below because it resets matchConfig.
                initSinglePlayerMatch();

                parts = StringUtil.split(outs[0], "\t", true);
                matchConfig[MATCH_THEME] = Integer.parseInt(parts[0]);
                matchConfig[MATCH_COLOR] = Integer.parseInt(parts[1]);
                matchConfig[MATCH_TIME] = Integer.parseInt(parts[2]);

                parts = StringUtil.split(outs[1], "\t", true);
                singlePlayerturnCounter = Integer.parseInt(parts[0]);
                singlePlayerturnIndex = Integer.parseInt(parts[1]);
                singlePlayerturnMyTimer = Integer.parseInt(parts[2]);
                singlePlayerturnOppTimer = Integer.parseInt(parts[3]);

                singlePlayerturnBoardData = outs[2];

                // History needs both parts 3 and 4, which are joined again with "|" for goState to
                // split; with exactly four parts the history stays empty.
                if (outs.length > 4) {
                    singlePlayerturnBoardHistory = outs[3] + "|" + outs[4];
                }
                else {
                    singlePlayerturnBoardHistory = "";
                }
                // reloadData together with non-null board data makes goState restore this turn
                // state instead of a fresh board.
                goState(STATE_PLAYING_MATCH, true);
            }
        }
    }

    public void continueLastMatchError() {
        // Alerts over the canvas, then erases RECORD_SAVE so the same save is not offered again.
        showAlert(getResourceString(400),
            getResourceString(729),
            AlertType.ERROR, canvas, 3000, null, null);
        saveRecordStoreData(RECORD_SAVE, null);
    }

    public void showHelp(String resFile) {
        // Help that returns to whatever screen is current.
        showHelp(resFile, Display.getDisplay(this).getCurrent());
    }

    /** d: the screen whose command asks for help (the host may still show its own command menu) */
    public void showHelp(String resFile, Displayable d) {
        // A null or empty name returns at once; an unreadable or empty file shows a message on the
        // root pane instead of the form.
        if (resFile == null || resFile.equals("")) {
            return;
        }
        String title = "";
        String text = readTextFile(resFile);
        if (text == null || text.equals("")){
            rootPane.showMessage(getResourceString(723), 0);
            return;
        }
        // Each of the five known files gets its own title; any other file keeps an empty title.
        if (resFile.equals(FILE_HELP_MAIN_MENU)) {
            title = getResourceString(925);
        }
        else if (resFile.equals(FILE_HELP_MATCH_LIST)) {
            title = getResourceString(919);
        }
        else if (resFile.equals(FILE_HELP_PREMATCH)) {
            title = getResourceString(914);
        }
        else if (resFile.equals(FILE_HELP_PLAY)) {
            title = getResourceString(915);
        }
        else if (resFile.equals(FILE_HELP_LOGIN)) {
            title = getResourceString(926);
        }


        // Help opened from inside help keeps the first return screen, so Close leaves help
        // entirely; e.g. match list, then help, then login help, and Close goes back to the match
        // list.
        if (d != frmHelp) {
            disHelpBack = d;
        }

        // Form and commands are built once and later calls only swap title and text; cmdHelp
        // doubles as the login entry and is created here if login was never shown.
        if (frmHelp == null) {
            frmHelp = new Form(title);
            cmdHelpClose = new Command(getResourceString(907), Command.EXIT, 0);
            cmdHelpMainMenu = new Command(getResourceString(925), Command.OK, 0);
            cmdHelpMatchList = new Command(getResourceString(919), Command.OK, 0);
            cmdHelpPrematch = new Command(getResourceString(914), Command.OK, 0);
            cmdHelpHowToPlay = new Command(getResourceString(915), Command.OK, 0);

            if (cmdHelp == null) {
                cmdHelp = new Command(bundle.getString(926), Command.OK, 0);
            }

            cmdHelpLogin = cmdHelp;

            frmHelp.addCommand(cmdHelpClose);
            frmHelp.addCommand(cmdHelpMainMenu);
            frmHelp.addCommand(cmdHelpLogin);
            frmHelp.addCommand(cmdHelpMatchList);
            frmHelp.addCommand(cmdHelpPrematch);
            frmHelp.addCommand(cmdHelpHowToPlay);
            frmHelp.setCommandListener(this);
            helpText = new StringItem("", text);
            frmHelp.append(helpText);
        }
        else {
            frmHelp.setTitle(title);
            helpText.setText(text);
        }

        display(frmHelp);

    }

  public void noLandscapeMode(boolean repeatAlert) {
    // Both orientation warnings share one flag: with repeatAlert false the alert always shows, and
    // with true only if no orientation warning has shown since startup.
    if (!repeatAlert || !displayedWrongViewError) {
      displayedWrongViewError = true;
      new ConfirmAlert(1, "", getResourceString(725), 4, this).show(Display.getDisplay(this));
    }
  }
  public void noPotraitMode(boolean repeatAlert) {
    if (!repeatAlert || !displayedWrongViewError) {
      displayedWrongViewError = true;
      new ConfirmAlert(1, "", getResourceString(734), 4, this).show(Display.getDisplay(this));
    }
  }

  public void showNotify() {
      // Back in the foreground, every mode except single player is reset to MODE_MULTI; the main
      // menu is painted directly before the root pane repaint.
      if (MODE != MODE_SINGLE) {
      MODE = MODE_MULTI;
        }

        if (state == STATE_MAIN_MENU) {
            mainMenuScreen.paint(null);
  }

        rootPane.requestRepaint();
    }

    public void constructorMainApp() {
        super.constructorMainApp();
        // Every run begins in the splash state.
        state = STATE_SPLASH;
    }

    /**
     * Marks that startApp has already shown the start screen; later calls go to startMainApp.
     */
    static boolean isStartInstanceRunning;
    /**
     * Settings handed to the start-screen manager on the first startApp call.
     */
    static java.util.Hashtable configHashTable;

    protected void startApp() {
	// The first call builds the settings and shows the start screen through the manager; each
	// later call, such as a resume, runs startMainApp, whose MODE check decides whether setup
	// runs.
	if (isStartInstanceRunning) {
			startMainApp();
	} else {
			isStartInstanceRunning = true;
            configHashTable = new java.util.Hashtable();
            configHashTable.put("showAt", "both");

			configHashTable.put("appId_start", "YOUR_VSERV_APP_ID");
			configHashTable.put("viewMandatory_start", "true");
            
			new VservManager(this, configHashTable).showAtStart();
        }
    }
}
