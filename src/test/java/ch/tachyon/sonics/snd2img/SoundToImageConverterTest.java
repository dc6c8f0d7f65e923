/*
 * Tests the converter end to end on WAV files written by TestAudio. Given an output stream, the
 * converter is expected to write BMP frames back to back, which readBmpFrames splits using the
 * size in each header; given an .mkv file, ffprobe checks the muxed video and opus audio. Other
 * tests check that the last frames reach a slow stream before process returns, that a write
 * failure comes out as the stream's IOException, and that sample rates other than 44.1 and 48 kHz
 * are refused.
 */
package ch.tachyon.sonics.snd2img;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ch.tachyon.sonics.snd2img.utils.ConsoleProgressMonitor;

class SoundToImageConverterTest {

    @TempDir
    File dir;

    @Test
    void rendersBmpFramesThatFollowTheSound() throws Exception {
        File wav = TestAudio.writeWav(new File(dir, "in.wav"), 44100, 4);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        SoundToImageConverter converter = new SoundToImageConverter(wav, VideoResolutionType.P_360, output);
        converter.process(new ConsoleProgressMonitor());
        converter.close();

        List<BufferedImage> frames = readBmpFrames(output.toByteArray());
        // Four seconds should give about 100 frames, about 25 per second, with up to 3 frames of
        // slack.
        assertTrue(Math.abs(frames.size() - 100) <= 3, "frames: " + frames.size());
        int[] previous = null;
        int changes = 0;
        long lit = 0;
        for (BufferedImage frame : frames) {
            assertEquals(640, frame.getWidth());
            assertEquals(360, frame.getHeight());
            int[] pixels = frame.getRGB(0, 0, 640, 360, null, 0, 640);
            // Masking off the alpha byte counts every pixel that is not pure black.
            lit += Arrays.stream(pixels).filter(rgb -> (rgb & 0xFFFFFF) != 0).count();
            if (previous != null && !Arrays.equals(previous, pixels)) {
                changes++;
            }
            previous = pixels;
        }
        assertTrue(lit > 0, "all frames are black");
        // More than half of the consecutive frame pairs must differ, so the picture follows the
        // sound rather than standing still.
        assertTrue(changes > frames.size() / 2, "frames changed " + changes + " times");
    }

    @Test
    void writesTheLastFramesBeforeItReturns() throws Exception {
        File wav = TestAudio.writeWav(new File(dir, "in.wav"), 44100, 2);
        // Every bulk write is delayed, and the test counts frames without calling close, so all 49
        // frames from two seconds must be written by the time process returns.
        ByteArrayOutputStream output = new ByteArrayOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                try {
                    Thread.sleep(20); // a slow consumer such as ffmpeg
                } catch (InterruptedException ex) {
                    throw new IllegalStateException(ex);
                }
                super.write(b, off, len);
            }
        };
        new SoundToImageConverter(wav, VideoResolutionType.P_360, output).process(new ConsoleProgressMonitor());
        int frames = readBmpFrames(output.toByteArray()).size();
        assertEquals(49, frames, "frames");
    }

    @Test
    void reportsAFailedWriteOfTheLastFrame() throws Exception {
        File wav = TestAudio.writeWav(new File(dir, "short.wav"), 44100, 0.06);
        // The default bulk writes of OutputStream go through this method, so every write fails,
        // and the IOException with its message must come out of process unchanged.
        OutputStream failing = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        };
        SoundToImageConverter converter = new SoundToImageConverter(wav, VideoResolutionType.P_360, failing);
        Exception ex = assertThrows(IOException.class, () -> converter.process(new ConsoleProgressMonitor()));
        assertEquals("disk full", ex.getMessage());
    }

    private static List<BufferedImage> readBmpFrames(byte[] data) throws Exception {
        List<BufferedImage> result = new ArrayList<>();
        // Each frame starts with the ASCII signature BM, followed by the total frame size as a
        // little-endian int at offset 2, which is used to step to the next frame.
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        for (int offset = 0; offset < data.length; ) {
            assertEquals("BM", new String(data, offset, 2, StandardCharsets.US_ASCII));
            int size = buffer.getInt(offset + 2);
            result.add(ImageIO.read(new ByteArrayInputStream(data, offset, size)));
            offset += size;
        }
        return result;
    }

    @Test
    void muxesFramesAndAudioIntoMkv() throws Exception {
        File wav = TestAudio.writeWav(new File(dir, "in.wav"), 48000, 3);
        File mkv = new File(dir, "out.mkv");
        SoundToImageConverter converter = new SoundToImageConverter(wav, VideoResolutionType.P_360, mkv);
        converter.process(new ConsoleProgressMonitor());
        converter.close();

        String probe = TestAudio.ffprobe(mkv);
        assertTrue(probe.contains("codec_type=video") && probe.contains("width=640") && probe.contains("height=360"), probe);
        assertTrue(probe.contains("codec_name=opus"), probe);
        // (?s) lets the dot cross lines and the lazy .*? takes the first duration= after the
        // [FORMAT] header, so stream durations printed before it are skipped; 3 seconds of sound
        // must give 3 seconds of file within 0.15 s.
        double duration = Double.parseDouble(probe.replaceAll("(?s).*\\[FORMAT\\].*?duration=([0-9.]+).*", "$1"));
        assertEquals(3.0, duration, 0.15);
    }

    @Test
    void refusesOtherSampleRates() throws Exception {
        File wav = TestAudio.writeWav(new File(dir, "low.wav"), 22050, 0.5);
        SoundToImageConverter converter = new SoundToImageConverter(wav, VideoResolutionType.P_360, new ByteArrayOutputStream());
        // The constructor accepts the 22050 Hz file; the rate is only checked, with this exact
        // message, once process runs.
        Exception ex = assertThrows(IllegalArgumentException.class, () -> converter.process(new ConsoleProgressMonitor()));
        assertEquals("Unsupported sample rate 22050 Hz. Must be 44.1 kHz or 48 kHz", ex.getMessage());
    }
}
