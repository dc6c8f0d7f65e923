/*
 * Builds ultraspherical (Gegenbauer) windows and tools to inspect them. getXu turns a side-lobe
 * rejection in dB into the scale xu, starting from the Dolph-Chebyshev value and, for nonzero u,
 * shifting it by a Gegenbauer zero found with Newton's method. Either fillWindow then samples the
 * polynomial at xu·cos(πk/n) as a real, even spectrum and inverts it, one by a direct cosine sum
 * over an odd length and one with BooFFT, both scaling the peak to 1. buildDbResponse zero-pads a
 * window to show its spectrum in dB. The plot methods draw these beside the classic windows from
 * Windows.
 */
package org.welrano.common.dsp.fft;

import java.awt.Color;
import java.util.Arrays;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;
import org.welrano.common.utils.Plotter;

/*
Windows computed that way are the ultraspherical window (also known as the "Gegenbauer window").
The main parameter is the coefficient u.
*/

public class UltrasphericalWindows {

    /**
     * Evaluates C_n^u(x) by the recurrence i·C_i = 2x(i+u-1)·C_{i-1} - (i+2u-2)·C_{i-2}, seeded
     * with C_0 = 1 and C_1 = 2ux, which the first loop pass shifts into c0 and c1. With u = 0
     * every term from C_1 on is 0, so the Chebyshev polynomial T_n is used instead; the float
     * comparison sends any u that rounds to 0 there too.
     */
    private static double gegenbauer(int n, double u, double x) {
        if (n < 0)
            throw new IllegalArgumentException();
        if (n == 0)
            return 1;
        if (n == 1)
            return 2 * u * x;
        if ((float)u == 0.0f)
            return chebyshev(n, x);
        double c0 = 0;
        double c1 = 1;
        double c2 = 2 * u * x;
        for (int i = 2; i <= n; i++) {
            c0 = c1;
            c1 = c2;
            c2 = (2 * x * (i + u - 1) * c1 - (i + 2 * u - 2) * c0);
            c2 /= i;
        }
        return c2;
    }

    /**
     * T_n(x) by T_i = 2x·T_{i-1} - T_{i-2}; only reached with n >= 2, because gegenbauer returns
     * for n of 0 and 1 first, so the seeds T_0 = 1 and T_1 = x come from the first loop pass.
     */
    private static double chebyshev(int n, double x) {
        double c0 = 0;
        double c1 = 1;
        double c2 = x;
        for (int i = 2; i <= n; i++) {
            c0 = c1;
            c1 = c2;
            c2 = 2 * x * c1 - c0;
        }
        return c2;
    }

    public static double getXu(double loudReject, double u, int size) {
        // size is rounded up to odd (4096 becomes 4097, M = 2048), matching the odd-length
        // fillWindow.
        if ((size & 1) == 0)
            size++;
        int M = (size - 1) / 2;
        // Rejection in dB as an amplitude ratio, e.g. 70 dB gives about 3162; acosh needs this to
        // be at least 1, so loudReject must not be negative.
        double r = Math.pow(10, loudReject / 20);
        // Dolph-Chebyshev scale chosen so that T_{size-1}(x0) = r; for u = 0 this is the answer.
        double x0 = Math.cosh(acosh(r) / (size - 1));
        if ((float)u == 0.0f)
            return x0;

        // Approximate Nth extrema
        double y = Math.cos(Math.PI / (4 * M));
        double py = y;

        // Newton iterations, stopped after 5 unchanged steps
        int iter = 0;
        do {
            py = y;
            // Newton step on C_{2M}^u, using the identity that its derivative is
            // 2u·C_{2M-1}^{u+1}.
            y -= gegenbauer(2 * M, u, y) / (2 * u * gegenbauer(2 * M - 1, u + 1, y));
            // The counter is never reset, so the loop ends after the fifth step that leaves y
            // unchanged in float precision, whether or not those steps are consecutive.
            if ((float) py == (float) y)
                iter++;
        }
        while (iter < 5);

        // Scales x0 by the found zero over the Chebyshev zero it started from.
        return x0 * y / Math.cos(Math.PI / (4 * M));
    }

    private static double acosh(double x) {
        // Logarithm form of the inverse hyperbolic cosine, valid for x >= 1.
        return Math.log(x + Math.sqrt(x * x -1.0));
    }

    public static void fillWindow(float[] w, double xu, double u) {
        int n = w.length;
        // Extending to odd n makes the window symmetric about index M; an even array (4096, so n =
        // 4097 and M = 2048) gets samples j = -2048..2047 and drops j = 2048.
        if ((n & 1) == 0)
            n++;
        int M = (n - 1) / 2;
        assert(M * 2 + 1 == n);
        // Spectrum value at k = 0, where the cosine is 1.
        double gbm1 = gegenbauer(n - 1, u, xu);
        // poly[k-1] holds C_{n-1}^u(xu·cos(kπ/n)) for k = 1..M, computed once and shared by every
        // windowCoeff call.
        double[] poly = new double[M];
        for (int k = 1; k <= M; k++) {
            double x = xu * Math.cos(k * Math.PI / n);
            double p = gegenbauer(n - 1, u, x);
            poly[k - 1] = p;
        }
        // The j = 0 value is the peak; dividing by it sets w[M] to exactly 1.
        double w0 = windowCoeff(xu, n, M, gbm1, 0, poly);
        for (int j = -M; j + M < w.length; j++) { // an odd length takes j = M too
            double value = windowCoeff(xu, n, M, gbm1, j, poly);
            w[j + M] = (float) (value / w0);
        }
    }

    /**
     * Inverse DFT of a real, even spectrum of odd length n: the k = 0 term plus twice each k =
     * 1..M term times cos(2πjk/n), all divided by n. Costs M cosines per sample, about 8.4 million
     * for a 4096 window.
     */
    private static double windowCoeff(double xu, int n, int M, double gbm1, int j, double[] poly) {
        double value = gbm1;
        for (int k = 1; k <= M; k++) {
            value += 2 * poly[k - 1] * Math.cos(2 * j * Math.PI * k / n);
        }
        value /= n;
        return value;
    }

    public static void fillWindow(float[] w, double xu, double u, BooFFT fft) {
        if (u < -1.5 || u > 20.0)
            throw new IllegalArgumentException("u must be >= -1.5 and <= 20.0");
        int n = w.length;
        if (fft == null)
            fft = new BooFFT(n / 2);
        Cmplx[] spectrum = new Cmplx[n / 2 + 1];
        // Bins 0..n/2 hold C_n^u(xu·cos(πk/n)) as purely real values, so the inverse transform
        // gives a real, even sequence peaked at index 0.
        for (int k = 0; k < spectrum.length; k++) {
            double x = xu * Math.cos(Math.PI * k / n);
            double g = gegenbauer(n, u, x);
            spectrum[k] = new Cmplx((float) g, 0);
        }

        float[] uswt = new float[w.length];
        fft.backC2R(spectrum, uswt);
        // uswt[0] is that peak; the loop divides by it and rotates by n/2 to center it, so for n =
        // 4096, w[2048] = 1 and w[0] comes from uswt[2048].
        float w0 = uswt[0];

        for (int i = 0; i < n; i++) {
            w[i] = uswt[(i + n / 2) % n] / w0;
        }
    }

    public static float[] buildDbResponse(int length, float[] w, int pad) {
        float[] padded = new float[length * pad];
        // Centers the window in the padded buffer: with length 4096 and pad 32 the buffer is
        // 131072 long and the window starts at 63488, giving pad bins per original bin spacing.
        int deltaIndex = (padded.length - length) / 2;
        for (int i = 0; i < length; i++) {
            int idx = i + deltaIndex;
            padded[idx] = w[i];
        }
        BooFFT fft = new BooFFT(padded.length / 2);
        Cmplx[] spectrum = Cmplx.newArray(padded.length / 2 + 1);
        fft.forwR2C(padded, spectrum);

        int showAmount = pad * 24;
        // Keeps the first pad·44 bins, i.e. 44 original bins (1408 for pad 32); this needs
        // length·pad/2 + 1 >= pad·44.
        showAmount = pad * 44;
        float[] db = new float[showAmount];
        for (int i = 0; i < db.length; i++) {
            db[i] = (float) AudioMath.levelToDb(spectrum[i].mag());
        }
        // Runs from the end so db[0] is subtracted from every other bin before it zeroes itself; a
        // forward loop would clear db[0] first and leave the rest unshifted. DC ends at 0 dB, the
        // rest relative to it.
        for (int i = db.length - 1; i >= 0; i--)
            db[i] -= db[0];
        return db;
    }

    public static void main(String[] args) {
        plot4410();
    }

    /**
     * Compares the response of a u = 3.1, 43 dB ultraspherical window with the classic windows and
     * a u = 0 window from getXu at 46.7 dB; the x axis is in padded bins, so PAD·k marks k
     * original bins.
     */
    static void plot4096() {
        int Size = 4096;
        double u = 3.1;
        double xu = getXu(43, 3.1, Size);
        System.out.println(xu);
        float[] w = new float[Size];
        fillWindow(w, xu, 3.1, new BooFFT(Size / 2));

        float[] hann = new float[Size];
        Windows.fillHannWindow(hann);

        float[] hamming = new float[Size];
        Windows.fillHammingWindow(hamming);

        float[] blackman = new float[Size];
        Windows.fillBlackmanWindow(blackman);

        float[] kaiser = new float[Size];
        Windows.fillKaiserWindow(kaiser, Size, 58);

        float[] cheb = new float[Size];
        fillWindow(cheb, getXu(46.7, 0, Size), 0, new BooFFT(Size / 2));

        float[] triangular = new float[Size];
        Windows.fillTriangularWindow(triangular, Size);

        float[] gaussian = new float[Size];
        Windows.fillGaussianWindow(gaussian, Size, .46f);

        float[] nutall = new float[Size];
        Windows.fillNutallWindow(nutall);

        float[] flattop = new float[Size];
        Windows.fillFlatTopWindow(flattop);

        final int PAD = 32;

        Plotter p2 = new Plotter(1, -130, 0, 32, 10, true, "Response");
        p2.addCurve(buildDbResponse(Size, hann, PAD), Color.RED);
        p2.addCurve(buildDbResponse(Size, hamming, PAD), Color.BLUE);
        p2.addCurve(buildDbResponse(Size, blackman, PAD), Color.GREEN);
        p2.addCurve(buildDbResponse(Size, kaiser, PAD), Color.CYAN.darker());
        p2.addCurve(buildDbResponse(Size, cheb, PAD), Color.PINK);
        p2.addCurve(buildDbResponse(Size, triangular, PAD), new Color(255, 128, 0));
        p2.addCurve(buildDbResponse(Size, gaussian, PAD), Color.GRAY);
        p2.addCurve(buildDbResponse(Size, nutall, PAD), Color.MAGENTA);
        p2.addCurve(buildDbResponse(Size, flattop, PAD), Color.YELLOW);
        p2.addCurve(buildDbResponse(Size, w, PAD), Color.BLACK);
        float psize = (float) Size / 4410;
        p2.addPoint(PAD * 10 * psize, -55, Color.RED);
        p2.addPoint(PAD * 20 * psize, -82, Color.RED);
        p2.addPoint(PAD * 30 * psize, -109, Color.RED);
        p2.addPoint(PAD * 7.5f * psize, -55, new Color(0, 128, 0));
        p2.addPoint(PAD * 15.5f * psize, -82, new Color(0, 128, 0));
        p2.addPoint(PAD * 25 * psize, -109, new Color(0, 128, 0));
        p2.addPoint(PAD * 11.25f * psize, -55, new Color(221, 119, 21));
        p2.addPoint(PAD * 25 * psize, -82, new Color(221, 119, 21));
        p2.addPoint(PAD * 42.5f * psize, -109, new Color(221, 119, 21));
        float lx = PAD * 2 * psize;
        // Vertical line at 2 original bins, scaled by psize.
        p2.addLine(lx, 0, lx, -130, Color.gray);
        p2.addLine(PAD, -28, PAD * 44, -28, Color.GRAY);
        p2.show();
    }

    /**
     * Plots the shapes of a u = 2, 70 dB ultraspherical window and the classic ones, Kaiser and
     * Chebyshev built from 85 through Windows, then their dB responses; the null transform makes
     * fillWindow build its own.
     */
    static void plot4410() {
        int Size = 4096;
        double u = 2;
        double xu = getXu(70, 2, Size);
        System.out.println(xu);
        float[] w = new float[Size];
        fillWindow(w, xu, 2, null);

        float[] hann = new float[Size];
        Windows.fillHannWindow(hann);

        float[] hamming = new float[Size];
        Windows.fillHammingWindow(hamming);

        float[] blackman = new float[Size];
        Windows.fillBlackmanWindow(blackman);

        float[] kaiser = new float[Size];
        Windows.fillKaiserWindow(kaiser, Size, Windows.getKaiserBeta(85));

        float[] cheb = new float[Size];
        Windows.fillChebyshevWindow(cheb, 85, null);

        float[] triangular = new float[Size];
        Windows.fillTriangularWindow(triangular, Size);

        float[] gaussian = new float[Size];
        Windows.fillGaussianWindow(gaussian, Size, .46f);

        float[] nutall = new float[Size];
        Windows.fillNutallWindow(nutall);

        float[] flattop = new float[Size];
        Windows.fillFlatTopWindow(flattop);

        float[] rect = new float[Size];
        Arrays.fill(rect, .5f);

        final int PAD = 32;
        Plotter p2 = new Plotter(Size, -0.1f, 1.15f, 0.1f, 0.1f, false, "Window");
        p2.addCurve(hann, Color.RED);
        p2.addCurve(hamming, Color.BLUE);
        p2.addCurve(blackman, Color.GREEN);
        p2.addCurve(kaiser, Color.CYAN.darker());
        p2.addCurve(cheb, Color.PINK);
        p2.addCurve(triangular, new Color(255, 128, 0));
        p2.addCurve(gaussian, Color.GRAY);
        p2.addCurve(nutall, Color.MAGENTA);
        p2.addCurve(flattop, Color.YELLOW.darker());
        p2.addCurve(w, Color.BLACK);
        p2.show();

        Plotter p3 = new Plotter(1, -120, 0, 32, 10, true, "Response");
        p3.addCurve(buildDbResponse(Size, hann, PAD), Color.RED);
        p3.addCurve(buildDbResponse(Size, hamming, PAD), Color.BLUE);
        p3.addCurve(buildDbResponse(Size, blackman, PAD), Color.GREEN);
        p3.addCurve(buildDbResponse(Size, kaiser, PAD), Color.CYAN.darker());
        p3.addCurve(buildDbResponse(Size, cheb, PAD), Color.PINK);
        p3.addCurve(buildDbResponse(Size, triangular, PAD), new Color(255, 128, 0));
        p3.addCurve(buildDbResponse(Size, gaussian, PAD), Color.GRAY);
        p3.addCurve(buildDbResponse(Size, nutall, PAD), Color.MAGENTA);
        p3.addCurve(buildDbResponse(Size, flattop, PAD), Color.YELLOW.darker());
        p3.addCurve(buildDbResponse(Size, w, PAD), Color.BLACK);
        // psize is 1 here, so each marker sits at PAD times its original-bin position.
        float psize = (float) Size / 4096;
        p3.addPoint(PAD * 10 * psize, -55, Color.RED);
        p3.addPoint(PAD * 20 * psize, -82, Color.RED);
        p3.addPoint(PAD * 30 * psize, -109, Color.RED);
        p3.addPoint(PAD * 5 * psize, -55, Color.BLUE);
        p3.addPoint(PAD * 10 * psize, -82, Color.BLUE);
        p3.addPoint(PAD * 15 * psize, -109, Color.BLUE);
        p3.addPoint(PAD * 7.5f * psize, -55, new Color(0, 128, 0));
        p3.addPoint(PAD * 15.5f * psize, -82, new Color(0, 128, 0));
        p3.addPoint(PAD * 25 * psize, -109, new Color(0, 128, 0));
        p3.addPoint(PAD * 11.25f * psize, -55, new Color(221, 119, 21));
        p3.addPoint(PAD * 25 * psize, -82, new Color(221, 119, 21));
        p3.addPoint(PAD * 42.5f * psize, -109, new Color(221, 119, 21));
        p3.addLine(PAD, -28, PAD * 44, -28, Color.GRAY);
        p3.show();
    }
}
