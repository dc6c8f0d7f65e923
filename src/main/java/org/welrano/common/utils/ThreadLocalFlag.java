package org.welrano.common.utils;

/**
 * A utility class which holds a boolean value associated with each thread and
 * allowing the thread to enable a functionality locally (i.e. for this thread
 * only, as long as it wants). The thread must disable it when done to release
 * resources.
 * 
 */
public class ThreadLocalFlag {

	/**
	 * The target thread local.
	 */
	private final ThreadLocal<Boolean> target = new ThreadLocal<>();

	/**
	 * The value to restore when restoring or resetting.
	 */
	private final boolean defaultValue;

	/**
	 * @param defaultValue the default value
	 */
	public ThreadLocalFlag(boolean defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * @return the current value (for the current thread only).
	 */
	public boolean get() {
		Boolean result = target.get();
		if (result != null) {
			return result;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Set the current value (for the current thread only).
	 * @param value the new value
	 */
	public void set(boolean value) {
		// Storing the default removes the entry instead, so threads at the default hold nothing
		// and get falls back to defaultValue.
		if (value == defaultValue) {
			target.remove();
		} else {
			target.set(value);
		}
	}

	/**
	 * Reset the current value to the default value and remove any info
	 * related to the current thread.
	 * @return the default value.
	 */
	public boolean reset() {
		// Same as set(defaultValue); the return value lets callers restore in a finally block.
		target.remove();
		return defaultValue;
	}

}
