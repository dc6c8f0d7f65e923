package ch.tachyon.tunnel.common.utils;

/**
 * A named object to be used as a monitor lock.
 */
public class Monitor {

	private final String name;

	/**
	 * Create a monitor with given name. This is only for debugging.
	 * 
	 * @param name
	 *            Name of monitor
	 */
	public Monitor(String name) {
		// The name is only shown by toString, to tell monitors apart while debugging.
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

}
