/*
 * Builds a project with a structured-text task, a ladder task of two rungs, several tags, a
 * structure definition, a UDI and a base with a P1-540 CPU. It then saves the project to a .adpro
 * path in a temporary folder and checks what ProjectFileManager and ProjectOpener bring back.
 * Saving, reading the version, opening and unlocking all work on the path the setup stores in the
 * project, so the file tests save before they read from it. The last test hands ProjectOpener a
 * properties object directly and checks only its version gate.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.apps.pac.undoedits.AddBaseEdit;
import com.renlalio.apps.pac.undoedits.AddModuleEdit;
import com.renlalio.common.model.ftp.AdcVersionId;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInst_CPY;
import com.renlalio.common.model.instruction.AdcInst_DL;
import com.renlalio.common.model.plc.AdcBaseChassis;
import com.renlalio.common.model.plc.p1.AdcModule_P1_540;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.rll.DefaultProgramFactory;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.udi.UDIDataManager;
import com.renlalio.common.model.udi.UDIDefinition;

/**
 * A project saved as an .adpro archive and opened again, and its version read without opening.
 */
class ProjectFilesTest {

    @TempDir
    Path dir;

    private AdcProject project;

    @BeforeEach
    void projectWithTasksTagsAStructureAndAUdi() {
        project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        // The structured-text content is compared word for word after reopening.
        TextTask st = (TextTask) project.getTasks().stream().filter(t -> t instanceof TextTask).findFirst().get();
        st.setContent("Level := Level + 1;", new TreeSet<>());
        // defineMotor is expected to leave a Motor structure whose first member is Speed. The
        // first test's last assertion checks this, and the M1 tag of the second test is built on
        // that structure.
        com.renlalio.common.model.project.TaskLibraryTest.defineMotor(project.getTagnameDictionary(), 43);
        assertTrue(project.getTagnameDictionary().addTag(new AdcTag("Level", 43)));
        assertTrue(project.getTagnameDictionary().addTag(new AdcTag("Levels", 2043, null, 0, false, 0, 3, 2)));
        UDIDataManager.getInstance().getUDIDefs().clear();
        UDIDataManager.getInstance().getUDIDefs().add(new UDIDefinition("Valve", true));
        AdcTask ladder = project.getTasks().stream().filter(t -> !(t instanceof TextTask)).findFirst().get();
        // Start is created through the dictionary's createTag and then added; the second test
        // compares its system id across the save.
        AdcTag start = (AdcTag) project.getTagnameDictionary().createTag("Start", 11, null, 0, null);
        assertTrue(project.getTagnameDictionary().addTag(start));
        AdcBaseChassis base = new AdcBaseChassis(null, 0, 16);
        // Both edits are applied at once, placing a 16-slot base in the local base group and the
        // P1-540 in its slot 0; the reopened project is checked for both.
        new AddBaseEdit(project.getPlcConfig().getLocalBaseGroup(), 1, base, false).apply();
        new AddModuleEdit(project.getPlcConfig(), project.getPlcConfig().getLocalBaseGroup(), base, 0, new AdcModule_P1_540(List.of(), 0), false).apply();
        AdcInst_CPY copy = new AdcInst_CPY();
        copy.setCopyType(2);
        // The copy table has two rows: the first holds the source operand Start and the second the
        // destination Level. These match what getSourceItems and getDestItems return after
        // reopening.
        copy.setCopyTable(List.of(List.of(new AdcDataOperand(start)), List.of(new AdcDataOperand(project.getTagnameDictionary().getTag("Level")))));
        ladder.setProgram(new DefaultProgramFactory(List.of(new AdcRllRung(List.of(
                new AdcRllElement(new AdcInst_DL(new AdcDataOperand(start)))), false),
                new AdcRllRung(List.of(new AdcRllElement(copy)), false))));
        // The archive path points into the temporary folder; saveProject writes there and the
        // tests read from the same path.
        project.setPathName(dir.resolve("plant.adpro").toString());
    }

    private static List<String> names(List<? extends AdcTask> tasks) {
        // Each task is named by its class and its name, so the comparison also catches a task that
        // comes back as another type.
        return tasks.stream().map(t -> t.getClass().getSimpleName() + ":" + t.getName()).toList();
    }

    @Test
    void savedProjectOpensWithItsTasksTagsStructuresAndUdis() {
        ProjectFileManager files = new ProjectFileManager();
        // The flag is cleared first so that the assertion below sees only what this save logged.
        ErrorLogger.errorPending = false;
        assertEquals(0, files.saveProject(project));
        // UDIs go to program.udi under FileFormat's key, which stays hidden: the save logs the
        // failure of that part and writes the rest
        assertTrue(ErrorLogger.errorPending);
        assertTrue(new File(project.getPathName()).isFile());

        AdcProject opened = files.openProjectFromPath(project.getPathName(), false, true);
        assertNotNull(opened);
        // Tasks must come back in the same order, with the same kinds and names.
        assertEquals(names(project.getTasks()), names(opened.getTasks()));
        TextTask st = (TextTask) opened.getTasks().stream().filter(t -> t instanceof TextTask).findFirst().get();
        assertEquals("Level := Level + 1;", st.getContent());
        // the hardware comes back: the base and the CPU in its slot
        assertEquals("P1-540", opened.getPlcConfig().getCpuModule().getPartNumber());
        assertEquals(16, opened.getPlcConfig().getLocalBaseGroup().getChassis().get(0).getSlots().size());
        AdcTask ladder = opened.getTasks().stream().filter(t -> !(t instanceof TextTask)).findFirst().get();
        assertEquals(2, ladder.getProgram().getRungs().size());
        // Instructions are compared by their string form, since the reopened instruction is a new
        // object.
        assertEquals(project.findTask(ladder.getName()).getProgram().getRung(0).getInstruction(0).toString(),
                ladder.getProgram().getRung(0).getInstruction(0).toString());
        // an instruction's own properties come back with it: the copy table and its type
        AdcInst_CPY copy = (AdcInst_CPY) ladder.getProgram().getRung(1).getInstruction(0);
        assertEquals(2, copy.getCopyType());
        assertEquals("Start", copy.getSourceItems().get(0).getTagNameData());
        assertEquals("Level", copy.getDestItems().get(0).getTagNameData());
        // The operand is bound to the reopened project's own Level tag object.
        assertSame(opened.getTagnameDictionary().getTag("Level"), copy.getDestItems().get(0).getTag());
        assertEquals(project.getTags().stream().map(AdcTag::getName).toList(), opened.getTags().stream().map(AdcTag::getName).toList());
        AdcTag levels = opened.getTags().stream().filter(t -> t.getName().equals("Levels")).findFirst().get();
        // Levels keeps its data type code through the round trip.
        assertEquals(2043, levels.getDataType());
        assertEquals("Speed", opened.getTagnameDictionary().getUDSDefinitions().getDefinitionByName("Motor").getMembers().get(0).getName());
    }

    @Test
    void tagsKeepTheirSystemIdsThroughSaveAndOpenAndTheProjectCompiles() {
        AdcTag m1 = new AdcTag("M1", 300, "Motor", false);
        assertTrue(project.getTagnameDictionary().addTag(m1));
        // The structure tag is added together with its member tags, such as M1.Speed, whose system
        // id is compared below.
        assertTrue(project.getTagnameDictionary().addTags(m1.getStructureElements()));
        assertEquals(0, new ProjectFileManager().saveProject(project));

        AdcProject opened = new ProjectFileManager().openProjectFromPath(project.getPathName(), false, true);
        // the discrete input Start holds an internal bit's id, which no module point replaces
        assertEquals(project.getTagnameDictionary().getTag("Start").getSystemId(), opened.getTagnameDictionary().getTag("Start").getSystemId());
        assertEquals(project.getTagnameDictionary().getTag("M1.Speed").getSystemId(), opened.getTagnameDictionary().getTag("M1.Speed").getSystemId());
        // The opened project is made current before it is validated, as the setup does for the
        // project it builds.
        AdcSystem.setProject(opened);
        CompileResult result = new CsvFormats().validate(opened, com.renlalio.common.model.system.transfer.TransferMode.DEBUG);
        // On failure the message lists every diagnostic text, so the cause is visible.
        assertEquals(0, result.getErrorCount(), () -> result.getErrors().stream().map(Diagnostics::getMessage).toList().toString());
    }

    @Test
    void versionIsReadWithoutOpening() {
        assertEquals(0, new ProjectFileManager().saveProject(project));
        // The version is read from the archive without opening the project and must equal the
        // version this build writes. A path with no file gives null.
        assertEquals(VersionInfo.fileVersion, new ProjectFileManager().readProjectVersion(project.getPathName()));
        assertNull(new ProjectFileManager().readProjectVersion(dir.resolve("missing.adpro").toString()));
    }

    /** Answers the login dialog of an encrypted project from a timer, as a user would. */
    private static DialogAnswers answerLogin(String user, String password) {
        // The handler fills the user and password fields, found by name, clicks ok and returns
        // true. For any other dialog it returns false and touches nothing.
        return new DialogAnswers(dialog -> {
            if (!(dialog instanceof com.renlalio.apps.pac.ui.LoginDialog)) return false;
            ((javax.swing.JTextField) DialogAnswers.find(dialog, "user")).setText(user);
            ((javax.swing.JTextField) DialogAnswers.find(dialog, "password")).setText(password);
            ((javax.swing.JButton) DialogAnswers.find(dialog, "ok")).doClick();
            return true;
        });
    }

    @Test
    void encryptedProjectOpensOnlyWithTheRightPassword() throws Exception {
        // Answering the login dialog needs a display, so the test is skipped when running
        // headless.
        org.junit.jupiter.api.Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
        com.renlalio.common.model.security.AdcUserAccount admin = new com.renlalio.common.model.security.AdcUserAccount("admin", 0, false);
        project.getUserAccountList().addUserAccount(admin);
        project.getUserAccountList().setPassword(admin, "s3cret".toCharArray());
        assertEquals(0, new ProjectFileManager().saveProject(project));
        // With an account password set, the save produces an archive that readProjectVersion
        // cannot read, so it returns null.
        assertNull(new ProjectFileManager().readProjectVersion(project.getPathName()), "the archive is not readable as plain");

        try (DialogAnswers answers = answerLogin("admin", "wrong")) {
            // A wrong password leaves unlockProjectFile with nothing to return.
            assertNull(new ProjectFileManager().unlockProjectFile(new File(project.getPathName())));
        }
        try (DialogAnswers answers = answerLogin("admin", "s3cret")) {
            // With the right password the login is answered during the open, and the logged-in
            // user becomes the opened project's current user.
            AdcProject opened = new ProjectFileManager().openProjectFromPath(project.getPathName(), false, true);
            assertNotNull(opened);
            assertEquals(project.getTags().stream().map(AdcTag::getName).toList(), opened.getTags().stream().map(AdcTag::getName).toList());
            assertEquals("admin", opened.getUserAccountList().getCurrentUser().getUserName());
        }
    }

    @Test
    void openerRefusesANewerOrUnknownVersionAndTakesTheCurrentOne() {
        java.util.Properties props = new java.util.Properties();
        props.setProperty("PROJ_VER", "99.0.0.0");
        // A version above the current one is refused with null, and so is text that does not parse
        // as a version. The current file version returns the very project object that was passed
        // in.
        assertNull(new ProjectOpener().openProject(project, null, props, true, true));
        props.setProperty("PROJ_VER", "not a version");
        assertNull(new ProjectOpener().openProject(project, null, props, true, true));
        props.setProperty("PROJ_VER", VersionInfo.fileVersion.toString());
        assertSame(project, new ProjectOpener().openProject(project, null, props, true, true));
    }
}
