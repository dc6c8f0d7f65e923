/*
 * Checks that a three-column TableLayout places added components left to right. A new row starts
 * when the current row is full or when a component's gridwidth does not fit in what is left of it.
 * An explicit gridwidth and weightx are kept, while insets come from the defaults given to the
 * constructor.
 */
package org.welrano.common.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class TableLayoutTest {

    /**
     * Compares the grid cell and width that TableLayout assigned to the component.
     */
    private static void assertCell(TableLayout layout, Component comp, int x, int y, int width) {
        GridBagConstraints gbc = layout.getConstraints(comp);
        assertEquals(x, gbc.gridx, "gridx");
        assertEquals(y, gbc.gridy, "gridy");
        assertEquals(width, gbc.gridwidth, "gridwidth");
    }

    @Test
    void placesComponentsRowByRowAndSpansCells() {
        GridBagConstraints defaults = new GridBagConstraints();
        defaults.insets = new Insets(1, 2, 0, 2);
        TableLayout layout = new TableLayout(3, defaults);
        JPanel panel = new JPanel(layout);
        Component[] row0 = {new JLabel(), new JLabel(), new JLabel()};
        for (Component comp : row0) {
            panel.add(comp);
        }
        Component single = new JLabel();
        // Starts row 1 in column 0, leaving two columns free.
        panel.add(single);
        GridBagConstraints wide = new GridBagConstraints();
        wide.gridwidth = 3;
        wide.weightx = 1;
        Component full = new JLabel();
        panel.add(full, wide); // does not fit beside 'single': goes to the next row
        Component after = new JLabel();
        // After the full-width row, the next component starts row 3.
        panel.add(after);

        for (int i = 0; i < 3; i++) {
            assertCell(layout, row0[i], i, 0, 1);
        }
        assertCell(layout, single, 0, 1, 1);
        assertCell(layout, full, 0, 2, 3);
        assertEquals(1.0, layout.getConstraints(full).weightx);
        assertCell(layout, after, 0, 3, 1);
        // Insets come from the constructor's defaults.
        assertEquals(new Insets(1, 2, 0, 2), layout.getConstraints(after).insets);
    }
}
