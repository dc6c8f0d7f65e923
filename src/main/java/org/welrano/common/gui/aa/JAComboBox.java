/*
 * Combo box that paints through WindowsScalingHacks, getting a background fill and quality hints
 * when that helper is enabled, and shows JAToolTip tooltips bound to itself.
 */
package org.welrano.common.gui.aa;

import java.awt.Graphics;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JToolTip;

/**
 * ComboBox with antialiasing enabled.
 */
public class JAComboBox<E> extends JComboBox<E> {

    public JAComboBox() {
        super();
    }

    public JAComboBox(ComboBoxModel<E> aModel) {
        super(aModel);
    }

    public JAComboBox(E[] items) {
        super(items);
    }

    public JAComboBox(Vector<E> items) {
        super(items);
    }

    @Override
    protected void paintComponent(Graphics g) {
        WindowsScalingHacks.paint(g, this, g1 -> super.paintComponent(g1));
    }

    @Override
    public JToolTip createToolTip() {
        // A new tooltip is made on each call.
        return WindowsScalingHacks.createTooltip(this);
    }

}
