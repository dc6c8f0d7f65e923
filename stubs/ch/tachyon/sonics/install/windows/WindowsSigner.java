/*
 * Stand-in for the signing library, which drives a hardware token that is
 * not available here: signing always fails with a clear message.
 */
package ch.tachyon.sonics.install.windows;

import java.nio.file.Path;
import java.util.Arrays;

public class WindowsSigner {

    public static void signFilesUsingToken(String pin, String name, Path[] files) {
        throw new UnsupportedOperationException(
                "Cannot sign " + Arrays.toString(files) + ": the signing token and its library are not available");
    }
}
