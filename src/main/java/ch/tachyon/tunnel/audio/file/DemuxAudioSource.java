/*
 * Connects multi-channel and single-channel audio sources in either direction. Built from an array
 * of single-channel sources, it reads them together as one multi-channel source. Built from a
 * multi-channel source, it hands out one single-channel view per requested channel. Those views
 * share the source: a view whose queue is empty reads a whole block from it, and each active
 * channel's part is queued so the other views can consume it at their own pace. One lock protects
 * the queues, and every view must be created before the first read.
 */
package ch.tachyon.tunnel.audio.file;

import ch.tachyon.tunnel.audio.utils.FormatUtils;
import ch.tachyon.tunnel.audio.utils.IOUtils;
import ch.tachyon.tunnel.common.AudioStreamFormat;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.common.utils.Monitor;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.sound.sampled.AudioFormat;

/**
 * Splits a multi-channel audio source into single-channel sources, buffering the read blocks per channel.
 * An array of {@link ISingleChanAudioSource} can also be read as one multi-channel source.
 */
public class DemuxAudioSource implements IMultiChanAudioSource, Closeable
{
    /**
     * Bounds for the length of a block read from the multi-channel source; a request outside
     * 128..32768 uses 2048.
     */
    private static final int MIN_MC_LENGTH = 128;
    private static final int DEFAULT_MC_LENGTH = 2048;
    private static final int MAX_MC_LENGTH = 32768;
    private final ISingleChanAudioSource[] audioSources;
    private final IMultiChanAudioSource mcAudioSource;
    //single channel sources, created on demand
    private final ISingleChanAudioSource[] resultSources;
    /**
     * One queue of pending sample arrays per channel, filled only for channels that have a view.
     */
    private final List<Queue<float[]>> channelQueues;
    /**
     * Read position inside the head array of each channel's queue; it returns to 0 when that array
     * is used up.
     */
    private final int[] channelIndex;
    /**
     * Channels for which getSourceForChannel created a view; blocks for other channels are
     * dropped.
     */
    private final BitSet activeChannels = new BitSet();
    private final Object lock = new Monitor("DemuxAudioSource");
    /**
     * Set by the first single-channel read; after that, getSourceForChannel refuses to create new
     * views.
     */
    private boolean started = false;

    /**
     * Wraps single-channel sources; the demux fields stay null because reads go straight to each
     * source.
     */
    public DemuxAudioSource(ISingleChanAudioSource[] audioSources)
    {
        this.audioSources = audioSources;
        this.mcAudioSource = null;
        resultSources = null;
        channelQueues = null;
        channelIndex = null;
    }

    /**
     * The channel count is read once here and sizes the views, queues and positions.
     */
    public DemuxAudioSource(IMultiChanAudioSource mcAudioSource)
    {
        this.mcAudioSource = mcAudioSource;
        this.audioSources = null;
        int nbChannels = mcAudioSource.getAudioFormat().getChannels();
        resultSources = new ISingleChanAudioSource[nbChannels];
        channelQueues = new ArrayList<Queue<float[]>>(nbChannels);
        for(int i = 0; i < nbChannels; i++)
            channelQueues.add(new LinkedList<float[]>());
        channelIndex = new int[nbChannels];
    }

    public AudioStreamFormat getAudioFormat()
    {
        if(mcAudioSource != null)
        {
            // A channel view has the source's rate, sample size and byte order with 1 channel, and
            // it is signed unless the source is unsigned PCM.
            AudioFormat af = FormatUtils.fromStreamFormat(mcAudioSource.getAudioFormat());
            AudioFormat result = new AudioFormat(af.getSampleRate(), af.getSampleSizeInBits(), 1,
                    !af.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED), af.isBigEndian());
            return FormatUtils.toStreamFormat(result);
        }
        // Uses the first source's format with the channel count set to the number of sources; an
        // empty array fails here.
        AudioFormat af = FormatUtils.fromStreamFormat(audioSources[0].getAudioFormat());
        AudioFormat result = new AudioFormat(af.getSampleRate(), af.getSampleSizeInBits(), audioSources.length,
                !af.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED), af.isBigEndian());
        return FormatUtils.toStreamFormat(result);
    }

    public int getNbChannels()
    {
        if(mcAudioSource != null)
            return mcAudioSource.getAudioFormat().getChannels();
        else
            return audioSources.length;
    }

    //function doesn't use locks. must be locked externally
    private void readNextMultiChanBlock(int length)
    {
        // Example: a remaining count of 64 reads a 2048-frame block, while 500 reads exactly 500.
        if(length < MIN_MC_LENGTH || length > MAX_MC_LENGTH)
            length = DEFAULT_MC_LENGTH;
        float[][] block = new float[channelIndex.length][length];
        int amount = mcAudioSource.readSamples(block);
        // A count of 0 or less queues nothing, and the caller takes the empty queue as end of
        // stream.
        if(amount <= 0)
            return;
        //fix length
        if(amount < length)
        {
            // A short read is copied into arrays of the exact length, so each queued array holds
            // only valid samples.
            float[][] shrunk = new float[block.length][amount];
            for(int c = 0; c < block.length; c++)
                System.arraycopy(block[c], 0, shrunk[c], 0, amount);
            block = shrunk;
        }
        //add data only for active channels
        for(int c = 0; c < block.length; c++)
            if(activeChannels.get(c))
                channelQueues.get(c).add(block[c]);
    }

    /**
     * Fills target for one channel and returns target.length, or fewer samples once the source is
     * exhausted.
     */
    int readSamples(int chan, float[] target)
    {
        //no multi-chan audio source? keep this fast
        if(audioSources != null)
            return audioSources[chan].readSamples(target);

        int remaining, offset;
        synchronized(lock)
        {
            //make sure no new sources are created
            started = true;
            remaining = target.length;
            offset = 0;
            Queue<float[]> queue = channelQueues.get(chan);
            // Copies from the queued arrays in order; one call can use up several arrays and
            // trigger several block reads.
            while(remaining > 0)
            {
                //end of queue: read until either we fill the block, or the queue has something
                if(queue.isEmpty())
                {
                    // An empty queue implies the previous array was fully used, so its position
                    // must be 0.
                    assert channelIndex[chan] == 0;
                    readNextMultiChanBlock(remaining);
                }
                //finished stream
                if(queue.isEmpty())
                    return offset;
                //read chunk
                float[] block = queue.peek();
                // Example: 300 samples still wanted and a 2048-sample array read up to 1900 gives
                // min(300, 148) = 148.
                int amount = Math.min(remaining, block.length-channelIndex[chan]);
                System.arraycopy(block, channelIndex[chan], target, offset, amount);
                offset += amount;
                remaining -= amount;
                //update chunk
                channelIndex[chan] += amount;
                if(channelIndex[chan] >= block.length)
                {
                    queue.remove();
                    channelIndex[chan] = 0;
                }
            }
        }

        return target.length;
    }

    /**
     * In single-source mode each channel is read into target[i], and the returned count is the one
     * from the last source.
     */
    public int readSamples(float[][] target)
    {
        if(mcAudioSource != null)
            return mcAudioSource.readSamples(target);
        int result = 0;
        for(int i = 0; i < audioSources.length; i++)
            result = audioSources[i].readSamples(target[i]);
        return result;
    }

    /** Returns the number of channels that can be accessed. */
    public int getNumberOfChannels()
    {
        if(mcAudioSource != null)
            return mcAudioSource.getAudioFormat().getChannels();
        else
            return audioSources.length;
    }

    /**
     * Views are created lazily and cached. Only the first request for a channel creates one, and
     * this must happen before any read, or the call throws.
     */
    public ISingleChanAudioSource getSourceForChannel(int chan)
    {
        //no multi-chan audio source? keep this fast
        if(audioSources != null)
            return audioSources[chan];
        if(resultSources[chan] == null)
        {
            synchronized(lock)
            {
                if(started)
                    throw new IllegalStateException("Cannot create a single chan source after reading has started. You must create all the sources before reading");
                resultSources[chan] = new SingleChanSource(chan);
                activeChannels.set(chan);
            }
        }
        return resultSources[chan];
    }

    /**
     * A single-channel view; closing it closes the whole demux and its underlying source.
     */
    class SingleChanSource implements ISingleChanAudioSource, Closeable
    {
        private final int chan;

        private SingleChanSource(int chan)
        {
            this.chan = chan;
        }

        public int readSamples(float[] target)
        {
            return DemuxAudioSource.this.readSamples(chan, target);
        }

        public void close()
        {
            DemuxAudioSource.this.close();
        }

        public AudioStreamFormat getAudioFormat() {
            return DemuxAudioSource.this.getAudioFormat();
        }
    }

    /**
     * Closes whichever underlying sources this instance was built on: the one multi-channel
     * source, or every single-channel source.
     */
    public void close()
    {
        //close all underlying resources
        if(mcAudioSource != null)
            IOUtils.close(mcAudioSource);
        if(audioSources != null)
            for(ISingleChanAudioSource source : audioSources)
                IOUtils.close(source);
    }
}
