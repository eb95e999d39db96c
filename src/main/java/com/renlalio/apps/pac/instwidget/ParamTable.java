/*
 * A small table of operands inside an instruction widget, laid out as a grid of labels under a
 * row of column names. Operands are set by pairs of columns: the operand's name in one column and
 * its live value in the other. A value column makes its cells with the cell factory given for it,
 * or plain MonitorValueLabels, and keeps them for reuse when the table is filled again, unless
 * the fill is forced.
 */
package com.renlalio.apps.pac.instwidget;

import com.renlalio.common.model.instruction.AdcDataOperand;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ParamTable extends JPanel {

    private static final long serialVersionUID = 1L;

    private String[] columnNames = new String[0];
    private Map<Integer, ? extends Supplier<? extends MonitorValueLabel>> cellFactories = Map.of();
    /** The operands shown, by column. */
    private final Map<Integer, List<AdcDataOperand>> columnOperands = new HashMap<>();
    /** The value cells made so far, by column, reused from one fill to the next. */
    private final Map<Integer, List<MonitorValueLabel>> valueCells = new HashMap<>();
    /** The value column of each name column. */
    private final Map<Integer, Integer> valueColumns = new HashMap<>();

    public ParamTable() {
        super(new GridBagLayout());
        setOpaque(false);
    }

    public void setColumnNames(String[] names) {
        this.columnNames = names.clone();
        layoutCells();
    }

    /** The factory of the cells of each value column, by column index. */
    public void setCellFactories(Map<Integer, ? extends Supplier<? extends MonitorValueLabel>> factories) {
        this.cellFactories = factories;
    }

    /** Empties the table; the cells made are kept for the next fill. */
    public void clear() {
        columnOperands.clear();
        valueColumns.clear();
        layoutCells();
    }

    /**
     * Shows the operands, one per row, with their names in nameCol and their values in valueCol.
     * A null operand leaves its row empty in these columns. With force, the value cells are made
     * anew. The owner's layout is brought up to date with the new rows.
     */
    public void setOperands(int nameCol, int valueCol, List<?> operands, InstructionWidgetBase owner, boolean force) {
        List<AdcDataOperand> ops = new ArrayList<>();
        for (Object op : operands) {
            ops.add((AdcDataOperand) op);
        }
        columnOperands.put(nameCol, ops);
        valueColumns.put(nameCol, valueCol);
        List<MonitorValueLabel> cells = valueCells.computeIfAbsent(valueCol, k -> new ArrayList<>());
        if (force) {
            cells.clear();
        }
        while (cells.size() < ops.size()) {
            Supplier<? extends MonitorValueLabel> factory = cellFactories.get(valueCol);
            cells.add(factory == null ? new MonitorValueLabel() : factory.get());
        }
        for (int row = 0; row < ops.size(); row++) {
            AdcDataOperand op = ops.get(row);
            cells.get(row).setItem(op == null ? null : op.getTag());
        }
        layoutCells();
        if (owner != null) {
            owner.validateLayout();
        }
    }

    /** Empties the table and lets go of every cell, so nothing of the last content is held. */
    public void resetContent() {
        valueCells.values().forEach(cells -> cells.forEach(cell -> cell.setItem(null)));
        valueCells.clear();
        clear();
    }

    private void layoutCells() {
        removeAll();
        Insets insets = new Insets(0, 2, 0, 6);
        for (int col = 0; col < columnNames.length; col++) {
            JLabel header = new JLabel(columnNames[col]);
            header.setFont(header.getFont().deriveFont(java.awt.Font.BOLD));
            add(header, new GridBagConstraints(col, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        }
        columnOperands.forEach((nameCol, ops) -> {
            int valueCol = valueColumns.get(nameCol);
            List<MonitorValueLabel> cells = valueCells.get(valueCol);
            for (int row = 0; row < ops.size(); row++) {
                AdcDataOperand op = ops.get(row);
                JComponent name = new JLabel(op == null ? "" : op.getTagNameData());
                add(name, new GridBagConstraints(nameCol, row + 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
                add(cells.get(row), new GridBagConstraints(valueCol, row + 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
            }
        });
        revalidate();
    }
}
