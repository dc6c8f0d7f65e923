/*
 * Holds one rendered log record: time, level, source class and method, and a message whose
 * overlong lines are cut when it is built. toString gives the line that EventTrace joins per
 * entry. shortened drops everything after the first message line, which EventTraceHandler uses to
 * keep stack traces out of the general list.
 */
package org.welrano.common.log;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;

public class LogEntry implements Serializable {
	private static final int MAX_MESSAGE_LENGTH = 400;

	private long time;
	private Level level;
	private String className;
	private String methodName;
	private String message;

	/**
	 * message must be non-null. Each line longer than 400 characters keeps its first and last 200
	 * characters around "…", so a 1000-character line becomes 401 characters. Trailing empty lines
	 * vanish in the split.
	 */
	public LogEntry(long time, Level level, String className,
			String methodName, String message) {
		final String[] lines = message.split("\r?\n");
		final StringBuilder msg = new StringBuilder();
		for (String line : lines) {
			if (line.length() > MAX_MESSAGE_LENGTH) {
				line = line.substring(0, MAX_MESSAGE_LENGTH / 2) + "…"
						+ line.substring(line.length() - (MAX_MESSAGE_LENGTH / 2));
			}
			if (msg.length() > 0) {
				msg.append("\n");
			}
			msg.append(line);
		}
		this.time = time;
		this.level = level;
		this.className = className;
		this.methodName = methodName;
		this.message = msg.toString();
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * Returns the text after the last dot. With no dot, lastIndexOf gives -1 and the whole name
	 * comes back, so "a.b.Foo" gives "Foo".
	 */
	public String getShortClassName() {
		if (className == null) {
			return null;
		}
		int lastDotPos = className.lastIndexOf('.');
		return className.substring(lastDotPos + 1);
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public LogEntry shortened() {
		if (message == null) {
			return this;
		}
		final String[] messageLines = message.split("\\r?\\n");
		if (messageLines.length <= 1) {
			return this;
		}
		final String newMessage = messageLines[0];
		return new LogEntry(time, level, className, methodName, newMessage);
	}

	@Override
	public String toString() {
		// Produces "HH:mm:ss.SSS LEVEL Class method: message" in the system time zone, without the
		// date; a null class or method prints as "null".
		StringBuilder result = new StringBuilder();

		LocalDateTime when = Instant
				.ofEpochMilli(time)
				.atZone(ZoneId.systemDefault())
				.toLocalDateTime();
		DateTimeFormatter formatter = DateTimeFormatter
				.ofPattern("HH:mm:ss.SSS");
		result.append(formatter.format(when));
		result.append(' ');

		result.append(level);
		result.append(' ');

		result.append(getShortClassName());
		result.append(' ');

		result.append(methodName);
		result.append(": ");

		result.append(message);

		return result.toString();
	}

}
