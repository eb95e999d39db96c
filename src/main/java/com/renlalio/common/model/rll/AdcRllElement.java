/*
 * One cell of a ladder rung, holding the instruction placed there.
 */
package com.renlalio.common.model.rll;

import com.renlalio.common.model.instruction.AdcInstruction;

import java.io.Serializable;

public class AdcRllElement implements Cloneable, Serializable
{
   private static final long serialVersionUID = 1L;

   private AdcInstruction instruction;

   public AdcRllElement( AdcInstruction instruction )
   {
      this.instruction = instruction;
   }

   public AdcInstruction getInstruction()
   {
      return instruction;
   }

   /**
    * A copy holding a clone of the instruction.
    */
   @Override
   public AdcRllElement clone()
   {
      return new AdcRllElement( (instruction == null) ? null : (AdcInstruction)instruction.clone() );
   }
}
