/*
 * Builds one CPU with an ethernet port, sets its web options and five tag operands, and saves the
 * settings with EthernetSettingsExporter. It then reads the file back field by field: two
 * booleans, a short, five longs of tag ids and a length-prefixed UTF start page, then end of file.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.plc.AdcEthernetPort;
import com.renlalio.common.model.plc.p1.AdcModule_P1_540;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

class EthernetSettingsExporterTest {

    @TempDir
    Path dir;

    @Test
    void ethernetSettingsHoldTheWebOptionsTheTagIdsAndTheStartPage() throws Exception {
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        AdcModule_P1_540 cpu = new AdcModule_P1_540(List.of(), 0);
        project.getPlcConfig().getPlcSystem().getModules().add(cpu);
        AdcEthernetPort port = new AdcEthernetPort();
        cpu.setEthernetPorts(port);
        AdcTag attempts = new AdcTag("Attempts", 43);
        AdcTag page = new AdcTag("Page", 43);
        // This tag is never added to the dictionary and is marked deleted.
        AdcTag gone = new AdcTag("Gone", 14);
        project.getTagnameDictionary().addTag(attempts);
        project.getTagnameDictionary().addTag(page);
        gone.setDeleted(true);
        port.setWebServerTypeOption(1);
        port.setWebTimeoutOption(true);
        port.setWebServerLockoutTime(300);
        port.setMaxRemoteAttempts(new AdcDataOperand(attempts));
        port.setGoToPage(new AdcDataOperand(page));
        port.setDisableRemote(new AdcDataOperand(gone));
        // The operand names a tag that the dictionary does not hold.
        port.setRemoteConnections(new AdcDataOperand("NoTag"));
        port.setStartPage("index.htm");

        // A non-null result from save is taken as success, and the file is written into the temp
        // directory under the given name.
        assertNotNull(new EthernetSettingsExporter("enet.dat", dir.toFile(), project).save());

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(dir.resolve("enet.dat"))));
        assertTrue(in.readBoolean());
        assertTrue(in.readBoolean());
        // The lockout time of 300 is read back as a short.
        assertEquals(300, in.readShort());
        // The two operands on dictionary tags give their long system ids, the attempts tag first
        // and then the page tag.
        assertEquals(attempts.getLongSystemId(), in.readLong());
        assertEquals(page.getLongSystemId(), in.readLong());
        // a deleted tag, a name without a tag and a missing operand give id 0
        assertEquals(0, in.readLong());
        assertEquals(0, in.readLong());
        assertEquals(0, in.readLong());
        // readUTF reads a two-byte length and then that many bytes of modified UTF-8.
        String start = in.readUTF();
        // The name comes first, and the padding after it is made of characters that trim strips,
        // at or below U+0020.
        assertTrue(start.startsWith("index.htm"));
        assertEquals("index.htm", start.trim());
        // the start page field has a fixed width
        assertEquals(128, start.length());
        // End of file: nothing follows the start page.
        assertEquals(-1, in.read());
    }
}
