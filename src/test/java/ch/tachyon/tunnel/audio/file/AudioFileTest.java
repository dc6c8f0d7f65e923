/*
 * Covers three parts of the tunnel audio file code. An unreadable file must leave no file handles
 * open once it is rejected. Channel sources split from a stereo file and joined again must still
 * read the right samples. A sink must report an error that its target stream raises on close.
 * Handles are counted by listing /proc/self/fd, so that test relies on a Linux-style /proc.
 */
package ch.tachyon.tunnel.audio.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ch.tachyon.sonics.snd2img.TestAudio;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;

/** Reading, splitting and saving audio through the tunnel library. */
class AudioFileTest {

    @TempDir
    File dir;

    @Test
    void unreadableFileIsClosedAgain() throws Exception {
        File junk = new File(dir, "junk.wav");
        Files.writeString(junk.toPath(), "not a sound");
        // Ten rounds of two failing opens would add 20 handles if none were closed; fewer than 5
        // extra leaves room for unrelated ones.
        long before = openFiles();
        for (int i = 0; i < 10; i++) {
            assertThrows(UnsupportedAudioFileException.class, () -> AudioFileTypes.instance().getAudioFileFormat(junk, true));
            assertThrows(UnsupportedAudioFileException.class, () -> AudioFileIO.createAudioSource(junk));
        }
        assertTrue(openFiles() < before + 5, "file handles left open");
    }

    private static long openFiles() throws IOException {
        // Each entry in /proc/self/fd is an open descriptor of this process; try-with-resources
        // closes the listing stream afterwards.
        try (var files = Files.list(new File("/proc/self/fd").toPath())) {
            return files.count();
        }
    }

    @Test
    void channelSourcesJoinedAgainReadTheirChannel() throws Exception {
        File wav = TestAudio.writeWav(new File(dir, "in.wav"), 44100, 0.1);
        // Demuxes the stereo file into per-channel sources, then builds a second demux from those
        // two sources.
        DemuxAudioSource split = new DemuxAudioSource(AudioFileIO.createAudioSource(wav));
        ISingleChanAudioSource[] channels = { split.getSourceForChannel(0), split.getSourceForChannel(1) };
        DemuxAudioSource joined = new DemuxAudioSource(channels);
        float[] samples = new float[1000];
        // Channel 1 of the rejoined source must deliver all 1000 samples requested.
        assertEquals(1000, joined.getSourceForChannel(1).readSamples(samples));
        float[] music = TestAudio.music(44100, 0.1);
        for (int i = 0; i < samples.length; i++) {
            // Each sample must match the generated test signal, with 1e-3 leaving room for
            // quantisation in the stored file.
            assertEquals(music[i], samples[i], 1e-3f);
        }
    }

    @Test
    void sinkReportsASaveThatFailedAtTheEnd() {
        // A stream that accepts every write but throws on close, so the failure shows only at the
        // end of the save.
        ByteArrayOutputStream target = new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                throw new IOException("disk full");
            }
        };
        AudioFileFormat format = new AudioFileFormat(AudioFileFormat.Type.AU, new AudioFormat(44100, 16, 2, true, true),
                AudioSystem.NOT_SPECIFIED);
        OutputStreamSaveAudioSink sink = new OutputStreamSaveAudioSink(target, format, (progress, max) -> { });
        // 1024 frames of silence per channel go in without error; the failure comes only at close.
        sink.writeSamples(new float[2][1024]);
        RuntimeException ex = assertThrows(RuntimeException.class, sink::close);
        // close throws a RuntimeException that carries the stream's IOException as its cause.
        assertEquals("disk full", ex.getCause().getMessage());
    }
}
