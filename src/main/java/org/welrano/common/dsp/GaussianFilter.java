/*
 * Smooths by chaining numSections moving averages of equal size, each fed the output of the stage
 * before it. Repeated box averaging gives a bell-shaped response. getFiltered returns the last
 * stage, and size changes and resets apply to every stage.
 */
package org.welrano.common.dsp;

public class GaussianFilter implements IMovingFilter
{
	private final int numSections;
	private final AverageBuffer[] avgBuffers;

	public GaussianFilter(int size, int numSections)
	{
		this.numSections = numSections;
		avgBuffers = new AverageBuffer[numSections];
		for (int i = 0; i < numSections; i++)
		{
			avgBuffers[i] = new AverageBuffer(size);
		}
	}

	@Override
	public void push(float value)
	{
		for (AverageBuffer ab : avgBuffers)
		{
			ab.push(value);
			value = ab.getFiltered();
		}
	}

	@Override
	public float getFiltered()
	{
		return avgBuffers[numSections - 1].getFiltered();
	}

	@Override
	public void decSize()
	{
		for (AverageBuffer ab : avgBuffers)
			ab.decSize();
	}

	@Override
	public int getSize()
	{
		return avgBuffers[0].getSize();
	}

	@Override
	public float getLatency()
	{
		// Stage delays add up; for example, size 5 with 3 sections gives 2 * 3 = 6 pushes.
		float result = 0;
		for (AverageBuffer section : avgBuffers)
			result += section.getLatency();
		return result;
	}

	@Override
	public void resetTo(float value)
	{
		for (AverageBuffer ab : avgBuffers)
			ab.resetTo(value);
	}
}
