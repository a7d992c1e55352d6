/*
 * Stand-in for the Nokia UI API's DirectUtils (no registry serves that API): hands out a
 * DirectGraphics working on a MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
