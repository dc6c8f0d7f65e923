/*
 * Turns each spectrum into three colour totals. Energy below 800 Hz counts as red and energy above
 * 8000 Hz as blue, and in between it crossfades from red through green to blue on a log-frequency
 * scale. Per-bin weights sit in lookup tables that are built on the first call and rebuilt when
 * the spectrum length changes. Each call sums magnitude times weight for each colour and writes
 * the three unnormalised totals to the blackboard.
 */
package ch.tachyon.sonics.snd2img.audio.feature;

import ch.tachyon.sonics.snd2img.SoundFeaturesBlackboard;
import ch.tachyon.sonics.snd2img.audio.SpectrumAnalyser;

import org.welrano.common.math.Cmplx;

public class NoiseColorAnalyzer extends SpectrumAnalyser {

    private static final double MIN_FREQ = 800;
    private static final double MAX_FREQ = 8000;

    private static final double LOG_MIN_FREQ = Math.log(MIN_FREQ);
    private static final double LOG_MAX_FREQ = Math.log(MAX_FREQ);

    private final double sampleRate;
    private final int fftSize;
    private final SoundFeaturesBlackboard blackboard;

    private double[] reds;
    private double[] greens;
    private double[] blues;

    public NoiseColorAnalyzer(final double sampleRate, final int fftSize, final SoundFeaturesBlackboard blackboard) {
        this.sampleRate = sampleRate;
        this.fftSize = fftSize;
        this.blackboard = blackboard;
    }

    @Override
    public void analyse(Cmplx[] spectrum) {
        if (reds == null || reds.length != spectrum.length) {
            buildLookupTable(spectrum);
        }

        double red = 0, green = 0, blue = 0;
        for (int i = 0; i < spectrum.length; i++) {
            final double level = spectrum[i].magApprox();
            red += reds[i] * level;
            green += greens[i] * level;
            blue += blues[i] * level;
        }

        blackboard.writeNoiseRed(red);
        blackboard.writeNoiseGreen(green);
        blackboard.writeNoiseBlue(blue);
    }

    private void buildLookupTable(Cmplx[] spectrum) {
        final int nbBins = spectrum.length;
        reds = new double[nbBins];
        greens = new double[nbBins];
        blues = new double[nbBins];

        for (int i=0; i<nbBins; i++) {
            // Bin 0 has frequency 0, whose log is negative infinity, so it takes the red branch.
            final double freq = i * sampleRate / fftSize;
            final double logFreq = Math.log(freq);

            if (logFreq < LOG_MIN_FREQ) {
                reds[i] = 1.0;
            } else if (logFreq > LOG_MAX_FREQ) {
                blues[i] = 1.0;
            } else {
                // About 2530 Hz, the geometric mean of 800 and 8000; green is 1 there.
                final double logMidFreq = (LOG_MIN_FREQ + LOG_MAX_FREQ) / 2;

                if (logFreq < logMidFreq) {
                    double wg = (logFreq - LOG_MIN_FREQ) / (logMidFreq - LOG_MIN_FREQ);
                    double wr = 1.0 - wg;
                    // Square roots give an equal-power crossfade: each bin's squared weights sum
                    // to 1.
                    greens[i] = Math.sqrt(wg);
                    reds[i] = Math.sqrt(wr);
                } else {
                    double wb = (logFreq - logMidFreq) / (LOG_MAX_FREQ - logMidFreq);
                    double wg = 1.0 - wb;
                    greens[i] = Math.sqrt(wg);
                    blues[i] = Math.sqrt(wb);
                }
            }
        }
    }
}
