/*
 * A 16-pixel square Swing icon that paints nothing, or paints the decimal text of an int centred
 * in its square.
 */
package com.lanvotro.icon;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A fixed-size icon that paints nothing, or the number it was given.
 */
public class BlankIcon implements Icon {

	private static final int SIZE = 16;

	private final String text;

	public BlankIcon() {
		this.text = null;
	}

	public BlankIcon(int value) {
		this.text = String.valueOf(value);
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (text == null) {
			return;
		}
		FontMetrics metrics = g.getFontMetrics();
		// Centres the text horizontally: a 10-pixel-wide string gives textX = x + (16 - 10) / 2 =
		// x + 3.
		int textX = x + (SIZE - metrics.stringWidth(text)) / 2;
		// Places the baseline so that the band between ascent and descent sits in the middle of
		// the square.
		int textY = y + (SIZE + metrics.getAscent() - metrics.getDescent()) / 2;
		g.drawString(text, textX, textY);
	}

	public int getIconWidth() {
		return SIZE;
	}

	public int getIconHeight() {
		return SIZE;
	}
}
