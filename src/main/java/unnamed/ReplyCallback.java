/*
 * Told of the reply to a request.
 */
package unnamed;

public interface ReplyCallback
{
    void onReply(Reply reply);
}
