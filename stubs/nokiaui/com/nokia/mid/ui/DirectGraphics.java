package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which the phone itself provides. Only the
 * member the game calls: drawImage with a manipulation of 0, 90, 180 or 270 degrees,
 * counter-clockwise.
 */
public interface DirectGraphics {
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
