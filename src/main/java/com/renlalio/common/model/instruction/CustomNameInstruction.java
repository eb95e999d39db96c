/*
 * An instruction that refers to a part of the project (a task, a UDI definition...) by its name,
 * so renaming that part must also rename the reference in the instruction.
 */
package com.renlalio.common.model.instruction;

import com.renlalio.common.model.ProjectIdentity;

public interface CustomNameInstruction
{
   /**
    * True when this instruction names the given part.
    */
   public boolean containsName( ProjectIdentity.IdentifiablePart part );
}
