/*
 * List that routes painting through WindowsScalingHacks and creates JAToolTip tooltips, so its
 * rendering follows the same startup switch as the other components here.
 */
package org.welrano.common.gui.aa;

import java.awt.Graphics;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JToolTip;
import javax.swing.ListModel;

/**
 * List with antialiasing enabled.
 */
public class JAList<E> extends JList<E> {

    public JAList() {
        super();
    }

    public JAList(E[] listData) {
        super(listData);
    }

    public JAList(ListModel<E> dataModel) {
        super(dataModel);
    }

    public JAList(Vector<? extends E> listData) {
        super(listData);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Only the list's own content goes through the helper; borders and children are painted as
        // usual.
        WindowsScalingHacks.paint(g, this, g1 -> super.paintComponent(g1));
    }

    @Override
    public JToolTip createToolTip() {
        return WindowsScalingHacks.createTooltip(this);
    }

}
