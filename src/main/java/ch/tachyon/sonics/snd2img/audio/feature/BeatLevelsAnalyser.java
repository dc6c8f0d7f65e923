/*
 * Sums the magnitudes of spectral peaks into low, mid and high bands and writes the three totals
 * to the blackboard as beat levels for each spectrum. A peak's frequency is refined by parabolic
 * interpolation. Its magnitude then goes whole to one band, or is split between two bands inside
 * the crossovers at 1000 to 2000 Hz and 4000 to 9000 Hz, weighted by log frequency. These
 * frequency constants hide the ones inherited from FrequencyAnalyser.
 */
package ch.tachyon.sonics.snd2img.audio.feature;

import ch.tachyon.sonics.snd2img.SoundFeaturesBlackboard;
import ch.tachyon.sonics.snd2img.dsp.ParabolicInterpolator;

import java.util.Arrays;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;

public class BeatLevelsAnalyser extends FrequencyAnalyser {
    private static final double LOW_FREQ = 1000;
    private static final double MID_FREQ_LOWER = 2000;
    private static final double MID_FREQ_UPPER = 4000;
    private static final double HIGH_FREQ = 9000;

    private static final double LOG_LOW_FREQ = Math.log(LOW_FREQ);
    private static final double LOG_MID_FREQ_LOWER = Math.log(MID_FREQ_LOWER);
    private static final double LOG_MID_FREQ_UPPER = Math.log(MID_FREQ_UPPER);
    private static final double LOG_HIGH_FREQ = Math.log(HIGH_FREQ);

    private static final int LOW_INDEX = 0; // 0 - 1000 Hz
    private static final int MID_INDEX = 1; // 1000 - 4000 Hz
    private static final int HIGH_INDEX = 2; // 4000 - inf Hz

    /**
     * Cleared at the start of each analyse call; only entries 0 to 2 receive sums, but every entry
     * is written out.
     */
    private double[] levelArr = new double[SoundFeaturesBlackboard.NB_LEVELS];

    public BeatLevelsAnalyser(double sampleRate, int fftSize, SoundFeaturesBlackboard blackboard) {
        super(sampleRate, fftSize, blackboard);
    }

    @Override
    public void analyse(Cmplx[] spectrum) {
        super.fillLevels(spectrum);
        Arrays.fill(levelArr, 0.0);

        for (int i = 0; i < levels.length; i++) {
            if (isPeak(i)) {
                processFrequency(i);
            }
        }

        for (int i = 0; i < levelArr.length; i++) {
            blackboard.writeBeatLevel(i, levelArr[i]);
        }
    }

    private void processFrequency(int index) {
        // Interpolate
        final double prev = AudioMath.powerLevelToDb0(getLevel(index - 1));
        final double cur = AudioMath.powerLevelToDb0(getLevel(index));
        final double next = AudioMath.powerLevelToDb0(getLevel(index + 1));
        // The dB levels of the bin and its two neighbours give a fractional peak position; a NaN
        // or infinite result falls back to the bin index.
        double center = index + ParabolicInterpolator.interpolateX(prev, cur, next);
        if (Double.isInfinite(center) || Double.isNaN(center)) {
            center = index;
        }
        // For example, 10.5 bins at 44100 Hz with fftSize 1024 gives about 452 Hz.
        final double freq = center * sampleRate / fftSize;

        // Positions
        int cpIndex0;
        int cpIndex1;

        // Frequency weights
        double fw1;
        if (freq < LOW_FREQ) {
            cpIndex0 = LOW_INDEX;
            cpIndex1 = LOW_INDEX;
            fw1 = 1.0;
        } else if (freq < MID_FREQ_LOWER) {
            cpIndex0 = LOW_INDEX;
            cpIndex1 = MID_INDEX;
            // At 1414 Hz, the geometric mean of 1000 and 2000, fw1 is 0.5, so the peak splits
            // evenly between low and mid.
            fw1 = logWeight1(LOG_LOW_FREQ, LOG_MID_FREQ_LOWER, freq);
        } else if (freq < MID_FREQ_UPPER) {
            cpIndex0 = MID_INDEX;
            cpIndex1 = MID_INDEX;
            fw1 = 1.0;
        } else if (freq < HIGH_FREQ) {
            cpIndex0 = MID_INDEX;
            cpIndex1 = HIGH_INDEX;
            fw1 = logWeight1(LOG_MID_FREQ_UPPER, LOG_HIGH_FREQ, freq);
        } else {
            cpIndex0 = HIGH_INDEX;
            cpIndex1 = HIGH_INDEX;
            fw1 = 1.0;
        }
        // Squaring and then taking the root only keeps the weights non-negative; they stay linear,
        // so the two shares add up to the full level, and in single-band cases fw0 is 0.
        double fw0 = 1.0 - fw1;
        fw0 = Math.sqrt(fw0 * fw0);
        fw1 = Math.sqrt(fw1 * fw1);

        // Magnitude
        final double level = getMagnitude(index);

        levelArr[cpIndex0] += level * fw0;
        levelArr[cpIndex1] += level * fw1;
    }
}
