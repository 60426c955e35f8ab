package com.valvonix.ichess;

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
}
