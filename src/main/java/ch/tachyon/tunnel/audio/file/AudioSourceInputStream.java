/*
 * Presents an IMultiChanAudioSource as a byte InputStream in a chosen sample encoding, so it can
 * be wrapped in an AudioInputStream. Bytes are produced in blocks of up to 32768 frames. Each
 * block is read from the source, interleaved, encoded into a byte buffer and then handed out one
 * byte at a time. A short block marks the end. An optional progress monitor is updated after each
 * block and again on close. An abort from the monitor is kept, not thrown, so the stream ends and
 * the caller can fetch it through aborted().
 */
package ch.tachyon.tunnel.audio.file;

import ch.tachyon.tunnel.audio.utils.IProgressMonitor;
import ch.tachyon.tunnel.audio.utils.OperationAbortedException;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.tritonus.share.sampled.Encodings;

public class AudioSourceInputStream extends InputStream
{
    /**
     * Frames per block; it sets the size of the per-channel, interleaved and byte buffers.
     */
    private static final int BUFFER_SIZE = 32768;
    private final IMultiChanAudioSource source;
    private final AudioEncodingType encoding;
    private final float[][] samples;
    private final float[] channels;
    private final byte[] buffer;
    private final int nbChannels;
    /**
     * bufferLength is the number of valid bytes in buffer and drops below its capacity only after
     * a short block; bufferOffset is the next byte to return.
     */
    private int bufferLength, bufferOffset;
    private final IProgressMonitor progress;
    private final long progressLength;
    private long progressOffset;
    /**
     * An abort caught from the progress monitor; once it is set, no more samples are read and no
     * more progress is reported.
     */
    private OperationAbortedException abortion;

    public AudioSourceInputStream(IMultiChanAudioSource source, int nbChannels,
            AudioEncodingType encoding, IProgressMonitor progress, long length)
    {
        this.source = source;
        this.encoding = encoding;
        this.nbChannels = nbChannels;
        samples = new float[nbChannels][BUFFER_SIZE];
        channels = new float[BUFFER_SIZE*nbChannels];
        buffer = new byte[BUFFER_SIZE*encoding.getBytesPerSample()*nbChannels];
        // The offset starts at the end of a full-length buffer, so the first read() fills a block.
        bufferLength = buffer.length;
        bufferOffset = buffer.length;
        this.progress = progress;
        this.progressLength = length;
    }

    @Override
    public int read() throws IOException
    {
        //end of last buffer, stream over
        if(bufferLength == 0)
            return -1;
        //end of current buffer, try and get more
        else if(bufferOffset >= bufferLength)
        {
            // A block that comes back with zero frames sets bufferLength to 0, which makes this
            // and every later read() return -1.
            fillNextBuffer();
            if(bufferLength == 0)
                return -1;
        }

        // The mask returns the byte as 0 to 255, as InputStream requires, so a byte of -1 does not
        // look like end of stream.
        return buffer[bufferOffset++]&0xff;
    }

    /**
     * Reads and encodes the next block. With 2 channels and 100 frames read, 100 is below 32768,
     * so bufferLength becomes 100 times the bytes per sample times 2.
     */
    private void fillNextBuffer() throws IOException
    {
        int nbFrames;
        // After an abort, the block is treated as empty, which ends the stream.
        if(abortion != null)
            nbFrames = 0;
        else
            nbFrames = source.readSamples(samples);
        //last buffer
        if(nbFrames < BUFFER_SIZE)
        {
            //fill extra samples with 0
            for(int chan = 0; chan < nbChannels; chan++)
                Arrays.fill(samples[chan], nbFrames, BUFFER_SIZE, 0);
            //only the frames actually read are available
            bufferLength = nbFrames*encoding.getBytesPerSample()*nbChannels;
        }
        bufferOffset = 0;
        // Interleaves only the frames that were read and encodes nbFrames*nbChannels samples into
        // the byte buffer.
        encodeChannels(samples, channels, nbFrames);
        encoding.encode(channels, buffer, nbFrames*nbChannels);

        if(progress != null && abortion == null)
        {
            try
            {
                // Reports the frames delivered before this block; the count is advanced only after
                // setProgress returns.
                progress.setProgress(progressOffset, progressLength);
                progressOffset += nbFrames;
            }
            catch(OperationAbortedException ex)
            {
                //keep the abortion; it can be retrieved with aborted()
                abortion = ex;
            }
        }
    }

    /**
     * The reverse of de-interleaving: frame i of channel c goes to target[i*nbChannels + c].
     */
    private void encodeChannels(float[][] source, float[] target, int nbFrames)
    {
        if(nbChannels == 1)
            System.arraycopy(source[0], 0, target, 0, nbFrames);
        else
        {
            for(int chan = 0; chan < nbChannels; chan++)
            {
                for(int i = 0; i < nbFrames; i++)
                    target[i*nbChannels + chan] = source[chan][i];
            }
        }
    }

    /** Returns and resets the abortion exception (if any). */
    public OperationAbortedException aborted()
    {
        // Clears the stored abort, so a second call returns null.
        OperationAbortedException result = abortion;
        abortion = null;
        return result;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Reports full progress on close, unless an abort has already been recorded.
        if(progress != null && abortion == null)
        {
            try
            {
                progress.setProgress(progressLength, progressLength);
            }
            catch(OperationAbortedException ex)
            {
                //keep the abortion; it can be retrieved with aborted()
                abortion = ex;
            }
        }
    }

    /**
     * Wraps the byte stream in an AudioInputStream whose frame length is the given length.
     */
    public static AudioInputStream createAudioInputStream(IMultiChanAudioSource source,
            AudioFormat format, IProgressMonitor progress, long length)
    {
        AudioSourceInputStream stream = createAudioSourceInputStream(source, format, progress, length);
        return new AudioInputStream(stream, format, length);
    }

    /**
     * Maps the format to an encoding: signed PCM at 8, 16, 24 or 32 bits, unsigned at 8 bits, and
     * IEEE float (double at 64 bits, float otherwise). Any other combination leaves encoding null.
     */
    public static AudioSourceInputStream createAudioSourceInputStream(IMultiChanAudioSource source,
            AudioFormat format, IProgressMonitor progress, long length)
    {
        AudioEncodingType encoding = null;
        int bits = format.getSampleSizeInBits();
        boolean bigEndian = format.isBigEndian();
        //types are checked with equals, because they're extensible in Java,
        //so a case statement will fail.
        if(format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED))
        {
            if(bits == 8)
                encoding = AudioEncodingType.ENC_8BIT_S;
            else if(bits == 16)
                encoding = bigEndian ? AudioEncodingType.ENC_16BIT_BE : AudioEncodingType.ENC_16BIT_LE;
            else if(bits == 24)
                encoding = bigEndian ? AudioEncodingType.ENC_24BIT_BE : AudioEncodingType.ENC_24BIT_LE;
            else if(bits == 32)
                encoding = bigEndian ? AudioEncodingType.ENC_32BIT_BE : AudioEncodingType.ENC_32BIT_LE;
        }
        else if(format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED))
        {
            if(bits == 8)
                encoding = AudioEncodingType.ENC_8BIT_U;
        }
        else if(format.getEncoding().equals(Encodings.PCM_IEEE_FLOAT))
        {
            if(bits == 64)
                encoding = bigEndian ? AudioEncodingType.ENC_DOUBLE_BE : AudioEncodingType.ENC_DOUBLE_LE;
            else
                encoding = bigEndian ? AudioEncodingType.ENC_FLOAT_BE : AudioEncodingType.ENC_FLOAT_LE;
        }
        if(encoding == null)
            throw new UnsupportedOperationException("Unsupported audio format. Only PCM_SIGNED" +
            		" 8/16/24/32bit, PCM_UNSIGNED 8bit and PCM_FLOAT are supported");
        // The channel count comes from format, and the source's own channel count is not checked
        // against it.
        AudioSourceInputStream stream = new AudioSourceInputStream(source, format.getChannels(), encoding, progress, length);
        return stream;
    }
}
