package org.welrano.common.gui;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class AwtTools {

    /**
     * Switches to the platform's look and feel; keeps the current one if it cannot be set.
     */
    public static void switchToNativeLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @return the horizontal scale factor of the default screen, 1 where there is no screen
     */
    public static double getScaleX() {
        return getScaleX(null);
    }

    public static double getScaleY() {
        return getScaleY(null);
    }

    /**
     * @return the horizontal scale factor of the screen the component is on
     */
    public static double getScaleX(Component component) {
        GraphicsConfiguration config = getConfiguration(component);
        return config == null ? 1.0 : config.getDefaultTransform().getScaleX();
    }

    public static double getScaleY(Component component) {
        GraphicsConfiguration config = getConfiguration(component);
        return config == null ? 1.0 : config.getDefaultTransform().getScaleY();
    }

    private static GraphicsConfiguration getConfiguration(Component component) {
        if (component != null && component.getGraphicsConfiguration() != null) {
            return component.getGraphicsConfiguration();
        }
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
    }

    /**
     * Sets anti-aliasing and quality interpolation, for drawing scaled images.
     */
    public static void setupHighQuality(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }

    /**
     * Asks a question with the buttons yesText, noText and Cancel.
     *
     * @param defaultIndex index of the initially selected button
     * @return {@link JOptionPane#YES_OPTION}, {@link JOptionPane#NO_OPTION} or
     *         {@link JOptionPane#CANCEL_OPTION}; closing the dialog counts as Cancel
     */
    public static int showYesNoCancelDialog(Component parent, Object message, String title, String yesText,
            String noText, int defaultIndex) {
        Object[] options = {yesText, noText, UIManager.getString("OptionPane.cancelButtonText")};
        int result = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, options[defaultIndex]);
        switch (result) {
        case 0:
            return JOptionPane.YES_OPTION;
        case 1:
            return JOptionPane.NO_OPTION;
        default:
            return JOptionPane.CANCEL_OPTION;
        }
    }

    public static boolean isAppleLaf() {
        return UIManager.getLookAndFeel().getID().equals("Aqua");
    }

    public static boolean isGtkLaf() {
        return UIManager.getLookAndFeel().getID().equals("GTK");
    }
}
