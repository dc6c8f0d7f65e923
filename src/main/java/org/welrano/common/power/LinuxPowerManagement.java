/*
 * Inhibits idle sleep on Linux by keeping a systemd-inhibit process alive that wraps cat, which
 * waits on a piped stdin; stopping that process lifts the inhibition. The static isSupported flag
 * caches whether both tools could be started. inhibitProcess holds the running process between
 * disableSleeping and enableSleeping.
 */
package org.welrano.common.power;

import ch.tachyon.tunnel.common.utils.Debug;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LinuxPowerManagement {

	private static final File NULL_FILE = new File("/dev/null");

	private static Boolean isSupported = null;

	private static Process inhibitProcess;

	@SuppressWarnings("deprecation")
	public static synchronized boolean disableSleeping(String who, String why) throws IOException {
		if (Boolean.FALSE.equals(isSupported)) {
			return false;
		}
		// Capitalizes the first letter, e.g. "playing audio" becomes "Playing audio"; why must be
		// at least one character long.
		why = why.substring(0, 1).toUpperCase() + why.substring(1);
		List<String> args = new ArrayList<>();
		args.add("systemd-inhibit");
		args.add("--what=idle");
		args.add("--who=" + who);
		args.add("--why=" + why);
		args.add("cat");
		ProcessBuilder builder = new ProcessBuilder(args);
		builder.redirectError(NULL_FILE);
		builder.redirectOutput(NULL_FILE);
		// Stdin stays an open pipe, so cat keeps blocking on it and the inhibitor lives until the
		// process is destroyed.
		builder.redirectInput(ProcessBuilder.Redirect.PIPE);
		try {
			inhibitProcess = builder.start();
			Debug.info("Started systemd-inhibit");
			isSupported = true;
			return true;
		} catch (Throwable t) {
			isSupported = false;
			Debug.info(t);
			return false;
		}
	}

	@SuppressWarnings("deprecation")
	public static synchronized int enableSleeping() throws IOException, InterruptedException {
		if (Boolean.FALSE.equals(isSupported)) {
			return -2;
		}
		// Same stop loop as the caffeine variant: a plain destroy every 100 ms for up to 10
		// seconds, then a forced kill reported as -4.
		long timeout = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
		while (inhibitProcess.isAlive() && System.currentTimeMillis() <= timeout) {
			inhibitProcess.destroy();
			inhibitProcess.waitFor(100, TimeUnit.MILLISECONDS);
		}
		try {
			if (inhibitProcess.isAlive()) {
				inhibitProcess.destroyForcibly();
				return -4;
			} else {
				int result = inhibitProcess.exitValue();
				Debug.info("Stopped systemd-inhibit: {0}", result);
				return result;
			}
		} finally {
			inhibitProcess = null;
		}
	}

	@SuppressWarnings("deprecation")
	public static synchronized boolean isSupported() {
		if (isSupported != null) {
			return isSupported;
		}
		try {
			List<String> args = new ArrayList<>();
			args.add("systemd-inhibit");
			args.add("--version");
			ProcessBuilder builder = new ProcessBuilder(args);
			builder.redirectError(NULL_FILE);
			builder.redirectOutput(NULL_FILE);
			builder.redirectInput(NULL_FILE);
			inhibitProcess = builder.start();
			// Only checks that each command can be launched: the one-second wait ignores the exit
			// code, so a missing tool is detected only through the exception from start.
			inhibitProcess.waitFor(1, TimeUnit.SECONDS);
			Debug.info("Checked systemd-inhibit");

			List<String> args2 = new ArrayList<>();
			args2.add("cat");
			args2.add("--version");
			ProcessBuilder builder2 = new ProcessBuilder(args2);
			builder2.redirectError(NULL_FILE);
			builder2.redirectOutput(NULL_FILE);
			builder2.redirectInput(NULL_FILE);
			inhibitProcess = builder2.start();
			inhibitProcess.waitFor(1, TimeUnit.SECONDS);
			Debug.info("Checked cat");
			isSupported = true;
		} catch (Throwable t) {
			isSupported = false;
			Debug.info(t);
			return false;
		}
		if (isSupported == null) {
			isSupported = false;
		}
		return isSupported;
	}
}
