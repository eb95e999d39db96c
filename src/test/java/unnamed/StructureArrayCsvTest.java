package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagDefine.TagDataType;

/**
 * A tag that is an array of structures (type 305) brings its structure's definition into the
 * extended CSV file, as a structure tag (type 300) does.
 */
class StructureArrayCsvTest {

    @TempDir
    Path dir;

    @AfterEach
    void noProject() {
        AdcSystem.setProject(null);
    }

    @Test
    void anArrayOfStructuresWritesItsStructureDefinition() throws Exception {
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        com.renlalio.common.model.project.TaskLibraryTest.defineMotor(project.getTagnameDictionary(), 43);
        // the type the tag table gives an array of a structure
        int type = TagDataType.STRUCT.getTypeByRank(1).getTypeNumber();
        assertEquals(305, type);
        AdcTag motors = new AdcTag("Motors", type, "Motor", false, 3);
        assertTrue(project.getTagnameDictionary().addTag(motors));

        String file = dir.resolve("tags.csv").toString();
        assertEquals(0, new TagCsvTransfer(project, CsvFormats.CsvFormat.csvFileExtended).exportTags(file, false, false, false));
        List<String> lines = Files.readAllLines(Path.of(file));
        assertEquals("## 8.0", lines.get(1));
        assertTrue(lines.get(3).endsWith(",\"Motor\",\"Speed\",\"S32\",,,,false,0"), lines.get(3));
    }
}
