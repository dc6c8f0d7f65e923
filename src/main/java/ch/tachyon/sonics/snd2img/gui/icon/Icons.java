/*
 * Loads the application icon images as class-relative resources through IconLoader. One list of
 * raw images in five sizes, chosen by file name, serves window frames. A second list of ImageIcon
 * wrappers serves logo display.
 */
package ch.tachyon.sonics.snd2img.gui.icon;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import org.welrano.common.gui.image.IconLoader;

public class Icons
{
	/**
	 * Icon images used for frame icons. It should contain several sizes. 
	 */
	public static List<Image> getFrameImages()
	{
		List<Image> icons = new ArrayList<>();
		// Entries are added from the smallest named size to the largest, so callers receive them
		// in ascending order.
		icons.add(IconLoader.getImage(Icons.class, "App16.png", -1));
		icons.add(IconLoader.getImage(Icons.class, "App32.png", -1));
		icons.add(IconLoader.getImage(Icons.class, "App48.png", -1));
		icons.add(IconLoader.getImage(Icons.class, "App64.png", -1));
		icons.add(IconLoader.getImage(Icons.class, "App128.png", -1));
		return icons;
	}
	
	/**
	 * Icon images of the product.
	 */
	public static List<ImageIcon> getLogoImages()
	{
		List<ImageIcon> images = new ArrayList<>();
		// Compared with the frame list, this one drops the 16 entry, adds a 256 entry and wraps
		// each image in an ImageIcon, which fits the Collection<ImageIcon> that JMultiImageIcon
		// picks a size from.
		images.add(IconLoader.getIcon(Icons.class, "App32.png", -1));
		images.add(IconLoader.getIcon(Icons.class, "App48.png", -1));
		images.add(IconLoader.getIcon(Icons.class, "App64.png", -1));
		images.add(IconLoader.getIcon(Icons.class, "App128.png", -1));
		images.add(IconLoader.getIcon(Icons.class, "App256.png", -1));
		return images;
	}

}
