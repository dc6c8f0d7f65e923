/*
 * Sweepable sinc resampler that hands all work to SweepableSincLiConvolvedAudioSource; unlike
 * SincResampler, it does not raise nbZeroCross for low ratios, and its reported latency stays at
 * nbZeroCross whatever ratio setRatio sets.
 */
package org.welrano.common.dsp.resample;

public class SweepableSincResampler implements ISweepableResampler {

	private final SweepableSincLiConvolvedAudioSource source;
	private final int latency;

	public SweepableSincResampler(IAudioSource source, double ratio, int nbSamplesPerZeroCross, int nbZeroCross, float antiAliasing, int bufferSize) {

		if (nbZeroCross < 1)
			throw new IllegalArgumentException();

		this.source = new SweepableSincLiConvolvedAudioSource(source, nbSamplesPerZeroCross, nbZeroCross, bufferSize, antiAliasing, ratio);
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
	public void setRatio(double ratio) {
		source.setRatio(ratio);
	}

	@Override
	public double getLatency() {
		return latency;
	}

}
