/*
 * The pairing of a called unit's parameter with the operand the calling instruction hands it.
 */
package com.renlalio.common.model.tag;

import com.renlalio.common.model.instruction.AdcDataOperand;

public interface ParamAssignment {

    ParamTag getParamTag();

    // null while the parameter is not assigned
    AdcDataOperand getAssignedTag();
}
