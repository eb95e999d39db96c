/*
 * Base of the contact instructions: one data operand, the bit the contact tests, and a comment.
 * Subclasses give the instruction name and mark the contact kind with the nested interfaces.
 */
package com.renlalio.common.model.instruction;

import java.util.ArrayList;
import java.util.List;

public abstract class AdcContact extends AdcInstruction
{
   private static final long serialVersionUID = 1L;

   /**
    * Marks a normally open contact, which passes power while its bit is set.
    */
   public interface NormalOpen
   {
   }

   private AdcDataOperand operand;
   private String comment;

   public AdcContact()
   {
      super();
   }

   public AdcContact( AdcDataOperand operand )
   {
      this( operand, null );
   }

   public AdcContact( AdcDataOperand operand, String comment )
   {
      super();
      this.operand = operand;
      this.comment = comment;
   }

   /**
    * The contact's operand, or an empty list when none is set.
    */
   @Override
   public List<AdcDataOperand> getDataOperands()
   {
      List<AdcDataOperand> operands = new ArrayList<>();
      if( operand != null )
         operands.add( operand );
      return operands;
   }

   /**
    * Copies the comment and a copy of the operand, then the inherited state.
    */
   @Override
   public Object copy( Object obj )
   {
      AdcContact target = (AdcContact)obj;
      target.operand = (operand == null) ? null : (AdcDataOperand)operand.clone();
      target.comment = comment;
      return super.copy( obj );
   }

   @Override
   public String toString()
   {
      return "operand=" + ((operand == null) ? null : operand.getTagNameData()) + ", comment=" + comment;
   }
}
