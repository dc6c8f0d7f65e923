package org.welrano.common.utils;

import java.text.DecimalFormat;

/**
 * Format human readable byte sizes.
 * 
 */
public class SizeFormatter
{
	public static String format( double d )
	{
		
		// Find out if OS uses 1024 or 1000 based factor
		String[] suffix;
		double factor;
		if( Platform.isMacOsX() || Platform.isUnixLikePlatform() )
		{
			// Mac OS X/Unix
			suffix = new String[] {"B", "kB", "MB", "GB", "TB"};
			factor = 1000.0;
		}
		else
		{
			// Windows and others
			suffix = new String[] {"B", "KB", "MB", "GB", "TB"};
			factor = 1024.0;
		}
		
        int nbSuffix = 0;
        double d2 = d;
        // Switches unit only from 1300, e.g. 1200 stays "1200 B"; 1500 gives "1.5 kB" on Unix or
        // "1.46 KB" on Windows. Capped at TB.
        while( d2 >= 1300.0d && nbSuffix < (suffix.length-1) )
        {
            d2 /= factor;
            nbSuffix++;
        }

        DecimalFormat nf = new DecimalFormat("#0.##");
        String s = nf.format(d2) + " " + suffix[nbSuffix];
        
        // If not bytes, include it in parentheses to make it readable
        if( nbSuffix>0 )
        {
        	
            DecimalFormat nf2 = new DecimalFormat("#,##0");
        	// E.g. "1.5 kB (1,500 bytes)"; separators follow the default locale.
        	s += " ("+nf2.format((long)d);
        	if( d > 1 )
        	{
        		s += " bytes)";
        	}
        	else
        	{
        		s += " byte)";
        	}
        }
        
        return s;
	}
	
	/**
	 * Transform a text into a fixed-size text used in COBOL formats for right or
	 * left justification. Longer texts are truncated to their first characters.
	 * @param text the original text
	 * @param length the COBOL size (length)
	 * @param rightAlign true for right alignment, false for left alignment.
	 * @return the transformed text
	 */
	public static String cobolize( final String text, final int length, final boolean rightAlign )
	{
		// A null text throws. Example: "ab" at length 4 right-aligned gives "  ab".
		if( text.length() >= length ){
			return text.substring(0, length);
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(text);
			while( sb.length() < length ) {
				if( rightAlign ) {
					sb.insert(0, " ");
				} else {
					sb.append(" ");
				}
			}
			return sb.toString();
		}
	}
	
}
