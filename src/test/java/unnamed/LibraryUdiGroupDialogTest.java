/*
 * Drives the library UDI group dialog through Swing handlers that react when the dialog and its
 * message boxes open, and checks what it copies into the project or into another group. The
 * fixture's group holds three UDIs, and only PumpA calls ValveB, so PumpA cannot be copied without
 * ValveB and ValveB cannot be moved without PumpA. Before each test a new project is set, the
 * project's UDI list is emptied and the undo history is cleared, since all three are static.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.SwingDriver.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.instruction.AdcInst_UDI;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.UDILibrary.UDIGroup;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.udi.UDIDataManager;
import com.renlalio.common.model.udi.UDIDefinition;

/**
 * A library UDI group shown in LibraryUdiGroupDialog: its definitions are copied into the project,
 * or moved to another group, only together with the UDIs they depend on.
 */
class LibraryUdiGroupDialogTest {

    @TempDir
    Path dir;

    private UDIGroup group;
    private UDIDefinition a, b, c;

    @BeforeEach
    void groupWhereACallsB() {
        // The project, the UDI list and the undo history are all static, so they are reset here to
        // keep one test's copies out of the next.
        AdcSystem.setProject(AdcProject.NewProject());
        UDIDataManager.getInstance().getUDIDefs().clear();
        UndoManager.clear();
        a = new UDIDefinition("PumpA", true);
        b = new UDIDefinition("ValveB", true);
        c = new UDIDefinition("MeterC", true);
        AdcInst_UDI call = new AdcInst_UDI("CallB");
        call.setUDIDefinition(b);
        // A rung calling ValveB is put at the top of PumpA's program, which makes ValveB a
        // dependency of PumpA.
        a.getProgram().getRungs().add(0, new AdcRllRung(List.of(new AdcRllElement(call)), false));
        group = new UDIGroup();
        group.setName("Pumps");
        group.setStore(dir.resolve("pumps.udi").toString());
        group.setUDIDefs(List.of(a, b, c));
    }

    /**
     * Names of the UDIs now in the project, in list order.
     */
    private static List<String> projectUdis() {
        return UDIDataManager.getInstance().getUDIDefs().stream().map(UDIDefinition::getName).toList();
    }

    @Test
    void aChosenUdiIsCopiedToTheProjectWithTheOneItCallsAndTheCopyIsUndoable() {
        List<Integer> preselected = new ArrayList<>();
        // The handler is registered before the dialog is built, since the assertions after the
        // constructor expect the handler to have already pressed OK.
        whenShown(ofType(LibraryUdiGroupDialog.class), w -> {
            for (int row : all(w, JTable.class).get(0).getSelectedRows())
                preselected.add(row);
            button(w, "OK").doClick();
        });
        // PumpA is handed in as the chosen UDI, and the dialog opens with it and the UDI it calls
        // already selected.
        new LibraryUdiGroupDialog(null, group, a, -1);

        assertEquals(List.of(0, 1), preselected, "PumpA and the ValveB it calls");
        assertEquals(List.of("PumpA", "ValveB"), projectUdis());
        assertNotSame(a, UDIDataManager.getInstance().getUDIDefinition("PumpA"), "the project gets copies");
        // Copying leaves the library group with all three of its UDIs.
        assertEquals(3, group.getUDIDefs().size());

        // A single undo removes both copied UDIs.
        UndoManager.undo();
        assertEquals(List.of(), projectUdis());
    }

    @Test
    void aCopyWithoutTheUdisItNeedsIsRefusedUntilTheyAreSelected() {
        List<String> messages = new ArrayList<>();
        whenShown(ofType(LibraryUdiGroupDialog.class), w -> {
            JTable table = all(w, JTable.class).get(0);
            table.setRowSelectionInterval(0, 0);
            // The first OK finds ValveB missing and opens a message box, and this nested handler
            // closes it, selects the required rows and presses OK again.
            whenShown(messageBox(), box -> {
                messages.add(message(box));
                box.dispose();
                button(w, "<html>Select All<br>Required").doClick();
                assertArrayEquals(new int[] { 0, 1 }, table.getSelectedRows());
                button(w, "OK").doClick();
            });
            button(w, "OK").doClick();
        });
        new LibraryUdiGroupDialog(null, group, null, -1);

        // The message is shown once and names the one UDI still missing.
        assertEquals(List.of("The following UDIs are used and must be selected too.\nValveB"), messages);
        assertEquals(List.of("PumpA", "ValveB"), projectUdis());
    }

    @Test
    void aGroupWithoutUdisOpensWithNothingToSelect() {
        group.setUDIDefs(List.of());
        whenShown(ofType(LibraryUdiGroupDialog.class), w -> button(w, "Cancel").doClick());
        new LibraryUdiGroupDialog(null, group, null, -1);

        assertEquals(List.of(), projectUdis());
    }

    @Test
    void aCopyOverUdisOfTheSameNameIsTakenBackWhole() {
        // The project already holds "VALVEB", which differs from "ValveB" only in case.
        UDIDataManager.getInstance().getUDIDefs().add(new UDIDefinition("VALVEB", true));
        whenShown(ofType(LibraryUdiGroupDialog.class), w -> {
            // The clash opens a message box that is closed, after which the project still holds
            // only its own UDI and no undo entry exists.
            whenShown(messageBox(), box -> box.dispose());
            button(w, "OK").doClick();
        });
        new LibraryUdiGroupDialog(null, group, a, -1);

        assertEquals(List.of("VALVEB"), projectUdis());
        assertFalse(UndoManager.canUndo());
    }

    @Test
    void movingAUdiTakesTheGroupUdisThatCallItAlong() {
        UDIGroup target = new UDIGroup();
        target.setName("Valves");
        target.setStore(dir.resolve("valves.udi").toString());
        List<String> messages = new ArrayList<>();
        whenShown(ofType(LibraryUdiGroupDialog.class), w -> {
            JTable table = all(w, JTable.class).get(0);
            table.setRowSelectionInterval(1, 1);
            whenShown(messageBox(), box -> {
                messages.add(message(box));
                box.dispose();
                button(w, "<html>Select All<br>Required").doClick();
                button(w, "OK").doClick();
            });
            button(w, "OK").doClick();
        });
        // Giving a target group as the last argument makes the dialog move the selected UDIs
        // instead of copying them into the project.
        new LibraryUdiGroupDialog(null, group, null, target);

        assertEquals(1, messages.size());
        // Selecting ValveB alone names PumpA, its caller, as required; after the move the source
        // keeps only MeterC and the target holds copies of both.
        assertTrue(messages.get(0).endsWith(":\nPumpA"), messages.get(0));
        assertEquals(List.of("MeterC"), group.getUDIDefs().stream().map(UDIDefinition::getName).toList());
        assertEquals(List.of("PumpA", "ValveB"), target.getUDIDefs().stream().map(UDIDefinition::getName).toList());
        assertNotSame(a, target.getUDIDefs().get(0), "the target group gets copies");
    }
}
