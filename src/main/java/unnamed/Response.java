/*
 * The PLC's answer to a link request, with its status (0 when carried out).
 */
package unnamed;

public class Response
{
    private final int status;

    public Response(int status)
    {
        this.status = status;
    }

    public int getStatus()
    {
        return status;
    }
}
