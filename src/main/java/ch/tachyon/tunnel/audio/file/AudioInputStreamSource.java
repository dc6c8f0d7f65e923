/*
 * Reads an AudioInputStream as float samples, one array per channel. The constructor first
 * converts the incoming stream to linear PCM (signed, unsigned or IEEE float) through AudioSystem.
 * It then checks the resulting format and chooses an AudioEncodingType from the encoding, sample
 * size and byte order. Each readSamples call fills a reusable byte buffer from the stream, decodes
 * it into an interleaved float buffer and splits that into the caller's per-channel arrays. A
 * shared closed flag ends reading after end of stream, an abort or close, and the stream is closed
 * at most once.
 */
package ch.tachyon.tunnel.audio.file;

import ch.tachyon.tunnel.audio.utils.FormatUtils;
import ch.tachyon.tunnel.audio.utils.IOUtils;
import ch.tachyon.tunnel.audio.utils.OperationAbortedException;
import ch.tachyon.tunnel.common.AudioStreamFormat;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.tritonus.share.sampled.Encodings;

/**
 * Allows to read an AudioInputStream. Unlike in normal {@link AudioInputStream}, samples
 * can be read individually (useful when you don't want to worry about the encoding).
 */
class AudioInputStreamSource implements IMultiChanAudioSource, Closeable
{
    /**
     * Holds the stream produced by convertToLinear, not the stream passed in; format is that
     * stream's format.
     */
    private final AudioInputStream stream;
    private final AudioFormat format;
    private final int nbChannels;
    private final boolean bigEndian;
    private final int bitsPerSample;
    private final boolean unsigned;
    /**
     * Number of bytes per sample, used to turn a sample count into a byte count for reads.
     */
    private final int scale;
    private final AudioEncodingType encoding;
    /**
     * Scratch arrays that grow to the largest request seen and are reused on later reads; they
     * never shrink.
     */
    private byte[] buffer;
    private float[] samples;
    /**
     * Set at end of stream, on abort or on close; the read loop checks it so a finished stream is
     * not read again.
     */
    private boolean closed = false;

    public AudioInputStreamSource(AudioInputStream stream)
    {
        // Conversion comes first so that every check below runs on the linear format, not on the
        // source encoding.
        stream = convertToLinear(stream);

        this.stream = stream;
        this.format = stream.getFormat();
        this.nbChannels = format.getChannels();
        if(this.nbChannels == AudioSystem.NOT_SPECIFIED)
            throw new IllegalArgumentException("Number of channels is not specified");
        this.bigEndian = format.isBigEndian();
        // Uses the same 16-bit default that convertToLinear applies when the sample size is
        // unspecified.
        if(format.getSampleSizeInBits() == AudioSystem.NOT_SPECIFIED)
            this.bitsPerSample = 16;
        else
            this.bitsPerSample = format.getSampleSizeInBits();

        if(format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED))
            unsigned = false;
        else if(format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED))
            unsigned = true;
        else if(format.getEncoding().equals(Encodings.PCM_IEEE_FLOAT))
            unsigned = false;
        else
        {
            throw new IllegalArgumentException("Unsupported encoding: "+format.getEncoding());
        }
        // Of the unsigned formats, only 8-bit is accepted; 16-bit unsigned, for example, fails
        // here.
        if(unsigned && bitsPerSample != 8)
            throw new IllegalArgumentException("Unsigned format not supported for bits per sample of "+bitsPerSample);
        // Rounds bits up to whole bytes: 24 bits gives 31/8 = 3, and 12 bits gives 19/8 = 2.
        scale = (bitsPerSample + 7) / 8;

        if(format.getEncoding().equals(Encodings.PCM_IEEE_FLOAT))
        {
            // Float data with 64 bits uses the double encodings; any other size, including 32,
            // uses the float ones.
            if(bitsPerSample == 64)
                encoding = bigEndian ? AudioEncodingType.ENC_DOUBLE_BE : AudioEncodingType.ENC_DOUBLE_LE;
            else
                encoding = bigEndian ? AudioEncodingType.ENC_FLOAT_BE : AudioEncodingType.ENC_FLOAT_LE;
        }
        else
        {
            if(bitsPerSample == 8)
                encoding = unsigned ? AudioEncodingType.ENC_8BIT_U : AudioEncodingType.ENC_8BIT_S;
            else if(bitsPerSample == 16)
                encoding = bigEndian ? AudioEncodingType.ENC_16BIT_BE : AudioEncodingType.ENC_16BIT_LE;
            else if(bitsPerSample == 24)
                encoding = bigEndian ? AudioEncodingType.ENC_24BIT_BE : AudioEncodingType.ENC_24BIT_LE;
            else if(bitsPerSample == 32)
                encoding = bigEndian ? AudioEncodingType.ENC_32BIT_BE : AudioEncodingType.ENC_32BIT_LE;
            else
                throw new IllegalArgumentException("Unsupported bits per sample: "+bitsPerSample);
        }
    }

    /**
     * Requests a linear version of the source with the same rate, channels and byte order. If
     * AudioSystem rejects that direct target, it tries each candidate from getPcmFormatsFor in
     * order and keeps the first one accepted.
     */
    private static AudioInputStream convertToLinear(AudioInputStream stream)
    {
        AudioFormat sourceFormat = stream.getFormat();
        AudioInputStream result = null;
        IllegalArgumentException ex = null;
        try
        {
            //try with signed encoding first, then unsigned, and then float
            AudioFormat.Encoding encoding = AudioFormat.Encoding.PCM_SIGNED;
            // Keeps 8-bit unsigned and IEEE float as they are; everything else, including
            // compressed encodings, is asked for as signed PCM.
            if(sourceFormat.getSampleSizeInBits() == 8 && sourceFormat.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED))
                encoding = AudioFormat.Encoding.PCM_UNSIGNED;
            else if(sourceFormat.getEncoding().equals(Encodings.PCM_IEEE_FLOAT))
                encoding = Encodings.PCM_IEEE_FLOAT;
            int sampleSizeInBits = sourceFormat.getSampleSizeInBits();
            if(sampleSizeInBits == AudioSystem.NOT_SPECIFIED)
                sampleSizeInBits = 16;
            // Frame size is channels times bytes per sample, so 16-bit stereo gives 2*16/8 = 4
            // bytes, and frame rate equals sample rate.
            AudioFormat targetFormat = new AudioFormat(encoding, sourceFormat.getSampleRate(),
                    sampleSizeInBits, sourceFormat.getChannels(),
                    sourceFormat.getChannels()*sampleSizeInBits/8,
                    sourceFormat.getSampleRate(),sourceFormat.isBigEndian());
            result = AudioSystem.getAudioInputStream(targetFormat, stream);
            ex = null;
        }
        catch(IllegalArgumentException ex2)
        {
            ex = ex2;
        }
        // Only reached when the direct request threw; a failed candidate moves on to the next, and
        // success breaks out of the loop.
        if(ex != null)
        {
            for(AudioFormat targetFormat : getPcmFormatsFor(sourceFormat))
            {
                try
                {
                    result = AudioSystem.getAudioInputStream(targetFormat, stream);
                }
                catch(IllegalArgumentException ex2)
                {
                    continue;
                }
                break;
            }
        }
        // If no candidate worked, the exception from the first attempt is the one reported.
        if(result == null)
            throw ex;
        return result;
    }

    /** Collects the possible signed, unsigned and float PCM target formats for the given format. */
    private static List<AudioFormat> getPcmFormatsFor(AudioFormat sourceFormat)
    {
        List<AudioFormat> result = new ArrayList<AudioFormat>();
        AudioFormat[] targetFormatArr = AudioSystem.getTargetFormats(AudioFormat.Encoding.PCM_SIGNED, sourceFormat);
        if(targetFormatArr != null)
            result.addAll(Arrays.asList(targetFormatArr));
        targetFormatArr = AudioSystem.getTargetFormats(AudioFormat.Encoding.PCM_UNSIGNED, sourceFormat);
        if(targetFormatArr != null)
            result.addAll(Arrays.asList(targetFormatArr));
        targetFormatArr = AudioSystem.getTargetFormats(AudioFormat.Encoding.PCM_FLOAT, sourceFormat);
        if(targetFormatArr != null)
            result.addAll(Arrays.asList(targetFormatArr));
        return result;
    }

    /**
     * Reports the sample rate, sample size and channel count as signed little-endian, whatever the
     * actual encoding and byte order.
     */
    public AudioStreamFormat getAudioFormat()
    {
        AudioFormat aFmt = new AudioFormat(format.getSampleRate(),
                format.getSampleSizeInBits(), format.getChannels(), true, false);
        return FormatUtils.toStreamFormat(aFmt);
    }

    public AudioFormat getBaseFormat()
    {
        return format;
    }

    /**
     * Reads up to target[0].length frames into target and returns the number of frames read, which
     * is 0 once the stream is exhausted.
     */
    public int readSamples(float[][] target)
    {
        if(target.length != nbChannels)
            throw new IllegalArgumentException("Number fo channels does not match");
        int chanLength = target[0].length;
        int fullLength = chanLength*nbChannels;
        //convert to bytes
        int bLength = fullLength*scale;
        // Example: 1024 frames of 24-bit stereo needs 2048 samples and 2048*3 = 6144 bytes.
        if(buffer == null || buffer.length < bLength)
            buffer = new byte[bLength];
        if(samples == null || samples.length < fullLength)
            samples = new float[fullLength];

        try
        {
            //read bytes
            int amount = 0;
            // A single read may return fewer bytes than asked, so this loops until the buffer is
            // full or the stream ends.
            while(amount < bLength && !closed)
            {
                int read = stream.read(buffer, amount, bLength-amount);
                // At end of stream, closed is set and the stream is closed at once; amount keeps
                // whatever bytes came before.
                if(read < 0)
                {
                    closed = true;
                    stream.close();
                    break;
                }
                amount += read;
            }
            assert amount % (scale*nbChannels) == 0;

            //number of samples actually read
            fullLength = amount / scale;
            chanLength = fullLength / nbChannels;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        catch(OperationAbortedException ex)
        {
            // On abort the stream is closed once, unless it was already closed, and the exception
            // is passed on to the caller.
            if(!closed)
            {
                closed = true;
                IOUtils.close(stream);
            }
            throw ex;
        }

        // Decodes only the samples that were read, so stale data past fullLength in the reused
        // buffers is ignored.
        encoding.decode(buffer, samples, fullLength);

        //split channels
        decodeChannels(samples, target, chanLength);

        return chanLength;
    }

    /**
     * Splits interleaved samples into channels: in stereo, samples[2*i] goes to channel 0 and
     * samples[2*i+1] to channel 1. Mono is a plain copy.
     */
    private void decodeChannels(float[] samples, float[][] target, int chanLength)
    {
        if(nbChannels == 1)
            System.arraycopy(samples, 0, target[0], 0, chanLength);
        else
        {
            for(int chan = 0; chan < nbChannels; chan++)
            {
                for(int i = 0; i < chanLength; i++)
                    target[chan][i] = samples[i*nbChannels + chan];
            }
        }
    }

    public int getNbChannels()
    {
        return nbChannels;
    }

    public void close()
    {
        // The flag keeps a second close, from this method, readSamples or the finalizer, from
        // closing the stream again.
        if(!closed)
        {
            closed = true;
            IOUtils.close(stream);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        close();
    }
}
