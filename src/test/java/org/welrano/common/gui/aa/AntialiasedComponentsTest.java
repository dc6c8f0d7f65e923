/*
 * Checks two antialiased Swing components: a JASpinner built on a list model must get a
 * JAFormattedTextField as its editor's text field, and a JALineBorder must paint exactly its
 * stated thickness.
 */
package org.welrano.common.gui.aa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;

import org.junit.jupiter.api.Test;

class AntialiasedComponentsTest {

    @Test
    void spinnerOfAListGetsTheAntialiasedField() {
        JASpinner spinner = new JASpinner(new SpinnerListModel(List.of("360", "480", "720")));
        assertInstanceOf(JAFormattedTextField.class, ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField());
    }

    @Test
    void borderPaintsItsWholeThickness() {
        BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        new JALineBorder(Color.RED, 3).paintBorder(new JLabel(), g, 0, 0, 20, 20);
        g.dispose();
        // With thickness 3 painted from x 0, columns 0 to 2 turn red and column 3 keeps the black
        // that a new TYPE_INT_RGB image starts with.
        assertEquals(Color.RED.getRGB(), image.getRGB(2, 10));
        assertEquals(Color.BLACK.getRGB(), image.getRGB(3, 10));
    }
}
