/*
 * Marks the instructions that work on a high-speed module: by the module's name, or by the name of
 * one of its input channels.
 */
package com.renlalio.common.model.instruction;

public interface HsModelIfc
{
   /**
    * An instruction that names the high-speed module it commands.
    */
   public interface HsModuleNameInstruction
   {
      public String getModuleName();
   }

   /**
    * An instruction that names the high-speed input channel it reads.
    */
   public interface HsInputNameInstruction
   {
      public String getChannelName();
   }
}
