/*
 * Resamples by a rational step in integer arithmetic. index counts 1/denom of a source sample, and
 * the sinc table holds denom entries per zero crossing, so every tap reads an exact table entry.
 * Each output sums 2*nbZeroCross+1 samples around the nearest source sample. prefetch refills when
 * the top tap passes the buffer end, and fetchNextBuffer shifts index and eosIndex down with the
 * data.
 */
package org.welrano.common.dsp.resample;

import java.util.Arrays;

import org.welrano.common.math.Fraction;

/**
 * An audio source that resamples a second audio source by convolving it with a sinc function.
 * 
 * The sinc function is used as the impulse response of a lowpass filter. A linear interpolated
 * table is used to approximate the sinc function.
 */
public class SincConvolvedAudioSource implements IAudioSource, IResetable {

	private final IAudioSource source;
	private final SincLiBuffer sincBuffer;
	private final int nbZeroCross;
	private final int denom;
	private final int step;
	private final float amplitudeCorrection;
	private final int bufferSize;
	private final int historySize;
	private final float[] buffer; // hist size + buffer size
	private int eosIndex;
	private int index;
	private final int halfDenom;

	public SincConvolvedAudioSource(IAudioSource source, Fraction srcStep, int nbZeroCross, int bufferSize, float stretch,
			float amplitudeCorrection) {
		this.source = source;
		int nbSamplesPerZeroCross = (int) srcStep.getDenom();
		this.sincBuffer = new SincLiBuffer(nbSamplesPerZeroCross, nbZeroCross, stretch);
		this.nbZeroCross = nbZeroCross;
		this.amplitudeCorrection = amplitudeCorrection;
		this.bufferSize = bufferSize;
		this.historySize = nbZeroCross * 2 + 1;
		this.buffer = new float[bufferSize + historySize];
		this.denom = (int) srcStep.getDenom();
		this.step = (int) srcStep.getExtNum();
		// This is the same start rule as the fast source, scaled by denom: the first step forces a
		// fetch and centres on sample nbZeroCross+1.
		this.index = (bufferSize + historySize - nbZeroCross) * denom - step;
		this.eosIndex = buffer.length - nbZeroCross;
		// Halves round down: with denom 4, halfDenom is 1, so index 6 (1.5) maps to sample 1 and
		// index 7 (1.75) maps to sample 2.
		this.halfDenom = (denom - 1) / 2; // round down
	}

	@Override
	public void reset() {
		Arrays.fill(buffer, 0f);
		this.index = (bufferSize + historySize - nbZeroCross) * denom - step;
		this.eosIndex = buffer.length - nbZeroCross;
		if (source instanceof IResetable) {
			((IResetable) source).reset();
		}
	}

	@Override
	public int getSamples(float[] target, int start, int count) {
		int sourceIndex = 0;
		for (int i = 0; i < count; ++i) {
			index += step;
			sourceIndex = (index + halfDenom) / denom; // round to nearest
			// This is the distance in table entries from the centre sample to the exact position,
			// within about ±denom/2.
			int sincShift = index - sourceIndex * denom;
			float result = 0f;
			int sincOffset = -nbZeroCross * denom + sincShift; // initial offset for sincBuffer.get
			sourceIndex -= prefetch(sourceIndex + nbZeroCross);
			for (int offset = nbZeroCross; offset > 0; offset--) {
				float sample = buffer[sourceIndex + offset];
				// Taps above the centre use j*denom - shift, which is positive for every j ≥ 1, so
				// getPos skips the symmetry check.
				float sinc = sincBuffer.getPos(-sincOffset);
				result += sample * sinc;
				sincOffset += denom;
			}
			{
				float sample = buffer[sourceIndex];
				// Only the centre's offset equals the shift, which can be negative, so it uses the
				// symmetric get.
				float sinc = sincBuffer.get(sincOffset);
				result += sample * sinc;
				sincOffset += denom;
			}
			for (int offset = 1; offset <= nbZeroCross; offset++) {
				float sample1 = buffer[sourceIndex - offset];
				float sinc1 = sincBuffer.getPos(sincOffset);
				result += sample1 * sinc1;
				sincOffset += denom;
			}
			target[start + i] = result * amplitudeCorrection;
		}
		if (sourceIndex <= eosIndex)
			return target.length;

		// end of source was reached, add zero padding
		sourceIndex = (index + step + halfDenom) / denom; // round to nearest
		// For example, with denom 2 and step 1, a centre 3 samples past eosIndex gives (6+0)/1 = 6
		// outputs past the end.
		return Math.max(target.length - (((sourceIndex - eosIndex) * denom + step / 2) / step), 0);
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
		System.arraycopy(buffer, buffer.length - historySize, buffer, 0, historySize);
		eosIndex += source.getSamples(buffer, historySize, bufferSize);
		index -= bufferSize * denom;
		eosIndex -= bufferSize;
	}
}
