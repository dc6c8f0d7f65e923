/*
 * Checks that AwtTools.showYesNoCancelDialog maps each way out of the dialog to a JOptionPane
 * code. The first custom button gives YES and the second gives NO. The look and feel's Cancel
 * button gives CANCEL, and so does closing the window. Needs a display and is skipped when
 * headless.
 */
package org.welrano.common.gui;

import static ch.tachyon.sonics.snd2img.gui.SwingDriver.awaitDialog;
import static ch.tachyon.sonics.snd2img.gui.SwingDriver.button;
import static ch.tachyon.sonics.snd2img.gui.SwingDriver.click;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class AwtToolsTest {

    /**
     * Shows the modal dialog from a later event-thread task, so this thread is free to find the
     * dialog by title and act on it; the future then carries the code returned.
     */
    private static int answer(Consumer<JDialog> action) throws Exception {
        CompletableFuture<Integer> result = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> result.complete(
                AwtTools.showYesNoCancelDialog(null, "Replace?", "Question", "Replace", "Keep", 1)));
        action.accept(awaitDialog("Question"));
        // get blocks until the dialog has closed and showYesNoCancelDialog has returned.
        return result.get();
    }

    @Test
    void yesNoCancelDialogMapsEachWayOut() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        assertEquals(JOptionPane.YES_OPTION, answer(dialog -> click(button(dialog, "Replace"))));
        assertEquals(JOptionPane.NO_OPTION, answer(dialog -> click(button(dialog, "Keep"))));
        // The Cancel button text comes from UIManager, so the button is found whatever the locale
        // or look and feel.
        String cancel = UIManager.getString("OptionPane.cancelButtonText");
        assertEquals(JOptionPane.CANCEL_OPTION, answer(dialog -> click(button(dialog, cancel))));
        // A WINDOW_CLOSING event sent on the event thread acts like the title bar's close button.
        assertEquals(JOptionPane.CANCEL_OPTION, answer(dialog -> SwingUtilities.invokeLater(
                () -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)))));
    }
}
