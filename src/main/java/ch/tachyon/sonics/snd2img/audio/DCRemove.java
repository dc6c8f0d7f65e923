package ch.tachyon.sonics.snd2img.audio;

/**
 * Removes DC from a signal using a IIR 1-pole filter
 * 
 * Transfer function : H(z) = (1 - z^-1) / (1 - POLE.z^-1)<br>
 *
 */
public class DCRemove {

    /**
     * Cutoff is about (1 - 0.9999) * fs / 2π, roughly 0.7 Hz at 44.1 kHz.
     */
    private static final double POLE = 0.9999;

    /**
     * Filter state carries across calls, so one instance should process one continuous signal.
     */
    private float lastIn;
    private float lastOut;

    public void process(float[] data) {
        for(int i = 0; i < data.length; i++) { 
            float sample = data[i];
            float diff = sample - lastIn;
            float intg = (float) POLE * lastOut + diff;
            lastIn = sample;
            lastOut = intg;
            data[i] = lastOut;
        }
    }

}
