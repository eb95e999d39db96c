/*
 * Base of the coil instructions, the outputs at the right end of a rung: one data operand, the bit
 * the coil drives. A coil ends its rung, so nothing may be placed after it.
 */
package com.renlalio.common.model.instruction;

import java.util.ArrayList;
import java.util.List;

public abstract class AdcCoil extends AdcInstruction
{
   private static final long serialVersionUID = 1L;

   private AdcDataOperand operand;

   public AdcCoil()
   {
      super();
   }

   public AdcCoil( AdcDataOperand operand )
   {
      super();
      this.operand = operand;
   }

   /**
    * The coil's operand, or an empty list when none is set.
    */
   @Override
   public List<AdcDataOperand> getDataOperands()
   {
      List<AdcDataOperand> operands = new ArrayList<>();
      if( operand != null )
         operands.add( operand );
      return operands;
   }

   @Override
   public boolean isTerminal()
   {
      return true;
   }

   @Override
   public Object copy( Object obj )
   {
      ((AdcCoil)obj).operand = (operand == null) ? null : (AdcDataOperand)operand.clone();
      return super.copy( obj );
   }
}
