/*
 * The help provider: the help file (an HTML page), its address at a topic, and the binding of a
 * help button and the F1 key of a window to a topic.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class HelpUtil {

    private final Path helpFile;

    public HelpUtil(Path helpFile) {
        this.helpFile = helpFile;
    }

    /**
     * The help file's absolute path with forward slashes, so "file://" + path is its address.
     */
    public String getHelpFilePath() {
        String path = helpFile.toAbsolutePath().normalize().toString().replace("\\", "/");
        return path.startsWith("/") ? path : "/" + path;
    }

    /**
     * The help file's address, at the topic's context id when it has one.
     */
    public URI getTopicUri(String topic) throws URISyntaxException {
        Integer helpId = topic == null ? null : HelpManager.getHelpId(topic);
        return new URI("file", null, getHelpFilePath(), helpId == null ? null : "cshid=" + helpId);
    }

    /**
     * As bindHelp, for a component that is not in a window yet: the binding is made on the root
     * pane it is added to.
     */
    public static void attachHelp(JComponent component, JButton button, String topic) {
        JRootPane rootPane = component.getRootPane();
        if (rootPane != null) {
            bindHelp(rootPane, button, topic);
            return;
        }
        component.addHierarchyListener(new java.awt.event.HierarchyListener() {
            @Override
            public void hierarchyChanged(java.awt.event.HierarchyEvent e) {
                if (component.getRootPane() != null) {
                    component.removeHierarchyListener(this);
                    bindHelp(component.getRootPane(), button, topic);
                }
            }
        });
    }

    /**
     * The button and F1 anywhere in the window open the help at the topic; a failure to open it is
     * logged.
     */
    public static void bindHelp(JRootPane rootPane, JButton button, String topic) {
        Action show = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    HelpLauncher.showHelpTopic(topic);
                } catch (RuntimeException ex) {
                    ErrorLogger.log(ex);
                }
            }
        };
        button.addActionListener(show);
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "help");
        rootPane.getActionMap().put("help", show);
    }

    /** The same as bindHelp. */
    public static void showHelp(JRootPane rootPane, JButton button, String topic) {
        bindHelp(rootPane, button, topic);
    }
}
