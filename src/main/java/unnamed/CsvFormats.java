/*
 * Project-wide operations on a project's sources. validate compiles the project's tasks for a
 * transfer mode, on the project's own CPU, and returns the compile result.
 */
package unnamed;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.transfer.TransferMode;

public class CsvFormats
{
    /**
     * The two CSV layouts of a project's tags: the basic one and the extended one, which adds
     * the columns the basic one leaves out.
     */
    public enum CsvFormat
    {
        csvFileBasic,
        csvFileExtended
    }

    public CompileResult validate(AdcProject project, TransferMode transferMode)
    {
        return new ParseResult(project, transferMode, null).compileTasks(project.getTasks());
    }
}
