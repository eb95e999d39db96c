/*
 * The widget of an instruction that has no widget of its own: titled with the instruction's name,
 * it lists the instruction's data operands beside their live values.
 */
package com.renlalio.apps.pac.instwidget;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class AdcInst_NO_Widget extends InstructionWidgetBase {

    private static final long serialVersionUID = 1L;

    private final ParamTable operandTable = new ParamTable();

    public AdcInst_NO_Widget() {
        super("");
        operandTable.setColumnNames(new String[] { "Operand", "Value" });
        add(operandTable, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    String getTitle() {
        return instruction == null ? background : instruction.getDisplayName();
    }

    @Override
    protected void refreshTable(boolean force) {
        operandTable.clear();
        if (instruction != null) {
            operandTable.setOperands(0, 1, instruction.getDataOperands(), this, force);
        }
    }

    @Override
    public void resetContent() {
        super.resetContent();
        operandTable.resetContent();
    }
}
