package org.welrano.common.utils;

import ch.tachyon.tunnel.common.utils.Debug;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Utilities for working with ClassLoaders
 *
 */
public class ClassLoaderUtils {

    /**
     * The three stacks are pushed and popped together. Each entry keeps the key, the context
     * loader before the push and a copy of addedClassPaths before the push, so a pop restores all
     * three.
     */
    private static final Stack<Object> keyStack = new Stack<Object>();
    private static final Stack<ClassLoader> classLoaderStack = new Stack<ClassLoader>();
    private static final Stack<LinkedHashSet<String>> classPathStack = new Stack<LinkedHashSet<String>>();
    /**
     * Null until the first push; ensureClassPath does nothing before that.
     */
    private static ClassLoader curClassLoader = null;
    private static Set<String> addedClassPaths = new LinkedHashSet<String>();

    private static URL file2Url(final File file) {
        try {
            return file.toURI().toURL();
        } catch (final MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Add extra .jar files to the class path by using a new ClassLoader that is a child of the
     * current context ClassLoader.
     * @param key The arbitrary key to identify .jar files to be pushed
     * @param files .jar files to be added to the class path
     */
    public static synchronized void pushClassPathFiles(final Object key, final File... files) {
        final URL[] urls = new URL[files.length];
        for(int i = 0; i < files.length; i++) urls[i] = file2Url(files[i]);
        final ClassLoader currentThreadClassLoader = Thread.currentThread().getContextClassLoader();

        // Entries are pushed even with no files, so every push needs a matching pop with the same
        // key.
        keyStack.push(key);
        classLoaderStack.push(currentThreadClassLoader);
        // The copy is taken before the new files are added, so a pop drops them.
        classPathStack.push(new LinkedHashSet<String>(addedClassPaths));
        if (files.length > 0) {
            // The new loader's parent is the current context loader, so nested pushes chain their
            // loaders.
            final URLClassLoader urlClassLoader = new URLClassLoader(urls, currentThreadClassLoader);
            curClassLoader = urlClassLoader;
            Thread.currentThread().setContextClassLoader(urlClassLoader);
            for(final File file : files) addedClassPaths.add(file.getAbsolutePath());
        } else {
            // With no files the thread's context loader is left as it is.
            curClassLoader = currentThreadClassLoader;
        }
    }

    /**
     * Add all .jar files of a directory to the class path by using a new ClassLoader that is a child of the
     * current context ClassLoader.
     * @param key The arbitrary key to identify .jar files to be pushed
     * @param directory directory whose .jar files are added to the class path
     * @return the number of .jar files found
     */
    public static int pushAllJarFiles(final Object key, final File directory) {
        final List<File> jarFiles = new ArrayList<File>();
        if (directory.isDirectory()) {
            for(final File file : directory.listFiles()) {
                // The extension match ignores case.
                if (file.isFile() && file.getName().toLowerCase().endsWith(".jar")) {
                    jarFiles.add(file);
                }
            }
        }
        // This pushes even when no jar is found, so the caller must still pop with the key.
        pushClassPathFiles(key, jarFiles.toArray(new File[jarFiles.size()]));
        return jarFiles.size();
    }

    /**
     * Context loaders are per thread. This puts the loader of the last push or pop back on the
     * calling thread if another loader was set there.
     */
    public static void ensureClassPath() {
        if (curClassLoader == null) return;
        final ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
        if (!curClassLoader.equals(threadClassLoader)) Thread.currentThread().setContextClassLoader(curClassLoader);
    }

    /**
     * Removes the last added set of urls from the class path
     * @return true if the files were removed because key matched the top of the stack. Returns false if key did not match the top of the stack and nothing is removed
     */
    public static synchronized boolean popClassPathFiles(Object key) {
        // Throws EmptyStackException if nothing has been pushed.
        final Object headKey = keyStack.peek();
        // Only the most recent push can be popped; keys are compared with equals.
        if (!headKey.equals(key)) return false;

        keyStack.pop();
        curClassLoader = classLoaderStack.pop();
        addedClassPaths = classPathStack.pop();
        // Only the calling thread's context loader is restored.
        Thread.currentThread().setContextClassLoader(curClassLoader);
        return true;
    }

    private static boolean containsURL(final URL[] urls, final URL url) {
        for(int i = 0; i < urls.length; i++) {
            final URL element = urls[i];
            // URLs match only when their external forms are identical text.
            final String elementStr = element.toExternalForm();
            final String urlStr = url.toExternalForm();
            if ( elementStr.equals(urlStr) ) return true;
        }
        return false;
    }

    /**
     * Add all .jar files in a certain directory to the classpath. The search is not recursive.
     * The added .jar files are not removed from the classpath again.
     */
    public static synchronized void addAllJarsToClassPath(final File directory) {
        final List<File> jarFiles = new ArrayList<File>();
        if (directory.isDirectory()) {
            for(final File file : directory.listFiles()) {
                if (file.isFile() && file.getName().toLowerCase().endsWith(".jar")) {
                    jarFiles.add(file);
                }
            }
        }
        // Jars go into the loader of this class, not the context loader, so popClassPathFiles does
        // not take them off that loader.
        final ClassLoader classLoader = ClassLoaderUtils.class.getClassLoader();
        // When the loader is not a URLClassLoader, nothing is added and only a warning is logged.
        if (!(classLoader instanceof URLClassLoader)) {
            Debug.warn("Root ClassLoader is not an URLClassLoader.Please add .jar files from \"{0}\" to the classpath manually using the -cp option in case classes cannot be found.", directory);
            return;
        }
        final URLClassLoader urlClassLoader = (URLClassLoader)classLoader;
        for(final File file : jarFiles) {
            final URL url = file2Url(file);
            try {
                // URLs already present are skipped, so repeated calls add no duplicates.
                if (!containsURL(urlClassLoader.getURLs(), url)) {
                    // addURL is protected on URLClassLoader, so it is reached by reflection.
                    final Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class});
                    addURL.setAccessible(true);
                    addURL.invoke(urlClassLoader, url);
                    addURL.setAccessible(false);
                    addedClassPaths.add(file.getAbsolutePath());
                }
            } catch (final NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (final IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (final IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (final InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static synchronized Collection<String> getClassPath(Class<?> mainClass) {
        // Order is the JVM class path, then manifest Class-Path entries, then paths added here;
        // the set keeps first occurrences and drops duplicates.
        final Set<String> result = new LinkedHashSet<String>();

        final String rootClassPath = System.getProperty("java.class.path");
        final String[] classPaths = rootClassPath.split("\\" + File.pathSeparator);
        result.addAll(Arrays.asList(classPaths));

        final File appDir = AppUtils.getApplicationDirectory(mainClass);

        final ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            // Every manifest visible to the context loader is read, not only the application
            // jar's.
            final Enumeration<URL> iter = cl.getResources("META-INF/MANIFEST.MF");
            while(iter.hasMoreElements()) {
                final URL url = iter.nextElement();
                final Manifest manifest;
                try (InputStream input = url.openStream()) {
                    manifest = new Manifest(input);
                }
                final Attributes attrs = manifest.getMainAttributes();
                final String items = attrs.getValue("Class-Path");
                if (items != null) {
                    // Splitting on single whitespace yields empty pieces for runs of spaces; those
                    // are skipped by the blank check. Entries are resolved against the application
                    // directory.
                    final String[] cps = items.split("[\\s]");
                    for (final String cp : cps) {
                        if (StringUtils.isNotBlank(cp)) {
                            final File file = new File(appDir, cp);
                            result.add(file.getAbsolutePath());
                        }
                    }
                }
            }
        } catch (final IOException ex) {
            //Informational only, log and continue
            Debug.warn(ex);
        }

        result.addAll(addedClassPaths);

        return result;
    }

}
