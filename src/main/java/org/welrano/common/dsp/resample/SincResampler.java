/*
 * Sets up a fixed-ratio sinc resampler: it widens the kernel and scales its gain from the ratio
 * and the anti-aliasing amount, then hands all sample work to SincLiConvolvedAudioSource.
 */
package org.welrano.common.dsp.resample;

import org.welrano.common.math.Fraction;

public class SincResampler implements IResampler {

	private final SincLiConvolvedAudioSource source;
	private final int latency;

	public SincResampler(IAudioSource source, Fraction ratio, double nbSamplesPerZeroCross, int nbZeroCross, float antiAliasing, int bufferSize) {

		if (nbZeroCross < 1)
			throw new IllegalArgumentException();

		// Keeps ratio·nbZeroCross at 3 or more; for example, ratio 0.5 with 2 zero crossings is
		// raised to 6.
		while (ratio.doubleValue() * nbZeroCross < 3)
			nbZeroCross++;

		float amplitudeCorrection = Math.min(ratio.floatValue(), 1);
		if (ratio.equals(1L) == false && antiAliasing != 0) {
			amplitudeCorrection *= (1.0 - antiAliasing + antiAliasing * PolyphaseResampler.getBandWidth(nbZeroCross));
		}

		// Stretching the sinc by the inverse of the gain lowers its cutoff; ratio 0.5 without
		// anti-aliasing gives gain 0.5 and stretch 2.
		float sincStretch = 1 / amplitudeCorrection;

		Fraction srcStep = Fraction.inverse(ratio).seal();
		this.source = new SincLiConvolvedAudioSource(source, nbSamplesPerZeroCross, nbZeroCross, sincStretch, bufferSize, srcStep, amplitudeCorrection);
		this.latency = nbZeroCross;
	}

	@Override
	public void reset() {
		source.reset();
	}

	@Override
	public int resample(float[] output) {
		return source.getSamples(output, 0, output.length);
	}

	@Override
	public double getLatency() {
		return latency;
	}

}
