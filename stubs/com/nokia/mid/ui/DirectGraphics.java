/*
 * Stand-in for the Nokia UI API, which no package registry serves: drawImage with a flip and turn
 * manipulation, done by MIDP 2.0 drawRegion with the matching Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
	}

	// The manipulation flips first, then turns counter-clockwise; Sprite turns clockwise
	private static int transform(int manipulation) {
		boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
		boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
		int turn = (manipulation & 0x1FFF) % 360;
		if (flipY) {
			flipX = !flipX;
			turn += 180;
		}
		switch ((720 - turn) % 360) {
		case 90:
			return flipX ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
		case 180:
			return flipX ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
		case 270:
			return flipX ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
		default:
			return flipX ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		}
	}
}
