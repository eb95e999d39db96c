/*
 * The base of a panel that shows a program (a task or a UDI) in a ladder editor under a tool bar.
 * The panel itself is the tool bar, which buildToolbar fills; getView gives the whole: the tool
 * bar above the program's editor. While it is shown the panel follows the connection ("State",
 * "Online") and hands it to setConnected.
 */
package unnamed;

import com.renlalio.apps.grid.GridContext;
import com.renlalio.apps.pac.editor.ladder.LadderPanel;
import com.renlalio.common.model.project.ProgramSource;

import java.awt.BorderLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public abstract class ProgramPanelBase extends JToolBar implements PropertyChangeListener, AncestorListener, AdjustmentListener
{
	private final GridContext grid;
	private final ProgramSource programSource;
	private final boolean readOnly;
	private final List<LadderPanel> editors = new ArrayList<>();
	private final JPanel view = new JPanel(new BorderLayout());

	protected ProgramPanelBase(GridContext grid, ProgramSource programSource, boolean readOnly)
	{
		this.grid = grid;
		this.programSource = programSource;
		this.readOnly = readOnly;
		setFloatable(false);
	}

	/**
	 * Fills the tool bar and makes the editor; the subclass calls it once its own fields are set.
	 */
	protected void initialize()
	{
		buildToolbar(readOnly);
		// a panel that monitors fills its instance choice once the tool bar holds it
		if (this instanceof com.renlalio.apps.pac.editor.Destructible monitored)
			monitored.initMonitor();
		LadderPanel editor = new LadderPanel(programSource, grid.getSettings(), grid.getRowTransfer(), grid.getCellTransfer());
		editors.add(editor);
		view.add(this, BorderLayout.NORTH);
		view.add(editor, BorderLayout.CENTER);
		setEditingEnabled(!readOnly && canEdit());
		addAncestorListener(this);
	}

	/**
	 * The base's part of the tool bar, after what the subclass put first: a read-only notice.
	 */
	public void buildToolbar(boolean readOnly)
	{
		add(Box.createHorizontalGlue());
		if (readOnly)
			add(new JLabel("Read Only"));
	}

	/** The tool bar above the program's editor. */
	public JComponent getView()
	{
		return view;
	}

	public ProgramSource getProgramSource()
	{
		return programSource;
	}

	public void forEachEditor(Consumer<LadderPanel> action)
	{
		editors.forEach(action);
	}

	public abstract boolean canEdit();

	public abstract void setEditingEnabled(boolean enable);

	public abstract void paste(boolean insertBeforeSelection, boolean pasteSiblings);

	/** The application was connected to or disconnected from a PLC. */
	public abstract void setConnected(boolean connected);

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if ("State".equals(evt.getPropertyName()) || "Online".equals(evt.getPropertyName()))
			setConnected(ConnectionState.isConnected());
	}

	/**
	 * An editor was scrolled: while the panel monitors, the monitors follow the rows now visible.
	 */
	@Override
	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		if (!e.getValueIsAdjusting() && this instanceof com.renlalio.apps.pac.editor.Destructible d && d.isMonitoring())
			MonitorManager.getInstance().refreshMonitors();
	}

	@Override
	public void ancestorAdded(AncestorEvent event)
	{
		ConnectionState.AddPropertyChangeListener(this);
		setConnected(ConnectionState.isConnected());
	}

	@Override
	public void ancestorRemoved(AncestorEvent event)
	{
		ConnectionState.RemovePropertyChangeListener(this);
	}

	@Override
	public void ancestorMoved(AncestorEvent event)
	{
	}
}
