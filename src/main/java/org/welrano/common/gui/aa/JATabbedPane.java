/*
 * Tabbed pane that paints via WindowsScalingHacks and creates JAToolTip tooltips. The helper
 * decides once, at class load, whether to add quality hints or pass painting straight through.
 */
package org.welrano.common.gui.aa;

import java.awt.Graphics;

import javax.swing.JTabbedPane;
import javax.swing.JToolTip;

/**
 * TabbedPane with antialiasing enabled.
 */
public class JATabbedPane extends JTabbedPane {

    public JATabbedPane() {
        super();
    }

    public JATabbedPane(int tabPlacement,
                        int tabLayoutPolicy) {
        // Both arguments go straight to JTabbedPane.
        super(tabPlacement, tabLayoutPolicy);
    }

    public JATabbedPane(int tabPlacement) {
        super(tabPlacement);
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
