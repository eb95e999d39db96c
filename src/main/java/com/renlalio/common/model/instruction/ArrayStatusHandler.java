/*
 * Expands array tags for the status display of an instruction: an array operand is shown as the
 * operands of its elements.
 */
package com.renlalio.common.model.instruction;

import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcArrayTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArrayStatusHandler
{
   /**
    * Keeps, per array number, the element operands built for an array tag, so repeated status
    * requests for the same tag return the same operand objects; a different tag under that
    * number replaces the entry.
    */
   public static class ArrayStatusBuffer
   {
      private final Map<Integer, AdcAbstractTag> arrays = new HashMap<>();
      private final Map<Integer, AdcDataOperand[]> operands = new HashMap<>();

      /**
       * The element operands of the array tag held by arrayOp, row by row with 1-based indexes;
       * a one-dimensional array gives one operand per element.
       */
      public AdcDataOperand[] getArrayStatusOperands( int arrayNum, AdcDataOperand arrayOp )
      {
         AdcAbstractTag tag = arrayOp.getTag();
         AdcDataOperand[] ops = operands.get( arrayNum );
         if( ops == null || arrays.get( arrayNum ) != tag )
         {
            int[] dims = tag.getDimensions();
            int cols = dims.length > 0 ? dims[0] : 1;
            int rows = dims.length > 1 ? dims[1] : 1;
            List<AdcDataOperand> list = new ArrayList<>();
            for( int row = 1; row <= rows; ++row )
               for( int col = 1; col <= cols; ++col )
                  list.add( new AdcDataOperand( dims.length > 1
                        ? new AdcArrayTag( tag, col, row )
                        : new AdcArrayTag( tag, col ) ) );
            ops = list.toArray( AdcDataOperand[]::new );
            arrays.put( arrayNum, tag );
            operands.put( arrayNum, ops );
         }
         return ops;
      }
   }
}
