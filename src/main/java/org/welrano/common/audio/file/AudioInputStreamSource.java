package org.welrano.common.audio.file;

import ch.tachyon.tunnel.audio.utils.IOUtils;
import ch.tachyon.tunnel.common.AudioStreamFormat;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.tritonus.share.sampled.Encodings;

/**
 * Reads interleaved linear PCM from a JavaSound stream and splits it into one float array per
 * channel.
 */
public class AudioInputStreamSource implements IMultiChanAudioSource {
    private final AudioInputStream stream;
    private final AudioFormat format;
    private final int nbChannels;
    private final boolean bigEndian;
    private final int bitsPerSample;
    private final boolean unsigned;
    private final int scale;
    private final AudioEncodingType encoding;

    private byte[] buffer;
    private float samples[];

    public AudioInputStreamSource(AudioInputStream stream) {
        // Converted first, so every field below describes the linear stream rather than the
        // source.
        stream = convertToLinear(stream);

        this.stream = stream;
        format = stream.getFormat();
        nbChannels = format.getChannels();
        if (nbChannels == AudioSystem.NOT_SPECIFIED)
            throw new IllegalArgumentException("Number of channels is not specified");
        bigEndian = format.isBigEndian();

        // Same 16-bit default as convertToLinear, so the format and the decoder agree.
        if (format.getSampleSizeInBits() == AudioSystem.NOT_SPECIFIED)
            bitsPerSample = 16;
        else
            bitsPerSample = format.getSampleSizeInBits();

        if (format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)) {
            unsigned = false;
        } else if (format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
            unsigned = true;
        } else if (format.getEncoding().equals(Encodings.PCM_IEEE_FLOAT)) {
            unsigned = false;
        } else {
            throw new IllegalArgumentException("Unsupported encoding: " + format.getEncoding());
        }

        if (unsigned && bitsPerSample != 8) {
            throw new IllegalArgumentException("Unsigned format not supported for bits per sample of " + bitsPerSample);
        }

        // bits per sample to number of bytes
        scale = (bitsPerSample + 7) / 8;

        // determine right encoding type
        if (format.getEncoding().equals(Encodings.PCM_IEEE_FLOAT)) {
            if (bitsPerSample == 64) {
                encoding = bigEndian ? AudioEncodingType.ENC_DOUBLE_BE : AudioEncodingType.ENC_DOUBLE_LE;
            } else {
                encoding = bigEndian ? AudioEncodingType.ENC_FLOAT_BE : AudioEncodingType.ENC_FLOAT_LE;
            }
        } else if (bitsPerSample == 8) {
            encoding = unsigned ? AudioEncodingType.ENC_8BIT_U : AudioEncodingType.ENC_8BIT_S;
        } else if (bitsPerSample == 16) {
            encoding = bigEndian ? AudioEncodingType.ENC_16BIT_BE : AudioEncodingType.ENC_16BIT_LE;
        } else if (bitsPerSample == 24) {
            encoding = bigEndian ? AudioEncodingType.ENC_24BIT_BE : AudioEncodingType.ENC_24BIT_LE;
        } else if (bitsPerSample == 32) {
            encoding = bigEndian ? AudioEncodingType.ENC_32BIT_BE : AudioEncodingType.ENC_32BIT_LE;
        } else {
            throw new IllegalArgumentException("Unsupported bits per sample: " + bitsPerSample);
        }
    }

    /**
     * Keeps 8-bit unsigned and float, and turns everything else into signed PCM at the same sample
     * size. AudioSystem throws IllegalArgumentException when it has no such conversion.
     */
    private static AudioInputStream convertToLinear(AudioInputStream stream) {
        AudioFormat sourceFormat = stream.getFormat();
        AudioFormat.Encoding encoding = AudioFormat.Encoding.PCM_SIGNED;
        if (sourceFormat.getSampleSizeInBits() == 8 && sourceFormat.getEncoding()
                .equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
            encoding = AudioFormat.Encoding.PCM_UNSIGNED;
        } else if (sourceFormat.getEncoding().equals(Encodings.PCM_IEEE_FLOAT)) {
            encoding = Encodings.PCM_IEEE_FLOAT;
        }

        // adjust format
        int sampleSizeInBits = sourceFormat.getSampleSizeInBits();
        if (sampleSizeInBits == AudioSystem.NOT_SPECIFIED)
            sampleSizeInBits = 16;
        //noinspection MagicConstant
        AudioFormat targetFormat = new AudioFormat(encoding, sourceFormat.getSampleRate(), sampleSizeInBits, sourceFormat
                .getChannels(), sourceFormat.getChannels() * sampleSizeInBits / 8,
                                                   sourceFormat.getSampleRate(), sourceFormat.isBigEndian());
        AudioInputStream result = AudioSystem.getAudioInputStream(targetFormat, stream);
        return result;
    }

    /**
     * target must hold one array per channel, and target[0].length sets the frames requested.
     * Returns the frames actually read, which is 0 at end of stream.
     */
    @Override
    public int readSamples(float[][] target) {
        // check channels
        if (target.length != nbChannels)
            throw new IllegalArgumentException("Number fo channels does not match");

        // get required lengths
        final int chanLength = target[0].length;
        // Example: 2 channels, 1024 frames, 16 bits give 2048 samples and 4096 bytes.
        int fullLength = chanLength * nbChannels;
        final int bLength = fullLength * scale;

        // check buffer's length, resize if needed
        if (buffer == null || buffer.length < bLength)
            buffer = new byte[bLength];

        if (samples == null || samples.length < fullLength)
            samples = new float[fullLength];

        // read raw bytes until the buffer is full or the stream ends
        try {
            int amount = 0;
            // A single read may return fewer bytes than asked. Stop only when the buffer is full
            // or the stream ends.
            while (amount < bLength) {
                int read = stream.read(buffer, amount, bLength - amount);
                if (read < 0)
                    break;
                amount += read;
            }

            assert amount % (scale * nbChannels) == 0; // an integer number of frames must have been read

            // Bytes back to samples across all channels, so a short final read shrinks the count.
            fullLength = amount / scale;
        } catch (IOException ex) {
            // Read failures surface unchecked.
            throw new RuntimeException(ex);
        }

        // decode samples
        encoding.decode(buffer, samples, fullLength);

        // Only the frames read are written. Entries past them in each target array keep their old
        // contents.
        decodeChannels(samples, target, fullLength / nbChannels);

        return fullLength / nbChannels;
    }

    @Override
    public AudioStreamFormat getAudioFormat() {
        AudioStreamFormat fmt = new AudioStreamFormat(format.getSampleRate(), format.getChannels(), format.getSampleSizeInBits());
        fmt.setAudioFormat(format);
        return fmt;
    }

    private void decodeChannels(float[] samples, float[][] target, int chanLength) {
        // write samples to user's channels
        if (nbChannels != 1) {
            for (int chan = 0; chan < nbChannels; ++chan) {
                for (int i = 0; i < chanLength; ++i) {
                    // Frame i of channel c sits at i * nbChannels + c. With 2 channels, samples[5]
                    // is channel 1, frame 2.
                    target[chan][i] = samples[i * nbChannels + chan];
                }
            }
        } else {
            // Mono needs no deinterleaving.
            System.arraycopy(samples, 0, target[0], 0, chanLength);
        }
    }

    public int getNbChannels() {
        return nbChannels;
    }
    @Override
    public void close() {
        // Closes the converted stream, which wraps the one passed to the constructor.
        IOUtils.close(stream);
    }
}
