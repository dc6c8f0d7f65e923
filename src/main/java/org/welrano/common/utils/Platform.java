/*
 * Detects the operating system and Java runtime and answers queries about them from static fields
 * or from system properties read on each call. A static initializer runs once at class load: it
 * splits java.version into major, minor and revision, checks the JVM input arguments for -Xint,
 * and counts processors. getPlatform caches the lowercased os.name on first use and maps it by
 * substring to a PlatformType; the is* checks and isSupportedPlatform build on it. The priority
 * and yield helpers act only on single-core Windows and do nothing elsewhere.
 */
package org.welrano.common.utils;

import ch.tachyon.tunnel.common.utils.Debug;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;

import org.welrano.common.gui.image.IconLoader;

/**
 * Platform utilities.
 * 
 */
public class Platform {

	/**
	 * The Java major version.
	 */
	private static int javaMajorVersion;

	/**
	 * The Java minor version.
	 */
	private static int javaMinorVersion;

	/**
	 * The Java revision.
	 */
	private static String javaRevision;
	
	/**
	 * The OS name.
	 */
	private static String osName;
	
	/**
	 * JVM is using interpreter instead of JIT compiler.
	 */
	private static boolean interpreted;
	
	/**
	 * True if there's only one core.
	 */
	private static boolean singleCore;

	static {

		String javaVersion = System.getProperty("java.version");

		// If parsing fails, for example a token with no digits makes parseInt see an empty string,
		// the error is logged and both version numbers stay 0.
		try {
			// For "1.8.0_292" the tokens are "1", "8" and "0_292", giving major 1, minor 8 and
			// revision "0_292"; "17.0.2" gives major 17, minor 0 and revision "2".
			String[] tokens = javaVersion.split("\\.");
			// A version without dots is read as 1.x with the whole number as the minor, so "17"
			// gives major 1 and minor 17.
			if (tokens.length == 1) {
				// version string without dots
				javaMajorVersion = 1;
				javaMinorVersion = Integer.parseInt(keepDigitsOnly(tokens[0]));
				javaRevision = "";
			} else {
				javaMajorVersion = Integer.parseInt(keepDigitsOnly(tokens[0]));
				javaMinorVersion = Integer.parseInt(keepDigitsOnly(tokens[1]));
				// With exactly two tokens, for example "1.8", javaRevision is left null, so
				// getJavaRevision can return null.
				if (tokens.length >= 3) {
					javaRevision = tokens[2];
				}
			}
			
			// A failure while reading the JVM arguments is only warned about and leaves
			// interpreted false; the version fields are already set by then.
			try {
				final RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
				final List<String> arguments = runtimeMxBean.getInputArguments();
				// Only an exact "-Xint" argument counts.
				interpreted = arguments.contains("-Xint");
			} catch( Throwable t ) {
				Debug.warn(t);
			}
		} catch (Exception ex) {
			Debug.error(ex);
		}
		
		// This runs outside the try, so it is set even when version parsing failed.
		singleCore = Runtime.getRuntime().availableProcessors() <= 1;

	}

	/**
	 * Removes every non-digit, e.g. "8-ea" becomes "8"; the result is empty when there are no
	 * digits.
	 */
	private static String keepDigitsOnly(String text) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch >= '0' && ch <= '9') {
				result.append(ch);
			}
		}
		return result.toString();
	}

	/**
	 * @return the platform type
	 */
	public static PlatformType getPlatform() {
		// Lowercasing makes the substring tests case-insensitive, and they run in order, so the
		// first match wins.
		if ( osName == null ) osName  = System.getProperty("os.name").toLowerCase();
		if (osName.contains("windows")) {
			return PlatformType.WINDOWS;
		} else if (osName.contains("mac")) {
			return PlatformType.MACOS;
		} else if (osName.contains("linux")) {
			return PlatformType.LINUX;
		} else if (osName.contains("solaris") || osName.contains("sunos")) {
			return PlatformType.SOLARIS;
		} else if (osName.contains("freebsd")) {
			return PlatformType.FREEBSD;
		} else if (osName.contains("os/2") || osName.contains("ecomstation")) {
			return PlatformType.OS2;
		} else if (osName.contains("haiku")) {
			return PlatformType.HAIKU;
		} else if (osName.contains("aix")) {
			return PlatformType.AIX;
		} else {
			return PlatformType.UNKNOWN;
		}
	}

	/**
	 * @return true if Unix/Linux
	 */
	public static boolean isUnixLikePlatform() {
		// Only these four types count as Unix-like; MACOS and UNKNOWN return false.
		PlatformType[] unixPlatforms = { PlatformType.SOLARIS, PlatformType.FREEBSD, PlatformType.AIX,
				PlatformType.LINUX };
		PlatformType platformType = getPlatform();
		Set<PlatformType> unixSet = new HashSet<PlatformType>(Arrays.asList(unixPlatforms));
		return unixSet.contains(platformType);
	}

	public static boolean isMacOsX() {
		return getPlatform().equals(PlatformType.MACOS);
	}

	public static boolean isWindows() {
		return getPlatform().equals(PlatformType.WINDOWS);
	}
	
	public static boolean isJPackaged() {
		return StringUtils.isNotBlank(System.getProperty("jpackage.app-path"));
	}

	public static boolean isGcj() {
		String javaVmName = System.getProperty("java.vm.name");
		if (javaVmName != null && javaVmName.toLowerCase().contains("gnu libgcj")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isOpenJdk() {
		String javaVmName = System.getProperty("java.vm.name");
		if (javaVmName != null && javaVmName.toLowerCase().contains("openjdk")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isArm64() {
		return "aarch64".equals(System.getProperty("os.arch"));
	}

	/**
	 * Only Windows, Linux and macOS pass the first check.
	 */
	public static boolean isSupportedPlatform() {

		PlatformType pt = getPlatform();

		if (pt != PlatformType.WINDOWS && pt != PlatformType.LINUX && pt != PlatformType.MACOS) {
			return false;
		}

		// Windows and Linux must also report an os.arch exactly equal to one of the listed names,
		// so Linux on "aarch64" is unsupported; macOS skips this check.
		if (pt != PlatformType.MACOS && pt != PlatformType.SOLARIS) {
			String arch = System.getProperty("os.arch");
			String[] archs = { "x86", "x64", "x86_64", "amd64", "i386" };
			boolean supported = false;
			for (String suppArch : archs) {
				if (suppArch.equals(arch)) {
					supported = true;
				}
			}
			if (!supported) return false;
		}

		String javaVersion = System.getProperty("java.version");
		// Only 1.5 runtimes are rejected here; any other version passes.
		if (javaVersion.startsWith("1.5.") || javaVersion.equals("1.5")) {
			return false;
		}
		return true;
	}

	public static ImageIcon getPlatformIcon(PlatformType platformType) {
		// The path comes from the lowercased constant name, e.g. MACOS gives "icons/macos.png".
		return IconLoader.getIcon(Platform.class, "icons/" + platformType.name().toLowerCase() + ".png", 16);
	}

	/**
	 * @return the Java major version, e.g. 1 for 1.8
	 */
	public static int getJavaMajorVersion()
	{
		return javaMajorVersion;
	}
	
	/**
	 * @return the Java minor version, e.g. 8 for 1.8
	 */
	public static int getJavaMinorVersion()
	{
		return javaMinorVersion;
	}
	
	/**
	 * @return the Java revision, which follows the minor version
	 */
	public static String getJavaRevision()
	{
		return javaRevision;
	}
	
	/**
	 * @return true if below Java 1.6
	 */
	public static boolean isBelowJava16() {
		// True only for major 1 or lower with a small minor: "1.5" gives true, while "11.0.1"
		// gives false in this and each later check.
		if (javaMajorVersion <= 1 && javaMinorVersion < 6) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @return true if below Java 1.7
	 */
	public static boolean isBelowJava17() {
		if (javaMajorVersion <= 1 && javaMinorVersion < 7) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return true if below Java 1.8
	 */
	public static boolean isBelowJava18() {
		if (javaMajorVersion <= 1 && javaMinorVersion < 8) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return true if below Java 1.9
	 */
	public static boolean isBelowJava19() {
		if (javaMajorVersion <= 1 && javaMinorVersion < 9) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return true if JVM is using interpreter instead of JIT compiler.
	 */
	public static boolean isInterpreted()
	{
		return interpreted;
	}

	/**
	 * Lower current thread's priority (only on single-core Windows).
	 */
	public static void lowerPriority()
	{
		// Sets priority MIN_PRIORITY+1; normalPriority undoes it by setting NORM_PRIORITY under
		// the same condition.
		if( isWindows() && singleCore ) {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY+1);
		}
	}

	/**
	 * Restore current thread's priority (only on single-core Windows).
	 */
	public static void normalPriority()
	{
		if( isWindows() && singleCore ) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		}
	}

	/**
	 * Yield current thread (only on single-core Windows).
	 */
	public static void yield()
	{
		if( isWindows() && singleCore ) {
			Thread.yield();
		}
	}
	
}
