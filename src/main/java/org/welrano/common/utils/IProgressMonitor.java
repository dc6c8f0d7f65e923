package org.welrano.common.utils;

/**
 * Describes a simple progress monitor.
 */
public interface IProgressMonitor {
    /**
     * Sets the number of steps that will take place and the current step
     * @param stepNum the current step
     * @param stepCount the total number of steps
     */
    void setStep(int stepNum, int stepCount);

    /** Sets a description text for this progress */
    void setText(String text, Object... args);

    /**
     * Sets the abortable flag of this progress monitor
     * @param allowAbort true when this progress monitor can be aborted
     * @param abortEnabled false to disable the abort button (but still show it in the UI)
     */
    void setAbortable(boolean allowAbort, boolean abortEnabled);

    /**
     * Sets the default progress bar. The bar is assumed to go from 0 to total
     * @param progress the current progress value
     * @param total the total of the progress value
     * @throws OperationAbortedException when an abort was requested
     */
    void setProgress(double progress, double total) throws OperationAbortedException;

    /**
     * Sets the default progress bar. The bar is assumed to go from 0 to total and abort is disabled.
     * It should never throw a stop exception
     * @param progress the current progress value
     * @param total the total of the progress value
     */
    void setNoAbortProgress(double progress, double total);

    /**
     * Updates the progress / wait bar to mark that we are waiting for something
     * @param text the text item that should be shown below the progress bar saying something like 'Waiting on <text>'
     * @throws OperationAbortedException when stop was requested
     */
    void setWaitingOn(String text) throws OperationAbortedException;

    /**
     * Stops this progress monitor in case it is running.
     */
    void stop();

    /**
     * Resets the state (if any)
     */
    void reset();

    /**
     * Dispose this progress monitor, removing it from the UI (if any)
     */
    void dispose();
}
