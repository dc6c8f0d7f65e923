/*
 * Holds a complex value in two public float fields that callers read and write directly; the
 * arithmetic methods change this object instead of returning new ones.
 */
package org.welrano.common.math;

/**
 * Mutable complex number with float precision.
 */
public class Cmplx {

    public float re;
    public float im;

    public Cmplx() {
    }

    public Cmplx(float re, float im) {
        this.re = re;
        this.im = im;
    }

    /**
     * Each entry gets its own zero-valued instance, so entries can be set independently, unlike
     * new Cmplx[size], whose entries are null.
     */
    public static Cmplx[] newArray(int size) {
        Cmplx[] result = new Cmplx[size];
        for (int i = 0; i < size; i++) {
            result[i] = new Cmplx();
        }
        return result;
    }

    public void set(Cmplx other) {
        re = other.re;
        im = other.im;
    }

    public void set(float re, float im) {
        this.re = re;
        this.im = im;
    }

    public void add(Cmplx other) {
        re += other.re;
        im += other.im;
    }

    public void sub(Cmplx other) {
        re -= other.re;
        im -= other.im;
    }

    public void mul(float factor) {
        re *= factor;
        im *= factor;
    }

    public void clear() {
        re = 0f;
        im = 0f;
    }

    public boolean isZero() {
        return re == 0f && im == 0f;
    }

    public float mag() {
        return (float) Math.sqrt(powerMag());
    }

    /**
     * @return the magnitude, approximated within 4% (alpha max plus beta min)
     */
    public float magApprox() {
        float absRe = Math.abs(re);
        float absIm = Math.abs(im);
        // Takes the larger absolute part times about 0.96 plus the smaller one times about 0.40;
        // for 3+4i this gives 0.960434·4 + 0.397825·3 ≈ 5.035 against the exact 5.
        if (absRe > absIm) {
            return 0.960434f * absRe + 0.397825f * absIm;
        }
        return 0.960434f * absIm + 0.397825f * absRe;
    }

    /**
     * @return the squared magnitude
     */
    public float powerMag() {
        return re * re + im * im;
    }

}
