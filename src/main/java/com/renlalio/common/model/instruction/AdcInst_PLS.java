/*
 * The PLS instruction, which works on a high-speed input channel that it names.
 */
package com.renlalio.common.model.instruction;

public class AdcInst_PLS extends HsInputInstruction
{
   private static final long serialVersionUID = 1L;

   @Override
   public String getInstructionName()
   {
      return "PLS";
   }
}
