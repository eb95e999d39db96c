/*
 * The CPC instruction, which copies characters between a string and an integer array.
 * The structured-text compiler builds it and binds its operands from its own nodes, so the
 * instruction holds no data operands of its own.
 */
package com.renlalio.common.model.instruction;

import java.util.ArrayList;
import java.util.List;

public class AdcInst_CPC extends AdcInstruction
{
   private static final long serialVersionUID = 1L;

   @Override
   public String getInstructionName()
   {
      return "CPC";
   }

   @Override
   public List<AdcDataOperand> getDataOperands()
   {
      return new ArrayList<>();
   }
}
