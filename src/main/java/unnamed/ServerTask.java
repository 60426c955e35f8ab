/*
 * Runs one numbered request on a Timer thread and reports the outcome to the listener, if one is
 * set. run dispatches on taskType to login, captcha, registration, settings update or key setup.
 * Other task types run a match or channel call, but only while the client is connected. The result
 * code and any payload are then passed to the listener.
 */
package unnamed;

import com.valvonix.ichess.ChessMIDlet;

import java.math.BigInteger;
import java.util.TimerTask;

import javax.microedition.lcdui.AlertType;

public class ServerTask extends TimerTask {
	
	private int taskType;
	private Object[] args;
	private TaskCompletionListener listener;
	
	private final ChessMIDlet midlet;
	
	public ServerTask(ChessMIDlet midlet, int taskType, Object[] args, TaskCompletionListener listener) {
		this.midlet = midlet;
		this.taskType = taskType;
		this.args = args;
		this.listener = listener;
	}

	public void run() {

		// Stays -1 for tasks that set no code, such as 11 and 20, and for unknown types or a
		// disconnected client; an exception turns it into -9.
		int result = -1;
		Object[] resultPayload = null;
		try {
			if (taskType == 1) {
				result = midlet.doLogin(getStringArg(0), getStringArg(1), getStringArg(2));
				
			} else if (taskType == 10) {
				result = midlet.createCaptcha();
				
			} else if (taskType == 9) {
				result = midlet.registerUser();
				
			} else if (taskType == 11) {
				midlet.showAlert(midlet.bundle.getString(916),
				midlet.bundle.getString(756),
				AlertType.INFO,
				midlet.frmLogin,
				30000,
				null,
				null);
				midlet.updateNewSettings(midlet.getParam(ChessMIDlet.PROPERTY_UPDATE, ""));
				
				
			} else if (taskType == 20) {
				midlet.canvas.setKeyHandler(midlet);
				
				// Builds the server public key from base64 exponent and modulus bytes and stores
				// it before switching to STATE_MAIN_MENU.
				byte[] exponentBytes = Base64.decode(ChessMidlet.spubExp);
				BigInteger exponentInt = new BigInteger(exponentBytes);

				byte[] modulusBytes = Base64.decode(ChessMidlet.smod);
				BigInteger modulusInt = new BigInteger(modulusBytes);
				
				midlet.RSApubKey = new RsaKey(false, modulusInt, exponentInt);
				
				midlet.goState(ChessMIDlet.STATE_MAIN_MENU, true);
				
			} else if (!midlet.client.isConnected()) {
				result = -1;
			} else {
				switch (taskType) {
					case 2: {
						// Passes the second argument first and the first argument second.
						result = midlet.client.createMatch(getStringArg(1), getStringArg(0));
						if (result == 0)
						{
							// A payload is produced only by a successful match creation.
							resultPayload = new Object[] {midlet.client.getCurrentMatch()};
						}
						break;
					}
					case 6: {
						result = midlet.client.joinMatch((String)args[0], (String)args[1]);
						break;
					}
					case 3: {
						result = midlet.client.refreshMatches(-1, -1, null);
						break;
					}
					case 5: {
						result = midlet.client.leaveMatch();
						break;
					}
					case 8: {
						result = midlet.client.refreshLocalPlayer();
						break;
					}
					case 7: {

						result = midlet.client.joinChannel(getStringArg(0));
						if (result == 0) {
							// A successful join starts task 3, which refreshes matches, with the
							// same listener.
							midlet.runAsyncTask(3, null, this.listener);
						}
					}
				}
			}
		} catch (Exception e) {
			midlet.logError("Error runAsyncTask", e);
			result = -9;
		}
		if (this.listener != null) {
			this.listener.taskCompleted(taskType, args, result, resultPayload);
		}
	}

	private String getStringArg(int index) {
		// Indexes past the end give null, while case 6 reads args directly, so an out-of-range
		// index there ends as -9.
		return (String) (index < args.length ? args[index] : null);
	}


}
