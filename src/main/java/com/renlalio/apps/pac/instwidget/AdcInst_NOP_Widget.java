/*
 * The widget of an output (coil) that has no widget of its own: it shows just the instruction's
 * name, its operand being drawn by the ladder cell itself.
 */
package com.renlalio.apps.pac.instwidget;

public class AdcInst_NOP_Widget extends InstructionWidgetBase {

    private static final long serialVersionUID = 1L;

    public AdcInst_NOP_Widget() {
        super("");
    }

    @Override
    String getTitle() {
        return instruction == null ? background : instruction.getDisplayName();
    }
}
