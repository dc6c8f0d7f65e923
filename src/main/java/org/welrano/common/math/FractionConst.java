/*
 * Read-only Fraction: the overridden mutators throw UnsupportedOperationException with one fixed
 * message, and reads fall through to Fraction unchanged. Fraction.ZERO, Fraction.ONE and
 * Fraction.seal create instances of it.
 */
package org.welrano.common.math;

class FractionConst extends Fraction {
	private static final long serialVersionUID = 3829404115934520982L;
	
	private static final String ERR_STR = "This fraction is immutable";
	
	/**
	 * Value 1, through Fraction's no-argument constructor.
	 */
	public FractionConst() {
		super();
	}
	
	/**
	 * Reduced by Fraction's constructor, so new FractionConst(2, 4) holds base 0, num 1, denom 2.
	 */
	public FractionConst(long num, long denom) {
		super(num, denom);
	}
	
	public FractionConst(long value) {
		super(value);
	}
	
	/**
	 * Copies base, num and denom from value, which is how seal makes its copy.
	 */
	public FractionConst(Fraction value) {
		super(value);
	}
	
	@Override
	public Fraction add(Fraction v) {
		throw new UnsupportedOperationException(ERR_STR);
	}
	
	@Override
	public Fraction add(long v) {
		throw new UnsupportedOperationException(ERR_STR);
	}
	
	@Override
	public boolean boundTo(int numberOfBits) {
		throw new UnsupportedOperationException(ERR_STR);
	}
	
	@Override
	public Fraction div(Fraction v) {
		throw new UnsupportedOperationException(ERR_STR);
	}
	
	@Override
	public Fraction div(long v) {
		throw new UnsupportedOperationException(ERR_STR);
	}
	
	@Override
	public Fraction fromDouble(double v, int bitPrecision) {
		throw new UnsupportedOperationException(ERR_STR);
	}
	
	@Override
	public Fraction inverse() {
		throw new UnsupportedOperationException(ERR_STR);
	}
	
	@Override
	public Fraction mul(Fraction v) {
		throw new UnsupportedOperationException(ERR_STR);
	}
	
	@Override
	public Fraction mul(long v) {
		throw new UnsupportedOperationException(ERR_STR);
	}
	
	@Override
	public void set(Fraction v) {
		throw new UnsupportedOperationException(ERR_STR);
	}
	
	@Override
	public void set(long num, long denom) {
		throw new UnsupportedOperationException(ERR_STR);
	}
	
	@Override
	public Fraction sub(Fraction v) {
		throw new UnsupportedOperationException(ERR_STR);
	}
	
	@Override
	public Fraction sub(long v) {
		throw new UnsupportedOperationException(ERR_STR);
	}
	
	/**
	 * Already read-only, so no copy is needed.
	 */
	@Override
	public Fraction seal() {
		return this;
	}
}
