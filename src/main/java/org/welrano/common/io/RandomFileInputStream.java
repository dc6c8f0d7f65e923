/*
 * Reads a file as an InputStream through a read-only RandomAccessFile, so mark/reset work by
 * remembering a file offset and seeking back to it, with no readlimit.
 */
package org.welrano.common.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/** Input stream that uses a {@link RandomAccessFile} as delegate and supports mark/reset. */
public class RandomFileInputStream extends InputStream
{
	private final RandomAccessFile raFile;
	/**
	 * -1 means mark() was never called, -2 means getFilePointer failed inside mark(); any other
	 * value is the byte offset reset() seeks to.
	 */
	private long markPos = -1;

	public RandomFileInputStream(final File file) throws IOException
	{
		this.raFile = new RandomAccessFile(file, "r");
	}

	@Override
	public int read() throws IOException
	{
		return this.raFile.read();
	}

	@Override
	public int available() throws IOException
	{
		// Bytes left from the pointer to the end, cast to int; length 5000 with pointer 1200 gives
		// 3800.
		return (int)(this.raFile.length() - this.raFile.getFilePointer());
	}

	@Override
	public void close() throws IOException
	{
		this.raFile.close();
	}

	@Override
	public synchronized void mark(int readlimit)
	{
		try
		{
			markPos = this.raFile.getFilePointer();
		}
		catch (IOException ex)
		{
			markPos = -2;
		}
	}

	@Override
	public boolean markSupported()
	{
		return true;
	}

	/** Bulk reads are delegated directly to the {@link RandomAccessFile} instead of going through {@link #read()}. */
	@Override
	public int read(byte b[], int off, int len) throws IOException
	{
		return this.raFile.read(b, off, len);
	}

	@Override
	public int read(byte b[]) throws IOException
	{
		return this.raFile.read(b);
	}

	@Override
	public synchronized void reset() throws IOException
	{
		if (markPos == -2)
		{
			throw new IOException("mark() failed to get file pointer");
		}
		if (markPos == -1)
		{
			throw new IOException("No mark()");
		}
		this.raFile.seek(markPos);
	}

	public long getFilePointer() throws IOException
	{
		return this.raFile.getFilePointer();
	}

	public long getFileSize() throws IOException
	{
		return this.raFile.length();
	}

	@Override
	public long skip(long n) throws IOException
	{
		// skipBytes takes an int, so n is capped at Integer.MAX_VALUE; the return is the count
		// actually skipped, which stops at end of file.
		return this.raFile.skipBytes((int)Math.min(n, Integer.MAX_VALUE));
	}
}
