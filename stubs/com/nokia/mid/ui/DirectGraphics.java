/*
 * Stand-in for the Nokia UI API's DirectGraphics (no registry serves that API), built over MIDP
 * 2.0: drawImage with a flip or rotation (drawRegion), setARGBColor for the next fill, and
 * getPixels/drawPixels in 12-bit 444 colour. Pixels are read from the image behind a
 * MicroEmulator Graphics (org.microemu.device.DisplayGraphics); a translucent colour is set on the
 * AWT graphics that MicroEmulator draws with.
 */
package com.nokia.mid.ui;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	public static final int ROTATE_180 = 180;
	public static final int TYPE_USHORT_444_RGB = 444;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int transform = Sprite.TRANS_NONE;
		if (manipulation == FLIP_HORIZONTAL) {
			transform = Sprite.TRANS_MIRROR;
		} else if (manipulation == FLIP_VERTICAL) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		} else if (manipulation == ROTATE_180) {
			transform = Sprite.TRANS_ROT180;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public void setARGBColor(int argb) {
		g.setColor(argb & 0xFFFFFF);
		try {
			Field awt = g.getClass().getDeclaredField("g");
			awt.setAccessible(true);
			((java.awt.Graphics) awt.get(g)).setColor(new java.awt.Color(argb, true));
		} catch (Exception notAwt) {
		}
	}

	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
			int format) {
		int[] rgb = new int[width * height];
		((DisplayGraphics) g).getImage().getRGB(rgb, 0, width, x, y, width, height);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int c = rgb[row * width + col];
				pixels[offset + row * scanlength + col] = (short) (((c >> 12) & 0xF00) | ((c >> 8) & 0xF0)
						| ((c >> 4) & 0xF));
			}
		}
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format) {
		int[] rgb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				rgb[row * width + col] = 0xFF000000 | ((p & 0xF00) << 12) | ((p & 0xF00) << 8)
						| ((p & 0xF0) << 8) | ((p & 0xF0) << 4) | ((p & 0xF) << 4) | (p & 0xF);
			}
		}
		g.drawRGB(rgb, 0, width, x, y, width, height, false);
	}
}
