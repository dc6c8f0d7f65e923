/*
 * Moving average over the last size pushed values, kept in a ring array with a running sum so each
 * push costs constant time. Slots start at zero, so until size values have been pushed the average
 * is pulled toward zero; with size 4 and a single push of 8, the average is 2.
 */
package org.welrano.common.dsp;

import java.util.Arrays;

public class AverageBuffer implements IMovingFilter
{
    private int size;
    private float[] values;
    private int index;
    private float sum = 0.0f;

    public AverageBuffer(int size)
    {
        this.size = size;
        this.values = new float[size];
        this.index = 0;
    }

    public void push(double value)
    {
        push(((float)value));
    }

    @Override
    public void push(float value)
    {
        // The oldest value, at index, leaves the sum as the new one enters; index then moves on to
        // the next oldest.
        sum = sum - values[index] + value;
        values[index] = value;
        index++;
        if (index >= size)
            index = 0;
    }

    public float getAverage()
    {
        return sum / size;
    }
    
    @Override
    public float getFiltered()
    {
        return getAverage();
    }
    
    @Override
    public int getSize()
    {
        return size;
    }
    
    /*
     * Gets the average latency of the buffer in nb of update cycles.
     */
    @Override
    public float getLatency()
    {
        // For example, size 5 gives a latency of 2 pushes.
        return (size - 1.0f) / 2.0f;
    }
    
    /**
     * Keeps the most recent values in order from oldest to newest, with index 0 as the next slot
     * to overwrite. With 4 old slots and index 1, the order is old[1], old[2], old[3], old[0].
     * Shrinking to 2 keeps old[3] and old[0]; growing to 6 puts two copies of the old average in
     * front.
     */
    public void setSize(int size)
    {
    	if (size == this.size)
    		return;
    	
    	float[] old = values;
    	float average = getAverage();
    			
    	this.size = size;
    	values = new float[size];
    	
    	int min = size < old.length ? size : old.length;
    	int offset = size - min;
    	for (int i = 0; i < min; i++)
    		values[i + offset] = old[(index + old.length - min + i) % old.length]; // the most recent values
    		
    	for (int i = 0; i < offset; i++)
    		values[i] = average;
    	
    	// The sum is rebuilt from scratch because values were dropped or padded.
    	sum = 0;
    	for (int i = 0; i < size; i++)
    		sum += values[i];
    	
    	index = 0;
    }
    
	@Override
	public void decSize()
	{
		setSize(size - 1);
	}
    
    @Override
    public void resetTo(float value)
    {
        Arrays.fill(values, value);
        sum = value * values.length;
        index = 0;
    }
    
    public void raiseBy(float amount)
    {
        // The sum grows by amount once per slot, so by size * amount in total.
        for (int i = 0; i < size; i++)
        {
            values[i] += amount;
            sum += amount;
        }
    }
}
