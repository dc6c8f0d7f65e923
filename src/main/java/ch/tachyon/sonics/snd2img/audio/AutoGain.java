package ch.tachyon.sonics.snd2img.audio;

import org.welrano.common.audio.AudioMath;

/**
 * Automatic gain: brings the level (RMS) of a signal gradually to a fixed
 * target, so that quiet and loud recordings are analysed alike. The gain
 * never exceeds MAX_GAIN, and silence stays silence.
 */
public class AutoGain {

    private static final double TARGET_LEVEL = AudioMath.dbToLevel(-15.0);
    private static final double MAX_GAIN = AudioMath.dbToLevel(30.0);
    /** Smoothing of the measured power per sample (time constant of 20000 samples) */
    private static final double POWER_SMOOTHING = 1.0 - 1.0 / 20000.0;
    /** Speed at which the gain follows its target per sample */
    private static final double GAIN_SPEED = 1.0 / 20000.0;

    private double power;
    private double gain = 1.0;

    public void process(float[] data) {
        for (int i = 0; i < data.length; i++) {
            double sample = data[i];
            power = power * POWER_SMOOTHING + sample * sample * (1.0 - POWER_SMOOTHING);
            double level = Math.sqrt(power);
            double targetGain = level * MAX_GAIN > TARGET_LEVEL ? TARGET_LEVEL / level : MAX_GAIN;
            gain += (targetGain - gain) * GAIN_SPEED;
            data[i] = (float) (sample * gain);
        }
    }
}
