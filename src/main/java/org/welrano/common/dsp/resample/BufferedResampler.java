/*
 * Keeps a sliding window of source audio for index-based resamplers: historySize samples carried
 * over from the previous fill, then bufferSize fresh ones. Subclasses call prefetch before
 * getSample, and each refill shifts every position down by bufferSize.
 */
package org.welrano.common.dsp.resample;

import java.util.Arrays;

public abstract class BufferedResampler implements IResampler {

	private final IAudioSource source;

	private final float[] buffer;
	protected final int bufferSize;
	private final int historySize;

	protected int eosIndex;

	public BufferedResampler(IAudioSource source, int bufferSize, int historySize) {
		this.source = source;
		this.buffer = new float[bufferSize + historySize];
		this.bufferSize = bufferSize;
		this.historySize = historySize;
		this.eosIndex = bufferSize;
	}

	@Override
	public void reset() {
		Arrays.fill(buffer, 0f);
		this.eosIndex = bufferSize;
	}

	protected int prefetch(int sampleIndex) {
		int result = 0;
		while (sampleIndex >= buffer.length) {
			fetchNextBuffer();
			sampleIndex -= bufferSize;
			result += bufferSize;
		}
		return result;
	}

	protected final float getSample(int sampleIndex) {
		return buffer[sampleIndex];
	}

	protected void fetchNextBuffer() {
		// copy history
		if (historySize > 0)
			System.arraycopy(buffer, buffer.length - historySize, buffer, 0, historySize);
		// eosIndex drops by the shortfall of each read. For example, 100 delivered out of 512
		// lowers it by 412, which marks where the delivered input ends in the current coordinates.
		eosIndex += source.getSamples(buffer, historySize, bufferSize);
		eosIndex -= bufferSize;
	}

	protected IAudioSource getAudioSource() {
		return source;
	}
}
