/*
 * The MMSEQ instruction, which runs a sequence of moves on several axes of the motion module that
 * it names.
 */
package com.renlalio.common.model.instruction;

import java.util.ArrayList;
import java.util.List;

public class AdcInst_MMSEQ extends AdcInstruction implements HsModelIfc.HsModuleNameInstruction
{
   private static final long serialVersionUID = 1L;

   private String moduleName;

   @Override
   public String getInstructionName()
   {
      return "MMSEQ";
   }

   @Override
   public List<AdcDataOperand> getDataOperands()
   {
      return new ArrayList<>();
   }

   @Override
   public String getModuleName()
   {
      return moduleName;
   }

   @Override
   public Object copy( Object obj )
   {
      ((AdcInst_MMSEQ)obj).moduleName = moduleName;
      return super.copy( obj );
   }
}
