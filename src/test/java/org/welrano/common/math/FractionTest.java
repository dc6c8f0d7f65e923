/*
 * Checks Fraction on negative and unreduced input: the inverse of -2/3 equals -3/2 and sorts below
 * -1, 1/4 times 2 equals 1/2 with the same hash code, and -1/2 matches equals(-1, 2).
 */
package org.welrano.common.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Fractions stay in one form (base plus a reduced, non-negative part), whatever made them. */
class FractionTest {

    @Test
    void inverseOfANegativeFraction() {
        Fraction inverse = new Fraction(-2, 3).inverse();
        assertEquals(new Fraction(-3, 2), inverse);
        // -3/2 is -1.5, so it must compare below -1.
        assertTrue(inverse.compareTo(new Fraction(-1)) < 0);
    }

    @Test
    void productWithAnIntegerIsReduced() {
        Fraction product = new Fraction(1, 4).mul(2);
        assertEquals(new Fraction(1, 2), product);
        assertEquals(new Fraction(1, 2).hashCode(), product.hashCode());
    }

    @Test
    void negativeFractionEqualsItsNumeratorAndDenominator() {
        assertTrue(new Fraction(-1, 2).equals(-1, 2));
    }
}
