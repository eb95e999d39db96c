/*
 * A row of a ladder program as the editor changes it: besides its instructions, whether it runs
 * and the dirty flags an edit sets, one for saving and two for the PLC (transfer and monitoring),
 * cleared separately when the project is saved or transferred. AdcRllRung is the program's row.
 */
package com.renlalio.common.model.rll;

public interface EditableRung extends LadderRung
{
   boolean getDisabled();

   boolean isExecutable();

   boolean isDebugged();

   boolean isSaveDirty();

   void setSaveDirty( boolean dirty );

   boolean isTransferDirty();

   void setTransferDirty( boolean dirty );

   boolean isMonitorDirty();

   void setMonitorDirty( boolean dirty );
}
