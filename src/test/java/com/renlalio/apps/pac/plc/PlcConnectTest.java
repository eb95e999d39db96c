/*
 * Drives PlcConnectorBase.connect against a PlcDevice, checks what a connect with status 0 leaves
 * behind, and checks that the connection and tag monitoring recover after the device stops and
 * restarts on the same port. connect turns the asynchronous connect into a blocking call through a
 * CompletableFuture that the connector's listener completes with the status, and it waits at most
 * 20 seconds. Setup shortens the monitor interval and publishes the device's port before any
 * connection exists; teardown disconnects before stopping the device. The whole class has a
 * 60-second timeout.
 */
package com.renlalio.apps.pac.plc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.apps.util.AppDefaults;
import com.renlalio.common.model.monitor.MonitorListener;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcInteger;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagList;

import device.PlcDevice;
import unnamed.ConnectionState;
import unnamed.DialogAnswers;
import unnamed.TagMonitorService;

/**
 * PLC > Connect through PlcConnectorBase against the stand-in device: the application's
 * connection, the project's link and the remembered address; Disconnect; and the reconnect after
 * the device went away and came back, with monitoring going on.
 */
@org.junit.jupiter.api.Timeout(60)
class PlcConnectTest {

    private PlcDevice device;
    private AdcProject project;

    @BeforeEach
    void start() throws Exception {
        System.setProperty("pac.monitor.interval", "50");
        device = new PlcDevice().start(0);
        System.setProperty("pac.port", String.valueOf(device.getPort()));
        project = AdcProject.NewProject();
        AdcSystem.setProject(project);
    }

    @AfterEach
    void stop() {
        PlcConnectorBase.disconnect();
        device.stop();
    }

    private int connect(String address) throws Exception {
        CompletableFuture<Integer> result = new CompletableFuture<>();
        // An anonymous subclass whose data and error handlers do nothing, so only the status given
        // to the listener matters.
        PlcConnectorBase connector = new PlcConnectorBase(null) {
            @Override
            protected void onData(com.renlalio.comm.data.CommMessage message) {
            }

            @Override
            protected void onError(int errorCode) {
            }
        };
        connector.setListener((owner, link, status) -> result.complete(status));
        connector.connect(address, false);
        // Blocks the test thread until the listener fires; after 20 seconds get throws a
        // TimeoutException and the test fails.
        return result.get(20, TimeUnit.SECONDS);
    }

    @Test
    void connectOpensTheApplicationsConnectionAndDisconnectClosesIt() throws Exception {
        // The device reports a known firmware version, so the value copied into the project's link
        // can be checked.
        device.getState().firmwareVersion = 0x01040002;
        assertEquals(0, connect(device.getAddress()));

        assertTrue(ConnectionState.isConnected());
        assertEquals(device.getAddress(), project.getCommLink().getAddress());
        assertEquals(0x01040002, project.getCommLink().getFirmwareVersion());
        // The address is also remembered as the default connect target.
        assertEquals(device.getAddress(), AppDefaults.getConnectTarget());

        PlcConnectorBase.disconnect();
        assertFalse(ConnectionState.isConnected());
    }

    @Test
    void aRestartedDeviceIsReconnectedAndMonitoringGoesOn() throws Exception {
        AdcTag speed = new AdcTag("Speed", 43);
        assertTrue(project.getTagnameDictionary().addTag(speed));
        AdcTagList tags = new AdcTagList();
        tags.addTag(speed);
        assertEquals(0, connect(device.getAddress()));
        // The test reads Speed's value straight from the tag, so the listener's callbacks are left
        // empty.
        MonitorListener listener = new MonitorListener() {
            public void tagsUpdated(Object source, AdcTagList updated) {
            }

            public void monitorEvent(int code, Object data) {
            }
        };
        new TagMonitorService().subscribe(project.getCommLink(), tags, listener);
        device.getState().setTag(speed.getLongSystemId(), 5);
        // The pattern match makes the wait false until the value is an AdcInteger, and then
        // compares it with 5.
        DialogAnswers.await("the first value", () -> speed.getCurnValue() instanceof AdcInteger v && v.intValue() == 5);

        // The port is kept so that the restarted device listens where the client tries to
        // reconnect.
        int port = device.getPort();
        device.stop();
        // The client's noticing that the device is gone shows as the showing "Reconnect to CPU"
        // dialog.
        DialogAnswers.await("the reconnect dialog", () -> reconnectDialog() != null);
        device = new PlcDevice().start(port);
        // 7 is set on the new device before the reconnect, so reading it proves the value came
        // from the restarted device.
        device.getState().setTag(speed.getLongSystemId(), 7);

        // Recovery means connected again with the dialog gone.
        DialogAnswers.await("the reconnect", () -> ConnectionState.isConnected() && reconnectDialog() == null);
        DialogAnswers.await("the value after the reconnect", () -> speed.getCurnValue() instanceof AdcInteger v && v.intValue() == 7);
        // The subscription is removed using the link's PLC id and the same listener object.
        new TagMonitorService().unsubscribe(project.getCommLink().getPlcId(), listener);
    }

    /**
     * Scans every window for a showing JDialog titled "Reconnect to CPU", and returns null when
     * none is found.
     */
    private static Window reconnectDialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog d && d.isShowing() && "Reconnect to CPU".equals(d.getTitle())) {
                return w;
            }
        }
        return null;
    }
}
