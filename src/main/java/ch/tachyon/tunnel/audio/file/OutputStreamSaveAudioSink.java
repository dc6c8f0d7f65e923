/*
 * Bridges a push-style sink to a pull-style file encoder. The constructor starts a thread that
 * runs AudioFileIO.saveAudioFile on an internal source, and each writeSamples call hands a copy of
 * its samples to that thread through an Exchanger. The thread's readSamples slices those buffers
 * into whatever block size the encoder asks for, keeping leftovers in srcBuffer and srcOffset
 * between calls. When the save ends, the thread marks the sink aborted and releases blocked
 * callers; close stops the thread and rethrows a stored IOException.
 */
package ch.tachyon.tunnel.audio.file;

import ch.tachyon.tunnel.audio.utils.FormatUtils;
import ch.tachyon.tunnel.audio.utils.IProgressMonitor;
import ch.tachyon.tunnel.audio.utils.OperationAbortedException;
import ch.tachyon.tunnel.common.AudioStreamFormat;
import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.utils.Debug;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Exchanger;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFileFormat;

public class OutputStreamSaveAudioSink implements IMultiChanAudioSink, Closeable {

   private final Thread writer;
   /**
    * Each transfer pairs a caller passing a filled buffer with the writer thread passing null.
    */
   private final Exchanger<float[][]> exchanger = new Exchanger<>();

   /** Buffers used by exchanger */
   private float[][] dstBuffer1;
   /**
    * writeSamples fills one buffer and swaps the two after each exchange, so its next call does
    * not overwrite the buffer the writer thread is still draining.
    */
   private float[][] dstBuffer2;
   /** Source buffer for the conversion loop */
   private float[][] srcBuffer;
   private int srcOffset;

   private volatile boolean closed;
   private volatile boolean aborted;
   private IOException ioEx;
   private OperationAbortedException abortion;
   /**
    * Counts callers inside writeSamples, so the ending thread knows whether blocked exchanges
    * still need releasing.
    */
   private AtomicInteger nbWriters = new AtomicInteger();

   /**
    * Creates a sink.
    *
    * @param target target {@link OutputStream}
    * @param saveFormat {@link AudioFileFormat} in which to save the file.
    * @param progress {@link IProgressMonitor}
    */
   public OutputStreamSaveAudioSink(final OutputStream target, final AudioFileFormat saveFormat, final IProgressMonitor progress) {
      writer = new Thread(new Runnable() {
         @Override
         public void run() {
            final IMultiChanAudioSource pipedSource = new IMultiChanAudioSource() {
               @Override
               public int readSamples(float[][] target) {
                  return OutputStreamSaveAudioSink.this.readSamples(target);
               }

               @Override
               public AudioStreamFormat getAudioFormat() {
                  // The stream format comes from the save format, not from the incoming samples.
                  return FormatUtils.toStreamFormat(saveFormat.getFormat());
               }

               @Override
               public void close() {
               }
            };
            try {
               AudioFileIO.saveAudioFile(pipedSource, target, saveFormat, progress);
            } catch (IOException ex) {
               ioEx = ex;
            } catch (OperationAbortedException ex) {
               abortion = ex;
            }
            // Signal no more data
            aborted = true;
            // Unlock all writing threads
            while (nbWriters.get() > 0) {
               try {
                  // Releases one waiting caller per exchange until none remain; an interrupt from
                  // close ends the loop.
                  exchanger.exchange(null);
               } catch (@SuppressWarnings("unused") InterruptedException e) {
                  break;
               }
            }
         }
      });
      writer.setName("OutputStreamSaveAudioSink");
      writer.start();
   }

   /**
    * Reads samples from the source. This method is called by the writer thread only.
    *
    * @param dstBuffer target buffer for samples
    * @return number of read samples
    */
   @SuppressWarnings("resource")
   int readSamples(final float[][] dstBuffer) {
      int length = dstBuffer[0].length;

      int dstOffset = 0;

      int result = 0;
      while (dstOffset < length) {
         // A new buffer is fetched only when the current one is used up; with 1000-frame writes
         // and 256-frame reads, the fourth read takes the last 232 frames, then exchanges and
         // takes 24 from the next buffer.
         if (srcBuffer == null || srcOffset >= srcBuffer[0].length) {
            // After close, no further buffer is awaited and the short count ends the stream.
            if (closed) {
               return result;
            }
            try {
               srcBuffer = exchanger.exchange(null);
            } catch (@SuppressWarnings("unused") InterruptedException ex) {
               // Nothing to do about it, need to terminate
               return result;
            }
            // A null from the exchange ends reading with the frames copied so far.
            if (srcBuffer == null) {
               return result;
            }
            srcOffset = 0;
         }

         final int amount = Math.min(length - dstOffset, srcBuffer[0].length - srcOffset);
         for (int c = 0; c < dstBuffer.length; c++) {
            System.arraycopy(srcBuffer[c], srcOffset, dstBuffer[c], dstOffset, amount);
         }
         dstOffset += amount;
         srcOffset += amount;
         result += amount;
      }

      return result;
   }

   @Override
   public void writeSamples(float[][] samples) {
      nbWriters.incrementAndGet();
      try {

         // Once the save has ended, each call rethrows the abort or wraps the IOException; with
         // neither recorded, the samples are dropped.
         if (aborted) {
            if (abortion != null) {
               throw abortion;
            }
            if (ioEx != null) {
               throw new RuntimeException(ioEx);
            }
            return;
         }

         // Reallocates only when the channel count or block length changes.
         if (dstBuffer1 == null || dstBuffer1.length != samples.length || dstBuffer1[0].length != samples[0].length) {
            dstBuffer1 = new float[samples.length][samples[0].length];
         }
         for (int c = 0; c < samples.length; c++) {
            System.arraycopy(samples[c], 0, dstBuffer1[c], 0, samples[c].length);
         }

         try {
            // Blocks until the writer thread asks for more data; the null it returns is ignored.
            exchanger.exchange(dstBuffer1);
         } catch (InterruptedException ex) {
            Debug.warn(ex);
         }

         float[][] temp = dstBuffer1;
         dstBuffer1 = dstBuffer2;
         dstBuffer2 = temp;

      } finally {
         nbWriters.decrementAndGet();
      }
   }

   @Override
   public void close() {
      // Set before interrupting, so readSamples returns instead of waiting for another buffer.
      closed = true;
      while (writer.isAlive()) {
         writer.interrupt();
         try {
            // Interrupts and waits up to 100 ms in a loop until the writer thread has ended.
            writer.join(100);
         } catch (InterruptedException ex) {
            Debug.warn(ex);
            break;
         }
      }
      // Only the IOException is reported here; an abort surfaces through writeSamples.
      if (ioEx != null) {
         throw new RuntimeException(ioEx);
      }
   }

}
