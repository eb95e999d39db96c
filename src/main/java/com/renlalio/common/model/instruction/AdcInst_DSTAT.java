/*
 * The DSTAT instruction, which computes one statistic over a table of numeric inputs into an
 * output: the sum, minimum, maximum, average, median or standard deviation (stat type 0 to 5).
 * Optionally it leaves out inputs below one threshold or above another. Its data operands are the
 * filled inputs, the output and the thresholds in use.
 */
package com.renlalio.common.model.instruction;

import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AdcInst_DSTAT extends AdcInstruction
{
   private static final long serialVersionUID = 1L;

   private Vector<AdcDataOperand> inputItems = new Vector<>();
   private AdcDataOperand output;
   private int statType;
   private boolean useLessThanOpt;
   private AdcDataOperand ignoreLessThanValue;
   private boolean useGreaterThanOpt;
   private AdcDataOperand ignoreGreaterThanValue;
   private String comment;

   @Override
   public String getInstructionName()
   {
      return "DSTAT";
   }

   /**
    * The inputs that hold a tag, then the output and each threshold whose option is on.
    */
   @Override
   public List<AdcDataOperand> getDataOperands()
   {
      return Stream.concat( inputItems.stream(),
            Stream.of( output, useLessThanOpt ? ignoreLessThanValue : null, useGreaterThanOpt ? ignoreGreaterThanValue : null ) )
            .filter( op -> op != null && op.containsTag() )
            .collect( Collectors.toList() );
   }

   /**
    * The input table as its editor shows it: one column of input cells, one per row.
    */
   public List<Vector<AdcDataOperand>> getInputTable()
   {
      return List.of( inputItems );
   }

   public void setInputTable( List<? extends List<AdcDataOperand>> columns )
   {
      inputItems = new Vector<>( columns.get( 0 ) );
   }

   public AdcDataOperand getOutput()
   {
      return output;
   }

   public void setOutput( AdcDataOperand output )
   {
      this.output = output;
   }

   public int getStatType()
   {
      return statType;
   }

   public void setStatType( int statType )
   {
      this.statType = statType;
   }

   public boolean getUseLessThanOpt()
   {
      return useLessThanOpt;
   }

   public void setUseLessThanOpt( boolean useLessThanOpt )
   {
      this.useLessThanOpt = useLessThanOpt;
   }

   public AdcDataOperand getIgnoreLessThanValue()
   {
      return ignoreLessThanValue;
   }

   public void setIgnoreLessThanValue( AdcDataOperand ignoreLessThanValue )
   {
      this.ignoreLessThanValue = ignoreLessThanValue;
   }

   public boolean getUseGreaterThanOpt()
   {
      return useGreaterThanOpt;
   }

   public void setUseGreaterThanOpt( boolean useGreaterThanOpt )
   {
      this.useGreaterThanOpt = useGreaterThanOpt;
   }

   public AdcDataOperand getIgnoreGreaterThanValue()
   {
      return ignoreGreaterThanValue;
   }

   public void setIgnoreGreaterThanValue( AdcDataOperand ignoreGreaterThanValue )
   {
      this.ignoreGreaterThanValue = ignoreGreaterThanValue;
   }

   public String getComment()
   {
      return comment;
   }

   public void setComment( String comment )
   {
      this.comment = comment;
   }

   @Override
   public Object copy( Object obj )
   {
      AdcInst_DSTAT target = (AdcInst_DSTAT)obj;
      target.inputItems = inputItems.stream().map( op -> (op == null) ? null : (AdcDataOperand)op.clone() )
            .collect( Collectors.toCollection( Vector::new ) );
      target.output = (output == null) ? null : (AdcDataOperand)output.clone();
      target.ignoreLessThanValue = (ignoreLessThanValue == null) ? null : (AdcDataOperand)ignoreLessThanValue.clone();
      target.ignoreGreaterThanValue = (ignoreGreaterThanValue == null) ? null : (AdcDataOperand)ignoreGreaterThanValue.clone();
      target.statType = statType;
      target.useLessThanOpt = useLessThanOpt;
      target.useGreaterThanOpt = useGreaterThanOpt;
      target.comment = comment;
      return super.copy( obj );
   }
}
