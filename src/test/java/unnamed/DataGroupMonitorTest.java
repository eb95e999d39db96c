/*
 * Starts a PlcDevice on its own port, points the client at that port with a short poll interval,
 * opens a SocketConnection registered in AppContext, and makes a new project the system project.
 * Teardown closes these again in reverse order. Tags added to the project's dictionary get long
 * system ids, which key the values the device holds. The tests subscribe the tags through
 * TagMonitorService and wait for the tags' current values to follow the device. They also check
 * that polling stops after unsubscribing, and that one subscription beyond MAX_GROUPS raises a
 * single event until groups are freed.
 */
package unnamed;

import static unnamed.DialogAnswers.await;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.common.model.monitor.MonitorListener;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagList;

import device.PlcDevice;

/**
 * Tags subscribed through TagMonitorService are registered with the stand-in device as a data
 * group, which DataGroupMonitor then polls: values that change on the device reach the tags.
 */
class DataGroupMonitorTest {

    private PlcDevice device;
    private SocketConnection connection;
    private AdcProjectLink link;
    private AdcProject project;

    @BeforeEach
    void connect() throws Exception {
        // The 50 ms poll interval is set before the connection and the service are created, so the
        // short sleeps and waits below cover several polls.
        System.setProperty("pac.monitor.interval", "50");
        device = new PlcDevice().start(0);
        // The device's actual port is read back and published as pac.port before the link and
        // connection are made.
        System.setProperty("pac.port", String.valueOf(device.getPort()));
        link = new AdcProjectLink(device.getAddress());
        connection = SocketConnection.open(link);
        AppContext.setConnection(connection);
        project = AdcProject.NewProject();
        AdcSystem.setProject(project);
    }

    @AfterEach
    void disconnect() {
        // Teardown runs in reverse of setup: the connection is closed and unregistered before the
        // device stops.
        connection.close();
        AppContext.setConnection(null);
        device.stop();
    }

    private AdcTag tag(AdcTag tag) {
        assertTrue(project.getTagnameDictionary().addTag(tag));
        // A nonzero long system id shows that adding the tag assigned one. The device stores each
        // value under that id.
        assertNotEquals(0, tag.getLongSystemId());
        return tag;
    }


    private static String value(AdcTag tag) {
        // A tag has no current value until a poll delivers one, so null is returned until then.
        return tag.getCurnValue() == null ? null : String.valueOf(tag.getCurnValue().getValue());
    }

    @Test
    void aMonitorGroupPollsChangedValues() throws Exception {
        AdcTag speed = tag(new AdcTag("Speed", 43));
        AdcTag label = tag(new AdcTag("Label", 113, null, 6, false, 0));
        AdcTag count = tag(new AdcTag("Count", 43));
        device.getState().setTag(speed.getLongSystemId(), 7);
        // the device keeps a string in its declared width, as the transferred project gives it
        device.getState().tags.put(label.getLongSystemId(), Arrays.copyOf("ON".getBytes(), 6));
        device.getState().setTag(count.getLongSystemId(), -3);
        AdcTagList tags = new AdcTagList();
        tags.addAll(java.util.List.of(speed, label, count));
        LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<AdcTagList> updates = new LinkedBlockingQueue<>();
        MonitorListener listener = new MonitorListener() {
            public void tagsUpdated(Object source, AdcTagList updated) {
                updates.add(updated);
            }

            public void monitorEvent(int code, Object data) {
                events.add(code);
            }
        };
        TagMonitorService service = new TagMonitorService();
        service.subscribe(link, tags, listener);

        // the string's declared width keeps the value after it in place
        await(() -> "7".equals(value(speed)) && "ON".equals(value(label)) && "-3".equals(value(count)));
        // At least one batch of updated tags must have reached the listener within five seconds.
        assertNotNull(updates.poll(5, TimeUnit.SECONDS));

        device.getState().setTag(speed.getLongSystemId(), 12);
        device.getState().tags.put(label.getLongSystemId(), Arrays.copyOf("OFF".getBytes(), 6));
        await(() -> "12".equals(value(speed)) && "OFF".equals(value(label)));

        // once unsubscribed, the polls stop and changes no longer arrive
        service.unsubscribe(link.getPlcId(), listener);
        // The first sleep lets any poll already under way finish. The second lasts six 50 ms
        // intervals, so a poll still running would have delivered 99.
        Thread.sleep(200);
        device.getState().setTag(speed.getLongSystemId(), 99);
        Thread.sleep(300);
        assertEquals("12", value(speed));
        // No monitor event was raised during the whole run, unsubscribing included.
        assertTrue(events.isEmpty());
    }

    @Test
    void aSubscriptionBeyondTheGroupCapacityIsToldSoUntilAGroupIsFreed() throws Exception {
        AdcTag speed = tag(new AdcTag("Speed", 43));
        AdcTagList tags = new AdcTagList();
        tags.add(speed);
        TagMonitorService service = new TagMonitorService();
        LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<>();
        java.util.List<MonitorListener> listeners = new java.util.ArrayList<>();
        // The loop runs MAX_GROUPS + 1 times, one subscription more than there are groups.
        for (int i = 0; i <= TagMonitorService.MAX_GROUPS; i++) {
            MonitorListener listener = new MonitorListener() {
                public void tagsUpdated(Object source, AdcTagList updated) {
                }

                public void monitorEvent(int code, Object data) {
                    events.add(code);
                }
            };
            listeners.add(listener);
            service.subscribe(link, tags, listener);
        }
        // Exactly one event, code 703, is raised, for the one subscription that found no free
        // group.
        assertEquals(java.util.List.of(703), java.util.List.copyOf(events));

        // a freed group is taken by the next subscription
        for (MonitorListener listener : listeners) {
            service.unsubscribe(link.getPlcId(), listener);
        }
        events.clear();
        // After every listener has unsubscribed, the first listener gets a group again, and
        // polling resumes with the new value.
        service.subscribe(link, tags, listeners.get(0));
        device.getState().setTag(speed.getLongSystemId(), 21);
        await(() -> "21".equals(value(speed)));
        service.unsubscribe(link.getPlcId(), listeners.get(0));
        assertTrue(events.isEmpty());
    }
}
