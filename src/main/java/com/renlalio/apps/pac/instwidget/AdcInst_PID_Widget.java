/*
 * The widget of a PID loop block: its name and summary, and whether the loop runs as the slave
 * of a cascade, which is shown from the mode the factory sets.
 */
package com.renlalio.apps.pac.instwidget;

import com.renlalio.common.model.instruction.AdcInst_PID;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;

public class AdcInst_PID_Widget extends InstructionWidgetBase {

    private static final long serialVersionUID = 1L;

    private final JLabel summaryLabel = new JLabel();
    private final JLabel modeLabel = new JLabel();

    public AdcInst_PID_Widget() {
        super("PID");
        add(summaryLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        add(modeLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    public void setSlaveMode(boolean slave) {
        modeLabel.setText(slave ? "Slave" : "Master");
    }

    @Override
    String getTitle() {
        return instruction instanceof AdcInst_PID ? "PID [" + ((AdcInst_PID) instruction).getName() + "]" : background;
    }

    @Override
    protected void refreshTable(boolean force) {
        summaryLabel.setText(instruction instanceof AdcInst_PID ? ((AdcInst_PID) instruction).getSummary() : "");
    }
}
