/*
 * Stream helpers: closing resources with unchecked exceptions, loading properties from UTF-8 text,
 * and reading a stream fully.
 */
package ch.tachyon.tunnel.audio.utils;

import ch.tachyon.tunnel.common.utils.Utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.Properties;

public class IOUtils {

   /**
    * Closes a resource and casts any {@link IOException} into a {@link RuntimeException}
    *
    * @param c {@link Closeable} to close
    */
   public static void close(Closeable c) {
      // A null resource is a no-op.
      if (c == null) {
         return;
      }
      try {
         c.close();
      } catch (IOException ex) {
         // Below Java 8 UncheckedIOException does not exist, so a plain RuntimeException wraps the
         // error.
         if (Utils.isBelowJava18()) {
            throw new RuntimeException(ex);
         }
         try {
            // 1.8 code, avoid class loading error by deferring load through reflection
            final Class<?> clazz = Class.forName("java.io.UncheckedIOException");
            final Constructor<?> cons = clazz.getConstructor(IOException.class);
            throw (RuntimeException) cons.newInstance(ex);
         } catch (ClassNotFoundException ex2) {
            throw new RuntimeException(ex);
         } catch (SecurityException ex1) {
            throw new RuntimeException(ex);
         } catch (NoSuchMethodException ex1) {
            throw new RuntimeException(ex);
         } catch (IllegalArgumentException ex1) {
            throw new RuntimeException(ex);
         } catch (InstantiationException ex1) {
            throw new RuntimeException(ex);
         } catch (IllegalAccessException ex1) {
            throw new RuntimeException(ex);
         } catch (InvocationTargetException ex1) {
            throw new RuntimeException(ex);
         }
      }
   }

   /**
    * Close a resource if it is closeable
    *
    * @param c object
    */
   public static void close(Object c) {
      // Objects that are not Closeable, null included, are ignored.
      if (c instanceof Closeable) {
         close((Closeable) c);
      }
   }

   public static void loadUtf8Properties(InputStream input, Properties properties) throws IOException {
      // Properties.load on a byte stream reads ISO-8859-1, so the UTF-8 input is re-encoded to it
      // first; characters outside that charset cannot be represented and are replaced.
      final CodecInputStream codec = new CodecInputStream(input, Charset.forName("UTF-8"), Charset.forName("ISO-8859-1"));
      properties.load(codec);
   }

   public static byte[] readAll(InputStream input) throws IOException {
      // Reads until end of stream without closing the stream.
      return input.readAllBytes();
   }

}
