/*
 * Keeps two in-memory lists of log entries, a general one and one for entries that carried an
 * exception, each trimmed to its newest 1000 items. Every public method is synchronized on the
 * class, so adds, snapshots and clears never interleave. getLog and getExceptions render one entry
 * per line and pass the text to process. process either strips the «…» markers around file names
 * or swaps each marked name for a hash, recording new hashes in the caller's map.
 */
package org.welrano.common.log;

import ch.tachyon.tunnel.common.utils.Debug;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventTrace {
	private static final int MAX_LOG_LINES = 1000;

	private static final List<LogEntry> logEntries = new LinkedList<LogEntry>();

	private static final List<LogEntry> exceptionEntries = new LinkedList<LogEntry>();

	public synchronized static void addLogEntry(LogEntry logEntry) {
		logEntries.add(logEntry);
		// Removes from the head, the oldest entry; on a LinkedList this needs no shifting.
		while (logEntries.size() > MAX_LOG_LINES) {
			logEntries.remove(0);
		}
	}

	public synchronized static void addExceptionEntry(LogEntry logEntry) {
		exceptionEntries.add(logEntry);
		while (exceptionEntries.size() > MAX_LOG_LINES) {
			exceptionEntries.remove(0);
		}
	}

	public synchronized static List<LogEntry> getLogEntries() {
		// Returns a copy, so callers can iterate outside the class lock while adds go on.
		return new ArrayList<>(logEntries);
	}

	public synchronized static List<LogEntry> getExceptionEntries() {
		return new ArrayList<>(exceptionEntries);
	}

	public synchronized static String getLog(boolean includeFileNames,
			Map<String, String> replacements) {
		StringBuilder result = new StringBuilder();
		for (final LogEntry entry : logEntries) {
			result.append(entry.toString() + "\n");
		}
		return process(result.toString(), includeFileNames, replacements);
	}

	public synchronized static String getExceptions(boolean includeFileNames,
			Map<String, String> replacements) {
		StringBuilder result = new StringBuilder();
		for (final LogEntry entry : exceptionEntries) {
			result.append(entry.toString() + "\n");
		}
		return process(result.toString(), includeFileNames, replacements);
	}

	/**
	 * With includeFileNames set, the markers are dropped and replacements is not read. Otherwise
	 * replacements must be non-null. A known name such as «a.txt» becomes its stored value. An
	 * unknown one becomes « plus the Base64 SHA-1 of the name plus », and that value is stored so
	 * the name gets the same hash in later calls.
	 */
	private static String process(String text, boolean includeFileNames,
			Map<String, String> replacements) {
		if (includeFileNames) {
			return text.replaceAll("«(.*?)»", "$1");
		}
		for (final Map.Entry<String, String> entry : replacements.entrySet()) {
			final String fileName = "«" + entry.getKey() + "»";
			if (text.contains(fileName)) {
				final String hash = entry.getValue();
				text = text.replace(fileName, hash);
			}
		}
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-1");
			final Pattern pattern = Pattern.compile("«(.*?)»");
			StringBuffer result = new StringBuffer();
			final Matcher m = pattern.matcher(text);
			while (m.find()) {
				// A stored hash already carries the markers. It is skipped, and appendReplacement
				// later copies it unchanged.
				if (replacements.containsValue(m.group())) {
					continue; // hashed by the replacements above
				}
				final String fileName = m.group(1);
				final byte[] hash = digest.digest(fileName
						.getBytes(StandardCharsets.UTF_8));
				final String replacement = "«"
						+ Base64.getEncoder().encodeToString(hash) + "»";
				m.appendReplacement(result, replacement);
				replacements.put(fileName, replacement);
			}
			m.appendTail(result);
			return result.toString();
		} catch (NoSuchAlgorithmException ex) {
			Debug.error(ex);
			return text;
		}
	}

	public synchronized static void clear() {
		logEntries.clear();
		exceptionEntries.clear();
	}
}
