package ch.tachyon.sonics.snd2img.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Finds and works the components of windows, as a user would. */
public class SwingDriver {

    /**
     * Searches depth first, a parent before its children, and returns the first match of the type.
     * Returns null if none matches.
     */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> condition) {
        List<Component> all = new ArrayList<>();
        collect(root, all);
        for (Component comp : all) {
            if (type.isInstance(comp) && condition.test(type.cast(comp))) {
                return type.cast(comp);
            }
        }
        return null;
    }

    /**
     * Collects every descendant, not just direct children, so components nested in panels are
     * found.
     */
    private static void collect(Container parent, List<Component> result) {
        for (Component child : parent.getComponents()) {
            result.add(child);
            if (child instanceof Container) {
                collect((Container) child, result);
            }
        }
    }

    public static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** Clicks a button later on the event thread, so that a modal dialog it opens does not block the caller. */
    public static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Waits for a dialog with the given title to show. */
    public static JDialog awaitDialog(String title) throws InterruptedException {
        // Polls 1200 × 50 ms = 60 s before failing.
        for (int i = 0; i < 1200; i++) {
            // Window.getWindows covers every window of the application, so a dialog is found
            // whatever its owner. The first showing one with the title wins.
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    public static String message(JDialog dialog) {
        // String.valueOf turns a message that is not a string into its text.
        return String.valueOf(find(dialog, JOptionPane.class, p -> true).getMessage());
    }
}
