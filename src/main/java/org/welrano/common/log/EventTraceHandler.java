/*
 * Turns each loggable record into a LogEntry, using this handler's formatter, which must be set,
 * as LogFormatter.setup does. A record with an exception goes in full to the exception list and,
 * cut to its first line, to the general list.
 */
package org.welrano.common.log;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class EventTraceHandler extends Handler {

	@Override
	public void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		final String formattedMessage = getFormatter().formatMessage(record);
		final LogEntry entry = new LogEntry(record.getMillis(),
				record.getLevel(), record.getSourceClassName(),
				record.getSourceMethodName(), formattedMessage);
		if (record.getThrown() == null) {
			EventTrace.addLogEntry(entry);
		} else {
			EventTrace.addExceptionEntry(entry);
			EventTrace.addLogEntry(entry.shortened());
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() throws SecurityException {
	}

}
