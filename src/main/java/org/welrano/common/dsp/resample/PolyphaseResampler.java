package org.welrano.common.dsp.resample;

import org.welrano.common.math.Fraction;

/**
 * A resampler with a rational ratio that convolves its source with a sinc function.
 * 
 * The sinc function is used as the impulse response of a lowpass filter. A linear interpolated
 * table is used to approximate the sinc function.
 */
public class PolyphaseResampler implements IResampler {

	private final SincConvolvedAudioSource source;
	private final int latency;

	public PolyphaseResampler(IAudioSource source, Fraction ratio, int nbZeroCross, float antiAliasing, int bufferSize) {
		if (nbZeroCross < 1)
			throw new IllegalArgumentException();
		// widen the filter until ratio * nbZeroCross reaches 3
		while (ratio.doubleValue() * nbZeroCross < 3.0)
			nbZeroCross += 1;
		// when downsampling, lower the cutoff and the amplitude by the ratio
		float amplitudeCorrection = Math.min(ratio.floatValue(), 1.0f);
		// At exactly unity ratio no antialiasing narrowing is applied.
		if (!ratio.equals(1l) && antiAliasing != 0.0) {
			amplitudeCorrection *= 1.0 - antiAliasing + antiAliasing * getBandWidth(nbZeroCross);
		}
		float sincStretch = 1.0f / amplitudeCorrection;
		// The inverse ratio's denominator becomes the sinc table resolution there, so every tap
		// lands on an integer table position.
		this.source = new SincConvolvedAudioSource(source, Fraction.inverse(ratio), nbZeroCross, bufferSize, sincStretch,
				amplitudeCorrection);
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

	/**
	 * For example, 4 crossings give 1 - 1/3 ≈ 0.667, and 40 give 1 - 1/21 ≈ 0.952.
	 */
	static float getBandWidth(int nbZeroCross) {
		float rollOff = 1.0f / ((float) nbZeroCross / 2.0f + 1.0f);
		return 1.0f - rollOff;
	}

	@Override
	public double getLatency() {
		return latency;
	}
}
