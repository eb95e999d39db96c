/*
 * Tests of a ladder task's GridTable and its LadderGridView rung labels. Set-up installs a new
 * project as the system's project, adds two tags and empties the rungs of its first non-text task.
 * Each test then adds rungs with the rung, contact and wire helpers, builds the views through show
 * and checks them on the event thread through onEdt. Tear-down disposes the frame. Rungs have to
 * be added before show, because show updates the grid once from the rungs present then; a test
 * that changes the model afterwards calls syncWidgets itself.
 */
package com.renlalio.apps.grid;

import static org.junit.jupiter.api.Assertions.*;

import com.renlalio.apps.pac.editor.ladder.BlankCellHandler;
import com.renlalio.apps.pac.editor.ladder.ControlCellHandler;
import com.renlalio.apps.pac.editor.ladder.HeaderCellHandler;
import com.renlalio.apps.pac.editor.ladder.InstructionCellHandler;
import com.renlalio.apps.pac.editor.ladder.RailCellHandler;
import com.renlalio.apps.pac.editor.ladder.WidgetCellHandler;
import com.renlalio.apps.pac.instwidget.ControlWidgets;
import com.renlalio.apps.pac.instwidget.InstructionWidget;
import com.renlalio.apps.pac.instwidget.InstructionWidgetBase;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInst_DL;
import com.renlalio.common.model.instruction.AdcInst_NULL;
import com.renlalio.common.model.instruction.AdcInst_UDI;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The ladder grid of a project's ladder task, built as the editor builds it: a GridTable over the
 * task with its rung labels (LadderGridView) beside it in a scroll pane of a shown frame.
 */
class LadderGridTest {

    private AdcTag valve;
    private AdcTag lamp;
    private AdcTask task;
    private JFrame frame;

    @BeforeEach
    void project() {
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        valve = new AdcTag("Valve", 43);
        lamp = new AdcTag("Lamp", 43);
        project.getTagnameDictionary().addTag(valve);
        project.getTagnameDictionary().addTag(lamp);
        // get() throws NoSuchElementException if the new project has no task other than a
        // TextTask, which fails every test during set-up.
        task = project.getTasks().stream().filter(t -> !(t instanceof TextTask)).findFirst().get();
        // Clearing the rungs makes each test's program exactly the rungs that test adds.
        task.getProgram().getRungs().clear();
    }

    @AfterEach
    void close() throws Exception {
        // The frame is still null when a test failed before show created it.
        if (frame != null) {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /**
     * The cells are copied into a mutable list, and null arguments stay as null cells, which the
     * later tests use for positions under a cell of the rung above.
     */
    private static AdcRllRung rung(AdcRllElement... cells) {
        List<AdcRllElement> list = new ArrayList<>();
        for (AdcRllElement c : cells) {
            list.add(c);
        }
        return new AdcRllRung(list, false);
    }

    private AdcRllElement contact(AdcTag tag) {
        return new AdcRllElement(new AdcInst_DL(new AdcDataOperand(tag)));
    }

    /**
     * A control element with no operand; its subType picks the kind of wire, such as a connector
     * or a branch up, and wire(0) gives a row with subType 0.
     */
    private static AdcRllElement wire(int subType) {
        return new AdcRllElement(AdcRllElement.CONTROL, subType, null);
    }

    interface Check {
        void run() throws Exception;
    }

    /** Runs the checks on the event thread, where the grid paints, so they see it at rest. */
    private static void onEdt(Check check) throws Exception {
        // A one-element array lets the lambda pass back what it caught, since captured locals must
        // be effectively final.
        Throwable[] failure = new Throwable[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                check.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        // Errors, which include JUnit's assertion failures, are rethrown unchanged so they are
        // reported as normal failures. Anything else caught is cast to Exception, the only checked
        // type that run declares.
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw (Exception) failure[0];
        }
    }

    /** The grid and its rung labels, shown in a frame, laid out as the editor does. */
    private GridTable show(LadderGridView[] labels) throws Exception {
        // The array carries the grid out of the lambda, just as the caller's labels array carries
        // out the label view.
        GridTable[] grid = new GridTable[1];
        SwingUtilities.invokeAndWait(() -> {
            grid[0] = new GridTable(task, new GridSettings(), null);
            labels[0] = new LadderGridView(grid[0], null);
            JScrollPane pane = new JScrollPane(grid[0]);
            pane.setRowHeaderView(labels[0]);
            frame = new JFrame();
            frame.add(pane);
            frame.setSize(600, 400);
            frame.setVisible(true);
            // Both views are updated in the same event-thread task that shows them, so later tasks
            // on that thread never see them before their first update.
            grid[0].update(true);
            labels[0].update();
        });
        return grid[0];
    }

    @Test
    void aRungOfTheTaskResolvesToItsCellsAndItsLabelLinesUpWithItsRow() throws Exception {
        AdcRllElement first = contact(valve);
        task.getProgram().getRungs().add(rung(first, wire(AdcRllElement.CONNECTOR), contact(lamp)));
        task.getProgram().getRungs().add(rung(contact(lamp)));
        LadderGridView[] labels = new LadderGridView[1];
        GridTable grid = show(labels);
        onEdt(() -> {
            LadderCellResolver resolver = grid.getResolver();

            // header left of the rail, the rail, then rung cell c - 1 in grid column c
            assertInstanceOf(HeaderCellHandler.class, resolver.resolveHandler(0, -1));
            assertInstanceOf(RailCellHandler.class, resolver.resolveHandler(0, 0));
            CellHandler contact = resolver.resolveHandler(0, 1);
            assertInstanceOf(InstructionCellHandler.class, contact);
            assertSame(first.getInstruction(), ((InstructionWidget) contact.getWidget()).getInstruction());
            CellHandler control = resolver.resolveHandler(0, 2);
            assertInstanceOf(ControlCellHandler.class, control);
            assertSame(ControlWidgets.forSubType(AdcRllElement.CONNECTOR), control.getWidget());
            assertInstanceOf(BlankCellHandler.class, resolver.resolveHandler(1, 2));
            // Column 2 is the connector cell of rung 0.
            assertArrayEquals(new int[] {1, 1}, resolver.getPointsAt(0, 2, 0));

            // rail a quarter cell, contacts a cell, the wire half a cell wide; each row has a label
            // line over its contacts, and the second rung starts a quarter cell lower
            assertEquals(20, grid.getColumnWidth(0));
            assertEquals(80, grid.getColumnWidth(1));
            assertEquals(40, grid.getColumnWidth(2));
            assertEquals(GridMetrics.LINE_HEIGHT + GridMetrics.CELL_HEIGHT, grid.getRowHeight(0));
            // Rung 1 starts at row 0's height plus a quarter-cell gap, so its top is LINE_HEIGHT +
            // CELL_HEIGHT + CELL_HEIGHT / 4.
            assertEquals(grid.getRowHeight(0) + GridMetrics.CELL_HEIGHT / 4, grid.getRowY(1));
        });

        // the labels paint each row at the grid's row top and height, and fit the widest label
        List<int[]> painted = new ArrayList<>();
        List<int[]> rows = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            CellPaintContext p = labels[0].getPainter();
            // The overlay is replaced by a blank handler whose render records the shared paint
            // context's row, y and height instead of drawing. Because it reads p when it is
            // called, each call records the values that the view set for that row.
            labels[0].setOverlay(new BlankCellHandler(p) {
                @Override
                public void render(boolean selected) {
                    painted.add(new int[] {p.row, p.y, p.height});
                }
            });
            // Painting into an offscreen image clipped to 200 by 400 runs paintComponent over both
            // rows without depending on the screen.
            BufferedImage image = new BufferedImage(200, 400, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setClip(0, 0, 200, 400);
            g.setFont(labels[0].getFont());
            labels[0].paintComponent(g);
            g.dispose();
            rows.addAll(painted);
        });
        onEdt(() -> {
            // There is exactly one render call for each rung.
            assertEquals(2, rows.size());
            assertArrayEquals(new int[] {0, 0, grid.getRowHeight(0)}, rows.get(0));
            assertArrayEquals(new int[] {1, grid.getRowY(1), grid.getRowHeight(1)}, rows.get(1));
            assertEquals(grid.getPreferredSize().height, labels[0].getPreferredSize().height);
            // Rung ids are strings, and the second top-level rung of this program is "2".
            assertEquals("2", ((AdcRllRung) grid.getModel().getRowData(1)).getRungId());
        });
    }

    @Test
    void aDragPressedBelowTheLastRungMovesNoRungsAfterAClickOnASelectedLabel() throws Exception {
        task.getProgram().getRungs().add(rung(contact(valve)));
        LadderGridView[] labels = new LadderGridView[1];
        GridTable grid = show(labels);
        boolean[] exported = new boolean[1];
        onEdt(() -> {
            // This transfer handler only records that a drag export began, instead of starting
            // one.
            labels[0].setTransferHandler(new TransferHandler() {
                @Override
                public void exportAsDrag(JComponent c, InputEvent e, int action) {
                    exported[0] = true;
                }
            });
            // Selecting row 0 makes the first press land on the label of a selected rung.
            grid.getSelection().selectRows(0, 0);
            // click the selected rung's label, then press below the last rung and drag
            int[][] steps = {{MouseEvent.MOUSE_PRESSED, 5}, {MouseEvent.MOUSE_RELEASED, 5},
                {MouseEvent.MOUSE_PRESSED, 1000}, {MouseEvent.MOUSE_DRAGGED, 1010}};
            for (int[] step : steps) {
                // dispatchEvent delivers each event to the label's listeners at once, on this
                // thread, before the next step.
                labels[0].dispatchEvent(new MouseEvent(labels[0], step[0], 0, 0, 5, step[1], 1, false));
            }
            assertFalse(exported[0]);
        });
    }

    @Test
    void rowsJoinTheRungAboveThroughPlaceholdersAndRisingWiresAndAnEmptyLastRowEndsTheProgram() throws Exception {
        List<AdcRllRung> rungs = task.getProgram().getRungs();
        AdcInst_UDI block = new AdcInst_UDI("Mix");
        rungs.add(rung(contact(valve), wire(AdcRllElement.CONNECTOR), new AdcRllElement(block)));
        // Rows 2 and 3 join rung 1, the second through its null cells and the block's placeholder,
        // the third through its rising wire, which is why their ids are 1.1 and 1.2.
        rungs.add(rung(null, null, new AdcRllElement(new AdcInst_NULL(1))));
        rungs.add(rung(contact(lamp), wire(AdcRllElement.BRANCH_UP)));
        rungs.add(rung(contact(lamp)));
        rungs.add(rung(wire(0)));
        LadderGridView[] labels = new LadderGridView[1];
        GridTable grid = show(labels);
        onEdt(() -> {
            String[] ids = new String[rungs.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = rungs.get(i).getRungId();
            }
            assertArrayEquals(new String[] {"1", "1.1", "1.2", "2", "3"}, ids);
            // Only the final row, holding a single subType 0 wire, counts as the end rung.
            assertFalse(rungs.get(3).isEndRung());
            assertTrue(rungs.get(4).isEndRung());
            // sub-rungs sit right under their rung, a new rung gets its gap
            assertEquals(grid.getRowY(0) + grid.getRowHeight(0), grid.getRowY(1));
            // The gap appears only where a new top-level rung ("2") begins, after sub-rung 1.2.
            assertEquals(grid.getRowY(2) + grid.getRowHeight(2) + GridMetrics.CELL_HEIGHT / 4, grid.getRowY(3));

            // the labels' width fits the last row's rung number with the highest sub-rung number, "2.2"
            FontMetrics fm = labels[0].getGraphics().getFontMetrics();
            // The font metrics come from the label view's own graphics, so the expected width uses
            // the same font the view measures with.
            assertEquals(2 + 30 + fm.stringWidth("2.2 "), labels[0].getLabelWidth());
        });
    }

    @Test
    void aFunctionBlockCoversThePlaceholderRowsBelowItAndSelectingOneOfThemSelectsTheBlock() throws Exception {
        List<AdcRllRung> rungs = task.getProgram().getRungs();
        AdcInst_UDI block = new AdcInst_UDI("Mix");
        rungs.add(rung(contact(valve), wire(AdcRllElement.CONNECTOR), new AdcRllElement(block)));
        rungs.add(rung(null, null, new AdcRllElement(new AdcInst_NULL(1))));
        rungs.add(rung(contact(lamp)));
        LadderGridView[] labels = new LadderGridView[1];
        GridTable grid = show(labels);
        onEdt(() -> {
            LadderCellResolver resolver = grid.getResolver();

            // With rung cell c - 1 in grid column c, column 3 is rung cell 2, the block.
            CellHandler box = resolver.resolveHandler(0, 3);
            assertInstanceOf(WidgetCellHandler.class, box);
            InstructionWidgetBase widget = (InstructionWidgetBase) box.getWidget();
            assertSame(block, widget.getInstruction());
            // Row 1, column 3 is the placeholder under the block; it resolves to a blank handler
            // that shares the block's widget rather than getting its own.
            CellHandler covered = resolver.resolveHandler(1, 3);
            assertInstanceOf(BlankCellHandler.class, covered);
            assertSame(widget, covered.getWidget());
            assertArrayEquals(new int[] {0, 1}, resolver.getRangeAt(1, 3, 1));
            assertEquals(2, resolver.getIntValueAt(0, 3, 1));

            // the covered cell selects both rows of the block; cells come back as rung cell indices
            GridSelection selection = grid.getSelection();
            selection.selectCell(1, 3);
            // The selected rows are copied into a list so the comparison does not depend on the
            // collection type returned.
            assertEquals(List.of(0, 1), new ArrayList<>(selection.getSelectedRows()));
            assertFalse(selection.isRowSelection());
            // Grid column 3 comes back as rung cell index 2, which holds the block in rung 0.
            assertSame(block, rungs.get(0).getInstruction(selection.getSelectedCells().get(0)[1]));

            // a row keeps its widget only while it holds the very same block
            AdcInst_UDI other = new AdcInst_UDI("Mix2");
            // The model is changed directly, past the grid, so syncWidgets has to run before the
            // resolver can reflect the new block.
            rungs.get(0).getElements().set(2, new AdcRllElement(other));
            resolver.syncWidgets();
            InstructionWidgetBase renewed = (InstructionWidgetBase) resolver.resolveHandler(0, 3).getWidget();
            assertNotSame(widget, renewed);
            assertSame(other, renewed.getInstruction());
        });
    }
}
