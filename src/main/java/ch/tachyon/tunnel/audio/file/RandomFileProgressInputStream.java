package ch.tachyon.tunnel.audio.file;

import ch.tachyon.tunnel.audio.utils.IProgressMonitor;

import java.io.File;
import java.io.IOException;

import org.welrano.common.io.RandomFileInputStream;

/**
 * Version of {@link RandomFileInputStream} that updates an {@link IProgressMonitor} and throws
 * {@link ch.tachyon.tunnel.audio.utils.OperationAbortedException} if the operation is cancelled. Note that this requires
 * updating the progress on each read call.
 */
public class RandomFileProgressInputStream extends RandomFileInputStream {

   private final IProgressMonitor progress;
   /**
    * Set after super.close() so updateProgress never queries the position of a closed file.
    */
   private boolean closed;

   /**
    * Creates a stream.
    *
    * @param file backing {@link File}
    * @throws IOException could not access file
    */
   public RandomFileProgressInputStream(File file) throws IOException {
      this(file, null);
   }

   /**
    * Creates a stream.
    *
    * @param file backing {@link File}
    * @param progress optional {@link IProgressMonitor}
    * @throws IOException could not access file
    */
   public RandomFileProgressInputStream(File file, IProgressMonitor progress) throws IOException {
      super(file);
      this.progress = progress;
   }

   @Override
   public int read() throws IOException {
      updateProgress();
      return super.read();
   }

   @Override
   public void close() throws IOException {
      // Updated before closing, while the file position can still be read.
      updateProgress();
      super.close();
      closed = true;
   }

   @Override
   public int read(byte b[], int off, int len) throws IOException {
      updateProgress();
      return super.read(b, off, len);
   }

   @Override
   public int read(byte b[]) throws IOException {
      updateProgress();
      return super.read(b);
   }

   @Override
   public synchronized void reset() throws IOException {
      // Updated after reset so the monitor sees the restored position. The read methods report the
      // position before they read.
      super.reset();
      updateProgress();
   }

   @Override
   public long skip(long n) throws IOException {
      updateProgress();
      return super.skip(n);
   }

   private void updateProgress() throws IOException {
      if (progress == null || closed) {
         return;
      }
      // A fraction from 0 to 1, e.g. pointer 2048 in an 8192-byte file gives 0.25. An empty file
      // gives 0.0/0.0, which is NaN.
      final double pos = (double) super.getFilePointer() / (double) super.getFileSize();
      // setProgress may throw OperationAbortedException, which then escapes from the read call.
      progress.setProgress(pos, 1);
   }

}
