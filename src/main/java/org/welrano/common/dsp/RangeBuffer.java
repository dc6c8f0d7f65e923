/*
 * Reports the midpoint between the minimum and maximum of the last size pushed values, using a
 * MinBuffer and a MaxBuffer fed the same values. For example, a window of 2, 9, 4 gives (2 + 9) /
 * 2 = 5.5. Both buffers keep the same size, so size and latency are read from the min side.
 */
package org.welrano.common.dsp;

public class RangeBuffer implements IMovingFilter
{
	private final MinBuffer minBuffer;
	private final MaxBuffer maxBuffer;

	public RangeBuffer(int size, float initValues)
	{
		minBuffer = new MinBuffer(size, initValues);
		maxBuffer = new MaxBuffer(size, initValues);
	}

	@Override
	public void push(float value)
	{
		minBuffer.push(value);
		maxBuffer.push(value);
	}

	@Override
	public float getFiltered()
	{
		return (minBuffer.getMin() + maxBuffer.getMax()) / 2.0f;
	}

	@Override
	public void decSize()
	{
		minBuffer.decSize();
		maxBuffer.decSize();
	}

	@Override
	public int getSize()
	{
		return minBuffer.getSize();
	}

	@Override
	public float getLatency()
	{
		return minBuffer.getLatency();
	}

	@Override
	public void resetTo(float value)
	{
		minBuffer.resetTo(value);
		maxBuffer.resetTo(value);
	}
}
