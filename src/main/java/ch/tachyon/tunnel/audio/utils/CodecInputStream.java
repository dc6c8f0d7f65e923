/*
 * Re-encodes text from one charset to another as a byte stream. Each read that finds the buffer
 * empty decodes up to 1024 chars from the source, encodes that chunk with the destination charset
 * into a byte array, and serves bytes from it one at a time.
 */
package ch.tachyon.tunnel.audio.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

public class CodecInputStream extends InputStream {

   private static final int BUFFER_SIZE = 1024;

   private final Charset dstCharset;
   private final Reader reader;

   private byte[] buffer;
   private int available;
   private int index;

   /**
    * Creates a recoding stream.
    *
    * @param source source {@link InputStream}
    * @param srcCharset source charset
    * @param dstCharset destination charset
    */
   public CodecInputStream(InputStream source, Charset srcCharset, Charset dstCharset) {
      this.dstCharset = dstCharset;
      this.reader = new InputStreamReader(source, srcCharset);
   }

   @Override
   public int read() throws IOException {
      if (index >= available) {
         // The extra slot holds the low surrogate read after a trailing high surrogate.
         char[] chars = new char[BUFFER_SIZE + 1];
         int amount = reader.read(chars, 0, BUFFER_SIZE);
         // Pulls the second half of a split surrogate pair into this chunk, so the pair is encoded
         // by the same writer.
         if (amount > 0 && Character.isHighSurrogate(chars[amount - 1])) {
            amount += Math.max(0, reader.read(chars, amount, 1)); // keep a surrogate pair in one chunk
         }
         if (amount > 0) {
            ByteArrayOutputStream output = new ByteArrayOutputStream(BUFFER_SIZE);
            Writer writer = new OutputStreamWriter(output, dstCharset);
            writer.write(chars, 0, amount);
            writer.flush();
            available = output.size();
            buffer = output.toByteArray();
            index = 0;
         }
      }
      // Still empty after refilling means the source reached end of stream.
      if (index >= available) {
         return -1;
      }
      // Masking yields 0 to 255, so a data byte is never mistaken for -1.
      return buffer[index++] & 0xFF;
   }

   @Override
   public void close() throws IOException {
      reader.close();
   }

}
