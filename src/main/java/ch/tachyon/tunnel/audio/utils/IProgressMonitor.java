package ch.tachyon.tunnel.audio.utils;

/**
 * Implementations cancel work by throwing OperationAbortedException from setProgress.
 */
public interface IProgressMonitor {

   /**
    * Updates a tunnel's progress.<br>
    * Each implementation should do the following if {@code progress} > {@code max} :<br>
    * - call {@code setProgress(max, max)} ; <br>
    * - never call the method again.
    *
    * @param progress current progress
    * @param max progress maximum (100%)
    * @throws OperationAbortedException operation is cancelled
    */
   void setProgress(double progress, double max) throws OperationAbortedException;

}
