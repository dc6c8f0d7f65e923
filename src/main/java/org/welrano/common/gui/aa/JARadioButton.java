/*
 * Radio button that passes both painting and tooltip creation to WindowsScalingHacks. It gets the
 * background fill and high-quality hints only when the helper is enabled, and otherwise paints
 * exactly as JRadioButton.
 */
package org.welrano.common.gui.aa;

import java.awt.Graphics;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JRadioButton;
import javax.swing.JToolTip;

/**
 * RadioButton with antialiasing enabled.
 */
public class JARadioButton extends JRadioButton {

    public JARadioButton() {
        super();
    }

    public JARadioButton(Action a) {
        super(a);
    }

    public JARadioButton(Icon icon, boolean selected) {
        super(icon, selected);
    }

    public JARadioButton(Icon icon) {
        super(icon);
    }

    public JARadioButton(String text, boolean selected) {
        super(text, selected);
    }

    public JARadioButton(String text, Icon icon, boolean selected) {
        super(text, icon, selected);
    }

    public JARadioButton(String text, Icon icon) {
        super(text, icon);
    }

    public JARadioButton(String text) {
        super(text);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The helper paints on its own copy of the graphics and disposes of it, so hints set there
        // do not reach the caller's graphics.
        WindowsScalingHacks.paint(g, this, g1 -> super.paintComponent(g1));
    }

    @Override
    public JToolTip createToolTip() {
        return WindowsScalingHacks.createTooltip(this);
    }

}
