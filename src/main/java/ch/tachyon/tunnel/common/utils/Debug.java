package ch.tachyon.tunnel.common.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utilities for debugging. Debugging is enabled when system property Debug
 * is set to anything but "false".
 */
public class Debug {

	/**
	 * Also used as a prefix when skipping stack frames, so nested classes of Debug are skipped
	 * too.
	 */
	private static final String DEBUG_PROPERTY = "Debug";
	private static final String DebugPackage;
	private static final String DebugClass = Debug.class.getName();
	private static final boolean enabled;

	static {
		// Get the package of this class, so we don't log self
		int lastDot = DebugClass.lastIndexOf('.');
		DebugPackage = DebugClass.substring(0, lastDot);
		// Check property to determine if debugging is enabled
		String debug = System.getProperty(DEBUG_PROPERTY);
		// An absent property disables debugging; any value other than "false", in any letter case,
		// enables it.
		enabled = debug != null && !debug.equalsIgnoreCase("false");
		// Make sure asserts are enabled during debugging
		if (enabled) {
			// This only affects classes the loader initializes afterwards, so classes already
			// loaded keep their assertion status.
			Debug.class.getClassLoader().setDefaultAssertionStatus(true);
		}
	}

	/**
	 * Log a debug message with parameters. When the only parameter is a
	 * Throwable, its stack is logged.
	 * 
	 * @param level
	 *            Debug level for message
	 * @param msg
	 *            Message to log, parameters in braces
	 * @param args
	 *            list of parameters
	 */
	public synchronized static void log(Level level, String msg, Object... args) {
		// Arguments are turned into strings here, so null arguments print as "null".
		String[] strArgs = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			strArgs[i] = String.valueOf(args[i]);
		}
		String className = "";
		String methodName = "";
		String packageName = "org.welrano.common.log";
		try {
			// Make sure there is always something to return
			packageName = DebugPackage;
			int index;
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			// Skip first methods
			for (index = 0; index < stack.length; index++) {
				// Frames of Debug and of Thread.getStackTrace are skipped, so the first other
				// frame is the caller.
				if (!stack[index].getClassName().startsWith(DebugClass)
						&& !stack[index].getClassName().startsWith(
								"java.lang.Thread")) {
					break;
				}
			}
			if (index < stack.length) {
				// First element outside of this class and Thread is the caller
				int lastDot = stack[index].getClassName().lastIndexOf('.');
				packageName = stack[index].getClassName()
						.substring(0, lastDot);
			}
			// When every frame was skipped, this indexing throws and the catch leaves the class
			// and method names empty.
			className = stack[index].getClassName();
			methodName = stack[index].getMethodName();
		} catch (Throwable e) {
		}
		// The logger is named after the caller's package, so per-package log levels apply.
		Logger log = Logger.getLogger(packageName);
		if (log.isLoggable(level)) {
			// A lone Throwable argument is logged as the thrown exception, so its stack trace is
			// printed.
			if (args.length == 1 && args[0] instanceof Throwable) {
				log.logp(level, className, methodName, msg, (Throwable) args[0]);
			} else {
				log.logp(level, className, methodName, msg, strArgs);
			}
		}
	}

	/**
	 * Log a FINE message. See log method.
	 */
	public static void debug(String msg, Object... args) {
		log(Level.FINE, msg, args);
	}

	/**
	 * Log a INFO message. See log method.
	 */
	public static void info(String msg, Object... args) {
		log(Level.INFO, msg, args);
	}

	public static void info(Throwable e) {
		log(Level.INFO, e.getMessage(), e);
	}

	/**
	 * Log a WARNING message. See log method.
	 */
	public static void warn(String msg, Object... args) {
		log(Level.WARNING, msg, args);
	}

	public static void warn(Throwable e) {
		log(Level.WARNING, e.getMessage(), e);
	}

	/**
	 * Log a ERROR message. See log method.
	 */
	public static void error(String msg, Object... args) {
		log(Level.SEVERE, msg, args);
	}

	public static void error(String msg, Throwable exc) {
		log(Level.SEVERE, msg, exc);
	}

	/**
	 * Log a ERROR message. See log method.
	 */
	public static void error(Throwable e) {
		log(Level.SEVERE, e.getMessage(), e);
	}

	/**
	 * Do nothing, to be used in if-statements as a place for a breakpoint.
	 */
	public static void doNothing() {
	}

	public static boolean isEnabled() {
		return enabled;
	}

}
