/*
 * Tests the ladder editing operations on a small program: inserting wires, setting connectors,
 * deleting instructions and cells, and removing rungs. Each test runs its edits through a helper
 * that groups them into one undo step the way the editor's menu does, then compares cell snapshots
 * before and after undo. The undo history is static and cleared before each test, so undo counts
 * and canUndo only see the edits made in that test. The last test checks that clearing a project's
 * flags for transfer keeps the save flag set, while clearing them for saving leaves the transfer
 * and monitor flags set.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.instruction.AdcCoil;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInst_DL;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.rll.DefaultProgramFactory;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LadderRungOpsTest {

    /**
     * The connector subtype, which the wire helper uses for the plain horizontal wires of the
     * fixture.
     */
    private static final int W = AdcRllElement.CONNECTOR;

    private AdcInstruction contact;
    private AdcInstruction coil;
    private DefaultProgramFactory prog;

    /**
     * Makes a coil whose instruction name is "OUT", so the snapshot can print it as text.
     */
    static AdcInstruction coil(AdcTag tag) {
        return new AdcCoil(new AdcDataOperand(tag)) {
            @Override
            public String getInstructionName() {
                return "OUT";
            }
        };
    }

    /**
     * A control cell of the given subtype, with no instruction.
     */
    static AdcRllElement wire(int subType) {
        return new AdcRllElement(AdcRllElement.CONTROL, subType, null);
    }

    static AdcRllRung rung(AdcRllElement... cells) {
        return new AdcRllRung(Arrays.asList(cells), false);
    }

    /** Rung 0: wire, contact, wire, coil; rung 1 and 2 and 3: one wire each. */
    @BeforeEach
    void setUp() {
        UndoManager.clear();
        contact = new AdcInst_DL(new AdcDataOperand(new AdcTag("Start", 11)));
        coil = coil(new AdcTag("Motor", 12));
        prog = new DefaultProgramFactory(List.of(
                rung(wire(W), new AdcRllElement(contact), wire(W), new AdcRllElement(coil)),
                rung(wire(W)), rung(wire(W)), rung(wire(W))));
    }

    /** Each cell as "type:subType:instruction", row by row. */
    private List<String> snapshot() {
        // Empty cells print as "-", control cells as "c" followed by their subtype, and
        // instruction cells by instruction name, so two snapshots are equal only when every cell
        // matches in kind and subtype.
        List<String> rows = new ArrayList<>();
        for (AdcRllRung r : prog.getRungs()) {
            StringBuilder b = new StringBuilder();
            for (AdcRllElement e : r.getElements()) {
                b.append(e == null ? "-" : (e.isControlElement() ? "c" + e.getSubType() : e.getInstruction().getInstructionName())).append(' ');
            }
            rows.add(b.toString());
        }
        return rows;
    }

    /** One undo step, as the ladder editor's menu makes it. */
    private static boolean step(BooleanSupplier edit) {
        // The edit runs between beginCompound and endCompound, so all changes it records become
        // one undo entry; finally closes the compound even when the edit throws, and passing
        // changed lets an edit that reports no change leave no entry.
        UndoManager.beginCompound();
        boolean changed = false;
        try {
            changed = edit.getAsBoolean();
        } finally {
            UndoManager.endCompound(changed);
        }
        return changed;
    }

    @Test
    void insertsEditsAndRemovesThroughTheOpsAndUndoesThem() {
        List<String> original = snapshot();

        // a wire put in at the end of rung 1
        assertTrue(step(() -> LadderRungOps.insertAtColumn(prog, 1, 1)));
        // A wire put into an empty cell links to both sides, so the rung stays continuous through
        // it.
        assertEquals(AdcRllElement.LINK_LEFT | AdcRllElement.LINK_RIGHT, prog.getElement(1, 1).getLinks());
        List<String> inserted = snapshot();

        // the contact's cells deleted: the wire before it and the contact go, the wire after it stays linked in
        assertTrue(step(() -> LadderRungOps.editElements(prog, List.of(new int[] { 0, 0 }), true)));
        assertNull(prog.getElement(0, 0));
        assertNull(prog.getElement(0, 1));
        assertSame(coil, prog.getInstruction(0, 3));
        assertTrue(prog.getElement(0, 2).isControlElement());

        // rungs 2 and 3 removed
        assertTrue(step(() -> LadderRungOps.removeRungs(prog, Set.of(2, 3))));
        assertEquals(2, prog.sizeOfRungs());

        // Each undo reverts one grouped step, newest first: the rungs come back, then the deleted
        // cells with the same contact object, then the inserted wire, and after that nothing is
        // left to undo.
        UndoManager.undo();
        assertEquals(4, prog.sizeOfRungs());
        UndoManager.undo();
        assertEquals(inserted, snapshot());
        assertSame(contact, prog.getInstruction(0, 1));
        UndoManager.undo();
        assertEquals(original, snapshot());
        assertFalse(UndoManager.canUndo());
    }

    @Test
    void deletingAnInstructionSelectedByItsOwnCellRemovesItAloneInEitherColumn() {
        // the contact's own cell, as the grid's selection hands it out
        assertTrue(step(() -> LadderRungOps.editElements(prog, List.of(new int[] { 0, 1 }), true)));
        // Selecting the contact's own cell removes only the contact, and the wire before it and
        // the coil stay.
        assertNull(prog.getElement(0, 1));
        assertSame(coil, prog.getInstruction(0, 3));

        // Insert Instruction's layout: the contact in cell 0, the coil in cell 1
        prog.setElement(1, 0, new AdcRllElement(contact));
        prog.setElement(1, 1, new AdcRllElement(coil));
        assertTrue(step(() -> LadderRungOps.editElements(prog, List.of(new int[] { 1, 0 }), true)));
        assertNull(prog.getInstruction(1, 0));
        assertSame(coil, prog.getInstruction(1, 1));
        // Undo brings the contact back before the coil's own cell is deleted.
        UndoManager.undo();
        assertSame(contact, prog.getInstruction(1, 0));
        assertTrue(step(() -> LadderRungOps.editElements(prog, List.of(new int[] { 1, 1 }), true)));
        assertSame(contact, prog.getInstruction(1, 0));
        assertNull(prog.getInstruction(1, 1));
    }

    @Test
    void refusesCellsAfterATerminalOrOutsideTheRungAndRecordsNothing() {
        List<String> original = snapshot();
        // Column 4 lies after the coil that ends rung 0, and column 5 is further out, so inserting
        // there or setting a connector there is refused.
        assertFalse(LadderRungOps.insertAtColumn(prog, 0, 4));
        assertFalse(LadderRungOps.insertBefore(prog, 0, 5));
        assertFalse(LadderRungOps.setConnector(prog, 0, 4));
        // One past the system's last column is refused, while the last column itself is accepted
        // below.
        assertFalse(LadderRungOps.insertAtColumn(prog, 1, AdcSystem.getMaxColumn() + 1));
        // a cell holding an instruction takes no wire
        assertFalse(LadderRungOps.insertAtColumn(prog, 0, 1));
        assertEquals(original, snapshot());
        // A refused operation returns false and records no undo entry.
        assertFalse(UndoManager.canUndo());

        // These calls run outside the step helper and are still undone one by one below, so the
        // operations record their own undo entries.
        assertTrue(LadderRungOps.insertAtColumn(prog, 1, AdcSystem.getMaxColumn()));
        // a connector set twice is one change
        assertTrue(LadderRungOps.setConnector(prog, 2, 2));
        assertFalse(LadderRungOps.setConnector(prog, 2, 2));
        UndoManager.undo();
        assertNull(prog.getElement(2, 2));
        UndoManager.undo();
        assertEquals(original, snapshot());
        assertFalse(UndoManager.canUndo());
    }

    @Test
    void deletingAnInstructionLeavesAWireAndDeletingACoilUnlinksTheCellBeforeIt() {
        List<String> original = snapshot();
        // Deleting the coil empties its cell, and the wire before it keeps only its left link
        // because nothing lies to its right any more.
        assertTrue(step(() -> LadderRungOps.editInstructionAt(prog, 0, 3)));
        assertNull(prog.getElement(0, 3));
        assertEquals(AdcRllElement.LINK_LEFT, prog.getElement(0, 2).getLinks());

        // Deleting the contact, which is not at the end of the rung, leaves a connector in its
        // cell.
        assertTrue(step(() -> LadderRungOps.editInstructionAt(prog, 0, 1)));
        assertEquals(AdcRllElement.CONNECTOR, prog.getElement(0, 1).getSubType());
        assertEquals(AdcRllElement.CONNECTOR, prog.getElement(0, 0).getSubType());

        UndoManager.undo();
        UndoManager.undo();
        assertEquals(original, snapshot());
    }

    @Test
    void removingRungsKeepsTheOthersInOrderAndFitsTheBranchesLeft() {
        // subTypeOf turns a set of link bits into a subtype: here a tee joining left, right and
        // down, and a corner joining up and right.
        int tee = AdcRllElement.subTypeOf(AdcRllElement.LINK_LEFT | AdcRllElement.LINK_RIGHT | AdcRllElement.LINK_DOWN);
        int corner = AdcRllElement.subTypeOf(AdcRllElement.LINK_UP | AdcRllElement.LINK_RIGHT);
        AdcRllRung r0 = rung(wire(tee), new AdcRllElement(contact));
        AdcRllRung r1 = rung(wire(corner), new AdcRllElement(new AdcInst_DL(new AdcDataOperand(new AdcTag("Jog", 11)))));
        AdcRllRung r2 = rung(wire(W));
        AdcRllRung r3 = rung(wire(W));
        AdcRllRung r4 = rung(wire(W));
        prog = new DefaultProgramFactory(List.of(r0, r1, r2, r3, r4));
        // Rung 1 starts with the corner that closes the branch coming down from rung 0 and carries
        // the id "1.1".
        assertEquals("1.1", r1.getRungId());

        // The set of rungs to remove is unordered, and the remaining rungs keep their relative
        // order.
        assertTrue(step(() -> LadderRungOps.removeRungs(prog, Set.of(3, 1))));
        assertEquals(List.of(r0, r2, r4), prog.getRungs());
        // the branch of rung 0 led into the removed row
        assertEquals(AdcRllElement.CONNECTOR, r0.getElement(0).getSubType());
        assertEquals("2", r2.getRungId());

        // A single undo restores both rungs at their places, the tee and the old id.
        UndoManager.undo();
        assertEquals(List.of(r0, r1, r2, r3, r4), prog.getRungs());
        assertEquals(tee, r0.getElement(0).getSubType());
        assertEquals("1.1", r1.getRungId());
    }

    @Test
    void deletingTheEndOfAVerticalRunClearsItsSelectedCellsUpward() {
        int corner = AdcRllElement.subTypeOf(AdcRllElement.LINK_UP | AdcRllElement.LINK_RIGHT);
        int tee = AdcRllElement.subTypeOf(AdcRllElement.LINK_LEFT | AdcRllElement.LINK_RIGHT | AdcRllElement.LINK_DOWN);
        prog = new DefaultProgramFactory(List.of(
                rung(wire(tee), new AdcRllElement(contact)),
                rung(wire(AdcRllElement.VERTICAL)),
                rung(wire(AdcRllElement.VERTICAL)),
                rung(wire(corner), new AdcRllElement(coil))));
        List<String> original = snapshot();

        // the corner and the run cell above it are selected, the top run cell is not
        assertTrue(step(() -> LadderRungOps.editElements(prog, List.of(new int[] { 2, 0 }, new int[] { 3, 0 }), false)));
        assertNull(prog.getElement(3, 0));
        assertNull(prog.getElement(2, 0));
        // The unselected top vertical cell, the tee and the contact stay as they were.
        assertEquals(AdcRllElement.VERTICAL, prog.getElement(1, 0).getSubType());
        assertEquals(tee, prog.getElement(0, 0).getSubType());
        assertSame(contact, prog.getInstruction(0, 1));

        UndoManager.undo();
        assertEquals(original, snapshot());
    }

    @Test
    void aTransferClearLeavesTheSaveFlagAndASaveClearTheTransferFlags() {
        AdcProject project = AdcProject.NewProject();
        // The project is installed as the system's current project before the task holding the
        // program is added to it.
        AdcSystem.setProject(project);
        AdcTask task = new AdcTask("Main", "Main", "");
        task.setProgram(prog);
        assertTrue(project.addTask(task));
        // Setting a connector marks its rung dirty for saving, transfer and monitoring.
        assertTrue(LadderRungOps.setConnector(prog, 1, 2));
        AdcRllRung edited = prog.getRung(1);
        assertTrue(edited.isSaveDirty() && edited.isTransferDirty() && edited.isMonitorDirty());

        // With true, only the transfer and monitor flags are cleared.
        LadderRungOps.clearProjectDirtyFlags(project, true);
        assertTrue(edited.isSaveDirty());
        assertFalse(edited.isTransferDirty() || edited.isMonitorDirty());

        // A second edit marks the rung again, and clearing with false then resets only the save
        // flag.
        assertTrue(LadderRungOps.setConnector(prog, 1, 4));
        LadderRungOps.clearProjectDirtyFlags(project, false);
        assertFalse(edited.isSaveDirty());
        assertTrue(edited.isTransferDirty() && edited.isMonitorDirty());
    }
}
