package org.welrano.common.math;

import java.io.Serializable;
import java.util.Random;

/**
 * Fixed rational arithmetic. <tt>ZERO.seal()</tt> and <tt>ONE.seal()</tt>
 * can be used as sealed Fractions.
 */
public class Fraction extends Number implements Cloneable,
		Comparable<Fraction>, Serializable {
	private static final long serialVersionUID = 7176748729824878744L;

	/**
	 * These are FractionConst, so mutating them throws. Copy them with new Fraction(ZERO) to get a
	 * mutable value.
	 */
	public static final Fraction ZERO = new FractionConst(0, 1);
	public static final Fraction ONE = new FractionConst(1, 1);

	/**
	 * Integral part of the number
	 */
	private long base;
	/**
	 * Numerator for the fractional part
	 */
	private long num;
	/**
	 * Denominator for the fractional part
	 */
	private long denom;

	/**
	 * Creates a new instance fraction num/denom
	 * 
	 * @param num
	 * @param denom
	 */
	public Fraction(long num, long denom) {
		// Java division truncates toward zero, and reduce moves a negative remainder. For -7/2:
		// base -3, num -1 becomes base -4, num 1, i.e. -4 + 1/2. Denominator 0 throws
		// ArithmeticException.
		this.base = num / denom;
		this.num = num % denom;
		this.denom = denom;
		this.reduce();
	}

	/**
	 * Creates a new instance
	 * 
	 * @param base
	 *            - Integral part of the Fraction
	 * @param num
	 *            - Numerator of Fractional part
	 * @param denom
	 *            - Denominator for Fractional part
	 */
	public Fraction(long base, long num, long denom) {
		this.base = base;
		this.num = num;
		this.denom = denom;
		this.reduce();
	}

	/**
	 * Creates a new instance of 1
	 */
	public Fraction() {
		// Value 1, not 0.
		this(1, 1);
	}

	/**
	 * Creates a new instance of value
	 * 
	 * @param value
	 *            - Initial value
	 */
	public Fraction(long value) {
		// Already in normal form, so reduce is skipped.
		this.base = value;
		this.num = 0;
		this.denom = 1;
	}

	/**
	 * Creates a new instance, copy of the given value
	 * 
	 * @param value
	 *            - Initial value
	 */
	public Fraction(Fraction value) {
		this.base = value.base;
		this.num = value.num;
		this.denom = value.denom;
	}

	/**
	 * Sets value to num/denom
	 * 
	 * @param num
	 * @param denom
	 */
	public void set(long num, long denom) {
		this.base = num / denom;
		this.num = num % denom;
		this.denom = denom;
		this.reduce();
	}

	/**
	 * Sets value of the instance
	 * 
	 * @param base
	 *            - Integral part of the Fraction
	 * @param num
	 *            - Numerator of Fractional part
	 * @param denom
	 *            - Denominator for Fractional part
	 */
	public void set(long base, long num, long denom) {
		this.base = base;
		this.num = num;
		this.denom = denom;
		this.reduce();
	}

	/**
	 * Sets value to value
	 * 
	 * @param value
	 */
	public void set(long value) {
		this.base = value;
		this.num = 0L;
		this.denom = 1L;
	}

	/**
	 * Sets value to value
	 * 
	 * @param value
	 */
	public void set(Fraction value) {
		this.base = value.base;
		this.num = value.num;
		this.denom = value.denom;
	}

	/**
	 * 
	 * @return Integral part of the Fraction
	 */
	public long getBase() {
		return base;
	}

	/**
	 * 
	 * @return Numerator of the fractional part
	 */
	public long getNum() {
		return num;
	}

	/**
	 * 
	 * @return Denominator of the fractional part
	 */
	public long getDenom() {
		return denom;
	}

	public long getExtNum() {
		return base * denom + num;
	}

	public float getNumByDenom() {
		return (float) num / (float) denom;
	}

	/**
	 * Returns 1 when either argument is 0, so callers leave the fraction unchanged. Within reduce
	 * both arguments are positive.
	 */
	public static long gcd(long a, long b) {
		if ((a == 0) || (b == 0)) {
			return 1;
		}
		while (b != 0) {
			long t = b;
			b = a % b;
			a = t;
		}
		return a;
	}

	/*
	 * Reduces fraction
	 */
	private void reduce() {
		// Normal form afterwards: 0 <= num < denom, denom >= 1, num/denom in lowest terms, so base
		// is the floor. Equality, comparison and rounding all rely on this.
		if (num == 0) {
			denom = 1;
			return;
		}
		if (num == denom) {
			base = base + 1;
			num = 0;
			denom = 1;
			return;
		}
		if (denom == 1) {
			base = base + num;
			num = 0;
			return;
		}
		// The sign moves to the numerator so the borrow below sees denom > 0.
		if (denom < 0) {
			num = -num;
			denom = -denom;
		}
		if (num < 0) {
			// Borrows from base: -1/3 becomes base-1 + 2/3. If -num is a multiple of denom, num
			// becomes denom, and basify carries it back.
			base = base - (-num / denom + 1);
			num = -(-num % denom) + denom;
		}
		long gdc = gcd(num, denom);
		if (gdc != 1) {
			num = num / gdc;
			denom = denom / gdc;
		}
		basify();
	}

	/*
	 * Moves the whole part of num/denom into base
	 */
	private void basify() {
		// Carries an improper remainder, e.g. 2/3 + 2/3 = 4/3 becomes base+1, num 1/3.
		if (num >= denom) {
			base += num / denom;
			num = num % denom;
		}
	}

	/*
	 * This does NOT reduce members
	 */
	private void normalize() {
		if (num < 0) {
			base = base - (-num / denom + 1);
			num = -(-num % denom) + denom;
		}
		basify();
	}

	/**
	 * Attempts to bound fraction to given precision number of bits. Result may
	 * or may not be received precision.
	 * 
	 * @param numberOfBits
	 *            - The highest number of bits fraction can use
	 * @return false when the fraction already fits the given precision,
	 *         true when it was approximated
	 */
	public boolean boundTo(int numberOfBits) {
		// Approximates only when denom >= 2^numberOfBits. numberOfBits must be 1..63, as
		// fromDouble asserts.
		long ceil = 1L << numberOfBits;
		if (denom >= ceil) {
			fromDouble(this.doubleValue(), numberOfBits);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Check if Fraction computation can be safely performed with it
	 * 
	 * @return false if any of numerator, denumerator or integral part
	 *         exponentially close to integer overflow, true otherwise
	 */
	public boolean isSafe() {
		// SAFE_MAX = 357913941. Products of two such values stay far inside long range. num is
		// never negative in normal form, so only base needs abs.
		final long SAFE_MAX = Integer.MAX_VALUE / 6;
		if (num > SAFE_MAX) {
			return false;
		}
		if (denom > SAFE_MAX) {
			return false;
		}
		if (Math.abs(base) > SAFE_MAX) {
			return false;
		}
		return true;
	}

	/*
	 * Operators:
	 */

	/**
	 * Adds Fraction other to this instance
	 * 
	 * @param other
	 * @return this for further operations
	 */
	public Fraction add(Fraction other) {
		base = base + other.base;
		// Cross-multiplies: 1/2 + 1/3 gives num 5, denom 6. Large denominators can overflow long.
		num = num * other.denom + other.num * denom;
		denom = denom * other.denom;
		reduce();
		return this;
	}

	/**
	 * @param v1
	 * @param v2
	 * @return new instance of sum(v1, v2)
	 */
	public static Fraction sum(Fraction v1, Fraction v2) {
		return new Fraction(v1).add(v2);
	}

	/**
	 * Adds value to this instance
	 * 
	 * @param value
	 * @return this for further operations
	 */
	public Fraction add(long value) {
		// Only base changes, so normal form is kept without reduce.
		base = base + value;
		return this;
	}

	/**
	 * Subtracts Fraction other from this instance
	 * 
	 * @param other
	 * @return this for further operations
	 */
	public Fraction sub(Fraction other) {
		base = base - other.base;
		// num may go negative here; reduce borrows from base.
		num = num * other.denom - other.num * denom;
		denom = denom * other.denom;
		reduce();
		return this;
	}

	/**
	 * @param v1
	 * @param v2
	 * @return new instance of diff(v1, v2)
	 */
	public static Fraction diff(Fraction v1, Fraction v2) {
		return new Fraction(v1).sub(v2);
	}

	/**
	 * Subtracts value from this instance
	 * 
	 * @param value
	 * @return this for further operations
	 */
	public Fraction sub(long value) {
		base = base - value;
		return this;
	}

	/**
	 * Multiplies this instance by Fraction other
	 * 
	 * @param other
	 * @return this for further operations
	 */
	public Fraction mul(Fraction other) {
		if (other.num == 0) {
			mul(other.base);
			return this;
		}
		final long thisBase = base;
		final long thisNum = num;
		final long thisDenom = denom;
		// (a + p/q)(b + r/s) = ab + a·r/s + b·p/q + pr/qs. The whole parts of a·r/s and b·p/q go
		// to base and their remainders to num over q·s. This keeps intermediates smaller than
		// multiplying whole numerators.
		base = thisBase * other.base + (thisBase * other.num) / other.denom
				+ (other.base * thisNum) / thisDenom;
		num = num * other.num + thisBase * other.num % other.denom * thisDenom
				+ other.base * thisNum % thisDenom * other.denom;
		denom = thisDenom * other.denom;
		reduce();
		return this;
	}

	/**
	 * Faster variant of mul, with a higher risk of overflow
	 * 
	 * @param other
	 * @return this for further operations
	 */
	public Fraction mulFast(Fraction other) {
		// Multiplies the whole numerators, then reduce rebuilds base from 0.
		num = (num + base * denom) * (other.num + other.base * other.denom);
		denom *= other.denom;
		base = 0;
		reduce();
		return this;
	}

	/**
	 * @param v1
	 * @param v2
	 * @return new instance of prod(v1, v2)
	 */
	public static Fraction prod(Fraction v1, Fraction v2) {
		return new Fraction(v1).mul(v2);
	}

	/**
	 * Multiplies this instance by value
	 * 
	 * @param value
	 * @return this for further operations
	 */
	public Fraction mul(long value) {
		// num·value may exceed denom or turn negative; reduce restores normal form. value 0 gives
		// 0/1.
		base *= value;
		num *= value;
		reduce();
		return this;
	}

	/**
	 * Divides this instance by Fraction other
	 * 
	 * @param other
	 * @return this for further operations
	 */
	public Fraction div(Fraction other) {
		// Divides by other's whole numerator N over s. base = a·s/N, and the remainder (a·s mod
		// N)·q + p·s goes over q·N. A zero divisor throws ArithmeticException. A negative one
		// makes denom negative until reduce.
		long otherNum = other.num + other.base * other.denom;
		long otherDenom = other.denom;
		final long thisBase = base;
		final long thisNum = num;
		final long thisDenom = denom;
		base = thisBase * otherDenom / otherNum;
		num = thisBase * otherDenom % otherNum * thisDenom + thisNum
				* otherDenom;
		denom = thisDenom * otherNum;
		reduce();
		return this;
	}

	/**
	 * @param v1
	 * @param v2
	 * @return new instance of quo(v1, v2)
	 */
	public static Fraction quo(Fraction v1, Fraction v2) {
		return new Fraction(v1).div(v2);
	}

	/**
	 * Divides this instance by value
	 * 
	 * @param value
	 * @return this for further operations
	 */
	public Fraction div(long value) {
		// Carries the remainder of base before dividing it. For 7 / 2: num 1, base 3, denom 2,
		// i.e. 3 + 1/2.
		num = num + (base % value) * denom;
		base = base / value;
		denom = denom * value;
		reduce();
		return this;
	}

	/**
	 * Inverses instance value (divides 1 by it)
	 * 
	 * @return this for further operations
	 */
	public Fraction inverse() {
		// Folds base into num, then swaps num and denom by XOR. Zero becomes 1/0, and basify
		// throws ArithmeticException.
		num += base * denom;
		base = 0;
		num = num ^ denom;
		denom = num ^ denom;
		num = num ^ denom;
		reduce(); // also moves a negative sign to the numerator
		return this;
	}

	/**
	 * Inverses value (divides 1 by it)
	 * 
	 * @param v
	 * @return new instance
	 */
	public static Fraction inverse(Fraction v) {
		return new Fraction(v).inverse();
	}

	/**
	 * Checks if instance is equals to 1
	 * 
	 * @return true if equals, otherwise false
	 */
	public boolean isOne() {
		if (base == 1 && num == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if instance is equals to 0
	 * 
	 * @return true if equals, otherwise false
	 */
	public boolean isZero() {
		if (base == 0 && num == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if instance is Integer
	 * 
	 * @return true if is, otherwise false
	 */
	public boolean isInteger() {
		if (num == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if instance is negative
	 * 
	 * @return true if is, otherwise false
	 */
	public boolean isNegative() {
		// In normal form num >= 0, so the sign is that of base: -1/2 is stored as -1 + 1/2.
		if (base < 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if instance is negative or zero
	 * 
	 * @return true if is, otherwise false
	 */
	public boolean isNegativeOrZero() {
		if (isNegative() || isZero()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if instance is positive (base > 0 or base==0 and num>0)
	 * 
	 * @return true if is, otherwise false
	 */
	public boolean isPositive() {
		if (base > 0 || (base == 0 && num > 0)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if instance is positive or equals to zero (base > 0 or base==0 and
	 * num>=0)
	 * 
	 * @return true if is, otherwise false
	 */
	public boolean isPositiveOrZero() {
		if (base > 0 || (base == 0 && num >= 0)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public double doubleValue() {
		return ((double) base) + ((double) num) / ((double) denom);
	}

	@Override
	public float floatValue() {
		return (float) doubleValue();
	}

	public static Fraction fromFloat(float value) {
		Fraction v = new Fraction();
		v.fromDouble(value, 20);
		return v;
	}

	public static Fraction fromDouble(double value) {
		Fraction v = new Fraction();
		v.fromDouble(value, 32);
		return v;
	}

	public Fraction fromDouble(double value, int bitPrecision) {
		assert (bitPrecision > 0 && bitPrecision < 64) : "bitPrecision must be within 1..63";
		// Euclid-style search for sky, a common measure of |value| and 1, stopping below
		// 2^-bitPrecision. For 0.75: ground 1 - 0.75 = 0.25, then 0.75 - 3·0.25 = 0. So sky =
		// 0.25, giving 3/4. A value of 0 ends with num 0, which reduce turns into 0/1.
		double sky = value;
		if (sky < 0) {
			sky = -sky;
		}
		double epsilon = 1.0 / (1L << bitPrecision);
		double ground = 1f;
		while (ground >= epsilon) {
			if (sky > ground) {
				double swap = sky;
				sky = ground;
				ground = swap;
			}
			ground -= Math.floor(ground / sky) * sky;
		}
		// Rounds half away from zero before truncating to long.
		num = (long) (value / sky + (value < 0 ? -0.5 : 0.5));
		denom = (long) (1 / sky + 0.5);
		base = num / denom;
		num = num % denom;
		reduce();
		return this;
	}

	/*
	 * Rounds Fraction
	 */
	public long round() {
		// An exact half stays at base, so 2 + 1/2 gives 2 and -3 + 1/2 gives -3. 2 + 2/3 gives 3.
		long result = (num * 2 > denom) ? base + 1 : base;
		return result;
	}

	/**
	 * @return Returns largest long <= this
	 */
	public long floor() {
		// base is the floor for negatives too, since num >= 0.
		return base;
	}

	/**
	 * @return Returns lowest long >= this
	 */
	public long ceil() {
		return (num == 0) ? base : base + 1;
	}

	@Override
	public int intValue() {
		// Rounds instead of truncating. The int cast wraps for values beyond int range.
		return (int) round();
	}

	@Override
	public long longValue() {
		return round();
	}

	/**
	 * Returns immutable copy of this instance
	 * 
	 * @return immutable copy
	 */
	public Fraction seal() {
		return new FractionConst(this);
	}

	/*
	 * Comparing
	 */

	@Override
	public int compareTo(Fraction other) {
		// Fractional parts lie in [0, 1), so differing bases decide alone. Otherwise
		// cross-multiplied numerators are compared.
		if (base < other.base) {
			return -1;
		}
		if (base > other.base) {
			return 1;
		}
		long t1 = num * other.denom;
		long t2 = other.num * denom;
		if (t1 < t2) {
			return -1;
		}
		if (t1 > t2) {
			return 1;
		}
		return 0;
	}

	/**
	 * Compares fraction to integer
	 * 
	 * @param value
	 *            - integer value
	 * @return standard comparison return: -1 when less, 0 when equals and 1
	 *         when greater
	 */
	public int compareTo(long value) {
		if (base < value) {
			return -1;
		}
		if (base > value) {
			return 1;
		}
		// base is the floor, so any nonzero fraction makes this greater.
		if (num == 0) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Returns string human-readable representation of the instance of the form:
	 * {@code base+(num/denom)}
	 */
	@Override
	public String toString() {
		return base + "+(" + num + "/" + denom + ")";
	}

	/**
	 * Checks if instance is equal to rational number num/denom.
	 * 
	 * @param num
	 * @param denom
	 * @return true if equals, otherwise false
	 */
	public boolean equals(long num, long denom) {
		// floorDiv and floorMod match the borrow in reduce: -7/2 gives base -4, num 1.
		if (base != Math.floorDiv(num, denom)) {
			return false;
		}
		num = Math.floorMod(num, denom);
		if (num == 0) {
			return this.num == 0;
		}
		long c = gcd(num, denom);
		if (num / c != this.num) {
			return false;
		}
		if (denom / c != this.denom) {
			return false;
		}
		return true;
	}

	/**
	 * Checks if instance is equal to value
	 * 
	 * @param value
	 * @return true if equals, otherwise false
	 */
	public boolean equals(long value) {
		if (base == value && num == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if object o is Fraction and is equals to this instance
	 * 
	 * @param o
	 * @return true if equals, otherwise false
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Fraction) {
			Fraction v = (Fraction) o;
			// Fieldwise comparison is exact only because both sides are in reduced normal form. A
			// FractionConst equals a Fraction of the same value.
			if (base == v.base && num == v.num && denom == v.denom) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		final long h1 = base;
		final long h2 = num;
		final long h3 = denom;
		// XORs the high and low halves of each field, matching the fields used by equals.
		return (((int) (h1 >>> 32) ^ (int) h1 & 0xFFFFFFFF)
				^ ((int) (h2 >>> 32) ^ (int) h2 & 0xFFFFFFFF) ^ ((int) (h3 >>> 32) ^ (int) h3 & 0xFFFFFFFF));
	}

	@Override
	public Fraction clone() {
		try {
			// A shallow copy suffices since all fields are primitive. A FractionConst clone stays
			// a FractionConst.
			return (Fraction) super.clone();
		} catch (CloneNotSupportedException cannotHappen) {
			throw new InternalError();
		}
	}

	/*
	 * Randomized self test
	 */
	public static void main(String... args) {
		// Each run uses a fresh random seed, printed so a failure can be replayed.
		for (int i = 0; i < 1000; i++) {
			test();
		}
	}

	private static void test() throws InternalError {
		Random rnd = new Random();
		long val;
		val = rnd.nextLong();
		System.out.println("Seed: " + val);
		rnd.setSeed(val);
		Fraction frac = new Fraction();
		String[] opNames = { "+", "-", "*", "/" };
		for (int i = 0; i < 30; i++) {
			double chkFrac = frac.doubleValue(), chkVal;
			int op = rnd.nextInt(4);
			Fraction val2 = new Fraction(rnd.nextInt(20) - 9,
					rnd.nextInt(10) + 1);
			if (val2.isZero()) {
				// Replaces a zero operand so division never sees 0.
				val2 = new Fraction(rnd.nextInt(10) + 1, rnd.nextInt(10) + 1);
			}
			chkVal = val2.doubleValue();
			System.out.print(frac + " " + opNames[op] + " " + val2 + " = ");
			switch (op) {
			case 0:
				frac.add(val2);
				chkFrac += chkVal;
				break;
			case 1:
				frac.sub(val2);
				chkFrac -= chkVal;
				break;
			case 2:
				frac.mul(val2);
				chkFrac *= chkVal;
				break;
			case 3:
				frac.div(val2);
				chkFrac /= chkVal;
				break;
			}
			System.out.println(frac);
			// Checks the normal-form invariant after every operation.
			if ((frac.num < 0) || (frac.denom < 1) || (frac.num >= frac.denom)) {
				throw new InternalError("Inconsistent fraction: " + frac);
			}
			double chkRes = frac.doubleValue();
			// Compared as float. A zero result is accepted when the double check is within 1e-10
			// of zero.
			if ((float) chkRes != (float) chkFrac) {
				if (!frac.isZero() || Math.abs(chkFrac) > 1e-10) {
					throw new InternalError((float) chkRes + "!="
							+ (float) chkFrac + ": " + frac);
				}
			}
			// Restarts once values pass isSafe limits, so later steps don't overflow.
			if (!frac.isSafe()) {
				System.out.println("Fraction too complex. Reseting");
				frac = new Fraction();
			}
		}

	}

}
