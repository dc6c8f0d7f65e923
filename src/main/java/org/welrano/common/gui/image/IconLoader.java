/*
 * Loads images found relative to a given class as ImageIcons, optionally rescaled to a requested
 * width and height, and caches them by class, path and size. Every public method ends in the
 * synchronized getImageIcon, so the cache and the look-and-feel check share one lock. Under the
 * Napkin look and feel, images are sketchified before caching.
 */
package org.welrano.common.gui.image;

import java.awt.Image;
import java.net.URL;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

import org.welrano.common.struct.CacheMap;
import org.welrano.common.utils.MultiKey;

public class IconLoader {

	//---

	private static Map<MultiKey, ImageIcon> iconCache = new CacheMap<>();
	/**
	 * Look-and-feel state the cached icons were built under.
	 */
	private static boolean napkin = isNapkin();

	//---

	public static synchronized ImageIcon getImageIcon(Class<?> forClass, String path, int width, int height) {
		// A look-and-feel switch clears the cache, so plain and sketched icons are not served
		// across the change.
		if (napkin != isNapkin()) {
			napkin = isNapkin();
			iconCache.clear();
		}
		MultiKey key = new MultiKey(forClass, path, width, height);
		ImageIcon icon = iconCache.get(key);
		if (icon == null) {
			URL imgURL = forClass.getResource(path);
			if (imgURL == null) {
				// Nothing is cached for a missing resource, so the lookup repeats on later calls.
				return null;
			}
			icon = new ImageIcon(imgURL);

			// A non-positive size keeps that dimension: a 32x32 image asked for at 16 by 0 becomes
			// 16x32, with no aspect-ratio correction.
			if ((width > 0 && icon.getIconWidth() != width) || (height > 0 && icon.getIconHeight() != height)) {
				if (width <= 0)
					width = icon.getIconWidth();
				if (height <= 0)
					height = icon.getIconHeight();
				Image img = icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH);
				icon = new ImageIcon(img);
			}

			if (isNapkin()) {
				Image orig = icon.getImage();
				Image sketch = SketchifiedImage.sketchify(orig);
				icon = new ImageIcon(sketch);
			}

			// The key holds the requested sizes, not the adjusted ones.
			iconCache.put(key, icon);
		}
		return icon;
	}

	private static boolean isNapkin() {
		return UIManager.getLookAndFeel().getClass().getName().contains("NapkinLookAndFeel");
	}


	public static ImageIcon getIcon(Class<?> forClass, String path, int size) {
		return getIcon(forClass, path, size, size);
	}

	public static ImageIcon getIcon(Class<?> forClass, String path, int width, int height) {
		return getImageIcon(forClass, path, width, height);
	}

	public static Image getImage(Class<?> forClass, String path, int size) {
		return getImage(forClass, path, size, size);
	}

	public static Image getImage(Class<?> forClass, String path, int width, int height) {
		ImageIcon icon = getIcon(forClass, path, width, height);
		return icon == null ? null : icon.getImage();
	}
}
