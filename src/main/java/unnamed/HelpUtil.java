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
}
