/*
 * Keeps an application name and finds the directory the application runs from. The public lookup
 * asks the class's code source first. If that throws, it falls back to scanning the
 * java.class.path property, and finally defaults to the working directory.
 */
package org.welrano.common.utils;

import ch.tachyon.tunnel.common.utils.Debug;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Application related utilities.
 */
public class AppUtils {
    private static String appName;

	public static void setAppName(String name) {
	    appName = name;
	}

	public static String getAppName() {
	    // Null is reported as an empty string, so callers need no null check.
	    return appName == null ? "" : appName;
	}

	/** Returns the directory where the application distribution is installed (files are being located). */
	public static File getApplicationDirectory(Class<?> mainClass) {
		try {
			// Any failure along this chain, such as a missing code source, is caught below and
			// routes to the classpath scan.
			URI codeLocation = mainClass.getProtectionDomain().getCodeSource().getLocation().toURI();
			File location = new File(codeLocation);
			// A jar resolves to its containing folder; a classes directory is returned as is.
			if (location.isFile() && location.getName().endsWith(".jar")) {
				return location.getParentFile();
			} else {
				return location;
			}
		} catch(Exception ex) {
			return getApplicationDirectory0(mainClass);
		}
	}

	private static File getApplicationDirectory0(Class<?> mainClass) {
		
		//See if we are not a single jar-file for the application.
		String classPaths = System.getProperty("java.class.path");
		// The separator is escaped because split takes a regular expression.
		String[] cpArr = classPaths.split("\\" + File.pathSeparator);
		if (cpArr != null && cpArr.length == 1) {
			String ourJar = cpArr[0];
			File file = new File(ourJar);
			// When the classpath has a single entry that is a file, that file is taken as the
			// application jar.
			if (file.exists() && file.isFile()) return file.getAbsoluteFile().getParentFile();
		}

		//We're not a single jar-file, so we'll go prying (manually)
		if (cpArr != null && cpArr.length >= 1) {
			String className = mainClass.getName();
			// Builds the resource path of the class to look for in each entry, e.g. a.b.Main
			// becomes a/b/Main.class.
			String fileName = className.replace('.', '/') + ".class";

			for (String classPath: cpArr) {
				File path = new File(classPath);
				if (path.isDirectory()) {
					File classFile = new File(path, fileName);
					if (classFile.exists() && classFile.isFile()) {
						return path.getAbsoluteFile();
					}
				} else if (path.isFile() && path.getName().endsWith(".jar")) {
					JarFile jarFile = null;
					try {
						jarFile = new JarFile(path);
						ZipEntry entry = jarFile.getEntry(fileName);
						if (entry != null) {
							// As with the code-source lookup, a jar hit returns the jar's folder
							// while a directory hit returns the directory itself.
							return path.getAbsoluteFile().getParentFile();
						}
					} catch (IOException ex) {
						Debug.error(ex);
					} finally {
						if (jarFile != null) {
							try {
								jarFile.close();
							} catch (IOException ex) {
								Debug.error(ex);
							}
						}
					}
				}
			}
		}

		//Absolutely nothing found
		return new File(System.getProperty("user.dir"));
	}

}
