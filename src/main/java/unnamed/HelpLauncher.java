/*
 * Opens the help file in the system's browser, at its start or at a topic. Without a desktop that
 * can browse, it throws, so the caller's error path reports it.
 */
package unnamed;

import java.awt.Desktop;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;

public class HelpLauncher {

    public static void showHelpIndex() {
        showHelpTopic(null);
    }

    public static void showHelpTopic(String topic) {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new UnsupportedOperationException("No browser to show the help with");
        }
        try {
            URI uri = HelpManager.getHelpProvider().getTopicUri(topic);
            Desktop.getDesktop().browse(uri);
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException(ex);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
