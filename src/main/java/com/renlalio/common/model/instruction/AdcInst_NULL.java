/*
 * The placeholder that fills a cell covered by a multi-row instruction of a row above: it holds
 * how many rows below the owning instruction its cell lies, so the cell can be traced back to it.
 */
package com.renlalio.common.model.instruction;

import java.util.ArrayList;
import java.util.List;

public class AdcInst_NULL extends AdcInstruction
{
   private static final long serialVersionUID = 1L;

   private int position;

   public AdcInst_NULL()
   {
      this( 1 );
   }

   public AdcInst_NULL( int position )
   {
      super();
      this.position = position;
   }

   /**
    * The number of rows between the owning instruction and this cell, from 1.
    */
   public int getPosition()
   {
      return position;
   }

   @Override
   public String getInstructionName()
   {
      return "NULL";
   }

   @Override
   public List<AdcDataOperand> getDataOperands()
   {
      return new ArrayList<>();
   }

   @Override
   public Object copy( Object obj )
   {
      ((AdcInst_NULL)obj).position = position;
      return super.copy( obj );
   }
}
