/*
 * Checks that get with an int index returns the stored entry, and that get with a float index
 * interpolates linearly between neighbouring entries, at whole and at fractional positions up to
 * the last index.
 */
package org.welrano.common.dsp.resample;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LinearInterpolatedBufferTest {

    @Test
    void interpolatesBetweenNeighbouringEntries() {
        LinearInterpolatedBuffer buffer = new LinearInterpolatedBuffer(3);
        buffer.set(0, 1f);
        buffer.set(1, 3f);
        buffer.set(2, -1f);
        assertEquals(3f, buffer.get(1));
        assertEquals(3f, buffer.get(1f));
        // A quarter of the way from 1 to 3 gives 1 + 0.25 × 2 = 1.5.
        assertEquals(1.5f, buffer.get(0.25f));
        // Halfway from 3 to -1 gives 1.
        assertEquals(1f, buffer.get(1.5f));
        assertEquals(-1f, buffer.get(2f));
    }
}
