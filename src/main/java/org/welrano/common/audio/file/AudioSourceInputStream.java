/*
 * Turns a multi-channel float audio source into a byte stream in a chosen sample encoding, so
 * javax.sound can read it as an AudioInputStream. read() hands out bytes from an internal buffer.
 * When that buffer is drained, fillNextBuffer pulls up to BUFFER_SIZE frames per channel from the
 * source, interleaves them in encodeChannels and encodes them into bytes. createAudioInputStream
 * picks the encoding from an AudioFormat and wraps a new stream in that format. An optional
 * progress monitor is told the frame count before each block, and its abort surfaces as an
 * IOException.
 */
package org.welrano.common.audio.file;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;
import org.tritonus.share.sampled.Encodings;

public class AudioSourceInputStream extends InputStream
{
	/**
	 * Frames per channel requested from the source in one block.
	 */
	private static final int BUFFER_SIZE = 32768;

	private final IMultiChanAudioSource source;
	private final AudioEncodingType encoding;
	/**
	 * samples holds one block per channel as the source delivers it; channels holds the same
	 * frames interleaved, frame by frame, ready for encoding.
	 */
	private final float[][] samples;
	private final float[] channels;
	private final byte[] buffer;
	private final int nbChannels;

	private int bufferLength;
	private int bufferOffset;

	private final IProgressMonitor progress;
	private final long progressLength;
	private long progressOffset;

	public AudioSourceInputStream(IMultiChanAudioSource source, AudioEncodingType encoding, IProgressMonitor progress, long progressLength)
	{
		this.source = source;
		this.encoding = encoding;
		this.nbChannels = source.getAudioFormat().getChannels();
		this.samples = new float[nbChannels][BUFFER_SIZE];
		this.channels = new float[BUFFER_SIZE * nbChannels];
		// Byte size of one encoded block; for example, stereo with 2 bytes per sample gives 32768
		// * 2 * 2 = 131072.
		this.buffer = new byte[BUFFER_SIZE * encoding.getBytesPerSample() * nbChannels];
		this.bufferLength = buffer.length;
		// Starting the offset at the end makes the first read() fill a block before it returns
		// anything.
		this.bufferOffset = buffer.length;
		this.progress = progress;
		this.progressLength = progressLength;
	}

	@Override
	public int read() throws IOException
	{
		// A zero length means an earlier read already hit end of stream, so the source is not
		// asked again.
		if (bufferLength == 0)
			return -1;

		if (bufferOffset >= bufferLength)
		{
			fillNextBuffer();
			if (bufferLength == 0)
				return -1;
		}

		// Masking returns the byte as 0..255, which keeps -1 free to signal end of stream as
		// InputStream requires.
		return buffer[bufferOffset++] & 0xFF;
	}

	private void fillNextBuffer() throws IOException
	{
		int nbFrames = source.readSamples(samples);
		// A short read marks the tail: the rest of every channel block is zeroed and the byte
		// length shrinks to the frames actually read. A read of zero frames gives length 0, which
		// read() treats as end of stream.
		if (nbFrames < BUFFER_SIZE)
		{
			// tail, write 0's
			for (int chan = 0; chan < nbChannels; chan++)
				Arrays.fill(samples[chan], nbFrames, BUFFER_SIZE, 0.0f);
			bufferLength = nbFrames * encoding.getBytesPerSample() * nbChannels;
		}
		bufferOffset = 0;

		encodeChannels(samples, channels, nbFrames);
		encoding.encode(channels, buffer, nbFrames * nbChannels);

		if (progress != null)
		{
			try
			{
				// Reports the frames finished before this block, so the reported count lags by one
				// block.
				progress.setProgress(progressOffset, progressLength);
			}
			catch (OperationAbortedException ex)
			{
				// Wrapping the abort as an IOException lets it pass through the signature of
				// InputStream.read.
				throw new IOException("Interrupted");
			}
			progressOffset += nbFrames;
		}
	}

	/**
	 * Interleaves the per-channel arrays so that frame i of channel c lands at i * nbChannels + c;
	 * in stereo, frame 3 of the right channel goes to index 7. Mono needs no reordering and is
	 * copied straight across.
	 */
	private void encodeChannels(float[][] source, float[] target, int nbFrames)
	{
		if (nbChannels != 1)
		{
			for (int chan = 0; chan < nbChannels; chan++)
			{
				for (int i = 0; i < nbFrames; i++)
					target[i * nbChannels + chan] = source[chan][i];
			}
		}
		else
			System.arraycopy(source[0], 0, target, 0, nbFrames);
	}

	/**
	 * Maps encoding and sample size to an AudioEncodingType. Signed PCM takes 8, 16, 24 or 32 bits
	 * and unsigned PCM only 8. For IEEE float, 64 bits selects double and any other size selects
	 * float. Every other combination throws.
	 */
	public static AudioInputStream createAudioInputStream(IMultiChanAudioSource source, AudioFormat format, IProgressMonitor progress, long progressLength)
	{
		AudioEncodingType encoding = null;
		int bits = format.getSampleSizeInBits();
		boolean bigEndian = format.isBigEndian();
		if (format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED))
		{
			if (bits == 8)
				encoding = AudioEncodingType.ENC_8BIT_S;
			else if (bits == 16)
				encoding = bigEndian ? AudioEncodingType.ENC_16BIT_BE : AudioEncodingType.ENC_16BIT_LE;
			else if (bits == 24)
				encoding = bigEndian ? AudioEncodingType.ENC_24BIT_BE : AudioEncodingType.ENC_24BIT_LE;
			else if (bits == 32)
				encoding = bigEndian ? AudioEncodingType.ENC_32BIT_BE : AudioEncodingType.ENC_32BIT_LE;
		}
		else if (format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED))
		{
			if (bits == 8)
				encoding = AudioEncodingType.ENC_8BIT_U;
		}
		else if (format.getEncoding().equals(Encodings.PCM_IEEE_FLOAT))
		{
			if (bits == 64)
				encoding = bigEndian ? AudioEncodingType.ENC_DOUBLE_BE : AudioEncodingType.ENC_DOUBLE_LE;
			else
				encoding = bigEndian ? AudioEncodingType.ENC_FLOAT_BE : AudioEncodingType.ENC_FLOAT_LE;
		}
		if (encoding == null)
			throw new UnsupportedOperationException("Unsupported audio format. Only PCM_SIGNED 8/16/24/32bit, PCM_UNSIGNED 8bit and PCM_FLOAT are supported");

		AudioSourceInputStream stream = new AudioSourceInputStream(source, encoding, progress, progressLength);
		// progressLength serves both as the frame length of the returned stream and as the
		// progress total.
		return new AudioInputStream(stream, format, progressLength);
	}
}
