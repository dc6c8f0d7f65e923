/*
 * Base for analysers that find peaks in a magnitude spectrum and spread them into frequency bands.
 * A subclass fills levels from the spectrum and then scans it with isPeak. It reads neighbouring
 * bins through getLevel, which returns 0 outside the array, and sizes peaks with getMagnitude and
 * logWeight1. Subclasses that do not redeclare the band limits and boosts use the ones defined
 * here.
 */
package ch.tachyon.sonics.snd2img.audio.feature;

import ch.tachyon.sonics.snd2img.SoundFeaturesBlackboard;
import ch.tachyon.sonics.snd2img.audio.SpectrumAnalyser;

import org.welrano.common.math.Cmplx;

public abstract class FrequencyAnalyser extends SpectrumAnalyser {

    protected static final double BOOST_LOW = 1.5;
    protected static final double BOOST_MID = 2.0;
    protected static final double BOOST_HIGH = 1.0;
    protected static final double LOW_FREQ = 150;
    protected static final double MID_FREQ_LOWER = 400;
    protected static final double MID_FREQ_UPPER = 900;
    protected static final double HIGH_FREQ = 2000;

    protected static final double LOG_LOW_FREQ = Math.log(LOW_FREQ);
    protected static final double LOG_MID_FREQ_LOWER = Math.log(MID_FREQ_LOWER);
    protected static final double LOG_MID_FREQ_UPPER = Math.log(MID_FREQ_UPPER);
    protected static final double LOG_HIGH_FREQ = Math.log(HIGH_FREQ);

    protected final double sampleRate;
    protected final int fftSize;
    protected final SoundFeaturesBlackboard blackboard;

    /**
     * Allocated on the first fillLevels call and reused afterwards, so later spectra must not be
     * longer.
     */
    protected float[] levels;

    public FrequencyAnalyser(final double sampleRate, final int fftSize, final SoundFeaturesBlackboard blackboard) {
        this.sampleRate = sampleRate;
        this.fftSize = fftSize;
        this.blackboard = blackboard;
    }

    protected void fillLevels(final Cmplx[] spectrum) {
        if (levels == null) {
            levels = new float[spectrum.length];
        }
        for (int i=0; i < spectrum.length; i++) {
            levels[i] = spectrum[i].magApprox();
        }
    }

    protected boolean isPeak(int index) {
        final float prev2 = getLevel(index - 2);
        final float prev = getLevel(index - 1);
        final float cur = getLevel(index);
        final float next = getLevel(index + 1);
        final float next2 = getLevel(index + 2);

        // Comparisons are strict on the left and non-strict on the right, so a flat top of equal
        // bins counts once, at its leftmost bin. Bin 0 compares against zeros.
        if (cur > prev && cur >= next && cur > prev2 && cur >= next2) {
            return true;
        }
        return false;
    }

    protected float getLevel(int index) {
        if (index < 0 || index >= levels.length) {
            return 0;
        }
        return levels[index];
    }

    protected double getMagnitude(int index) {
        final float prev = getLevel(index - 1);
        final float cur = getLevel(index);
        final float next = getLevel(index + 1);
        // Root of the three-bin sum, e.g. levels 1, 4 and 4 give 3.
        return Math.sqrt(prev + cur + next);
    }

    protected double logWeight1(double logLower, double logUpper, double value) {
        final double logValue = Math.log(value);
        assert (float)logValue >= (float)logLower && (float)logValue <= (float)logUpper;
        // Gives 0 at logLower and 1 at logUpper on a log scale. The assert compares as float, so
        // rounding at a bound still passes.
        return (logValue - logLower) / (logUpper - logLower);
    }
}
