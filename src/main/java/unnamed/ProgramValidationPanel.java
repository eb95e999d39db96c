/*
 * Read-only ladder view of a UDI program that adds a Validate button and monitor controls to the
 * toolbar built by its base class. Validation compiles the program source and shows either a
 * success box or a list of errors, each prefixed with the rung and column it points at. While
 * connected, the panel listens to each editor's vertical scrollbar and reports the status-operand
 * tags and UDI instructions in the visible rows only. The monitor label, panel, refresh timer and
 * monitoring/scanning flags live here and are handed out through getters.
 */
package unnamed;

import com.renlalio.apps.grid.GridContext;
import com.renlalio.apps.grid.GridView;
import com.renlalio.apps.pac.editor.Destructible;
import com.renlalio.apps.pac.editor.Destructible.OperandUsage;
import com.renlalio.apps.pac.editor.ladder.LadderPanel;
import com.renlalio.common.model.AssignmentTarget;
import com.renlalio.common.model.instruction.AdcInst_UDI;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.rll.DefaultProgramFactory;
import com.renlalio.common.model.rll.LadderRung;
import com.renlalio.common.model.udi.UDIDefinition;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentListener;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.AncestorListener;

public class ProgramValidationPanel extends ProgramPanelBase implements Destructible, AdjustmentListener, AncestorListener {

    // Monitor stuff
    private final Timer refreshTimer = new Timer(500, event -> {
        // javax.swing.Timer runs this on the event dispatch thread every 500 ms once started;
        // nothing in this class starts or stops it, it is only exposed through getRefreshTimer.
        MonitorManager.getInstance().refreshMonitors();
    });
    private JLabel monitorLabel;
    private LadderScrollPane monitorPanel;
    private boolean monitoring;
    private boolean scanning;

    public ProgramValidationPanel(GridContext grid, UDIDefinition programSource, boolean readOnly) {
        super(grid, programSource, readOnly);
        initialize();
    }

    @Override
    public void buildToolbar(boolean readOnly) {
        // Validate button
        com.renlalio.apps.ui.ToolbarButton validateButton = new com.renlalio.apps.ui.ToolbarButton(
                new ActionSpec("Validate", "Validate", new ImageIcon(ResourceLoader.getResource("apps/images/document_check.png"))));
        validateButton.addActionListener(event -> runValidation(event));
        add(validateButton);

        add(Box.createHorizontalStrut(5));
        // The label and scroll pane are assigned inline while being added, so their getters return
        // null until buildToolbar has run; both are set before super.buildToolbar is called.
        add(monitorLabel = new JLabel("Monitor"));
        add(Box.createHorizontalStrut(1));
        add(monitorPanel = new LadderScrollPane());

        super.buildToolbar(readOnly);
    }

    @Override
    public JLabel getMonitorLabel() {
        return monitorLabel;
    }

    @Override
    public LadderScrollPane getMonitorPanel() {
        return monitorPanel;
    }

    @Override
    public Timer getRefreshTimer() {
        return refreshTimer;
    }

    @Override
    public boolean canEdit() {
        // Editing is always refused here, and setEditingEnabled and paste below are empty, so
        // toggling editing or pasting has no effect on this panel.
        return false;
    }

    @Override
    public void setEditingEnabled(boolean enable) {
    }

    @Override
    public void paste(boolean insertBeforeSelection, boolean pasteSiblings) {
    }

    private void runValidation(ActionEvent event) {
        Window parent = SwingUtilities.getWindowAncestor((Component) event.getSource());

        // Try to compile the program
        UDIDefinition programSource = (UDIDefinition) getProgramSource();
        // The build is bracketed as one compound edit, so any changes it records with the undo
        // manager are grouped into a single step.
        com.renlalio.apps.undo.UndoManager.beginCompoundEdit();

        CompileResult result = ProjectFileManager.buildUdi(programSource);

        com.renlalio.apps.undo.UndoManager.endCompoundEdit();

        if (result.isSuccessful()) {
            // Compile successful
            JOptionPane.showMessageDialog(parent, "Program validated successfully", "Validate", JOptionPane.INFORMATION_MESSAGE);
        } else {
            // Compile failed - display what's wrong
            JOptionPane.showMessageDialog(
                    parent,
                    "Program contains the following errors.\n" + result.getErrors().stream()
                                            .map(this::formatError)
                                            .collect(Collectors.joining("\n")),
                    "Validate",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Prefixes the message with a location when the position names an existing rung: position[0]
     * is the row looked up in the program, and position[1], if present, is halved and made
     * 1-based. For message "M", position {3, 5} and a rung at row 3 whose id is 12, the result is
     * "Rung 12, column 3: M"; a null or empty position, or a row with no rung, returns "M"
     * unchanged.
     */
    private String formatError(Diagnostics diagnostic) {
        String errorString = diagnostic.getMessage();

        // See if there's position info
        int[] position = diagnostic.getPosition();
        if (position != null && position.length > 0) {
            // [0] = row
            AdcRllRung rung = getProgramSource().getProgram().getRung(position[0]);
            if (rung != null) {
                String rungString = "Rung " + rung.getRungId();
                if (position.length > 1) {
                    // [1] = column
                    rungString += ", column " + ((position[1] / 2) + 1);
                }
                rungString += ": ";
                errorString = rungString + errorString;
            }
        }

        return errorString;
    }

    @Override
    public void setConnected(boolean b) {
        // Set connected state
        forEachEditor(editorPanel -> {
            editorPanel.setConnected(b, false);

            // Add/remove vert scrollbar listener
            JScrollBar verticalBar = editorPanel.getVerticalScrollBar();
            // Removing first keeps at most one registration per scrollbar, since AWT would
            // otherwise deliver each adjustment twice after repeated connects; on disconnect the
            // listener simply stays removed.
            verticalBar.removeAdjustmentListener(this);
            if (b) {
                verticalBar.addAdjustmentListener(this);
            }
        });
    }

    @Override
    public OperandUsage getVisibleOperands() {
        HashSet tags = new HashSet<>();
        ArrayList udis = new ArrayList<>();

        // Across all editors, collects status-operand tags and UDI instructions from the first to
        // the last visible row inclusive; rows without a rung and null operands are skipped,
        // duplicate tags collapse in the set, and the UDI list keeps every match.
        forEachEditor(editorPanel -> {
            // Every editor is cast to LadderPanel, so any other editor type throws
            // ClassCastException here.
            LadderPanel panel = (LadderPanel) editorPanel;
            DefaultProgramFactory program = panel.getProgram();

            // We can only get visible content
            IntStream.rangeClosed(panel.getFirstVisibleRow(), panel.getLastVisibleRow())
                        // IntStream to Stream<Integer>
                        .boxed()
                        // Get the rung
                        .map(row -> (LadderRung) program.getRung(row))
                        // Filter missing rungs
                        .filter(rung -> rung != null)
                        // Get all instructions
                        .flatMap(rung -> rung.getInstructions().stream())
                        // We don't care about non-status operands
                        .peek(instruction ->
                                Stream.of(instruction.getStatusOperands())
                                        // Get only valid operands
                                        .filter(operand -> operand != null)
                                        // Add to tags
                                        .forEach(operand -> tags.add(operand.getTag())))
                        // Filter non-UDI instructions
                        .filter(instruction -> instruction instanceof AdcInst_UDI)
                        // Cast and add them to the list
                        .forEach(instruction -> udis.add((AdcInst_UDI) instruction));
        });

        return new OperandUsage(tags, udis);
    }

    @Override
    public void refreshDisplay() {
        forEachEditor(editorPanel -> {
            // The viewport's view is cast to GridView and flagged dirty before repaint is queued,
            // so the flag is already set when painting runs.
            GridView grid = (GridView) editorPanel.getViewport().getView();
            grid.setDirty(true);
            grid.repaint();
        });
    }

    @Override
    public AssignmentTarget getProgramModule() {
        return (AssignmentTarget) getProgramSource();
    }

    @Override
    public boolean isMonitoring() {
        return monitoring;
    }

    @Override
    public void setMonitoring(boolean b) {
        this.monitoring = b;
    }

    @Override
    public boolean isScanning() {
        return scanning;
    }

    @Override
    public void setScanning(boolean s) {
        this.scanning = s;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Both handlers run for each event, the Destructible default first; without this override
        // only the base-class method would run, because a class method takes precedence over an
        // interface default.
        Destructible.super.propertyChange(evt);
        super.propertyChange(evt);
    }
}
