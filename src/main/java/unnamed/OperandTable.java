/*
 * A table of instruction operands, one operand per cell. Each column gets its cell editor from the
 * control set for it (an OperandField makes one that parses the typed text into an operand), and
 * cells show the operand's name. Its value is the table by column: one list per column with one
 * entry per row, null for an empty cell, without the empty rows at the end.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcDataOperand;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class OperandTable extends JTable implements DependentControl {

    private static final long serialVersionUID = 1L;

    private DependentControl[] columnControls = new DependentControl[0];

    public OperandTable() {
        setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Object text = value instanceof AdcDataOperand ? ((AdcDataOperand) value).getTagNameData() : value;
                return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
            }
        });
        setRowHeight(getRowHeight() + 2);
    }

    /**
     * Sets the control of each column, by index; an OperandField column edits its cells with the
     * field's cell editor.
     */
    public void setColumnControls(DependentControl[] controls) {
        this.columnControls = controls.clone();
        for (int col = 0; col < controls.length && col < getColumnCount(); col++) {
            if (controls[col] instanceof OperandField) {
                getColumnModel().getColumn(col).setCellEditor(((OperandField) controls[col]).createCellEditor());
            }
        }
    }

    /**
     * The operands in the column's filled cells, in row order.
     */
    public List<OperandControl> getColumnOperands(int col) {
        List<OperandControl> operands = new ArrayList<>();
        for (int row = 0; row < getRowCount(); row++) {
            Object value = getValueAt(row, col);
            if (value instanceof AdcDataOperand && !((AdcDataOperand) value).getTagNameData().isEmpty()) {
                operands.add(new CellOperand(row, col));
            }
        }
        return operands;
    }

    @Override
    public Object getValue() {
        int rows = getRowCount();
        while (rows > 0 && isEmptyRow(rows - 1)) {
            rows--;
        }
        List<Vector<AdcDataOperand>> columns = new ArrayList<>();
        for (int col = 0; col < getColumnCount(); col++) {
            Vector<AdcDataOperand> column = new Vector<>();
            for (int row = 0; row < rows; row++) {
                Object value = getValueAt(row, col);
                column.add(value instanceof AdcDataOperand ? (AdcDataOperand) value : null);
            }
            columns.add(column);
        }
        return columns;
    }

    /**
     * Fills the cells from a list of columns; cells past the end of a column are emptied, and
     * entries past the last row are not shown.
     */
    @Override
    public void setValue(Object value) {
        List<?> columns = value instanceof List ? (List<?>) value : List.of();
        for (int col = 0; col < getColumnCount(); col++) {
            List<?> column = col < columns.size() && columns.get(col) instanceof List ? (List<?>) columns.get(col) : List.of();
            for (int row = 0; row < getRowCount(); row++) {
                setValueAt(row < column.size() ? column.get(row) : null, row, col);
            }
        }
    }

    private boolean isEmptyRow(int row) {
        for (int col = 0; col < getColumnCount(); col++) {
            Object value = getValueAt(row, col);
            if (value instanceof AdcDataOperand && !((AdcDataOperand) value).getTagNameData().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The operand of one cell, labelled by its column and row, with the data type of its column.
     */
    private class CellOperand implements OperandControl {

        private final int row;
        private final int col;

        CellOperand(int row, int col) {
            this.row = row;
            this.col = col;
        }

        @Override
        public String getLabel() {
            return getColumnName(col) + " row " + (row + 1);
        }

        @Override
        public DataTypeSpec getDataTypeSpec() {
            return col < columnControls.length && columnControls[col] instanceof OperandControl
                    ? ((OperandControl) columnControls[col]).getDataTypeSpec() : null;
        }

        @Override
        public TagDictionary getDictionary() {
            return col < columnControls.length && columnControls[col] instanceof OperandControl
                    ? ((OperandControl) columnControls[col]).getDictionary() : null;
        }

        @Override
        public AdcDataOperand getOperand() {
            Object value = getValueAt(row, col);
            return value instanceof AdcDataOperand ? (AdcDataOperand) value : null;
        }

        @Override
        public Object getValue() {
            return getOperand();
        }

        @Override
        public void setValue(Object value) {
            setValueAt(value, row, col);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof CellOperand && ((CellOperand) obj).table() == OperandTable.this
                    && ((CellOperand) obj).row == row && ((CellOperand) obj).col == col;
        }

        @Override
        public int hashCode() {
            return Objects.hash(OperandTable.this, row, col);
        }

        private OperandTable table() {
            return OperandTable.this;
        }
    }
}
