/*
 * Folds spectral peaks onto a cycle of 24 semitone classes measured from 440 Hz. For each spectrum
 * it writes four profiles to the blackboard: one for all peaks, and one each for the peaks in the
 * low, mid and high bands. A peak's frequency is refined by parabolic interpolation and turned
 * into a fractional semitone index. That index is wrapped into 0 to 23 and shared between the two
 * nearest classes. Band membership uses the 150, 400, 900 and 2000 Hz limits inherited from
 * FrequencyAnalyser, with log-weighted crossfades between bands.
 */
package ch.tachyon.sonics.snd2img.audio.feature;

import ch.tachyon.sonics.snd2img.SoundFeaturesBlackboard;
import ch.tachyon.sonics.snd2img.dsp.ParabolicInterpolator;

import java.util.Arrays;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;

public class NotesAnalyser extends FrequencyAnalyser {
    private static final double BOOST = 0.375;
    private static final double RANGE = 4;
    private static final double RANGE_DIVISIONS = 24;
    /**
     * Two octaves over 24 divisions makes each division a semitone, a ratio of about 1.0595.
     */
    private static final double DIV_TONE = Math.pow(RANGE, 1.0 / RANGE_DIVISIONS);
    private static final double DIV_TONE_LOG = Math.log(DIV_TONE);
    private static final double BASE_TONE = 440;
    private static final double MIN_TONE = 20;
    private static final double MAX_TONE = 8000;
    private static final double BASE_TONE_INDEX = Math.log(BASE_TONE) / DIV_TONE_LOG;
    /**
     * About -53.5 and 50.2 semitones from 440 Hz; peaks outside 20 to 8000 Hz are dropped.
     */
    private static final double MIN_TONE_INDEX = Math.log(MIN_TONE) / DIV_TONE_LOG - BASE_TONE_INDEX;
    private static final double MAX_TONE_INDEX = Math.log(MAX_TONE) / DIV_TONE_LOG - BASE_TONE_INDEX;

    private final double[] notes = new double[(int)RANGE_DIVISIONS];
    private final double[] notesLow = new double[(int)RANGE_DIVISIONS];
    private final double[] notesMid = new double[(int)RANGE_DIVISIONS];
    private final double[] notesHigh = new double[(int)RANGE_DIVISIONS];

    public NotesAnalyser(final double sampleRate, final int fftSize, final SoundFeaturesBlackboard blackboard) {
        super(sampleRate, fftSize, blackboard);
    }

    @Override
    public void analyse(Cmplx[] spectrum) {
        if (levels == null) {
            levels = new float[spectrum.length];
        }
        for (int i=0; i < spectrum.length; i++) {
            levels[i] = spectrum[i].magApprox();
        }

        // Clean arrays
        Arrays.fill(notes, 0.0);
        Arrays.fill(notesLow, 0.0);
        Arrays.fill(notesMid, 0.0);
        Arrays.fill(notesHigh, 0.0);

        for (int i = 0; i < levels.length; i++) {
            if (isPeak(i)) {
                processFrequency(i);
            }
        }

        for (int i = 0; i < notes.length; i++) {
            blackboard.writeSinesNote(i, notes[i]);
            // The band profiles get their boosts only here, while the all-peaks profile is scaled
            // by BOOST as it accumulates.
            blackboard.writeSinesNoteLow(i, notesLow[i] * BOOST_LOW);
            blackboard.writeSinesNoteMid(i, notesMid[i] * BOOST_MID);
            blackboard.writeSinesNoteHigh(i, notesHigh[i] * BOOST_HIGH);
        }
    }

    private void processFrequency(final int index) {
        // Interpolate
        final double prev = AudioMath.powerLevelToDb0(getLevel(index - 1));
        final double cur = AudioMath.powerLevelToDb0(getLevel(index));
        final double next = AudioMath.powerLevelToDb0(getLevel(index + 1));
        double center = index + ParabolicInterpolator.interpolateX(prev, cur, next);
        if (Double.isInfinite(center) || Double.isNaN(center)) {
            center = index;
        }
        final double freq = center * sampleRate / fftSize;

        // Semitones from 440 Hz: 880 Hz gives 12 and 220 Hz gives -12. A frequency of 0 gives an
        // infinite index and a negative one gives NaN; both are skipped.
        double toneIndex = Math.log(freq) / DIV_TONE_LOG - BASE_TONE_INDEX;
        if (Double.isInfinite(toneIndex) || Double.isNaN(toneIndex)) {
            return;
        }
        if (toneIndex < MIN_TONE_INDEX || toneIndex > MAX_TONE_INDEX) {
            return;
        }

        // Positions
        while (toneIndex < 0) {
            toneIndex += notes.length;
        }
        while (toneIndex >= notes.length) {
            toneIndex -= notes.length;
        }
        // After wrapping the index lies in 0 to 23. For example, 220 Hz at -12 and 880 Hz at 12
        // share class 12, and 1760 Hz at 24 shares class 0 with 440 Hz.
        final int toneIndex0 = (int)toneIndex;
        // The upper neighbour wraps too, so an index of 23.6 gives 0.4 to class 23 and 0.6 to
        // class 0.
        final int toneIndex1 = (toneIndex0 + 1) % notes.length;

        // Frequency weights
        double w1 = toneIndex - toneIndex0;
        double w0 = 1.0 - w1;
        w0 = Math.sqrt(w0 * w0);
        w1 = Math.sqrt(w1 * w1);

        // Magnitude
        final double level = getMagnitude(index);

        // Increase by musical note
        notes[toneIndex0] += level * w0 * BOOST;
        notes[toneIndex1] += level * w1 * BOOST;

        // Increase by frequency range
        final double[] fnotes0, fnotes1;
        double fw1;
        if (freq < LOW_FREQ) {
            fnotes0 = notesLow; fnotes1 = notesLow; fw1 = 1.0;
        } else if (freq < MID_FREQ_LOWER) {
            // For example, 245 Hz, the geometric mean of 150 and 400, gives fw1 0.5: half goes to
            // low and half to mid.
            fnotes0 = notesLow; fnotes1 = notesMid; fw1 = logWeight1(LOG_LOW_FREQ, LOG_MID_FREQ_LOWER, freq);
        } else if (freq < MID_FREQ_UPPER) {
            fnotes0 = notesMid; fnotes1 = notesMid; fw1 = 1.0;
        } else if (freq < HIGH_FREQ) {
            fnotes0 = notesMid; fnotes1 = notesHigh; fw1 = logWeight1(LOG_MID_FREQ_UPPER, LOG_HIGH_FREQ, freq);
        } else {
            fnotes0 = notesHigh; fnotes1 = notesHigh; fw1 = 1.0;
        }
        double fw0 = 1.0 - fw1;
        fw0 = Math.sqrt(fw0 * fw0);
        fw1 = Math.sqrt(fw1 * fw1);

        // Each band entry gets tone weight times band weight, so one peak's band entries add up to
        // its level without the BOOST factor.
        fnotes0[toneIndex0] += level * w0 * fw0;
        fnotes0[toneIndex1] += level * w1 * fw0;

        fnotes1[toneIndex0] += level * w0 * fw1;
        fnotes1[toneIndex1] += level * w1 * fw1;
    }
}
