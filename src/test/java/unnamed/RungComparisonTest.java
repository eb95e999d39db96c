package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.apps.grid.GridModel;
import com.renlalio.common.model.AnalogyOptions;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInst_DL;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.Analogy;
import com.renlalio.common.model.project.ComparedElement;
import com.renlalio.common.model.project.ComparedRung;
import com.renlalio.common.model.project.ProjectAnalogy;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

/**
 * The rules of a task comparison (ProjectAnalogy, TaskAnalogy, RungComparer, Diff): rungs that
 * only one side has are redundant on that side and keep the others aligned, a changed rung is
 * paired with its own changed version rather than with a neighbour, and inside a changed rung
 * added cells are redundant and changed cells different.
 */
class RungComparisonTest {

    private final Map<String, AdcTag> tags = new TreeMap<>();

    @BeforeEach
    void tags() {
        for (String name : List.of("A", "B", "C", "D", "X", "Y")) {
            tags.put(name, new AdcTag(name, 43));
        }
    }

    @AfterEach
    void noProject() {
        AdcSystem.setProject(null);
    }

    /** A rung per string; each letter is a contact on that tag, "-" an empty cell, "!" makes the rung disabled. */
    private AdcProject project(String... rungs) {
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        tags.values().forEach(t -> project.getTagnameDictionary().addTag(t));
        List<AdcRllRung> program = ladder(project).getProgram().getRungs();
        program.clear();
        for (String r : rungs) {
            List<AdcRllElement> elements = new ArrayList<>();
            for (char c : r.replace("!", "").toCharArray()) {
                elements.add(c == '-' ? null : new AdcRllElement(new AdcInst_DL(new AdcDataOperand(tags.get(String.valueOf(c))))));
            }
            program.add(new AdcRllRung(elements, r.startsWith("!")));
        }
        return project;
    }

    private static AdcTask ladder(AdcProject project) {
        return project.getTasks().stream().filter(t -> !(t instanceof TextTask)).findFirst().get();
    }

    private static Analogy compare(AdcProject base, AdcProject comp) {
        ProjectAnalogy analogy = new ProjectAnalogy(base, comp, false, new AnalogyOptions());
        String name = ladder(base).getTaskName();
        return analogy.getTaskAnalogies().stream().filter(a -> a.getName().equals(name)).findFirst().get();
    }

    /** Each row as "base|compared": I identical, D different, R redundant, - no rung on that side. */
    private static String rows(Analogy task) {
        GridModel base = task.getGridModel1(), comp = task.getGridModel2();
        StringBuilder rows = new StringBuilder();
        for (int row = 0; row < Math.max(base.getRowCount(), comp.getRowCount()); row++) {
            rows.append(row == 0 ? "" : " ").append(letter((ComparedRung) base.getRowData(row))).append('|').append(letter((ComparedRung) comp.getRowData(row)));
        }
        return rows.toString();
    }

    private static char letter(ComparedRung rung) {
        return rung == null ? '-' : rung.getAnalogyType().name().charAt(0);
    }

    /** The cells of the rung on the row, each by its type letter, "_" for a placeholder. */
    private static String cells(GridModel side, int row) {
        StringBuilder s = new StringBuilder();
        for (AdcRllElement e : ((AdcRllRung) side.getRowData(row)).getElements()) {
            s.append(e.getInstruction() == null ? '_' : ((ComparedElement) e).getAnalogyType().name().charAt(0));
        }
        return s.toString();
    }

    @Test
    void rungsOnlyOneSideHasAreRedundantThereAndTheRestStayAligned() {
        // a rung inserted in the compared project
        Analogy inserted = compare(project("A", "B", "C"), project("A", "X", "B", "C"));
        assertEquals("I|I -|R I|I I|I", rows(inserted));
        // a rung removed from it
        Analogy removed = compare(project("A", "B", "C"), project("A", "C"));
        assertEquals("I|I R|- I|I", rows(removed));
        // equal programs are identical row by row, with nothing redundant
        Analogy same = compare(project("A", "BC"), project("A", "BC"));
        assertEquals(ProjectAnalogy.AnalogyType.IDENTICAL, same.getAnalogyType());
        assertEquals("I|I I|I", rows(same));
    }

    @Test
    void aChangedRungIsPairedWithItsOwnVersionNotWithAnInsertedNeighbour() {
        // BC became BD while X was inserted before it: X is redundant, BC/BD sit on one row
        Analogy task = compare(project("A", "BC", "Y"), project("A", "X", "BD", "Y"));
        assertEquals("I|I -|R D|D I|I", rows(task));
        // rungs with nothing in common that take each other's place are different, in order
        Analogy replaced = compare(project("A", "B", "Y"), project("A", "CD", "Y"));
        assertEquals("I|I D|D I|I", rows(replaced));
    }

    @Test
    void insideAChangedRungAddedCellsAreRedundantAndChangedCellsDifferent() {
        // C changed to D, X added at the end
        Analogy task = compare(project("ABC"), project("ABDX"));
        assertEquals("D|D", rows(task));
        assertEquals("IID", cells(task.getGridModel1(), 0));
        assertEquals("IIDR", cells(task.getGridModel2(), 0));
        // a cell removed from the middle: the cells after it still pair up as identical
        Analogy removed = compare(project("ABCD"), project("ABD"));
        assertEquals("IIRI", cells(removed.getGridModel1(), 0));
        assertEquals("III", cells(removed.getGridModel2(), 0));
    }

    @Test
    void aDisabledRungOrAnEmptyCellMakesTheRungDifferent() {
        assertEquals("I|I D|D", rows(compare(project("A", "B"), project("A", "!B"))));
        assertEquals("D|D", rows(compare(project("AB"), project("A-B"))));
        // trailing empty cells change nothing
        assertEquals("I|I", rows(compare(project("AB"), project("AB--"))));
    }

    @Test
    void tasksAndTagsOnlyOneProjectHasAreRedundant() {
        AdcProject base = project("A");
        AdcProject comp = project("A");
        AdcTask extra = new AdcTask(99, "Extra", "Extra", "Unknown");
        comp.getTasks().add(extra);
        comp.getTagnameDictionary().addTag(new AdcTag("Spare", 43));
        ProjectAnalogy analogy = new ProjectAnalogy(base, comp, false, new AnalogyOptions());
        Analogy task = analogy.getTaskAnalogies().stream().filter(a -> a.getName().equals("Extra")).findFirst().get();
        assertEquals(ProjectAnalogy.AnalogyType.REDUNDANT, task.getAnalogyType());
        assertNull(task.getWorkspace());
        assertNotNull(task.getHardware());
        ProjectAnalogy.Difference spare = analogy.getTagDifferences().stream().filter(d -> d.getName().equals("Spare")).findFirst().get();
        assertEquals(ProjectAnalogy.AnalogyType.REDUNDANT, spare.getAnalogyType());
        assertFalse(spare.isInBase());
    }
}
