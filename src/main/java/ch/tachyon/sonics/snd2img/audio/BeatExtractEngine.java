/*
 * Tracks, for each spectrum bin, a running average of magnitudes and the minimum of recent raw and
 * averaged magnitudes, which serve as adaptive edge thresholds. Each push adds one frame to every
 * bin, and the getters then read the updated state, clamped from below at a fixed -80 dB floor.
 * Ages and decay levels are separate per-bin values that change only through their own calls.
 */
package ch.tachyon.sonics.snd2img.audio;

import ch.tachyon.sonics.snd2img.dsp.MaxBuffer;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.dsp.AverageBuffer;
import org.welrano.common.math.Cmplx;

/**
 * Maintains for each bin of the spectrum : 
 * <ul>
 * <li> a buffer with "min average power" (min of the average of spectra)
 * <li> a buffer with "min power" (min of recent history of spectra)
 * <li> a counter (age)
 * </ul>
 */
public class BeatExtractEngine {

    private static final float THRESHOLD = (float) AudioMath.dbToLevel(-80);

    private int nbBins;
    private int length;

    private MaxBuffer[] minAvgBuffers;
    private MaxBuffer[] minBuffers;
    private int[] ages;
    private AverageBuffer[] avgLevels;
    private float[] decayLevels;


    public BeatExtractEngine(int nbBins, int length, int avgLength) { 
        setSize(nbBins, length, avgLength);
    }
    
    /**
     * Calling this again discards all history, ages and decay levels.
     */
    public void setSize(int nbBins, int length, int avgLength) { 
        
        this.nbBins = nbBins;
        this.length = length;
        minAvgBuffers = new MaxBuffer[nbBins];
        minBuffers = new MaxBuffer[nbBins];
        ages = new int[nbBins];
        avgLevels = new AverageBuffer[nbBins];
        decayLevels = new float[nbBins];
        for(int i = 0; i < minAvgBuffers.length; i++) { 
            // Levels are stored negated, so the largest value held is the negative of the smallest
            // level; the getters negate it back.
            minAvgBuffers[i] = new MaxBuffer(length, -THRESHOLD);
            minBuffers[i] = new MaxBuffer(length, -THRESHOLD);
            avgLevels[i] = new AverageBuffer(avgLength);
            // Filling the average with avgLength floor values pulls early averages toward the
            // floor instead of basing them on the first few frames only.
            for(int k = 0; k < avgLength; k++) { 
                avgLevels[i].push(THRESHOLD);
            }
        }
    }

    // Buffers power levels, 
    // Keeps min average power.
    public void push(Cmplx[] spectrum) { 
        if(spectrum.length != nbBins) {
            throw new IllegalArgumentException();
        }
        for(int i = 0; i < spectrum.length; i++) { 
            float level = spectrum[i].magApprox();
            avgLevels[i].push(level);
            minBuffers[i].push(-level);
            // The average is read after the current level is pushed, so the minimum average
            // includes this frame.
            level = avgLevels[i].getAverage();
            minAvgBuffers[i].push(-level);
        }
    }

    public float getAvgLevel(int binNum) { 
        return avgLevels[binNum].getAverage();
    }

    public float getMinAvgLevel(int binNum) { 
        float result = -minAvgBuffers[binNum].getMax(); // TODO: not efficient
        // Clamping keeps the thresholds built from this value at or above the floor, even for
        // silent bins.
        if(result < THRESHOLD) { 
            result = THRESHOLD;
        }
        return result;
    }

    public float getMinLevel(int binNum) { 
        float result = -minBuffers[binNum].getMax(); // TODO: not efficient
        if(result < THRESHOLD) { 
            result = THRESHOLD;
        }
        return result;
    }

    public int getAge(int binNum) { 
        return ages[binNum];
    }

    public int incAge(int binNum) { 
        // Returns the age before the increment.
        return ages[binNum]++;
    }

    public void resetAge(int binNum) { 
        ages[binNum] = 0;
    }

    /**
     * Peak hold with decay: for example, a stored 1.0 with decaySpeed 0.5 and a new level of 0.3
     * gives 0.5, while a new level of 0.8 gives 0.8. Stored values start at 0.
     */
    public float decayLevel(int binNum, float level, float decaySpeed) { 
        decayLevels[binNum] *= decaySpeed;
        if(level > decayLevels[binNum]) { 
            decayLevels[binNum] = level;
        }
        return decayLevels[binNum];
    }
    
    public float getAverageLevel(int binNum) { 
        return avgLevels[binNum].getAverage();
    }

    public int getNbBins() {
        return nbBins;
    }

    public int getLength() {
        return length;
    }
}
