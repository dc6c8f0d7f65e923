/*
 * Menu item that paints through WindowsScalingHacks and makes JAToolTip tooltips bound to itself.
 * The helper adds a background fill and quality hints only when it found a scaled Windows display
 * at startup.
 */
package org.welrano.common.gui.aa;

import java.awt.Graphics;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JToolTip;

/**
 * MenuItem with antialiasing enabled.
 */
public class JAMenuItem extends JMenuItem {

    public JAMenuItem() {
        super();
    }

    public JAMenuItem(Action a) {
        super(a);
    }

    public JAMenuItem(Icon icon) {
        super(icon);
    }

    public JAMenuItem(String text, Icon icon) {
        super(text, icon);
    }

    public JAMenuItem(String text, int mnemonic) {
        // The mnemonic is passed to the JMenuItem constructor unchanged.
        super(text, mnemonic);
    }

    public JAMenuItem(String text) {
        super(text);
    }

    @Override
    protected void paintComponent(Graphics g) {
        WindowsScalingHacks.paint(g, this, g1 -> super.paintComponent(g1));
    }

    @Override
    public JToolTip createToolTip() {
        return WindowsScalingHacks.createTooltip(this);
    }

}
