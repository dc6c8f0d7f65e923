/*
 * Builds reproducible test sounds and drives ffmpeg and ffprobe, which must be on the path, for
 * the converter and command-line tests. music makes the samples, writeWav stores them as 16 bit
 * stereo WAV, encode turns that WAV into another format, and ffprobe returns the stream and format
 * details as key=value lines that tests search.
 */
package ch.tachyon.sonics.snd2img;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Writes test sounds: a chord of tones, a beat every half second and some noise. */
public class TestAudio {

    public static float[] music(int sampleRate, double seconds) {
        // A fixed seed gives the same noise, hence the same file, on every run.
        Random random = new Random(1);
        float[] samples = new float[(int) (sampleRate * seconds)];
        for (int i = 0; i < samples.length; i++) {
            double t = (double) i / sampleRate;
            // Each beat restarts every half second and decays as exp(-30 t): after 0.1 s it is
            // down to about 5%.
            double beatTime = t % 0.5;
            double beat = Math.exp(-beatTime * 30) * (Math.sin(2 * Math.PI * 80 * t) + random.nextGaussian() * 0.5);
            // The second tone moves from 660 Hz to 990 Hz halfway through, so the spectrum changes
            // over time.
            double tones = 0.2 * Math.sin(2 * Math.PI * 440 * t) + 0.15 * Math.sin(2 * Math.PI * (t < seconds / 2 ? 660 : 990) * t);
            samples[i] = (float) (0.4 * beat + tones + 0.02 * random.nextGaussian());
        }
        return samples;
    }

    /** Writes a 16 bit stereo WAV file of {@link #music}. */
    public static File writeWav(File file, int sampleRate, double seconds) throws IOException {
        float[] samples = music(sampleRate, seconds);
        byte[] data = new byte[samples.length * 4];
        for (int i = 0; i < samples.length; i++) {
            // Noise can push a sample past full scale, so values are clamped to the 16 bit range
            // before the low and high bytes are stored, low first, in both channels.
            int value = Math.max(-32768, Math.min(32767, Math.round(samples[i] * 32767)));
            for (int chan = 0; chan < 2; chan++) {
                data[i * 4 + chan * 2] = (byte) value;
                data[i * 4 + chan * 2 + 1] = (byte) (value >> 8);
            }
        }
        AudioFormat format = new AudioFormat(sampleRate, 16, 2, true, false);
        // Length is given in frames, one per sample, each frame holding 4 bytes.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, samples.length),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /** The streams and format of a media file, as ffprobe prints them. */
    public static String ffprobe(File file) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_streams", "-show_format", file.getPath())
                .redirectErrorStream(true).start();
        String result = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return result;
    }

    /** Converts a WAV file with ffmpeg to the format of the given extension, such as "flac" or "mp3". */
    public static File encode(File wav, String extension) throws Exception {
        File encoded = new File(wav.getParentFile(), wav.getName().replace(".wav", "." + extension));
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", wav.getPath(), encoded.getPath())
                .inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("ffmpeg failed");
        }
        return encoded;
    }
}
