package org.welrano.common.dsp.fft;

import java.util.HashMap;
import java.util.Map;

import org.welrano.common.math.Cmplx;

/**
 * Real FFT of 2n samples, computed through a complex radix-2 FFT of n points.
 * The spectrum has n + 1 bins. The forward transform is scaled by 1/(2n), so
 * that a sine of amplitude A has a magnitude of A/2; the backward transform
 * is not scaled, so that it returns the samples given to the forward one.
 */
public class BooFFT {

    private static final Map<Integer, BooFFT> instances = new HashMap<>();

    private final int n;
    private final int[] bitReverse;
    private final float[] cos; // cos(2.pi.k/2n), k = 0..n
    private final float[] sin; // sin(2.pi.k/2n), k = 0..n
    private final float[] re;
    private final float[] im;

    /**
     * @param n number of complex points (half the number of real samples), a power of two
     * @return an instance shared by all callers using that size
     */
    public static synchronized BooFFT getInstance(int n) {
        return instances.computeIfAbsent(n, BooFFT::new);
    }

    public BooFFT(int n) {
        if (n < 1 || (n & (n - 1)) != 0) {
            throw new IllegalArgumentException("Size must be a power of two: " + n);
        }
        this.n = n;
        bitReverse = new int[n];
        int bits = Integer.numberOfTrailingZeros(n);
        for (int i = 0; i < n; i++) {
            bitReverse[i] = bits == 0 ? 0 : Integer.reverse(i) >>> (32 - bits);
        }
        cos = new float[n + 1];
        sin = new float[n + 1];
        for (int k = 0; k <= n; k++) {
            cos[k] = (float) Math.cos(Math.PI * k / n);
            sin[k] = (float) Math.sin(Math.PI * k / n);
        }
        re = new float[n];
        im = new float[n];
    }

    public void forwR2C(float[] in, Cmplx[] out) {
        forwR2C(in, 0, 2 * n, in.length, out);
    }

    /**
     * Forward transform of 2n real samples.
     *
     * @param in samples, read circularly
     * @param offset index of the first sample in <code>in</code>
     * @param length number of samples, 2n
     * @param size index at which reading wraps to 0
     * @param out n + 1 bins
     */
    public synchronized void forwR2C(float[] in, int offset, int length, int size, Cmplx[] out) {
        if (length != 2 * n) {
            throw new IllegalArgumentException("Invalid length. Must be " + (2 * n));
        }
        for (int k = 0; k < n; k++) {
            re[bitReverse[k]] = in[(offset + 2 * k) % size];
            im[bitReverse[k]] = in[(offset + 2 * k + 1) % size];
        }
        transform(-1);
        float scale = 0.5f / length;
        for (int k = 0; k <= n; k++) {
            // Split the even (e) and odd (o) samples' spectra, then X[k] = E[k] + W^k.O[k]
            int k1 = k % n;
            int k2 = (n - k) % n;
            float eRe = re[k1] + re[k2];
            float eIm = im[k1] - im[k2];
            float oRe = im[k1] + im[k2];
            float oIm = re[k2] - re[k1];
            float wRe = cos[k];
            float wIm = -sin[k];
            out[k].set(scale * (eRe + wRe * oRe - wIm * oIm), scale * (eIm + wRe * oIm + wIm * oRe));
        }
    }

    /**
     * Backward transform of n + 1 bins into 2n real samples.
     */
    public synchronized void backC2R(Cmplx[] in, float[] out) {
        for (int k = 0; k < n; k++) {
            Cmplx a = in[k];
            Cmplx b = in[n - k];
            float eRe = a.re + b.re;
            float eIm = a.im - b.im;
            float dRe = a.re - b.re;
            float dIm = a.im + b.im;
            // O[k] = (X[k] - conj(X[n-k])).W^-k
            float oRe = dRe * cos[k] - dIm * sin[k];
            float oIm = dRe * sin[k] + dIm * cos[k];
            // Z[k] = E[k] + i.O[k]
            re[bitReverse[k]] = eRe - oIm;
            im[bitReverse[k]] = eIm + oRe;
        }
        transform(1);
        for (int k = 0; k < n; k++) {
            out[2 * k] = re[k];
            out[2 * k + 1] = im[k];
        }
    }

    // In-place complex FFT of the bit-reversed re/im arrays, unscaled
    private void transform(int sign) {
        for (int half = 1; half < n; half *= 2) {
            int step = n / half;
            for (int start = 0; start < n; start += 2 * half) {
                for (int j = 0; j < half; j++) {
                    float wRe = cos[j * step];
                    float wIm = sign * sin[j * step];
                    int a = start + j;
                    int b = a + half;
                    float tRe = re[b] * wRe - im[b] * wIm;
                    float tIm = re[b] * wIm + im[b] * wRe;
                    re[b] = re[a] - tRe;
                    im[b] = im[a] - tIm;
                    re[a] += tRe;
                    im[a] += tIm;
                }
            }
        }
    }
}
