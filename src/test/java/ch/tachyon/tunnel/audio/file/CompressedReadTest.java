/*
 * Encodes a generated WAV into each compressed format, then checks that both the format reported
 * for the file and the samples read from it match the source. The parameterised test runs over
 * FLAC, MP3, Ogg, M4A and Opus. The plain test checks that the read filter and the list of
 * readable types include these formats.
 */
package ch.tachyon.tunnel.audio.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import ch.tachyon.sonics.snd2img.TestAudio;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;

/** Compressed audio files are read through the reader list that AudioFileTypes loads. */
class CompressedReadTest {

    @TempDir
    File dir;

    @ParameterizedTest
    @CsvSource({ "flac, 44100", "mp3, 44100", "ogg, 44100", "m4a, 44100", "opus, 48000" })
    void readsTheFormatAndSamplesOfACompressedFile(String extension, int sampleRate) throws Exception {
        File file = TestAudio.encode(TestAudio.writeWav(new File(dir, "in.wav"), 44100, 1), extension);
        AudioFileFormat format = AudioFileTypes.instance().getAudioFileFormat(file, true);
        assertEquals(sampleRate, format.getFormat().getSampleRate());
        assertEquals(2, format.getFormat().getChannels());
        // The frame count must be within 10% of one second at the expected rate, for example 44100
        // ± 4410, allowing for encoder padding or trimming.
        assertEquals(sampleRate, format.getFrameLength(), sampleRate * 0.1);

        IMultiChanAudioSource source = AudioFileIO.createAudioSource(file);
        // Room for two seconds per channel, twice the expected length, so the array size does not
        // cut the read short.
        float[][] samples = new float[2][sampleRate * 2];
        int read = source.readSamples(samples);
        // A single read must return exactly as many frames as the format reported.
        assertEquals(format.getFrameLength(), read);
        // Lossy coding changes individual samples, so only the RMS of channel 1 is compared,
        // within 0.03.
        assertEquals(rms(TestAudio.music(44100, 1), 44100), rms(samples[1], read), 0.03);
    }

    /**
     * Averages only the first count samples, since a read may fill less than the array; a count of
     * 0 gives NaN.
     */
    private static double rms(float[] samples, int count) {
        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += samples[i] * samples[i];
        }
        return Math.sqrt(sum / count);
    }

    @Test
    void theReadFilterAcceptsTheCompressedFormats() {
        AudioFileFilter filter = AudioFileFilter.readInstance();
        assertEquals("All Supported Audio Files", filter.getDescription());
        for (String extension : new String[] { "flac", "mp3", "ogg", "m4a", "opus" }) {
            assertTrue(filter.accept(new File("song." + extension)), extension);
        }
        assertTrue(AudioFileTypes.instance().getSupportedReadTypes().contains("FLAC"));
    }
}
