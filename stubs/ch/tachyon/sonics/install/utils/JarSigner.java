/*
 * Stand-in for the signing library, which drives a hardware token that is
 * not available here: signing always fails with a clear message.
 */
package ch.tachyon.sonics.install.utils;

import java.nio.file.Path;

public class JarSigner {

    public static void signJarFileUsingToken(Path jarFile, Path certChain, String pin) {
        throw new UnsupportedOperationException(
                "Cannot sign " + jarFile + ": the signing token and its library are not available");
    }
}
