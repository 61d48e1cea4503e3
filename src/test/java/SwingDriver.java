/*
 * Helpers that tests call from the test thread. They search Swing component trees by type and
 * predicate, and read label text, the log area and LED colour. They poll conditions with a fixed
 * timeout, locate windows by title and simulate closing with a confirmation answer. Tests combine
 * them: they act on the event thread with invokeAndWait, then poll with waitFor over these
 * readers. The after-each hook stops connections and disposes all windows between tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;

/** Finds the programs' components and waits for them, as a user would look at the windows. */
abstract class SwingDriver {

    /**
     * Depth-first in getComponents order, checking a component before its children. A match that
     * is itself a container is also searched. Tests rely on this order when they take "the first
     * field".
     */
    static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(all((Container) c, type));
        }
        return found;
    }

    /**
     * Returns the first match in all's order and throws NoSuchElementException when nothing
     * matches.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        return all(root, type).stream().filter(match).findFirst().orElseThrow();
    }

    /**
     * Matches the whole text exactly, so "Dừng" does not find a "Dừng Server" button.
     */
    static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /**
     * Returns the full text including the prefix, for example "Khí Gas: 800 ppm" for prefix "Khí
     * Gas:".
     */
    static String label(Container root, String prefix) {
        return find(root, JLabel.class, l -> l.getText().startsWith(prefix)).getText();
    }

    static String log(Container root) {
        String text = find(root, JTextArea.class, a -> true).getText();
        return text == null ? "" : text; // null when the program appends while it is read
    }

    /**
     * Paints the component into an off-screen image of its own size and reads the centre pixel,
     * for example pixel (20,20) for a 40×40 LED. Color(int) drops the alpha bits, so the result
     * compares equal to opaque constants like Color.RED.
     */
    static Color ledColor(Component led) {
        BufferedImage image = new BufferedImage(led.getWidth(), led.getHeight(), BufferedImage.TYPE_INT_ARGB);
        led.paint(image.getGraphics());
        return new Color(image.getRGB(led.getWidth() / 2, led.getHeight() / 2));
    }

    /**
     * Checks the condition every 50 ms on the calling thread and fails with the given description
     * once about ten seconds have passed.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /**
     * Only Frames and Dialogs carry titles, and each poll rescans every window. A one-element
     * array is used because the lambda cannot assign a local variable.
     */
    static Window window(String title) throws InterruptedException {
        Window[] found = new Window[1];
        waitFor("window " + title, () -> {
            for (Window w : Window.getWindows()) {
                String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
                if (w.isShowing() && title.equals(t)) found[0] = w;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Posting WINDOW_CLOSING imitates the title-bar close button. The yes button is found by the
     * look-and-feel's own text, so the match holds under any locale.
     */
    static void closeAndAnswerYes(Window window, String question) throws Exception {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        Window dialog = window("Thoát");
        assertEquals(question, find(dialog, JOptionPane.class, p -> true).getMessage());
        SwingUtilities.invokeAndWait(() -> button(dialog, UIManager.getString("OptionPane.yesButtonText")).doClick());
    }

    /**
     * Enabled stop buttons of the server and the simulator are clicked before each window is
     * disposed, so their connections and the port are released for the next test. All of this runs
     * as one event-thread task.
     */
    @AfterEach
    void stopAndDispose() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                for (AbstractButton b : all(w, AbstractButton.class)) {
                    if (b.isEnabled() && (b.getText().equals("Dừng Server") || b.getText().equals("Dừng"))) b.doClick();
                }
                w.dispose();
            }
        });
    }
}
