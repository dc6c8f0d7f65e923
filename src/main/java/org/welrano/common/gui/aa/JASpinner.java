/*
 * Spinner that paints through WindowsScalingHacks and swaps the default editor's text field for a
 * JAFormattedTextField, both after construction and on each setEditor call. The swap copies the
 * formatter factory, value, columns, border and tooltip text, so the spinner looks and edits the
 * same while its text is painted by the helper.
 */
package org.welrano.common.gui.aa;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JToolTip;
import javax.swing.SpinnerModel;
import javax.swing.SwingConstants;

/**
 * Spinner with antialiasing enabled.
 */
public class JASpinner extends JSpinner {

    public JASpinner() {
        super();
        patchTextField();
    }

    public JASpinner(SpinnerModel model) {
        super(model);
        patchTextField();
    }

    private void patchTextField() {
        if (!(getEditor() instanceof JSpinner.DefaultEditor editor)) {
            return; // a custom editor has no text field to patch
        }
        JFormattedTextField textField = editor.getTextField();
        // The field was already swapped, so a second replacement is skipped.
        if (textField instanceof JAFormattedTextField) {
            return;
        }
        // The swap happens only when the editor's single child is its text field; any other layout
        // is left untouched.
        if (editor.getComponentCount() == 1 && editor.getComponent(0) == textField) {
            editor.remove(0);
            final var ftf = new JAFormattedTextField(textField.getFormatterFactory(), textField.getValue());
            ftf.setName("Spinner.formattedTextField");

            // JSpinner.DefaultEditor listens to its field's property changes to commit edited
            // values to the model, so the new field must have it registered.
            ftf.addPropertyChangeListener(editor);
            ftf.setInheritsPopupMenu(true);

            ftf.setHorizontalAlignment(SwingConstants.RIGHT);
            ftf.setColumns(textField.getColumns());
            ftf.setBorder(textField.getBorder());
            String tip = getToolTipText();
            if (tip != null) {
                ftf.setToolTipText(tip);
            }
            editor.add(ftf);
        }
    }

    @Override
    public void setEditor(JComponent editor) {
        super.setEditor(editor);
        patchTextField();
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
