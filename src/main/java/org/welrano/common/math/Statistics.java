/*
 * Keeps running totals of the values added: sum, sum of squares, count, and the smallest and
 * largest value seen. Mean and variance are derived from these totals when asked. remove subtracts
 * a value from the totals, so a sliding window can be maintained.
 */
package org.welrano.common.math;

public class Statistics {
    private double sum;
    private double sumSquare;
    private int count;
    private double min = Double.POSITIVE_INFINITY;
    private double max = Double.NEGATIVE_INFINITY;

    public void add(double value) {
        sum += value;
        sumSquare += value * value;
        count++;
        if (value < min) {
            min = value;
        }
        if (value > max) {
            max = value;
        }
    }

    // min and max are not updated on removal
    public void remove(double value) {
        sum -= value;
        sumSquare -= value * value;
        count--;
    }

    public double getSum() {
        return sum;
    }

    public double getSumSquare() {
        return sumSquare;
    }

    public int getCount() {
        return count;
    }

    public double getMean() {
        // With no values the count is zero, so this gives NaN (0/0).
        return sum / count;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getVariance() {
        double mean = getMean();
        // Population variance, computed as sumSquare / count minus the squared mean. For the
        // values 1 and 3: (10 - 2 * 4) / 2 = 1.
        return (sumSquare - count * mean * mean) / count;
    }

    public double getStdDeviation() {
        return Math.sqrt(getVariance());
    }

    public void reset() {
        count = 0;
        sum = 0;
        sumSquare = 0;
        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;
    }
}
