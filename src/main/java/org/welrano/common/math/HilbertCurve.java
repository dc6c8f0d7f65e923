package org.welrano.common.math;

/**
 * Converts between a position s along an order-n curve and a cell (x, y) on a 2^n by 2^n grid.
 * Inputs and results pass through the public fields, and every method overwrites some of them.
 */
public class HilbertCurve {
    private final int n;

    public int x, y, s;

    public HilbertCurve(int n) {
        this.n = n;
    }

    // read (x, y) from s at order n, O(n)
    public void xyFromS1() {
        x = 0;
        y = 0;
        int state = 0;
        // state transition and output tables packed into the constants
        for (int i = 2 * n - 2; i >= 0; i -= 2) {
            int row = 4 * state | s >>> i & 3;
            x = x << 1 | 0x936C >>> row & 1;
            y = y << 1 | 0x39C6 >>> row & 1;
            state = 0x3E6B94C1 >>> 2 * row & 3;
        }
    }

    /**
     * Reads the digits of s from least significant up, building x and y in the top bits. The old x
     * and y need no clearing: n single shifts plus the final shift by 32 - n move them out
     * entirely.
     */
    public void xyFromS2() {
        for (int i = 0; i < 2 * n; i += 2) {
            int a = s >>> i + 1 & 1;
            int b = s >>> i & 1;
            if ((a ^ b) == 0) {
                int t = x;
                x = y ^ -a;
                y = t ^ -a;
            }
            x = x >>> 1 | a << 31;
            y = y >>> 1 | (a ^ b) << 31;
        }
        x >>>= (32 - n);
        y >>>= (32 - n);
    }

    public void xyFromS3() {
        int maskOne = 0x55555555;

        // Fills every pair above the 2n used bits with 01. The long arithmetic lets n = 16 work:
        // here the padding becomes 0, and at the final masking step the mask becomes all ones.
        int s = this.s | (int) (0x55555555L << (2 * n));       // pretend extra left
        int sr = (s >>> 1) & maskOne;
        int cs = ((s & maskOne) + sr) ^ maskOne;
        // prefix xor to get the swap/complement state of every level
        cs ^= cs >>> 2;
        cs ^= cs >>> 4;
        cs ^= cs >>> 8;
        cs ^= cs >>> 16;
        int swap = cs & maskOne;
        int comp = (cs >>> 1) & maskOne;
        int t = (s & swap) ^ comp;
        s = s ^ sr ^ t ^ (t << 1);
        s &= (int) ((1L << (2 * n)) - 1);                       // remove extra left

        // unshuffle the interleaved bits into x (upper half) and y (lower half)
        t = (s ^ (s >>> 1)) & 0x22222222;                    s ^= t ^ (t << 1);
        t = (s ^ (s >>> 2)) & 0x0c0c0c0c;                    s ^= t ^ (t << 2);
        t = (s ^ (s >>> 4)) & 0x00f000f0;                    s ^= t ^ (t << 4);
        t = (s ^ (s >>> 8)) & 0x0000ff00;                    s ^= t ^ (t << 8);
        // x comes from the upper 16 bits, so this variant only holds for n up to 16.
        x = s >>> 16;
        y = s & 0xFFFF;
    }

    /**
     * Consumes x and y, which are swapped and complemented as it goes, so read them before
     * calling.
     */
    public void sFromXy() {
        s = 0;
        for (int i = n - 1; i >= 0; i--) {
            int xi = x >>> i & 1; // get bit i
            int yi = y >>> i & 1; // get bit i
            if (yi == 0) {
                int t = x; // swap x and y if y == 0
                x = y ^ -xi;
                y = t ^ -xi;
            }
            s = 4 * s + 2 * xi + (xi ^ yi); // append two bits
        }
    }

    public void inc() {
        int state = 0;
        // Used when no level sets a direction: x moves back by 2^n - 1, for example -3 for n = 2.
        int dx = -((1 << n) - 1);
        int dy = 0;
        for (int i = n - 1; i >= 0; i--) {
            int row = 4 * state | 2 * (x >>> i & 1) | y >>> i & 1;
            boolean doChange = (0xBDDB >>> row & 1) != 0; // test bit b, do change if bit set
            // The last level that changes the direction wins, so the deepest such level decides
            // the step.
            if (doChange) {
                dx = (0x16451659 >>> 2 * row & 3) - 1;
                dy = (0x51166516 >>> 2 * row & 3) - 1;
            }
            state = 0x8FE65831 >> 2 * row & 3;
        }
        x += dx;
        y += dy;
        s++;
    }
}
