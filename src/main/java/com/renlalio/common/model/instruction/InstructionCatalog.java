/*
 * The catalog of ladder instructions: each entry has the name shown for it and its short name. An
 * instruction class AdcInst_X belongs to the entry X.
 */
package com.renlalio.common.model.instruction;

public class InstructionCatalog
{
   public static enum Instruction
   {
      FILIFO( "FIFO/LIFO", "FILIFO" );

      private final String name;
      private final String shortCut;

      private Instruction( String name, String shortCut )
      {
         this.name = name;
         this.shortCut = shortCut;
      }

      public String getName()
      {
         return name;
      }

      public String getShortCut()
      {
         return shortCut;
      }

      /**
       * The entry of an instruction class, or null when the catalog has none for it.
       */
      public static Instruction getInstruction( Class<?> instructionClass )
      {
         for( Instruction i : values() )
            if( instructionClass.getSimpleName().equals( "AdcInst_" + i.name() ) )
               return i;
         return null;
      }
   }
}
