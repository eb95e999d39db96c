/*
 * Models the DELTA_CONTACT instruction, written DL, as a normally open contact that is also marked
 * as a delta input; construction and operand handling come from AdcContact, and this class adds
 * only its name, help topic, clone and debug text.
 */
package com.renlalio.common.model.instruction;

/**
 * Stores the NO information for a DELTA_CONTACT(DL) instruction
 */
public class AdcInst_DL extends AdcContact implements AdcContact.NormalOpen, AdcInstruction.DeltaInput
{
   /**
    * Constructor
    */
   public AdcInst_DL()
   {
      super();
   }

   /**
    * Constructor
    *
    * @param operand The parameter for this instruction
    */
   public AdcInst_DL( AdcDataOperand operand )
   {
      super( operand );
   }

   /**
    * Constructor
    *
    * @param operand The parameter for this instruction
    * @param comment The comment for this instruction
    */
   public AdcInst_DL( AdcDataOperand operand, String comment )
   {
      super( operand, comment );
   }

   @Override
   public String getInstructionName()
   {
      return "DL";
   }

   @Override
   public String getCustomHelpTopic()
   {
      return "DELTA_CONTACT";
   }

   @Override
   public Object clone()
   {
      // Builds the clone on a new empty AdcInst_DL passed to the inherited copy, instead of
      // relying on Object.clone.
      return copy( new AdcInst_DL() );
   }

   /*
    * (non-Javadoc)
    *
    * @see Object#toString()
    */
   @Override
   public String toString()
   {
      StringBuffer buffer = new StringBuffer();

      // The leading newline and class tag set this instruction apart when its text is nested in
      // the parent's output.
      buffer.append( "\nAdcInst_DL::" );

      buffer.append( super.toString() );

      return buffer.toString();
   }

   @Override
   public boolean preProcessable()
   {
      // DL instructions always take part in preprocessing.
      return true;
   }
}
