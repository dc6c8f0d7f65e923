/*
 * Formatted text field that paints through WindowsScalingHacks and uses JAToolTip for tooltips.
 * JASpinner puts one in place of its default editor's field, so spinner text gets the same
 * treatment.
 */
package org.welrano.common.gui.aa;

import java.awt.Graphics;
import java.text.Format;

import javax.swing.JFormattedTextField;
import javax.swing.JToolTip;

/**
 * FormattedTextField with antialiasing enabled.
 */
public class JAFormattedTextField extends JFormattedTextField {

    public JAFormattedTextField() {
        super();
    }

    public JAFormattedTextField(Object value) {
        super(value);
    }

    public JAFormattedTextField(Format format) {
        super(format);
    }

    public JAFormattedTextField(JFormattedTextField.AbstractFormatter formatter) {
        super(formatter);
    }

    public JAFormattedTextField(JFormattedTextField.AbstractFormatterFactory factory) {
        super(factory);
    }

    public JAFormattedTextField(
            JFormattedTextField.AbstractFormatterFactory factory,
            Object currentValue
    ) {
        // JASpinner uses this constructor to carry over the replaced field's formatter factory and
        // current value.
        super(factory, currentValue);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // When the helper is disabled, this is plain superclass painting.
        WindowsScalingHacks.paint(g, this, g1 -> super.paintComponent(g1));
    }

    @Override
    public JToolTip createToolTip() {
        return WindowsScalingHacks.createTooltip(this);
    }

}
