package ch.tachyon.tunnel.audio.utils;

/**
 * Thrown when a long operation is cancelled.<BR>
 * This is not an exception stricto sensu, it is used to unwind the call stack in order to quickly shut everything down.
 */
public class OperationAbortedException extends RuntimeException {

   /**
    * Unchecked, so it can unwind through methods such as IMultiChanAudioSource.readSamples that
    * declare no exceptions.
    */
   private final boolean cancel;

   /**
    * Construct
    * 
    * @param cancel true if called from the cancelation handler, false if called from the finish handler (if it happens before
    *           cancelation, which can happen in multi-threaded implementations, we still want to apply the actions)
    */
   public OperationAbortedException(boolean cancel) {
      this.cancel = cancel;
   }

   /**
    * @return the cancel
    */
   public boolean isCancel() {
      return cancel;
   }
}
