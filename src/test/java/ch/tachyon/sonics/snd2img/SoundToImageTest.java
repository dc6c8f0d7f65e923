/*
 * Runs the command line in a child process on files in a temporary folder and checks its output,
 * exit code and written files. run starts the same JVM and class path with the folder as working
 * directory, feeds the given text to standard input and stores the exit code in a field that each
 * check reads right after its call. The cases cover the default and chosen sizes, FLAC input,
 * refused arguments and the names accepted for resolutions.
 */
package ch.tachyon.sonics.snd2img;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line, run in a child process as a user would (it calls System.exit). */
class SoundToImageTest {

    @TempDir
    File dir;

    private int exitCode;

    private String run(String input, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), SoundToImage.class.getName()));
        command.addAll(Arrays.asList(args));
        // Standard error joins standard output, so messages printed on either appear in the
        // returned text.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing standard input after writing the answer ends any further reading of it by the
        // child.
        process.getOutputStream().close();
        // Output is read to the end before waitFor, so a child that fills the pipe buffer does not
        // block.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        exitCode = process.waitFor();
        return output;
    }

    @Test
    void convertsAtTheDefaultAndTheGivenSize() throws Exception {
        TestAudio.writeWav(new File(dir, "in.wav"), 44100, 1);
        run("", "in.wav", "out.mkv");
        assertEquals(0, exitCode);
        String probe = TestAudio.ffprobe(new File(dir, "out.mkv"));
        // Without -s the video is 854x480.
        assertTrue(probe.contains("width=854") && probe.contains("height=480"), probe);

        run("", "in.wav", "-s", "720", "out720.mkv");
        assertEquals(0, exitCode);
        probe = TestAudio.ffprobe(new File(dir, "out720.mkv"));
        assertTrue(probe.contains("width=1280") && probe.contains("height=720"), probe);
    }

    @Test
    void convertsFlac() throws Exception {
        TestAudio.encode(TestAudio.writeWav(new File(dir, "in.wav"), 44100, 1), "flac");
        run("", "in.flac", "-s", "360", "out.mkv");
        assertEquals(0, exitCode);
        String probe = TestAudio.ffprobe(new File(dir, "out.mkv"));
        assertTrue(probe.contains("codec_type=video") && probe.contains("codec_name=opus"), probe);
    }

    @Test
    void refusesWrongArguments() throws Exception {
        TestAudio.writeWav(new File(dir, "in.wav"), 44100, 0.2);
        // An output file is required; with only the input the usage is printed and the exit code
        // is 1.
        assertTrue(run("", "in.wav").startsWith("Usage: snd2img"));
        assertEquals(1, exitCode);

        assertEquals("File not found: missing.wav", run("", "missing.wav", "out.mkv").trim());
        assertEquals(1, exitCode);

        String output = run("", "in.wav", "-s", "999", "out.mkv");
        assertTrue(output.contains("Unsupported resolution: 999"), output);
        assertTrue(output.contains("Possible values: 640x360, 854x480, 1280x720, 1920x1080, 3840x2160"), output);
        assertEquals(1, exitCode);

        new File(dir, "folder").mkdir();
        assertTrue(run("", "in.wav", "folder").contains("Output file is a directory"));
        assertEquals(1, exitCode);

        File existing = new File(dir, "existing.mkv");
        Files.writeString(existing.toPath(), "keep");
        // Answering n to the replace prompt must leave the file's content untouched.
        assertTrue(run("n\n", "in.wav", "existing.mkv").contains("Replace it [y/n]?"));
        assertEquals("keep", Files.readString(existing.toPath()));
        // None of the refused runs above that named out.mkv may have created it.
        assertFalse(new File(dir, "out.mkv").exists());
    }

    @Test
    void resolutionNames() {
        for (String name : List.of("720", "720p", "1280", "1280x720")) {
            assertEquals(VideoResolutionType.P_720, VideoResolutionType.fromString(name), name);
        }
        assertNull(VideoResolutionType.fromString("999"));
        // Width and height in swapped order do not match a resolution.
        assertNull(VideoResolutionType.fromString("720x1280"));
    }
}
