/*
 * Each pixel is converted to gray, and the larger absolute difference to its right and lower
 * neighbours is its edge strength; stronger edges become darker gray in a new ARGB image.
 */
package org.welrano.common.gui.image;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Turns an image into a pencil sketch: dark strokes on its edges over white,
 * keeping its transparency.
 */
public class SketchifiedImage {

    /**
     * Multiplier on the edge difference: a difference of 85 or more already gives full black,
     * since 85 × 3 = 255.
     */
    private static final int STROKE_STRENGTH = 3;

    public static Image sketchify(Image image) {
        Image loaded = new ImageIcon(image).getImage(); // waits until the image is loaded
        int width = loaded.getWidth(null);
        int height = loaded.getHeight(null);
        BufferedImage source = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        source.getGraphics().drawImage(loaded, 0, 0, null);
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int gray = gray(source.getRGB(x, y));
                // At the last column or row, the neighbour index clamps to the pixel itself, so
                // that axis adds a difference of 0.
                int edge = Math.max(
                        Math.abs(gray - gray(source.getRGB(Math.min(x + 1, width - 1), y))),
                        Math.abs(gray - gray(source.getRGB(x, Math.min(y + 1, height - 1)))));
                // For example, an edge of 10 gives 255 - 30 = 225, a light gray.
                int pencil = 255 - Math.min(255, edge * STROKE_STRENGTH);
                int alpha = source.getRGB(x, y) >>> 24;
                result.setRGB(x, y, (alpha << 24) | (pencil << 16) | (pencil << 8) | pencil);
            }
        }
        return result;
    }

    private static int gray(int argb) {
        // Weights of 30, 59 and 11 percent with integer division; pure white gives 25500 / 100 =
        // 255.
        return (((argb >> 16) & 0xFF) * 30 + ((argb >> 8) & 0xFF) * 59 + (argb & 0xFF) * 11) / 100;
    }
}
