/*
 * Lets a caller push blocks of per-channel float audio while a background thread writes them to an
 * OutputStream as an audio file. write() stores the data in one FloatQueue per channel, and the
 * inner AudioSource hands it to AudioFileIO.saveAudioFile on the save thread. Both sides wait and
 * notify on one shared lock. The constructor starts the thread, so writes may follow at once.
 * close() sets eof so the reader drains what is left, then joins the thread and rethrows any
 * IOException from the save.
 */
package org.welrano.common.audio.file;

import ch.tachyon.tunnel.common.AudioStreamFormat;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.utils.Monitor;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;

public class SimpleAudioFileWriter implements Closeable
{
	private final OutputStream target;
	private final AudioFileFormat format;
	private final int nbChans;
	private final IMultiChanAudioSource source;
	private final FloatQueue[] queues;
	/**
	 * Guards queues, eof and error, and carries the wait/notify signals between the writer and the
	 * save thread.
	 */
	private final Object lock = new Monitor("AudioFileWriter");
	private boolean eof = false;
	private final Thread saveThread;
	private IOException error;

	public SimpleAudioFileWriter(OutputStream target, AudioFileFormat format, int queueCapacity)
	{
		this.target = target;
		this.format = format;
		this.nbChans = format.getFormat().getChannels();
		this.queues = new FloatQueue[nbChans];
		
		for (int chan = 0; chan < nbChans; chan++)
			queues[chan] = new FloatQueue(queueCapacity);

		this.source = new AudioSource();
			
		// spawn thread to do the saving
		saveThread = new Thread(this::save, "saveThread");
		saveThread.start();
	}

	private void save()
	{
		try
		{
			// The save pulls its audio through source, so it blocks inside readSamples whenever
			// the queues hold too little.
			AudioFileIO.saveAudioFile(source, format.getFrameLength(), target, format, null);
		}
		catch (IOException ex)
		{
			synchronized(lock)
			{
				// no more reading: let write and close report it
				error = ex;
				// notifyAll wakes a writer blocked on full queues, so it sees the error instead of
				// waiting on.
				lock.notifyAll();
			}
		}
	}
	
	class AudioSource implements IMultiChanAudioSource
	{
		@Override
		public AudioStreamFormat getAudioFormat()
		{
			return new AudioStreamFormat(format.getFormat().getSampleRate(), format.getFormat().getChannels(), format.getFormat().getSampleSizeInBits());
		}
	
		@Override
		public int readSamples(float[][] target)
		{
			// Only queues[0] is checked for fill level, since write() pushes the same count into
			// every channel.
			int requested = target[0].length;
			int nbChans = target.length;
	
			// Blocks until a full block is queued or eof is set. After eof it returns whatever
			// remains, for example 100 frames for a 4096-frame request, and it returns 0 once the
			// queues are empty.
			synchronized(lock)
			{
				// wait until sufficient data within queues
				while (!eof && queues[0].getSize() < requested)
				{
					try
					{
						lock.wait();
					}
					catch (InterruptedException ex)
					{
						throw new RuntimeException(ex);
					}
				}
	
				// read audio from queues into target
				int amount = Math.min(requested, queues[0].getSize());
				for (int chan = 0; chan < nbChans; chan++)
					queues[chan].popArray(target[chan], 0, amount);
	
				// notify others that we read some audio
				lock.notify();
				
				// return number of frames read
				return amount;
			}
		}
	
		@Override
		public void close()
		{
			// ignore
		}
	}
		

	/**
	 * Every data[chan] must match the length of data[0], and that length must not exceed the queue
	 * capacity; otherwise the wait for space ends only if the save fails.
	 */
	public void write(float[][] data)
	{
		int amount = data[0].length;
	
		synchronized(lock)
		{
			// wait until sufficient space within queues
			while (error == null && queues[0].getSize() + amount > queues[0].getCapacity())
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException ex)
				{
					throw new RuntimeException(ex);
				}
			}
			// Once the save has failed, every later write throws a RuntimeException wrapping that
			// IOException.
			if (error != null)
				throw new RuntimeException(error);
	
			// write audio from data into queues
			for (int chan = 0; chan < nbChans; chan++)
				queues[chan].pushArray(data[chan]);
	
			// notify others that we added some audio
			lock.notify();
		}
	}
	
	@Override
	public void close() throws IOException
	{
		synchronized(lock)
		{
			eof = true;
			lock.notify();
		}
		try
		{
			// Joining makes close return only after the save thread has finished, so any error it
			// set is seen here.
			saveThread.join();
		}
		catch (InterruptedException ex)
		{
			throw new RuntimeException(ex);
		}
		if (error != null)
			throw error;
	}
}
