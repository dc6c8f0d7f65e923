package ch.tachyon.tunnel.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Common utilities shared by core and plugins.
 */
public class Utils {

	public static final String NEW_LINE = System.getProperty("line.separator");

	/** The major java version currently running (set with static initializer) */
	private static int javaMajorVersion;

	/** The minor java version currently running (set with static initializer) */
	private static int javaMinorVersion;

	static {
		// Java version can be
		// 1.6.0_20 beta
		// 11.0.2
		// 17

		// Get java version
		String javaVersion = System.getProperty("java.version");

		try {
			// Java version is separated with .
			String[] parts = javaVersion.split("\\.");
			// A single number such as "17" is a major version from 11 on; a lower one such as "8"
			// is read as 1.8.
			if (parts.length == 1) {
				int version = Integer.parseInt(keepDigitsOnly(parts[0]));
				if (version >= 11) {
					javaMajorVersion = version;
					javaMinorVersion = 0;
				} else {
					javaMajorVersion = 1;
					javaMinorVersion = version;
				}
			} else {
				// assign version
				javaMajorVersion = Integer.parseInt(keepDigitsOnly(parts[0]));
				javaMinorVersion = Integer.parseInt(keepDigitsOnly(parts[1]));
			}
		} catch (Exception ex) {
			// On failure both numbers stay 0, which every isBelowJava method counts as below.
			Debug.error(ex);
		}
	}

	/**
	 * Drops every non-digit, so "17-ea" becomes "17"; text without digits makes the following
	 * parseInt throw.
	 */
	private static String keepDigitsOnly(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch >= '0' && ch <= '9') {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Compare two objects by equality in a null safe manner. Two objects are
	 * equal when references are equal or when both are equals.
	 * 
	 * @param o1
	 *            First object or null
	 * @param o2
	 *            Second object or null
	 * @return true for equality
	 */
	public static boolean eq(Object o1, Object o2) {
		// Two nulls are equal; a null and a non-null are not.
		if (o1 == o2) {
			return true;
		}
		if (o1 == null) {
			return false;
		}
		return o1.equals(o2);
	}

	/**
	 * Generate hash code for object. Hash code is always 0 if obj is null.
	 * 
	 * @param obj
	 *            Object or null
	 * @return hash code 0 when null
	 */
	public static int hashCode(Object obj) {
		if (obj == null) {
			return 0;
		}
		return obj.hashCode();
	}

	// Java serialization to and from byte arrays

	public static byte[] toByteArray(Object obj) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
			// An object that is not serializable makes writeObject throw an IOException, which is
			// rethrown here unchecked.
			ObjectOutputStream oo = new ObjectOutputStream(bo);
			oo.writeObject(obj);
			oo.flush();
			return bo.toByteArray();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	@SuppressWarnings("unchecked")
	public static <E> E fromByteArray(byte[] data, Class<E> type) {
		// Null is returned for null data, a stored null, a result of another type, or a failed
		// read, so callers cannot tell these apart.
		if (data == null) {
			return null;
		}
		ByteArrayInputStream bi = new ByteArrayInputStream(data);
		try {
			ObjectInputStream oi = new ObjectInputStream(bi);
			Object result = oi.readObject();
			if (result == null) {
				return null;
			}
			if (!type.isInstance(result)) {
				return null;
			}
			return (E) result;
		} catch (IOException ex) {
			Debug.error(ex);
		} catch (ClassNotFoundException ex) {
			Debug.error(ex);
		}
		return null;
	}

	/**
	 * Returns {@code true} (otherwise {@code false}) depending on the currently
	 * executing Java version. This method is useful when a certain Java case
	 * should be defined <b>below</b> JDK 1.6
	 * 
	 * @return <code>true</code> in case of JDK version < 1.6 is currently
	 *         running<code>false</code> otherwise.
	 */
	public static boolean isBelowJava16() {
		// From Java 11 on the major version exceeds 1, so this is false there.
		if (javaMajorVersion <= 1 && javaMinorVersion < 6) {
			return true;
		}
		return false;
	}

	/**
	 * Returns {@code true} (otherwise {@code false}) depending on the currently
	 * executing Java version. This method is useful when a certain Java case
	 * should be defined <b>below</b> JDK 1.7
	 * 
	 * @return <code>true</code> in case of JDK version < 1.7 is currently
	 *         running<code>false</code> otherwise.
	 */
	public static boolean isBelowJava17() {
		if (javaMajorVersion <= 1 && javaMinorVersion < 7) {
			return true;
		}
		return false;
	}

	/**
	 * Returns {@code true} (otherwise {@code false}) depending on the currently
	 * executing Java version. This method is useful when a certain Java case
	 * should be defined <b>below</b> JDK 1.8
	 * 
	 * @return <code>true</code> in case of JDK version < 1.8 is currently
	 *         running<code>false</code> otherwise.
	 */
	public static boolean isBelowJava18() {
		if (javaMajorVersion <= 1 && javaMinorVersion < 8) {
			return true;
		}
		return false;
	}

	/**
	 * Returns {@code true} (otherwise {@code false}) depending on the currently
	 * executing Java version. This method is useful when a certain Java case
	 * should be defined <b>below</b> JDK 1.9
	 * 
	 * @return <code>true</code> in case of JDK version < 1.9 is currently
	 *         running<code>false</code> otherwise.
	 */
	public static boolean isBelowJava19() {
		if (javaMajorVersion <= 1 && javaMinorVersion < 9) {
			return true;
		}
		return false;
	}

	/**
	 * Returns {@code true} (otherwise {@code false}) depending on the currently
	 * executing Java version. This method is useful when a certain Java case
	 * should be defined <b>below</b> JDK 11
	 * 
	 * @return <code>true</code> in case of JDK version < 11 is currently
	 *         running<code>false</code> otherwise.
	 */
	public static boolean isBelowJava11() {
		// Every 1.x release has major version 1, so all of them count as below 11.
		if (javaMajorVersion < 11) {
			return true;
		}
		return false;
	}

}
