package org.welrano.common.audio.device;

/**
 * Interface to audio devices.
 */
public interface IAudioDevice {

	/**
	 * Set-up device for certain number of input and output channels, sample
	 * rate and number of frames in buffer.
	 * 
	 * @param recordDeviceNum
	 *            Record device number (when supported)
	 * @param nbRecordChans
	 *            The number of record channels
	 * @param playDeviceNum
	 *            Playback device number (when supported)
	 * @param nbPlayChans
	 *            The number of playback channels
	 * @param rate
	 *            The sample rate (44100 = CD)
	 * @param nbFrames
	 *            Number of frames per buffer
	 * @param nbBuffers Number of buffers to use
	 * @throws AudioException
	 *             When setup failed
	 */
	public void setup(int recordDeviceNum, int nbRecordChans, int playDeviceNum,
			int nbPlayChans, int rate, int nbFrames, int nbBuffers)
			throws AudioException;

	/**
	 * Blocking playback from a mono or interleaved float sample buffer.
	 * 
	 * @param samples The audio sample buffer to play
	 * @param offset Offset in (interleaved) sample buffer
	 * @param count The number of samples to play from the (interleaved) sample
	 *        buffer
	 * @return False when underruns occurred
	 * @throws AudioException
	 *             When play failed
	 */
	public boolean playBuffer(float[] samples, int offset, int count)
			throws AudioException;

	/**
	 * Blocking audio capture into a mono or interleaved float sample buffer.
	 * 
	 * @param samples The audio sample buffer to record into
	 * @param offset Offset in (interleaved) sample buffer
	 * @param count The number of samples to record into the (interleaved)
	 *        sample buffer
	 * @return False when overruns occurred
	 * @throws AudioException
	 *             When record failed
	 */
	public boolean recordBuffer(float[] samples, int offset, int count)
			throws AudioException;

	/**
	 * Pause audio interaction.
	 * 
	 * @param paused True when pause must be activated
	 * @return Result of the operation
	 */
	public boolean setPaused(boolean paused);

	/**
	 * Returns the number of samples in the playback audio buffer.
	 * 
	 * @return The number of samples in the playback buffer
	 */
	public int getPlayBufferSize();

	/**
	 * Returns the number of samples in the record audio buffer.
	 * 
	 * @return The number of samples in the record buffer
	 */
	public int getRecordBufferSize();

	/**
	 * This method is useful if the audio device can play samples. It blocks
	 * until the current contents of the playback buffer have all been played.
	 */
	public void drain();

	/**
	 * Returns whether the audio device is using low latency mode.
	 * 
	 * @return Returns whether the audio device prefers real time or not
	 */
	public boolean prefersRealTime();

	/**
	 * Returns the most optimal frame buffer size for the audio device.
	 * 
	 * @return Returns preferred buffer size in frames
	 */
	public int preferredFrameSize();

	/**
	 * Returns the most optimal numbers of frame buffers for an audio device.
	 * 
	 * @return Returns preferred number of frame buffers
	 */
	public int preferredNumberOfBuffers();

}
