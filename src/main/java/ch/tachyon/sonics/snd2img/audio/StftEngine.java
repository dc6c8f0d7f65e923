package ch.tachyon.sonics.snd2img.audio;

import java.util.ArrayList;
import java.util.List;

import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.math.Cmplx;
import org.welrano.common.dsp.fft.Windows;

/**
 * Shared short-time Fourier transform engine. Analysis input is a ring buffer of blockSize
 * samples, and every call consumes exactly one hop.
 */
public abstract class StftEngine {
    /**
     * Analysis window size
     */
    protected final int blockSize;
    /**
     * Analysis hop size
     */
    protected final int hopSize;
    /**
     * Number of frequency bins (blockSize/2+1)
     */
    protected final int nbBins;
    /**
     * Analysis input buffer
     */
    protected final float[] inBuffer;
    /**
     * Current index in the analysis input buffer
     */
    protected int inIndex;
    /**
     * The FFT engine
     */
    protected final BooFFT fft;
    /**
     * Spectrum storage
     */
    protected final Cmplx[] spectrum;
    protected final List<SpectrumAnalyser> analysers = new ArrayList<>();

    public StftEngine(int blockSize, int hopSize) {
        this.blockSize = blockSize;
        this.hopSize = hopSize;

        // For example, blockSize 2048 gives 1025 bins.
        nbBins = blockSize / 2 + 1;
        inBuffer = new float[blockSize];
        fft = BooFFT.getInstance(blockSize / 2);
        spectrum = Cmplx.newArray(nbBins);
    }

    /**
     * length must equal hopSize, and blockSize must be a multiple of hopSize, or the copy into
     * inBuffer can run past its end. After the index advances, inIndex points at the oldest sample
     * in the ring, which is why it is the FFT start offset. The Hann window is applied to the
     * spectrum by convolution, not to the samples.
     */
    protected void analyse(final float[] input, final int offset, final int length) {
        if (length != hopSize) {
            throw new IllegalArgumentException("Invalid size. Must match hopSize " + hopSize);
        }

        // Copy input buffer
        System.arraycopy(input, offset, inBuffer, inIndex, length);
        // Advance index in input buffer, with wrap
        inIndex = (inIndex + hopSize) % blockSize;

        // FFT perform
        fft.forwR2C(inBuffer, inIndex, blockSize, blockSize, spectrum);

        // Windowing, uncompensated
        Windows.convolve2(spectrum, Windows.HannCoefs[0], Windows.HannCoefs[1]);
    }

    /**
     * The lock is held for the whole loop, so add or remove from another thread waits until every
     * analyser has run. An analyser must not add or remove analysers from inside analyse: the lock
     * is reentrant, so the list would change mid-iteration and throw.
     */
    protected void callAnalysers(final Cmplx[] spectrum) {
        synchronized (analysers) {
            for (SpectrumAnalyser analyser: analysers) {
                analyser.analyse(spectrum);
            }
        }
    }

    public void addAnalyser(final SpectrumAnalyser analyser) {
        synchronized (analysers) {
            analysers.add(analyser);
        }
    }

    public void removeAnalyser(final SpectrumAnalyser analyser) {
        synchronized (analysers) {
            analysers.remove(analyser);
        }
    }

    /**
     * length must equal hopSize. The caller's spectrum is windowed in place, and buffer carries
     * the overlap-add state of one output stream.
     */
    protected void synthesize(final StftSynthesisBuffer buffer, final Cmplx[] spectrum, final float[] output, final int offset, final int length) {
        if (length != hopSize) {
            throw new IllegalArgumentException("Invalid size. Must match hopSize " + hopSize);
        }

        Windows.convolve2(spectrum, Windows.HannCoefs[0], Windows.HannCoefs[1]);

        // IFFT
        fft.backC2R(spectrum, buffer.outBlock);

        // For example, 2048/512 gives overlap 4, so correction = 2/(4-1) ≈ 0.667.
        float correction = getHannCorrection(blockSize / hopSize, 2);

        // Overlap sample from the previous window
        for (int i = 0; i < blockSize - hopSize; i++) {
            // The first blockSize-hopSize samples add onto the tails of earlier windows still in
            // the ring.
            buffer.outBuffer[(i+buffer.outIndex) % blockSize] += buffer.outBlock[i];
        }
        // Copy samples only once in the output buffer
        for (int i = blockSize - hopSize; i < blockSize; i++) {
            // The last hop lands on a slot whose old content was already output, so it overwrites
            // instead of adding.
            buffer.outBuffer[(i+buffer.outIndex) % blockSize] = buffer.outBlock[i];
        }
        // Output to input parameter: the first hop now holds all overlapping windows
        for (int i = 0; i < length; i++) {
            // No wrap is needed here: outIndex is a multiple of hopSize below blockSize, so
            // i+outIndex stays in range.
            output[i+offset] = buffer.outBuffer[i+buffer.outIndex] * correction;
        }

        // Advance the output index, with wrap
        buffer.outIndex = (buffer.outIndex + hopSize) % blockSize;
    }

    /**
     * Return the Hann window correction to apply to the samples after inverse
     * FFT.
     *
     * @param overlapping
     *            Number of window overlapping (blockSize/hopSize)
     * @param amp
     *            Window amplitude (Hann window param)
     * @return Correction coefficient to apply to the time-domain values.
     */
    private static float getHannCorrection(final int overlapping, final int amp) {
        // Requires an overlap of at least 3 (blockSize/hopSize > 2).
        if (overlapping <= amp) {
            throw new IllegalArgumentException("Constant value only if overpping > count");
        }
        return (float) amp / (overlapping - 1);
    }
}
