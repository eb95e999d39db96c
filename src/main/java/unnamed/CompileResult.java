/*
 * The outcome of compiling a project: status 0 when it compiled without errors, 1 otherwise.
 */
package unnamed;

public class CompileResult
{
    private int status = 0;

    public int getStatus()
    {
        return status;
    }
}
