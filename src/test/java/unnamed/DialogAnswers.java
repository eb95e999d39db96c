package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Answers the dialogs the code under test shows, as a user would: every 100 ms each showing dialog
 * is handed to the answer function, which acts on it (and returns true) or leaves it. The titles of
 * the dialogs answered are kept.
 */
public class DialogAnswers implements AutoCloseable {

    public final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    private final Timer timer;

    public DialogAnswers(Function<JDialog, Boolean> answer) {
        // a dialog is answered from the tick after the one it is first seen on, once an option
        // pane has reset its value on being shown
        List<Window> shown = new ArrayList<>();
        timer = new Timer(100, e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing() && (shown.contains(d) || !shown.add(d)) && answer.apply(d)) {
                    seen.add(d.getTitle());
                }
            }
        });
        timer.start();
    }

    @Override
    public void close() {
        timer.stop();
    }

    public static <T extends Component> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) return type.cast(k);
            if (k instanceof Container cc) {
                T f = find(cc, type);
                if (f != null) return f;
            }
        }
        return null;
    }

    public static Component find(Container c, String name) {
        for (Component k : c.getComponents()) {
            if (name.equals(k.getName())) return k;
            if (k instanceof Container cc) {
                Component f = find(cc, name);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Closes a JOptionPane dialog with the option value (e.g. JOptionPane.OK_OPTION); false for other dialogs. */
    public static boolean option(JDialog d, int value) {
        JOptionPane pane = find(d.getContentPane(), JOptionPane.class);
        if (pane == null) return false;
        pane.setValue(value);
        return true;
    }

    /** Waits up to 20 s for the condition, checked on the event thread. */
    public static void await(String what, java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            boolean[] ok = new boolean[1];
            javax.swing.SwingUtilities.invokeAndWait(() -> ok[0] = condition.getAsBoolean());
            if (ok[0]) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
