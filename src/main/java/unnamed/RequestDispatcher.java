/*
 * Sends requests over the application's connection. Without a connection the request is answered
 * at once with status 903, so its handler always hears of it.
 */
package unnamed;

public class RequestDispatcher
{
    private static final RequestDispatcher instance = new RequestDispatcher();

    public static RequestDispatcher getInstance()
    {
        return instance;
    }

    public boolean send(Command2 request)
    {
        Connection conn = AppContext.getConnection();
        if (conn != null)
            return conn.send(request);
        if (request.getOptions() != null)
            request.getOptions().handleReply(request.getPayload(), new Reply(903));
        return false;
    }
}
