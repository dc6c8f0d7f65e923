/*
 * Installs one shared LogFormatter on the root logger's handlers, adds a fresh EventTraceHandler,
 * and renders records as LogEntry text. Newlines in the message pattern become spaces and any
 * stack trace follows after a newline, which keeps the trace off the first line, the part
 * LogEntry.shortened keeps. Both levels are kept in statics so setupAfterSwingStart can restore
 * the root level.
 */
package org.welrano.common.log;

import ch.tachyon.tunnel.common.utils.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogFormatter extends Formatter {
	private static volatile Level logLevel = Level.WARNING;

	private static volatile Level eventTraceLevel = Level.INFO;

	@Override
	public String format(LogRecord record) {
		final String formattedMessage = formatMessage(record);
		final LogEntry entry = new LogEntry(
				record.getMillis(),
				record.getLevel(),
				record.getSourceClassName(),
				record.getSourceMethodName(),
				formattedMessage);
		return entry.toString() + Utils.NEW_LINE;
	}

	@Override
	public synchronized String formatMessage(LogRecord record) {
		StringBuilder formattedMessage = new StringBuilder();
		String message = record.getMessage();

		if (message == null) {
			message = "";
		}
		message = message.replace('\n', ' ');

		// MessageFormat runs only when parameters exist, so a plain message with braces or
		// apostrophes prints as given.
		if (record.getParameters() != null && record.getParameters().length > 0) {
			formattedMessage.append(MessageFormat.format(message,
					record.getParameters()));
		} else {
			formattedMessage.append(message);
		}
		Throwable ex = record.getThrown();

		if (ex != null) {
			formattedMessage.append("\n");
			StringWriter writer = new StringWriter();
			ex.printStackTrace(new PrintWriter(writer));
			formattedMessage.append(writer.getBuffer());
		}
		return formattedMessage.toString();
	}

	public static void setup() {
		setup(Level.WARNING, Level.INFO);
	}

	public static void setup(Level logLevel, Level eventTraceLevel) {
		LogFormatter.logLevel = logLevel;
		LogFormatter.eventTraceLevel = eventTraceLevel;
		final Logger logger = Logger.getLogger("");
		Handler toRemove = null;
		final Formatter formatter = new LogFormatter();
		// Other handlers get the shared formatter and the log level; the last EventTraceHandler
		// found is removed and replaced below.
		for (Handler handler : logger.getHandlers()) {
			if (handler instanceof EventTraceHandler) {
				toRemove = handler;
			} else {
				handler.setFormatter(formatter);
				handler.setLevel(logLevel);
			}
		}
		if (toRemove != null) {
			logger.removeHandler(toRemove);
		}
		final EventTraceHandler etHandler = new EventTraceHandler();
		etHandler.setFormatter(formatter);
		etHandler.setLevel(eventTraceLevel);
		logger.addHandler(etHandler);
		// The root passes the more verbose of the two levels, and each handler then filters. With
		// WARNING and INFO, the root allows INFO, the other handlers show WARNING and above, and
		// the trace keeps INFO and above.
		logger.setLevel(min(logLevel, eventTraceLevel));
	}

	public static void setupAfterSwingStart() {
		Logger.getLogger("").setLevel(min(logLevel, eventTraceLevel));
	}

	/**
	 * Lower intValue means more verbose; on a tie l2 is returned.
	 */
	private static Level min(Level l1, Level l2) {
		if (l1.intValue() < l2.intValue()) {
			return l1;
		}
		return l2;
	}
}
