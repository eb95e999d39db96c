/*
 * Reads and writes tag values over a socket link to a local PlcDevice. Before each test, a new
 * project and the tags Speed and Name are set up, the device starts on port 0 and its actual port
 * goes into the pac.port system property, and the opened SocketConnection becomes the AppContext
 * connection; after each test the connection is closed and cleared and the device stopped. read()
 * runs one TagReadMonitor pass and returns the Host that recorded the reply statuses: the tests
 * expect 0 for an answered read, 8 when a request goes unanswered past the timeout, and 903 once
 * the link has been closed.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.common.model.monitor.MonitorDataListener;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcInteger;
import com.renlalio.common.model.tag.AdcString;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagList;

import device.PlcDevice;

/**
 * Reads and writes tag values through the first commit's TagReadMonitor and TagWriter, over the
 * socket link to the stand-in device started on a free local port, and the link's error paths.
 */
@org.junit.jupiter.api.Timeout(15)
class TagLinkTest {

    /** Records the statuses of the replies a one-shot read hands its host. */
    static class Host implements MonitorDataListener {
        /**
         * A copy-on-write list, since a reply can be recorded on another thread, as with the
         * reader thread in the closed-link test, while the test thread reads the list.
         */
        final List<Integer> statuses = new CopyOnWriteArrayList<>();

        public void setMonitoredTags(Object payload, AdcTagList tags) {
        }

        public void setReply(int status, Object data) {
            statuses.add(status);
        }
    }

    PlcDevice device;
    SocketConnection conn;
    AdcTag speed;
    AdcTag name;
    AdcTagList tags;

    @BeforeEach
    void connect() throws Exception {
        AdcSystem.setProject(AdcProject.NewProject());
        speed = new AdcTag("Speed", 43);
        name = new AdcTag("Name", 113);
        tags = new AdcTagList();
        tags.addTag(speed);
        tags.addTag(name);
        device = new PlcDevice().start(0);
        System.setProperty("pac.port", String.valueOf(device.getPort()));
        conn = SocketConnection.open(new AdcProjectLink(device.getAddress()));
        AppContext.setConnection(conn);
    }

    @AfterEach
    void disconnect() {
        conn.close();
        AppContext.setConnection(null);
        device.stop();
    }

    private Host read() {
        Host host = new Host();
        new TagReadMonitor(host, tags).startMonitoring();
        return host;
    }

    @Test
    void readsTheDevicesTagValues() {
        // The device keeps values by each tag's long system id, and the read fills in the tags'
        // current values from them.
        device.getState().setTag(speed.getLongSystemId(), 1234);
        device.getState().setTag(name.getLongSystemId(), "PUMP");

        assertEquals(List.of(0), read().statuses);
        assertEquals(1234, ((AdcInteger) speed.getCurnValue()).intValue());
        assertEquals("PUMP", name.getCurnValue().toString());
    }

    @Test
    void writtenValuesAreReadBack() throws Exception {
        speed.setEditValue(new AdcInteger(43, 77));
        name.setEditValue(new AdcString("VALVE"));
        // The writer runs on its own thread; the test waits until getTagList returns null, taken
        // as the sign that the write is done, before reading the values back.
        TagWriter writer = new TagWriter(conn, ServiceContext.getInstance().getSession(), tags);
        writer.start();
        while (writer.getTagList() != null)
            Thread.sleep(10);

        assertEquals(List.of(0), read().statuses);
        assertEquals(77, ((AdcInteger) speed.getCurnValue()).intValue());
        assertEquals("VALVE", name.getCurnValue().toString());
    }

    @Test
    void aRequestTheDeviceNeverAnswersEndsWithNoResponse() {
        // A handler that returns null leaves the request unanswered, so with a timeout of 200 the
        // read ends with status 8.
        device.register("GET_SYSTEM_ID_DATA", (state, args) -> null);
        conn.setTimeout(200);

        assertEquals(List.of(8), read().statuses);
    }

    @Test
    void aClosedLinkAnswersPendingAndLaterRequestsWith903() throws Exception {
        CountDownLatch received = new CountDownLatch(1);
        // The latch shows that the request reached the device before its connections are dropped,
        // so the drop happens while that read is still waiting.
        device.register("GET_SYSTEM_ID_DATA", (state, args) -> {
            received.countDown();
            return null;
        });
        Host pending = new Host();
        Thread reader = new Thread(() -> new TagReadMonitor(pending, tags).startMonitoring());
        reader.start();
        assertTrue(received.await(5, TimeUnit.SECONDS));
        device.dropConnections();
        // The waiting read gets 903, the link counts as disconnected, and a new read afterwards
        // gets 903 as well.
        reader.join(5000);

        assertEquals(List.of(903), pending.statuses);
        assertFalse(ConnectionState.isConnected());
        assertEquals(List.of(903), read().statuses);
    }

    @Test
    void aBusyDevicesLateAnswerIsDroppedAndTheNextReadGetsItsOwn() throws Exception {
        device.getState().setTag(speed.getLongSystemId(), 5);
        // The reply delay of 400 is longer than the timeout of 100, so the first read gives up
        // with 8; its late reply carries the old value 5 and must not be taken as the second
        // read's answer, which has to see 6.
        device.setReplyDelay(400);
        conn.setTimeout(100);
        Host late = read();
        assertEquals(List.of(8), late.statuses);

        device.getState().setTag(speed.getLongSystemId(), 6);
        conn.setTimeout(3000);
        assertEquals(List.of(0), read().statuses);
        assertEquals(6, ((AdcInteger) speed.getCurnValue()).intValue());
        // The first host still holds only its 8, so the late reply was not delivered to it, and
        // the link stayed up.
        assertEquals(List.of(8), late.statuses);
        assertTrue(ConnectionState.isConnected());
    }
}
