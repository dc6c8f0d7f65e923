/*
 * Moving average of complex values over the last size pushes, kept in a ring of Cmplx objects with
 * a running sum.
 */
package org.welrano.common.dsp;

import org.welrano.common.math.Cmplx;
import org.welrano.common.utils.Out;

public class CmplxAverageBuffer
{
    private int size;
    private Cmplx[] values;
    private int index;
    private Cmplx sum = new Cmplx();

    public CmplxAverageBuffer(int size)
    {
        this.size = size;
        this.values = Cmplx.newArray(size);
        this.index = 0;
    }

    public void push(Cmplx value)
    {
    	// The old value must leave the sum before set overwrites that same object in place.
    	sum.sub(values[index]);
        values[index].set(value);
        sum.add(value);
        index = (index + 1) % size;
    }
    
    public void getAverage(@Out Cmplx target)
    {
    	target.set(sum);
    	// The result goes into the caller's target: the sum scaled by 1/size.
    	target.mul(1f / size);
    }
}
