/*
 * The output coil, written OUT: it drives its bit with the power that reaches it. Construction and
 * operand handling come from AdcCoil.
 */
package com.renlalio.common.model.instruction;

public class AdcInst_OUT extends AdcCoil
{
   private static final long serialVersionUID = 1L;

   public AdcInst_OUT()
   {
      super();
   }

   public AdcInst_OUT( AdcDataOperand operand )
   {
      super( operand );
   }

   @Override
   public String getInstructionName()
   {
      return "OUT";
   }
}
