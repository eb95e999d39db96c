/*
 * Receives the reply to a request, together with the request's target.
 */
package unnamed;

public interface ConnectionOptions extends MonitorHost
{
    void handleReply(Object target, Reply reply);
}
