/*
 * The normally open contact, written NO: it passes power while its bit is set. Construction and
 * operand handling come from AdcContact.
 */
package com.renlalio.common.model.instruction;

public class AdcInst_NO extends AdcContact implements AdcContact.NormalOpen
{
   private static final long serialVersionUID = 1L;

   public AdcInst_NO()
   {
      super();
   }

   public AdcInst_NO( AdcDataOperand operand )
   {
      super( operand );
   }

   @Override
   public String getInstructionName()
   {
      return "NO";
   }
}
