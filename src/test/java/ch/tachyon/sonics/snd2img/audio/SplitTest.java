/*
 * Checks, one hop at a time, that the two outputs of the beat and sine splitters sum to what a
 * bare analysis and resynthesis with the same block and hop sizes produces. It also checks that
 * the bare pass returns its own input after a fixed delay. PlainStft is that reference: it calls
 * the engine's analyse and then synthesize on the spectrum with nothing in between.
 * assertSplitAddsUp runs a splitter and a reference in lockstep over the same music, and it also
 * requires some energy on each side.
 */
package ch.tachyon.sonics.snd2img.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ch.tachyon.sonics.snd2img.TestAudio;

/**
 * A plain analysis and resynthesis gives back its input, and the beat and sine splits lose and make nothing:
 * their two outputs add up to it.
 */
class SplitTest {

    /** Analysis and resynthesis with no processing in between. */
    private static class PlainStft extends StftEngine {
        /**
         * Created once per engine and passed to every synthesize call, so each hop's output is
         * built with the same synthesis buffer.
         */
        private final StftSynthesisBuffer buffer;

        PlainStft(int blockSize, int hopSize) {
            super(blockSize, hopSize);
            buffer = new StftSynthesisBuffer(blockSize, hopSize);
        }

        /**
         * Takes one hop of input and writes one hop of output; spectrum is the engine field that
         * analyse fills.
         */
        void process(float[] input, float[] output) {
            analyse(input, 0, input.length);
            synthesize(buffer, spectrum, output, 0, output.length);
        }
    }

    private interface Splitter {
        void process(float[] input, float[] out1, float[] out2);
    }

    /**
     * The splitter and the reference get identical hops in the same order and have matching block
     * and hop sizes, so their outputs line up sample for sample.
     */
    private static void assertSplitAddsUp(Splitter splitter, PlainStft plain, int hopSize) {
        float[] music = TestAudio.music(48000, 2);
        float[] input = new float[hopSize];
        float[] out1 = new float[hopSize];
        float[] out2 = new float[hopSize];
        float[] expected = new float[hopSize];
        double energy1 = 0, energy2 = 0;
        // Two seconds of music in whole hops; a trailing part shorter than a hop is skipped.
        for (int n = 0; n + hopSize <= music.length; n += hopSize) {
            System.arraycopy(music, n, input, 0, hopSize);
            splitter.process(input, out1, out2);
            plain.process(input, expected);
            for (int i = 0; i < hopSize; i++) {
                // The tolerance of 1e-4 leaves room for float rounding between the two synthesis
                // paths.
                assertEquals(expected[i], out1[i] + out2[i], 1e-4f);
                energy1 += out1[i] * out1[i];
                energy2 += out2[i] * out2[i];
            }
        }
        // A split that sent everything to one output would also add up, so both sides must carry
        // some energy.
        assertTrue(energy1 > 0 && energy2 > 0, "one side of the split is empty");
    }

    @Test
    void plainStftGivesBackItsInput() {
        int blockSize = BeatExtract.BLOCK_SIZE, hopSize = BeatExtract.HOP_SIZE;
        PlainStft plain = new PlainStft(blockSize, hopSize);
        float[] music = TestAudio.music(48000, 0.1);
        float[] output = new float[music.length];
        // Each hop goes in as a fresh copy, and its one-hop result is placed at the same position
        // in output.
        for (int n = 0; n + hopSize <= music.length; n += hopSize) {
            float[] block = new float[hopSize];
            plain.process(Arrays.copyOfRange(music, n, n + hopSize), block);
            System.arraycopy(block, 0, output, n, hopSize);
        }
        // Stops a block short of the end, so the shifted index stays below music.length - hopSize,
        // inside the hops that were processed.
        for (int i = 0; i < music.length - blockSize; i++) {
            assertEquals(music[i], output[i + blockSize - hopSize], 1e-4f, "sample " + i); // one block's latency
        }
    }

    @Test
    void beatExtractSplitAddsUp() {
        BeatExtract beatExtract = new BeatExtract();
        assertSplitAddsUp(beatExtract::process, new PlainStft(BeatExtract.BLOCK_SIZE, BeatExtract.HOP_SIZE), BeatExtract.HOP_SIZE);
    }

    @Test
    void sinesExtractSplitAddsUp() {
        SinesExtract sinesExtract = new SinesExtract(48000);
        assertSplitAddsUp(sinesExtract::process, new PlainStft(SinesExtract.BLOCK_SIZE, SinesExtract.HOP_SIZE), SinesExtract.HOP_SIZE);
    }
}
