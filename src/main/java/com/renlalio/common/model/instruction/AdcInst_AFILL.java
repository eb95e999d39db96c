/*
 * The AFILL instruction, which fills a range of an array with one value.
 * The structured-text compiler builds it and binds its operands from its own nodes, so the
 * instruction holds no data operands of its own.
 */
package com.renlalio.common.model.instruction;

import java.util.ArrayList;
import java.util.List;

public class AdcInst_AFILL extends AdcInstruction
{
   private static final long serialVersionUID = 1L;

   @Override
   public String getInstructionName()
   {
      return "AFILL";
   }

   @Override
   public List<AdcDataOperand> getDataOperands()
   {
      return new ArrayList<>();
   }
}
