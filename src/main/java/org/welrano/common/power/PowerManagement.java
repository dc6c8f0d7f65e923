/*
 * Merges sleep-disable requests from several callers, keyed by class, and forwards only the first
 * disable and the last enable to the platform back end. The back ends are tried in this order:
 * Windows, macOS, then systemd-inhibit, then caffeine.
 */
package org.welrano.common.power;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.welrano.common.utils.Platform;
import org.welrano.common.utils.PlatformType;

public class PowerManagement {

	private static final Set<Class<?>> sleepDisableRequests = new HashSet<>();

	public static boolean isSupported() {
		if (EnumSet.of(PlatformType.WINDOWS, PlatformType.MACOS).contains(Platform.getPlatform())) {
			return true;
		}
		return LinuxPowerManagement.isSupported() || CaffeinePowerManagement.isSupported();
	}

	/**
	 * Returns false when the call changes nothing for forClass. E.g. if classes A then B disable
	 * sleep, only A's call reaches the platform; A enabling just removes A, and B enabling empties
	 * the set and re-enables sleep.
	 */
	public static synchronized boolean setSleepEnabled(Class<?> forClass, boolean enable, String who, String reason) {
		if (enable) {
			if (!sleepDisableRequests.contains(forClass)) {
				return false; // already enabled
			}
			sleepDisableRequests.remove(forClass);
			boolean result = true;
			if (sleepDisableRequests.isEmpty()) {
				result = setSleepEnabled(true, who, reason);
			}
			return result;
		} else {
			if (sleepDisableRequests.contains(forClass)) {
				return false; // already disabled
			}
			boolean result = true;
			// The emptiness check comes before the add, so only the first requester triggers the
			// platform call.
			if (sleepDisableRequests.isEmpty()) {
				result = setSleepEnabled(false, who, reason);
			}
			sleepDisableRequests.add(forClass);
			return result;
		}
	}

	/**
	 * Windows and macOS always return true unless something throws. On Linux the enable result is
	 * ignored and only a failed disable returns false. Any thrown error is printed and yields
	 * false.
	 */
	private static synchronized boolean setSleepEnabled(boolean enable, String who, String reason) {
		try {
			if (Platform.isWindows()) {
				WindowsPowerManagement.setSleepEnabled(enable, who + " is " + reason);
				return true;
			} else if (Platform.isMacOsX()) {
				ApplePowerManagement.updateSleepPrevention(!enable, who + " is " + reason);
				return true;
			} else if (LinuxPowerManagement.isSupported()) {
				boolean result = true;
				if (enable) {
					LinuxPowerManagement.enableSleeping();
				} else {
					result = LinuxPowerManagement.disableSleeping(who, reason);
				}
				return result;
			} else if (CaffeinePowerManagement.isSupported()) {
				boolean result = true;
				if (enable) {
					CaffeinePowerManagement.enableSleeping();
				} else {
					result = CaffeinePowerManagement.disableSleeping();
				}
				return result;
			} else {
				return false;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	public static synchronized Set<Class<?>> getSleepDisableRequests() {
		return new HashSet<Class<?>>(sleepDisableRequests);
	}
}
