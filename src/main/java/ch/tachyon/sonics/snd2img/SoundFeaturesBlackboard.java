/*
 * Shared store of sound features: beat levels for three ranges, three noise channels, and four
 * arrays of 24 note levels. Each group has its own lock, so writers and readers can use it from
 * different threads without taking one global lock.
 */
package ch.tachyon.sonics.snd2img;

/**
 * Each value keeps the greatest value written to it. Each read returns the stored value and reduces it by an
 * arbitrary decay factor.
 */
public class SoundFeaturesBlackboard {

	private static final double DECAY_BEAT = 0.5;
	private static final double DECAY_NOISE = 0.7;
	private static final double DECAY_NOTES = 0.8;

	public static final int RANGE_DIVISIONS = 24;

	public static final int NB_LEVELS = 3;
	public static final int LOW_INDEX = 0;
	public static final int MID_INDEX = 1;
	public static final int HIGH_INDEX = 2;

	/**
	 * The array itself is used as lock (for both read and write)
	 */
	private double beatLevels[] = new double[NB_LEVELS];

	private final Object noiseLock = new Object();
	/**
	 * synchronized with 'synchronized (noiseLock)'
	 */
	private double noiseRed;
	/**
	 * synchronized with 'synchronized (noiseLock)'
	 */
	private double noiseGreen;
	/**
	 * synchronized with 'synchronized (noiseLock)'
	 */
	private double noiseBlue;

	private double[] sinesNotes = new double[RANGE_DIVISIONS];
	private double[] sinesNotesLow = new double[RANGE_DIVISIONS];
	private double[] sinesNotesMid = new double[RANGE_DIVISIONS];
	private double[] sinesNotesHigh = new double[RANGE_DIVISIONS];

	/**
	 * rangeIndex must be LOW_INDEX, MID_INDEX or HIGH_INDEX. A value at or below the stored one is
	 * ignored.
	 */
	public void writeBeatLevel(int rangeIndex, double value) {
		synchronized (this.beatLevels) {
			if (value > this.beatLevels[rangeIndex]) {
				this.beatLevels[rangeIndex] = value;
			}
		}
	}

	/**
	 * The stored value is halved on each read. For example, 0.8 is returned as 0.8, then 0.4, then
	 * 0.2. The result is capped at 1, but the stored value is not.
	 */
	public double readBeatLevel(int rangeIndex) {
		synchronized (this.beatLevels) {
			double result = this.beatLevels[rangeIndex];
			this.beatLevels[rangeIndex] *= DECAY_BEAT;
			if (result > 1) {
				result = 1;
			}
			return result;
		}
	}

	/**
	 * Noise reads keep 70% of the stored value for the next read and, unlike beat and note reads,
	 * are not capped at 1.
	 */
	public double readNoiseRed() {
		double result;
		synchronized (this.noiseLock) {
			result = this.noiseRed;
			this.noiseRed *= DECAY_NOISE;
		}
		return result;
	}

	public void writeNoiseRed(double noiseRed) {
		synchronized (this.noiseLock) {
			if (noiseRed > this.noiseRed) {
				this.noiseRed = noiseRed;
			}
		}
	}

	public double readNoiseGreen() {
		double result;
		synchronized (this.noiseLock) {
			result = this.noiseGreen;
			this.noiseGreen *= DECAY_NOISE;
		}
		return result;
	}

	public void writeNoiseGreen(double noiseGreen) {
		synchronized (this.noiseLock) {
			if (noiseGreen > this.noiseGreen) {
				this.noiseGreen = noiseGreen;
			}
		}
	}

	public double readNoiseBlue() {
		double result;
		synchronized (this.noiseLock) {
			result = this.noiseBlue;
			this.noiseBlue *= DECAY_NOISE;
		}
		return result;
	}

	public void writeNoiseBlue(double noiseBlue) {
		synchronized (this.noiseLock) {
			if (noiseBlue > this.noiseBlue) {
				this.noiseBlue = noiseBlue;
			}
		}
	}

	/**
	 * index must be between 0 and RANGE_DIVISIONS - 1. Each note array is its own lock.
	 */
	private void writeNote(double[] notes, int index, double value) {
		synchronized (notes) {
			if (value > notes[index]) {
				notes[index] = value;
			}
		}
	}

	/**
	 * Each read keeps 80% of the stored value, so 1.0 reads as 1.0, then 0.8, then 0.64.
	 */
	private double readNote(double[] notes, int index) {
		synchronized (notes) {
			double result = notes[index];
			notes[index] *= DECAY_NOTES;
			if (result > 1) {
				result = 1;
			}
			return result;
		}
	}

	public void writeSinesNote(int index, double value) {
		writeNote(this.sinesNotes, index, value);
	}

	public double readSinesNote(int index) {
		return readNote(this.sinesNotes, index);
	}

	public void writeSinesNoteLow(int index, double value) {
		writeNote(this.sinesNotesLow, index, value);
	}

	public double readSinesNoteLow(int index) {
		return readNote(this.sinesNotesLow, index);
	}

	public void writeSinesNoteMid(int index, double value) {
		writeNote(this.sinesNotesMid, index, value);
	}

	public double readSinesNoteMid(int index) {
		return readNote(this.sinesNotesMid, index);
	}

	public void writeSinesNoteHigh(int index, double value) {
		writeNote(this.sinesNotesHigh, index, value);
	}

	public double readSinesNoteHigh(int index) {
		return readNote(this.sinesNotesHigh, index);
	}

}
