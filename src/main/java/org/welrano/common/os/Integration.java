/*
 * Loads one Integrator by reflection and caches it in a static field, so later calls return that
 * same instance; a failed load returns null and is retried on the next call.
 */
package org.welrano.common.os;

import ch.tachyon.tunnel.common.utils.Debug;
import ch.tachyon.tunnel.common.utils.Utils;

import org.welrano.common.utils.Platform;
import org.welrano.common.utils.PlatformType;

public class Integration {

	private static Integrator integrator;

	public static synchronized Integrator getIntegrator() {
		if (integrator != null) {
			return integrator;
		}
		String className = null;
		// When Utils.isBelowJava19 is false, one fixed class name is used; otherwise the name
		// comes from this package plus the lowercased platform name, e.g. WINDOWS gives
		// org.welrano.common.os.windows.IntegratorImpl.
		if (!Utils.isBelowJava19()) {
			className = "ch.tachyon.sonics.integration.IntegratorImpl";
		} else {
			String packageName = Integration.class.getPackage().getName();
			PlatformType type = Platform.getPlatform();
			packageName += "." + type.name().toLowerCase();
			className = packageName + ".IntegratorImpl";
		}
		try {
			Class<?> clazz = Class.forName(className);
			integrator = (Integrator) clazz.newInstance();
			return integrator;
		} catch (ClassNotFoundException e) {
			// expected
		} catch (InstantiationException e) {
			Debug.warn(e);
		} catch (IllegalAccessException e) {
			Debug.warn(e);
		}
		return null;
	}
}
