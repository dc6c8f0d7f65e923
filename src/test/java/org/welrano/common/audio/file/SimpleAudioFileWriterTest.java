/*
 * Checks that SimpleAudioFileWriter has delivered a whole WAV file to its stream by the time close
 * returns. It also checks that when the stream fails on write, write throws within a time limit
 * and close then rethrows the same IOException.
 */
package org.welrano.common.audio.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.Test;

class SimpleAudioFileWriterTest {

    /**
     * 16-bit stereo WAV, so 4 bytes per frame, with a declared length of 44000 frames.
     */
    private static final AudioFileFormat FORMAT = new AudioFileFormat(AudioFileFormat.Type.WAVE,
            new AudioFormat(44100, 16, 2, true, false), 44000);

    @Test
    void closeReturnsOnceTheFileIsWritten() throws Exception {
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        SimpleAudioFileWriter writer = new SimpleAudioFileWriter(target, FORMAT, 44100);
        // 44 blocks of 1000 frames give exactly the 44000 frames declared in FORMAT.
        for (int i = 0; i < 44; i++) {
            writer.write(new float[2][1000]);
        }
        // The size is read only after close returns, so close must wait until every byte is in
        // target: a 44-byte header plus 44000 × 4 = 176044 bytes in all.
        writer.close();
        assertEquals(44 + 44000 * 4, target.size()); // the header and every frame
    }

    @Test
    void failedSaveIsReportedToWriteAndClose() {
        OutputStream failing = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        };
        SimpleAudioFileWriter writer = new SimpleAudioFileWriter(failing, FORMAT, 8192);
        // assertTimeoutPreemptively fails the test if the writes hang for 10 seconds instead of
        // failing.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // Some write among the 44 must throw, with the stream's IOException as the cause.
            RuntimeException ex = assertThrows(RuntimeException.class, () -> {
                for (int i = 0; i < 44; i++) {
                    writer.write(new float[2][1000]);
                }
            });
            assertEquals("disk full", ex.getCause().getMessage());
        });
        // close must then throw the IOException itself, not wrapped.
        assertEquals("disk full", assertThrows(IOException.class, writer::close).getMessage());
    }
}
