package org.welrano.common.gui.aa;

import java.awt.Graphics;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JToolTip;

import org.welrano.common.gui.scaling.JXPopupMenu;

/**
 * XPopupMenu with antialiasing enabled.
 */
public class JAXPopupMenu extends JXPopupMenu {

    public JAXPopupMenu() {
        super();
    }

    public JAXPopupMenu(String label) {
        super(label);
    }

    /**
     * Creates the menuItem for a Action which is to be
     * inserted into this PopupMenu.
     *
     * @param a the Action for the menuitem to be added
     * @return the new menuitem
     */
    @Override
    protected JMenuItem createActionComponent(Action a) {
        // Action items are JAMenuItem instances, so they share the antialiased painting and
        // tooltips.
        JMenuItem mi = new JAMenuItem() {

            @Override
            protected PropertyChangeListener createActionPropertyChangeListener(Action a) {
                // Uses the popup menu's action change listener and falls back to JMenuItem's own
                // when that returns null.
                PropertyChangeListener pcl = createActionChangeListener(this);
                if (pcl == null) {
                    pcl = super.createActionPropertyChangeListener(a);
                }
                return pcl;
            }
        };

        // Text follows the icon and is centered vertically.
        mi.setHorizontalTextPosition(JButton.TRAILING);
        mi.setVerticalTextPosition(JButton.CENTER);

        return mi;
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
