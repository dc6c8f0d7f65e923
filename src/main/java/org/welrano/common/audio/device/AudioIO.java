package org.welrano.common.audio.device;

import ch.tachyon.tunnel.common.utils.Debug;

/**
 * Universal audio IO interface (singleton) on top of an audio device.
 * Playback and capture share the same frame size, number of buffers and
 * sample rate.
 */
public class AudioIO {

	/** The output device number to use */
	private int playDeviceNum = 0;

	/** The number of output channels to use */
	private int nbPlayChans = 0;

	/** The input device number to use */
	private int recordDeviceNum = 0;

	/** The number of input channels to use */
	private int nbRecordChans = 0;

	/** The sample rate to use */
	private int rate = 0;

	/** The number of frames to use */
	private int nbFrames = 0;

	/** The number of buffers to use */
	private int nbBuffers = 0;

	/** The audio device */
	private IAudioDevice device = null;

	/** Indicates if the audio device is initialized */
	private boolean isInitialized = false;

	/** The interleaved I/O buffer */
	private float[] buffer = null;

	/** Unique class instance */
	private static AudioIO instance = null;

	/**
	 * Private so that instance() hands out the only object.
	 */
	private AudioIO() {
	}

	/**
	 * Returns the unique instance for this class.
	 * 
	 * @return the unique instance for this class
	 */
	public synchronized static AudioIO instance() {
		if (instance == null) {
			instance = new AudioIO();
		}
		return instance;
	}

	// Create the audio device if needed and mark it for a new setup
	private IAudioDevice getDevice() {
		if (device == null) {
			device = new JavaSoundDevice();
		}
		// Clearing this makes the next record, play or setPaused call run setup again with the
		// current settings.
		isInitialized = false;
		return device;
	}

	/**
	 * Returns an existing device without forcing a new setup, unlike getDevice.
	 */
	private IAudioDevice getDevice0() {
		if (device != null) {
			return device;
		}
		return getDevice();
	}

	public synchronized int preferredFrameSize() {
		return getDevice0().preferredFrameSize();
	}

	public synchronized int preferredNumberOfBuffers() {
		return getDevice0().preferredNumberOfBuffers();
	}

	/**
	 * Close audio device if both output & input channels parameters are being
	 * reset. Resets the shared settings and drops the device.
	 */
	private void flush() {
		// The device is closed only once both playback and capture have been released; releasing
		// one side keeps the shared settings.
		if (nbPlayChans == 0 && nbRecordChans == 0) {
			nbFrames = 0;
			nbBuffers = 0;
			rate = 0;
			if (device != null) {
				try {
					// Zero channels on both sides makes the device close its lines and open
					// nothing.
					device.setup(0, 0, 0, 0, 0, 0, 0);
				} catch (AudioException ex) {
					Debug.error("Failed to close audio device: {0}", ex);
				}
				// Undoes the maximum priority set by setup, but only for the calling thread.
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				device = null;
			}
		}
	}

	/**
	 * Return true if the audio device can record.
	 * 
	 * @return True if the audio device can record
	 */
	public synchronized boolean isRecording() {
		if (nbRecordChans > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Return true if the audio device can play.
	 * 
	 * @return True if the audio device can play
	 */
	public synchronized boolean isPlaying() {
		if (nbPlayChans > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Request audio playback. If playback is already open, this does nothing.
	 * 
	 * @param deviceNum
	 *            Device number
	 * @param nbChans
	 *            Number of channels to request
	 * @param rate
	 *            Sample rate to request (CD = 44100)
	 * @param nbFrames
	 *            Number of frames per block (higher = more latency)
	 * @param nbBuffers
	 *            Number of blocks in buffer (higher = more latency and less
	 *            overruns)
	 * @throws AudioException
	 *             When buffer or rate doesn't match capture or failed to open
	 */
	public synchronized void requestPlayBack(int deviceNum, int nbChans,
			int rate, int nbFrames, int nbBuffers) throws AudioException {
		// An open playback keeps its settings; new arguments are ignored until releasePlayBack.
		if (nbPlayChans > 0) {
			return;
		}

		// Determine the frames per recording and buffers per request
		if (nbFrames < 0) {
			nbFrames = getDevice().preferredFrameSize();
		}
		if (nbBuffers < 0) {
			nbBuffers = getDevice().preferredNumberOfBuffers();
		}
		// Check consistency with capture device (if already opened)
		if (this.nbFrames != 0 && this.nbFrames != nbFrames) {
			throw new AudioException(
					"Capture buffer size {0} != Playback buffer size {1}",
					this.nbFrames, nbFrames);
		}
		if (this.nbBuffers != 0 && this.nbBuffers != nbBuffers) {
			throw new AudioException("Capture buffers {0} != Playback buffers {1}",
					this.nbBuffers, nbBuffers);
		}
		if (this.rate != 0 && this.rate != rate) {
			throw new AudioException("Capture rate {0} != Playback rate {1}",
					this.rate, rate);
		}
		// Remember the settings
		this.playDeviceNum = deviceNum;
		this.nbPlayChans = nbChans;
		this.nbFrames = nbFrames;
		this.nbBuffers = nbBuffers;
		this.rate = rate;
		Debug.debug("Request playback {0} {1} {2} {3}", deviceNum, nbChans,
				rate, nbFrames);
		// Open the audio device
		if (getDevice() == null) {
			throw new AudioException("Cannot open audio playback {0} {1} {2}",
					nbChans, rate, nbFrames);
		}
	}

	/**
	 * Request audio capture. If capture is already open, this does nothing.
	 * 
	 * @param deviceNum
	 *            Device number
	 * @param nbChans
	 *            Number of channels to request
	 * @param rate
	 *            Sample rate to request (CD = 44100)
	 * @param nbFrames
	 *            Number of frames per block (higher = more latency)
	 * @param nbBuffers
	 *            Number of blocks in buffer (higher = more latency and less
	 *            overruns)
	 * @throws AudioException
	 *             When buffer or rate doesn't match playback or failed to open
	 */
	public synchronized void requestCapture(int deviceNum, int nbChans,
			int rate, int nbFrames, int nbBuffers) throws AudioException {
		// An open capture keeps its settings; new arguments are ignored until releaseCapture.
		if (nbRecordChans > 0) {
			return;
		}

		// Determine the frames per recording and buffers per request
		if (nbFrames < 0) {
			nbFrames = getDevice().preferredFrameSize();
		}
		if (nbBuffers < 0) {
			nbBuffers = getDevice().preferredNumberOfBuffers();
		}
		// Check consistency with playback device (if already opened)
		if (this.nbFrames != 0 && this.nbFrames != nbFrames) {
			// The stored value belongs to playback, so placeholder {1} names the capture argument.
			throw new AudioException(
					"Capture buffer size {1} != Playback buffer size {0}",
					this.nbFrames, nbFrames);
		}
		if (this.nbBuffers != 0 && this.nbBuffers != nbBuffers) {
			throw new AudioException("Capture buffers {1} != Playback buffers {0}",
					this.nbBuffers, nbBuffers);
		}
		if (this.rate != 0 && this.rate != rate) {
			throw new AudioException("Capture rate {1} != Playback rate {0}",
					this.rate, rate);
		}
		// Remember the settings
		this.recordDeviceNum = deviceNum;
		this.nbRecordChans = nbChans;
		this.nbFrames = nbFrames;
		this.nbBuffers = nbBuffers;
		this.rate = rate;
		Debug.debug("Request capture {0} {1} {2} {3}", deviceNum, nbChans,
				rate, nbFrames);
		// Open the audio device
		if (getDevice() == null) {
			throw new AudioException("Cannot open audio capture {0} {1} {2}",
					nbChans, rate, nbFrames);
		}
	}

	/**
	 * Set-up an opened audio device.
	 * 
	 * @throws AudioException
	 *             When setup failed
	 */
	private void setup() throws AudioException {
		// Priority is raised on the calling thread and stays raised until flush closes the device.
		if (nbRecordChans != 0 || nbPlayChans != 0) {
			// In case of capture or playback set maximum priority
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		}
		device.setup(recordDeviceNum, nbRecordChans, playDeviceNum, nbPlayChans,
				rate, nbFrames, nbBuffers);
		// One scratch buffer serves both directions and is sized for the wider side: 4096 frames
		// with 2 play and 1 record channels gives 8192 floats.
		buffer = new float[nbFrames * Math.max(nbPlayChans, nbRecordChans)];
		isInitialized = true;
	}

	/**
	 * Blocking audio capture of interleaved float samples.
	 * 
	 * @param samples
	 *            The buffer to capture into
	 * @param offset
	 *            Offset (interleaved)
	 * @param count
	 *            The number of samples to capture (interleaved)
	 * @return false on buffer overruns
	 * @throws AudioException
	 *             When setup or capture failed
	 */
	public synchronized boolean record(float[] samples, int offset, int count)
			throws AudioException {
		if (!isInitialized) {
			setup();
		}
		return device.recordBuffer(samples, offset, count);
	}

	/**
	 * Blocking record into target audio buffers.
	 * 
	 * @param target
	 *            Audio sample buffer to record into
	 * @return false on buffer overruns
	 * @throws AudioException
	 *             When setup or record failed
	 */
	public synchronized boolean record(float[][] target) throws AudioException {
		if (!isInitialized) {
			setup();
		}
		// The count must equal frames times record channels, the block size the device was set up
		// with.
		boolean result = device.recordBuffer(buffer, 0, nbFrames * nbRecordChans);
		// De-interleave input buffer
		for (int chan = 0; chan < nbRecordChans; chan++) {
			for (int i = 0; i < nbFrames; i++) {
				// Channel c of frame i sits at i * channels + c; in stereo the right sample of
				// frame 3 is at 7. target needs nbRecordChans arrays of nbFrames samples.
				target[chan][i] = buffer[i * nbRecordChans + chan];
			}
		}
		return result;
	}

	/**
	 * Blocking audio playback of interleaved float samples.
	 * 
	 * @param samples
	 *            The samples to play
	 * @param offset
	 *            Offset (interleaved)
	 * @param count
	 *            The number of samples to play (interleaved)
	 * @return false on buffer underruns
	 * @throws AudioException
	 *             When setup or play failed
	 */
	public synchronized boolean play(float[] samples, int offset, int count)
			throws AudioException {
		if (!isInitialized) {
			setup();
		}
		return device.playBuffer(samples, offset, count);
	}

	/**
	 * Blocking play from source audio buffers.
	 * 
	 * @param samples
	 *            Audio sample buffer to play
	 * @return false on buffer underruns
	 * @throws AudioException
	 *             When setup or play failed
	 */
	public synchronized boolean play(float[][] samples) throws AudioException {
		if (!isInitialized) {
			setup();
		}
		// Interleave output buffer
		for (int chan = 0; chan < nbPlayChans; chan++) {
			for (int i = 0; i < nbFrames; i++) {
				// samples needs nbPlayChans arrays of nbFrames samples, written in the same
				// interleaved layout.
				buffer[i * nbPlayChans + chan] = samples[chan][i];
			}
		}
		return device.playBuffer(buffer, 0, nbFrames * nbPlayChans);
	}

	/**
	 * Pause audio interaction.
	 * 
	 * @return The result of the audio device
	 * @throws AudioException
	 *             When setup failed
	 */
	public synchronized boolean setPaused(boolean paused) throws AudioException {
		if (!isInitialized) {
			setup();
		}
		return device.setPaused(paused);
	}

	/**
	 * Returns the number of samples in the playback audio buffer.
	 * 
	 * @return The number of samples in the playback audio buffer or -1 when not
	 *         playing
	 */
	public synchronized int getPlayBufferSize() {
		// Returns -1 without playback and 0 before setup; otherwise the device count is divided by
		// channels, so 8192 stereo samples give 4096.
		if (nbPlayChans <= 0) {
			return -1;
		}
		if (!isInitialized) {
			return 0;
		}
		return device.getPlayBufferSize() / nbPlayChans;
	}

	/**
	 * Returns the number of samples in the record audio buffer.
	 * 
	 * @return The number of samples in the recording audio buffer or -1 when
	 *         not recording
	 */
	public synchronized int getRecordBufferSize() {
		if (nbRecordChans <= 0) {
			return -1;
		}
		if (!isInitialized) {
			return 0;
		}
		return device.getRecordBufferSize() / nbRecordChans;
	}

	/**
	 * This method is useful if the audio device can play samples. It blocks
	 * until the current contents of the playback buffer have all been played.
	 */
	public synchronized void drain() {
		device.drain();
	}

	/**
	 * Release the playback audio device.
	 */
	public synchronized void releasePlayBack() {
		// This side is cleared before flush, which checks both channel counts.
		playDeviceNum = 0;
		nbPlayChans = 0;
		flush();
	}

	/**
	 * Release the capture audio device.
	 */
	public synchronized void releaseCapture() {
		recordDeviceNum = 0;
		nbRecordChans = 0;
		flush();
	}

}
