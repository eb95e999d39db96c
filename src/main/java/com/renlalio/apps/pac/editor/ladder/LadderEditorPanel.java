/*
 * The ladder editor of a program source: its tool strip (the desktop panel, with the Monitor
 * switch) above the ladder panel that shows the rungs. The editor registers with the
 * LadderEditorManager and becomes the active one when its grid is clicked or typed in; then the
 * actions that follow the selection (Monitor in Data View, Ctrl+M) follow its selection. Edits go
 * straight into the program through undoable edits, so there is nothing to commit.
 */
package com.renlalio.apps.pac.editor.ladder;

import com.renlalio.apps.grid.GridSelection;
import com.renlalio.apps.pac.action.MonitorInDataViewAction;
import com.renlalio.apps.pac.desktop.DesktopPanel;
import com.renlalio.apps.pac.editor.CommittableEditor;
import com.renlalio.apps.pac.util.PacConnection;
import com.renlalio.common.datatransfer.TransferAdapter;
import com.renlalio.common.datatransfer.types.TransferType;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.project.ProgramSource;
import com.renlalio.common.model.rll.AdcRllProgram;
import com.renlalio.common.model.rll.ProgramRow;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import unnamed.DebugBreakpoint;
import unnamed.Destructible;

@SuppressWarnings("serial")
public class LadderEditorPanel extends JPanel implements CommittableEditor, Destructible {

	private final ProgramSource source;
	private final DesktopPanel desktopPanel = new DesktopPanel();
	private final LadderPanel ladderPanel;
	private final JToggleButton monitorButton = new JToggleButton("Monitor");

	/**
	 * @param monitorable true for the editor of a program that runs in the PLC, which offers the
	 *        Monitor switch; false for one that does not, as a library task
	 */
	public LadderEditorPanel(ProgramSource source, boolean monitorable) {
		super(new BorderLayout());
		this.source = source;
		this.ladderPanel = new LadderPanel(source, new StyleHelper(), new TransferAdapter(TransferType.RUNGS), new TransferAdapter(TransferType.CELLS));
		if (monitorable) {
			monitorButton.addActionListener(e -> setMonitoring(monitorButton.isSelected()));
			desktopPanel.add(monitorButton);
		}
		add(desktopPanel, BorderLayout.NORTH);
		add(ladderPanel, BorderLayout.CENTER);
		LadderEditorManager.getInstance().register(this);
		JComponent grid = ladderPanel.getGrid();
		ladderPanel.getViewport().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				activate();
			}
		});
		// The right-click menu listens on the viewport, which the grid and the rung labels beside it
		// cover; a right click on them is handed on to it as the release that opens the menu (on
		// every platform, whether its trigger is the press or the release).
		MouseAdapter forwarder = new MouseAdapter() {
			private boolean popup;

			@Override
			public void mousePressed(MouseEvent e) {
				activate();
				popup = e.isPopupTrigger();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				activate();
				if (popup || e.isPopupTrigger()) {
					popup = false;
					JViewport viewport = ladderPanel.getViewport();
					MouseEvent r = SwingUtilities.convertMouseEvent(e.getComponent(), e, viewport);
					viewport.dispatchEvent(new MouseEvent(viewport, MouseEvent.MOUSE_RELEASED, r.getWhen(), r.getModifiersEx(),
							r.getX(), r.getY(), r.getClickCount(), true, r.getButton()));
				}
			}
		};
		grid.addMouseListener(forwarder);
		ladderPanel.getGridView().addMouseListener(forwarder);
		grid.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				activate();
			}
		});
		Action monitorInDataView = MonitorInDataViewAction.getInstance();
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put((KeyStroke) monitorInDataView.getValue(Action.ACCELERATOR_KEY), "monitorInDataView");
		getActionMap().put("monitorInDataView", monitorInDataView);
	}

	/**
	 * Makes this editor the active one, which also brings the selection-following actions up to
	 * date with its selection.
	 */
	public void activate() {
		LadderEditorManager.getInstance().activate(this);
	}

	public boolean hasSelection() {
		return !ladderPanel.getGrid().getSelection().isEmpty();
	}

	/**
	 * The instruction in the lead cell of the selection (grid column 0 is the rail, so cell index
	 * is column - 1); null when that cell holds none.
	 */
	public AdcInstruction getSelectedInstruction() {
		GridSelection selection = ladderPanel.getGrid().getSelection();
		int row = selection.getLeadRow();
		int cell = selection.getLeadColumn() - 1;
		AdcRllProgram program = getProgramSource().getProgram();
		if (selection.isEmpty() || cell < 0 || program == null || row < 0 || row >= program.getRungs().size()) {
			return null;
		}
		return program.getRung(row).getInstruction(cell);
	}

	/**
	 * Switches the live values on or off: the grid shows the status column and the values that
	 * the monitor reads while the PLC is connected.
	 */
	public void setMonitoring(boolean on) {
		monitorButton.setSelected(on);
		ladderPanel.setPanelMode(on ? 2 : 1);
		ladderPanel.setMonitorMode(on, true);
	}

	/**
	 * Sets or clears the breakpoint on the selected rung (ProgramSource.toggleBreakpoint refuses a
	 * ninth); while the PLC is being debugged it is told at once. A rung that does not run (no
	 * instruction, or disabled) has no code to halt at and takes none, as the status column shows
	 * none there; one it holds can still be cleared.
	 */
	public void toggleBreakpoint() {
		int row = ladderPanel.getGrid().getSelection().getLeadRow();
		ProgramRow programRow = row < 0 || row >= source.getProgram().getRungs().size() ? null : source.getProgramRow(row);
		if (programRow != null && (source.isExecutable(row) || programRow.isBreakpoint()) && source.toggleBreakpoint(row, programRow)) {
			AdcProjectLink link = PacConnection.getLink();
			if (PacConnection.getState() == 2 && link != null) {
				DebugBreakpoint breakpoint = new DebugBreakpoint(source.getName(), source.getProgramRows(true).indexOf(programRow), programRow, source.isUDI());
				new Thread(() -> source.sendBreakpointRequest(link, breakpoint, programRow), "Toggle Breakpoint").start();
			}
			ladderPanel.getGrid().repaint();
		}
	}

	public LadderPanel getLadderPanel() {
		return ladderPanel;
	}

	public ProgramSource getProgramSource() {
		return source;
	}

	public DesktopPanel getDesktopPanel() {
		return desktopPanel;
	}

	@Override
	public void update() {
		ladderPanel.update();
	}

	@Override
	public boolean commit(Boolean simulate) {
		return true;
	}

	@Override
	public void destruct() {
		ladderPanel.setMonitorMode(false, true);
		LadderEditorManager.getInstance().unregister(this);
	}
}
