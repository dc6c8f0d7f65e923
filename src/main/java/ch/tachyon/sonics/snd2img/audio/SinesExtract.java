package ch.tachyon.sonics.snd2img.audio;

import java.util.Arrays;
import java.util.BitSet;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;

/**
 * Filters out the sinusoidal components of a signal and outputs two 
 * signals :
 * <ul><li>One signal contains the sines (sine and harmonics, "+sine")</li>
 * <li>One contains the other stuff (noise and transients, "-sine")</li>
 * </ul>
 * 
 * The sum of these two signals is identical to the original signal.
 * <p>
 * Algorithm details : <br>
 * <ul>
 * <li>Divide the spectral frame in overlapping, logarithmically spaced bands
 * <li>For each band, keep the values that are at most REJECT_LEVEL (in dB) below
 * the band's maximum power, and find the median of this reduced domain. 
 * <li>Keep all values of the band that are SIN_LEVEL (in dB) above the median,
 * up to UPPER_FREQ. All values below LOWER_FREQ are kept.
 * <li>(See the parameters at the top of
 * the source code.)</li>
 * </ul>
 *
 */
public class SinesExtract extends StftEngine {

    public static final int BLOCK_SIZE = 4096;
    /**
     * A hop of a quarter block, giving 4x overlap.
     */
    public static final int HOP_SIZE = 1024;

    private static final int NB_BANDS = 10;
    private static final int BAND_OVERLAP = 2;
    private static final double RANK = 0.5;
    private static final double SIN_LEVEL = 10; // in dB
    private static final int MIN_BAND_SPAN = 5;
    private static final double REJECT_LEVEL = -40; // in dB
    private static final double LOWER_FREQ = 200;
    private static final double UPPER_FREQ = 8000;

    private final double sampleRate;

    private final StftSynthesisBuffer noiseBuffer;
    private final StftSynthesisBuffer sinesBuffer;

    private final Cmplx[] noiseSpectrum;
    private final Cmplx[] sinesSpectrum;

    private final int[] bounds;
    private final float[] levels;
    private final float[] bandLevels;
    private final BitSet sinusMap;

    public SinesExtract(double sampleRate)  {
        super(BLOCK_SIZE, HOP_SIZE);

        this.sampleRate = sampleRate;
        noiseBuffer = new StftSynthesisBuffer(BLOCK_SIZE, HOP_SIZE);
        sinesBuffer = new StftSynthesisBuffer(BLOCK_SIZE, HOP_SIZE);
        noiseSpectrum = Cmplx.newArray(nbBins);
        sinesSpectrum = Cmplx.newArray(nbBins);
        levels = new float[nbBins];
        bandLevels = new float[nbBins]; // TODO: should be bounded by band size
        sinusMap = new BitSet(nbBins);

        int nbBounds = NB_BANDS + 1;
        bounds = new int[nbBounds];
        int prevBin = 0;
        for(int i = 0; i < nbBounds; i++) {
            // Bounds are spaced geometrically: bound i is nbBins^((i + 1) / 11), and the last one
            // rounds to nbBins. Each band is at least 5 bins wide.
            int bin = (int) (Math.exp(Math.log(nbBins) * (i + 1) / nbBounds) + 0.5);
            if (bin < prevBin + MIN_BAND_SPAN)
                bin = prevBin + MIN_BAND_SPAN;
            bounds[i] = bin;
            prevBin = bin;
        }
    }

    /**
     * Processes next block of samples.
     * 
     * @param input input buffer
     * @param outNoise output buffer for the noise and transients
     * @param outSines output buffer for the sines
     */
    public void process(float[] input, float[] outNoise, float[] outSines) { 
        analyse(input, 0, input.length);
        process(spectrum, noiseSpectrum, sinesSpectrum);
        
        callAnalysers(sinesSpectrum);
        synthesize(noiseBuffer, noiseSpectrum, outNoise, 0, outNoise.length); 
        synthesize(sinesBuffer, sinesSpectrum, outSines, 0, outSines.length); 
    }

    private void process(Cmplx[] input, Cmplx[] outNoise, Cmplx[] outSines)  {
        sinusMap.clear();
        // At 44.1 kHz with 4096 points this gives bin 19 (18.6 rounded) for 200 Hz and bin 743 for
        // 8000 Hz.
        int lowerIndex = (int) (LOWER_FREQ * blockSize / sampleRate + 0.5);
        int upperIndex = (int) (UPPER_FREQ * blockSize / sampleRate + 0.5);
        for(int i = 0; i < input.length; i++) {
            levels[i] = input[i].powerMag();
        }
        for(int band = 0; band < NB_BANDS; band++) {
            int lower = band == 0 ? 0 : bounds[band - 1];
            // Each band spans two bound intervals, from bounds[band-1] to bounds[band+1], so
            // neighbouring bands overlap by one interval.
            int upper = bounds[band + BAND_OVERLAP - 1];
            float maxLevel = 0;
            for(int i = lower; i < upper; i++) {
                if(levels[i] > maxLevel) {
                    maxLevel = levels[i];
                }
            }
            // -40 dB in power terms is 1e-4 times the band maximum.
            float rejectLevel = maxLevel * (float) AudioMath.dbToPowerLevel(REJECT_LEVEL);
            int count = 0;
            for(int i = lower; i < upper; i++) {
                if(levels[i] >= rejectLevel) {
                    bandLevels[count++] = levels[i];
                }
            }
            assert(count > 0);
            Arrays.sort(bandLevels, 0, count);
            // A RANK of 0.5 picks the median: 7 kept values give index 3.
            int pivotIndex = (int) (RANK * (count-1) + 0.5);
            float pivotLevel = bandLevels[pivotIndex];
            // +10 dB in power terms is a factor of 10 above the median.
            pivotLevel *= AudioMath.dbToPowerLevel(SIN_LEVEL);
            for(int i = lower; i < upper; i++) {
                // Bins below 200 Hz always count as sines; bins at or above 8000 Hz never do.
                if(i < lowerIndex) {
                    sinusMap.set(i);
                } else if(i < upperIndex) {
                    // A bin marked by either overlapping band stays marked.
                    if(levels[i] >= pivotLevel) {
                        sinusMap.set(i);
                    }
                }
            }
        }
        // Each bin goes wholly to one output, so noise plus sines equals the input.
        for(int i = 0; i < input.length; i++) {
            if(sinusMap.get(i)) {
                outNoise[i].clear();
                outSines[i].set(input[i]);
            } else {
                outNoise[i].set(input[i]);
                outSines[i].clear();
            }
        }
    }
    
}
