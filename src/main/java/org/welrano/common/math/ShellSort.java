/*
 * Reorders an index table so that the values it points to run from largest to smallest. The value
 * array itself is never changed. Only the first range entries of the index table are sorted. The
 * gaps are taken from a fixed increasing table, using only those not larger than range, in
 * descending order. Each pass ends with gap 1, which makes the last pass a plain insertion sort.
 */
package org.welrano.common.math;

/**
 * Shell sort of an index table by descending values.
 */
public class ShellSort {

    // Sedgewick's gap sequence
    private final static int[] STEPS =
            { 1, 5, 19, 41, 109, 209, 505, 929, 2161, 3905, 8929, 16001, 36289,
              64769, 146305, 260609, 587521, 1045505, 2354689, 4188161, 9427969, 16764929,
              37730305, 67084289, 150958081, 268386305, 603906049, 1073643521 };

    public static void sort(int[] idxTable, float[] valTable, int range) {
        assert idxTable.length == valTable.length;
        if (range <= 1) {
            return;
        }
        int maxI;
        // Counts the gaps that fit. For range 100, the gaps 1, 5, 19 and 41 qualify, so maxI is 4
        // and the passes use 41, 19, 5 and 1.
        for (maxI = 0; maxI < STEPS.length && STEPS[maxI] <= range; ++maxI);

        while (maxI > 0) {
            int step = STEPS[--maxI];
            for (int offset = 0; offset < step; offset++) {        // sub-array loop
                for (int i = offset + step; i < range; i += step) { // n loop
                    int k = i;
                    int data = idxTable[k];
                    int sftD = idxTable[k-step];
                    // Insertion with a stride of step. An index moves left only while its value is
                    // strictly greater than its neighbour's, so equal values are not swapped
                    // within a pass. The do loop stops at offset, the first slot of this strided
                    // sub-array.
                    if (valTable[data] > valTable[sftD]) {
                        do {
                            idxTable[k] = sftD; // data[i] = data[i-step]
                            k -= step;
                        } while (k > offset && valTable[data] > valTable[sftD = idxTable[k - step]]);
                        idxTable[k] = data;
                    }
                }
            }
        }
    }

    /**
     * Same algorithm as the float overload, for double values.
     */
    public static void sort(int[] idxTable, double[] valTable, int range) {
        assert idxTable.length == valTable.length;
        if (range <= 1) {
            return;
        }
        int maxI;
        for (maxI = 0; maxI < STEPS.length && STEPS[maxI] <= range; ++maxI);

        while (maxI > 0) {
            int step = STEPS[--maxI];
            for (int offset = 0; offset < step; offset++) {        // sub-array loop
                for (int i = offset + step; i < range; i += step) { // n loop
                    int k = i;
                    int data = idxTable[k];
                    int sftD = idxTable[k-step];
                    if (valTable[data] > valTable[sftD]) {
                        do {
                            idxTable[k] = sftD; // data[i] = data[i-step]
                            k -= step;
                        } while (k > offset && valTable[data] > valTable[sftD = idxTable[k - step]]);
                        idxTable[k] = data;
                    }
                }
            }
        }
    }
}
