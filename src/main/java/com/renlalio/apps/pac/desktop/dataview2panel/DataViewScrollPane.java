/*
 * A scroll pane around a data-view table that acts as a monitor target. It tells the
 * MonitorManager which address sources lie in the visible rows of the table and its expanded child
 * tables, and it repaints only the visible value cells when values refresh. Scrolling, showing and
 * hiding restart a 500 ms one-shot timer, which then asks the manager to refresh. Setting and
 * model events, connection changes and allowed-mode changes reload data or repaint rows, and
 * destruct removes every registration the constructor made.
 */
package com.renlalio.apps.pac.desktop.dataview2panel;

import com.renlalio.apps.pac.desktop.dataview2panel.table.DataViewTable;
import com.renlalio.apps.pac.desktop.dataview2panel.table.DataViewTableModel;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents;
import com.renlalio.apps.pac.view.ViewListener;
import com.renlalio.common.model.AssignmentTarget;
import com.renlalio.common.model.instruction.AdcJumpInstruction;
import com.renlalio.common.model.monitor.MonitorSink;
import com.renlalio.common.model.security.AdcAllowedModes;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.udi.UDIDefinition;
import com.jidesoft.grid.ListSelectionModelGroup;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.swing.JideScrollPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JViewport;
import javax.swing.Timer;

import unnamed.AddressSource;
import unnamed.ConnectionState;
import unnamed.Destructible;
import unnamed.MonitorManager;

public class DataViewScrollPane
		extends JideScrollPane
		implements Destructible,
		MonitorManager.MonitorTarget,
		ViewListener,
		ActionListener,
		AdjustmentListener,
		ComponentListener,
		PropertyChangeListener {
	/**
	 * Restarting it coalesces bursts: three scroll stops 200 ms apart cause a single refresh 500
	 * ms after the last one.
	 */
	private Timer refreshTimer = new Timer(500, this);

	public DataViewScrollPane() {
		this(null);
	}

	/**
	 * The view is always a DataViewTable, and the jump-map code here casts its data model to
	 * JumpTableModel.
	 */
	public DataViewScrollPane(SortedMap<Integer, AdcJumpInstruction> jumpMap) {
		this.setViewportView(new DataViewTable(new ListSelectionModelGroup()));
		this.addComponentListener(this);
		this.getVerticalScrollBar().addAdjustmentListener(this);
		EventBus.addListener(ViewEvents.SettingEvent.class, this);
		EventBus.addListener(ViewEvents.ModelEvent.class, this);
		ConnectionState.AddPropertyChangeListener(this);
		AdcAllowedModes.AddPropertyChangeListener(this);
		// Non-repeating, so each scheduling yields exactly one refresh.
		this.refreshTimer.setRepeats(false);
		if (jumpMap != null) {
			DataViewTableModel.JumpTableModel jumpModel = (DataViewTableModel.JumpTableModel) ((DataViewTable) this.getViewport().getView()).getDataModel();
			jumpModel.setJumps(jumpMap);
		}
		MonitorManager.getInstance().register(this);
	}

	public SortedMap<Integer, AdcJumpInstruction> getJumpMap() {
		DataViewTableModel.JumpTableModel jumpModel = (DataViewTableModel.JumpTableModel) ((DataViewTable) this.getViewport().getView()).getDataModel();
		return jumpModel.getJumps();
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent evt) {
		// Intermediate drag positions and a hidden pane do not schedule a refresh.
		if (!evt.getValueIsAdjusting() && this.isShowing()) {
			this.scheduleRefresh();
		}
	}

	public void scheduleRefresh() {
		this.refreshTimer.restart();
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// The timer's callback, which refreshes through the manager rather than repainting this
		// pane directly.
		MonitorManager.getInstance().refreshMonitors();
	}

	@Override
	public void componentHidden(ComponentEvent evt) {
		// isMonitored follows isShowing, so a refresh after hiding lets the manager see that
		// this pane has stopped showing.
		this.scheduleRefresh();
	}

	@Override
	public void componentMoved(ComponentEvent evt) {
	}

	@Override
	public void componentResized(ComponentEvent evt) {
	}

	@Override
	public void componentShown(ComponentEvent evt) {
		this.scheduleRefresh();
	}

	@Override
	public void viewChanged(ViewEvents.ViewEvent<?> vEvent) {
		Enum<?> vType = vEvent.getType();
		// A setting event reloads data only when its type differs from the previous one.
		if (vEvent instanceof ViewEvents.SettingEvent && (ViewEvents.SettingEvent.Setting) vType != vEvent.getPreviousType()) {
			((DataViewTable) this.getViewport().getView()).refreshData();
			return;
		}
		if (vEvent instanceof ViewEvents.ModelEvent) {
			Object data = vEvent.getData();
			// A model event for a UDI definition refreshes just that UDI's rows; any other model
			// event repaints the pane.
			if (!(data instanceof UDIDefinition)) {
				this.repaint();
				return;
			}
			this.refreshRowsFor((UDIDefinition) data);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		Object obj;
		String propName = evt.getPropertyName();
		// "Modified" reloads only on a real change, with null compared safely: old null and new
		// null does nothing, while old false and new true reloads.
		if (propName.equals("Online")) {
			((DataViewTable) this.getViewport().getView()).refreshData();
		} else if (propName.equals("Modified") &&
				((obj = evt.getNewValue()) == null ? evt.getOldValue() != null : !obj.equals(evt.getOldValue()))) {
			DataViewTableModel.JumpTableModel jumpModel = (DataViewTableModel.JumpTableModel) ((DataViewTable) this.getViewport().getView()).getDataModel();
			jumpModel.reload();
		}
	}

	public void refreshRowsFor(UDIDefinition udi) {
		DataViewTable table = (DataViewTable) this.getViewport().getView();
		DataViewTableModel.JumpTableModel jumpModel =
				(DataViewTableModel.JumpTableModel) table.getDataModel();
		// getRowsFor yields model indices; getRowAt maps each through any sorting or filtering
		// wrapper to a view row. An expanded row is refreshed through the table, and any other row
		// fires an update for its model index.
		for (int i : jumpModel.getRowsFor(udi)) {
			int row = TableModelWrapperUtils.getRowAt(table.getModel(), i);
			if (table.isExpanded(row)) {
				table.refreshRow(row);
				continue;
			}
			jumpModel.fireTableRowsUpdated(i, i);
		}
	}

	@Override
	public void destruct() {
		MonitorManager.getInstance().unregister(this);
		EventBus.removeListener(ViewEvents.SettingEvent.class, this);
		EventBus.removeListener(ViewEvents.ModelEvent.class, this);
		ConnectionState.RemovePropertyChangeListener(this);
		AdcAllowedModes.RemovePropertyChangeListener(this);
	}

	@Override
	public boolean isMonitored() {
		return this.isShowing();
	}

	@Override
	public boolean usesProgramModule() {
		return false;
	}

	@Override
	public AssignmentTarget getProgramModule() {
		return AdcSystem.getProject();
	}

	@Override
	public Map<MonitorSink, Set<AddressSource>> getMonitorMap() {
		JViewport viewport = this.getViewport();
		// Address sources are grouped by the ParamFrame of each visible table, and tables without
		// one are skipped. The starting area is the viewport's visible extent at (0,0).
		HashMap monitor = new HashMap();
		this.forEachVisibleRow(viewport.getView(), new Rectangle(new Point(), viewport.getExtentSize()),
				entry -> {
					DataViewTableModel model = entry.getKey().getDataModel();
					AdcJumpInstruction.ParamFrame pf = model.getParamFrame();
					if (pf == null) {
						return;
					}
					Set leafs = (Set) monitor.get(pf);
					if (leafs == null) {
						leafs = new HashSet<AddressSource>();
						monitor.put(pf, leafs);
					}
					Map.Entry<Integer, Integer> limits = entry.getValue();
					leafs.addAll(model.getAddressSources(
							limits.getKey(),
							limits.getValue()));
				});
		return monitor;
	}

	// Walks the table and its expanded child tables, reporting the row range of each that lies inside the given area.
	private void forEachVisibleRow(Component view, Rectangle parentViewport, Consumer<Map.Entry<DataViewTable, Map.Entry<Integer, Integer>>> action) {
		// Clips the area to this component, then shifts it into the component's own coordinates.
		// For example, a table at y=-200 in a viewport 300 high gives the area y 200 to 500 in
		// table terms.
		Rectangle viewport = view.getBounds().intersection(parentViewport);
		viewport.translate(-view.getX(), -view.getY());
		if (view instanceof DataViewTable) {
			DataViewTable table = (DataViewTable) view;
			Point leftTop = viewport.getLocation();
			int first = table.rowAtPoint(leftTop);
			// The last row is taken at the last visible pixel line. If either point misses a row,
			// nothing is reported for this table or its children.
			int last = table.rowAtPoint(new Point(leftTop.x, (int) viewport.getMaxY() - 1));
			if (first < 0 || last < 0) {
				return;
			}
			action.accept(Map.entry(table, Map.entry(first, last)));
			int rowCount = table.getRowCount();
			int rowIdx = 0;
			while (rowIdx < rowCount) {
				// The area moves up by each row's height, and past each expanded child's height,
				// so the running offset is what the recursion intersects with the next child's
				// bounds.
				viewport.translate(0, -table.getActualRowHeight(rowIdx));
				Component child = table.getChildComponentAt(rowIdx);
				if (child != null) {
					this.forEachVisibleRow(child, viewport, action);
					viewport.translate(0, -child.getSize().height);
				}
				++rowIdx;
			}
		} else if (view instanceof Container) {
			// Containers that are not tables pass the same area on to each child.
			Stream.of(((Container) view).getComponents()).forEach(child -> {
				this.forEachVisibleRow(child, viewport, action);
			});
		}
	}

	@Override
	public void refreshValues() {
		JViewport viewport = this.getViewport();
		this.forEachVisibleRow(viewport.getView(), new Rectangle(new Point(), viewport.getExtentSize()),
				entry -> {
					// A negative column means the table has no value column, so it is skipped.
					int column = entry.getKey().getDataModel().getValueColumn();
					if (column < 0) {
						return;
					}
					DataViewTable valuesTable = entry.getKey();
					Map.Entry<Integer, Integer> limits = entry.getValue();
					// One repaint covers all visible value cells: rows 4 to 9 in column 2 give the
					// union of six cell rectangles.
					IntStream.rangeClosed(limits.getKey(), limits.getValue())
							.mapToObj(row -> valuesTable.getCellRect(row, column, false))
							.reduce((acc, rect) -> acc.union(rect))
							.ifPresent(r -> valuesTable.repaint(r));
				});
	}
}
