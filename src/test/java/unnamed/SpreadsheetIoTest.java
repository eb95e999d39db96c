/*
 * Exports a project's tags to a CSV or XLS spreadsheet through ProjectFileManager and imports the
 * file into another new project, checking initial values, comments, array sizes and structure
 * definitions on the way back. Setup makes a current project with a scalar tag whose comment holds
 * a comma and quotes, and a three-element array with one value set. Each import target gets a
 * fresh UDSDefinitions before importing. The last test also checks an import against the undo
 * history and the unsaved-changes flag.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.structures.UDSDefinitions;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcArray;
import com.renlalio.common.model.tag.AdcInteger;
import com.renlalio.common.model.tag.AdcTag;

class SpreadsheetIoTest {

    @TempDir
    Path dir;

    private AdcProject project;

    @BeforeEach
    void projectWithTags() {
        project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        TagNameDictionary dictionary = project.getTagnameDictionary();
        AdcTag pump = new AdcTag("Pump", 43);
        pump.setInitValue(new AdcInteger(43, 12));
        // A comma and quotes in the comment test field quoting: the round trip requires the
        // comment back unchanged.
        pump.basicSetComment("main, \"first\" pump");
        AdcTag levels = new AdcTag("Levels", 1043, null, 0, false, 0, 3);
        assertTrue(dictionary.addTag(pump));
        assertTrue(dictionary.addTag(levels));
        // Only element 2 gets a value; the round trip expects it back as 7 while element 3 stays
        // 0.
        levels.setInitValue(new AdcInteger(43, 7), 2);
    }

    // the file read into a new project gives the tags back with their values and comments
    private void assertRoundTrip(SpreadsheetFilters.CsvFormat format, String name) {
        String file = dir.resolve(name).toString();
        ProjectFileManager files = new ProjectFileManager();
        assertEquals(0, files.exportProject(project, file, format, 0));

        AdcProject other = AdcProject.NewProject();
        // The target is made the current project before the import, as the source was in setup.
        AdcSystem.setProject(other);
        other.getTagnameDictionary().setUDSDefinitions(new UDSDefinitions());
        assertEquals(0, files.importProject(other, file, format));

        AdcTag pump = (AdcTag) other.getTagnameDictionary().getTag("Pump");
        assertEquals(12, pump.getInitValue().intValue());
        assertEquals("main, \"first\" pump", pump.getComment());
        AdcTag levels = (AdcTag) other.getTagnameDictionary().getTag("Levels");
        // The array's type must survive as well as its values.
        assertEquals(1043, levels.getDataType());
        AdcArray values = (AdcArray) levels.getInitValue();
        assertEquals(3, values.getElementCount());
        assertEquals(7, values.getElementValue(2).intValue());
        assertEquals(0, values.getElementValue(3).intValue());
    }

    @Test
    void csvSpreadsheetRoundTrip() {
        assertRoundTrip(SpreadsheetFilters.CsvFormat.csvFile, "project.csv");
    }

    @Test
    void xlsSpreadsheetRoundTrip() {
        assertRoundTrip(SpreadsheetFilters.CsvFormat.xlsFile, "project.xls");
    }

    // structure tags read without system ids take ids, so the export writes their structure too
    @Test
    void structuresReadWithoutSystemIdsAreExportedWithTheirDefinition() throws Exception {
        project.getTagnameDictionary().setUDSDefinitions(new UDSDefinitions());
        // Twenty commas put Motor in the twenty-first column; the rows with Speed and Level after
        // it give Motor the two members checked after the reimport.
        String motor = ",".repeat(20) + "\"Motor\"";
        Path rows = Files.write(dir.resolve("rows.csv"), List.of("## header", "## 7.0", motor, motor + ",\"Speed\",\"S32\"",
                motor + ",\"Level\",\"F32\"", ",\"M1\"" + ",".repeat(15) + "\"STRUCT\",\"Motor\"",
                ",\"Motors()\"" + ",".repeat(7) + "2" + ",".repeat(8) + "\"STRUCT_1D\",\"Motor\"",
                ",\"Motors(1)\"" + ",".repeat(15) + "\"STRUCT_1D\",\"Motor\""));
        ProjectFileManager files = new ProjectFileManager();
        assertEquals(0, files.importProject(project, rows.toString(), SpreadsheetFilters.CsvFormat.csvFile));
        String file = dir.resolve("project.csv").toString();
        assertEquals(0, files.exportProject(project, file, SpreadsheetFilters.CsvFormat.csvFile, 0));
        assertFalse(Files.readString(Path.of(file)).contains("\"null\""));

        AdcProject other = AdcProject.NewProject();
        AdcSystem.setProject(other);
        other.getTagnameDictionary().setUDSDefinitions(new UDSDefinitions());
        assertEquals(0, files.importProject(other, file, SpreadsheetFilters.CsvFormat.csvFile));
        // Reimporting the export gives back the Motor definition with both members, showing the
        // export wrote the definition too.
        assertEquals(2, other.getTagnameDictionary().getUDSDefinitions().getDefinitionByName("Motor").getMembers().size());
        assertEquals("Motor", ((AdcTag) other.getTagnameDictionary().getTag("Motors")).getStructureTypeName());
    }

    @Test
    void importIsAnUnsavedChangeThatUndoTakesBack() {
        String file = dir.resolve("project.csv").toString();
        ProjectFileManager files = new ProjectFileManager();
        assertEquals(0, files.exportProject(project, file, SpreadsheetFilters.CsvFormat.csvFile, 0));
        AdcProject other = AdcProject.NewProject();
        other.getTagnameDictionary().setUDSDefinitions(new UDSDefinitions());
        // Undo is enabled before the project is opened through PacUtils, so the import that
        // follows is recorded and can be undone.
        UndoManager.enable();
        PacUtils.projectOpened(other);

        assertEquals(0, files.importProject(other, file, SpreadsheetFilters.CsvFormat.csvFile));
        // The import alone, with no save, counts as an unsaved change.
        assertTrue(PacUtils.hasUnsavedChanges());
        UndoManager.undo();
        // One undo takes back the whole import: Pump is gone and the unsaved flag is cleared
        // again.
        assertNull(other.getTagnameDictionary().getTag("Pump"));
        assertFalse(PacUtils.hasUnsavedChanges());
    }
}
