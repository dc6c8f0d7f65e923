package org.welrano.common.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

/**
 * Lays components out in a table, row by row, in the order they are added.
 * A component added without constraints takes the default ones; a component
 * added with its own GridBagConstraints uses them, and spans as many cells
 * as their gridwidth says. Fill, insets, weights and anchor apply as in
 * GridBagLayout.
 */
public class TableLayout extends GridBagLayout {

    private final int columns;
    private final GridBagConstraints defaultConstraints;
    private int nextCell;

    public TableLayout(int columns, GridBagConstraints defaultConstraints) {
        this.columns = columns;
        this.defaultConstraints = defaultConstraints;
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        GridBagConstraints gbc = (GridBagConstraints) (constraints instanceof GridBagConstraints
                ? (GridBagConstraints) constraints
                : defaultConstraints).clone();
        int span = Math.min(Math.max(gbc.gridwidth, 1), columns);
        if (nextCell % columns + span > columns) {
            nextCell += columns - nextCell % columns; // does not fit: next row
        }
        gbc.gridx = nextCell % columns;
        gbc.gridy = nextCell / columns;
        gbc.gridwidth = span;
        nextCell += span;
        super.addLayoutComponent(comp, gbc);
    }
}
