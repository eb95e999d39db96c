package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Drives modal windows from a test: a Swing timer waits for the next window of a kind to show and
 * then works it on the event thread, while the test thread is blocked in the code that opened it.
 */
final class SwingDriver {

    private SwingDriver() {
    }

    /** Runs the job once on the first showing window that matches, not yet handled. */
    static void whenShown(Predicate<Window> match, Consumer<Window> job) {
        List<Window> seen = new ArrayList<>();
        for (Window w : Window.getWindows())
            if (w.isShowing())
                seen.add(w);
        List<Window> shown = new ArrayList<>();
        Timer timer = new Timer(50, null);
        timer.addActionListener(e -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && !seen.contains(w) && match.test(w)) {
                    // worked from the tick after the one it is first seen on, once an option pane
                    // has reset its value on being shown
                    if (!shown.contains(w)) {
                        shown.add(w);
                        continue;
                    }
                    timer.stop();
                    job.accept(w);
                    return;
                }
            }
        });
        timer.start();
    }

    static Predicate<Window> ofType(Class<?> type) {
        return type::isInstance;
    }

    /** A message box (JOptionPane) */
    static Predicate<Window> messageBox() {
        return w -> !all(w, JOptionPane.class).isEmpty();
    }

    static String message(Window w) {
        return String.valueOf(all(w, JOptionPane.class).get(0).getMessage());
    }

    static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Container inner)
                found.addAll(all(inner, type));
        }
        return found;
    }

    static AbstractButton button(Container root, String text) {
        return all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + text));
    }
}
