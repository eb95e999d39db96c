/*
 * What the ladder grid draws an instruction through. A widget shows one instruction at a time:
 * a cached widget is shared by every instruction of a class and is handed the one to show before
 * each use, then reset so it keeps nothing of it.
 */
package com.renlalio.apps.pac.instwidget;

import com.renlalio.common.model.instruction.AdcInstruction;

public interface InstructionWidget {

    /** Shows the instruction; its content follows the instruction from here on. */
    void setInstruction(AdcInstruction instruction);

    AdcInstruction getInstruction();

    /** Drops the content shown for the last instruction. */
    void resetContent();
}
