/*
 * Resamples by a rational ratio using linear interpolation between neighbouring samples. index and
 * step count in units of 1/denom of a source sample, so positions stay exact. The single history
 * sample lets a pair straddle a refill.
 */
package org.welrano.common.dsp.resample;

import org.welrano.common.math.Fraction;

public class LinearResampler extends BufferedResampler implements IResampler {

	private final int step;
	private int index;

	private final int denom;
	private final float frac;

	public LinearResampler(IAudioSource source, Fraction ratio, int bufferSize) {
		super(source, bufferSize, 1);

		// fraction of the step
		Fraction srcStep = Fraction.inverse(ratio).seal();

		this.denom = (int) srcStep.getDenom();
		this.step = (int) (srcStep.getNum() + srcStep.getBase() * srcStep.getDenom());
		this.frac = 1.0f / denom;
		this.reset();
	}

	@Override
	public void reset() {
		super.reset();
		// The first step lands on bufferSize and fetches. The first pair is then the zero history
		// and the first input sample, hence a latency of one.
		this.index = bufferSize * denom - step;
	}

	@Override
	public int resample(float[] output) {
		int floor = 0;
		for (int i = 0; i < output.length; ++i) {
			index += step;
			floor = index / denom;
			floor -= super.prefetch(floor + 1);
			float v1 = super.getSample(floor);
			float v2 = super.getSample(floor + 1);
			// With ratio 2, denom is 2 and step is 1, so the weights alternate 0 and 0.5.
			float weight = (index % denom) * frac;
			output[i] = v1 + (v2 - v1) * weight;
		}
		if (floor <= eosIndex)
			return output.length;

		// end of source was reached, add zero padding
		floor = (index + step) / denom;
		return Math.max(output.length - (((floor - eosIndex) * denom + step / 2) / step), 0);
	}

	@Override
	protected void fetchNextBuffer() {
		super.fetchNextBuffer();
		index -= (bufferSize * denom);
	}

	@Override
	public double getLatency() {
		return 1.0;
	}
}
