/*
 * Checks the window generators in Windows with spot values for the Hann, Hamming, Blackman,
 * triangular, Gaussian and Kaiser shapes. It also measures the side-lobe level of a Chebyshev
 * window with BooFFT. Finally it checks the correction table that makes overlap-added analysis and
 * synthesis windows sum to one. Every test uses windows of 512 samples.
 */
package org.welrano.common.dsp.fft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.welrano.common.math.Cmplx;

class WindowsTest {

    private static final int SIZE = 512;

    @Test
    void windowShapes() {
        // Each generator refills the same array in turn, so each check reads only the window just
        // written.
        float[] w = new float[SIZE];
        Windows.fillHannWindow(w);
        assertEquals(0f, w[0], 1e-6f);
        // Hann peaks at the middle and is symmetric about it, so w[128] equals w[384].
        assertEquals(1f, w[SIZE / 2], 1e-6f);
        assertEquals(w[SIZE / 4], w[3 * SIZE / 4], 1e-6f);
        Windows.fillHammingWindow(w);
        // Unlike Hann, Hamming starts at 0.08 rather than 0.
        assertEquals(0.08f, w[0], 1e-6f);
        Windows.fillBlackmanWindow(w);
        assertEquals(1f, w[SIZE / 2], 1e-6f);
        Windows.fillTriangularWindow(w, SIZE);
        // For length 512 the triangle reaches 1 - 1/512 at the middle and 1/512 at the first
        // sample.
        assertEquals(1f - 1f / SIZE, w[SIZE / 2], 1e-6f);
        assertEquals(1f / SIZE, w[0], 1e-6f);
        Windows.fillGaussianWindow(w, SIZE, 0.5f);
        // With parameter 0.5, the Gaussian has the value e^-2 at its first sample.
        assertEquals((float) Math.exp(-2), w[0], 1e-6f);
        Windows.fillKaiserWindow(w, SIZE, Windows.getKaiserBeta(60));
        // Kaiser with the beta for 60 dB must be symmetric end to end, below 0.05 at the edges and
        // above 0.99 at the middle.
        assertEquals(w[0], w[SIZE - 1], 1e-6f);
        assertTrue(w[0] < 0.05f && w[SIZE / 2] > 0.99f);
    }

    @Test
    void chebyshevSideLobesStayAtTheAttenuation() {
        float[] w = new float[SIZE];
        Windows.fillChebyshevWindow(w, 60, null);
        Cmplx[] spectrum = Cmplx.newArray(SIZE / 2 + 1);
        new BooFFT(SIZE / 2).forwR2C(w, spectrum);
        float peak = spectrum[0].mag();
        // beyond the main lobe, the highest side lobe is 60 dB down
        float highest = 0;
        for (int k = 4; k < spectrum.length; k++) {
            highest = Math.max(highest, spectrum[k].mag());
        }
        // A highest side lobe at 0.001 of the peak gives 20 log10(0.001) = -60 dB, which must hold
        // to within 0.1 dB.
        assertEquals(-60, 20 * Math.log10(highest / peak), 0.1);
    }

    @Test
    void inverseWindowMakesTheOverlapAddSumToOne() {
        // A hop of 128, a quarter of the window, so four frames overlap at each sample.
        int hopSize = SIZE / 4;
        float[] analysis = new float[SIZE];
        float[] synthesis = new float[SIZE];
        Windows.fillHannWindow(analysis);
        Windows.fillHammingWindow(synthesis);
        float[] correction = new float[hopSize];
        // Fills one correction factor for each position within a hop.
        Windows.fillInverseWindow(analysis, synthesis, correction, SIZE, hopSize);
        for (int i = 0; i < hopSize; i++) {
            double sum = 0;
            // Adds analysis × synthesis over the four window positions that fall on sample i, j =
            // i, i+128, i+256 and i+384; times correction[i], the sum must be 1.
            for (int j = i; j < SIZE; j += hopSize) {
                sum += analysis[j] * synthesis[j];
            }
            assertEquals(1.0, sum * correction[i], 1e-5);
        }
    }
}
