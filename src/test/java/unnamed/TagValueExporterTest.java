/*
 * Writes the tags' initial values to a binary file with TagValueExporter, then reads the file back
 * field by field through a DataInputStream. The file starts with a count, followed by one record
 * per value: the tag's long system id, then the value. The test reads the value as one byte for
 * Mode, an int for Speed and the array elements, a float for Gain and eight bytes for the padded
 * string. Records come out in id order rather than in the vector's order. Tags whose value is
 * zero, and the input on a module the PLC does not hold, are absent.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.common.model.plc.p1.AdcModule_P1_540;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcFloat32;
import com.renlalio.common.model.tag.AdcInteger;
import com.renlalio.common.model.tag.AdcString;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagSystemId;

class TagValueExporterTest {

    @TempDir
    Path dir;

    @Test
    void tagValuesFileHoldsTheNonZeroValuesSortedById() throws Exception {
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        project.getPlcConfig().getPlcSystem().getModules().add(new AdcModule_P1_540(List.of(), 0));
        AdcTag speed = new AdcTag("Speed", 43, null, new AdcInteger(43, 7));
        AdcTag mode = new AdcTag("Mode", 23, null, new AdcInteger(23, 5));
        AdcTag gain = new AdcTag("Gain", 63, null, new AdcFloat32(1.5));
        AdcTag zero = new AdcTag("Zero", 43, null, new AdcInteger(43, 0));
        AdcString ab = new AdcString("AB");
        // With eight characters set, the string's record is eight bytes: "AB" followed by six zero
        // bytes.
        ab.setNumChars(8);
        AdcTag name = new AdcTag("Name", 113, null, ab);
        AdcTag list = new AdcTag("List", 1043, null, 0, false, 0, 4);
        list.setInitValue(new AdcInteger(43, 11), 2);
        // Only elements 2 and 4 get non-zero values; the other elements stay zero and produce no
        // record.
        list.setInitValue(new AdcInteger(43, 22), 4);
        // an input of a module that the PLC does not hold
        AdcTagSystemId inId = new AdcTagSystemId(11, false);
        inId.setSysId("DI-0.1.5.1");
        AdcTag in1 = new AdcTag("In1", 11, inId, new AdcInteger(11, 1));

        // The vector is deliberately out of order, so the assertions below show that the exporter
        // sorts by id.
        Vector<AdcTag> tags = new Vector<>(List.of(list, name, in1, zero, gain, speed, mode));
        assertNotNull(new TagValueExporter("values.dat", dir.toFile(), tags, project.getPlcConfig()).generate());

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(dir.resolve("values.dat"))));
        // Six records: Mode, Speed, Gain, Name and the two non-zero List elements; Zero and In1
        // are dropped.
        assertEquals(6, in.readInt());
        assertEquals(mode.getLongSystemId(), in.readLong());
        assertEquals(5, in.readByte());
        assertEquals(speed.getLongSystemId(), in.readLong());
        assertEquals(7, in.readInt());
        assertEquals(gain.getLongSystemId(), in.readLong());
        assertEquals(1.5f, in.readFloat());
        assertEquals(name.getLongSystemId(), in.readLong());
        byte[] text = new byte[8];
        in.readFully(text);
        assertArrayEquals(new byte[] {'A', 'B', 0, 0, 0, 0, 0, 0}, text);
        // array elements by column, zero elements left out
        assertEquals(list.getLongSystemId() | 2, in.readLong());
        assertEquals(11, in.readInt());
        assertEquals(list.getLongSystemId() | 4, in.readLong());
        assertEquals(22, in.readInt());
        // read() returning -1 shows that nothing follows the last record.
        assertEquals(-1, in.read());
    }
}
