/*
 * Drives the Compare Projects panel and the model behind it on two projects that differ in one
 * rung and in one tag's comment. plant builds each project in place as the static system project,
 * savePlant writes it to the temporary folder, and compared types both paths into the panel and
 * clicks Compare. The assertion helpers turn the resulting ProjectAnalogy into per-row analogy
 * types and check that only that rung and only Lamp differ. The tests cover the model alone, the
 * panel's tag table, saving a result and opening it again through the file chooser, and a saved
 * comparison whose packed project was damaged.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.DialogAnswers.button;
import static unnamed.DialogAnswers.find;
import static unnamed.DialogAnswers.message;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.apps.grid.GridModel;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInst_DL;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.Analogy;
import com.renlalio.common.model.project.ComparedElement;
import com.renlalio.common.model.project.ComparedRung;
import com.renlalio.common.model.project.ProjectAnalogy;
import com.renlalio.common.model.project.ProjectAnalogy.AnalogyType;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

/**
 * Compare Projects: two projects saved to disk and compared in the panel as the Tools menu opens
 * it, the comparison saved and opened again through the panel's Save and Open buttons.
 */
class ComparisonPanelTest {

    @TempDir
    Path dir;

    @AfterEach
    void noProject() {
        // Every helper replaces the static system project, so clearing it keeps this class's last
        // project from reaching later tests.
        AdcSystem.setProject(null);
    }

    /**
     * A project with the tags Valve, Lamp and Pump and three ladder rungs; the changed one reads
     * Pump instead of Valve in its second rung and has a comment on Lamp.
     */
    private AdcProject plant(boolean changed) {
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        AdcTag valve = new AdcTag("Valve", 43), lamp = new AdcTag("Lamp", 43), pump = new AdcTag("Pump", 43);
        if (changed) {
            lamp.setComment("Panel lamp");
        }
        for (AdcTag t : List.of(valve, lamp, pump)) {
            assertTrue(project.getTagnameDictionary().addTag(t));
        }
        // The first task that is not a text task holds the ladder program. Its rung list is
        // changed in place, so clearing it drops the new project's default rungs before the three
        // test rungs go in.
        List<AdcRllRung> rungs = project.getTasks().stream().filter(t -> !(t instanceof TextTask)).findFirst().get().getProgram().getRungs();
        rungs.clear();
        rungs.add(rung(valve));
        // Only this rung differs: Lamp then Valve in the base project, and Lamp then Pump in the
        // changed one.
        rungs.add(rung(lamp, changed ? pump : valve));
        rungs.add(rung(pump));
        return project;
    }

    private String savePlant(String name, boolean changed) {
        AdcProject project = plant(changed);
        project.setPathName(dir.resolve(name + ".adpro").toString());
        // saveProject must return 0, and the project's path is returned for the panel's path
        // fields.
        assertEquals(0, new ProjectFileManager().saveProject(project));
        return project.getPathName();
    }

    private static AdcRllRung rung(AdcTag... tags) {
        List<AdcRllElement> elements = new ArrayList<>();
        for (AdcTag t : tags) {
            // Each tag becomes one DL instruction element with the tag as its data operand, so a
            // rung's elements follow the order of the tags passed in.
            elements.add(new AdcRllElement(new AdcInst_DL(new AdcDataOperand(t))));
        }
        return new AdcRllRung(elements, false);
    }

    private ComparisonPanel compared(String base, String comp) throws Exception {
        // another project is open in the workspace while the two on disk are compared
        AdcSystem.setProject(AdcProject.NewProject());
        // The one-element array carries the panel built on the event thread back to the calling
        // thread.
        ComparisonPanel[] panel = {null};
        SwingUtilities.invokeAndWait(() -> {
            panel[0] = new ComparisonPanel();
            // Both sides are set to read a project from disk, and the paths are then typed into
            // the fields the panel reads them from.
            panel[0].setSelections(ComparisonPanel.ProjectSource.OTHER_PROJ_ON_DISK, null, ComparisonPanel.ProjectSource.OTHER_PROJ_ON_DISK, null, false);
            ((JTextField) find(panel[0], "basePathField")).setText(base);
            ((JTextField) find(panel[0], "compPathField")).setText(comp);
        });
        // Compare runs the comparison on the calling thread, opening the projects on the event thread
        button(panel[0], "Compare").doClick();
        return panel[0];
    }

    /** Each row of the task's comparison as "base type|compared type", "-" where a side has no rung. */
    private static List<String> rows(Analogy task) {
        GridModel base = task.getGridModel1(), comp = task.getGridModel2();
        List<String> rows = new ArrayList<>();
        // Runs to the longer side's row count, so a row that has a rung on only one side still
        // appears, with null shown as "-".
        for (int row = 0; row < Math.max(base.getRowCount(), comp.getRowCount()); row++) {
            rows.add(type((ComparedRung) base.getRowData(row)) + "|" + type((ComparedRung) comp.getRowData(row)));
        }
        return rows;
    }

    private static String type(ComparedRung rung) {
        return rung == null ? "-" : rung.getAnalogyType().name();
    }

    private static Analogy ladderTask(ProjectAnalogy analogy) {
        // The ladder task is the first task analogy that has a workspace of ladder type, and get
        // fails the test if there is none.
        return analogy.getTaskAnalogies().stream().filter(a -> a.getWorkspace() != null && a.getWorkspace().isLadderType()).findFirst().get();
    }

    private static void assertLampListed(ProjectAnalogy analogy) {
        // Identical tags are dropped, and exactly Lamp must remain: marked DIFFERENT, with a first
        // detail line starting "Comment:", because only its comment was changed.
        List<ProjectAnalogy.Difference> tags = analogy.getTagDifferences().stream().filter(d -> d.getAnalogyType() != AnalogyType.IDENTICAL).toList();
        assertEquals(List.of("Lamp"), tags.stream().map(ProjectAnalogy.Difference::getName).toList());
        assertEquals(AnalogyType.DIFFERENT, tags.get(0).getAnalogyType());
        assertTrue(tags.get(0).getDetails().get(0).startsWith("Comment:"), tags.get(0).getDetails().toString());
    }

    private static void assertOneDifferentRungAndLampListed(ProjectAnalogy analogy) {
        Analogy ladder = ladderTask(analogy);
        assertEquals(AnalogyType.DIFFERENT, ladder.getAnalogyType());
        List<String> rows = rows(ladder);
        // Exactly one row differs on both sides and every other row is identical on both, so the
        // three rungs pair up one to one with no inserted or missing rows.
        assertEquals(1, rows.stream().filter(r -> r.equals("DIFFERENT|DIFFERENT")).count(), rows.toString());
        assertTrue(rows.stream().allMatch(r -> r.equals("DIFFERENT|DIFFERENT") || r.equals("IDENTICAL|IDENTICAL")), rows.toString());
        // in the different rung, Lamp is the same on both sides and Valve/Pump differ
        ComparedRung changed = (ComparedRung) ladder.getGridModel1().getRowData(rows.indexOf("DIFFERENT|DIFFERENT"));
        // The compared rung's elements are compared elements. Lamp, the first element, must be
        // IDENTICAL, and the second element, Valve against Pump, must be DIFFERENT.
        List<AnalogyType> cells = ((AdcRllRung) changed).getElements().stream().map(e -> ((ComparedElement) e).getAnalogyType()).toList();
        assertEquals(List.of(AnalogyType.IDENTICAL, AnalogyType.DIFFERENT), cells);
        // Every task other than the ladder task must compare as IDENTICAL, and the task's name
        // becomes the failure message.
        analogy.getTaskAnalogies().stream().filter(a -> a != ladder).forEach(a -> assertEquals(AnalogyType.IDENTICAL, a.getAnalogyType(), a.getName()));
        assertLampListed(analogy);
    }

    @Test
    void projectsDifferingInOneRungAndOneTagCompareAsOneDifferentRungAndTheTagIsListed() {
        // the workspace project against another one, as the panel's comparison task sets them
        AdcProject base = plant(false), comp = plant(true);
        assertOneDifferentRungAndLampListed(new ProjectAnalogy(base, comp, false, new com.renlalio.common.model.AnalogyOptions()));
    }

    @Test
    void comparePanelListsTheTagThatDiffersBetweenTwoProjectsOnDisk() throws Exception {
        String base = savePlant("base", false), comp = savePlant("changed", true);
        ComparisonPanel panel = compared(base, comp);

        assertNotNull(panel.analogy, "the comparison ran");
        assertLampListed(panel.analogy);
        JTable tagTable = (JTable) find(panel, "TagTable");
        List<String> listed = new ArrayList<>();
        for (int row = 0; row < tagTable.getRowCount(); row++) {
            // Column 0 holds the tag name and column 1 its status text. Only rows whose status is
            // not "Identical" are collected.
            if (!"Identical".equals(tagTable.getValueAt(row, 1))) {
                listed.add(tagTable.getValueAt(row, 0) + " " + tagTable.getValueAt(row, 1));
            }
        }
        assertEquals(List.of("Lamp Different"), listed);
        // Once a comparison result exists, the Save button must be enabled.
        assertTrue(button(panel, "Save").isEnabled());
    }

    /**
     * Picks the file in the file chooser that the button puts up, as a user would; a message the
     * panel shows instead is closed and fails the test.
     */
    private static void clickWithFile(AbstractButton button, File file) {
        List<String> messages = new ArrayList<>();
        // The handler answers a file chooser by selecting and approving the file, or records and
        // disposes a message dialog. Its return value tells whether it handled the dialog it was
        // given.
        try (DialogAnswers answers = new DialogAnswers(d -> {
            JFileChooser chooser = find(d.getContentPane(), JFileChooser.class);
            String message = message(d);
            if (chooser != null) {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            } else if (message != null) {
                messages.add(message);
                d.dispose();
            }
            return chooser != null || message != null;
        })) {
            button.doClick();
        }
        // Any message recorded while the button ran fails the test here, with the message text
        // shown in the failure.
        assertEquals(List.of(), messages);
    }

    @Test
    void savedComparisonOpensAgainWithItsResults() throws Exception {
        ComparisonPanel panel = compared(savePlant("base", false), savePlant("changed", true));
        File saved = dir.resolve("plant.adcmp").toFile();
        // clickWithFile runs on the event thread, where the button's file chooser and any message
        // dialog open.
        SwingUtilities.invokeAndWait(() -> clickWithFile(button(panel, "Save"), saved));
        assertTrue(saved.isFile());

        ComparisonPanel[] reopened = {null};
        SwingUtilities.invokeAndWait(() -> {
            reopened[0] = new ComparisonPanel();
            clickWithFile(button(reopened[0], "Open"), saved);
        });
        // The reopened panel shows the path of the file it was loaded from, and its Close button
        // is enabled.
        assertEquals(saved.getPath(), ((JLabel) find(reopened[0], "SavedResultPath")).getText());
        assertTrue(button(reopened[0], "Close").isEnabled());
        assertLampListed(reopened[0].analogy);
        // The reopened result must list the same task analogies, by name and in the same order, as
        // the comparison that was saved.
        assertEquals(panel.analogy.getTaskAnalogies().stream().map(Analogy::getName).toList(),
                reopened[0].analogy.getTaskAnalogies().stream().map(Analogy::getName).toList());
    }

    @Test
    void savedComparisonWhoseProjectCannotBeReadIsNotOpened() throws Exception {
        ComparisonPanel panel = compared(savePlant("base", false), savePlant("changed", true));
        File saved = dir.resolve("plant.adcmp").toFile(), parts = dir.resolve("parts").toFile();
        // Saves directly without the chooser. The saved file is an archive that ProfileIO unpacks
        // into parts, where the second project's program file is overwritten with plain text
        // before the folder is packed back over the same file.
        assertTrue(panel.saveAnalogy(saved));
        assertEquals(0, ProfileIO.extractTo(saved.getPath(), ProfileIO.FileKind.ANALOGY, parts.getPath()));
        Files.writeString(new File(parts, "project2/program.prj").toPath(), "damaged");
        assertEquals(0, ProfileIO.packTo(parts.getPath(), saved.getPath(), ProfileIO.FileKind.ANALOGY));
        // Opening must fail rather than load a comparison whose compared project cannot be read.
        assertFalse(panel.openAnalogy(saved));
    }
}
