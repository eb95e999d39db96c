/*
 * Builds a project with one alarm on a trigger tag and one alarm without a tag, saves the alarm
 * log to a temporary folder, and reads the file back field by field with a DataInputStream. The
 * file has a 60-byte header: an int, a 48-byte name, an int and the alarm count. One 280-byte
 * record follows per alarm: 4 + 8 + 24 + 144 + 12 + 4 + 8 + 8 + 8 + 8 + 52 bytes. A second test
 * checks that a message one byte too long for its field makes the save return null.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.common.model.alarms.Alarm;
import com.renlalio.common.model.alarms.AlarmDataManager;
import com.renlalio.common.model.plc.p1.AdcModule_P1_540;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

class AlarmLogExporterTest {

    @TempDir
    Path dir;

    @AfterEach
    void dropAlarms() {
        // The alarm manager is a single shared instance, so its alarm list is cleared after each
        // test to keep one test's alarms out of the next.
        AlarmDataManager.getInstance().getAlarms().clear();
    }

    /**
     * Reads a fixed-width text field of size bytes, decodes it one character per byte, and strips
     * the trailing NUL padding. An all-padding field therefore reads as "".
     */
    private static String text(DataInputStream in, int size) throws Exception {
        byte[] b = new byte[size];
        in.readFully(b);
        return new String(b, StandardCharsets.ISO_8859_1).replaceAll("\0+$", "");
    }

    @Test
    void alarmLogHoldsAHeaderAndOneFixedRecordPerAlarm() throws Exception {
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        project.getPlcConfig().getPlcSystem().getModules().add(new AdcModule_P1_540(List.of(), 0));
        AdcTag level = new AdcTag("Level", 63);
        AdcTag mask = new AdcTag("Mask", 14);
        project.getTagnameDictionary().addTag(level);
        project.getTagnameDictionary().addTag(mask);
        Alarm high = new Alarm(7, level, "Tank high");
        high.setThresholds(10.5f, 90.25f, 1.5f);
        high.setOperation(2);
        high.setAlarmMessageColors(0xff0000, 0xffffff);
        high.setMaskTag(mask);
        high.setAckRequired(true);
        high.setLogging(true, false, true);
        Alarm loose = new Alarm(8, null, "No tag");
        loose.setThresholds(3, 9, 1);
        project.getAlarmData().addAlarm(high);
        project.getAlarmData().addAlarm(loose);

        Vector<File> files = new AlarmLogExporter("alarms.dat", dir.toFile(), project).save();

        assertEquals(List.of(dir.resolve("alarms.dat").toFile()), files);
        byte[] bytes = Files.readAllBytes(dir.resolve("alarms.dat"));
        // The header is 60 bytes and each of the two records is 280 bytes: 60 + 560 = 620.
        assertEquals(60 + 2 * 280, bytes.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        assertEquals(1, in.readInt());
        assertEquals("alarm_log_data", text(in, 48));
        assertEquals(0, in.readInt());
        assertEquals(2, in.readInt());
        // a float trigger tag: ids, name and float thresholds
        assertEquals(7, in.readInt());
        assertEquals(level.getLongSystemId(), in.readLong());
        assertEquals(level.getSystemId(), text(in, 24));
        assertEquals("Level", text(in, 144));
        assertEquals(10.5f, in.readFloat());
        assertEquals(90.25f, in.readFloat());
        assertEquals(1.5f, in.readFloat());
        assertEquals(2, in.readInt());
        assertEquals(0xff0000, in.readInt());
        assertEquals(0xffffff, in.readInt());
        assertEquals(mask.getLongSystemId(), in.readLong());
        assertEquals(0, in.readLong());
        byte[] flags = new byte[8];
        in.readFully(flags);
        // the dirty flag shows the state before this save
        assertArrayEquals(new byte[] {1, 1, 0, 1, 1, 0, 0, 0}, flags);
        assertEquals("Tank high", text(in, 52));
        // without a trigger tag the tag fields are zero and the thresholds ints
        assertEquals(8, in.readInt());
        assertEquals(0, in.readLong());
        // Both text fields are read as one 168-byte run, so the check proves that the id text and
        // the name are all padding.
        assertEquals("", text(in, 24 + 144));
        assertEquals(3, in.readInt());
        assertEquals(9, in.readInt());
        assertEquals(1, in.readInt());
        // Skips the operation int and the two colour ints (12 bytes), the two longs (16 bytes) and
        // the eight flag bytes.
        in.skipBytes(12 + 16 + 8);
        assertEquals("No tag", text(in, 52));
        // The record was written with the dirty flag set, and the save clears it afterwards.
        assertFalse(high.isDirty());
    }

    @Test
    void aMessageLongerThanItsFieldGivesNoAlarmLog() {
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        // 53 characters is one more than the 52-byte message field, and the whole save then yields
        // null instead of a list of files.
        project.getAlarmData().addAlarm(new Alarm(1, null, "x".repeat(53)));

        assertNull(new AlarmLogExporter("alarms.dat", dir.toFile(), project).save());
    }
}
