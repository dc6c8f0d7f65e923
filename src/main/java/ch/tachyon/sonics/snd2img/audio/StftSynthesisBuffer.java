package ch.tachyon.sonics.snd2img.audio;

/**
 * Overlap-add state for one synthesis stream. Keep one instance per stream and reuse it across
 * calls.
 */
public class StftSynthesisBuffer {
    /**
     * Temporary output block after iFFT
     */
    final float[] outBlock;
    /**
     * Output buffer used for overlap/add
     */
    final float[] outBuffer;
    /**
     * Current index in the output buffer
     */
    int outIndex;

    public StftSynthesisBuffer(int blockSize, int hopSize) {
        outBlock = new float[blockSize];
        outBuffer = new float[blockSize];
    }
}
