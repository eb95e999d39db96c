/*
 * Reads the current values of a set of tags from the target in a single cycle. It sends a
 * GET_SYSTEM_ID_DATA command with the active tag count and the id list that TagMonitor prepared.
 * handleSuccess decodes the reply bytes into each monitored tag's current value. onReply passes
 * the status and data to the host when it is a MonitorDataListener. handleReply then resumes the
 * waiting caller and releases the prepared lists, so each instance serves one read.
 */
package unnamed;

import com.renlalio.common.model.monitor.MonitorDataListener;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagList;

import java.util.Vector;

public class TagReadMonitor
   extends TagMonitor
{
    public TagReadMonitor()
    {
    }

    public TagReadMonitor(MonitorHost target, AdcTagList tagList)
    {
        // Uses the four-argument parent constructor, which sets mode 0, so only plain tags are
        // monitored.
        super(AppContext.getConnection(), ServiceContext.getInstance().getSession(), target, tagList);
    }

    public void startMonitoring()
    {
        start();
        // Starts the monitor, then calls awaitResume; handleReply calls resume after a reply has
        // been handled.
        awaitResume();
    }

    @Override
    public void idleWait()
    {
        // Idle waiting only marks the monitor paused.
        setPaused(true);
    }

    @Override
    public Command2 nextRequest()
    {
        Command2 nextCommand = new Command2();
        nextCommand.setPayload(getPayload());
        nextCommand.setType(CommandDefs.CommandType.GET_SYSTEM_ID_DATA);
        Vector<Object> params = new Vector<Object>();
        // The parameter order is the active count, then the id array.
        params.add(getActiveCount());
        params.add(getTagIds());
        nextCommand.setParameters(params);
        nextCommand.setReplyHandler(this);
        return nextCommand;
    }

    @Override
    public void handleReply(Object target, Reply reply)
    {
        // The superclass handles the reply first. Only then does release clear the tag lists that
        // the reply decoding used.
        super.handleReply(target, reply);
        resume();
        release();
    }

    @Override
    public void onReply(Reply reply)
    {
        MonitorHost host = getReplyListener();

        if (host != null)
        {
            if (host instanceof MonitorDataListener)
            {
                ((MonitorDataListener)host).setMonitoredTags(getPayload(), getMonitoredTags());
                ((MonitorDataListener)host).setReply(reply.getStatus(), reply.getData());
            }
        }
    }

    @Override
    public boolean handleSuccess(Reply reply)
    {
        byte[] bytes = null;
        int count = 0;

        if (reply.getStatus() == 0) // success
        {
            Vector<Object> parts = (Vector<Object>)reply.getData();
            if (parts instanceof Vector<?>)
            {
                count = (Integer)parts.get(0);
                if (count > 0)
                    bytes = (byte[])parts.get(1);
            }
        }

        // Returns false for a non-zero status, a count of 0 or missing bytes, and leaves tag
        // values unchanged.
        if ((count == 0) || (bytes == null))
            return false;

        AdcTagList tags = getMonitoredTags();

        int pos = 0;
        int len = 0;
        AdcTag tag = null;
        // Decodes no more entries than either the reply count or the monitored list holds. Entries
        // map to tags by position.
        int tagCount = Math.min(tags.sizeOfTags(), count);
        for (int i = 0; i < tagCount; i++)
        {
            tag = (AdcTag) tags.getTag(i);
            // Each entry starts with a 2-byte length. A length of 0 means a 4-byte int follows
            // (pos moves 6). A length of 5 means 5 raw bytes follow (pos moves 7).
            len = ByteUtil.readShort(bytes, pos);
            pos += 2;

            if (len == 0) // handle Numeric Tags
            {
                tag.setCurnValue(ByteUtil.readInt(bytes, pos), new int[0]);
                pos += 4; // offset for next tag
            }
            else
            {
                byte[] data = ByteUtil.copyRange(bytes, pos, len);
                // String values are cut at the first zero byte before they are stored.
                if (tag.isStringTag())
                    data = trimAtNull(data);
                tag.setCurnValue(data, new int[0]); // handle String Tags
                pos += len; // offset for next tag
            }
        }

        return true;
    }
}
