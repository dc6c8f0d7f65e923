/*
 * Re-encodes text from a source byte stream in one charset into bytes of another, one byte per
 * read() call. Characters are decoded through an InputStreamReader, encoded chunk by chunk into an
 * in-memory byte array, and served from that array until it runs out.
 */
package org.welrano.common.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

public class CodecInputStream extends InputStream
{
	private static final int BUFFER_SIZE = 1024;
	
	private final Charset dstCharset;
	private final Reader reader;
	private byte[] buffer;
	private int available;
	private int index;

	public CodecInputStream(InputStream srcStream, Charset srcCharset, Charset dstCharset)
	{
		this.dstCharset = dstCharset;
		this.reader = new InputStreamReader(srcStream, srcCharset);
	}

	@Override
	public int read() throws IOException
	{
		if (this.index >= this.available)
		{
			// The slot beyond BUFFER_SIZE holds the low surrogate pulled in when a chunk ends on a
			// high surrogate.
			char[] charBuf = new char[BUFFER_SIZE + 1];
			int readCount = reader.read(charBuf, 0, BUFFER_SIZE);
			if (readCount > 0 && Character.isHighSurrogate(charBuf[readCount - 1]))
				readCount += Math.max(0, reader.read(charBuf, readCount, 1)); // keep a surrogate pair in one chunk
			if (readCount > 0)
			{
				final ByteArrayOutputStream bs = new ByteArrayOutputStream(BUFFER_SIZE);
				Writer writer = new OutputStreamWriter(bs, dstCharset);
				writer.write(charBuf, 0, readCount);
				writer.flush();
				this.available = bs.size();
				this.buffer = bs.toByteArray();
				this.index = 0;
			}
		}
		// Reached when the reader gave no characters, leaving the old buffer exhausted.
		if (this.index >= this.available) return -1;
		// Masking maps a byte such as 0xE9 to 233 instead of -23, keeping -1 for end of stream.
		return this.buffer[this.index++] & 0xFF;
	}

	@Override
	public void close() throws IOException
	{
		reader.close();
	}
}
