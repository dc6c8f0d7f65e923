/*
 * Finds the median of a handful of floats. For two to seven values it uses branching
 * compare-and-swap steps rather than sorting. Each step moves the smallest value into the first
 * parameter and the largest into the last, then hands the inner values to the next smaller
 * routine: median7 calls median5, median6 calls median4, median5 calls median3, and median4 calls
 * median2. Longer arrays are copied into a scratch buffer that the instance keeps between calls,
 * then sorted there.
 */
package org.welrano.common.math;

import java.util.Arrays;

public class Median {

    /**
     * Scratch buffer reused by median for arrays longer than seven. It grows when needed and never
     * shrinks, so one instance should not be shared between threads.
     */
    private float[] temp;

    public float median2(float a, float b) {
        return (a + b) / 2f;
    }

    /**
     * Gets the median without swapping. It finds the largest of the three and returns the larger
     * of the other two. For example, with (5, 1, 3), 5 is largest and the answer is max(1, 3) = 3.
     */
    public float median3(float a, float b, float c) {
        if (a > b) {
            if (a > c)
                return b > c ? b : c; // a biggest
            else
                return a;
        } else {
            if (b > c)
                return a > c ? a : c; // b biggest
            else
                return b;
        }
    }

    /**
     * Moves the smallest and largest values to the outside and returns the mean of the two middle values.
     */
    public float median4(float a, float b, float c, float d) {
        if (a > d) { var t=a; a=d; d=t; }

        if (b > c) {
            if (b > d) { var t=b; b=d; d=t; }
            if (c < a) { var t=a; a=c; c=t; }
        } else {
            if (c > d) { var t=c; c=d; d=t; }
            if (b < a) { var t=a; a=b; b=t; }
        }

        return median2(b, c);
    }

    public float median5(float a, float b, float c, float d, float e) {
        // After this step and the b/c branch, a is the minimum and e the maximum of a, b, c and e.
        // d is then checked against both, so the ends hold the global extremes and b, c, d hold
        // the median.
        if (a > e) { var t=a; a=e; e=t; }

        if (b > c) {
            if (b > e) { var t=b; b=e; e=t; }
            if (c < a) { var t=a; a=c; c=t; }
        } else {
            if (c > e) { var t=c; c=e; e=t; }
            if (b < a) { var t=a; a=b; b=t; }
        }

        if (d > e) { var t=d; d=e; e=t; }
        else if (d < a) { var t=a; a=d; d=t; }

        return median3(b, c, d);
    }

    public float median6(float a, float b, float c, float d, float e, float f) {
        if (a > f) { var t=a; a=f; f=t; }

        if (b > c) {
            if (b > f) { var t=b; b=f; f=t; }
            if (c < a) { var t=a; a=c; c=t; }
        } else {
            if (c > f) { var t=c; c=f; f=t; }
            if (b < a) { var t=a; a=b; b=t; }
        }

        // Repeats the b/c pattern with d/e, so a and f end up as the extremes of all six. The
        // median is then the mean of the middle two among b, c, d and e.
        if (d > e) {
            if (d > f) { var t=d; d=f; f=t; }
            if (e < a) { var t=a; a=e; e=t; }
        } else {
            if (e > f) { var t=e; e=f; f=t; }
            if (d < a) { var t=a; a=d; d=t; }
        }

        return median4(b, c, d, e);
    }

    public float median7(float a, float b, float c, float d, float e, float f, float g) {
        if (a > g) { var t=a; a=g; g=t; }

        if (b > c) {
            if (b > g) { var t=b; b=g; g=t; }
            if (c < a) { var t=a; a=c; c=t; }
        } else {
            if (c > g) { var t=c; c=g; g=t; }
            if (b < a) { var t=a; a=b; b=t; }
        }

        if (d > e) {
            if (d > g) { var t=d; d=g; g=t; }
            if (e < a) { var t=a; a=e; e=t; }
        } else {
            if (e > g) { var t=e; e=g; g=t; }
            if (d < a) { var t=a; a=d; d=t; }
        }

        // f is compared only with the current extremes. Whichever is swapped out becomes f,
        // leaving b through f as the five inner values.
        if (f < a) { var t=a; a=f; f=t; }
        else if (f > g) { var t=f; f=g; g=t; }

        return median5(b, c, d, e, f);
    }

    public float median(float[] v) {
        if (v.length <= 7) {
            return switch (v.length) {
                case 0 -> Float.NaN;
                case 1 -> v[0];
                case 2 -> median2(v[0], v[1]);
                case 3 -> median3(v[0], v[1], v[2]);
                case 4 -> median4(v[0], v[1], v[2], v[3]);
                case 5 -> median5(v[0], v[1], v[2], v[3], v[4]);
                case 6 -> median6(v[0], v[1], v[2], v[3], v[4], v[5]);
                case 7 -> median7(v[0], v[1], v[2], v[3], v[4], v[5], v[6]);
                // Unreachable, because the enclosing if limits the length to at most seven.
                default -> throw new InternalError();
            };
        }

        if (temp == null || temp.length < v.length) {
            temp = new float[v.length];
        }
        // Only the first v.length slots are copied and sorted, because the buffer may be longer
        // than v from an earlier call. The caller's array is left unchanged.
        System.arraycopy(v, 0, temp, 0, v.length);
        Arrays.sort(temp, 0, v.length);

        if (v.length % 2 == 0) {
            // For even lengths the median is the mean of the two middle values. For length 8 these
            // are temp[3] and temp[4].
            return (temp[v.length / 2 - 1] + temp[v.length / 2]) / 2f;
        }
        return temp[v.length / 2];
    }
}
