package org.welrano.common.audio.device;

import ch.tachyon.tunnel.common.utils.Debug;

/**
 * Audio base exception. Messages may contain {n} placeholders that are
 * replaced by the given arguments.
 */
public class AudioException extends Exception {

	private static final long serialVersionUID = 2952565461672365519L;

	public AudioException() {
	}

	public AudioException(String message, Throwable cause, Object... args) {
		// The message is formatted before it reaches Throwable, so getMessage returns the replaced
		// text.
		super(format(message, args), cause);
	}

	public AudioException(String message, Object... args) {
		super(format(message, args));
	}

	public AudioException(Throwable cause) {
		super(cause);
	}

	/**
	 * Format a message. Arguments are used to replace {n} with the n-th
	 * argument.
	 * 
	 * @param message
	 *            Message "My {0} {1} {2}"
	 * @param args
	 *            Arguments "log", "is", "fun"
	 * @return Formatted message "My log is fun"
	 */
	private static String format(String message, Object... args) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < message.length();) {
			char ch = message.charAt(i);
			// A brace needs at least two more characters to hold "{n}"; a shorter tail is copied
			// literally.
			if (ch == '{' && i <= message.length() - 3) {
				try {
					// Find number between '{' and '}'
					int j = message.indexOf('}', i + 1);
					// A missing closing brace, a non-number or an index beyond the arguments
					// throws here, and the brace is then copied as text.
					int index = Integer.parseInt(message.substring(i + 1, j));
					// Replace {n} with argument
					sb.append(args[index]);
					i = j + 1;
				} catch (Exception ex) {
					// Not a number in curly braces
					Debug.error(ex);
					sb.append(ch);
					i++;
				}
			} else {
				// Normal character
				sb.append(ch);
				i++;
			}
		}
		return sb.toString();
	}

}
