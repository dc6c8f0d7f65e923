/*
 * Tracks the maximum of the last size pushed values in a ring array. The cached max is updated on
 * each push. It is rescanned only when the value dropping out was the maximum and the next oldest
 * slot does not also hold it.
 */
package org.welrano.common.dsp;

import java.util.Arrays;

public class MaxBuffer implements IMovingFilter
{
    private int size;
    private float[] values;
    private int index;
    private float max;

    public MaxBuffer(int size, float initValues)
    {
        this.size = size;
        this.values = new float[size];
        this.index = 0;
        Arrays.fill(values, initValues);
        max = initValues;
    }

    @Override
    public void push(float value)
    {
        float old = values[index];
        values[index] = value;
        index++;
        if (index >= size)
            index = 0;

        // Take size 3, values [5, 2, 7], index 0 and max 7. Pushing 1 and then 3 drops 5 and 2, so
        // max stays 7. Pushing 0 drops the 7, and the next oldest value, 1, differs from it, so a
        // scan over [1, 3, 0] gives 3.
        if (value > max)
        {
            // new maximum
            max = value;
        }
        else if (old == max && values[index] != max)
        {
            // recalculate
            max = recalc();
        }
    }

    public void push(double value)
    {
        push(((float)value));
    }
    
    private float recalc()
    {
        // Starting at negative infinity lets any stored value win, including negative ones.
        float result = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < size; i++)
        {
            if (values[i] > result)
                result = values[i];
        }
        return result;
    }
    
    public void raiseBy(float amount)
    {
        for (int i = 0; i < size; i++)
        {
            values[i] += amount;
        }
        max += amount;
    }

    public float getMax()
    {
        return max;
    }
    
    @Override
    public float getFiltered()
    {
        return getMax();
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
        return (size - 1.0f) / 2.0f;
    }
    
    /**
     * Keeps the most recent values as AverageBuffer.setSize does, with index 0 as the next slot to
     * overwrite. Growing pads the front with the current max, which leaves max unchanged.
     * Shrinking can drop the maximum, so it is rescanned.
     */
    public void setSize(int size)
    {
    	if (size == this.size)
    		return;
    	
    	float[] old = values;
    	
    	this.size = size;
    	values = new float[size];
    	
    	int min = size < old.length ? size : old.length;
    	int offset = size - min;
    	for (int i = 0; i < min; i++)
    		values[i + offset] = old[(index + old.length - min + i) % old.length]; // the most recent values
    	for (int i = 0; i < offset; i++)
    		values[i] = max;
    	
    	if (size < old.length)
    		max = recalc();
    	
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
        max = value;
        index = 0;
    }
}
