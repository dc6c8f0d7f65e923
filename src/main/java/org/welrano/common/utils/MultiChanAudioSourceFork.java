package org.welrano.common.utils;

import ch.tachyon.tunnel.common.AudioStreamFormat;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;

/**
 * Fork a multi-channel audio source for multiple independent readers.
 *
 */
public class MultiChanAudioSourceFork {

	/**
	 * Flag to log buffer enlargements.
	 */
	private static final boolean LOG_ENLARGE = false;
	
	/**
	 * Flag to log reads in the fork.
	 */
	private static final boolean LOG_READ = false;


	/**
	 * The underlying source to be forked.
	 */
	private final IMultiChanAudioSource target;
	
	/**
	 * The number of readers.
	 */
	private final int nbReaders;
	
	/**
	 * The number of audio channels.
	 */
	private final int nbChannels;
	
	/**
	 * The reader sources.
	 */
	private final IMultiChanAudioSource[] sources;
	
	/**
	 * A symbolic name used for debugging.
	 */
	private final String name;
	
	/**
	 * The individual reader names (only for debugging).
	 */
	private final String[] readerNames;
	
	/**
	 * Samples shared by all readers, one array per channel; index 0 is the oldest sample some
	 * reader may still need.
	 */
	private float[][] buffer;
	private int size; // number of samples written at beginning
	private int capacity; // buffer size
	private int[] indexes; // current read positions (from zero)
	private float[][] toAdd;

	/**
	 * Create a new multi-channel fork.
	 * @param target the source being forked
	 * @param nbReaders the number of forked parallel readers
	 * @param nbChannels the number of audio channels 
	 * @param name a symbolic name used for debugging
	 * @param readerNames the reader names, one per reader
	 */
	public MultiChanAudioSourceFork( final IMultiChanAudioSource target,
									int nbReaders,
									int nbChannels,
									String name,
									String[] readerNames ) {
		
		this.target = target;
		this.nbReaders = nbReaders;
		this.nbChannels = nbChannels;

		this.name = name;
		this.readerNames = readerNames;
		
		// Every reader needs exactly one name.
		if( nbReaders != readerNames.length ) throw new java.lang.IllegalArgumentException();
		
		indexes = new int[nbReaders];
		buffer = new float[nbChannels][0];
		size = 0;
		capacity = 0;
		sources = new IMultiChanAudioSource[nbReaders];
		for( int i=0 ; i<nbReaders ; i++ ) {
			sources[i] = new ReaderSource(i);
		}
		
		toAdd = new float[nbChannels][];
	}

	/**
	 * readerNum runs from 0 to nbReaders-1; each call for the same number returns the same
	 * instance.
	 */
	public IMultiChanAudioSource getSource( final int readerNum ) {
		return sources[readerNum];
	}
	
	/**
	 * @param readerNum the reader number
	 * @param output the float arrays to be filled
	 * @return the number of samples actually copied to the float arrays
	 */
	private int readSamples( final int readerNum, final float[][] output ) {
		
		// The request size comes from the first channel, so output needs nbChannels arrays at
		// least this long.
		int amount = output[0].length;
		
		
		// Compaction runs only when this reader would pass the buffered data; it drops the samples
		// every reader has already consumed and shifts all positions down by that amount.
		if( indexes[readerNum]+amount > size ) {
			/*
			 * Not enough unused data in the buffer.
			 * Remove data that has already been read by all readers.
			 */
			int minIndex = capacity;
			for( int i=0 ; i<nbReaders ; i++ ) {
				if( indexes[i] < minIndex ) {
					minIndex = indexes[i];
				}
			}
			if( minIndex > 0 ) {
				for( int chan=0 ; chan<nbChannels ; chan++ ) {
					System.arraycopy(buffer[chan], minIndex, buffer[chan], 0, size-minIndex);
				}
				size -= minIndex;
				for( int i=0 ; i<nbReaders ; i++ ) {
					indexes[i] -= minIndex;
				}
			}
		}
		
		// The request does not fit the array: read max(shortfall, capacity) fresh samples, so a
		// full read at least doubles the array. Example: capacity 512, size 512, reader at 512
		// asking 512 reads 512 and grows to 1024.
		if( indexes[readerNum]+amount > capacity ) {
			// not enough data and capacity: enlarge the buffer
			int remaining = Math.max(indexes[readerNum]+amount-size, capacity);
			float[][] toAdd = new float[nbChannels][remaining];
			int read = target.readSamples(toAdd);
			// A read of zero or less leaves the buffer untouched; the reader then gets only what
			// is left.
			if( read > 0 ) {
				float[][] newBuffer = new float[nbChannels][size+read];
				for( int chan=0 ; chan<nbChannels ; chan++ ) {
					System.arraycopy(buffer[chan], 0, newBuffer[chan], 0, size);
					System.arraycopy(toAdd[chan], 0, newBuffer[chan], size, read);
				}
				buffer = newBuffer;
				capacity = newBuffer[0].length;
				size += read;
			}
		} else if( indexes[readerNum]+amount > size ) {
			// not enough data: read and append into buffer
			int remaining = capacity-size;
			for( int chan=0 ; chan<nbChannels ; chan++ ) {
				toAdd[chan] = new float[remaining];
			}
			int read = target.readSamples(toAdd);
			
			if( read > 0 ) {
				for( int chan=0 ; chan<nbChannels ; chan++ ) {
					System.arraycopy(toAdd[chan], 0, buffer[chan], size, read);
				}
				size += read;
			}
		}
		
		// not enough data: trim count to available size
		if( indexes[readerNum]+amount > size ) {
			amount = size - indexes[readerNum];
		}
		
		for( int chan=0 ; chan<nbChannels ; chan++ ) {
			System.arraycopy(buffer[chan], indexes[readerNum], output[chan], 0, amount);
		}
		
		indexes[readerNum] += amount;
		return amount;
		
	}
	
	/**
	 * Class implementing the source seen by a reader.
	 */
	class ReaderSource implements IMultiChanAudioSource
	{
		
		private final int readerNum;
		
		public ReaderSource( final int readerNum ) {
			this.readerNum = readerNum;
		}

		@Override
		public AudioStreamFormat getAudioFormat() {
			return target.getAudioFormat();
		}
		
		@Override
		public int readSamples( final float[][] target ) {
			return MultiChanAudioSourceFork.this.readSamples(readerNum, target);
		}
		
		@Override
		public void close() {
		}

	}
	
}
