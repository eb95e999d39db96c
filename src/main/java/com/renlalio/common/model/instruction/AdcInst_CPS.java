/*
 * The CPS instruction, which works through a communication port that it names.
 */
package com.renlalio.common.model.instruction;

import java.util.ArrayList;
import java.util.List;

public class AdcInst_CPS extends AdcInstruction
{
   private static final long serialVersionUID = 1L;

   private String portName;

   @Override
   public String getInstructionName()
   {
      return "CPS";
   }

   @Override
   public List<AdcDataOperand> getDataOperands()
   {
      // Empty, so the port name never shows among the operands; labeled attributes and textual
      // properties give only the instruction name.
      return new ArrayList<>();
   }

   public String getPortName()
   {
      return portName;
   }

   /**
    * Sets the port name on obj, which must be an AdcInst_CPS, then lets the base copy the shared
    * state.
    */
   @Override
   public Object copy( Object obj )
   {
      ((AdcInst_CPS)obj).portName = portName;
      return super.copy( obj );
   }
}
