/*
 * Table of the right half of a Hann window, 1 at angle 0 and falling to 0 at nbZeroCross·π; reads
 * mirror negative angles and indices onto positive ones.
 */
package org.welrano.common.dsp.resample;

public class WindowLiBuffer extends LinearInterpolatedBuffer {

	private final float scaleFactor;

	public WindowLiBuffer(double nbSamplesPerZeroCross, int nbZeroCross) {
		// The extra ceil(nbSamplesPerZeroCross)/2 + 2 zero entries cover sinc offsets up to about
		// (nbZeroCross + ½)·π, since the sinc sources shift by up to π/2; for example, 8 samples
		// per crossing and 4 crossings give 38 entries, with entry 32 onward being 0.
		super(ceil(nbSamplesPerZeroCross) * nbZeroCross + ceil(nbSamplesPerZeroCross) / 2 + 2);
		scaleFactor = (float) nbSamplesPerZeroCross / (float) Math.PI;
		for (int i = 0; i < super.getSize(); i++) {
			double phase = i / (nbSamplesPerZeroCross * nbZeroCross * 2.0);
			float hann = hann(0.5 - phase);
			super.set(i, hann);
		}
	}

	private static int ceil(double value) {
		return (int) Math.ceil(value);
	}

	private float hann(double angle) {
		if (angle < 0.0 || angle > 1.0) {
			return 0.0f;
		}
		double x = 2 * Math.PI * angle;
		double val = 0.5 - 0.5 * Math.cos(x);
		return (float) val;
	}

	@Override
	public float get(float angle) {
		float index = angle * scaleFactor;
		if (index < 0) {
			return super.get(-index);
		}
		return super.get(index);
	}

	@Override
	public float get(int index) {
		if (index < 0) {
			return super.get(-index);
		}
		return super.get(index);
	}

	public float getPos(int index) {
		return super.get(index);
	}

}
