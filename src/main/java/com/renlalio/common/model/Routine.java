/*
 * Something in a task that runs as part of the task's program and hosts tag references through its
 * operands, such as an instruction. Tasks list their routines as the hosts of their tags.
 */
package com.renlalio.common.model;

import com.renlalio.common.model.instruction.AdcDataOperand;

import java.util.List;

public interface Routine {

    public List<AdcDataOperand> getDataOperands();
}
