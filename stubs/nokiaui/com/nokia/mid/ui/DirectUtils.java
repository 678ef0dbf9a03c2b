package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which the phone itself provides. Its
 * DirectGraphics draws through MIDP 2.0 Graphics.drawRegion: Nokia turns counter-clockwise,
 * and Sprite's TRANS_ROT turns clockwise.
 */
public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int transform;
				switch (manipulation) {
				case 90:  transform = Sprite.TRANS_ROT270; break;
				case 180: transform = Sprite.TRANS_ROT180; break;
				case 270: transform = Sprite.TRANS_ROT90;  break;
				default:  transform = Sprite.TRANS_NONE;   break;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
