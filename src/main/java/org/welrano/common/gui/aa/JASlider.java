/*
 * Slider whose painting is delegated to WindowsScalingHacks and whose tooltips are JAToolTip
 * instances. The constructors only forward their orientation and their min, max and value range to
 * JSlider.
 */
package org.welrano.common.gui.aa;

import java.awt.Graphics;

import javax.swing.BoundedRangeModel;
import javax.swing.JSlider;
import javax.swing.JToolTip;

/**
 * Slider with antialiasing enabled.
 */
public class JASlider extends JSlider {

    public JASlider() {
        super();
    }

    public JASlider(BoundedRangeModel brm) {
        super(brm);
    }

    public JASlider(int orientation,
                    int min,
                    int max,
                    int value) {
        super(orientation, min, max, value);
    }

    public JASlider(int min, int max, int value) {
        super(min, max, value);
    }

    public JASlider(int min, int max) {
        super(min, max);
    }

    public JASlider(int orientation) {
        super(orientation);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // For an opaque slider, the helper fills the background before the superclass draws on
        // top.
        WindowsScalingHacks.paint(g, this, g1 -> super.paintComponent(g1));
    }

    @Override
    public JToolTip createToolTip() {
        return WindowsScalingHacks.createTooltip(this);
    }

}
