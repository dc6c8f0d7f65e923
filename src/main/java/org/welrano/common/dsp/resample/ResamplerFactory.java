package org.welrano.common.dsp.resample;

import org.welrano.common.math.Fraction;

/**
 * Create audio sources with a given static or sweepable resampling ratio.
 */
public class ResamplerFactory {

	/**
	 * Each quality level pairs a sinc table resolution (entries per zero crossing) with a filter
	 * half-width in zero crossings.
	 */
	private static final int SINC_UPSAMPLE_FACTOR_LOW = 64;
	private static final int SINC_NB_ZERO_CROSS_LOW = 4;
	private static final int SINC_UPSAMPLE_FACTOR_MED = 256;
	private static final int SINC_NB_ZERO_CROSS_MED = 13;
	private static final int SINC_UPSAMPLE_FACTOR_MED_HIGH = 512;
	private static final int SINC_NB_ZERO_CROSS_MED_HIGH = 20;
	private static final int SINC_UPSAMPLE_FACTOR_HIGH = 1024;
	private static final int SINC_NB_ZERO_CROSS_HIGH = 40;
	private static final int SINC_UPSAMPLE_FACTOR_ULTRA = 4096;
	private static final int SINC_NB_ZERO_CROSS_ULTRA = 80;

	public static final int MIN_QUALITY = 0;
	public static final int MEDIUM_QUALITY = 2;
	public static final int MAX_QUALITY = 5;

	public static IResampler getResampler(IAudioSource source, double sampleRate, double ratio, int quality,
			boolean oldMode) {
		// Uses a non-sweepable resampler with 8192-sample buffers.
		return getResampler(source, sampleRate, ratio, quality, false, 8192, oldMode);
	}

	public static IResampler getResampler(IAudioSource source, double sampleRate, double ratio, int quality,
			boolean sweepable, boolean oldMode) {
		return getResampler(source, sampleRate, ratio, quality, sweepable, 8192, oldMode);
	}

	/**
	 * Create a static or sweepable resampler, depending on the sweepable flag and the quality.
	 * When a sweepable resampler is created, the given ratio is the initial ratio.
	 * 
	 * @param source The input to be resampled.
	 * @param sampleRate The sample rate of the input.
	 * @param ratio The (initial) ratio.
	 * @param quality <code>0</code> for sample-and-hold, <code>1</code> for linear interpolation,
	 *            <code>2</code> to <code>6</code> for sinc interpolation with increasing filter
	 *            length.
	 * @param sweepable flag indicating if a sinc resampler should be static or sweepable.
	 * @param bufferSize is the size of the internal buffers used.
	 * @param oldMode selects the older filter sizing of the static sinc resampler.
	 * @return the resampler.
	 */
	public static IResampler getResampler(IAudioSource source, double sampleRate, double ratio, int quality,
			boolean sweepable, int bufferSize, boolean oldMode) {
		// An antialiasing value of 1.0 applies the full bandwidth narrowing when the ratio is not
		// one.
		return getResampler(source, sampleRate, ratio, quality, sweepable, bufferSize, 1.0f, oldMode);
	}

	public static IResampler getResampler(IAudioSource source, double sampleRate, double ratio, int quality,
			boolean sweepable, int bufferSize, float antialiasing, boolean oldMode) {

		switch (quality) {
			case 0:
				// Qualities 0 and 1 ignore the sweepable flag.
				return new SampleAndHoldResampler(source, ratio, bufferSize);
			case 1:
				return new SweepableLinearResampler(source, ratio, bufferSize);
			case 2:
				// With the flag set, the ratio can change later; otherwise FastSincResampler uses
				// a fixed step.
				if (sweepable) {
					return new SweepableSincResampler(source, ratio, SINC_UPSAMPLE_FACTOR_LOW, SINC_NB_ZERO_CROSS_LOW,
							antialiasing, bufferSize);
				} else
					return new FastSincResampler(source, sampleRate, ratio, SINC_UPSAMPLE_FACTOR_LOW, SINC_NB_ZERO_CROSS_LOW,
							antialiasing, bufferSize, oldMode);
			case 3:
				if (sweepable) {
					return new SweepableSincResampler(source, ratio, SINC_UPSAMPLE_FACTOR_MED, SINC_NB_ZERO_CROSS_MED,
							antialiasing, bufferSize);
				} else
					return new FastSincResampler(source, sampleRate, ratio, SINC_UPSAMPLE_FACTOR_MED, SINC_NB_ZERO_CROSS_MED,
							antialiasing, bufferSize, oldMode);
			case 4:
				if (sweepable) {
					return new SweepableSincResampler(source, ratio, SINC_UPSAMPLE_FACTOR_MED_HIGH, SINC_NB_ZERO_CROSS_MED_HIGH,
							antialiasing, bufferSize);
				} else
					return new FastSincResampler(source, sampleRate, ratio, SINC_UPSAMPLE_FACTOR_MED_HIGH,
							SINC_NB_ZERO_CROSS_MED_HIGH, antialiasing, bufferSize, oldMode);
			case 5:
				if (sweepable) {
					return new SweepableSincResampler(source, ratio, SINC_UPSAMPLE_FACTOR_HIGH, SINC_NB_ZERO_CROSS_HIGH,
							antialiasing, bufferSize);
				} else
					return new FastSincResampler(source, sampleRate, ratio, SINC_UPSAMPLE_FACTOR_HIGH, SINC_NB_ZERO_CROSS_HIGH,
							antialiasing, bufferSize, oldMode);
			case 6:
				if (sweepable) {
					return new SweepableSincResampler(source, ratio, SINC_UPSAMPLE_FACTOR_ULTRA, SINC_NB_ZERO_CROSS_ULTRA,
							antialiasing, bufferSize);
				} else
					return new FastSincResampler(source, sampleRate, ratio, SINC_UPSAMPLE_FACTOR_ULTRA, SINC_NB_ZERO_CROSS_ULTRA,
							antialiasing, bufferSize, oldMode);
			default:
				throw new IllegalArgumentException("quality must be between 0 and 5");
		}
	}

	public static IResampler getResampler(IAudioSource source, Fraction ratio, int quality, int bufferSize) {

		// Bounding both parts also bounds the inverse ratio's denominator, which
		// SincConvolvedAudioSource uses as table resolution and as the scale of its int index.
		if (ratio.getExtNum() >= 256 || ratio.getDenom() >= 256)
			throw new IllegalArgumentException("Numerator and denominator must be less than 256");

		// Quality 4 uses the HIGH and quality 5 the ULTRA crossing counts, and antialiasing is
		// fixed at 1.0.
		switch (quality) {
			case 0:
				return new SampleAndHoldResampler(source, ratio.doubleValue(), bufferSize);
			case 1:
				return new LinearResampler(source, ratio, bufferSize);
			case 2:
				return new PolyphaseResampler(source, ratio, SINC_NB_ZERO_CROSS_LOW, 1.0f, bufferSize);
			case 3:
				return new PolyphaseResampler(source, ratio, SINC_NB_ZERO_CROSS_MED, 1.0f, bufferSize);
			case 4:
				return new PolyphaseResampler(source, ratio, SINC_NB_ZERO_CROSS_HIGH, 1.0f, bufferSize);
			case 5:
				return new PolyphaseResampler(source, ratio, SINC_NB_ZERO_CROSS_ULTRA, 1.0f, bufferSize);
			default:
				throw new IllegalArgumentException("quality must be between 0 and 5");
		}
	}
}
