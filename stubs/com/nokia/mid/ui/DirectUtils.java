/*
 * Stand-in for the Nokia UI API, which no package registry serves: only the member the game calls,
 * handing the Graphics to a DirectGraphics that draws through MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
