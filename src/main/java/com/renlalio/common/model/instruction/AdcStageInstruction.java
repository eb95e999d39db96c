/*
 * Base of the stage instructions, which, like the function blocks, the ladder editor shows as a
 * box of their own spanning the rows the instruction covers.
 */
package com.renlalio.common.model.instruction;

public abstract class AdcStageInstruction extends AdcInstruction
{
   private static final long serialVersionUID = 1L;
}
