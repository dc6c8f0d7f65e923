/*
 * Drives a Swing progress bar, and the window's taskbar progress where the platform supports it,
 * from a worker that reports through setProgress. Both start indeterminate, and the first update
 * switches them to determinate values. interrupt only sets a flag. The next setProgress call then
 * throws OperationAbortedException to stop the worker. close turns the taskbar progress off, so it
 * should be called once the work ends.
 */
package ch.tachyon.sonics.snd2img.gui;

import ch.tachyon.sonics.snd2img.utils.EtrEstimator;
import ch.tachyon.tunnel.audio.utils.IProgressMonitor;
import ch.tachyon.tunnel.audio.utils.OperationAbortedException;

import java.awt.Taskbar;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ProgressManager implements IProgressMonitor {
    private final JProgressBar progressBar;

    /**
     * Set while an update is queued on the event thread; clearing it only after that update has
     * run keeps intermediate reports from piling up in the event queue.
     */
    private final AtomicBoolean updating = new AtomicBoolean();
    private final AtomicBoolean interrupt = new AtomicBoolean();

    /**
     * Created and used only inside the event-thread task, so it needs no synchronization.
     */
    private EtrEstimator etrEstimator;

    private Taskbar taskBar;

    public ProgressManager(JProgressBar progressBar) {
        this.progressBar = progressBar;
        progressBar.setIndeterminate(true);
        progressBar.setString("Scanning input audio file...");
        progressBar.setValue(progressBar.getMinimum());
        
        // Both features are required because the constructor and setProgress set the state as well
        // as the value; otherwise taskBar stays null and only the bar is updated.
        if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.PROGRESS_STATE_WINDOW)
                && Taskbar.getTaskbar().isSupported(Taskbar.Feature.PROGRESS_VALUE_WINDOW)) {
            taskBar = Taskbar.getTaskbar();

            Window window = SwingUtilities.getWindowAncestor(progressBar);
            taskBar.setWindowProgressValue(window, 0);
            taskBar.setWindowProgressState(window, Taskbar.State.INDETERMINATE);
        }
    }

    public void interrupt() {
        interrupt.set(true);
    }

    @Override
    public void setProgress(double value, double max) throws OperationAbortedException {
        if (interrupt.get())
            throw new OperationAbortedException(true);

        // Intermediate reports are dropped while an update is pending, but a report with value at
        // or above max is always queued, so the final state is shown.
        if (value < max && updating.get())
            return; // we pause starting new updates

        updating.set(true);

        SwingUtilities.invokeLater(() -> {
            if (etrEstimator == null) {
                etrEstimator = new EtrEstimator();
            }

            int min = progressBar.getMinimum();
            int maximum = progressBar.getMaximum();

            int width = maximum - min;

            // With a 0..100 bar and value 3 of max 8, width * value / max is 37.5, which truncates
            // to 37; the added 0.01 keeps a result such as 49.9999 from dropping to 49.
            int progress = min + (int)(width * value / max + 0.01);

            boolean wasIndeterminate = false;
            if (progressBar.isIndeterminate()) {
                progressBar.setIndeterminate(false);
                progressBar.setToolTipText("Conversion in progress...");

                wasIndeterminate = true;
            }

            progressBar.setValue(progress);
            progressBar.setString(etrEstimator.getEtr("Converting", (100.0 * value) / max));
            progressBar.repaint();

            if (taskBar != null) {
                Window window = SwingUtilities.getWindowAncestor(progressBar);
                if (wasIndeterminate) {
                    taskBar.setWindowProgressState(window, Taskbar.State.NORMAL);
                }

                // The taskbar takes a percentage, computed and truncated the same way.
                int percent = (int)((100.0 * value) / max + 0.01);

                taskBar.setWindowProgressValue(window, percent);
            }

            updating.set(false);
        });
    }

    public void close() {
        if (taskBar != null) {
            Window window = SwingUtilities.getWindowAncestor(progressBar);
            taskBar.setWindowProgressState(window, Taskbar.State.OFF);
        }
    }
}
