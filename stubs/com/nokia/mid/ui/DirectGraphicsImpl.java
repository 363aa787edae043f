/*
 * Draws images by mapping each listed manipulation to a Sprite transform for drawRegion, and
 * polygons by rasterising into an ARGB buffer drawn at the clipped bounding box.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in DirectGraphics over a MIDP Graphics: images go through drawRegion with the matching
 * Sprite transform, polygons are rasterised into an ARGB image that is drawn blended.
 */
final class DirectGraphicsImpl implements DirectGraphics {
	private final Graphics g;

	DirectGraphicsImpl(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int transform;
		switch (manipulation) {
		case 90:
			transform = Sprite.TRANS_ROT270;
			break;
		case 180:
			transform = Sprite.TRANS_ROT180;
			break;
		case 270:
			transform = Sprite.TRANS_ROT90;
			break;
		case 8192:
			transform = Sprite.TRANS_MIRROR;
			break;
		case 16384:
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case 8282:
			transform = Sprite.TRANS_MIRROR_ROT90;
			break;
		case 8462:
			transform = Sprite.TRANS_MIRROR_ROT270;
			break;
		// Other manipulation sums are drawn untransformed here, whereas Nokia's API combines any
		// rotation with flips.
		default:
			transform = Sprite.TRANS_NONE;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
		paint(xPoints, xOffset, yPoints, yOffset, nPoints, argbColor, false);
	}

	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
		paint(xPoints, xOffset, yPoints, yOffset, nPoints, argbColor, true);
	}

	private void paint(int[] xs, int xOff, int[] ys, int yOff, int n, int argb, boolean fill) {
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int i = 0; i < n; i++) {
			left = Math.min(left, xs[xOff + i]);
			right = Math.max(right, xs[xOff + i]);
			top = Math.min(top, ys[yOff + i]);
			bottom = Math.max(bottom, ys[yOff + i]);
		}
		// only the part inside the clip is rasterised
		left = Math.max(left, g.getClipX());
		top = Math.max(top, g.getClipY());
		right = Math.min(right, g.getClipX() + g.getClipWidth() - 1);
		bottom = Math.min(bottom, g.getClipY() + g.getClipHeight() - 1);
		int w = right - left + 1, h = bottom - top + 1;
		if (n < 2 || w <= 0 || h <= 0) {
			return;
		}
		int[] rgb = new int[w * h];
		for (int i = 0; i < n; i++) {
			int x0 = xs[xOff + i], y0 = ys[yOff + i];
			int x1 = xs[xOff + (i + 1) % n], y1 = ys[yOff + (i + 1) % n];
			if (fill) {
				// even-odd rule: each edge toggles the pixels to its right on the rows it crosses
				for (int y = Math.max(top, Math.min(y0, y1)); y < Math.min(bottom + 1, Math.max(y0, y1)); y++) {
					int cross = x0 + (y - y0) * (x1 - x0) / (y1 - y0);
					for (int x = Math.max(left, cross); x <= right; x++) {
						rgb[(y - top) * w + x - left] ^= argb;
					}
				}
			} else {
				int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
				for (int s = 0; s <= steps; s++) {
					int x = steps == 0 ? x0 : x0 + (x1 - x0) * s / steps;
					int y = steps == 0 ? y0 : y0 + (y1 - y0) * s / steps;
					if (x >= left && x <= right && y >= top && y <= bottom) {
						rgb[(y - top) * w + x - left] = argb;
					}
				}
			}
		}
		g.drawImage(Image.createRGBImage(rgb, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
	}
}
