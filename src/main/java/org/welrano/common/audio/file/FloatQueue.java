/*
 * Fixed-capacity FIFO of floats held in a circular array, with single and bulk push and pop.
 * readPos and writePos advance modulo capacity, and size tracks how many values lie between them.
 * Overflow and underflow throw IllegalStateException rather than overwriting data or blocking.
 */
package org.welrano.common.audio.file;

public class FloatQueue
{
	private final float[] data; // data-array (circular buffer)
	private final int capacity; // number of elements that can be held

	private int readPos; // read position in data-array
	private int writePos; // write position in data-array
	private int size; // number of elements stored

	public FloatQueue(int capacity)
	{
		this(0, capacity);
	}

	/**
	 * The first initSize slots count as already queued; they read back as zeros because a new
	 * array is zero-filled.
	 */
	public FloatQueue(int initSize, int capacity)
	{
		if (initSize > capacity)
			throw new IllegalArgumentException();

		this.capacity = capacity;
		this.data = new float[capacity];
		this.writePos = initSize;
		this.readPos = 0;
		this.size = initSize;
	}

	public int getSize()
	{
		return size;
	}

	public int getCapacity()
	{
		return capacity;
	}

	public void push(float value)
	{
		if (size >= capacity)
			throw new IllegalStateException("Buffer overflow");

		data[writePos] = value;
		// The modulo wraps the write position back to 0 after the last slot.
		writePos = (writePos + 1) % capacity;
		size++;
	}
	
	public void pushArray(float[] values)
	{
		pushArray(values, values.length);
	}
	
	public void pushArray(float[] values, int count)
	{
		pushArray(values, 0, count);
	}

	public void pushArray(float[] values, int offset, int count)
	{
		// The whole count is checked up front, so a rejected push leaves the queue unchanged.
		if (size + count > capacity)
			throw new IllegalStateException("Buffer overflow");

		size += count;
		// With capacity 8, writePos 6 and count 5, the first pass copies 2 values into slots 6..7
		// and wraps to 0. The second pass copies 3 values into slots 0..2, which leaves writePos
		// at 3.
		while (count > 0)
		{
			// copy as much as possible without wrapping the write pointer
			int amount = Math.min(count, capacity - writePos);
			System.arraycopy(values, offset, data, writePos, amount);
			writePos = (writePos + amount) % capacity;
			offset += amount;
			count -= amount;
		}
	}

	public float peek()
	{
		if (size == 0)
			throw new IllegalStateException("Buffer underflow");

		// Returns the oldest value without removing it.
		return data[readPos];
	}

	public float pop()
	{
		if (size == 0)
			throw new IllegalStateException("Buffer underflow");

		float result = data[readPos];
		size--;
		readPos = (readPos + 1) % capacity;
		return result;
	}
	
	public void popArray(float[] target)
	{
		popArray(target, 0, target.length);
	}

	public void popArray(float[] target, int offset, int count)
	{
		// As in pushArray, the count is checked before anything is copied, and the copy loop
		// splits at the end of the array the same way.
		if (size < count)
			throw new IllegalStateException("Buffer underflow");

		size -= count;
		while (count > 0)
		{
			// copy as much as possible without wrapping the read pointer
			int amount = Math.min(count, capacity - readPos);
			System.arraycopy(data, readPos, target, offset, amount);
			readPos = (readPos + amount) % capacity;
			offset += amount;
			count -= amount;
		}
	}
	
	@Override
	public String toString()
	{
		return "FloatQueue{" +
				"capacity=" + capacity +
				",size=" + size +
				"}";
	}
}
