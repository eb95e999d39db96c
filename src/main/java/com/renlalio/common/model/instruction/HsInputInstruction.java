/*
 * An instruction that works on a high-speed input channel that it names.
 */
package com.renlalio.common.model.instruction;

import java.util.ArrayList;
import java.util.List;

public abstract class HsInputInstruction extends AdcInstruction implements HsModelIfc.HsInputNameInstruction
{
   private static final long serialVersionUID = 1L;

   private String channelName;

   @Override
   public List<AdcDataOperand> getDataOperands()
   {
      // Empty, so the channel name stays out of operand-based views such as toString and the
      // labeled attributes.
      return new ArrayList<>();
   }

   @Override
   public String getChannelName()
   {
      return channelName;
   }

   /**
    * Copies the channel name into obj, which must be an HsInputInstruction, before the base copies
    * the shared state and returns obj.
    */
   @Override
   public Object copy( Object obj )
   {
      ((HsInputInstruction)obj).channelName = channelName;
      return super.copy( obj );
   }
}
