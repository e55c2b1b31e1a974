/*
 * Stand-in for Nokia's UI API FullCanvas (a full-screen Canvas), which no registry serves.
 * Only so that GameScreen, the canvas of another edition, compiles; it is kept out of the
 * MIDlet jar, and nothing in this program creates GameScreen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's class, this stub lacks the soft-key constants and lets addCommand succeed instead
 * of throwing.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
