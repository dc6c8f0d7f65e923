package ch.tachyon.sonics.snd2img.dsp;

/**
 * Forms a circular buffer that allows to save and retrieve past values.
 */
public class Buffer {
	private int size;
	private float[] values;

	private int index;

	/**
	 * Creates a new buffer of the given size (how many recent values).
	 * 
	 * @param size
	 *                 Number of values kept
	 */
	public Buffer(int size) {
		this.size = size;
		this.values = new float[size];
		this.index = 0;
	}

	/**
	 * Enters a new value in the buffer.
	 * 
	 * @param value
	 *                  Double value that will be converted to (float).
	 * @return The value overwritten from the buffer
	 */
	public double push(double value) {
		return push((float)value);
	}

	/**
	 * Enters a new value in the buffer.
	 * 
	 * @param value
	 *                  Value to store
	 * @return The value overwritten from the buffer
	 */
	public float push(float value) {
		// With size 0 nothing is stored and each value passes straight through, so the buffer acts
		// as a zero-length delay.
		if (size == 0)
			return value;

		// The slot at index always holds the value pushed size pushes ago (zero until the buffer
		// has filled), so push returns its input delayed by size.
		float old = values[index];

		values[index] = value;
		index++;

		if (index >= size) {
			index = 0;
		}

		return old;
	}

	/**
	 * Looks at the value that will be overwritten in the next push.
	 */
	public float peek() {
		return values[index];
	}

	/**
	 * Pushes an array of values in
	 * 
	 * @param values
	 *                   Current input values, which will be overwritten with
	 *                   previous ones
	 */
	public void pushArray(float[] values) {
		// Works in place: each element is replaced by the value pushed size pushes before it.
		for (int i = 0, lim = values.length; i < lim; i++) {
			values[i] = push(values[i]);
		}
	}

	public void pushArray(float[] input, float[] output) {
		for (int i = 0, lim = input.length; i < lim; i++) {
			output[i] = push(input[i]);
		}
	}

	public void pushArray(float[] input, float[] output, int offset, int length) {
		for (int i = offset; i < offset + length; i++) {
			output[i] = push(input[i]);
		}
	}

	public void pushArray(float[] input, int inputOffset, float[] output) {
		// The count comes from output.length, so input must hold at least inputOffset +
		// output.length values.
		for (int i = 0, len = output.length; i < len; i++) {
			output[i] = push(input[i + inputOffset]);
		}
	}

	public void pushArray(float[] input, float[] output, int inputOffset, int outputOffset, int length) {
		for (int i = 0; i < length; i++) {
			output[i + outputOffset] = push(input[i + inputOffset]);
		}
	}

	public void pushArrayAdd(float[] input, float[] output, int inputOffset, int outputOffset, int length) {
		for (int i = 0; i < length; i++) {
			// Adds the delayed values into output instead of overwriting it.
			output[i + outputOffset] += push(input[i + inputOffset]);
		}
	}

	/**
	 * Gets a value in the buffer given its relative time.
	 * 
	 * @param time
	 *                 How many values before
	 * 
	 * @return Value in the past if within range (1..size (inclusive))
	 */
	public float getPast(int time) {
		if (time <= 0)
			throw new IllegalArgumentException("Time must be positive");
		else if (time > size)
			throw new IllegalArgumentException("Time is greater than my size");

		// index is the oldest slot, so time 1 is the slot just before it. Adding size keeps the
		// operand non-negative: size 4, index 1, time 1 gives slot 0 and time 4 gives slot 1.
		int index = (this.index + size - time) % size;

		return values[index];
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

		int i = 0;
		// Copying starts at the oldest of the min most recent values and right-aligns them, so the
		// newest lands in the last slot. With old size 4, index 1 and new size 6, old[1..3] then
		// old[0] fill slots 2..5.
		for (int j = index + old.length - min; i < min; i++) {
			this.values[i + offset] = old[j % old.length];
			j++;
		}

		// Slot 0 now holds the oldest value (or a zero after growing), which is the next one a
		// push must overwrite.
		this.index = 0;
	}
}
