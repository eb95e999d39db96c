/*
 * A row of a ladder program as the views read it: the instructions it holds, left to right.
 * AdcRllRung is the program's row.
 */
package com.renlalio.common.model.rll;

import com.renlalio.common.model.instruction.AdcInstruction;

import java.util.List;

public interface LadderRung
{
   List<AdcInstruction> getInstructions();
}
