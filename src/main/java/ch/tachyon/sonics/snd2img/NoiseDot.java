/*
 * A noise dot: a fixed center and radius, and an alpha that falls each time decay is called. A
 * clone copies all four fields.
 */
package ch.tachyon.sonics.snd2img;

public class NoiseDot implements Cloneable {

	public final int px;
	public final int py;
	public final int radius;
	public double alpha;

	public NoiseDot(final int px, final int py, final int radius, final double alpha) {
		this.px = px;
		this.py = py;
		this.radius = radius;
		this.alpha = alpha;
	}

	public boolean decay() {
		// decay returns true once alpha reaches zero or below. From 2, it falls through 1.5, 1.1
		// and 0.78, and drops below zero on the eighth call.
		this.alpha = this.alpha * 0.8 - 0.1;
		if (this.alpha <= 0) {
			return true;
		}
		return false;
	}

	@Override
	public NoiseDot clone() {
		try {
			return (NoiseDot) super.clone();
		} catch (CloneNotSupportedException ex) {
			// should not happen
			throw new RuntimeException(ex);
		}
	}
}
