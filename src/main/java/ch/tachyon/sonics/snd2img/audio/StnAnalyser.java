/*
 * Splits a stream of 32-sample blocks into beat, sinusoidal and noise parts, each feeding its own
 * spectrum analyser that writes features to the blackboard. Every call runs beat extraction and
 * collects the non-beat samples until one sines hop is gathered, which triggers sines extraction.
 * It then copies the matching 32-sample slice of the non-sine output into a 512-sample buffer, and
 * filling that buffer triggers the noise STFT. Blocks must arrive in stream order, since these
 * buffers carry state between calls.
 */
package ch.tachyon.sonics.snd2img.audio;

import ch.tachyon.sonics.snd2img.SoundFeaturesBlackboard;
import ch.tachyon.sonics.snd2img.audio.feature.BeatLevelsAnalyser;
import ch.tachyon.sonics.snd2img.audio.feature.NoiseColorAnalyzer;
import ch.tachyon.sonics.snd2img.audio.feature.NotesAnalyser;

public class StnAnalyser {
    public enum OutputComponent {
        ALL,
        SINES,
        BEATS,
        NOISE,
    }

    private final BeatExtract beatExtract;
    private final SinesExtract sinesExtract;
    private final StftAnalyser noiseAnalyser;

    private final BeatLevelsAnalyser beatLevelsAnalyser;
    private final NoiseColorAnalyzer noiseColorAnalyzer;
    private final NotesAnalyser sinesNotesAnalyser;

    private final float[] outBeat;
    private final float[] outNonBeat;
    private final float[] nsBuffer;
    private final float[] outNonSines;
    private final float[] outSines;
    private final float[] noiseBuffer;

    /**
     * SinesExtract.HOP_SIZE must be a multiple of this block length, or the copy into nsBuffer
     * runs past its end.
     */
    public static final int INPUT_SIZE = 32;
    private static final int NOISE_BLOCK_SIZE = 2048;
    private static final int NOISE_HOP_SIZE = 512;

    private int noiseIndex;
    private int noiseAmount;
    private int nsIndex;

    public StnAnalyser(final double sampleRate, final SoundFeaturesBlackboard blackboard) {
        beatExtract = new BeatExtract();
        sinesExtract = new SinesExtract(sampleRate);

        noiseAnalyser = new StftAnalyser(NOISE_BLOCK_SIZE, NOISE_HOP_SIZE);

        beatLevelsAnalyser = new BeatLevelsAnalyser(sampleRate, BeatExtract.BLOCK_SIZE, blackboard);
        noiseColorAnalyzer = new NoiseColorAnalyzer(sampleRate, NOISE_BLOCK_SIZE, blackboard);
        sinesNotesAnalyser = new NotesAnalyser(sampleRate, SinesExtract.BLOCK_SIZE, blackboard);

        outBeat = new float[INPUT_SIZE];
        outNonBeat = new float[INPUT_SIZE];

        nsBuffer = new float[SinesExtract.HOP_SIZE];
        outNonSines = new float[SinesExtract.HOP_SIZE];
        outSines = new float[SinesExtract.HOP_SIZE];

        noiseBuffer = new float[NOISE_HOP_SIZE];

        beatExtract.addAnalyser(beatLevelsAnalyser);
        sinesExtract.addAnalyser(sinesNotesAnalyser);
        noiseAnalyser.addAnalyser(noiseColorAnalyzer);
    }

    public void process(final float[] input, final float[] output) {
        if (input.length != INPUT_SIZE || output.length != INPUT_SIZE) {
            throw new IllegalArgumentException();
        }

        // Selects what output carries; set to ALL, output is an unchanged copy of input and the
        // other component branches do not run.
        OutputComponent DEBUG_OUTPUT_COMP = OutputComponent.ALL;

        beatExtract.process(input, outBeat, outNonBeat);

        if (DEBUG_OUTPUT_COMP == OutputComponent.ALL) {
            System.arraycopy(input, 0, output, 0, INPUT_SIZE);
        }
        if (DEBUG_OUTPUT_COMP == OutputComponent.BEATS) {
            System.arraycopy(outBeat, 0, output, 0, INPUT_SIZE);
        }

        System.arraycopy(outNonBeat, 0, nsBuffer, nsIndex, INPUT_SIZE);
        nsIndex += INPUT_SIZE;
        // A full sines hop is ready. Resetting noiseIndex makes the following copies read
        // outNonSines from its start, so the noise path uses the sines output produced in this
        // same call.
        if (nsIndex >= nsBuffer.length) {
            sinesExtract.process(nsBuffer, outNonSines, outSines);
            nsIndex = 0;
            noiseIndex = 0;
        }

        if (DEBUG_OUTPUT_COMP == OutputComponent.SINES) {
            System.arraycopy(outSines, noiseIndex, output, 0, INPUT_SIZE);
        }

        // Until the first sines hop completes, outNonSines still holds zeros, so the noise buffer
        // starts with silence.
        System.arraycopy(outNonSines, noiseIndex, noiseBuffer, noiseAmount, INPUT_SIZE);
        if (DEBUG_OUTPUT_COMP == OutputComponent.NOISE) {
            System.arraycopy(noiseBuffer, noiseAmount, output, 0, INPUT_SIZE);
        }
        noiseIndex += INPUT_SIZE;
        noiseAmount += INPUT_SIZE;
        // With a 512-sample hop and 32-sample blocks, the noise STFT runs on every sixteenth call,
        // and noiseBuffer's length equals the hop size that StftAnalyser requires.
        if (noiseAmount >= NOISE_HOP_SIZE) {
            noiseAnalyser.process(noiseBuffer);
            noiseAmount = 0;
        }
    }
}
