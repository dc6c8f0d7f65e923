package org.welrano.common.dsp.resample;

/**
 * Pull source; a short return count marks the end of the stream.
 */
public interface IAudioSource {

	/**
	 * Provide audio data.
	 * 
	 * @param target The target audio buffer.
	 * @param start index in target.
	 * @param count number of samples.
	 * @return number of samples. In most cases this will be the number of samples requested. If it
	 *         is less, the whole audio stream has been consumed and the audio source will return 0
	 *         for repeated calls.
	 */
	int getSamples(float[] target, int start, int count);
}
