/*
 * Exercises the link to a PlcDevice that is started for each test. It covers the download of a
 * compiled project's files, reads of user accounts, tag values and registers, and a firmware
 * package update. Each test gets a fresh device whose port goes out through the pac.port property,
 * plus a link to its address. The request helper opens its own SocketConnection per command and
 * waits up to ten seconds for the reply handler to complete a future. After each test the link is
 * closed, the device is stopped and the property is cleared.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.comm.data.PackageCatalog;
import com.renlalio.common.model.plc.AdcBaseChassis;
import com.renlalio.common.model.plc.AdcBaseGroup;
import com.renlalio.common.model.plc.AdcCpuModule;
import com.renlalio.common.model.plc.AdcIoModule;
import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.plc.p1.AdcModule_P1_540;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.system.transfer.TransferMode;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagSystemId;
import com.renlalio.data.UserAccountList;
import com.renlalio.data.VersionId;

import device.PlcDevice;

/**
 * Transfers to the stand-in device: a compiled project's download files, a firmware package, and
 * the user-account read.
 */
class ProjectTransferTest {

    @TempDir
    Path dir;

    private PlcDevice device;
    private AdcProjectLink link;

    @BeforeEach
    void startDevice() throws IOException {
        device = new PlcDevice().start(0);
        System.setProperty("pac.port", String.valueOf(device.getPort()));
        link = new AdcProjectLink(device.getAddress());
    }

    @AfterEach
    void stopDevice() {
        new ProjectService().closeLink(link);
        device.stop();
        System.clearProperty("pac.port");
    }

    private Reply request(Command.CommandType type) throws Exception {
        return request(type, null);
    }

    /** Sends one link-task request over a connection of its own and waits for the reply. */
    private Reply request(Command.CommandType type, Object args) throws Exception {
        SocketConnection conn = SocketConnection.open(link);
        try {
            CompletableFuture<Reply> answer = new CompletableFuture<>();
            Command2 cmd = new Command2();
            cmd.setType(type);
            cmd.setArgs(args);
            // The reply arrives on the connection's handler, so a future carries it back to the
            // waiting test.
            cmd.setReplyHandler((ctx, reply) -> answer.complete(reply));
            // A send that returns false fails the test at once, instead of waiting out the
            // timeout.
            assertTrue(conn.send(cmd));
            // If no reply comes within ten seconds, get throws and the test fails; the finally
            // block still closes the connection.
            return answer.get(10, TimeUnit.SECONDS);
        } finally {
            conn.close();
        }
    }

    /** A project with a P1-540 CPU and an I/O module on the local base, compiled for download. */
    private AdcProject project;

    private CompileResult compiledProject() {
        // The project field is set here first, because ioPoint adds its tags to this field's
        // dictionary.
        project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        AdcPlc plc = project.getPlcConfig();
        AdcCpuModule cpu = new AdcModule_P1_540(List.of(), 0);
        // The CPU sits at location (0, 1, 0) and the I/O module at (0, 1, 1), the same prefix that
        // the point addresses built in ioPoint carry.
        cpu.setLocation(new ModuleLocation(0, 1, 0));
        AdcIoModule io = new AdcIoModule("IO-8DI8DO", List.of());
        io.setLocation(new ModuleLocation(0, 1, 1));
        plc.getPlcSystem().getModules().addAll(List.of(cpu, io));
        AdcBaseGroup local = plc.getLocalBaseGroup();
        local.getChassis().add(new AdcBaseChassis(local, 1, 4));
        // One DI tag and one DO tag per point, so sixteen tags are added in all.
        for (int point = 1; point <= 8; point++) {
            ioPoint("DI", 11, point);
            ioPoint("DO", 12, point);
        }
        CompileResult result = new ParseResult(project, TransferMode.DEBUG, null).compileTasks(project.getTasks());
        // Comparing with an empty list, rather than a count, shows the diagnostics themselves when
        // compiling fails.
        assertEquals(List.of(), result.getErrors());
        return result;
    }

    /** The tag of a point of the I/O module in slot 1, e.g. "DI-0.1.1.3". */
    private void ioPoint(String kind, int dataType, int point) {
        String address = kind + "-0.1.1." + point;
        AdcTag tag = new AdcTag(kind + "1_" + point, dataType);
        AdcTagSystemId id = new AdcTagSystemId(dataType, false);
        // The same address string serves as the tag's system id and as its I/O address.
        id.setSysId(address);
        tag.setTagSystemId(id);
        tag.basicSetIOAddress(address);
        assertTrue(project.getTagnameDictionary().addTag(tag));
    }

    @Test
    void theDownloadFilesOfACompiledProjectReachTheDeviceAndItsAccountsReadBack() throws Exception {
        CompileResult result = compiledProject();
        File folder = dir.resolve("download").toFile();

        // The download writes each file into the local folder as well as sending it, so the folder
        // lists what the device should hold; 0 means success.
        assertEquals(0, new ProjectService().downloadProject(link, project, result, folder, false, null));

        File[] written = folder.listFiles();
        assertTrue(written.length >= 8, "every writer's file");
        for (File f : written) {
            // Each local file must match, byte for byte, the device's copy under the same name.
            assertArrayEquals(Files.readAllBytes(f.toPath()), device.getState().files.get(f.getName()), f.getName());
        }
        // the accounts sent with the project now answer the account read
        Reply reply = request(Command.CommandType.GET_USER_ACCOUNTS);
        assertEquals(0, reply.getStatus());
        assertEquals(project.getUserAccountList().getProjectVersion(), ((UserAccountList) reply.getData()).getProjectVersion());
        // and count as a project on the CPU
        assertTrue(((UserAccountList) reply.getData()).isValid());
    }

    @Test
    void aUserAccountReadBeforeAnyTransferAnswers601() throws Exception {
        // With nothing transferred yet, the device has no accounts and answers the read with
        // status 601.
        assertEquals(601, request(Command.CommandType.GET_USER_ACCOUNTS).getStatus());
    }

    @Test
    void aQueryAnswersTheCurrentValuesMappedByTheEntryValues() throws Exception {
        AdcProject p = AdcProject.NewProject();
        AdcSystem.setProject(p);
        AdcTag speed = new AdcTag("Speed", 53);
        assertTrue(p.getTagnameDictionary().addTag(speed));
        long id = speed.getLongSystemId();
        // The device holds 1234 under the tag's numeric system id.
        device.getState().tags.put(id, 1234);

        // The arguments are a leading 1 and a list of entries, each mapping a system id to the
        // name it should be reported under.
        Vector<Object> args = new Vector<>(List.of(1, List.of(Map.entry(id, "Speed"))));
        Reply reply = request(Command.CommandType.QUERY_DATA, args);

        assertEquals(0, reply.getStatus());
        // The reply echoes the leading 1 and maps the entry's name, Speed, to the value stored
        // under its id, 1234.
        assertEquals(List.of(1, Map.of("Speed", 1234)), reply.getData());
        // a key that names no tag is refused
        args.set(1, List.of(Map.entry("Speed", "Speed")));
        assertEquals(1, request(Command.CommandType.QUERY_DATA, args).getStatus());
    }

    @Test
    void registersAreReadAsBigEndianWordsOfTheMemory() {
        // The eight bytes written from address 8 are 00 00 01 02 FF FF FF FE.
        device.getState().writeMemory(8, new byte[] {0, 0, 1, 2, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE});

        // Read as two big-endian 32-bit values, 00 00 01 02 gives 0x0102 and FF FF FF FE gives -2
        // in two's complement.
        assertArrayEquals(new int[] {0x0102, -2}, new PlcFacade().readRegisters(link, 2, 2));
    }

    /** A firmware file: a 32-byte header with the type at byte 17 and the version at 24, then data. */
    private static byte[] firmwareFile(int type, int version, int dataBytes) {
        byte[] bytes = new byte[32 + dataBytes];
        bytes[17] = (byte) type;
        for (int i = 0; i < 4; i++) {
            // The version is stored big-endian: 0x01040002 lands as the bytes 01 04 00 02 at
            // offsets 24 to 27.
            bytes[24 + i] = (byte) (version >>> (24 - 8 * i));
        }
        for (int i = 32; i < bytes.length; i++) {
            // Each data byte takes its own index cut to a byte, so every image has
            // position-dependent content that a byte-wise comparison can check.
            bytes[i] = (byte) i;
        }
        return bytes;
    }

    @Test
    void aFirmwarePackageIsCataloguedAndItsFilesAreSent() throws IOException {
        byte[] cpuImage = firmwareFile(17, 0x01040002, 100);
        byte[] moduleImage = firmwareFile(129, 0x02000001, 40);
        File pkg = dir.resolve("fw.pkg").toFile();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pkg))) {
            // The package starts with the FIRMWARE_1 magic as a short, then a short 1 and an int,
            // then the zip of both images.
            out.writeShort(ProfileIO.PackageType.FIRMWARE_1.getMagic());
            out.writeShort(1);
            out.writeInt(0x0102030A);
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
                zip.putNextEntry(new ZipEntry("cpu.bin"));
                zip.write(cpuImage);
                zip.putNextEntry(new ZipEntry("module.bin"));
                zip.write(moduleImage);
            }
            out.write(zipped.toByteArray());
        }

        PackageCatalog catalog = new PackageCatalog(pkg, new VersionId("1.3.0.6"));
        // The CPU image is catalogued under FILE_SYSTEM_1 with the version from its header; the
        // module image is catalogued under the key 0x8B18FF02.
        assertEquals(new VersionId(0x01040002), catalog.getVersion(FirmwareTypes.FILE_SYSTEM_1));
        assertEquals(new VersionId(0x02000001), catalog.getVersion(0x8B18FF02));
        // The total size is the 32-byte header plus the 100 data bytes: 132.
        assertEquals(132, catalog.getTotalSize(FirmwareTypes.FILE_SYSTEM_1));
        catalog.reset();

        int firmwareBefore = device.getState().firmwareVersion;
        // The device must not already report the new version, or the check after the update would
        // prove nothing.
        assertNotEquals(0x01040002, firmwareBefore);
        // On a return of 0, both images must then sit on the device under their keys, exactly as
        // packaged.
        assertEquals(0, new ProjectTransfer(link).updateFirmware(pkg.getPath(), "SCAN"));

        assertArrayEquals(cpuImage, device.getState().firmware.get(FirmwareTypes.FILE_SYSTEM_1));
        assertArrayEquals(moduleImage, device.getState().firmware.get(0x8B18FF02));
        // the next connect reports the new CPU firmware
        assertEquals("1.4.0.2", new ProjectService().getModuleVersion(link,
                com.renlalio.common.model.plc.AdcModuleKey.getCpuModuleKey()).toString());
    }

    @Test
    void aPackageOfAnotherKindIsRefusedAndNothingIsSent() throws IOException {
        File pkg = dir.resolve("bad.pkg").toFile();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pkg))) {
            // One more than the firmware magic marks the file as a package of another kind.
            out.writeShort(ProfileIO.PackageType.FIRMWARE_1.getMagic() + 1);
            out.writeShort(1);
            out.writeInt(1);
        }
        assertTrue(new PackageCatalog(pkg, new VersionId("1.3.0.6")).isEmpty());
        // The update of that file returns 1, and no firmware reaches the device.
        assertEquals(1, new ProjectTransfer(link).updateFirmware(pkg.getPath(), "SCAN"));
        assertTrue(device.getState().firmware.isEmpty());
    }
}
