package org.welrano.common.audio.device;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.welrano.common.utils.Platform;

/**
 * Java Sound device using signed 16-bit little-endian PCM; only device number 0 is accepted for
 * either direction.
 */
public class JavaSoundDevice implements IAudioDevice {

	// Name prefix of the mixer used when no other play line can be opened
	private static final String FALLBACK_COMPATIBLE_PLAYLINE_NAME = "Java Sound Audio Engine";

	/** The playback line */
	private SourceDataLine playLine;

	/** The recording line */
	private TargetDataLine recordLine;

	/** The small interleaved buffer */
	private byte[] buffer;

	/** The audio buffer size */
	private int recordFrameSize;

	private int playFrameSize;

	/** The numbers of channels to play */
	private int nbPlayChans;

	private int sampleRate;

	/** The playback frame position in written frames */
	private long writtenFrames;

	/** Indicates if playback has started */
	private boolean playing;

	/** Indicates if playback is paused */
	private boolean paused;

	/**
	 * Holds System.nanoTime at playback start while the position is estimated from time, and -1
	 * when the line position is used.
	 */
	private long playStartTime;

	/**
	 * Frames added to the line position so it continues from the time-based estimate.
	 */
	private long playOffsetCorrection;

	/**
	 * Setup this audio device interface for given parameters.
	 */
	@Override
	public void setup(int recordDeviceNum, int nbRecordChans,
			int playDeviceNum, int nbPlayChans, int rate, int nbFrames,
			int nbBuffers) throws AudioException {
		// Reset variables
		playStartTime = -1;
		playOffsetCorrection = 0;
		playing = false;
		paused = false;
		// Lines are closed before the arguments are checked, so a rejected call still leaves both
		// closed.
		if (playLine != null) {
			playLine.close();
			playLine = null;
		}
		if (recordLine != null) {
			recordLine.close();
			recordLine = null;
		}
		if (recordDeviceNum != 0) {
			throw new AudioException("Record device not supported: {0}",
					recordDeviceNum);
		}
		if (playDeviceNum != 0) {
			throw new AudioException("Playback device not supported: {0}",
					playDeviceNum);
		}
		// Store current audio buffers size
		this.recordFrameSize = nbFrames * nbRecordChans;
		this.playFrameSize = nbFrames * nbPlayChans;
		this.nbPlayChans = nbPlayChans;
		this.sampleRate = rate;
		this.buffer = null;
		// Anything to be done?
		if (nbRecordChans == 0 && nbPlayChans == 0) {
			// Zero channels on both sides only closes the lines; AudioIO uses this to release the
			// device.
			return;
		}
		// Determine if there is enough space
		if (nbFrames * nbBuffers < 1024) {
			// Frames times buffers must reach 1024; the defaults 4096 and 2 give 8192.
			throw new AudioException();
		}
		// Maximum number of channels
		int nbChans = nbPlayChans > nbRecordChans ? nbPlayChans : nbRecordChans;
		// Determine number of 16-bit bytes (total buffer times channels)
		int bufferSize = nbFrames * nbBuffers * nbChans * 2;
		// With the defaults and two channels the size is 4096 * 2 * 2 * 2 = 32768 bytes.
		if (bufferSize < 2048) {
			// Buffer size must be at least 1024 frames = 2048 bytes
			bufferSize = 2048;
		}
		// Open the playback line
		if (nbPlayChans > 0) {
			// Create audio format descriptor
			AudioFormat format = new AudioFormat(rate, // Sample rate
					16, // Bits per sample 16
					nbPlayChans, // Number of channels
					true, // Signed
					false);// Little endian
			// Audio data line information class
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
			try {
				// Outside Windows the requested size is skipped by going straight to the
				// default-size open below.
				if (!Platform.isWindows()) {
					// If not Windows don't do fancy stuff
					throw new LineUnavailableException(
							"Only default buffer size is reliable on non-Windows :-(");
				}
				// Get supporting audio data line
				playLine = (SourceDataLine) AudioSystem.getLine(info);
				// Open data line in order to reserve system resources
				playLine.open(format, bufferSize);
			} catch (LineUnavailableException aue) {
				// Fallback order: the default buffer size, then a mixer whose name starts with the
				// fallback prefix.
				try {
					// Try to open source data line using the standard method
					playLine = (SourceDataLine) AudioSystem.getLine(info);
					playLine.open(format);
				} catch (LineUnavailableException ex) {
					// Try the fall back mixer instead
					Mixer.Info compatibleMixer = getFallBackCompatibleMixer();
					if (compatibleMixer == null) {
						throw new AudioException(ex);
					}
					try {
						playLine = AudioSystem.getSourceDataLine(format,
								compatibleMixer);
						playLine.open(format);
					} catch (LineUnavailableException ex2) {
						throw new AudioException(ex2);
					}
				} catch (IllegalArgumentException ex1) {
					throw new AudioException(ex1);
				}
			} catch (IllegalArgumentException ex) {
				throw new AudioException(ex);
			}
			// Initial, no samples have been written
			writtenFrames = 0;
		}
		// Open the capture line
		if (nbRecordChans > 0) {
			// Try to open a data line holding two seconds of audio
			try {
				// Create audio format descriptor
				AudioFormat format = new AudioFormat(rate, // Sample rate
						16, // Bits per sample 16
						nbRecordChans, // Number of channels
						true, // Signed
						false);// Little endian
				// Audio data line information class
				DataLine.Info info;
				// The two-second request below is 44100 * 2 * 2 * 2 = 352800 bytes for stereo at
				// CD rate.
				info = new DataLine.Info(TargetDataLine.class, format);
				// Get supporting audio data line
				recordLine = (TargetDataLine) AudioSystem.getLine(info);
				// Open data line in order to reserve system resources
				// Rate * 16-bit samples (2) * channels * 2 seconds
				recordLine.open(format, rate * 2 * nbRecordChans * 2);
			} catch (LineUnavailableException aue) {
				// Try to open a data line with the default buffer size
				try {
					// Create audio format descriptor
					AudioFormat format = new AudioFormat(rate, // Sample rate
							16, // Bits per sample 16
							nbRecordChans, // Number of channels
							true, // Signed
							false);// Little endian
					// Audio data line information class
					DataLine.Info info;
					info = new DataLine.Info(TargetDataLine.class, format);
					// Get supporting audio data line
					recordLine = (TargetDataLine) AudioSystem.getLine(info);
					// Open data line with default buffer size
					recordLine.open(format);
				} catch (LineUnavailableException ex) {
					throw new AudioException(ex);
				}
			}
		}
		// The byte scratch buffer holds 2 bytes per sample of the larger block and is shared by
		// play and record.
		if (playFrameSize > recordFrameSize) {
			// Store interleaved audio buffer of shorts
			buffer = new byte[playFrameSize * 2];
		} else {
			// Store interleaved audio buffer of shorts
			buffer = new byte[recordFrameSize * 2];
		}
	}

	/**
	 * Returns the mixer to fall back to when no play line could be opened
	 * otherwise.
	 * 
	 * @return A fall back audio device or null
	 */
	private Mixer.Info getFallBackCompatibleMixer() {
		for (Mixer.Info mixer : AudioSystem.getMixerInfo()) {
			if (mixer.getName().toLowerCase()
					.startsWith(FALLBACK_COMPATIBLE_PLAYLINE_NAME.toLowerCase())) {
				return mixer;
			}
		}
		return null; // No compatible fall back mixer found
	}

	/**
	 * Record an interleaved float audio stream from the card.
	 */
	@Override
	public boolean recordBuffer(float[] samples, int offset, int count) {
		// This is checked only when assertions are on; callers must pass exactly frames times
		// record channels.
		assert count == recordFrameSize;
		// Resume capture when paused
		if (!recordLine.isRunning()) {
			// Reading restarts a stopped line even when paused, unlike playback.
			recordLine.start();
		}
		// Get pcm input using a small buffer
		recordLine.read(buffer, 0, recordFrameSize * 2);
		// Check for input buffer overruns
		boolean xrun = recordLine.available() == recordLine.getBufferSize();
		// Convert audio from shorts to floats
		int j = 0;
		for (int i = offset; i < offset + count; i++) {
			// The low byte is unsigned and the high byte sign-extended: bytes 0xFF, 0xFF give 255
			// - 256 = -1.
			int value = (buffer[j + 0] & 0xff) + (buffer[j + 1] << 8);
			j += 2;
			// Dividing by 32767 maps -32768 slightly below -1.0.
			samples[i] = value / 32767.0f;
		}
		return !xrun;
	}

	/**
	 * Play an interleaved float audio stream on the card.
	 */
	@Override
	public boolean playBuffer(float[] samples, int offset, int count) {
		assert count == playFrameSize;
		// Resume playback when paused
		if (!playLine.isRunning()) {
			if (!paused) {
				playLine.start();
			}
			if (!playing) {
				// Only on the first start after setup: Windows and macOS use the line frame
				// position, while other systems estimate from system time for the first second.
				if (Platform.isWindows() || Platform.isMacOsX()) {
					// Use the frame position of the line
					playStartTime = -1;
				} else {
					// Estimate the position from the system time first
					playStartTime = System.nanoTime();
				}
			}
			// This stays true until the next setup, so resuming after a pause keeps the start
			// time.
			playing = true;
		}
		// Convert audio from floats to interleaved shorts
		int j = 0;
		for (int i = offset; i < offset + count; i++) {
			float sample = samples[i];
			int value;
			// Clamped to 16 bits; the cast truncates toward zero, so 0.5 gives 16383 and -0.5
			// gives -16383.
			if (sample < -1.0f) {
				value = -32768;
			} else if (sample >= 1.0f) {
				value = 32767;
			} else {
				value = (int) (sample * 32767.0f);
			}
			buffer[j++] = (byte) (value & 0xff);
			buffer[j++] = (byte) (value >>> 8);
		}
		// Play pcm output using a small buffer
		int amount = playFrameSize * 2;
		playLine.write(buffer, 0, amount);
		writtenFrames += playFrameSize / nbPlayChans;
		// Check for output buffer underruns
		boolean xrun = playLine.available() == playLine.getBufferSize();
		// available is free space, so a fully free line buffer with nothing left to play counts as
		// an underrun.
		return !xrun;
	}

	/**
	 * Pause audio interaction.
	 */
	@Override
	public boolean setPaused(boolean value) {
		// Pause or resume playback and recording (when necessary)
		if (playLine != null) {
			// Only lines in the opposite state are touched, and the result is always true.
			if (value && playLine.isRunning()) {
				playLine.stop();
			} else if (!value && !playLine.isRunning()) {
				playLine.start();
			}
		}
		if (recordLine != null) {
			if (value && recordLine.isRunning()) {
				recordLine.stop();
			} else if (!value && !recordLine.isRunning()) {
				recordLine.start();
			}
		}
		// Remember new state
		paused = value;
		return true;
	}

	/**
	 * Returns the number of samples in the playback audio buffer.
	 */
	@Override
	public int getPlayBufferSize() {
		if (playLine != null) {
			long pos = getPlayLineFramePosition();
			// Frames written but not yet played, by the estimated or corrected position.
			int offset = (int) (writtenFrames - pos);
			// Convert frames to samples
			int result = offset * nbPlayChans;
			// Limit to twice the data line buffer size
			int bufferSize = playLine.getBufferSize() * 2;
			// The cap compares samples with twice the line buffer size in bytes, which is 65536
			// for a 32768-byte line.
			if (result > bufferSize) {
				return bufferSize;
			}
			return result;
		} else {
			return -1;
		}
	}

	/**
	 * Returns the current playback frame position. While a play start time is
	 * set, the position is estimated from the elapsed system time. After one
	 * second, the difference to the line frame position is stored as
	 * correction and the corrected line frame position is used from then on.
	 */
	private long getPlayLineFramePosition() {
		// Rounded to the nearest frame: 0.5 s at 44100 gives (500000 * 44100 + 500000) / 1000000 =
		// 22050.
		if (playStartTime > 0) {
			// Number of microseconds since playing started
			long elapsedUs = (System.nanoTime() - playStartTime) / 1000;
			// Convert microseconds to frames, rounded
			long result = (elapsedUs * sampleRate + 500000L) / 1000000;
			// After one second switch to the corrected line position
			if (elapsedUs > 1000000) {
				// The correction makes the line position continue from the last estimate instead
				// of jumping.
				playStartTime = -1;
				playOffsetCorrection = (result - playLine.getLongFramePosition());
			}
			return result;
		} else {
			return playLine.getLongFramePosition() + playOffsetCorrection;
		}
	}

	/**
	 * Returns the number of samples in the record audio buffer.
	 */
	@Override
	public int getRecordBufferSize() {
		// available counts bytes across all channels, so halving gives interleaved samples, not
		// frames.
		if (recordLine != null) {
			// Convert bytes to 16-bit samples
			return recordLine.available() / 2;
		} else {
			return -1;
		}
	}
	
	/**
	 * This method is useful if the audio device can play samples. It blocks
	 * until the current contents of the playback buffer have all been played.
	 */
	@Override
	public void drain() {
		// A stopped or paused line is not drained.
		if (playLine != null && playLine.isRunning()) {
			playLine.drain();
		}
	}

	/**
	 * Returns whether the audio device is using low latency mode.
	 * 
	 * @return Returns whether the audio device prefers real time or not
	 */
	@Override
	public boolean prefersRealTime() {
		return false;
	}

	/**
	 * Returns the most optimal frame buffer size for the audio device.
	 * 
	 * @return Returns preferred buffer size in frames
	 */
	@Override
	public int preferredFrameSize() {
		// The larger, the safer but the more latency
		return 4096;
	}

	/**
	 * Returns the most optimal numbers of frame buffers for an audio device.
	 * 
	 * @return Returns preferred number of frame buffers
	 */
	@Override
	public int preferredNumberOfBuffers() {
		// With the preferred 4096 frames this gives 8192, above the 1024 minimum of setup.
		return 2;
	}

}
