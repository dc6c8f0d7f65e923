/*
 * Wraps java.util.prefs so callers read and write values in the user node of a class's package,
 * passing the class on every call. Strings and serialized objects too long for one entry are split
 * over key.0, key.1, ..., while short ones sit under the key itself; the getters try the plain key
 * first and then join the numbered parts. The user node for the most recent package is cached in
 * static fields, and subtree removal clears that cache. Further helpers copy old package trees to
 * new ones, delete subtrees, and probe once whether system preferences can be read and written,
 * caching the answers.
 */
package org.welrano.common.io;

import ch.tachyon.tunnel.common.utils.Debug;
import ch.tachyon.tunnel.common.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.welrano.common.utils.Platform;

/** Simplified access to preferences. */
public class Prefs {
	/**
	 * Package of the cached node; null forces the next prefs() call to look the node up again.
	 */
	private static Package curPackage = null;
	private static Preferences curPrefs = null;
	/**
	 * Cached results of the access probes; null until the first check.
	 */
	private static Boolean systemPrefsReadAccess;
	private static Boolean systemPrefsWriteAccess;

	private Prefs() {
	}

	/**
	 * Returns the cached user node when clazz shares the package of the previous call, else
	 * replaces the cache; synchronized because both static fields change together.
	 */
	private static synchronized Preferences prefs(final Class<?> clazz) {
		Package pack = clazz.getPackage();
		if (!pack.equals(curPackage)) {
			curPackage = pack;
			curPrefs = Preferences.userNodeForPackage(clazz);
		}
		return curPrefs;
	}

	private static Preferences systemPrefs(final Class<?> clazz) {
		return Preferences.systemNodeForPackage(clazz);
	}

	public static String getString(final Class<?> clazz, final String key, final String def) {
		// A plain entry wins over any numbered parts.
		String result = prefs(clazz).get(key, null);
		if (result != null) return result;
		final StringBuilder builder = new StringBuilder();
		int i = 0;
		// Joins key.0, key.1, ... and stops at the first missing index, so a gap hides every later
		// part.
		while (true) {
			String part = prefs(clazz).get(key+"."+i, null);
			if (part == null) break;
			builder.append(part);
			i++;
		}
		// No plain entry and no key.0 means the value was never stored.
		if (i == 0) {
			return def;
		}
		return builder.toString();
	}

	public static void putString(final Class<?> clazz, final String key, final String value) {
		int i = 0;
		// With MAX_VALUE_LENGTH 8192, a 20000-char value goes to key.0 (8192), key.1 (8192) and
		// key.2 (3616), leaving i at 3.
		if (value.length() > AbstractPreferences.MAX_VALUE_LENGTH) {
			// clean up any old keys prior to saving new ones
			prefs(clazz).remove(key);

			int idx = 0;
			while (idx < value.length()) {
				// split into AbstractPreferences.MAX_VALUE_LENGTH sized chunks
				final int chunkLength = Math.min(value.length()-idx, AbstractPreferences.MAX_VALUE_LENGTH);
				prefs(clazz).put(key+"."+i, value.substring(idx, idx+chunkLength));
				idx += chunkLength;
				i++;
			}
			// More than ten chunks means the value exceeds 81920 characters.
			if (i > 10) {
				Debug.warn("Class {0} has put a long preference value for key {1}, length: {2}", clazz.getSimpleName(), key, value.length());
			}
		} else {
			// A short value leaves i at 0, so the loop below deletes every old chunk from key.0 on
			// and getString reads this plain entry.
			prefs(clazz).put(key, value);
		}
		// clean up moving beyond "end"
		while (prefs(clazz).get(key + "." + i, null) != null) {
			prefs(clazz).remove(key + "." + i);
			i++;
		}
	}

	public static long getLong(final Class<?> clazz, final String key, final long def) {
		return prefs(clazz).getLong(key, def);
	}

	public static void putLong(final Class<?> clazz, final String key, final long value) {
		prefs(clazz).putLong(key, value);
	}

	public static int getInt(final Class<?> clazz, final String key, final int def) {
		return prefs(clazz).getInt(key, def);
	}

	public static void putInt(final Class<?> clazz, final String key, final int value) {
		prefs(clazz).putInt(key, value);
	}

	public static float getFloat(final Class<?> clazz, final String key, final float def) {
		return prefs(clazz).getFloat(key, def);
	}

	public static void putFloat(final Class<?> clazz, final String key, final float value) {
		prefs(clazz).putFloat(key, value);
	}

	public static double getDouble(final Class<?> clazz, final String key, final double def) {
		return prefs(clazz).getDouble(key, def);
	}

	public static void putDouble(final Class<?> clazz, final String key, final double value) {
		prefs(clazz).putDouble(key, value);
	}

	public static boolean getBoolean(final Class<?> clazz, final String key, final boolean def) {
		return prefs(clazz).getBoolean(key, def);
	}

	public static void putBoolean(final Class<?> clazz, final String key, final boolean value) {
		prefs(clazz).putBoolean(key, value);
	}

	public static void remove(final Class<?> clazz, final String key) {
		prefs(clazz).remove(key);
	}

	/**
	 * Works on the user tree.
	 */
	public static void removeAll(final Class<?> clazz, final int levels) {
		removeAll(clazz, levels, false);
	}

	/**
	 * levels counts steps up from the package node: 0 removes that node, 1 its parent, and so on;
	 * for a class in org.welrano.common.io with 1, /org/welrano/common and all below it go.
	 * Backing-store errors are logged through Debug.error, not thrown.
	 */
	public static void removeAll(final Class<?> clazz, final int levels, boolean isSystem) {
		Preferences node = isSystem ? systemPrefs(clazz) : prefs(clazz);
		for (int i = 0; i < levels; i++) {
			node = node.parent();
		}
		try {
			removeAll(node);
			node.flush();
		} catch (BackingStoreException ex) {
			Debug.error(ex);
		}
	}

	private static synchronized void removeAll(final Preferences prefs) throws BackingStoreException {
		// Returns early for a node already removed, for which nodeExists("") is false.
		if (!prefs.nodeExists("")) return;
		// Children are removed depth first, before the node itself.
		for (String name : prefs.childrenNames()) {
			removeAll(prefs.node(name));
		}
		curPackage = null; // the cached node may be among the removed ones
		prefs.removeNode();
	}

	public static void migrate(final String oldPackage, final String newPackage) throws BackingStoreException, IOException {
		// Turns a dotted name such as a.b.c into the absolute path /a/b/c.
		String oldPrefPath = '/' + oldPackage.replace('.', '/');
		if (!Preferences.userRoot().nodeExists(oldPrefPath)) return;
		Preferences oldPrefs = Preferences.userRoot().node(oldPrefPath);
		// The finally block deletes the old tree on every exit from the try, including the
		// empty-tree return and a failed copy.
		try {
			String keys[] = orEmpty(oldPrefs.keys());
			String children[] = orEmpty(oldPrefs.childrenNames());
			if (keys.length == 0 && children.length == 0) return;
			String newPrefPath = '/' + newPackage.replace('.', '/');
			Preferences newPrefs = Preferences.userRoot().node(newPrefPath);
			migrate(oldPrefs, newPrefs);
		} finally {
			removeAll(oldPrefs);
		}
	}

	/**
	 * Copies keys, then recurses into each child; keys ending in .test are skipped, and a key
	 * already set in the new tree keeps its value.
	 */
	private static void migrate(final Preferences oldPrefs, final Preferences newPrefs) throws BackingStoreException {
		for (String key : orEmpty(oldPrefs.keys())) {
			if (key.endsWith(".test")) continue;
			String newValue = newPrefs.get(key, null);
			if (newValue == null) {
				String oldValue = oldPrefs.get(key, null);
				if (oldValue != null) {
					newPrefs.put(key, oldValue);
				}
			}
		}
		for (String child : orEmpty(oldPrefs.childrenNames())) {
			Preferences oldChild = oldPrefs.node(child);
			Preferences newChild = newPrefs.node(child);
			migrate(oldChild, newChild);
		}
	}

	/**
	 * Copies one entry only when newKey is unset in the user node of newPackage's package, then
	 * removes oldKey whether or not it was copied.
	 */
	public static void migrateItem(final String oldPackage, final String oldKey, final Class<?> newPackage, final String newKey) throws BackingStoreException {
		String oldPrefPath = '/' + oldPackage.replace('.', '/');
		if (!Preferences.userRoot().nodeExists(oldPrefPath)) return;
		Preferences oldPrefs = Preferences.userRoot().node(oldPrefPath);
		Preferences newPrefs = Preferences.userNodeForPackage(newPackage);
		String newValue = newPrefs.get(newKey, null);
		if (newValue == null) {
			String oldValue = oldPrefs.get(oldKey, null);
			if (oldValue != null) {
				newPrefs.put(newKey, oldValue);
			}
		}
		oldPrefs.remove(oldKey);
	}

	/**
	 * Results of keys() and childrenNames() pass through here so loops and length checks see an
	 * empty array instead of null.
	 */
	private static String[] orEmpty(String[] arr) {
		if (arr == null) return new String[0];
		return arr;
	}

	public static <E> E getObject(final Class<?> clazz, final String key, final E def, final Class<E> depClass) {
		// Same layout as getString: a plain Base64 entry first, then numbered parts joined in
		// order.
		String data = prefs(clazz).get(key, null);
		if (data != null) {
			byte[] byteArr= Base64.decode(data);
			try {
				// A failure while rebuilding the object returns def.
				return Utils.fromByteArray(byteArr, depClass);
			} catch (Exception ex) {
				return def;
			}
		}
		final List<String> parts = new ArrayList<String>();
		int i = 0;
		String part = null;
		while (true) {
			part = prefs(clazz).get(key+"."+i, null);
			if (part == null) break;
			parts.add(part);
			i++;
		}
		if (parts.isEmpty()) return def;
		final StringBuilder result = new StringBuilder();
		for (String s : parts) {
			result.append(s);
		}
		try {
			return Utils.fromByteArray(Base64.decode(result.toString()), depClass);
		} catch (Exception ex) {
			return def;
		}
	}

	public static <E> void putObject(final Class<?> clazz, final String key, final E value) {
		int i = 0;
		// The object is serialized through Utils.toByteArray and Base64-encoded, giving the text
		// getObject decodes; chunking and cleanup follow putString.
		byte[] byteArr = Utils.toByteArray(value);
		String data = Base64.encode(byteArr);

		if (data.length() > AbstractPreferences.MAX_VALUE_LENGTH) {
			// clean up any old keys prior to saving new ones
			remove(clazz, key);

			int idx = 0;
			while (idx < data.length()) {
				// split into AbstractPreferences.MAX_VALUE_LENGTH sized chunks
				final int chunkLength = Math.min(data.length()-idx, AbstractPreferences.MAX_VALUE_LENGTH);
				String sub = data.substring(idx, idx+chunkLength);
				prefs(clazz).put(key+"."+i, sub);
				idx += chunkLength;
				i++;
			}
			if (i > 10) {
				Debug.warn("Class {0} has put a long preference value for key {1}, length: {2}", clazz.getSimpleName(), key, data.length());
			}
		} else {
			prefs(clazz).put(key, data);
		}
		// clean up moving beyond "end"
		while (prefs(clazz).get(key + "." + i, null) != null) {
			prefs(clazz).remove(key + "." + i);
			i++;
		}
	}

	/**
	 * On Unix-like platforms, read access counts only if .systemPrefs exists under the systemRoot
	 * property (default /etc/.java) and is writable; other platforms answer true. The answer is
	 * cached.
	 */
	public static synchronized boolean hasSystemPrefsReadAccess() {
		if (systemPrefsReadAccess != null) return systemPrefsReadAccess;
		if (Platform.isUnixLikePlatform()) {
			String systemPrefsDirName = System.getProperty("java.util.prefs.systemRoot", "/etc/.java");
			File systemRootDir = new File(systemPrefsDirName, ".systemPrefs");
			if (!systemRootDir.isDirectory() || !Files.isWritable(systemRootDir.toPath())) {
				systemPrefsReadAccess = false;
				return false;
			}
		}
		systemPrefsReadAccess = true;
		return true;
	}

	/** Check whether {@link Preferences#systemRoot()} is writable. */
	public static synchronized boolean hasSystemPrefsWriteAccess() {
		if (systemPrefsWriteAccess != null) return systemPrefsWriteAccess;
		// Write access is ruled out without read access.
		if (!hasSystemPrefsReadAccess()) {
			systemPrefsWriteAccess = false;
			return false;
		}
		// Probes by putting, removing and flushing a scratch key on the system root; any exception
		// means no access, and logs or stderr output from the probe are hidden.
		systemPrefsWriteAccess = runSuppressPrefsLogs(() -> {
			try {
				Preferences prefs = Preferences.systemRoot();
				prefs.put("foo", "bar");
				prefs.remove("foo");
				prefs.flush();
				return true;
			} catch (Exception ex) {
				return false;
			}
		});
		return systemPrefsWriteAccess;
	}

	/** Execute an operation while preference logging and {@link System#err} output are suppressed. */
	public static synchronized <R> R runSuppressPrefsLogs(Supplier<R> action) {
		// Supress warnings during system prefs access
		Logger prefsLogger = Logger.getLogger("java.util.prefs");
		// The logger's own level is saved, possibly null meaning inherited, and put back
		// afterwards.
		Level prevLevel = null;
		if (prefsLogger != null) {
			prevLevel = prefsLogger.getLevel();
			prefsLogger.setLevel(Level.SEVERE);
		}
		// also supress anything written to System.err during the operation
		PrintStream prevErr = System.err;
		// System.err is process-wide, so output from any thread is discarded until the finally
		// block restores it.
		System.setErr(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {}
		}));
		// The finally block restores both settings even when action throws.
		try {
			return action.get();
		} finally {
			System.setErr(prevErr);
			if (prefsLogger != null) {
				prefsLogger.setLevel(prevLevel);
			}
		}
	}
}
