package org.welrano.common.gui.aa;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import javax.swing.border.LineBorder;

/**
 * LineBorder with anti-aliasing enabled.
 */
public class JALineBorder extends LineBorder {

	public JALineBorder(Color color, int thickness, boolean roundedCorners) {
		super(color, thickness, roundedCorners);
	}

	public JALineBorder(Color color, int thickness) {
		super(color, thickness);
	}

	public JALineBorder(Color color) {
		super(color);
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// Works on a copy so the changed transform does not leak to the caller's Graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		// using "- 0.1" to enforce rounding down when scale is just above an integer

		double sx = g2.getTransform().getScaleX();
		double sy = g2.getTransform().getScaleY();
		// Rounds the device scale to an integer: 1.5 gives 1, 1.25 gives 1, 2.05 gives 2.
		double rsx = Math.round(sx - 0.1);
		double rsy = Math.round(sy - 0.1);

		// scale graphics to integer scale factor, otherwise rectangle edges may have
		// bad antialiasing
		AffineTransform transform = g2.getTransform();
		// The net scale becomes rsx and rsy, so lines land on whole device pixels.
		transform.scale(rsx / sx, rsy / sy);
		g2.setTransform(transform);

		// scale coordinates and sizes
		x = (int) (x * sx / rsx);
		y = (int) (y * sy / rsy);
		width = (int) (width * sx / rsx);
		height = (int) (height * sy / rsy);

		g2.setColor(lineColor);
		// Draws thickness nested outlines, each inset by one more unit on every side.
		for (int i = 0; i < thickness; i++) {
			if (roundedCorners) {
				g2.drawRoundRect(x + i, y + i, width - i - i - 1, height - i - i - 1, thickness, thickness);
			} else {
				g2.drawRect(x + i, y + i, width - i - i - 1, height - i - i - 1);
			}
		}

		g2.dispose();
	}

}
