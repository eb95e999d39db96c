/*
 * Drives the Write Tag Values dialog end to end with a three-row CSV. Before each test, a device
 * is started on port 0 (its real port is read back), and a new project linked to the device's
 * address is made the current project. The file path is set and Write is clicked on the event
 * thread. Every other dialog raised along the way is answered by the DialogAnswers callback, which
 * records its message or title in shown. The test then polls the device state and the dialog, and
 * checks the written value, the left-out row and the recorded messages.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.DialogAnswers.button;
import static unnamed.DialogAnswers.find;
import static unnamed.DialogAnswers.message;
import static unnamed.DialogAnswers.option;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

import device.PlcDevice;

/**
 * File > Write Tag Values to CPU: the values of a CSV file go to the stand-in device through
 * WriteTagValuesDialog; rows the project can't take are listed and left out. Every dialog it opens
 * is answered as a user who goes on would answer it.
 */
@org.junit.jupiter.api.Timeout(30)
class WriteTagValuesDialogTest {

    @TempDir
    Path dir;

    private PlcDevice device;
    private AdcProject project;
    /**
     * The answering callback writes this list while the test thread reads it, so it is a
     * copy-on-write list.
     */
    private final List<String> shown = new CopyOnWriteArrayList<>();
    private DialogAnswers answers;

    @BeforeEach
    void start() throws Exception {
        device = new PlcDevice().start(0);
        // The device's port goes into the system property pac.port before any dialog opens.
        System.setProperty("pac.port", String.valueOf(device.getPort()));
        project = AdcProject.NewProject();
        project.setCommLink(new AdcProjectLink(device.getAddress()));
        AdcSystem.setProject(project);
        // Returning false leaves a dialog alone. The WriteTagValuesDialog check comes first, so
        // the dialog under test is never answered even if it carries a message.
        answers = new DialogAnswers(d -> {
            if (d instanceof WriteTagValuesDialog) {
                return false;
            }
            String message = message(d);
            if (message != null) {
                shown.add(message);
                return option(d, JOptionPane.YES_OPTION);
            }
            if (d instanceof TagListDialog) {
                shown.add(d.getTitle());
                button(d, "Continue").doClick();
                return true;
            }
            return false;
        });
    }

    @AfterEach
    void stop() {
        answers.close();
        device.stop();
    }

    private AdcTag tag(String name, int type) {
        AdcTag tag = new AdcTag(name, type);
        // Stops the test at once if the dictionary refuses the tag.
        assertTrue(project.getTagnameDictionary().addTag(tag));
        return tag;
    }

    @Test
    void valuesFromACsvFileAreWrittenToTheDevice() throws Exception {
        AdcTag speed = tag("Speed", 43);
        AdcTag input = tag("Input1", 11);
        File csv = dir.resolve("values.csv").toFile();
        // The CSV has a header and three rows. Only the Speed row is expected on the device, which
        // gives the count of 1 checked at the end.
        Files.writeString(csv.toPath(), "Tag Name,System ID,Data Type,Value\n"
                + "Speed," + speed.getSystemId() + ",S32,1234\n"
                + "Ghost,,S32,5\n"
                + "Input1," + input.getSystemId() + ",DI,1\n", StandardCharsets.UTF_8);
        // A one-element array lets the event-thread lambda hand back the dialog it builds.
        WriteTagValuesDialog[] dialog = new WriteTagValuesDialog[1];

        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new WriteTagValuesDialog(null);
            find(dialog[0].getContentPane(), CsvFileSelectionPanel.class).setFilePath(csv.getPath());
            button(dialog[0].getContentPane(), "Write").doClick();
        });
        // Both waits share one 10-second deadline. The second wait lets the dialog close, so the
        // messages it raises are recorded before the checks run.
        long end = System.currentTimeMillis() + 10000;
        while (device.getState().intValue(speed.getLongSystemId()) != 1234 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        while (dialog[0].isDisplayable() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        // After a timeout this check fails with the value actually held.
        assertEquals(1234, device.getState().intValue(speed.getLongSystemId()));
        // the input is no type a program writes, so its row is filtered out; the unknown tag is skipped
        assertFalse(device.getState().tags.containsKey(input.getLongSystemId()));
        // the device holds no project, so the user is asked before going on
        assertTrue(shown.stream().anyMatch(m -> m.startsWith("No project exists on the connected CPU.")), shown.toString());
        assertTrue(shown.contains("Skipped Tags"), shown.toString());
        assertTrue(shown.contains("1 tag values written to the CPU."), shown.toString());
    }
}
