/*
 * Starts the MIDlet through Host and checks that it opens in the splash state, then reaches the
 * main menu with its canvas shown on the display.
 */
package com.valvonix.ichess;

import static org.junit.Assert.*;

import unnamed.Host;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
	@Test
	public void theSplashHandsOnToTheMainMenu() throws Exception {
		ChessMIDlet midlet = Host.start();
		assertEquals(ChessMIDlet.STATE_SPLASH, midlet.state);
		assertTrue(Host.waitForState(ChessMIDlet.STATE_MAIN_MENU, 10000));
		assertSame(midlet.canvas, Display.getDisplay(midlet).getCurrent());
	}
}
