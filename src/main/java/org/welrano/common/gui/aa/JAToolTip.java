/*
 * Tooltip that paints through WindowsScalingHacks and, while that helper is enabled, reports its
 * border as a JALineBorder in place of a plain LineBorder.
 */
package org.welrano.common.gui.aa;

import java.awt.Graphics;

import javax.swing.JToolTip;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * ToolTip with antialiasing enabled.
 */
public class JAToolTip extends JToolTip {

    @Override
    protected void paintComponent(Graphics g) {
        WindowsScalingHacks.paint(g, this, g1 -> super.paintComponent(g1));
    }

    @Override
    public Border getBorder() {
        var border = super.getBorder();
        if (!WindowsScalingHacks.isEnabled()) {
            return border;
        }

        // Builds a new JALineBorder with the same color, thickness and corner style on each call;
        // other border types are returned as is.
        if ((border instanceof LineBorder) && !(border instanceof JALineBorder)) {
            LineBorder lb = (LineBorder) border;
            return new JALineBorder(lb.getLineColor(), lb.getThickness(), lb.getRoundedCorners());
        }
        return border;
    }

}
