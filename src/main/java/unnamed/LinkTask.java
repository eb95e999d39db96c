/*
 * A request that is carried out over a Link by a series of link exchanges rather than by one
 * frame. The connection hands the request and its link in with init and runs the task on its own
 * thread; the task ends by passing its one reply to sendReply.
 */
package unnamed;

public abstract class LinkTask implements Runnable
{
    protected Command2 request;
    protected Link link;

    public LinkTask init(Command2 request, Link link)
    {
        this.request = request;
        this.link = link;
        return this;
    }

    protected void sendReply(Reply reply)
    {
        ConnectionOptions options = request.getOptions();
        if (options != null)
            options.handleReply(request.getPayload(), reply);
    }
}
