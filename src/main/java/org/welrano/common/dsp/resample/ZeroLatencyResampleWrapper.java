/*
 * Hides a resampler's latency by pulling and discarding its first latency output samples on the
 * first call after construction or reset, which is why it reports latency 0.
 */
package org.welrano.common.dsp.resample;

public class ZeroLatencyResampleWrapper implements ISweepableResampler {

	private final IResampler target;
	private int latency;
	private float[] buffer;
	private boolean isFirst;

	public ZeroLatencyResampleWrapper(IResampler target, double ratio) {
		this.target = target;
		// Converts the target's latency to output samples by the ratio, rounded: a latency of 4 at
		// ratio 2 gives 8.
		this.latency = (int) (target.getLatency() * ratio + 0.5);
		this.buffer = new float[latency];
		this.isFirst = true;
	}

	@Override
	public int resample(float[] output) {
		if (isFirst) {
			target.resample(buffer);
		}

		isFirst = false;
		return target.resample(output);
	}

	@Override
	public void reset() {
		target.reset();
		isFirst = true;
	}

	@Override
	public double getLatency() {
		return 0;
	}

	@Override
	public void setRatio(double ratio) {
		if (target instanceof ISweepableResampler) {
			((ISweepableResampler) target).setRatio(ratio);
			this.latency = (int) (target.getLatency() * ratio + 0.5);
			this.buffer = new float[latency];
			return;
		}
		throw new UnsupportedOperationException();
	}

}
