/*
 * The AFL instruction. SCAN_STRING is the position of the scan-string operand, the string that
 * records the instruction's state across scans; the compiler places it at operand 1.
 */
package com.renlalio.common.model.instruction;

import java.util.ArrayList;
import java.util.List;

public class AdcInst_AFL extends AdcInstruction
{
   private static final long serialVersionUID = 1L;

   public static final Integer SCAN_STRING = 1;

   @Override
   public String getInstructionName()
   {
      return "AFL";
   }

   @Override
   public List<AdcDataOperand> getDataOperands()
   {
      return new ArrayList<>();
   }
}
