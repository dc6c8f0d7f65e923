/*
 * Exercises the real FFT on 256 samples. A forward and a backward pass restore the input, read
 * from an offset and wrapping around the end. A cosine's bin holds half its amplitude, and the DC
 * bin holds the mean. Applying the Hann window in the frequency domain with Windows.convolve2
 * gives the same spectrum as windowing the samples first. Noise comes from a fixed seed, so every
 * run sees the same values.
 */
package org.welrano.common.dsp.fft;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;

import org.junit.jupiter.api.Test;
import org.welrano.common.math.Cmplx;

class BooFFTTest {

    /**
     * Transforms are created with SIZE / 2, and spectra hold SIZE / 2 + 1 bins.
     */
    private static final int SIZE = 256;

    private static float[] noise() {
        Random random = new Random(3);
        float[] result = new float[SIZE];
        for (int i = 0; i < SIZE; i++) {
            result[i] = random.nextFloat() - 0.5f;
        }
        return result;
    }

    @Test
    void backwardAfterForwardReturnsTheSamplesReadCircularly() {
        float[] input = noise();
        int offset = 100;
        Cmplx[] spectrum = Cmplx.newArray(SIZE / 2 + 1);
        // Starts reading at offset 100 of a 256-sample array; the check below expects wrap-around,
        // so output[0] is input[100] and output[156] is input[0].
        BooFFT.getInstance(SIZE / 2).forwR2C(input, offset, SIZE, SIZE, spectrum);
        float[] output = new float[SIZE];
        BooFFT.getInstance(SIZE / 2).backC2R(spectrum, output);
        for (int i = 0; i < SIZE; i++) {
            assertEquals(input[(i + offset) % SIZE], output[i], 1e-5f);
        }
    }

    @Test
    void sineOfAmplitudeAHasMagnitudeAOverTwo() {
        float[] input = new float[SIZE];
        for (int i = 0; i < SIZE; i++) {
            // A cosine of amplitude 0.8 exactly on bin 10 of 256, plus a 0.1 offset; on a bin
            // centre it leaks into no neighbouring bin.
            input[i] = 0.8f * (float) Math.cos(2 * Math.PI * 10 * i / SIZE + 0.3) + 0.1f;
        }
        Cmplx[] spectrum = Cmplx.newArray(SIZE / 2 + 1);
        new BooFFT(SIZE / 2).forwR2C(input, spectrum);
        // The DC bin holds the mean, 0.1, so the forward transform is scaled by 1/N.
        assertEquals(0.1f, spectrum[0].re, 1e-5f);
        // The squared magnitude of bin 10 is (0.8 / 2)² = 0.16.
        assertEquals(0.16f, spectrum[10].powerMag(), 1e-5f);
        // magApprox must come within 4% of the true magnitude, here 0.4 ± 0.016.
        assertEquals(0.4f, spectrum[10].magApprox(), 0.4f * 0.04f);
        assertEquals(0f, spectrum[11].powerMag(), 1e-8f);
    }

    @Test
    void spectralHannEqualsTimeDomainHann() {
        float[] input = noise();
        BooFFT fft = BooFFT.getInstance(SIZE / 2);
        Cmplx[] spectral = Cmplx.newArray(SIZE / 2 + 1);
        fft.forwR2C(input, spectral);
        Windows.convolve2(spectral, Windows.HannCoefs[0], Windows.HannCoefs[1]);

        float[] windowed = new float[SIZE];
        for (int i = 0; i < SIZE; i++) {
            // Periodic Hann window 0.5 - 0.5 cos(2πi/N), whose spectrum has only three nonzero
            // terms, which is what the two coefficients of convolve2 stand for.
            windowed[i] = input[i] * (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / SIZE));
        }
        Cmplx[] direct = Cmplx.newArray(SIZE / 2 + 1);
        fft.forwR2C(windowed, direct);
        for (int k = 0; k < direct.length; k++) {
            // Each bin must agree in both real and imaginary parts to 1e-6.
            assertArrayEquals(new float[] {direct[k].re, direct[k].im}, new float[] {spectral[k].re, spectral[k].im}, 1e-6f, "bin " + k);
        }
    }
}
