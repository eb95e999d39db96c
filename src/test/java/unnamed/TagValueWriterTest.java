/*
 * Starts a PLC device on a free port, opens a SocketConnection to it as the application's
 * connection, and writes one S32 value to three tags through TagValueWriter. write turns the
 * writer's callbacks into a CompletableFuture, so the test thread waits for the result with a
 * timeout. The device's recorded state shows each tag received the value. A replaced
 * UPDATE_DATA_INFO handler then makes the device refuse a value, so the error path is exercised
 * too. The finally block clears the application connection, closes it and stops the device, in
 * that order.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

import device.PlcDevice;

/**
 * Write Tag Values to CPU over the application's connection: every row reaches the stand-in
 * device, and the result is the device's replies.
 */
@org.junit.jupiter.api.Timeout(30)
class TagValueWriterTest {

    @Test
    void everyRowIsWrittenAndTheResultFollowsTheReplies() throws Exception {
        // Port 0 asks for any free port, which getPort then reports.
        PlcDevice device = new PlcDevice().start(0);
        System.setProperty("pac.port", String.valueOf(device.getPort()));
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        project.setCommLink(new AdcProjectLink(device.getAddress()));
        SocketConnection connection = SocketConnection.open(project.getCommLink());
        AppContext.setConnection(connection);
        try {
            List<AdcTag> tags = List.of(new AdcTag("Speed", 43), new AdcTag("Level", 43), new AdcTag("Count", 43));
            // addTag returns true for each new name, so all three tags are in the dictionary
            // before any value is written.
            tags.forEach(t -> assertTrue(project.getTagnameDictionary().addTag(t)));

            assertEquals(3, write(tags, "7"));
            for (AdcTag t : tags) {
                assertEquals(7, device.getState().intValue(t.getLongSystemId()), t.getName());
            }
            // the device refuses the second value: the write fails with its status
            device.register("UPDATE_DATA_INFO", (state, args) -> new Reply(((List<?>) args).get(1).equals(8) ? 1 : 0));
            assertEquals(-1, write(tags, "8"));
        } finally {
            AppContext.setConnection(null);
            connection.close();
            device.stop();
        }
    }

    /** Writes the value to each tag through TagValueWriter: the number written, or -1 on an error. */
    private static int write(List<AdcTag> tags, String value) throws Exception {
        // start() returns without waiting for the writer; the future carries the count from
        // onComplete, or -1 from onError, back to the caller.
        CompletableFuture<Integer> result = new CompletableFuture<>();
        // Each entry names a tag by its name and system id, with type "S32" and the same text
        // value.
        new TagValueWriter(tags.stream().map(t -> new CsvTagImporter.TagValueEntry(t.getName(), t.getSystemId(), "S32", value)).toList(),
                new TagValueWriter.Listener() {
                    public void onProgress(String status, int current, int total) {
                    }

                    public void onComplete(int writeCount, List<TagValueWriter.SkippedTag> skippedReadOnly) {
                        result.complete(writeCount);
                    }

                    public void onError(String message) {
                        result.complete(-1);
                    }
                }).start();
        // Waits at most 20 seconds, inside the class's 30-second limit, and throws
        // TimeoutException if neither callback arrives.
        return result.get(20, TimeUnit.SECONDS);
    }
}
