/*
 * Writes each tag's current edit value to the device from its own thread, sending one update
 * command per writable tag. run() walks the tag list in order and loads systemIds and editValue
 * for a tag before buildWriteRequest() reads them. Each request is sent without waiting for its
 * reply. The writer releases itself once every tag has been sent or the connection drops.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcTagList;

import java.util.Vector;

public class TagWriter extends DataMonitor {

   private AdcTagList tagList;
   private long[] systemIds = null;
   private Object editValue = null;
   private final ReplyCallback callback;

   public TagWriter() {
      callback = null;
   }

   public TagWriter(Connection connection, Object payload, MonitorHost listener) {
      this(connection, payload, null, listener);
   }

   public TagWriter(Connection connection, Object payload, AdcTagList tagList) {
      this(connection, payload, tagList, (MonitorHost) null);
   }

   public TagWriter(Connection connection, Object payload, AdcTagList tagList,
           MonitorHost listener) {
      super(connection, payload, listener, "Tag Write");
      if (tagList != null) {
         // Writes are taken from the clone, so this thread does not walk the list passed in.
         this.tagList = (AdcTagList) tagList.clone();
      }
      this.callback = null;
   }

   public AdcTagList getTagList() {
      return tagList;
   }

   @Override
   public void run() {
      if (getConnection() == null || tagList == null) {
         release();
         return;
      }
      Command2 request = null;
      AdcAbstractTag tag = null;
      Object object = null;
      int tagCount = tagList.sizeOfTags();
      for (int i = 0; i < tagCount; i++) {
         tag = tagList.getTag(i);
         int dataType = tag.getDataType();
         // Tags with these two data types are never written.
         if (dataType != 141
                 && dataType != 151) {
            systemIds = tag.getAllLongSystemIds();
            editValue = tag.getEditValue().getValue();
            request = buildWriteRequest();
            getConnection().send(request);
            // When the connection is lost the loop stops, and the remaining tags are not written.
            if (!ConnectionState.isConnected()) {
               break;
            }
         }
      }
      release();
   }

   @Override
   public void release() {
      super.release();
      tagList = null;
      systemIds = null;
   }

   private Command2 buildWriteRequest() {
      Command2 request = new Command2();
      Vector<Object> args = new Vector<Object>();
      // A single id is sent as a Long with UPDATE_DATA_INFO; several ids are sent as the whole
      // array with UPDATE_IND_DATA_INFO.
      if (systemIds.length == 1) {
         request.setType(Command.CommandType.UPDATE_DATA_INFO);
         args.add(Long.valueOf(systemIds[0]));
      } else {
         request.setType(Command.CommandType.UPDATE_IND_DATA_INFO);
         args.add(systemIds);
      }
      args.add(editValue);
      request.setArgs(args);
      request.setTarget(getPayload());
      // Replies come back through DataMonitor.handleReply(), which calls handleSuccess() on status
      // 0 and then onReply().
      request.setReplyHandler(this);
      return request;
   }

   @Override
   public void onReply(Reply reply) {
      if (callback != null) {
         callback.onReply(reply);
      }
   }
}
