/*
 * Decides once, in its static initializer, whether to change Swing painting, and stores the
 * display scale it read. The JA components call paint and createTooltip from their overrides. When
 * enabled, paint draws on a copy of the graphics with the background filled and quality hints set;
 * otherwise it just calls the superclass painter. isEnabled lets JAToolTip swap borders, and
 * isScaled reports any display scale other than 1.
 */
package org.welrano.common.gui.aa;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JToolTip;

import org.welrano.common.gui.scaling.Scaler;
import org.welrano.common.utils.Platform;

/**
 * This class implements a hack to smooth out the rendering of
 * Swing components on Windows systems
 */
public class WindowsScalingHacks {

    /**
     * Enables/disables the hack
     */
    private static final boolean ENABLED = true;

    /**
     * True only on Windows after the Java-version check, when the display scale is not an integer
     * or the Scaler scale is not 1.
     */
    private static final boolean enabled;
    private static final boolean scaled;

    /**
     * Both stay 1 unless the static block reads the default screen transform, for example not when
     * headless or off Windows.
     */
    private static double scaleX = 1;
    private static double scaleY = 1;

    static {
        boolean result = false;
        boolean isScaled = false;
        if (ENABLED && Platform.isWindows() && !Platform.isBelowJava19()) {
            try {
                AffineTransform at = GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getDefaultScreenDevice()
                        .getDefaultConfiguration()
                        .getDefaultTransform();
                scaleX = at.getScaleX();
                scaleY = at.getScaleY();
                // A scale of 1.5 rounds to 2, so it differs and enables the hack; a scale of 2.0
                // equals its rounding and does not.
                if ((float) scaleX != Math.round(scaleX) || (float) scaleY != Math.round(scaleY)) {
                    result = true;
                }

                if (Scaler.getScale() != 1) {
                    result = true;
                }
                
                // Any scale other than 1, integer or not, counts as scaled.
                if (scaleX != 1 || scaleY != 1) {
                    isScaled = true;
                }
            } catch (HeadlessException e) {
                //ignore
            }
        }
        enabled = result;
        scaled = isScaled;
    }

    public static void paint(Graphics g, JComponent cmp, Consumer<Graphics> superPaint) {
        if (enabled) {
            Graphics2D g2 = (Graphics2D) g;
            g2 = (Graphics2D) g2.create();

            if (cmp.isOpaque()) {
                g2.setColor(cmp.getBackground());
                // For opaque components, the background is filled one pixel past the width and
                // height before the superclass paints.
                g2.fillRect(0, 0, cmp.getWidth() + 1, cmp.getHeight() + 1);
            }

            setupHighQuality(g2);
            superPaint.accept(g2);
            g2.dispose();
        } else {
            // When disabled, the caller's graphics is passed through untouched.
            superPaint.accept(g);
        }
    }

    public static JToolTip createTooltip(JComponent forCmp) {
        JToolTip tip = new JAToolTip();
        tip.setComponent(forCmp);
        return tip;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Tells whether the default screen device of the JVM has a scale
     * other than 1.
     * 
     * @return true if the default screen device is scaled
     */
    public static boolean isScaled() {
        return scaled;
    }
    
    /**
     * Sets rendering quality, antialiasing, dithering and bicubic interpolation on the given
     * graphics; paint calls it only on its private copy.
     */
    public static void setupHighQuality(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }

    public static double getScaleX() {
        return scaleX;
    }

    public static double getScaleY() {
        return scaleY;
    }
}
