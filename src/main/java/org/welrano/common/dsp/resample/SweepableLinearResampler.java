/*
 * Resamples by linear interpolation between neighbouring input samples, with a ratio that may
 * change between calls; BufferedResampler holds the input, and index is shifted back whenever the
 * base refills.
 */
package org.welrano.common.dsp.resample;

public class SweepableLinearResampler extends BufferedResampler implements ISweepableResampler, ISubSampleDelay {
	private double step; // the increment of the index per output sample
	private double index; // the read position in the buffer

	public SweepableLinearResampler(IAudioSource source, double ratio, int bufferSize) {
		super(source, bufferSize, 1);
		step = 1 / ratio;
		reset();
	}

	@Override
	public void setRatio(double ratio) {
		step = 1 / ratio;
	}

	@Override
	public void setSubSampleDelay(double delay) {
		index -= delay * step;
	}

	@Override
	public void reset() {
		super.reset();
		// One step short, so the first increment reads from position bufferSize.
		index = bufferSize - step;
	}

	@Override
	public int resample(float[] output) {
		int floor = 0;
		for (int i = 0; i < output.length; i++) {
			index += step;
			floor = (int) index;
			// The interpolation also reads floor+1, so that position is passed in; the returned
			// shift re-bases floor.
			floor -= super.prefetch(floor + 1);
			float v1 = super.getSample(floor);
			float v2 = super.getSample(floor + 1);
			float weight = (float) (index % 1);
			output[i] = v1 + (v2 - v1) * weight;
		}
		if (floor <= eosIndex) {
			return output.length;
		} else {
			floor = (int) (index + step);
			// Outputs beyond eosIndex are counted as (floor - eosIndex)/step, rounded, and the
			// result never drops below 0.
			return Math.max((int) (output.length - (floor - eosIndex) / step + 0.5), 0);
		}
	}

	@Override
	protected void fetchNextBuffer() {
		super.fetchNextBuffer();
		index -= bufferSize;
	}

	@Override
	public double getLatency() {
		return 1;
	}
}
