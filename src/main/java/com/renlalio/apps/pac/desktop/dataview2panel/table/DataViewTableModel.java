/*
 * The rows of a data view table: tags, each with its name, its value and its data type. A table
 * under a jump instruction (a UDI call) has that call's parameter frame; its tags are the call's
 * parameters and their values come from the frame, which the MonitorManager fills. A table without
 * a frame shows each tag's current value as the tag monitor reads it.
 */
package com.renlalio.apps.pac.desktop.dataview2panel.table;

import com.jidesoft.grid.HierarchicalTableModel;
import com.renlalio.common.model.instruction.AdcInst_UDI;
import com.renlalio.common.model.instruction.AdcJumpInstruction;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcDataType;
import com.renlalio.common.model.udi.UDIDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.table.AbstractTableModel;

import unnamed.AddressSource;

@SuppressWarnings("serial")
public class DataViewTableModel extends AbstractTableModel implements HierarchicalTableModel {

	private static final String[] COLUMNS = { "Tag Name", "Value", "Data Type" };
	private static final int VALUE_COLUMN = 1;

	private final AdcJumpInstruction.ParamFrame paramFrame;
	protected final List<AdcAbstractTag> tags = new ArrayList<>();

	public DataViewTableModel() {
		this(null, List.of());
	}

	public DataViewTableModel(AdcJumpInstruction.ParamFrame paramFrame, Collection<? extends AdcAbstractTag> tags) {
		this.paramFrame = paramFrame;
		this.tags.addAll(tags);
	}

	/**
	 * Shows the given tags, in order, each once.
	 */
	public void setTags(Collection<? extends AdcAbstractTag> newTags) {
		tags.clear();
		newTags.stream().distinct().forEach(tags::add);
		fireTableDataChanged();
	}

	public List<AdcAbstractTag> getTags() {
		return tags;
	}

	/** The frame the values of this table's rows come from, or null when they come from the tags. */
	public AdcJumpInstruction.ParamFrame getParamFrame() {
		return paramFrame;
	}

	public int getValueColumn() {
		return VALUE_COLUMN;
	}

	/**
	 * The addresses of the rows first to last, inclusive, that a monitor has to read.
	 */
	public List<AddressSource> getAddressSources(int first, int last) {
		return IntStream.rangeClosed(Math.max(first, 0), Math.min(last, tags.size() - 1))
				.mapToObj(tags::get).collect(Collectors.toList());
	}

	@Override
	public int getRowCount() {
		return tags.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	@Override
	public Object getValueAt(int row, int column) {
		AdcAbstractTag tag = tags.get(row);
		switch (column) {
			case 0:
				return tag.getTagName();
			case VALUE_COLUMN:
				AdcDataType value = (paramFrame != null) ? paramFrame.getMonitorValue(tag) : tag.getCurnValue();
				return (value == null) ? "" : value.toString();
			default:
				return tag.getDataTypeName();
		}
	}

	@Override
	public boolean hasChild(int row) {
		return false;
	}

	@Override
	public boolean isHierarchical(int row) {
		return hasChild(row);
	}

	@Override
	public Object getChildValueAt(int row) {
		return null;
	}

	@Override
	public boolean isExpandable(int row) {
		return hasChild(row);
	}

	/**
	 * The top table of a data view: its tags, followed by the jump instructions (UDI calls) being
	 * watched, keyed by their place in the program. A jump's row opens into a table of its
	 * parameters, whose values come from the jump's parameter frame.
	 */
	public static class JumpTableModel extends DataViewTableModel {

		private SortedMap<Integer, AdcJumpInstruction> jumps = new TreeMap<>();
		private final List<AdcJumpInstruction> jumpRows = new ArrayList<>();

		public void setJumps(SortedMap<Integer, AdcJumpInstruction> jumps) {
			this.jumps = jumps;
			reload();
		}

		public SortedMap<Integer, AdcJumpInstruction> getJumps() {
			return jumps;
		}

		/**
		 * Reads the jumps again, as after the project changed.
		 */
		public void reload() {
			jumpRows.clear();
			jumpRows.addAll(jumps.values());
			fireTableDataChanged();
		}

		/**
		 * The rows of the calls of the given UDI definition.
		 */
		public int[] getRowsFor(UDIDefinition udi) {
			return IntStream.range(0, jumpRows.size())
					.filter(i -> jumpRows.get(i) instanceof AdcInst_UDI u && u.getUDIDefinition() == udi)
					.map(i -> i + tags.size()).toArray();
		}

		@Override
		public int getRowCount() {
			return tags.size() + jumpRows.size();
		}

		@Override
		public Object getValueAt(int row, int column) {
			if (row < tags.size()) {
				return super.getValueAt(row, column);
			}
			AdcJumpInstruction jump = jumpRows.get(row - tags.size());
			return (column == 0) ? jump.getDisplayName() : (column == 2 ? jump.getInstructionName() : "");
		}

		@Override
		public List<AddressSource> getAddressSources(int first, int last) {
			return super.getAddressSources(first, Math.min(last, tags.size() - 1));
		}

		@Override
		public boolean hasChild(int row) {
			return row >= tags.size() && jumpRows.get(row - tags.size()).getParamFrame() != null;
		}

		/**
		 * The table model of the jump's parameters.
		 */
		@Override
		public Object getChildValueAt(int row) {
			AdcJumpInstruction jump = jumpRows.get(row - tags.size());
			List<AdcAbstractTag> params = new ArrayList<>();
			if (jump instanceof AdcInst_UDI udi) {
				params.addAll(udi.getUDIDefinition().getVisibleParams());
			}
			return new DataViewTableModel(jump.getParamFrame(), params);
		}
	}
}
