/*
 * The PID loop function block. Its structure, operands and code come with the PID instruction
 * itself; tasks list these blocks through getPidInstructions.
 */
package com.renlalio.common.model.instruction;

public abstract class AdcInst_PID extends AdcFunctionBlock
{
   private static final long serialVersionUID = 1L;

   /**
    * True when the loop runs as the slave of a cascade, taking its set point from a master loop.
    */
   public abstract boolean getSlaveMode();
}
