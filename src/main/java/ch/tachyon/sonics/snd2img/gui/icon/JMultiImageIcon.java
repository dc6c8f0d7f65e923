package ch.tachyon.sonics.snd2img.gui.icon;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Collection;
import java.util.Collections;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.welrano.common.gui.AwtTools;

/**
 * Draws one icon from a set, chosen for the component's preferred size at the current display
 * scale, and stretched to fill that size.
 */
@SuppressWarnings("serial")
public class JMultiImageIcon extends JComponent
{
	/**
	 * Icons of all available sizes images.
	 */
	private final Collection<ImageIcon> icons;
	
	/**
	 * Preferred width of the component.
	 */
	private final int width;

	/**
	 * Preferred height of the component.
	 */
	private final int height;
	
	
	/**
	 * Constructs an image component.
	 * 
	 * @param icon Icon to draw.
	 * @param width Preferred width of the component.
	 * @param height Preferred height of the component.
	 */
	public JMultiImageIcon(ImageIcon icon, int width, int height)
	{
		this(Collections.singleton(icon), width, height);
	}

	/**
	 * Constructs an image component.
	 * 
	 * @param icons Icons of all available sizes images.
	 * @param width Preferred width of the component.
	 * @param height Preferred height of the component.
	 */
	public JMultiImageIcon(Collection<ImageIcon> icons, int width, int height)
	{
		this.icons = icons;
		this.width = width;
		this.height = height;
		this.setPreferredSize(new Dimension(this.width, this.height));
	}
	
	/**
	 * Picks the smallest icon covering the displayed size, or the largest icon if none does.
	 */
	private ImageIcon pickBestIcon()
	{
		// Size in device pixels: a 64x64 component at scale 2.0 needs 128x128.
		double displayWidth = this.width * AwtTools.getScaleX(this);
		double displayHeight = this.height * AwtTools.getScaleY(this);
		
		ImageIcon best = null;
		ImageIcon biggest = null;
		for (ImageIcon icon : this.icons)
		{
			if ((icon.getIconWidth() >= displayWidth) && (icon.getIconHeight() >= displayHeight))
			{
				if (best != null)
				{
					// The score is the surplus over both axes, so the covering icon that needs the
					// least shrinking wins.
					double bestScore = (best.getIconWidth() - displayWidth) + (best.getIconHeight() - displayHeight);
					double thisScore = (icon.getIconWidth() - displayWidth) + (icon.getIconHeight() - displayHeight);
					if (thisScore < bestScore)
						best = icon;
				}
				else
				{
					best = icon;
				}
			}
			if (biggest != null)
			{
				if ((icon.getIconWidth() * icon.getIconHeight()) > (biggest.getIconWidth() * biggest.getIconHeight()))
					biggest = icon;
			}
			else
			{
				biggest = icon;
			}
		}
		// Null only when the collection is empty.
		if (best != null)
			return best;
		else
			return biggest;
	}
	
	@Override
	protected void paintComponent(Graphics graphics)
	{
	    // Works on a copy so the scale and hints stay out of the caller's Graphics.
	    Graphics2D g = (Graphics2D) graphics.create();
	    
	    ImageIcon icon = pickBestIcon();
	    
	    AwtTools.setupHighQuality(g);
	    
	    // Logical units: a 128-pixel icon in a 64-wide component gives 0.5.
	    double scaleX = this.width / (double) icon.getIconWidth();
	    double scaleY = this.height / (double) icon.getIconHeight();
	    g.scale(scaleX, scaleY);
	    
	    g.drawImage(icon.getImage(), 0, 0, null);
	    g.dispose();
    }

}
