/*
 * Runs one STFT hop, whose input length must equal hopSize, and passes the spectrum to registered
 * analysers.
 */
package ch.tachyon.sonics.snd2img.audio;

public class StftAnalyser extends StftEngine {

    public StftAnalyser(int blockSize, int hopSize) {
        super(blockSize, hopSize);
    }

    public void process(final float[] input) {
        analyse(input, 0, input.length);
        callAnalysers(spectrum);
    }

}
