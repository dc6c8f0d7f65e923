/*
 * Resamples by repeating the source sample at the truncated fractional index, and keeps no
 * history. setRatio can change the step between calls.
 */
package org.welrano.common.dsp.resample;

public class SampleAndHoldResampler extends BufferedResampler implements ISweepableResampler {

	private double step;
	private double index;

	public SampleAndHoldResampler(IAudioSource source, double ratio, int bufferSize) {
		super(source, bufferSize, 0);
		this.step = 1.0 / ratio;
		this.reset();
	}

	@Override
	public void setRatio(double ratio) {
		this.step = 1.0 / ratio;
	}

	@Override
	public void reset() {
		super.reset();
		// The first step lands on bufferSize, which fetches the first block and reads its sample
		// 0.
		this.index = bufferSize - step;
	}

	@Override
	public int resample(float[] output) {
		int sourceIndex = 0;
		for (int i = 0; i < output.length; ++i) {
			index += step;
			sourceIndex = (int) index;
			sourceIndex -= super.prefetch(sourceIndex);
			output[i] = super.getSample(sourceIndex);
		}
		if (sourceIndex <= eosIndex)
			return output.length;

		// end of source was reached, add zero padding
		sourceIndex = (int) (index + step);
		int result = (int) (output.length - ((sourceIndex - eosIndex) / step) + .5);
		if (result < 0)
			result = 0;
		return result;
	}

	@Override
	protected void fetchNextBuffer() {
		super.fetchNextBuffer();
		// Keeps the field in step with the local index that prefetch shifts.
		index -= bufferSize;
	}

	@Override
	public double getLatency() {
		return 0.0;
	}
}
