package org.welrano.common.audio;

/**
 * Conversions between decibels and linear levels.
 */
public class AudioMath {

    /** Amplitude level of a value in dB (0 dB = 1) */
    public static double dbToLevel(double db) {
        return Math.pow(10.0, db / 20.0);
    }

    /** Power level of a value in dB (0 dB = 1) */
    public static double dbToPowerLevel(double db) {
        return Math.pow(10.0, db / 10.0);
    }

    /** Value in dB of an amplitude level (1 = 0 dB) */
    public static double levelToDb(double level) {
        return 20.0 * Math.log10(level);
    }

    /** Value in dB of a power level (1 = 0 dB); negative infinity for 0 */
    public static double powerLevelToDb0(double powerLevel) {
        return 10.0 * Math.log10(powerLevel);
    }
}
