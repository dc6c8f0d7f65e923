/*
 * Checks that FileUtils.deleteDirectory removes a folder with its nested subfolders and files,
 * leaves the parent in place, and returns quietly when the folder is already gone.
 */
package ch.tachyon.sonics.snd2img.install;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @TempDir
    Path dir;

    @Test
    void deletesNestedFoldersAndIgnoresAnAbsentOne() throws Exception {
        Path folder = dir.resolve("temp");
        // temp/a/b/file.txt and temp/top.txt make the deletion recurse two levels and remove files
        // at more than one depth.
        Files.createDirectories(folder.resolve("a/b"));
        Files.writeString(folder.resolve("a/b/file.txt"), "x");
        Files.writeString(folder.resolve("top.txt"), "y");
        FileUtils.deleteDirectory(folder);
        assertFalse(Files.exists(folder));
        // Only the target folder goes; its parent, the temporary directory, stays.
        assertTrue(Files.exists(dir));

        FileUtils.deleteDirectory(folder); // absent: nothing to do
    }
}
