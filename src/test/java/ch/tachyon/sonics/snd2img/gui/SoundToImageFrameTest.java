/*
 * Drives the main window end to end on a real display. Each test gets a freshly opened frame,
 * finds components by text or tooltip, clicks through the SwingDriver helpers and waits for
 * dialogs by title. A file drop is imitated by calling the input label's TransferHandler directly
 * with a file-list Transferable on the event thread. One test checks the rows and defaults, one
 * converts a dropped WAV to an MKV beside it, and one covers the replace prompt and cancelling a
 * long conversion. Tests are skipped rather than failed when the JVM is headless.
 */
package ch.tachyon.sonics.snd2img.gui;

import static ch.tachyon.sonics.snd2img.gui.SwingDriver.awaitDialog;
import static ch.tachyon.sonics.snd2img.gui.SwingDriver.button;
import static ch.tachyon.sonics.snd2img.gui.SwingDriver.click;
import static ch.tachyon.sonics.snd2img.gui.SwingDriver.find;
import static ch.tachyon.sonics.snd2img.gui.SwingDriver.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ch.tachyon.sonics.snd2img.TestAudio;
import ch.tachyon.sonics.snd2img.VideoResolutionType;

/** The window, driven through its own components (needs a display, e.g. Xvfb). */
class SoundToImageFrameTest {

    /**
     * A fresh temporary folder per test, used both as the home folder and as the place for input
     * and output files.
     */
    @TempDir
    File dir;

    private SoundToImageFrame frame;

    @BeforeEach
    void openFrame() throws Exception {
        // assumeFalse ends the test as skipped, not failed, when no display is present.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        System.setProperty("user.home", dir.getPath()); // no Videos folder: the output goes beside the input
        // Builds and shows the frame on the event thread and waits, so every test starts with the
        // window already showing.
        SwingUtilities.invokeAndWait(() -> {
            frame = new SoundToImageFrame();
            frame.setVisible(true);
        });
    }

    private void dropFile(File file) throws Exception {
        // The drop target is the label whose tooltip asks for an audio file.
        JLabel input = find(frame, JLabel.class, l -> "Drop an audio file here".equals(l.getToolTipText()));
        Transferable files = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                // Whatever flavor is asked for, the data is the one file as a single-element list,
                // the form javaFileListFlavor uses.
                return List.of(file);
            }
        };
        AtomicReference<Boolean> imported = new AtomicReference<>();
        // importData runs on the event thread, and invokeAndWait blocks until it returns, so
        // imported holds the result by the time it is checked.
        SwingUtilities.invokeAndWait(() -> imported.set(
                input.getTransferHandler().importData(new TransferHandler.TransferSupport(input, files))));
        assertTrue(imported.get());
    }

    @Test
    void showsItsRowsAndButtons() {
        assertEquals("snd2img 0.9.3", frame.getTitle());
        for (String text : List.of("Input Audio File: ", "Output Video File: ", "Video Resolution: ")) {
            assertNotNull(find(frame, JLabel.class, l -> text.equals(l.getText())), text);
        }
        // The first combo box found must default to the 480p resolution.
        assertEquals(VideoResolutionType.P_480, find(frame, JComboBox.class, c -> true).getSelectedItem());
        for (String text : List.of("Show output video file when completed", "Convert", "Cancel")) {
            assertNotNull(button(frame, text), text);
        }
    }

    @Test
    void convertsADroppedFile() throws Exception {
        // click only queues the click, so awaitDialog polls until the error dialog for a missing
        // input shows.
        click(button(frame, "Convert"));
        JDialog error = awaitDialog("Error");
        assertEquals("Please choose an input audio file", message(error));
        click(button(error, "OK"));

        File wav = TestAudio.writeWav(new File(dir, "song.wav"), 44100, 2);
        dropFile(wav);
        File mkv = new File(dir, "song.mkv");
        // Once the file is dropped, the output label's tooltip must show the full path of
        // song.mkv.
        assertNotNull(find(frame, JLabel.class, l -> mkv.getAbsolutePath().equals(l.getToolTipText())));

        click(button(frame, "Show output video file when completed"));
        click(button(frame, "Convert"));
        JDialog done = awaitDialog("snd2img");
        assertEquals("Conversion successful!", message(done));
        // ffprobe must report a video stream, so the output is a real video and not an empty or
        // audio-only file.
        assertTrue(TestAudio.ffprobe(mkv).contains("codec_type=video"));
        click(button(done, "OK"));
    }

    @Test
    void asksBeforeReplacingAndCancelsAConversion() throws Exception {
        // A long input keeps the conversion running long enough to see progress and then cancel
        // it.
        File wav = TestAudio.writeWav(new File(dir, "long.wav"), 48000, 40);
        File mkv = new File(dir, "long.mkv");
        // An empty placeholder at the output path triggers the replace prompt.
        assertTrue(mkv.createNewFile());
        dropFile(wav);

        click(button(frame, "Convert"));
        JDialog confirm = awaitDialog("Confirm Replace");
        assertTrue(message(confirm).startsWith("long.mkv already exists."));
        click(button(confirm, "Don't replace"));
        // Gives a conversion started in error time to touch the file; its length must still be 0
        // and no progress bar may show.
        Thread.sleep(300);
        assertEquals(0, mkv.length());
        assertFalse(find(frame, JProgressBar.class, p -> true).isShowing());

        click(button(frame, "Convert"));
        click(button(awaitDialog("Confirm Replace"), "Replace"));
        JProgressBar progress = find(frame, JProgressBar.class, p -> true);
        // Polls up to 200 times at 50 ms, about 10 seconds, for progress to leave 0.
        for (int i = 0; i < 200 && progress.getValue() == 0; i++) {
            Thread.sleep(50);
        }
        // A value above 0 and below the maximum shows the conversion is still running when Cancel
        // is clicked.
        assertTrue(progress.getValue() > 0 && progress.getValue() < progress.getMaximum(), "not converting");
        click(button(frame, "Cancel"));
        JDialog aborted = awaitDialog("snd2img");
        assertEquals("Conversion aborted!", message(aborted));
        // A cancelled conversion must leave no file at the output path, not even the placeholder
        // it replaced.
        assertFalse(mkv.exists());
        click(button(aborted, "OK"));
    }
}
