/*
 * Moving minimum built on MaxBuffer by storing negated values: the largest negated value is minus
 * the smallest original. The inherited push(double) reaches the overridden push(float), so its
 * value is negated too.
 */
package org.welrano.common.dsp;

public class MinBuffer extends MaxBuffer implements IMovingFilter
{
    public MinBuffer(int size, float initValues)
    {
    	super(size, -initValues);
    }
    
    @Override
    public void push(float value)
    {
    	super.push(-value);
    }

    public float getMin()
    {
        return -super.getMax();
    }

    @Override
    public float getFiltered()
    {
        return getMin();
    }
    
    @Override
    public void raiseBy(float amount)
    {
    	super.raiseBy(-amount);
    }

    @Override
    public void resetTo(float value)
    {
        super.resetTo(-value);
    }
}
