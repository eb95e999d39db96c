/*
 * One row of a program as editors and the debugger see it: it can carry a breakpoint and lists its
 * instructions of given classes, grouped under keys the row chooses (a ladder rung uses the
 * column of each element).
 */
package com.renlalio.common.model.rll;

import java.util.List;
import java.util.Map;

public interface ProgramRow extends ProgramUnit
{
   public boolean isBreakpoint();

   /**
    * The row's instructions that are instances of any of the given classes; keys without a match
    * are left out, so an empty map means none matched.
    */
   public Map<Integer, List<?>> getInstructions( List<Class<?>> instructionClasses );
}
