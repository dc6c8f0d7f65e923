/*
 * Label whose painting is passed to WindowsScalingHacks. When that helper is enabled, it paints on
 * a copied graphics, fills the background for opaque labels and sets antialiasing hints; otherwise
 * it paints unchanged. Tooltips are JAToolTip instances.
 */
package org.welrano.common.gui.aa;

import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JToolTip;

/**
 * Label with antialiasing enabled.
 */
public class JALabel extends JLabel {

    public JALabel() {
        super();
    }

    public JALabel(String text) {
        super(text);
    }

    public JALabel(Icon image) {
        super(image);
    }

    public JALabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
    }

    public JALabel(Icon image, int horizontalAlignment) {
        super(image, horizontalAlignment);
    }

    public JALabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
    }

    @Override
    protected void paintComponent(Graphics g) {
        WindowsScalingHacks.paint(g, this, g1 -> super.paintComponent(g1));
    }

    @Override
    public JToolTip createToolTip() {
        // The returned tooltip is bound to this label through setComponent.
        return WindowsScalingHacks.createTooltip(this);
    }

}
