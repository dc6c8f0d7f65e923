/*
 * Resamples an upstream source by a fixed rational step, each output being a (2·nbZeroCross+1)-tap
 * sum of input samples weighted by a sinc table. Positions are integers in units of 1/denom input
 * sample, so the step never drifts. prefetch and fetchNextBuffer slide a window over the input,
 * keeping historySize samples of overlap, and re-base index and eosIndex on every refill.
 */
package org.welrano.common.dsp.resample;

import java.util.Arrays;

import org.welrano.common.math.Fraction;

public class SincLiConvolvedAudioSource implements IAudioSource, IResetable {

	private final IAudioSource source;
	private final SincLiBuffer sincBuffer;

	private final int nbZeroCross;
	/**
	 * srcStep as a numerator over a denominator: index gains step per output and, divided by
	 * denom, gives an input position.
	 */
	private final int denom, step;
	private final float amplitudeCorrection;
	private final int bufferSize;
	private final int historySize;
	private final float[] buffer;
	/**
	 * Position one past the last valid input sample, minus nbZeroCross; every refill shifts it,
	 * and it ends up lower when the source returns fewer samples than asked.
	 */
	private int eosIndex;
	private int index;
	private final float sincShiftScale;
	private final int halfDenom;

	private static final float fPI = (float) Math.PI;
	private static final float fPIhalf4check = 1.5717964F;

	public SincLiConvolvedAudioSource(
			IAudioSource source,
			double nbSamplesPerZeroCross,
			int nbZeroCross,
			float stretch,
			int bufferSize,
			Fraction srcStep,
			float amplitudeCorrection) {
		this.source = source;
		this.sincBuffer = new SincLiBuffer(nbSamplesPerZeroCross, nbZeroCross, stretch);
		this.nbZeroCross = nbZeroCross;
		this.bufferSize = bufferSize;
		this.historySize = nbZeroCross * 2 + 1;
		this.buffer = new float[bufferSize + historySize];
		this.amplitudeCorrection = amplitudeCorrection;

		this.denom = (int) srcStep.getDenom();
		this.step = (int) srcStep.getExtNum();

		// Starts one step short, so the first increment puts the centre at buffer.length -
		// nbZeroCross and prefetch refills at once; the centre then sits nbZeroCross samples
		// before the first input sample.
		this.index = (bufferSize + historySize - nbZeroCross) * denom - step;
		this.eosIndex = buffer.length - nbZeroCross;

		this.sincShiftScale = fPI / denom;
		this.halfDenom = (denom - 1) / 2;
	}

	@Override
	public void reset() {
		Arrays.fill(buffer, 0.0f);
		index = (bufferSize + historySize - nbZeroCross) * denom - step;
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
			// Rounds to the nearest sample: with denom 4 (halfDenom 1), index 10 gives sample 2
			// and shift π/2, and index 11 gives sample 3 and shift −π/4.
			sourceIndex = (index + halfDenom) / denom;
			float sincShift = (index - sourceIndex * denom) * sincShiftScale;
			assert sincShift >= -fPIhalf4check && sincShift <= fPIhalf4check;
			float sincOffset = -nbZeroCross * fPI + sincShift;

			sourceIndex -= prefetch(sourceIndex + nbZeroCross);

			for (int offset = -nbZeroCross; offset <= nbZeroCross; offset++) {
				float sample = buffer[sourceIndex - offset];
				float sinc = sincBuffer.get(sincOffset);
				result += sample * sinc;

				sincOffset += fPI;
			}
			target[start + i] = result * amplitudeCorrection;
		}

		if (sourceIndex <= eosIndex) {
			return count;
		} else {
			sourceIndex = (index + step + halfDenom) / denom;
			// Outputs past eosIndex are counted as (overshoot·denom)/step, rounded by adding
			// step/2, and the result is clamped at 0.
			return Math.max(count - ((sourceIndex - eosIndex) * denom + step / 2) / step, 0);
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
		index -= bufferSize * denom;
		eosIndex -= bufferSize;
	}

}
