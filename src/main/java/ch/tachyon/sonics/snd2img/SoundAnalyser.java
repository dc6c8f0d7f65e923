/*
 * Mixes a multichannel audio buffer down to mono and runs it in analyser-sized chunks through DC
 * removal, automatic gain and the analyser. The analyser is built with the blackboard and the
 * sample rate, which is 48000 unless the AudioSampleRate system property gives a valid integer.
 */
package ch.tachyon.sonics.snd2img;

import ch.tachyon.sonics.snd2img.audio.AutoGain;
import ch.tachyon.sonics.snd2img.audio.DCRemove;
import ch.tachyon.sonics.snd2img.audio.StnAnalyser;

public class SoundAnalyser {

	/**
	 * Default audio sample rate.
	 */
	private static final int SAMPLE_RATE = 48000;

	private DCRemove dcRemove;

	private AutoGain autoGain;

	private StnAnalyser stnAnalyser;

	private int audioFrameSize;

	private int analyserFrameSize = StnAnalyser.INPUT_SIZE;

	private float[] audioBufferMono;

	private float[] analysisBuffer;

	public SoundAnalyser(SoundFeaturesBlackboard blackboard) {
		// The sample rate can be overridden by the "AudioSampleRate" system property
		int sampleRate = SAMPLE_RATE;
		String value = System.getProperty("AudioSampleRate");
		if (value != null) {
			try {
				sampleRate = Integer.parseInt(value);
			} catch (NumberFormatException ex) {
				// An unparsable value is reported and the default rate is kept.
				ex.printStackTrace();
			}
		}
		this.dcRemove = new DCRemove();
		this.autoGain = new AutoGain();
		this.stnAnalyser = new StnAnalyser(sampleRate, blackboard);

		// audioFrameSize starts at 0, so here it becomes the analyser input size, and analyze
		// processes exactly one chunk per call.
		if (this.audioFrameSize < this.analyserFrameSize) {
			this.audioFrameSize = this.analyserFrameSize;
		}

		assert this.audioFrameSize >= this.analyserFrameSize;

		this.audioBufferMono = new float[this.audioFrameSize];
		this.analysisBuffer = new float[this.analyserFrameSize];
	}

	public int getAnalyserFrameSize() {
		return analyserFrameSize;
	}

	/**
	 * Each channel in buffer must hold at least audioFrameSize samples. Each processed chunk is
	 * copied back into the mono buffer.
	 */
	public void analyze(float[][] buffer) {
		this.toMono(buffer, audioBufferMono);
		for (int offset = 0; offset < audioBufferMono.length; offset += analyserFrameSize) {
			System.arraycopy(audioBufferMono, offset, analysisBuffer, 0, analyserFrameSize);
			dcRemove.process(analysisBuffer);
			autoGain.process(analysisBuffer);
			stnAnalyser.process(analysisBuffer, analysisBuffer);
			System.arraycopy(analysisBuffer, 0, audioBufferMono, offset, analyserFrameSize);
		}
	}

	/**
	 * Channels are summed, not averaged, so two channels at 0.5 give 1.0.
	 */
	private void toMono(float[][] audioBufferMulti, float[] audioBufferMono) {
		System.arraycopy(audioBufferMulti[0], 0, audioBufferMono, 0, this.audioFrameSize);
		for (int chan = 1; chan < audioBufferMulti.length; ++chan) {
			for (int i = 0; i < this.audioFrameSize; ++i) {
				audioBufferMono[i] += audioBufferMulti[chan][i];
			}
		}
	}
}
