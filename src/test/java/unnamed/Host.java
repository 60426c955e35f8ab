package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import com.valvonix.ichess.ChessMIDlet;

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
	public static boolean waitForState(int state, long timeoutMillis) throws Exception {
		return waitFor(() -> midlet.state == state, timeoutMillis);
	}

	public static boolean waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.call() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return condition.call();
	}

	/** Presses the key of a game action, as the emulator's keys reach ChessCanvas. */
	public static void key(int gameAction) throws InterruptedException {
		code(midlet.canvas.getKeyCode(gameAction));
	}

	/**
	 * Presses a raw key code (-6 and -7 are the soft keys, Canvas.KEY_NUM0..9 the digits) on the
	 * host's event thread, where its key presses run, and waits until it is handled.
	 */
	public static void code(final int keyCode) throws InterruptedException {
		onEventThread(() -> midlet.canvas.keyPressed(keyCode));
	}

	/**
	 * Presses and releases a button of the device descriptor (SOFT1, SELECT, DOWN, ...) through the
	 * host's input method, as the window's keys do; the key reaches the screen shown a moment later.
	 */
	public static void button(String name) {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (Object b : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) b).getName().equals(name)) {
				input.buttonPressed((J2SEButton) b, '\0');
				input.buttonReleased((J2SEButton) b, '\0');
			}
		}
	}

	/** Picks a command of the form shown from the host's own Menu list: Menu, the arrows, FIRE. */
	public static void menu(String label) throws Exception {
		waitFor(() -> !(Display.getDisplay(midlet).getCurrent() instanceof List), 3000); // the last pick's switches
		button("SOFT1");
		if (!waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof List, 3000)) {
			throw new AssertionError("no Menu list");
		}
		List list = (List) Display.getDisplay(midlet).getCurrent();
		int to = 0;
		while (!list.getString(to).equals(label)) {
			to++;
		}
		for (int at = list.getSelectedIndex(); at != to; at += at < to ? 1 : -1) {
			button(at < to ? "DOWN" : "UP");
		}
		button("SELECT");
	}

	/** Runs a command or key press where the host runs them, and waits until it is done. */
	public static void onEventThread(final Runnable action) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(() -> {
			try {
				action.run();
			} finally {
				done.countDown();
			}
		});
		done.await(10, TimeUnit.SECONDS);
	}

	/** Reads a field the program keeps private (the screens the MIDlet holds, their state). */
	public static Object field(Object owner, String name) throws Exception {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
