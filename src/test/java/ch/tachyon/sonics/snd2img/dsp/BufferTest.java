/*
 * Shrinks a Buffer and a MaxBuffer with setSize and reads them back. Each test fills a four-slot
 * buffer, shrinks it to two and checks which values are left.
 */
package ch.tachyon.sonics.snd2img.dsp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A buffer that shrinks keeps its most recent values. */
class BufferTest {

    @Test
    void shrinkingBufferKeepsTheRecentValues() {
        Buffer buffer = new Buffer(4);
        for (int value = 1; value <= 6; value++) {
            buffer.push((float) value);
        }
        buffer.setSize(2);
        // getPast(1) is the newest value, 6, then 5; getting 3 and 4 would mean the wrong end was
        // kept.
        assertEquals(6f, buffer.getPast(1));
        assertEquals(5f, buffer.getPast(2));
    }

    @Test
    void shrinkingMaxBufferKeepsTheRecentMax() {
        MaxBuffer buffer = new MaxBuffer(4, 0f);
        for (float value : new float[] {9, 8, 1, 2}) {
            buffer.push(value);
        }
        buffer.setSize(2);
        // After shrinking, only 1 and 2 remain, so the max is 2, not the earlier 9.
        assertEquals(2f, buffer.getMax());
        // Pushing 3 leaves a window of 2 and 3, so 3 is both the value pushed and the window's
        // max.
        assertEquals(3f, buffer.push(3f));
    }
}
