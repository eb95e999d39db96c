/*
 * Finds the help provider and the context help ids: the map of topic names to ids is read once
 * from data/help/cshid.properties, next to the help file, relative to the working directory.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class HelpManager {

    private static final Path ID_MAP = Path.of("data", "help", "cshid.properties");

    private static HelpUtil provider;
    private static Properties helpIds;

    public static synchronized HelpUtil getHelpProvider() {
        if (provider == null) {
            provider = new HelpUtil(Path.of("data", "help", "help.htm"));
        }
        return provider;
    }

    /**
     * The context help id of a topic, or null when the map has none (or cannot be read).
     */
    public static synchronized Integer getHelpId(String topic) {
        if (helpIds == null) {
            helpIds = new Properties();
            try (Reader in = Files.newBufferedReader(ID_MAP)) {
                helpIds.load(in);
            } catch (IOException ex) {
                ErrorLogger.log(ex);
            }
        }
        String id = helpIds.getProperty(topic);
        return id == null ? null : Integer.valueOf(id.trim());
    }
}
