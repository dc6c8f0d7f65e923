package ch.tachyon.sonics.snd2img.audio;

import java.util.Arrays;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;

/** 
 * Splits a signal into two components : 
 * <ul><li> One containing the beat edges (mostly transients). 
 * <li> One containing the other stuff (mostly sines).
 * </li></ul> 
 * The sum of both is equal to the original signal.
 * <p>
 * Algorithm notes : <br>
 * <ul><li>Maintains a history of past spectra, for each bin of the spectrum.
 * <li>Detects if the power is a local min of the average power, that accounts for both 
 * current and neighbour bins. 
 * If it is a local min, and if the current power is significantly above that min, decides 
 * that this is an "edge".
 * <li>Keeps the whole excess of energy "on the edge" 
 * (i.e., above the min average power) 
 * in the "edge" buffer, and dumps the rest in the "other stuff" buffer.</li>
 * <li>Removes edges that are too narrow (less than MIN_SPAN)</li>
 * <li>(For further tweaks, see the parameters at the top of
 * the source code.)</li>
 * </ul>
 */
public class BeatExtract extends StftEngine { 

    /**
     * Counted in hops of 32 samples: 138 hops is 4416 samples, about 0.1 s at 44.1 kHz. AVG_LENGTH
     * is 41 hops, 1312 samples, about 30 ms.
     */
    private static final int MIN_LENGTH = 138;
    private static final int AVG_LENGTH = 41;
    /**
     * A 5 dB margin, a level factor of about 1.78.
     */
    private static final double SENSIVITY = 5;
    /**
     * The attack level rises by 15 dB per hop, a factor of about 5.62.
     */
    private static final double ATTACK_SPEED = 15;
    /**
     * Counted in spectrum bins.
     */
    private static final int MIN_SPAN = 20;
    /**
     * The cap keeps the attack level from growing without bound while no edge occurs.
     */
    private static final float CEIL_LEVEL = 10f;

    public static final int BLOCK_SIZE = 128;
    public static final int HOP_SIZE = 32;


    private final BeatExtractEngine engine = 
            new BeatExtractEngine(nbBins, MIN_LENGTH, AVG_LENGTH);
    private final float[] attackLevels = new float[nbBins];

    private final StftSynthesisBuffer beatBuffer;
    private final StftSynthesisBuffer restBuffer;

    private final Cmplx[] beatSpectrum;
    private final Cmplx[] restSpectrum;

    /**
     * Creates a BeatExtract engine.
     */
    public BeatExtract() { 
        super(BLOCK_SIZE, HOP_SIZE);
        // Starts at -100 dB, so edge detection begins at a very low level.
        Arrays.fill(attackLevels, (float) AudioMath.dbToLevel(-100.0));
        beatBuffer = new StftSynthesisBuffer(BLOCK_SIZE, HOP_SIZE);
        restBuffer = new StftSynthesisBuffer(BLOCK_SIZE, HOP_SIZE);
        beatSpectrum = Cmplx.newArray(nbBins);
        restSpectrum = Cmplx.newArray(nbBins);
    }
    
    /**
     * Processes next block of samples.
     * 
     * @param input input buffer
     * @param outBeat output buffer for the beat edges
     * @param outRest output buffer for the rest of the signal
     */
    public void process(float[] input, float[] outBeat, float[] outRest) { 
        analyse(input, 0, input.length);
        process();

        // Analysers see only the beat part of the spectrum.
        callAnalysers(beatSpectrum);
        synthesize(restBuffer, restSpectrum, outRest, 0, outRest.length); 
        synthesize(beatBuffer, beatSpectrum, outBeat, 0, outBeat.length); 
    }

    private void process() {
        extractEdges();
        applyMinSpan();
    }

    private void extractEdges() {
        double sensitivity = AudioMath.dbToLevel(SENSIVITY);
        double attack = AudioMath.dbToLevel(ATTACK_SPEED);
        // The threshold floor is -100 dB raised by the 5 dB sensitivity, that is -95 dB.
        float lower = (float) AudioMath.dbToLevel(-100) * (float) sensitivity;
        engine.push(spectrum);
        for(int i = 0; i < spectrum.length; i++) { 
            // After an edge the attack level climbs back by 15 dB per hop, so the beat share fades
            // within a few hops unless a new edge resets it.
            attackLevels[i] *= attack;
            if(attackLevels[i] > CEIL_LEVEL) { 
                attackLevels[i] = CEIL_LEVEL;
            }

            Cmplx source = spectrum[i];
            float level = source.magApprox();
            // The threshold is the highest min average level of the current
            // and the two adjacent bins, to catch edges between adjacent bins.
            float threshold = engine.getMinAvgLevel(i) * (float) sensitivity;

            if(i > 0) { 
                float thresholdPrev = engine.getMinAvgLevel(i - 1) * (float) sensitivity;
                if(thresholdPrev > threshold) { 
                    threshold = thresholdPrev;
                }
            }
            if(i < spectrum.length - 1) { 
                float thresholdNext = engine.getMinAvgLevel(i + 1) * (float) sensitivity;
                if(thresholdNext > threshold) { 
                    threshold = thresholdNext;
                }
            }
            if(threshold < lower) {
                threshold = lower;
            }

            // On an edge the attack level drops to the recent minimum, so almost all energy above
            // that minimum goes to the beat.
            if(level > threshold) {
                float startLevel = engine.getMinLevel(i);
                if(startLevel < attackLevels[i]) {
                    attackLevels[i] = startLevel;
                }
            }
            
            if(level > attackLevels[i]) {
                float cropped = attackLevels[i];
                // Scaling both parts by real ratios keeps the phase and makes beat plus rest equal
                // the source: level 1.0 with cropped 0.25 gives 0.75 to beat and 0.25 to rest.
                float edgeRatio = (level - cropped) / level;
                float restRatio = 1f - edgeRatio;
                beatSpectrum[i].set(source.re * edgeRatio, source.im * edgeRatio);
                restSpectrum[i].set(source.re * restRatio, source.im * restRatio);
            } else { 
                beatSpectrum[i].set(0f, 0f);
                restSpectrum[i].set(source);
            }
        }
    }

    // Removes too narrow beats.
    private void applyMinSpan() {
        int start = -1;
        // Goes one past the last bin so that a run reaching the top bin is still closed and
        // checked.
        for(int i = 0; i <= beatSpectrum.length; i++) { 
            boolean isBeat = (i < beatSpectrum.length) && !beatSpectrum[i].isZero();
            if(isBeat) {
                if(start < 0) { 
                    start = i;
                }
            } else { 
                if(start >= 0) {  
                    int span = i - start;
                    if(span < MIN_SPAN) { 
                        for(int j = start; j < i; j++) { 
                            // Moving the bins back keeps the sum of beat and rest equal to the
                            // input.
                            restSpectrum[j].add(beatSpectrum[j]); // move back into the rest.
                            beatSpectrum[j].clear();
                        }
                    }
                    start = -1;
                }
            }
        }
    }

}
