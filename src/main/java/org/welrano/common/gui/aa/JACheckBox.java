/*
 * Check box whose painting is routed through WindowsScalingHacks.paint. That helper fills the
 * background and sets high-quality hints only when it detected a scaled Windows display at
 * startup; otherwise the superclass paints unchanged. Tooltips are JAToolTip instances bound to
 * this box.
 */
package org.welrano.common.gui.aa;

import java.awt.Graphics;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JToolTip;

/**
 * CheckBox with antialiasing enabled.
 */
public class JACheckBox extends JCheckBox {

    public JACheckBox() {
        super();
    }

    public JACheckBox(Action a) {
        super(a);
    }

    public JACheckBox(Icon icon, boolean selected) {
        super(icon, selected);
    }

    public JACheckBox(Icon icon) {
        super(icon);
    }

    public JACheckBox(String text, boolean selected) {
        super(text, selected);
    }

    public JACheckBox(String text, Icon icon, boolean selected) {
        super(text, icon, selected);
    }

    public JACheckBox(String text, Icon icon) {
        super(text, icon);
    }

    public JACheckBox(String text) {
        super(text);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The lambda lets the helper call the superclass painter with the graphics it prepared.
        WindowsScalingHacks.paint(g, this, g1 -> super.paintComponent(g1));
    }

    @Override
    public JToolTip createToolTip() {
        return WindowsScalingHacks.createTooltip(this);
    }

}
