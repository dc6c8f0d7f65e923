/*
 * Feeds an automatic gain stage sine tones of fixed amplitude in small blocks and measures the RMS
 * of its output once it has had time to settle. One helper runs the whole simulation for each
 * amplitude, and the tests compare its results. Quiet and loud tones should land on a similar
 * level, a very quiet tone may be raised only up to a bound, and silence must pass through
 * unchanged.
 */
package ch.tachyon.sonics.snd2img.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AutoGainTest {

    /** RMS of the output over the last second of a sine of the given amplitude, after several seconds. */
    private static double settledLevel(double amplitude) {
        AutoGain autoGain = new AutoGain();
        float[] block = new float[32];
        double sum = 0;
        int count = 0;
        // Six seconds at 48 kHz in 32-sample blocks; 288000 is a multiple of 32, so the last block
        // ends exactly at six seconds.
        for (int n = 0; n < 48000 * 6; n += block.length) {
            for (int i = 0; i < block.length; i++) {
                block[i] = (float) (amplitude * Math.sin(2 * Math.PI * 440 * (n + i) / 48000.0));
            }
            autoGain.process(block);
            // Only the sixth second is measured, after five seconds of settling; process works in
            // place, so block now holds the output.
            if (n >= 48000 * 5) {
                for (float sample : block) {
                    sum += sample * sample;
                    count++;
                }
            }
        }
        return Math.sqrt(sum / count);
    }

    @Test
    void quietAndLoudSignalsReachTheSameLevel() {
        double quiet = settledLevel(0.02);
        double loud = settledLevel(0.9);
        // The allowed spread is 5% of the quiet result.
        assertEquals(quiet, loud, quiet * 0.05);
        // A 0.9 sine has an RMS of about 0.636, so the loud output must end below half that, about
        // 0.318.
        assertTrue(loud < 0.9 / Math.sqrt(2) / 2, "loud signal not reduced: " + loud);
    }

    @Test
    void gainIsBoundedAndSilenceStaysSilent() {
        double tiny = settledLevel(1e-5);
        // The input RMS is about 7.07e-6, and the output may be at most 31.7 times that, a gain of
        // about 30 dB.
        assertTrue(tiny <= 1e-5 / Math.sqrt(2) * 31.7, "gain above its bound: " + tiny / (1e-5 / Math.sqrt(2)));
        AutoGain autoGain = new AutoGain();
        float[] silence = new float[48000];
        autoGain.process(silence);
        assertArrayEquals(new float[48000], silence);
    }
}
