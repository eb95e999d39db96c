/*
 * The AIN instruction, which reads characters arriving at a serial port. It names its port and may
 * keep the port's receive buffer instead of clearing it, an option that newer firmware offers.
 */
package com.renlalio.common.model.instruction;

import java.util.ArrayList;
import java.util.List;

public class AdcInst_AIN extends AdcInstruction
{
   private static final long serialVersionUID = 1L;

   private String portName;
   private boolean noBufferClearing;

   @Override
   public String getInstructionName()
   {
      return "AIN";
   }

   @Override
   public List<AdcDataOperand> getDataOperands()
   {
      return new ArrayList<>();
   }

   public String getPortName()
   {
      return portName;
   }

   public boolean getNoBufferClearing()
   {
      return noBufferClearing;
   }

   @Override
   public Object copy( Object obj )
   {
      AdcInst_AIN target = (AdcInst_AIN)obj;
      target.portName = portName;
      target.noBufferClearing = noBufferClearing;
      return super.copy( obj );
   }
}
