/*
 * Resamples its input by a real-valued step. Each output is a windowed-sinc sum of 2*nbZeroCross+1
 * source samples around the nearest one. getSamples advances the fractional index and calls
 * prefetch when the top tap passes the buffer end. fetchNextBuffer then shifts index and eosIndex
 * down along with the data.
 */
package org.welrano.common.dsp.resample;

import java.util.Arrays;

/**
 * An audio source that resamples a second audio source by convolving it with a sinc function.
 * 
 * The sinc function is used as the impulse response of a lowpass filter. A linear interpolated
 * table is used to approximate the sinc function.
 */
public class FastSincLiConvolvedAudioSource implements IAudioSource, IResetable {

	private final IAudioSource source;
	private final SincLiBuffer sincBuffer;
	private final int nbZeroCross;
	private final double step;
	private final float amplitudeCorrection;
	private final int bufferSize;
	private final int historySize;
	private final float[] buffer;
	private int eosIndex;
	private double index;
	private static final float fPI = (float) Math.PI;
	private final float startOffset;
	private final float deltaOffset;

	public FastSincLiConvolvedAudioSource(IAudioSource source, double nbSamplesPerZeroCross, int nbZeroCross,
			float stretch, int bufferSize, double srcStep, float amplitudeCorrection) {
		this.source = source;
		this.sincBuffer = new SincLiBuffer(nbSamplesPerZeroCross, nbZeroCross, stretch);
		this.nbZeroCross = nbZeroCross;
		this.bufferSize = bufferSize;
		this.historySize = nbZeroCross * 2 + 1;
		this.buffer = new float[bufferSize + historySize];
		this.amplitudeCorrection = amplitudeCorrection;
		this.step = srcStep;
		// The first increment lands at buffer.length - nbZeroCross, which forces an immediate
		// fetch. That fetch leaves the centre at nbZeroCross+1, with the top tap on the first
		// input sample.
		this.index = bufferSize + historySize - nbZeroCross - step;
		this.eosIndex = buffer.length - nbZeroCross;
		// Because scaleFactor is nbSamplesPerZeroCross/π, these reduce to
		// -nbZeroCross*nbSamplesPerZeroCross and nbSamplesPerZeroCross, so sincOffset is a table
		// position.
		this.startOffset = -nbZeroCross * fPI * sincBuffer.getScaleFactor();
		this.deltaOffset = fPI * sincBuffer.getScaleFactor();
	}

	@Override
	public void reset() {
		Arrays.fill(buffer, 0f);
		this.index = bufferSize + historySize - nbZeroCross - step;
		this.eosIndex = buffer.length - nbZeroCross;
		if (source instanceof IResetable) {
			((IResetable) source).reset();
		}
	}

	void setSubSampleDelay(double delay) {
		// Moves the read position back by delay output samples, which is delay*step source
		// samples; repeated calls add up.
		this.index -= (delay * step);
	}

	@Override
	public int getSamples(float[] target, int start, int count) {
		int sourceIndex = 0;
		for (int i = 0; i < count; ++i) {
			index += step;
			sourceIndex = (int) (index + .5);
			// The fraction lies between -0.5 and 0.5 of a sample and is scaled here to table
			// positions.
			float sincShift = (float) (index - sourceIndex) * deltaOffset;
			float result = 0f;
			float sincOffset = startOffset + sincShift;
			sourceIndex -= prefetch(sourceIndex + nbZeroCross);
			for (int offset = -nbZeroCross; offset < 0; offset++) {
				float sample = buffer[sourceIndex - offset];
				float sinc = sincBuffer.getPreScaled(-sincOffset);
				result += sample * sinc;
				sincOffset += deltaOffset;
			}
			float sample = buffer[sourceIndex];
			// Only the centre tap can fall on either side of zero, so only it needs the absolute
			// value. The outer taps keep their sign because the shift is at most half a sample.
			float sinc = sincBuffer.getPreScaled(sincOffset > 0f ? sincOffset : -sincOffset);
			result += sample * sinc;
			sincOffset += deltaOffset;
			for (int offset = 1; offset <= nbZeroCross; offset++) {
				float sample1 = buffer[sourceIndex - offset];
				float sinc1 = sincBuffer.getPreScaled(sincOffset);
				result += sample1 * sinc1;
				sincOffset += deltaOffset;
			}
			target[start + i] = result * amplitudeCorrection;
		}
		if (sourceIndex < eosIndex)
			return target.length;

		// end of source was reached, add zero padding
		sourceIndex = (int) (index + step + .5);
		// Counts the outputs whose centre lies beyond eosIndex by dividing the distance by step
		// and rounding, then subtracts them from the length.
		return Math.max((int) (target.length - (sourceIndex - eosIndex) / step + .5), 0);
	}

	private int prefetch(int maxIndex) {
		int result = 0;
		while (maxIndex >= buffer.length) {
			fetchNextBuffer();
			maxIndex -= bufferSize;
			result += bufferSize;
		}
		return result;
	}

	private void fetchNextBuffer() {
		// copy history
		System.arraycopy(buffer, bufferSize, buffer, 0, historySize);
		eosIndex += source.getSamples(buffer, historySize, bufferSize);
		index -= bufferSize;
		eosIndex -= bufferSize;
	}
}
