/*
 * Views of UDI definitions; UdiTableModel lists definitions one a row (name, revision), in the
 * order of the list it is given.
 */
package unnamed;

import com.renlalio.common.model.udi.UDIDefinition;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class UdiDefinitionView
{
	public static class UdiTableModel extends AbstractTableModel
	{
		private static final String[] COLUMNS = { "Name", "Revision" };
		private final List<UDIDefinition> defs;

		public UdiTableModel(List<UDIDefinition> defs)
		{
			this.defs = defs;
		}

		@Override
		public int getRowCount()
		{
			return defs.size();
		}

		@Override
		public int getColumnCount()
		{
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column)
		{
			return COLUMNS[column];
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			return false;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			UDIDefinition def = defs.get(row);
			return column == 0 ? def.getName() : def.getVersionString();
		}
	}
}
