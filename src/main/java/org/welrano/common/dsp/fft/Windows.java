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
}
