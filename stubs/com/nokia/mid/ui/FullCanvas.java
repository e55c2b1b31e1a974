/*
 * 替身（stand-in）：Nokia UI API 的 FullCanvas，没有仓库提供它。
 * 只为让另一版本的 GameScreen 编译；不打进 MIDlet 的 jar，本程序也不创建 GameScreen。
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
