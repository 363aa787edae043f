package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, with the members the game calls. Colours are
 * ARGB, the alpha byte on top; manipulations are 0, 90, 180, 270 (counter-clockwise), 8192 (flip
 * horizontal), 16384 (flip vertical) and the sums 8282 and 8462.
 */
public interface DirectGraphics {

	void drawImage(Image img, int x, int y, int anchor, int manipulation);

	void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
