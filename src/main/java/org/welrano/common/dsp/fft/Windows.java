package org.welrano.common.dsp.fft;

import org.welrano.common.math.Cmplx;

/**
 * Window functions, in the time domain or applied on a spectrum.
 */
public class Windows {

    /**
     * Coefficients of the Hann window in the frequency domain, for {@link #convolve2}
     */
    public static final float[] HannCoefs = {0.5f, -0.25f};

    /**
     * Windows a block in the frequency domain by convolving its spectrum
     * with a 3-tap kernel, in place: X'[k] = c0.X[k] + c1.(X[k-1] + X[k+1]).
     * The spectrum is the n + 1 bins of a real signal: the bins beyond
     * both ends are the conjugates of the bins inside them.
     */
    public static void convolve2(Cmplx[] spectrum, float c0, float c1) {
        int last = spectrum.length - 1;
        float prevRe = spectrum[1].re; // X[-1] = conj(X[1])
        float prevIm = -spectrum[1].im;
        for (int k = 0; k <= last; k++) {
            Cmplx cur = spectrum[k];
            float curRe = cur.re;
            float curIm = cur.im;
            // X[n+1] = conj(X[n-1]), whose original value is the previous one
            float nextRe = k < last ? spectrum[k + 1].re : prevRe;
            float nextIm = k < last ? spectrum[k + 1].im : -prevIm;
            cur.set(c0 * curRe + c1 * (prevRe + nextRe), c0 * curIm + c1 * (prevIm + nextIm));
            prevRe = curRe;
            prevIm = curIm;
        }
    }

    /** Fills a periodic cosine-sum window: w[i] = a0 - a1.cos(x) + a2.cos(2x) - ..., x = 2.pi.i/N */
    private static void fillCosineWindow(float[] w, double... coefs) {
        for (int i = 0; i < w.length; i++) {
            double x = 2 * Math.PI * i / w.length;
            double value = 0;
            for (int k = 0; k < coefs.length; k++) {
                value += (k % 2 == 0 ? 1 : -1) * coefs[k] * Math.cos(k * x);
            }
            w[i] = (float) value;
        }
    }

    public static void fillHannWindow(float[] w) {
        fillCosineWindow(w, 0.5, 0.5);
    }

    public static void fillHammingWindow(float[] w) {
        fillCosineWindow(w, 0.54, 0.46);
    }

    public static void fillBlackmanWindow(float[] w) {
        fillCosineWindow(w, 0.42, 0.5, 0.08);
    }

    public static void fillNutallWindow(float[] w) {
        fillCosineWindow(w, 0.355768, 0.487396, 0.144232, 0.012604);
    }

    public static void fillFlatTopWindow(float[] w) {
        fillCosineWindow(w, 0.21557895, 0.41663158, 0.277263158, 0.083578947, 0.006947368);
    }

    /** Fills the first <code>size</code> entries with a triangle, 1 in the middle and 0 half a size beyond */
    public static void fillTriangularWindow(float[] w, int size) {
        double center = (size - 1) / 2.0;
        for (int i = 0; i < size; i++) {
            w[i] = (float) (1.0 - Math.abs((i - center) / (size / 2.0)));
        }
    }

    /** Fills the first <code>size</code> entries with a Gaussian of standard deviation sigma (relative to half the size) */
    public static void fillGaussianWindow(float[] w, int size, float sigma) {
        double center = (size - 1) / 2.0;
        for (int i = 0; i < size; i++) {
            double x = (i - center) / (sigma * center);
            w[i] = (float) Math.exp(-0.5 * x * x);
        }
    }

    /** Fills the first <code>size</code> entries with a Kaiser window of parameter beta */
    public static void fillKaiserWindow(float[] w, int size, double beta) {
        double denom = besselI0(beta);
        for (int i = 0; i < size; i++) {
            double x = 2.0 * i / (size - 1) - 1.0;
            w[i] = (float) (besselI0(beta * Math.sqrt(1.0 - x * x)) / denom);
        }
    }

    /** Modified Bessel function of the first kind, order 0 (power series) */
    private static double besselI0(double x) {
        double sum = 1;
        double term = 1;
        for (int k = 1; term > sum * 1e-12; k++) {
            double half = x / (2 * k);
            term *= half * half;
            sum += term;
        }
        return sum;
    }

    /** @return the Kaiser window's beta that gives the side lobe attenuation, in dB */
    public static double getKaiserBeta(double attenuation) {
        if (attenuation > 50) {
            return 0.1102 * (attenuation - 8.7);
        }
        if (attenuation >= 21) {
            return 0.5842 * Math.pow(attenuation - 21, 0.4) + 0.07886 * (attenuation - 21);
        }
        return 0;
    }

    /**
     * Fills a Dolph-Chebyshev window, whose side lobes are all at the given attenuation (in dB):
     * the ultraspherical window with u = 0.
     *
     * @param fft an FFT of half the window's size, or null to create one
     */
    public static void fillChebyshevWindow(float[] w, double attenuation, BooFFT fft) {
        UltrasphericalWindows.fillWindow(w, UltrasphericalWindows.getXu(attenuation, 0, w.length), 0, fft);
    }

    /**
     * Computes the correction with which the overlap-added products of the
     * analysis and synthesis windows sum to one.
     *
     * @param correction receives hopSize factors, one for each position within a hop
     */
    public static void fillInverseWindow(float[] analysis, float[] synthesis, float[] correction, int blockSize,
            int hopSize) {
        for (int i = 0; i < hopSize; i++) {
            double sum = 0;
            for (int j = i; j < blockSize; j += hopSize) {
                sum += analysis[j] * synthesis[j];
            }
            correction[i] = (float) (1.0 / sum);
        }
    }
}
