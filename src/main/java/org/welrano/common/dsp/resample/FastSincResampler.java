/*
 * Sizes a windowed-sinc filter from the ratio and hands it to FastSincLiConvolvedAudioSource,
 * which produces the output. The reported latency is in source samples: the filter half-length
 * plus any sub-sample delay scaled by 1/ratio.
 */
package org.welrano.common.dsp.resample;

public class FastSincResampler implements IResampler, ISubSampleDelay {

	private final static Boolean OLD_MODE = null; // true, false or null to use method param.

	private final FastSincLiConvolvedAudioSource source;
	private final double ratio;
	private final int latency;
	private double subSampleDelay;

	public FastSincResampler(IAudioSource source, double sampleRate, double ratio, double nbSamplesPerZeroCross,
			int nbZeroCross, float antiAliasing, int bufferSize, boolean oldMode) {
		if (nbZeroCross < 1)
			throw new IllegalArgumentException();
		if (OLD_MODE != null)
			oldMode = OLD_MODE;
		// In old mode, ratio 0.5 with 4 zero crossings grows to 6, where 0.5*6 reaches 3.
		if (oldMode) {
			// widen the filter until ratio * nbZeroCross reaches 3
			while (ratio * nbZeroCross < 3.0)
				nbZeroCross += 1;
		} else if (ratio < 1.0) {
			// cut nbSamplesPerZeroCross and compensate with nbZeroCross to keep nbSamples
			nbZeroCross = (int) Math.ceil(nbZeroCross / ratio);
			// For example, ratio 0.5 with 4 crossings of 64 entries becomes 8 crossings of 32
			// entries, keeping 256 in total. The per-crossing count never drops below the square
			// root of the original.
			double minValue = Math.sqrt(nbSamplesPerZeroCross);
			nbSamplesPerZeroCross *= ratio;
			if (nbSamplesPerZeroCross < minValue) {
				nbSamplesPerZeroCross = minValue;
			}
		}
		// when downsampling, lower the cutoff and the amplitude by the ratio
		float amplitudeCorrection = (float) Math.min(ratio, 1.0);
		if (ratio != 1.0 && antiAliasing != 0) {
			// With 8 crossings the bandwidth is 1-1/5 = 0.8, so ratio 0.5 with full antiAliasing
			// gives 0.4 and a sinc stretch of 2.5.
			amplitudeCorrection *= (1.0 - antiAliasing + antiAliasing * PolyphaseResampler.getBandWidth(nbZeroCross));
		}
		final float sincStretch = 1.0f / amplitudeCorrection;
		final double srcStep = 1.0 / ratio;
		this.ratio = ratio;
		this.source = new FastSincLiConvolvedAudioSource(source, nbSamplesPerZeroCross, nbZeroCross, sincStretch,
				bufferSize, srcStep, amplitudeCorrection);
		this.latency = nbZeroCross;
	}

	@Override
	public void setSubSampleDelay(double delay) {
		subSampleDelay = delay;
		source.setSubSampleDelay(delay);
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
		return latency + subSampleDelay / ratio;
	}
}
