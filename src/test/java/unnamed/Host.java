package unnamed;

import com.valvonix.ichess.ChessMIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host, as the README's start
 * command does in the window, with the project's device descriptor and JAD.
 */
public final class Host {
	private static ChessMIDlet midlet;

	public static synchronized ChessMIDlet start() throws Exception {
		if (midlet == null) {
			Headless.main(new String[] {"--appclassloader", "system", "--device", "ichess/device.xml",
					"--propertiesjad", "device/ichess.jad", "--rms", "memory", ChessMIDlet.class.getName()});
			midlet = (ChessMIDlet) MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	/** Waits up to timeoutMillis for the MIDlet to reach the state. */
	public static boolean waitForState(int state, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (midlet.state != state && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return midlet.state == state;
	}

	/** Presses the key of a game action, as the emulator's keys reach ChessCanvas. */
	public static void key(int gameAction) {
		midlet.canvas.keyPressed(midlet.canvas.getKeyCode(gameAction));
	}

	/** Presses a raw key code: -6 and -7 are the soft keys, Canvas.KEY_NUM0..9 the digits. */
	public static void code(int keyCode) {
		midlet.canvas.keyPressed(keyCode);
	}

	public static boolean waitFor(java.util.concurrent.Callable condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!Boolean.TRUE.equals(condition.call()) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return Boolean.TRUE.equals(condition.call());
	}
}
