package ch.tachyon.tunnel.audio.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ch.tachyon.sonics.snd2img.TestAudio;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;

/** FLAC files are read through the reader list that AudioFileTypes loads. */
class FlacReadTest {

    @TempDir
    File dir;

    @Test
    void readsTheFormatAndSamplesOfAFlacFile() throws Exception {
        File flac = TestAudio.toFlac(TestAudio.writeWav(new File(dir, "in.wav"), 44100, 1));
        AudioFileFormat format = AudioFileTypes.instance().getAudioFileFormat(flac, true);
        assertEquals(44100f, format.getFormat().getSampleRate());
        assertEquals(2, format.getFormat().getChannels());
        assertEquals(44100, format.getFrameLength());

        float[] expected = TestAudio.music(44100, 1);
        IMultiChanAudioSource source = AudioFileIO.createAudioSource(flac);
        float[][] samples = new float[2][expected.length];
        assertEquals(expected.length, source.readSamples(samples));
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], samples[1][i], 1.5f / 32768, "sample " + i);
        }
    }

    @Test
    void theReadFilterAcceptsFlac() {
        AudioFileFilter filter = AudioFileFilter.readInstance();
        assertEquals("All Supported Audio Files", filter.getDescription());
        assertTrue(filter.accept(new File("song.flac")));
        assertTrue(AudioFileTypes.instance().getSupportedReadTypes().contains("FLAC"));
    }
}
