/*
 * Exports a project's tags to CSV in the basic and extended layouts and imports the extended
 * layout back. Before each test, a new current project gets a Motor structure, a scalar Pump with
 * an initial value and a comment that holds a comma and quotes, a 3 by 2 array Levels with one
 * element set, and a Motor tag M1 whose members are added as tags too. The closer handler disposes
 * the dialogs that a test opens and is closed after the test. A refused import returns null
 * instead of a tag list, and the tests check this for the basic layout, a malformed member row and
 * a structure that differs from the project's own.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.TaskLibraryTest;
import com.renlalio.common.model.structures.UDS;
import com.renlalio.common.model.structures.UDSDefinitions;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcArray;
import com.renlalio.common.model.tag.AdcInteger;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagList;

class TagCsvTransferTest {

    @TempDir
    Path dir;

    private AdcProject project;

    /** Closes the message dialogs that a refused import opens. */
    private DialogAnswers closer;

    @AfterEach
    void stopClosingDialogs() {
        closer.close();
    }

    @BeforeEach
    void projectWithTagsAndAStructure() {
        // Disposing each dialog keeps a refused import from leaving a modal message box open while
        // the test runs on.
        closer = new DialogAnswers(d -> {
            d.dispose();
            return true;
        });
        project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        TagNameDictionary dictionary = project.getTagnameDictionary();
        // The comment set here is the one the extended export writes on the Motor row and the
        // import later gives back as the structure's comment.
        TaskLibraryTest.defineMotor(dictionary, 43).setComment("a motor");

        AdcTag pump = new AdcTag("Pump", 43);
        pump.setInitValue(new AdcInteger(43, 12));
        pump.basicSetComment("main, \"first\" pump");
        // The trailing 3 and 2 are the array's dimensions, which the import reads back with
        // getDimensions.
        AdcTag levels = new AdcTag("Levels", 2043, null, 0, false, 0, 3, 2);
        AdcTag m1 = new AdcTag("M1", 300, "Motor", false);
        assertTrue(dictionary.addTag(pump));
        assertTrue(dictionary.addTag(levels));
        levels.setInitValue(new AdcInteger(43, 7), 2, 1);
        assertTrue(dictionary.addTag(m1));
        // M1's member tags are added separately, and the basic layout's M1.Speed row comes from
        // them.
        assertTrue(dictionary.addTags(m1.getStructureElements()));
    }

    private List<String> export(CsvFormats.CsvFormat format, String file) throws Exception {
        // exportTags returns 0 on success; every test passes the same three false flags.
        assertEquals(0, new TagCsvTransfer(project, format).exportTags(file, false, false, false));
        return Files.readAllLines(Path.of(file));
    }

    @Test
    void basicLayoutExpandsArraysLeavesOutStructuresAndIsRefusedOnImport() throws Exception {
        String file = dir.resolve("basic.csv").toString();
        List<String> lines = export(CsvFormats.CsvFormat.csvFileBasic, file);
        assertTrue(lines.get(0).startsWith("## System ID,Tag Name,"));
        assertTrue(lines.get(0).endsWith(",Init Force Value"));
        assertEquals("## 2.0", lines.get(1));
        // Column 2 of each data row is the tag name: the array is written as one row per element,
        // six in all, M1 itself has no row while its member M1.Speed does, and the rows come in
        // the order shown.
        assertEquals(List.of("\"Levels(1)(1)\"", "\"Levels(1)(2)\"", "\"Levels(1)(3)\"", "\"Levels(2)(1)\"", "\"Levels(2)(2)\"",
                "\"Levels(2)(3)\"", "\"M1.Speed\"", "\"Pump\""), lines.stream().skip(2).map(l -> l.split(",")[1]).toList());
        // lines.get(3), the Levels(1)(2) row, carries the 7 that setup set with setInitValue(...,
        // 2, 1).
        assertTrue(lines.get(3).contains(",\"7\","));

        // the basic layout has no data type column to build tags from
        assertNull(new TagCsvTransfer(project, CsvFormats.CsvFormat.csvFileBasic).importTags(file, false));
    }

    @Test
    void extendedLayoutComesBackAsTheSameTagsAndStructures() throws Exception {
        String file = dir.resolve("extended.csv").toString();
        List<String> lines = export(CsvFormats.CsvFormat.csvFileExtended, file);
        assertEquals("## 8.0", lines.get(1));
        // the structure definition rows come before the tags
        assertTrue(lines.get(2).endsWith(",\"Motor\",,,,\"a motor\""));
        // Each structure member gets its own row after the structure row, with the structure's
        // name, the member's name and its type.
        assertTrue(lines.get(3).endsWith(",\"Motor\",\"Speed\",\"S32\",,,,false,0"));

        // The second project starts with empty structure definitions, so Motor and its comment
        // must be rebuilt from the file alone; it is made current before the import.
        AdcProject other = AdcProject.NewProject();
        AdcSystem.setProject(other);
        other.getTagnameDictionary().setUDSDefinitions(new UDSDefinitions());
        AdcTagList tags = new TagCsvTransfer(other, CsvFormats.CsvFormat.csvFileExtended).importTags(file, false);
        assertNotNull(tags);

        UDS motor = other.getTagnameDictionary().getUDSDefinitions().getDefinitionByName("Motor");
        assertEquals("a motor", motor.getComment());
        assertEquals("Speed", motor.getMembers().get(0).getName());
        assertEquals(43, motor.getMembers().get(0).getDataType());

        AdcTag pump = find(tags, "Pump");
        assertEquals(12, pump.getInitValue().intValue());
        assertEquals("main, \"first\" pump", pump.getComment());
        AdcArray levels = (AdcArray) find(tags, "Levels").getInitValue();
        assertArrayEquals(new int[] { 3, 2 }, levels.getDimensions());
        assertEquals(7, levels.getElementValue(2, 1).intValue());
        // An element that was given no initial value reads back as 0.
        assertEquals(0, levels.getElementValue(2, 2).intValue());
        AdcTag m1 = find(tags, "M1");
        assertEquals("Motor", m1.getStructureTypeName());
        assertNotNull(m1.getElementByName("Speed"));
    }

    @Test
    void aStructureArrayMemberWithANonNumericDimensionIsRefused() throws Exception {
        String file = dir.resolve("extended.csv").toString();
        List<String> lines = export(CsvFormats.CsvFormat.csvFileExtended, file);
        // The Speed row becomes a one-dimensional array member whose dimension field is "x", which
        // the import must refuse.
        lines.set(3, lines.get(3).replace("\"S32\",,,,", "\"S32_1D\",,,x,"));
        Files.write(Path.of(file), lines);

        AdcProject other = AdcProject.NewProject();
        AdcSystem.setProject(other);
        other.getTagnameDictionary().setUDSDefinitions(new UDSDefinitions());
        assertNull(new TagCsvTransfer(other, CsvFormats.CsvFormat.csvFileExtended).importTags(file, false));
    }

    @Test
    void aUserStructureThatDiffersFromTheProjectsIsRefused() throws Exception {
        String file = dir.resolve("extended.csv").toString();
        export(CsvFormats.CsvFormat.csvFileExtended, file);
        UDS.Member extra = new UDS.Member();
        extra.setName("Torque");
        extra.setDataType(63);
        // After the export, the project's own Motor gains a second member, so the file's Motor no
        // longer matches and importing into this same project returns null.
        project.getTagnameDictionary().getUDSDefinitions().getDefinitionByName("Motor").addChildAt(extra, 1);
        assertNull(new TagCsvTransfer(project, CsvFormats.CsvFormat.csvFileExtended).importTags(file, false));
    }

    private static AdcTag find(AdcTagList tags, String name) {
        return (AdcTag) tags.stream().filter(t -> t.getTagName().equals(name)).findFirst().orElseThrow();
    }
}
