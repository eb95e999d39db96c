/*
 * The answer to one request: a status (0 when the PLC carried it out, 8 when no answer came, 903
 * when the connection was closed) and the answer's data.
 */
package unnamed;

public class Reply
{
    private int status;
    private Object data;

    public Reply()
    {
    }

    public Reply(int status)
    {
        this.status = status;
    }

    public Reply(int status, Object data)
    {
        this.status = status;
        this.data = data;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public Object getData()
    {
        return data;
    }

    public void setPayload(Object data)
    {
        this.data = data;
    }
}
