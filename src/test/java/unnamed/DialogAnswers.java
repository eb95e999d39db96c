package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Answers the dialogs the code under test shows, as a user would: every 100 ms each showing dialog
 * is handed to the answer function, which acts on it (and returns true) or leaves it. A dialog is
 * handed on from the tick after the one that first sees it showing, once the events of its opening
 * are handled (a JOptionPane resets its value then), and only until it is answered: it is answered
 * once each time it shows. The titles of the dialogs answered are kept.
 */
public class DialogAnswers implements AutoCloseable {

    public final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    /** The showing dialogs seen so far: true once answered */
    private final Map<Window, Boolean> answered = new HashMap<>();
    private final Timer timer;

    public DialogAnswers(Function<JDialog, Boolean> answer) {
        timer = new Timer(100, e -> {
            for (Window w : Window.getWindows()) {
                if (!(w instanceof JDialog d) || !d.isShowing()) {
                    answered.remove(w);
                } else if (answered.putIfAbsent(d, false) == Boolean.FALSE && answer.apply(d)) {
                    answered.put(d, true);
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

    /** The first component of the type inside the container that passes the test, depth first; null if none. */
    public static <T extends Component> T find(Container c, Class<T> type, Predicate<? super T> which) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && which.test(type.cast(k))) return type.cast(k);
            if (k instanceof Container cc) {
                T f = find(cc, type, which);
                if (f != null) return f;
            }
        }
        return null;
    }

    public static <T extends Component> T find(Container c, Class<T> type) {
        return find(c, type, k -> true);
    }

    public static Component find(Container c, String name) {
        return find(c, Component.class, k -> name.equals(k.getName()));
    }

    /** The button of that text inside the container; null if none. */
    public static AbstractButton button(Container c, String text) {
        return find(c, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** The message of the dialog's JOptionPane; null for other dialogs. */
    public static String message(JDialog d) {
        JOptionPane pane = find(d.getContentPane(), JOptionPane.class);
        return pane == null ? null : String.valueOf(pane.getMessage());
    }

    /** Closes a JOptionPane dialog with the option value (e.g. JOptionPane.OK_OPTION); false for other dialogs. */
    public static boolean option(JDialog d, int value) {
        JOptionPane pane = find(d.getContentPane(), JOptionPane.class);
        if (pane == null) return false;
        pane.setValue(value);
        return true;
    }

    /** Waits up to 20 s for the condition, checked on the event thread. */
    public static void await(java.util.function.BooleanSupplier condition) throws Exception {
        await("the condition", condition);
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
