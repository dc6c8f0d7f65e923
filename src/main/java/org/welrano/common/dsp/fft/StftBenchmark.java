/*
 * Measures how many short-time Fourier transform passes per second the JVM can run on random
 * noise, and compares that rate with the passes a real-time mono stream needs. The constructor
 * sizes every buffer and window from the block size and overlap. Each onePass call takes one hop
 * of input and rebuilds a full block from a ring of earlier hops. It windows that block,
 * transforms it forward and back through a unity filter, and overlap-adds the result into one hop
 * of output. benchmark repeats onePass for a fixed wall-clock time.
 */
package org.welrano.common.dsp.fft;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Random;

import org.welrano.common.math.Cmplx;

public class StftBenchmark {

    /**
     * Wall-clock length of the timed loop in benchmark, in seconds.
     */
    private static final int BENCHMARK_DURATION = 20; //s

    /**
     * Number of hops held by the input and output arrays; ioIndex wraps after this many passes, so
     * the same test data is reused.
     */
    private static final int BLOCKS = 10000;

    private final int blockSize;
    private final int hopSize;
    /**
     * Samples a block shares with earlier input; it sizes both ring buffers, whose index
     * arithmetic divides by it and needs it at least hopSize, so overlap must be at least 2.
     */
    private final int olaSize;

    private float[] input;
    private float[] output;

    private int ioIndex;

    private BooFFT fft;
    private float[] ioBuffer;

    private float[] splitBuffer;
    private int splitIndex;

    private float[] analysisWindow;
    private float[] synthesisWindow;
    private float[] correctionWindow;
    private float[] processBuffer;

    private Cmplx[] spectrum;
    private float[] filter;

    private float[] olaBuffer;
    private int olaIndex;

    public StftBenchmark(int blockSize, int overlap) {
        this.blockSize = blockSize;
        // For the 2048/4 setup in main, hopSize = 512 and olaSize = 1536.
        this.hopSize = blockSize / overlap;
        this.olaSize = blockSize - hopSize;

        Random rnd = new Random();
        input = new float[hopSize * BLOCKS];
        for (int i = 0; i < input.length; i++) {
            // Uniform noise in [-0.5, 0.5).
            input[i] = rnd.nextFloat() -0.5f;
        }
        output = new float[hopSize * BLOCKS];


        fft = new BooFFT(blockSize / 2);
        ioBuffer = new float[hopSize];
        splitBuffer = new float[olaSize];
        analysisWindow = new float[blockSize];
        Windows.fillHannWindow(analysisWindow);
        synthesisWindow = new float[blockSize];
        Windows.fillHannWindow(synthesisWindow);
        correctionWindow = new float[hopSize];
        Windows.fillInverseWindow(
                analysisWindow, synthesisWindow, correctionWindow, blockSize, hopSize);
        processBuffer = new float[blockSize];
        // Real input of blockSize samples gives blockSize/2 + 1 bins (1025 for 2048), from DC to
        // Nyquist.
        spectrum = Cmplx.newArray(blockSize / 2 + 1);
        filter = new float[blockSize / 2 + 1];
        // All-ones gains leave the spectrum unchanged, so a pass pays for the filter loop without
        // altering the signal.
        Arrays.fill(filter, 1);
        olaBuffer = new float[olaSize];


    }

    private void onePass() {
        // Split in hop blocks
        for (int i = 0; i < hopSize; i++) {
            ioBuffer[i] = input[i + ioIndex];
        }
        // Collect io blocks to form a complete window sized block
        for (int i = 0; i < olaSize; i++) {
            // splitBuffer is a ring of the last olaSize input samples with the oldest at
            // splitIndex, so reading from there puts them in time order ahead of the new hop.
            processBuffer[i] = splitBuffer[(i + splitIndex) % olaSize];
        }

        // Append the new hop block
        for (int i = 0; i < hopSize; i++) {
            processBuffer[i + olaSize] = ioBuffer[i];
        }
        // Save process buffer of previous block
        for (int i = 0; i < hopSize; i++) {
            // The new hop overwrites the oldest hopSize samples, which just left the block;
            // advancing splitIndex then makes the next-oldest the start.
            splitBuffer[(i + splitIndex) % olaSize] = ioBuffer[i];
        }
        splitIndex = (splitIndex + hopSize) % olaSize;

        // Analysis windowing
        for (int i = 0; i < blockSize; i++) {
            processBuffer[i] *= analysisWindow[i];
        }

        // Transform
        fft.forwR2C(processBuffer, spectrum);

        // Filtering
        for (int i = 0; i < spectrum.length; i++) {
            spectrum[i].mul(filter[i]);
        }

        // Inverse transform
        fft.backC2R(spectrum, processBuffer);

        // Synthesis windowing
        for (int i = 0; i < blockSize; i++) {
            processBuffer[i] *= synthesisWindow[i];
        }

        // Extract io blocks and apply window correction
        for (int i = 0; i < hopSize; i++) {
            // This block's first hop is added to the accumulated tails of earlier blocks and
            // scaled by the correction window, which completes those hopSize output samples.
            ioBuffer[i] = (olaBuffer[(i + olaIndex) % olaSize] + processBuffer[i]) * correctionWindow[i];
        }
        olaIndex = (olaIndex + hopSize) % olaSize;

        // Save processed block
        for (int i = 0; i < olaSize - hopSize; i++) {
            // After olaIndex advances, the first olaSize - hopSize slots from it still hold
            // partial sums for future output, so this block's later samples add to them (1024 of
            // them with 512/1536).
            olaBuffer[(i + olaIndex) % olaSize] += processBuffer[i + hopSize];
        }
        for (int i = olaSize - hopSize; i < olaSize; i++) {
            // The last hopSize slots are the ones just emitted, so they are overwritten to start
            // fresh sums.
            olaBuffer[(i + olaIndex) % olaSize] = processBuffer[i + hopSize];
        }

        for (int i = 0; i < hopSize; i++) {
            output[i + ioIndex] = ioBuffer[i];
        }
        ioIndex = (ioIndex + hopSize) % output.length;
    }

    public int benchmark() {
        long start = System.currentTimeMillis();
        long stop = start + 1000 * BENCHMARK_DURATION;
        long nbPass = 0;
        while (System.currentTimeMillis() < stop) {
            onePass();
            nbPass++;
        }
        long duration = System.currentTimeMillis() - start;
        // Passes per second from the measured time, e.g. 40000 passes in 20000 ms gives 2000.
        return (int)(nbPass * 1000 / duration);
    }

    public int getNbPerSecondForRealtime(int sampleRate) {
        // Ceiling of sampleRate / hopSize, since each pass yields hopSize samples: 44100 Hz with a
        // 512 hop needs 87 passes per second (86.13 rounded up).
        return (sampleRate + hopSize - 1) / hopSize;
    }

    public static void main(String[] args) {
        final int BLOCK_SIZE = 2048;
        final int OVERLAP = 4;
        final int SAMPLE_RATE = 44100;

        System.out.println("Creating benchmark...");
        StftBenchmark benchmark = new StftBenchmark(BLOCK_SIZE, OVERLAP);
        System.out.println("Benchmark started. Duration is about " + BENCHMARK_DURATION + "s");

        int nbPass = benchmark.benchmark();
        System.out.println();
        System.out.println("Number of pass per second: " + nbPass);

        int nbRealtime = benchmark.getNbPerSecondForRealtime(SAMPLE_RATE);
        System.out.println("Realtime @ " + (float)SAMPLE_RATE / 1000 + "kHz mono: " + nbRealtime);

        // Above 1, the machine runs faster than a real-time stream needs.
        double ratio = (double)nbPass / nbRealtime;
        System.out.println("Ratio: " + new DecimalFormat("#0.00").format(ratio) + " x realtime");
    }

}
