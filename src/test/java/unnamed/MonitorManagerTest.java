/*
 * Tests that the monitor manager reads the memory behind three tags from a device on a local
 * socket and writes their values into a parameter frame, then keeps them up to date. Each test
 * builds a project with a P1-540 CPU and a chassis, starts the device, opens a socket connection
 * through the project's link and registers one monitor target; teardown unregisters it, clears the
 * monitors, closes the connection and stops the device. The two tests differ only in the identity
 * set on the link before monitoring starts.
 */
package unnamed;

import static unnamed.DialogAnswers.await;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.common.model.AssignmentTarget;
import com.renlalio.common.model.instruction.AdcJumpInstruction.ParamFrame;
import com.renlalio.common.model.monitor.MonitorSink;
import com.renlalio.common.model.plc.AdcBaseChassis;
import com.renlalio.common.model.plc.AdcBaseGroup;
import com.renlalio.common.model.plc.AdcCpuModule;
import com.renlalio.common.model.plc.p1.AdcModule_P1_540;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

import device.PlcDevice;

/**
 * MonitorManager reads the memory behind a parameter frame's tags from the stand-in device and
 * fills the frame with their values, in memory-block requests on new firmware and one
 * memory-data request per block on old firmware. The P1-540's memory starts at 0x10000.
 */
class MonitorManagerTest {

    private PlcDevice device;
    private SocketConnection connection;
    private AdcProjectLink link;
    private AdcProject project;
    private Target target;

    /**
     * A parameter frame with three tags at byte offsets 0, 4 and 12 of the frame.
     */
    private static class Target implements MonitorManager.MonitorTarget {
        final ParamFrame frame = new ParamFrame();
        final AtomicInteger refreshes = new AtomicInteger();
        final AdcTag[] tags;

        Target(AdcTag... tags) {
            this.tags = tags;
            // The offsets 0, 4 and 12 match the addresses written in the helper below, 0x10000,
            // 0x10004 and 0x1000c.
            frame.setParams(Map.of(0, tags[0], 4, tags[1], 12, tags[2]));
        }

        public Map<MonitorSink, Set<AddressSource>> getMonitorMap() {
            return Map.of(frame, Set.<AddressSource>of(tags));
        }

        public boolean isMonitored() {
            return true;
        }

        public void refreshValues() {
            refreshes.incrementAndGet();
        }

        public boolean usesProgramModule() {
            return false;
        }

        public AssignmentTarget getProgramModule() {
            return null;
        }
    }

    @BeforeEach
    void connect() throws Exception {
        project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        AdcCpuModule cpu = new AdcModule_P1_540(List.of(), 0);
        // The CPU sits at location (0, 1, 0), and a chassis is added to the local base group.
        cpu.setLocation(new ModuleLocation(0, 1, 0));
        project.getPlcConfig().getPlcSystem().getModules().add(cpu);
        AdcBaseGroup local = project.getPlcConfig().getLocalBaseGroup();
        local.getChassis().add(new AdcBaseChassis(local, 1, 4));
        device = new PlcDevice().start(0);
        // The device's port is published in the "pac.port" property before the link and the
        // connection are opened.
        System.setProperty("pac.port", String.valueOf(device.getPort()));
        link = new AdcProjectLink(device.getAddress());
        connection = SocketConnection.open(link);
        AppContext.setConnection(connection);
        project.setCommLink(link);
        target = new Target(new AdcTag("A", 43), new AdcTag("B", 43), new AdcTag("C", 43));
        // Registering happens after the connection is in place.
        MonitorManager.getInstance().register(target);
    }

    @AfterEach
    void disconnect() {
        MonitorManager.getInstance().unregister(target);
        MonitorManager.getInstance().clearMonitors();
        connection.close();
        AppContext.setConnection(null);
        device.stop();
    }

    /**
     * Writes a 4-byte value in ByteBuffer's default big-endian order, so 5 becomes the bytes 00 00
     * 00 05.
     */
    private void memory(int address, int value) {
        device.getState().writeMemory(address, ByteBuffer.allocate(4).putInt(value).array());
    }

    private String value(int tag) {
        var value = target.frame.getMonitorValue(target.tags[tag]);
        // Null means no value has arrived for that tag yet.
        return value == null ? null : String.valueOf(value.getValue());
    }


    private void fillsTheSinkAndFollowsChanges() throws Exception {
        memory(0x10000, 5);
        memory(0x10004, 6);
        memory(0x1000c, -7);
        MonitorManager.getInstance().refreshMonitors();
        // await polls until all three values have arrived, including the negative one, which shows
        // the bytes are read back as a signed 32-bit value.
        await(() -> "5".equals(value(0)) && "6".equals(value(1)) && "-7".equals(value(2)));
        // More than one refresh is expected by the time all three values have arrived.
        assertTrue(target.refreshes.get() > 1);

        // the timer sends the requests again once they are answered
        memory(0x10004, 60);
        await(() -> "60".equals(value(1)));
    }

    @Test
    void aMemoryBlockMonitorFillsItsSinks() throws Exception {
        // Both tests set an identity on the link first and then run the same checks.
        link.setIdentity(0x01030007, 1);
        fillsTheSinkAndFollowsChanges();
    }

    @Test
    void oldFirmwareReadsOneBlockARequest() throws Exception {
        link.setIdentity(0x01030006, 1);
        fillsTheSinkAndFollowsChanges();
    }
}
