/*
 * Project-wide operations on a project's sources. validate compiles the project for a transfer
 * mode and returns the compile result; the compiler comes with the structured-text and compiler
 * group, and until then validation is refused.
 */
package unnamed;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.transfer.TransferMode;

public class CsvFormats
{
    public CompileResult validate(AdcProject project, TransferMode transferMode)
    {
        throw new UnsupportedOperationException("Validating a project needs the compiler, which is not in the build yet");
    }
}
