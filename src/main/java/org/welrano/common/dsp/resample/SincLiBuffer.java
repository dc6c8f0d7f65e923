/*
 * Tabulates a stretched, Hann-windowed sinc for interpolated lookup by the sinc sources. Entry i
 * stands for i/nbSamplesPerZeroCross source samples. The get variants differ in mirroring negative
 * positions and in rescaling radians by scaleFactor.
 */
package org.welrano.common.dsp.resample;

public class SincLiBuffer extends LinearInterpolatedBuffer {
	private final float scaleFactor;

	public SincLiBuffer(double nbSamplesPerZeroCross, int nbZeroCross, float stretch) {
		// With 64 entries per crossing and 4 crossings the size is 256+32+2 = 290. That covers the
		// farthest tap at 4.5 samples when the centre is rounded by half a sample.
		super(ceil(nbSamplesPerZeroCross) * nbZeroCross + ceil(nbSamplesPerZeroCross) / 2 + 2);
		this.scaleFactor = (float) nbSamplesPerZeroCross / (float) Math.PI;
		fillData(nbSamplesPerZeroCross, nbZeroCross, stretch);
	}

	private static int ceil(double x) {
		return (int) Math.ceil(x);
	}

	private void fillData(double samplesPerZeroCross, int nbZeroCross, float stretch) {
		for (int i = 0; i < super.getSize(); i++) {
			double angle = i / samplesPerZeroCross;
			double phase = i / (samplesPerZeroCross * nbZeroCross * 2.0);
			// The window is 1 at entry 0 and falls to 0 at nbZeroCross crossings; entries beyond
			// that stay 0.
			float hann = hann(.5 - phase);
			float value = sinc(angle / stretch) * hann;
			super.set(i, value);
		}
	}

	private float hann(double t) {
		if (t < 0 || t > 1)
			return 0.0f;
		double x = 2 * Math.PI * t;
		double val = .5f - .5f * Math.cos(x);
		return (float) val;
	}

	SincLiBuffer(double nbSamplesPerZeroCross, int nbZeroCross) {
		super(ceil(nbSamplesPerZeroCross) * nbZeroCross + ceil(nbSamplesPerZeroCross) / 2 + 2); // sizeOfSincBuffer
		this.scaleFactor = (float) (nbSamplesPerZeroCross / Math.PI);
		for (int i = 0; i < super.getSize(); i++) {
			float angle = (float) i / (float) nbSamplesPerZeroCross;
			super.set(i, sinc(angle));
		}
	}

	private float sinc(double x) {
		if (x == 0)
			return 1.0f;
		return (float) (Math.sin(Math.PI * x) / (Math.PI * x));
	}

	@Override
	public float get(float angle) {
		// scaleFactor maps an angle of π to entry nbSamplesPerZeroCross, the first zero crossing
		// of the unstretched sinc.
		float index = angle * scaleFactor;
		if (index < 0.0f) // the sinc is symmetric
			return super.get(-index);
		else
			return super.get(index);
	}

	public float getPreScaled(float pos) {
		return super.get(pos);
	}

	@Override
	public float get(int angle) {
		if (angle < 0) // the sinc is symmetric
			return super.get(-angle);
		else
			return super.get(angle);
	}

	public float getPos(int angle) {
		return super.get(angle);
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	public static void main(String[] args) {
		SincLiBuffer sb = new SincLiBuffer(64, 4, 1.5f);
		for (int i = 0; i < sb.getSize(); i++) {
			float v = sb.get(i);
			// Plots values from -0.5 to 1 across columns 30 to 120, with the zero axis at column
			// 60.
			int k = (int) ((v + 1) * 60 + .5f);
			for (int j = 30; j <= 120; j++) {
				if (j == k)
					System.out.print("*");
				else if (j == 60)
					System.out.print("|");
				else
					System.out.print(" ");
			}
			System.out.println(i + ":" + v);
		}
	}
}
