/*
 * Keeps the system awake by running an external caffeine process, and lets it sleep again by
 * stopping that process. A cached isSupported flag, null until first decided, makes later calls
 * return early once a start has failed. isSupported probes the tool by starting the process once,
 * waiting 100 ms and stopping it again.
 */
package org.welrano.common.power;

import ch.tachyon.tunnel.common.utils.Debug;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

class CaffeinePowerManagement {

	private static final File NULL_FILE = new File("/dev/null");

	private static Boolean isSupported = null;

	private static Process caffeineProcess;

	@SuppressWarnings("deprecation")
	public static synchronized boolean disableSleeping() throws IOException {
		if (Boolean.FALSE.equals(isSupported)) {
			return false;
		}
		ProcessBuilder builder = new ProcessBuilder("caffeine");
		builder.redirectError(NULL_FILE);
		builder.redirectOutput(NULL_FILE);
		builder.redirectInput(NULL_FILE);
		try {
			caffeineProcess = builder.start();
			Debug.info("Started caffeine");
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
		// Asks the process to end, retrying every 100 ms for at most 10 seconds before killing it.
		// A forced kill returns -4 and an unsupported tool returns -2; both are below zero, so
		// isSupported can tell them apart from a real exit code.
		long timeout = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
		while (caffeineProcess.isAlive() && System.currentTimeMillis() <= timeout) {
			caffeineProcess.destroy();
			caffeineProcess.waitFor(100, TimeUnit.MILLISECONDS);
		}
		try {
			if (caffeineProcess.isAlive()) {
				caffeineProcess.destroyForcibly();
				return -4;
			} else {
				int result = caffeineProcess.exitValue();
				Debug.info("Stopped caffeine: {0}", result);
				return result;
			}
		} finally {
			caffeineProcess = null;
		}
	}

	@SuppressWarnings("deprecation")
	public static synchronized boolean isSupported() {
		if (isSupported != null) {
			return isSupported;
		}
		try {
			disableSleeping();
			Thread.sleep(100);
			int result = enableSleeping();
			isSupported = (result >= 0);
		} catch (Throwable t) {
			Debug.info(t);
			isSupported = false;
		}
		if (isSupported == null) {
			isSupported = false;
		}
		return isSupported;
	}
}
