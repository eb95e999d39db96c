/*
 * The MSEQ instruction, which runs a sequence of moves on the motion module that it names. Its
 * sequence may use the commands that newer motion firmware added.
 */
package com.renlalio.common.model.instruction;

import java.util.ArrayList;
import java.util.List;

public class AdcInst_MSEQ extends AdcInstruction implements HsModelIfc.HsModuleNameInstruction
{
   private static final long serialVersionUID = 1L;

   private String moduleName;
   private boolean newFeatures;

   @Override
   public String getInstructionName()
   {
      return "MSEQ";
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

   /**
    * True when the sequence uses commands that only newer motion firmware runs.
    */
   public boolean usesNewFeatures()
   {
      return newFeatures;
   }

   @Override
   public Object copy( Object obj )
   {
      AdcInst_MSEQ target = (AdcInst_MSEQ)obj;
      target.moduleName = moduleName;
      target.newFeatures = newFeatures;
      return super.copy( obj );
   }
}
