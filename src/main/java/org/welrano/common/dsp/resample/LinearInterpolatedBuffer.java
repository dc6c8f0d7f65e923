package org.welrano.common.dsp.resample;

/**
 * Table of values that can be read between its entries, by linear interpolation.
 */
public class LinearInterpolatedBuffer {

    private final float[] values;

    public LinearInterpolatedBuffer(int size) {
        values = new float[size];
    }

    public int getSize() {
        return values.length;
    }

    public void set(int index, float value) {
        values[index] = value;
    }

    public float get(int index) {
        return values[index];
    }

    /**
     * @return the value at a fractional index, interpolated between its two neighbouring entries
     */
    public float get(float index) {
        int index0 = (int) index;
        if (index0 + 1 >= values.length) {
            return values[values.length - 1];
        }
        float frac = index - index0;
        return values[index0] + frac * (values[index0 + 1] - values[index0]);
    }
}
