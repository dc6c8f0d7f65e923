/*
 * Sinc resampler whose ratio can change between calls: each output is a (2·nbZeroCross+1)-tap sum
 * of input samples weighted by a stretched sinc times a Hann window. The read position is a double
 * in input samples, and getSamples advances it by step. prefetch and fetchNextBuffer slide the
 * input window, keeping historySize samples of overlap. setRatio changes step, stretch and gain
 * without moving the position.
 */
package org.welrano.common.dsp.resample;

import java.util.Arrays;

public class SweepableSincLiConvolvedAudioSource implements IAudioSource, IResetable {

	private final IAudioSource source;
	private final SincLiBuffer sincBuffer;
	private final WindowLiBuffer windowBuffer;

	private final int nbZeroCross;
	private final float antiAliasing;
	private float stretch;
	private double step;
	private float amplitudeCorrection;
	private final int bufferSize;
	private final int historySize;
	private final float[] buffer;
	private int eosIndex;
	private double index;

	private static final float fPI = (float) Math.PI;
	private static final float fPIhalf4check = 1.5717964F;

	public SweepableSincLiConvolvedAudioSource(
			IAudioSource source,
			double nbSamplesPerZeroCross,
			int nbZeroCross,
			int bufferSize,
			float antiAliasing,
			double ratio) {
		this.source = source;
		this.sincBuffer = new SincLiBuffer(nbSamplesPerZeroCross, nbZeroCross);
		this.windowBuffer = new WindowLiBuffer(nbSamplesPerZeroCross, nbZeroCross);
		this.nbZeroCross = nbZeroCross;
		this.antiAliasing = antiAliasing;
		this.bufferSize = bufferSize;
		this.historySize = nbZeroCross * 2 + 1;
		this.buffer = new float[bufferSize + historySize];

		// step is not yet set here, so 1/ratio is used; the result equals the start position that
		// reset computes.
		index = bufferSize + historySize - nbZeroCross - 1 / ratio;
		eosIndex = buffer.length - nbZeroCross;

		setRatio(ratio); //set step, stretch and amplitude correction
	}

	public void setRatio(double ratio) {
		step = 1 / ratio;
		// Downsampling lowers the gain to the ratio (for example, 0.5), and stretch = 1/gain
		// widens the sinc to lower its cutoff by the same factor; upsampling keeps gain 1 unless
		// anti-aliasing scales it.
		amplitudeCorrection = (float) Math.min(ratio, 1);
		if (ratio != 1 && antiAliasing != 0) {
			amplitudeCorrection *= (1.0 - antiAliasing + antiAliasing * PolyphaseResampler.getBandWidth(nbZeroCross));
		}
		stretch = 1 / amplitudeCorrection;
		assert stretch >= 1;
	}

	@Override
	public void reset() {
		Arrays.fill(buffer, 0.0f);
		index = bufferSize + historySize - nbZeroCross - step;
		eosIndex = buffer.length - nbZeroCross;
		if (source instanceof IResetable) {
			((IResetable) source).reset();
		}
	}

	@Override
	public int getSamples(float target[], int start, int count) {
		int sourceIndex = 0;
		for (int i = 0; i < count; i++) {
			float result = 0; // resulting sample
			index += step;
			// Rounds to the nearest sample: index 10.3 gives 10 and shift 0.3π, and index 10.7
			// gives 11 and shift −0.3π.
			sourceIndex = (int) (index + 0.5);
			float sincShift = (float) (index - sourceIndex) * fPI;
			assert sincShift >= -fPIhalf4check && sincShift <= fPIhalf4check;
			float sincOffset = -nbZeroCross * fPI + sincShift;

			sourceIndex -= prefetch(sourceIndex + nbZeroCross);

			for (int offset = -nbZeroCross; offset <= nbZeroCross; offset++) {
				float sample = buffer[sourceIndex - offset];
				// Only the sinc argument is divided by stretch; the window keeps its span of
				// nbZeroCross crossings on each side, so the tap count never changes.
				float sinc = sincBuffer.get(sincOffset / stretch);
				float window = windowBuffer.get(sincOffset);
				result += sample * sinc * window;

				sincOffset += fPI;
			}
			target[start + i] = result * amplitudeCorrection;
		}

		if (sourceIndex <= eosIndex) {
			return count;
		} else {
			sourceIndex = (int) (index + step + 0.5);
			// Outputs beyond eosIndex are counted with the current step, rounded, and the result
			// is clamped at 0.
			return Math.max((int) (count - (sourceIndex - eosIndex) / step + 0.5), 0);
		}
	}

	private int prefetch(int index) {
		int result = 0;
		while (index >= buffer.length) {
			fetchNextBuffer();
			index -= bufferSize;
			result += bufferSize;
		}
		return result;
	}

	private void fetchNextBuffer() {
		System.arraycopy(buffer, buffer.length - historySize, buffer, 0, historySize);
		eosIndex += source.getSamples(buffer, historySize, bufferSize);
		index -= bufferSize;
		eosIndex -= bufferSize;
	}

}
