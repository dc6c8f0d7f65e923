package org.welrano.common.utils;

import ch.tachyon.tunnel.common.utils.Debug;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;

/**
 * Determines the memory model of the JVM by looking at the amount of JVM memory available.
 */
public class MemoryModel {

	/**
	 * Both flags are fixed once, at class load.
	 */
	private static final boolean IS_32BIT;
	private static final boolean IS_UNCOMPRESSED;
	private static final double RATIO_32BIT = 0.81;
	private static final double RATIO_UNCOMPRESSED = 1.13;

	static {
		boolean uncompressed;

		String dataModel = System.getProperty("sun.arch.data.model");
		// When the property is absent, the JVM is treated as 64-bit.
		IS_32BIT = "32".equals(dataModel);
		if (IS_32BIT) {
			uncompressed = true;
		} else {
			try {
				//Assume uncompressed when the JVM has a total maximum of 32 GB+
				long s = 0;
				for(MemoryPoolMXBean item : ManagementFactory.getMemoryPoolMXBeans()) {
					long size = item.getUsage().getMax();
					//Pools with an undefined maximum are skipped
					if (size > 0) s += size;
				}
				// Compares the sum of the pool maximums with 32 GB (34,359,738,368 bytes).
				uncompressed = s >= (32L * 1024L * 1024L * 1024L);
			} catch(Throwable ex) {
				Debug.warn(ex);
				//Assume uncompressed when the JVM has a total maximum of 30 GB+
				uncompressed = Runtime.getRuntime().maxMemory() >= (30L * 1024L * 1024L * 1024L);
			}
		}

		IS_UNCOMPRESSED = uncompressed;
	}

	/**
	 * Gets the memory multiplier (ratio). Typically a 32-bit or uncompressed JVM needs more memory to store
	 * the same information. Multiplying a size value in a 64-bit compressed JVM by this ratio returns the equivalent
	 * size in a 32-bit or uncompressed JVM.
	 * @return the memory model ratio
	 */
	public static double getMemoryModelRatio() {
		// E.g. 100 MB measured on a 64-bit compressed JVM maps to 81 MB on 32-bit and 113 MB when
		// uncompressed.
		if (IS_32BIT) {
			return RATIO_32BIT;
		} else if (IS_UNCOMPRESSED) {
			return RATIO_UNCOMPRESSED;
		} else {
			return 1.0;
		}
	}

	public static boolean is32Bit() {
		return IS_32BIT;
	}

	public static boolean isUncompressed() {
		return IS_UNCOMPRESSED;
	}

	public static double kb(double size) {
		// Decimal units: kb(1) is 1,000 and gb(1) is 1,000,000,000, not powers of 1024.
		return size * 1000;
	}

	public static double mb(double size) {
		return kb(size) * 1000;
	}

	public static double gb(double size) {
		return mb(size) * 1000;
	}

}
