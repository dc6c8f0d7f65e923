package ch.tachyon.sonics.snd2img.dsp;

import java.util.Arrays;

/**
 * Forms a circular buffer that allows to save and retrieve past values.
 */
public class MaxBuffer {
	private int size;
	private float[] values;

	private int index;
	/**
	 * Holds the largest value currently stored. Unlike Buffer, push returns this instead of the
	 * evicted value.
	 */
	private float max;

	/**
	 * Creates a new buffer of the given size (how many recent max values).
	 * 
	 * @param size
	 *                       Number of values kept
	 * @param initValues
	 *                       Value the buffer is filled with initially
	 */
	public MaxBuffer(int size, float initValues) {
		this.size = size;
		this.values = new float[size];
		this.index = 0;

		// Filling with initValues makes max valid before the window has filled.
		Arrays.fill(values, initValues);
		this.max = initValues;
	}

	/**
	 * Pushes a new value examined for max.
	 * 
	 * @param value
	 *                  Value to be examined
	 * 
	 * @return The max value in this period.
	 */
	public float push(float value) {
		float old = values[index];

		values[index] = value;
		index++;

		if (index >= size) {
			index = 0;
		}

		if (value > max) {
			max = value;
		} else if (old == max && values[index] != max) {
			// The value being replaced was the max
			// We re-compute max
			max = recalc();
		}

		return max;
	}

	/**
	 * Pushes a new value examined for max.
	 * 
	 * @param value
	 *                  Value to be examined
	 * 
	 * @return The max value in this period.
	 */
	public double push(double value) {
		return push((float)value);
	}

	/**
	 * Computes the max value for the window.
	 * 
	 * @return The largest value in the buffer
	 */
	private float recalc() {
		// Starting at negative infinity lets any value win, including negative ones.
		float result = Float.NEGATIVE_INFINITY;

		for (int i = 0; i < values.length; i++) {
			if (values[i] > result) {
				result = values[i];
			}
		}

		return result;
	}

	/**
	 * Returns the max of the current buffer (calculated upon push)
	 * 
	 * @return The current max
	 */
	public float getMax() {
		return max;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		if (size == this.size)
			return;

		// Shift back relative order of values from the current
		// position up to the end
		float[] old = values;
		this.size = size;
		this.values = new float[size];

		// We only copy the minimum between the new and old size: the most recent values.
		int min = size < old.length ? size : old.length;
		int offset = size - min;

		for (int i = 0, j = index + old.length - min; i < min; i++) {
			this.values[i + offset] = old[j % old.length];
			j++;
		}

		// Values were dropped, so the max may have changed
		if (size < old.length) {
			max = recalc();
		}

		this.index = 0;
	}
}
