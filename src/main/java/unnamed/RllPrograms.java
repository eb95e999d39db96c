/*
 * Ladder programs handed on by name. A NamedProgram pairs a program with the name it is written
 * under, and with the range of rungs it stands for: null bounds mean the first and the last rung.
 */
package unnamed;

import com.renlalio.common.model.rll.DefaultProgramFactory;

public class RllPrograms
{
   public static class NamedProgram
   {
      private final String programName;
      private final DefaultProgramFactory program;
      private final Integer firstRung;
      private final Integer lastRung;

      public NamedProgram( String programName, DefaultProgramFactory program, Integer firstRung, Integer lastRung )
      {
         this.programName = programName;
         this.program = program;
         this.firstRung = firstRung;
         this.lastRung = lastRung;
      }

      public String getProgramName()
      {
         return programName;
      }

      public DefaultProgramFactory getProgram()
      {
         return program;
      }
   }
}
