/*
 * Compiles a project's tasks, or a single UDI definition, for a transfer.
 */
package unnamed;

import com.renlalio.common.model.plc.AdcCpuModule;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.system.TransferSettings;
import com.renlalio.common.model.system.transfer.TransferMode;
import com.renlalio.common.model.udi.UDIDefinition;

public class ProjectCompiler {

   public CompileResult compile(AdcProject project, TransferSettings.TransferMode mode, boolean asRuntime, AdcCpuModule.Revision targetCpuRevision) {
      // The settings' transfer mode is matched to the compiler's TransferMode by constant name, so
      // valueOf throws IllegalArgumentException when no constant of that name exists; all of the
      // project's tasks compile in one context.
      return new ParseResult(project, TransferMode.valueOf(mode.name()), targetCpuRevision).compileTasks(project.getTasks());
   }

   public CompileResult compileUdi(UDIDefinition udi) {
      // The definition compiles in the context of the project currently open in the system, with
      // no transfer mode or CPU revision given.
      return new ParseResult(AdcSystem.getCurrentProject()).compileProgram(udi);
   }
}
