/*
 * Each test writes one download file into a fresh JUnit temp directory and reads it back with a
 * DataInputStream. It checks every field in order and ends on end of file, so no stray byte goes
 * unnoticed. buildProject runs before each test and sets a new current project with the CPU in
 * slot 0 and the I/O module in slot 1, both at group 0, base 1, and gives the local base group a
 * chassis. tag, ioPoint and compile add to that project's tag dictionary. compile adds the
 * module's sixteen I/O tags, then compiles every task in debug mode and requires an empty error
 * list. read demands exactly one output file.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.common.model.CommData;
import com.renlalio.common.model.plc.AdcBaseChassis;
import com.renlalio.common.model.plc.AdcBaseGroup;
import com.renlalio.common.model.plc.AdcCpuModule;
import com.renlalio.common.model.plc.AdcIoModule;
import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.plc.AdcRemoteSlaveModule;
import com.renlalio.common.model.plc.AdcSerialPort;
import com.renlalio.common.model.plc.FunctionalModule.ModuleFunction;
import com.renlalio.common.model.plc.p1.AdcModule_P1_540;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.system.transfer.TransferMode;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagSystemId;

/**
 * The download files of the Modbus table, the module configuration, the project's comm data and
 * the byte code, written for a small project: a P1-540 CPU in slot 0 and an 8-in/8-out discrete
 * module in slot 1 of the local base, and a few tags with Modbus addresses, among them an array
 * and a string. Needs the P1-540's memory configuration on the class path (core/conf).
 */
class ExportTaskFilesTest {

    @TempDir
    Path dir;

    private AdcProject project;
    private AdcPlc plc;
    private AdcCpuModule cpu;
    private AdcIoModule io;

    @BeforeEach
    void buildProject() {
        project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        plc = project.getPlcConfig();
        cpu = new AdcModule_P1_540(List.of(), 0);
        // The three numbers match the "0.1.slot" prefix of the addresses built by ioPoint: group
        // 0, base 1, then the slot.
        cpu.setLocation(new ModuleLocation(0, 1, 0));
        io = new AdcIoModule("IO-8DI8DO", List.of());
        io.setLocation(new ModuleLocation(0, 1, 1));
        plc.getPlcSystem().getModules().addAll(List.of(cpu, io));
        AdcBaseGroup local = plc.getLocalBaseGroup();
        local.getChassis().add(new AdcBaseChassis(local, 1, 4));
    }

    /**
     * Adds the tag first, failing the test if addTag returns false, and only then sets its Modbus
     * start address.
     */
    private AdcTag tag(String name, int dataType, int modbusStart) {
        AdcTag tag = new AdcTag(name, dataType);
        assertTrue(project.getTagnameDictionary().addTag(tag));
        tag.setModbusStartAddr(modbusStart);
        return tag;
    }

    /**
     * An I/O tag bound to a point of the module in a slot of the local base, e.g. "DI-0.1.1.3".
     */
    private AdcTag ioPoint(String kind, int dataType, int slot, int point) {
        String address = kind + "-0.1." + slot + "." + point;
        AdcTag tag = new AdcTag(kind + slot + "_" + point, dataType);
        // The system id is built from the same address string that becomes the I/O address, so
        // both name the same point.
        AdcTagSystemId id = new AdcTagSystemId(dataType, false);
        id.setSysId(address);
        tag.setTagSystemId(id);
        tag.basicSetIOAddress(address);
        assertTrue(project.getTagnameDictionary().addTag(tag));
        return tag;
    }

    private CompileResult compile() {
        // Points 1 to 8 give sixteen tags, DI1_1 to DI1_8 and DO1_1 to DO1_8, all on the module in
        // slot 1.
        for (int point = 1; point <= 8; point++) {
            ioPoint("DI", 11, 1, point);
            ioPoint("DO", 12, 1, point);
        }
        // List.of() equals any empty list, so the assertion passes only when the debug-mode
        // compile reports no errors.
        CompileResult result = new ParseResult(project, TransferMode.DEBUG, null).compileTasks(project.getTasks());
        assertEquals(List.of(), result.getErrors());
        return result;
    }

    private static DataInputStream read(Vector<File> files) throws IOException {
        // An exporter that produced no file or several fails here before anything is read.
        assertEquals(1, files.size());
        return new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(files.get(0).toPath())));
    }

    @Test
    void theModbusTableGroupsRangesByWidthAndJoinsNeighbouringSlots() throws IOException {
        // inputs of two neighbouring slots on contiguous coils join into one range
        AdcTag in1 = ioPoint("DI", 11, 1, 1);
        // in1 on slot 1 takes coil 1 and in2 on slot 2 takes coil 2, so the two addresses are
        // contiguous.
        in1.setModbusStartAddr(1);
        AdcTag in2 = ioPoint("DI", 11, 2, 1);
        in2.setModbusStartAddr(2);
        AdcTag flag = tag("Flag", 14, 3);
        AdcTag name = new AdcTag("Name", 113, null, 10, false, 0);
        project.getTagnameDictionary().addTag(name);
        name.setModbusStartAddr(40101);
        AdcTag speed = tag("Speed", 53, 40050);
        AdcTag levels = new AdcTag("Levels", 1043, null, 0, false, 0, 4);
        project.getTagnameDictionary().addTag(levels);
        levels.setModbusStartAddr(40001);

        ModbusAddressExporter exporter = new ModbusAddressExporter("modbus.dat", dir.toFile(), project);
        DataInputStream in = read(exporter.generate());

        assertEquals(dir.resolve("modbus.dat").toFile(), exporter.getOutputFiles().get(0));
        // The first short, 4, gives how many group counts follow: 8-bit, 16-bit and 32-bit, then a
        // fourth group left empty here. 3 + 1 + 1 + 0 makes the five ranges checked below.
        assertEquals(4, in.readShort());
        assertEquals(3, in.readShort(), "8-bit: the joined inputs, the flag, the string");
        assertEquals(1, in.readShort(), "16-bit: the S16 tag");
        assertEquals(1, in.readShort(), "32-bit: the S32 array");
        assertEquals(0, in.readShort());
        // The joined inputs form one range that starts at 1 with count 2 and carries in1's id.
        // Flag at 3 stays a range of its own although it follows coil 2. The array's count of 8 is
        // twice the 4 it was built with, matching its 32-bit elements.
        long[][] expected = {
            {1, 2, in1.getTagSystemId().getLongValue()},
            {3, 1, flag.getTagSystemId().getLongValue()},
            {40101, 5, name.getTagSystemId().getLongValue()},
            {40050, 1, speed.getTagSystemId().getLongValue()},
            {40001, 8, levels.getTagSystemId().getLongValue()},
        };
        for (long[] range : expected) {
            // The start is read unsigned because addresses such as 40101 exceed 32767, where
            // readShort would give a negative number.
            assertEquals(range[0], in.readUnsignedShort());
            assertEquals(range[1], in.readShort());
            // Each range names one tag by its long system id; a joined range names its first tag.
            assertEquals(range[2], in.readLong());
        }
        assertEquals(-1, in.read());
    }
    @Test
    void theModuleConfigurationHoldsAConfigAndALocalRecordPerFunctionThenAnEndByte() throws IOException {
        // The CPU gets two config bytes for its general function and the I/O module three for its
        // discrete function; these become the data of the two records below.
        cpu.setConfigData(ModuleFunction.general, new CommData(new byte[] {1, 2}));
        io.setConfigData(ModuleFunction.dio, new CommData(new byte[] {5, 6, 7}));
        CompileResult result = compile();
        // getIoTags(0, 1, 1) looks up the module at group 0, base 1, slot 1.
        List<IoTag> ioData = result.getIoTags(0, 1, 1);
        assertEquals(2, ioData.size(), "the module's discrete inputs and outputs");

        DataInputStream in = read(new ModuleConfigExporter("module.cfg", dir.toFile(), result).generate());

        // the CPU in slot 0 is addressed on base 0: marker, group, base, slot, 0, length, data
        assertArrayEquals(new byte[] {77, 0, 0, 0, 0, 0, 2, 1, 2}, in.readNBytes(9));
        // The I/O module record keeps base 1 and slot 1 from its location and ends with its three
        // data bytes.
        assertArrayEquals(new byte[] {77, 0, 1, 1, 0, 0, 3, 5, 6, 7}, in.readNBytes(10));
        // where the CPU keeps the module's inputs and outputs: kind, address, size of each
        assertArrayEquals(new byte[] {76, 0, 1, 1, 0}, in.readNBytes(5));
        // 14 matches the bytes of the two entries that follow, each a kind byte, a four-byte
        // address and a two-byte size, so 1 + 4 + 2 = 7 bytes each.
        assertEquals(14, in.readShort());
        for (IoTag data : ioData) {
            // The kind is written as its enum ordinal in one byte.
            assertEquals(data.getKind().ordinal(), in.readByte());
            assertEquals(data.getAddress(), in.readInt());
            assertEquals(data.getByteSize(), in.readShort());
        }
        assertEquals(0, in.read(), "end marker");
        assertEquals(-1, in.read());
    }

    @Test
    void theProjectFileHoldsTheCpuSettingsThenEachRemoteHubsPortsByGroup() throws IOException {
        // The CPU's port sets type 2 and RTS mode 1 and leaves duplex at its default, which is
        // read back as 0.
        AdcSerialPort cpuPort = new AdcSerialPort();
        cpuPort.setPortType(2);
        cpuPort.setRtsMode(1);
        cpu.setSerialPorts(cpuPort);
        plc.setModVerifyOption(1);
        project.getPlcControlData().setWatchdogTimer(500);
        AdcBaseGroup remote = new AdcBaseGroup(plc.getPlcSystem(), 3);
        plc.getBaseGroups().add(remote);
        // The hub located in group 3 is what gets group 3 written; its first port sets duplex 1
        // and its second keeps all defaults.
        AdcRemoteSlaveModule hub = new AdcRemoteSlaveModule("P1-RX", List.of());
        hub.setLocation(new ModuleLocation(3, 1, 0));
        AdcSerialPort hubPort = new AdcSerialPort();
        hubPort.setDuplexMode(1);
        hub.setSerialPorts(hubPort, new AdcSerialPort());
        plc.getPlcSystem().getModules().add(hub);
        // a remote group without a hub is left out
        plc.getBaseGroups().add(new AdcBaseGroup(plc.getPlcSystem(), 4));

        DataInputStream in = read(new ProjectWriter("project.dat", dir.toFile(), project, plc).generate());

        assertEquals(1, in.readByte(), "module-verify option");
        assertEquals(500, in.readInt(), "watchdog");
        // After a leading 1, the bytes are type 2, duplex 0 and RTS 1, three per port.
        assertArrayEquals(new byte[] {1, 2, 0, 1}, in.readNBytes(4), "the CPU's one port: type, duplex, RTS");
        assertEquals(3, in.readByte(), "group number");
        // The hub's record follows the same pattern: 2, then three bytes per port. The first port
        // gives type 0, duplex 1, RTS 0 and the second all 0, so 1 + 2 × 3 = 7 bytes.
        assertArrayEquals(new byte[] {2, 0, 1, 0, 0, 0, 0}, in.readNBytes(7));
        // read returns the byte unsigned, so the closing byte is compared with 0xFF rather than
        // -1.
        assertEquals(0xFF, in.read());
        assertEquals(-1, in.read());
    }

    @Test
    void theIntListHoldsTheByteCodeWordsBigEndian() throws IOException {
        CompileResult result = compile();
        List<Integer> words = result.getIntValues();
        // A non-empty byte code makes the loop below check at least one word.
        assertFalse(words.isEmpty());

        DataInputStream in = read(new IntListExporter("code.dat", dir.toFile(), result).save());

        for (int word : words) {
            // readInt reads four bytes big-endian, so each word must be written high byte first.
            assertEquals(word, in.readInt());
        }
        assertEquals(-1, in.read());
    }
}
