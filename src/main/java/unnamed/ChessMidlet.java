/*
 * Base MIDlet for a networked chess client that holds the shared services its subclasses build on:
 * a cache of images cut from resource sheets, a private record store of typed settings, alerts and
 * screen switching, audio, and the connect, login and registration flow. Settings are looked up
 * first in the record store, then in application properties with a "V-" prefix, and
 * updateNewSettings can refill the store from an HTTP response. doConnect tries a socket to host
 * and port and falls back to the HTTP URL. Login and register both call doConnect before sending
 * RSA-encrypted, Base64-encoded credentials through client. constructorMainApp must run before any
 * image method, since it creates the image table they all use.
 */
package unnamed;

import com.valvonix.ichess.VservManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class ChessMidlet extends MIDlet implements UserInputListener, CommandListener, ItemCommandListener {

	/**
	 * Each of the three log methods checks this flag, so setting it false silences all of them.
	 */
	public static final boolean LOGGING_ENABLED = true;
	public static final String VERSION = "1.0.7";
	public static final String PROPERTY_HOST = "host";
	public static final String PROPERTY_PORT = "port";
	public static final String PROPERTY_HTTP_URL = "httpURL";
	public static final String PROPERTY_JOIN_GAME_ID = "joinGameID";
	public static final String PROPERTY_JOIN_GAME_CHANNEL_ID = "gameChannelID";
	public static final String PROPERTY_LANG = "lang";
	public static final String PROPERTY_UPDATE = "updatesURL";
	public static final String PROPERTY_SAVE = "save";
	public static final String REDIRECT_PREFIX = "redirect:";
	private static final String RECORD_STORE_NAME = "APPDATA";
	/**
	 * Prepended to a setting key when getParam falls back to application properties, so "host" is
	 * read as property "V-host".
	 */
	public static final String CONFIG_PREFIX = "V-";
	public static final int FLASH_TIMEOUT = 0;
	public static final String MATCH_RESULT_PREFIX = "80";
	/**
	 * Record types: saveRecordStoreData writes one of these values as the first byte of each
	 * record, and it overwrites an existing record of that type instead of adding a second one.
	 */
	public static final int RECORD_LOGININFO = 1;
	public static final int RECORD_HOST = 2;
	public static final int RECORD_PORT = 3;
	public static final int RECORD_HTTP_URL = 4;
	public static final int RECORD_GAME_CHANNEL_ID = 5;
	public static final int RECORD_GAME_ID = 6;
	public static final int RECORD_SAVE = 7;
	/**
	 * Shared mode for the whole application; showNotify resets any value except MODE_SINGLE to
	 * MODE_MULTI.
	 */
	public static byte MODE = 0;
	public final static byte MODE_MULTI = 1;
	public final static byte MODE_MULTI_SUBSCREEN = 2;
	public final static byte MODE_SINGLE = 3;
	public static final String BG_KEY_PREFIX = "b";
	public static final String FILE_HELP_MAIN_MENU = "/help_main_menu.txt";
	public static final String FILE_HELP_PREMATCH = "/help_prematch.txt";
	public static final String FILE_HELP_PLAY = "/help_play.txt";
	public static final String FILE_HELP_LOGIN = "/help_login.txt";
	public static final String FILE_HELP_MATCH_LIST = "/help_match_list.txt";
	public static final String FILE_ABOUT = "/about.txt";
	public static final int MATCH_PASSWORD_MAX_SIZE = 16;
	public static final int MATCH_NAME_MAX_SIZE = 64;
	public static final int LOGIN_WAIT = 30000;
	public static final String ENGLISH = "en";
	public static final String EXT_TXTFILE = ".txt";

	protected static final String CLDC_1_0 = "1.0";
	protected static final String CLDC_1_1 = "1.1";
	protected static final String MIDP_1_0 = "1.0";
	protected static final String MIDP_2_0 = "2.0";
	protected static final String MIDP_2_1 = "2.1";
	protected static final String MIDP_2 = "2.";
	protected static final String CLDC_1 = "1.";

	public static final boolean SHOW_WAITING_ONLY = true;

	public static final String IMGFILE_MATCH_STATE = "/match.png";
	public static final String IMG_MATCH_WAIT = "mw";
	public static final String IMG_MATCH_START = "ms";
	public static final String IMG_MATCH_LOCK = "mlock";
	protected RsaKey RSApubKey;
	protected static final String spubExp = "AQAB";
	protected static final String smod = "AJQ+wLYk8c3sZek7UquABgCz/61CMLBM6bMrrb3pYDBrqVBxRM4QuLbiINuuplSDqnTuWK//bgAjDLxcW/Z3Zj7zio4ovWkjozE8IeJjnshrjyP9GcNhStqnz4qn0umxILR41RYzt/p74n/M/C80uPk/fH5do9MPt3gviBZojjhX";
	public ChessCanvas canvas;
	public MenuPanel rootPane;
	private Hashtable imageTable;// images loaded
	protected ResourceTable bundle;
	public GameSession client;
	protected Timer timer;
	protected Form frmLogin;
	protected TextField txfLogin;
	protected TextField txfPassword;
	protected ChoiceGroup choRememberLogin;
	protected Command cmdLogin;
	protected Command cmdSignup;
	protected Command cmdUpdate;
	protected Command cmdBack;
	protected Command cmdHelp;
	protected StringItem signup;
	protected String sslLoginSession;
	protected Form frmRegister;
	protected TextField txfConfirmPassword;
	protected TextField txfAnswer;
	protected Command cmdRegister;
	protected Command cmdRead_tnc;
	protected Command cmdRegisterBack;
	/**
	 * Returned by doLogin, createCaptcha and registerUser when no connection could be made or the
	 * call failed.
	 */
	public static final int NA = -1;

	public String latestVer;
	protected Form announceUI;
	protected Command cmdAnnounceOK;
	protected Form frmChannelLst;
	protected ChoiceGroup cg;
	protected Command cmdChannelOK;
	protected Command cmdChannelLogout;
	/**
	 * Resource code of the check that registerUser failed most recently, or 0; showRegisterUI adds
	 * that message to the label of the matching field.
	 */
	protected int lastStoredError;
	/**
	 * Lets noLandscapeMode and noPotraitMode show their alert only once when they are called with
	 * trans true.
	 */
	public boolean displayedWrongViewError;
	/**
	 * Rebuilt on each exit by commandAction and closeApplication before it is handed to the
	 * end-screen manager.
	 */
	static Hashtable configHashTable; 

	public void logDebug(String buffer) {
		if (ChessMidlet.LOGGING_ENABLED) {
			System.out.println("[DEBUG] " + buffer);
		}
	}

	public void logError(String buffer, Throwable cause) {
		if (ChessMidlet.LOGGING_ENABLED) {
			System.out.println("[ERROR] " + buffer);
			if (cause != null) {
				cause.printStackTrace();
			}
		}
	}

	public void logInfo(String buffer) {
		if (ChessMidlet.LOGGING_ENABLED) {
			System.out.println("[INFO] " + buffer);
		}
	}

	/**
	 * Both checks are substring matches on system properties, so profile "2." accepts any profile
	 * string containing "2.", e.g. "MIDP-2.0" or "MIDP-2.1".
	 */
	protected boolean requirePlatformConfiguration(String config, String profile) {
		return (System.getProperty("microedition.profiles").indexOf(profile) >= 0 && 
				System.getProperty("microedition.configuration").indexOf(config) >= 0);
	}

	/*
	 * ---------------------------------------------------------------------------
	 * - Interfaces
	 * ---------------------------------------------------------------------------
	 */
	public void commandAction(Command c, Displayable d) {
		// Only the EXIT command type is handled here; other commands have no effect. This branch
		// shows the end screen but does not log out or disconnect, unlike closeApplication.
		if (c.getCommandType() == Command.EXIT) //exit
		{
			configHashTable = new Hashtable();
			configHashTable.put("showAt", "both");
			configHashTable.put( "appId_end", "YOUR_APP_ID" );
			configHashTable.put( "viewMandatory_end", "true" );
			new VservManager(this, configHashTable).showAtEnd();
			return;
		}
	}

	/*
	 * ---------------------------------------------------------------------------
	 * - Methods
	 * ---------------------------------------------------------------------------
	 */
	public void display(Displayable d) {
		// If an alert is on screen, it is set again with d queued after it; d is then set directly
		// unless it was already current.
		Display display = Display.getDisplay(this);
		Displayable cd = display.getCurrent();
		if (cd instanceof Alert) {
			display.setCurrent((Alert) cd, d);
		}
		if (cd != d) {
			display.setCurrent(d);
		}
	}

	/**
	 * Images are cached by key, and for an image not yet loaded the key is also its resource path.
	 * A missing resource or a decode error is swallowed, null is returned and nothing is cached,
	 * so the load is tried again on the next call.
	 */
	public Image getImage(String key) {
		Image image = (Image) (imageTable.get(key));
		try {
			if (image == null) {
				InputStream is = this.getClass().getResourceAsStream(key);
				if (is == null) {
					throw new RuntimeException("ResourceNotFound: " + key);
				}
				image = Image.createImage(is);
				if (image != null) {
					imageTable.put(key, image);
				}
			}
		} catch (Exception e) {
		}
		return image;
	}

	public void addImage(String key, Image image) {
		this.imageTable.put(key, image);
	}

	public void removeImage(String key) {
		this.imageTable.remove(key);
	}

	/**
	 * Cuts a sheet into pieceWidth by pieceHeight tiles named by the comma-separated keys. Each
	 * tile is stored under basekey plus its key, or under the bare key when basekey is null. Any
	 * failure silently stops loading the remaining tiles.
	 */
	protected void loadImageTileResource(String resourceFile, String keys, String basekey, int pieceWidth, int pieceHeight) {
		try {
			InputStream is = this.getClass().getResourceAsStream(resourceFile);
			if (is == null) {
				throw new RuntimeException("ResourceNotFound: " + resourceFile);
			}
			Image image = Image.createImage(is);
			if (image != null) {
				String[] akeys = StringUtil.split(keys, ",", true);
				for (int i = 0; i < akeys.length; i++) {
					// Tiles are taken left to right along the top row until a tile would reach the
					// sheet's right edge, and from there the index is folded into rows. With a
					// 96-wide sheet and 32-wide tiles, i=0 and i=1 take x=0 and x=32 on row 0. i=2
					// gives c=2, r=0, so x=64; i=3 gives c=0, r=1, so y=pieceHeight.
					if ((i + 1) * pieceWidth >= image.getWidth()) {
						int c = i % (image.getWidth() / pieceWidth);
						int r = (i - c) / (image.getWidth() / pieceWidth);
						imageTable.put((basekey == null) ? akeys[i]
								: (basekey + akeys[i]), Image.createImage(image, c * pieceWidth, r * pieceHeight, pieceWidth, pieceHeight, 0));
					} else {
						imageTable.put((basekey == null) ? akeys[i]
								: (basekey + akeys[i]), Image.createImage(image, i * pieceWidth, 0, pieceWidth, pieceHeight, 0));
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The map is read in groups of five comma-separated fields: key, x, y, width, height. For
	 * example "k,0,0,16,16" stores the top-left 16x16 region as basekey+"k". A non-numeric field
	 * or a short final group throws and stops loading, but regions stored before it are kept.
	 */
	protected void loadImageMapResource(String resourceFile, String basekey, String map) {
		try {
			InputStream is = this.getClass().getResourceAsStream(resourceFile);
			if (is == null) {
				throw new RuntimeException("ResourceNotFound: " + resourceFile);
			}
			Image image = Image.createImage(is);
			if (image != null) {
				String[] amap = StringUtil.split(map, ",", true);
				for (int i = 0; i < amap.length; i += 5) {
					imageTable.put((basekey == null) ? amap[i] : (basekey + amap[i]), Image.createImage(image, Integer.parseInt(amap[i + 1]), Integer.parseInt(amap[i + 2]), Integer.parseInt(amap[i + 3]), Integer.parseInt(amap[i + 4]), 0));
				}
			}
		} catch (Exception e) {
		}
	}

	public void showAlert(String title, String message, AlertType type, Displayable next, int timeOut, Gauge ind, Command[] cmds) {
		Display display = Display.getDisplay(this);
		Alert al = new Alert(title, message, null, type);
		// A timeout of zero, or any other non-positive value except Alert.FOREVER, leaves the
		// alert's default timeout in place.
		if (timeOut > 0 || timeOut == Alert.FOREVER) {
			al.setTimeout(timeOut);
		}
		if (ind != null) {
			al.setIndicator(ind);
		}
		// This MIDlet becomes the listener for the commands, so pressing them goes through
		// commandAction.
		if (cmds != null) {
			al.setCommandListener(this);
			for (int i = 0; cmds != null && i < cmds.length; i++) {
				al.addCommand(cmds[i]);
			}
		}

		// With no next screen the alert is shown alone, and the display returns to the screen that
		// was current once the alert is dismissed.
		if (next == null) {
			display.setCurrent(al);
		} else if (display.getCurrent() instanceof Form) {
			// MicroEmulator frees a form's text field from its input method only when a queued
			// switch hides the form: show next in turn, then the alert alone over it
			display(next);
			display.setCurrent(al);
		} else {
			display.setCurrent(al, next);
		}
	}
	

	/**
	 * Opens the store without creating it and reads the first record that matches the filter for
	 * recordId. A missing store or any error gives null, so callers cannot tell an absent record
	 * from a failed read.
	 */
	public synchronized StoredRecord getRecordStoreData(int recordId, String rms_name) {
		StoredRecord rv = null;
		try {
			RecordStore rs = RecordStore.openRecordStore(rms_name, false, RecordStore.AUTHMODE_PRIVATE, true);
			if (rs != null) {
				RecordEnumeration re = rs.enumerateRecords(new TypeRecordFilter(recordId), null, false);
				if (re.hasNextElement()) {
					rv = new StoredRecord(recordId, re.nextRecordId());
					rv.setPayload(rs.getRecord(rv.recordId));
				}
			}
			rs.closeRecordStore();
		} catch (RecordStoreNotFoundException e) {
		} catch (Exception e) {
		}
		return rv;
	}

	protected synchronized StoredRecord getRecordStoreData(int recordId) {
		return getRecordStoreData(recordId, RECORD_STORE_NAME);
	}

	/**
	 * Adds or replaces a record made of the type byte recordId followed by the key's bytes in the
	 * default encoding; for example type 3 with "5000" gives five bytes. A null key stores the
	 * type byte alone. The store is created if missing, and the first record of the same type is
	 * overwritten, otherwise a new one is added. Errors are dropped, and the store is closed in
	 * finally whenever it was opened.
	 */
	public synchronized void saveRecordStoreData(int recordId, String key, String rms_name) {
		RecordStore rs = null;
		try {
			byte[] kb = (key == null) ? new byte[0] : key.getBytes();
			byte[] rb = new byte[kb.length + 1];
			// recordId is narrowed to one byte, so it keeps its value only within -128..127; the
			// RECORD_ constants are 1 to 7.
			rb[0] = (byte) recordId;
			System.arraycopy(kb, 0, rb, 1, kb.length);
			rs = RecordStore.openRecordStore(rms_name, true, RecordStore.AUTHMODE_PRIVATE, true);
			if (rs != null) {
				StoredRecord exists = null;
				RecordEnumeration re = rs.enumerateRecords(new TypeRecordFilter(recordId), null, false);
				if (re.hasNextElement()) {
					exists = new StoredRecord(recordId, re.nextRecordId());
				}
				if (exists == null) {
					rs.addRecord(rb, 0, rb.length);
				} else {
					rs.setRecord(exists.recordId, rb, 0, rb.length);
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	public synchronized void saveRecordStoreData(int recordId, String key) {
		saveRecordStoreData(recordId, key, RECORD_STORE_NAME);
	}

	public String getResourceString(int code) {
		return this.bundle.getString(code);
	}

	public String getResourceString(String code) {
		return this.bundle.getString(code);
	}

	public String getResourceString(int code, Object arg) {
		return this.bundle.getString(code, arg);
	}

	/**
	 * Plays a bundled sound without waiting for it to finish. Any failure, including a missing
	 * resource, is dropped and nothing plays.
	 */
	public void playAudio(String filepath, String type) {
		try {
			Player player = Manager.createPlayer(this.getClass().getResourceAsStream(filepath), type);
			// the player is released when its sound ends
			player.addPlayerListener(new PlayerListener() {
				public void playerUpdate(Player p, String event, Object data) {
					if (END_OF_MEDIA.equals(event) || ERROR.equals(event)) {
						p.close();
					}
				}
			});
			player.realize();
			player.prefetch();
			player.start();
		} catch (Exception e) {
		}

	}

	/**
	 * Only the login gets the "##" prefix; the password is encrypted and encoded the same way but
	 * without it. Returns NA if no connection is made or login throws, otherwise whatever
	 * client.login returns.
	 */
	protected int doLogin(String login, String password, String captcha) {
		int ver = NA;
		if (doConnect()) {
			try {
				ver = client.login("##" + new String(Base64.encode(RSAEncrypt(login))),
						new String(Base64.encode(RSAEncrypt(password))), captcha);
			} catch (Exception e) {
			}
		}
		return ver;
	}

	/**
	 * Logs out and disconnects according to what the client reports, ignoring errors. With exit
	 * true it then shows the end screen the same way commandAction does; with false, as destroyApp
	 * calls it, it only closes the session.
	 */
	public void closeApplication(boolean exit) {
		try {
			if (client.isLoggedIn()) {
				client.logout();
			}
			if (client.isConnected()) {
				client.disconnect();
			}
		} catch (Exception e) {
		}

		if (exit) {
			configHashTable = new Hashtable();
			configHashTable.put("showAt", "both");
			configHashTable.put( "appId_end", "YOUR_APP_ID" );
			configHashTable.put( "viewMandatory_end", "true" );
			new VservManager(this, configHashTable).showAtEnd();
			return;
		}
	}

	public GameSession getClient() {
		return this.client;
	}

	protected void destroyApp(boolean unconditional) {
		closeApplication(false);
	}

	protected void pauseApp() {
	}

	/**
	 * Lookup order: the record store for the six keys mapped to a record type, then the
	 * application property "V-"+key, then def when def is not empty. For getParam("port","0") with
	 * nothing stored or set, the result is "0". With def "" and no property the result is null,
	 * and an empty property comes back as "". Other keys, such as "lang", skip the store.
	 */
	public String getParam(String key, String def) {
		StoredRecord rmsData = null;
		if (key.equals(PROPERTY_HOST)) {
			rmsData = getRecordStoreData(RECORD_HOST);
		} else if (key.equals(PROPERTY_PORT)) {
			rmsData = getRecordStoreData(RECORD_PORT);
		} else if (key.equals(PROPERTY_HTTP_URL)) {
			rmsData = getRecordStoreData(RECORD_HTTP_URL);
		} else if (key.equals(PROPERTY_JOIN_GAME_ID)) {
			rmsData = getRecordStoreData(RECORD_GAME_ID);
		} else if (key.equals(PROPERTY_JOIN_GAME_CHANNEL_ID)) {
			rmsData = getRecordStoreData(RECORD_GAME_CHANNEL_ID);
		} else if (key.equals(PROPERTY_SAVE)) {
			rmsData = getRecordStoreData(RECORD_SAVE);
		}
		if (rmsData != null && rmsData.payload != null) {
			return new String(rmsData.payload);
		}

		String value = this.getAppProperty(CONFIG_PREFIX + key);
		if (value == null || value.equals("")) {
			if (!def.equals("")) {
				value = def; //default value
			}
		}
		return value;
	}
	
	/**
	 * Expected body: a first line of name=latest version, a second line of name=minimum version,
	 * then key=value lines, each split at its first "=". A body starting with "redirect:" instead
	 * holds the next URL after its first "=", which is fetched by a recursive call.
	 */
	public void updateNewSettings(String updateURL) {
		logDebug("update new Setting()");
		logDebug("updateURL:" + updateURL);
		HttpRequest request = new HttpRequest(updateURL);
		request.setMethod("GET");
		String errorMessage = "";
		try {
			request.send();
			if (request.getResponseCode() == 200) {
				String settings = new String(request.getResponseBody());
				if (settings == null || settings.equals("")) {
					throw new Exception("invalid/empty settings recieved");
				} else if (settings.startsWith(REDIRECT_PREFIX)) {
					updateNewSettings(settings.substring(settings.indexOf("=") + 1, settings.length()));
				} else {

					// For "ver=1.0.8\nmin=1.0.5\nhost=h\nport=5000" this sets latestVer to
					// "1.0.8", passes "1.0.5" to checkIfOutdated, and leaves "host=h\nport=5000"
					// for the loop.
					latestVer = settings.substring(settings.indexOf("=") + 1, settings.indexOf("\n"));
					settings = settings.substring(settings.indexOf("\n") + 1, settings.length());
					String forceUpdate = settings.substring(settings.indexOf("=") + 1, settings.indexOf("\n"));
					// If the current version is older than the minimum, this aborts before
					// anything is saved, and the catch shows the thrown message after message 710.
					if (checkIfOutdated(forceUpdate)) {
						throw new Exception(this.getResourceString(713));
					}
					settings = settings.substring(settings.indexOf("\n") + 1, settings.length());
					logDebug("update txt:" + settings);
					String[] param = StringUtil.split(settings, "\n", true);
					if (param.length > 0) {

						String msg = "";
						// At each step settings begins at the current line. Its value runs to the
						// next newline, or to the end on the last line, the line's prefix picks
						// the record type, and then the line is dropped. Lines whose key is not
						// listed are skipped. In the example above, "h" is saved as the host and
						// "5000" as the port.
						for (int i = 0; i < param.length; i++) {
							String value = (i == param.length - 1) ? (settings.substring(settings.indexOf("=") + 1)) : (settings.substring(settings.indexOf("=") + 1, settings.indexOf("\n")));

							if (settings.startsWith(PROPERTY_HOST)) {
								saveRecordStoreData(RECORD_HOST, value);
							} else if (settings.startsWith(PROPERTY_PORT)) {
								saveRecordStoreData(RECORD_PORT, value);
							} else if (settings.startsWith(PROPERTY_HTTP_URL)) {
								saveRecordStoreData(RECORD_HTTP_URL, value);
							} else if (settings.startsWith(PROPERTY_JOIN_GAME_ID)) {
								saveRecordStoreData(RECORD_GAME_ID, value);
							} else if (settings.startsWith(PROPERTY_JOIN_GAME_CHANNEL_ID)) {
								saveRecordStoreData(RECORD_GAME_CHANNEL_ID, value);
							}
							if (i < param.length - 1) {
								settings = settings.substring(settings.indexOf("\n") + 1, settings.length());
							}
						}
						showAlert(bundle.getString(916), bundle.getString(758), AlertType.INFO, frmLogin, 3000, null, null);
						logDebug("update complete");
					} else {
						throw new Exception("invalid settings content recieved:" + settings);
					}
				}
			} else if (request.getResponseCode() == 302) {
				showAlert(bundle.getString(916), getResourceString(717), AlertType.ERROR, frmLogin, 3000, null, null);
			} else if (request.getResponseCode() == 404) {
				showAlert(bundle.getString(916), getResourceString(713), AlertType.ERROR, frmLogin, 3000, null, null);
			} else {
				throw new Exception("(HTTP " + request.getResponseCode() + ")");
			}

		} catch (Exception e) {
			logError("Get settings http exception", e);
			showAlert(bundle.getString(916), this.getResourceString(710) + "\n" + e.getMessage(), AlertType.ERROR, frmLogin, 3000, null, null);

		}
	}
	private boolean checkIfOutdated(String forceUpdate) {
		String[] newVer = StringUtil.split(forceUpdate, ".", false);
		String[] curVer = StringUtil.split(VERSION, ".", false);
		for (int i = 0; newVer.length >= i + 1; i++) {
			if (curVer.length < i + 1) {
				return true;
			} else if (Integer.parseInt(curVer[i]) < Integer.parseInt(newVer[i])) {
				return true;
			} else if (Integer.parseInt(curVer[i]) > Integer.parseInt(newVer[i])) {
				return false;
			} else if (newVer.length == i + 1 && (Integer.parseInt(curVer[i]) == Integer.parseInt(newVer[i]))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The form is built only once, so its rows reflect client.channels as it was on the first
	 * call, and later calls only show it again. Each row shows the address and a message built
	 * from the entry's depth.
	 */
	public void showChannelList() {
		if (frmChannelLst == null) {
			frmChannelLst = new Form(getResourceString(702));
			cg = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
			cmdChannelOK = new Command(getResourceString(903), Command.OK, 0);
			cmdChannelLogout = new Command(getResourceString(920), Command.EXIT, 0);
			for (int i = 0; i < client.channels.size(); i++) {
				ServerEntry se = (ServerEntry) client.channels.elementAt(i);
				cg.append(se.getAddress() + "\n" + getResourceString(751, se.getDepth() + ""), null);
			}
			frmChannelLst.append(cg);
			frmChannelLst.addCommand(cmdChannelOK);
			frmChannelLst.addCommand(cmdChannelLogout);
			frmChannelLst.setCommandListener(this);
		}
		display(frmChannelLst);
	}

	/**
	 * Event 1 is ignored. For any other event, a trigger such as 5, whose bits are 1 and 4, also
	 * counts.
	 */
	public void userInput(int event, int trigger) {
		if (event != 1) {
			//trigger flag 4 closes the application
			if (((trigger & 4) > 0)) {
				closeApplication(true);
			}
		} 
	}

	/**
	 * Scales an x laid out for a 240-wide screen to the root panel's width. Multiplying before
	 * dividing keeps precision: 100 on a 480-wide panel gives 200. actualY does the same against a
	 * 320-high reference.
	 */
	public int actualX(int origX) {
		return (origX * this.rootPane.getWidth() / 240);
	}

	public int actualY(int origY) {
		return (origY * this.rootPane.getHeight() / 320);
	}

	/**
	 * The form, the confirmation and answer fields and the commands are created once, but the
	 * login and password fields are replaced on every call, so anything typed there earlier is
	 * lost. cmdHelp and client.captchaImage are not created here and must already be set.
	 */
	public void showRegisterUI(Displayable back) {
			if (frmRegister == null) {
				System.out.println("register form = null");
				//create register form
				frmRegister = new Form(bundle.getString(703));
				//txfLogin is created later
				//txfPassword is created later
				txfConfirmPassword = new TextField(bundle.getString(754), null, 64, TextField.PASSWORD);
				txfAnswer = new TextField(bundle.getString(761), null, 10, TextField.ANY);
				cmdRegister = new Command(bundle.getString(912), Command.OK, 0);
				cmdRead_tnc = new Command(bundle.getString(911), Command.ITEM, 0);
				cmdRegisterBack = new Command(bundle.getString(905), Command.BACK, 0);
			} 
			frmRegister.deleteAll();
			txfLogin = new TextField(this.getResourceString(766),null, 16, TextField.ANY);
			txfPassword = new TextField(this.getResourceString(767),null, 64, TextField.PASSWORD);
			txfAnswer.setString("");
			txfConfirmPassword.setString("");
			txfConfirmPassword.setLabel(bundle.getString(754));
			// lastStoredError, set by the last registerUser call, adds its message in brackets to
			// the label of the field that failed; for example 720 marks the login field.
			switch(lastStoredError)
			{
			case 721:
			case 731:
			case 720:
			case 716: txfLogin.setLabel(bundle.getString(766)+"("+bundle.getString(lastStoredError)+")"); break;
			case 732:
			case 726: txfPassword.setLabel(bundle.getString(767)+"("+bundle.getString(lastStoredError)+")"); break;
			case 714: txfConfirmPassword.setLabel(bundle.getString(754)+"("+bundle.getString(lastStoredError)+")"); break;
			}
		
			System.out.println("register form start append");
			frmRegister.addCommand(cmdRegister);
			frmRegister.addCommand(cmdHelp);
			frmRegister.addCommand(cmdRegisterBack);
			frmRegister.append(txfLogin);
			frmRegister.append(txfPassword);
			frmRegister.append(txfConfirmPassword);
			frmRegister.append(client.captchaImage);
			frmRegister.append(txfAnswer);
			frmRegister.append(bundle.getString(752)+"\n");
			frmRegister.setCommandListener(this);
			display(frmRegister);
		

	}

	/**
	 * Returns the result of client.loadCaptcha, or NA when no connection can be made or loading
	 * throws.
	 */
	public int createCaptcha() {
		try {
			if (!doConnect()) {
				return NA;
			}
			return client.loadCaptcha();
		} catch (Exception e) {
		}
		return NA;
	}
	

	/**
	 * The checks run in this order and only the first failure is reported: login empty (731),
	 * login length outside 3..16 after trimming (720), password empty (732), password shorter than
	 * 5 (726), confirmation mismatch (714), bad login characters (721). Each failure records its
	 * code for showRegisterUI and returns NA.
	 */
	public int registerUser() {
		System.out.println("register user");
		lastStoredError = 0;
		String login = txfLogin.getString().trim();
		String passwd = txfPassword.getString();
		String confirmpasswd = txfConfirmPassword.getString();
		String answer = txfAnswer.getString();
		if (login.equals("")) {
			lastStoredError  = 731;
			showAlert(bundle.getString(400), bundle.getString(731), AlertType.ERROR, frmRegister, 3000, null, null);
		} else if (login.length() < 3 || login.length() > 16) {
			lastStoredError  = 720;
			showAlert(bundle.getString(400), bundle.getString(720), AlertType.ERROR, frmRegister, 3000, null, null);
		} else if (passwd.equals("")) {
			lastStoredError  = 732;
			showAlert(bundle.getString(400), bundle.getString(732), AlertType.ERROR, frmRegister, 3000, null, null);
		}else if (passwd.length() < 5){
			lastStoredError  = 726;
			showAlert(bundle.getString(400), bundle.getString(726), AlertType.ERROR, frmRegister, 3000, null, null);
		}else if (!passwd.equals(confirmpasswd)) {
			lastStoredError  = 714;
			showAlert(bundle.getString(400), bundle.getString(714), AlertType.ERROR, frmRegister, 3000, null, null);
		}  else if (!allowedLoginChar(login)) {
			lastStoredError  = 721;
			showAlert(bundle.getString(400), bundle.getString(721), AlertType.ERROR, frmRegister, 3000, null, null);
		} else {
			// Unlike doLogin, both login and password carry the "##" prefix here. The wait alert
			// stays over the register form for up to LOGIN_WAIT, 30 seconds.
			showAlert(frmRegister.getTitle(), bundle.getString(756), AlertType.INFO, frmRegister, LOGIN_WAIT, null, null);
			System.out.println(login);
			if (doConnect()) {
				try {
					return client.register("##" + new String(Base64.encode(RSAEncrypt(login))), "##" + new String(Base64.encode(RSAEncrypt(passwd))),answer );
				} catch (Exception e) {
				}
			}
		}
		return NA;
	}

	/**
	 * The first character must be an ASCII letter and the rest letters, digits or underscores, so
	 * "a_1" passes while "1ab" and "ab-c" fail. An empty string passes, but registerUser rejects
	 * it before calling this.
	 */
	private boolean allowedLoginChar(String login) {
		for (int i = 0; i < login.length(); i++) {
			char c = login.charAt(i);
			if (i == 0) {
				if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z')) {
					return false;
				}
			} else {
				if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && (c != '_') && (c < '0' || c > '9')) {
					return false;
				}
			}
		}
		return true;
	}

	public void hideNotify() {
	}

	/**
	 * Any mode other than MODE_SINGLE, including MODE_MULTI_SUBSCREEN and the initial 0, becomes
	 * MODE_MULTI.
	 */
	public void showNotify() {
		if (MODE == MODE_SINGLE) {
			//do nothing
		} else {
			MODE = MODE_MULTI;
		}
	}

	/**
	 * Reads a bundled text resource one char at a time in the platform default encoding; a missing
	 * resource or a read error gives "".
	 */
	public String readTextFile(String key) {
		try {
			InputStreamReader isr = new InputStreamReader(this.getClass().getResourceAsStream(key));
			StringBuffer sb = new StringBuffer();
			int nextChar;
			while ((nextChar = isr.read()) != -1) {
				sb.append((char) nextChar);
			}
			isr.close();
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * RSApubKey must already be set, since it is passed straight to the cipher; the string's bytes
	 * use the default encoding.
	 */
	public byte[] RSAEncrypt(String o) {
			AsymmetricCipher cipher = new RsaCipher();
			cipher.init(true, RSApubKey);
			byte[] ob = o.getBytes();
			return cipher.process(ob, 0, ob.length);
	}

	/**
	 * A socket to host and port is tried first, but only when a host is found and the port is
	 * above 0, so the default "0" skips it. If that fails or is skipped, the HTTP URL is tried
	 * next. Each failed attempt is followed by disconnect to reset the client before the next try.
	 * The result is whether the client reports a connection at the end.
	 */
	public boolean doConnect() {
		if (client.isConnected()) {
			return true;
		}
		String host = getParam(PROPERTY_HOST, "");
		int port = Integer.parseInt(getParam(PROPERTY_PORT, "0"));
		if ((host != null && port > 0)) {
			try {
				client.connect(host, port);
			} catch (Throwable e) {
				client.disconnect();
			}
		}
		if (!client.isConnected()) {
			String httpURL = getParam(PROPERTY_HTTP_URL, "");
			if (httpURL != null) {
				try {
					client.connect(httpURL);
				} catch (Throwable e) {
					client.disconnect();
				}
			}
		}
		if (client.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the RECORD_SAVE record, so a missing store or record gives false.
	 */
	public boolean haveSave() {
		StoredRecord data = getRecordStoreData(RECORD_SAVE);
		if (data != null && data.payload != null && !data.payload.equals("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With trans false the alert appears on every call; with trans true it appears only while
	 * displayedWrongViewError is still false. The flag is set in both cases, so later trans-true
	 * calls to either method stay silent. noPotraitMode works the same way with message 734.
	 */
	public void noLandscapeMode(boolean trans) {
		if (trans == false || this.displayedWrongViewError == false) {
			this.displayedWrongViewError = true;
			ConfirmAlert al = new ConfirmAlert(1, "", getResourceString(725), 4, this);
			al.show(Display.getDisplay(this));
		}
	}

	public void noPotraitMode(boolean trans) {
		if (trans == false || this.displayedWrongViewError == false) {
			this.displayedWrongViewError = true;
			ConfirmAlert al = new ConfirmAlert(1, "", getResourceString(734), 4, this);
			al.show(Display.getDisplay(this));
		}
	}

	protected abstract void startMainApp();

	/**
	 * Must run before getImage, addImage, removeImage or the resource loaders, which all use the
	 * table created here. It also resets latestVer and lastStoredError.
	 */
	public void constructorMainApp() {
		this.imageTable = new Hashtable();
		latestVer = "";
		lastStoredError = 0;
	}
}
