/*
 * Stand-in for the VservManager ad SDK, which cannot be had here. It shows no ad: at the start it
 * hands on to the MIDlet's own start, and at the end it ends the MIDlet.
 */
package com.valvonix.ichess;

import java.util.Hashtable;

import unnamed.ChessMidlet;

public class VservManager {
	private final ChessMidlet midlet;

	public VservManager(ChessMidlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		midlet.constructorMainApp();
		((ChessMIDlet) midlet).startMainApp();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
