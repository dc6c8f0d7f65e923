package ch.tachyon.sonics.snd2img.gui;

import java.awt.Component;
import java.awt.FontMetrics;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class FileNameLabelCutter {
	/**
	 * Cuts the passed file name at the best place given
	 * the width of the given component.
	 * 
	 * @param label
	 *                     Text to cut.
	 * @param reference
	 *                     Label component used to fit with.
	 * @param margin
	 *                     Extra width to leave free.
	 * @param components
	 *                     Other components that will try to fit in the same line.
	 * 
	 * @return Same text, or at least part of it up to maximum
	 *                     available width.
	 */
	public static String cutFileName(String label, JLabel reference, int margin, JComponent ... components) {
		String str = label;
		
		// We try to cut from folder separator:
		
		int pos = label.lastIndexOf(File.separator);
		
		if (pos > label.length()) {
			pos = 1; // Even if this is at the very beginning, it will be the best min to use
		}
		else if (pos <= 0) {
			// No separator (or one at position 0) puts the cut point near the end of the text.
			pos = label.length() - 1; // We just put the ellipsis in front
		}
		
		FontMetrics fontMetrics = reference.getFontMetrics(reference.getFont()); 
		// Available width comes from the parent, so reference must already be inside a container.
		int plotWidth = reference.getParent().getSize().width;
		int maxWidth = plotWidth - reference.getInsets().left - reference.getInsets().right - margin;
		
		// Discount the rest of the components
		for (Component comp : components) {
			maxWidth -= comp.getWidth();
		}
		
		int width = fontMetrics.stringWidth(str);
		
		// No cutting needed in this case
		if (width <= maxWidth)
			return str;

		// We keep the last part of the path

		int ellipsisWidth = fontMetrics.stringWidth("\u2026");
		// Each pass deletes the character just before pos, so the text after the separator is
		// kept. Once pos reaches 1, the first character is removed repeatedly.
		while (width + ellipsisWidth > maxWidth) {
			// Returns the shortened text without an ellipsis when nothing is left to cut.
			if (pos >= str.length())
				return str; // cannot cut more
			
			str = str.substring(0, pos - 1) + str.substring(pos); // keep going left
			width = fontMetrics.stringWidth(str);
			if (pos <= 1)
				continue;
			
			--pos;
		}
		
		// An ellipsis cut point at 1 is moved to the very start.
		if (pos == 1)
			pos = 0;
		
		str = str.substring(0,  pos) + "\u2026" + str.substring(pos); // insert ellipsis
		
		return str;
	}

	public static String cutFileName(String fileName, int maxCharacters) {
		String cutName = fileName;

		if (cutName.length() <= maxCharacters) {
			return cutName;
		}

		// Try to cut from folder separator, space or suffix:

		int pos = fileName.length() - maxCharacters + 1; // From this position, we must find the separator
		
		int newPos;
		
		if (fileName.substring(pos).contains(File.separator)) {
			newPos = fileName.lastIndexOf(File.separator);
		}
		else {
			if (fileName.substring(pos).contains(" ")) {
				newPos = fileName.lastIndexOf(' ');
			} else {
				newPos = Math.max(fileName.lastIndexOf("."), Math.max(fileName.lastIndexOf('_'), fileName.lastIndexOf('-')));
			}
		}
		
		pos = newPos;

		if (pos > fileName.length()) {
			pos = 1; // Even if this is at the very beginning, it will be the best min to use
		}
		else if (pos <= 0) {
			pos = fileName.length() - 1; // We just put the ellipsis in front
		}

		// The +1 reserves a character for the ellipsis: 30 characters with a limit of 20 lose 11,
		// leaving 19 plus the ellipsis.
		while (cutName.length() + 1 > maxCharacters) { // leave room for the ellipsis
			if (pos >= cutName.length())
				return cutName; // cannot cut more
			
			cutName = cutName.substring(0, pos - 1) + cutName.substring(pos); // keep going left
			if (pos <= 1)
				continue;
			
			--pos;
		}
		
		if (pos == 1)
			pos = 0;
		
		cutName = cutName.substring(0,  pos) + "\u2026" + cutName.substring(pos); // insert ellipsis

		return cutName;
	}
}
