/*
 * Registers a group of tags with the connected device, then polls that group's values on a
 * background thread and writes the decoded values back into the tags. start() joins every tag's
 * system ids into one array and records a byte width for each tag. sendContent() sends the group
 * content, and only a successful reply starts the thread that runs run(). Poll replies arrive in
 * handleReply(), which unpacks the byte block as plain values in tag order (mode 0) or as elements
 * tagged with their ids (any other mode). release() clears the tag list, and handleReply() ignores
 * any reply that arrives after that.
 */
package unnamed;

import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcArrayTag;
import com.renlalio.common.model.tag.AdcDataType;
import com.renlalio.common.model.tag.AdcString;
import com.renlalio.common.model.tag.AdcTagList;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class DataGroupMonitor extends TimedDataMonitor {

   /**
    * Zero selects the direct command types, the "Direct" thread name and plain decoding; any other
    * value selects the indirect command types and array-style decoding.
    */
   private int mode;
   private int groupId;
   private AdcTagList tagList;
   private ConnectionOptions replyHandler;
   private long[] systemIds;
   /**
    * For each tag in tag order, the byte width of its value in a reply when it is a string, or 0
    * meaning a 4-byte integer; start() fills it.
    */
   private int[] tagSizes;

   public DataGroupMonitor(Connection connection, Object payload, int mode,
           int groupId, AdcTagList tagList, ConnectionOptions replyHandler) {
      super(connection, payload, replyHandler,
              (mode == 0 ? "Direct" : "Indirect") + " Monitor " + groupId + "(" + tagList.sizeOfTags() + ")");
      this.mode = mode;
      this.groupId = groupId;
      this.tagList = tagList;
      this.replyHandler = replyHandler;
   }

   @Override
   public void start() {
      // With no connection or no tags, the monitor is released at once and nothing is sent.
      if (getConnection() != null && tagList != null
              && tagList.sizeOfTags() > 0) {
         systemIds = new long[0];
         tagSizes = new int[tagList.sizeOfTags()];
         int index = 0;
         if (tagList != null) {
            for (AdcAbstractTag tag : tagList.getTags()) {
               // systemIds grows by joining arrays, so tags with 2 and 3 ids give a five-element
               // array in tag order.
               long[] tagSystemIds = tag.getAllLongSystemIds();
               long[] tempArray = systemIds;
               systemIds = new long[tempArray.length
                       + tagSystemIds.length];
               System.arraycopy(tempArray, 0, systemIds, 0,
                       tempArray.length);
               System.arraycopy(tagSystemIds, 0, systemIds,
                       tempArray.length, tagSystemIds.length);
               tagSizes[index] = 0;
               // Only string defaults get a width, taken from their character count; every other
               // type stays 0 and is read as a 4-byte integer.
               AdcDataType dataType = tag.getDefaultValue();
               if (dataType instanceof AdcString) {
                  tagSizes[index] = ((AdcString) dataType).getNumChars();
               }
               index++;
            }
         }
         sendContent();
      } else {
         release();
      }
   }

   private void sendContent() {
      // A closed connection is passed to the reply path with status 903, and the monitor is
      // released instead of sending.
      if (getConnection().isClosed()) {
         handleReply(getPayload(), new Reply(903));
         release();
      } else if (systemIds != null && systemIds.length > 0) {
         Command2 request = new Command2();
         request.setTarget(getPayload());
         request.setType(mode == 0
                 ? Command.CommandType.SET_DATA_GROUP_CONTENT
                 : Command.CommandType.SET_IND_DATA_GROUP_CONTENT);
         Vector<Object> args = new Vector<Object>();
         args.add(Integer.valueOf(groupId));
         args.add(Integer.valueOf(tagList.sizeOfTags()));
         args.add(systemIds);
         request.setArgs(args);
         // The thread starts only from this reply handler, so polling begins after the device
         // accepts the group; a non-zero status leaves the monitor idle without releasing it.
         request.setReplyHandler(new ConnectionOptions() {

            @Override
            public void handleReply(Object projectLink, Reply reply) {
               if (reply.getStatus() == 0) {
                  // Calls the inherited DataMonitor.start(), which starts the thread running
                  // run(), rather than calling this class's start() again.
                  DataGroupMonitor.super.start();
               }
            }
         });
         getConnection().send(request);
      }
   }

   @Override
   public void run() {
      Command2 request = new Command2();
      request.setType(mode == 0
              ? Command.CommandType.GET_DATA_GROUP_INFO
              : Command.CommandType.GET_IND_DATA_GROUP_INFO);
      // The same request object is reused for every poll, so isPending() can recognise an
      // outstanding one.
      request.setArgs(groupId);
      request.setTarget(getPayload());
      request.setReplyHandler(replyHandler);
      while (!isStopRequested()) {
         // No new poll is sent while the previous one is still outstanding, so this monitor has at
         // most one pending request.
         if (!getConnection().isPending(request)) {
            getConnection().send(request);
         }
         try {
            // stop() interrupts this sleep; the exception is swallowed, and the loop condition
            // then sees the stop request.
            Thread.sleep(getSleepMillis());
         } catch (InterruptedException ie) {
         } catch (Exception e) {
            ErrorLogger.log(e);
         }
         if (!ConnectionState.isConnected()) {
            break;
         }
      }
      release();
   }

   @Override
   public synchronized void release() {
      super.release();
      tagList = null;
      systemIds = null;
   }

   @Override
   public synchronized void handleReply(Object payload, Reply reply) {
      if (tagList == null) {
         return;
      }
      // Decodes when the status is 0, or for any status once the firmware version of the payload
      // reaches MONITOR_REPLY_VERSION; the payload must be an AdcProjectLink.
      if (reply.getStatus() == 0 || ((AdcProjectLink) payload).getFirmwareVersion() >= VersionInfo.MONITOR_REPLY_VERSION
              .getIntValue()) {
         @SuppressWarnings("unchecked")
         Vector<Object> replyArgs = (Vector<Object>) reply.getData();
         // The reply needs at least four elements: index 2 is the tag count and index 3 is the
         // packed value bytes.
         if (replyArgs != null && replyArgs.size() >= 4) {
            int numTagsPerGroup = ((Integer) replyArgs.get(2)).intValue();
            if (numTagsPerGroup > 0) {
               byte[] data = (byte[]) replyArgs.get(3);
               if (mode == 0) {
                  applyScalarValues(numTagsPerGroup, data);
               } else {
                  applyArrayValues(numTagsPerGroup, data);
               }
            }
         }
      }
   }

   private void applyScalarValues(int numTagsPerGroup, byte[] data) {
      if (numTagsPerGroup == 0 || data == null) {
         return;
      }
      int offset = 0;
      // Uses the smaller of the local and reported tag counts, so a reply with a different count
      // never reads past tagSizes.
      int numTags = Math.min(tagSizes.length, numTagsPerGroup);
      for (int i = 0; i < numTags; i++) {
         AdcAbstractTag tag = tagList.getTag(i);
         // Example: with tagSizes {0, 8}, bytes 0-3 become the first tag's integer and bytes 4-11
         // become the second tag's string.
         int size = tagSizes[i];
         if (size == 0) {
            int value = readInt(data, offset);
            tag.setCurnValue(value, new int[0]);
            offset += 4;
         } else {
            tag.setCurnValue(readString(data, offset, size), new int[0]);
            offset += size;
         }
      }
   }

   private void applyArrayValues(int numTagsPerGroup, byte[] data) {
      if (numTagsPerGroup == 0 || data == null) {
         return;
      }
      int offset = 0;
      int numTags = Math.min(tagSizes.length, numTagsPerGroup);
      for (int i = 0; i < numTags; ++i) {
         // skip zero padding bytes
         while (offset < data.length && data[offset] == 0) {
            ++offset;
         }
         // Each element is an 8-byte big-endian system id followed by its value.
         long systemId = readLong(data, offset);
         offset += 8;
         // The row and column decoded from the id become the element index passed to setCurnValue.
         int col = IdCodec.getColumn(systemId);
         int row = IdCodec.getRow(systemId);
         AdcArrayTag tag = (AdcArrayTag) tagList.getTag(i);
         int[] dims = tag.getBaseTag().getDimensions();
         int size = tagSizes[i];
         // The string width is used only when row and column pass these checks against the tag's
         // dimensions; otherwise 4 bytes are read as an integer.
         if (size == 0 || row < 0 || row > dims[0] || col < 0
                 || (dims.length > 1 && col > dims[1])) {
            tag.setCurnValue(readInt(data, offset), new int[] { row, col });
            offset += 4;
         } else {
            tag.setCurnValue(readString(data, offset, size), new int[] { row, col });
            offset += size;
         }
      }
   }

   private long readLong(byte[] array, int offset) {
      long result = 0;
      // Reads big-endian; when fewer than 8 bytes remain it returns 0, and callers still advance
      // their offset by 8.
      if (offset + 8 <= array.length) {
         for (int i = 0; i < 8; i++, offset++) {
            result = (result << 8) | (array[offset] & 0xFF);
         }
      }
      return result;
   }

   private int readInt(byte[] array, int offset) {
      int result = 0;
      // Same big-endian rule over 4 bytes; a cut-off block yields 0 for that value.
      if (offset + 4 <= array.length) {
         for (int i = 0; i < 4; i++, offset++) {
            result = (result << 8) | (array[offset] & 0xFF);
         }
      }
      return result;
   }

   private byte[] readString(byte[] array, int offset, int length) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Copies at most length bytes and stops at the first zero byte or the end of the array; it
      // returns the raw bytes without decoding them.
      int end = Math.min(offset + length, array.length);
      for (int i = offset; i < end; i++) {
         byte cur = array[i];
         if (cur != 0) {
            baos.write(cur);
         } else {
            break;
         }
      }
      return baos.toByteArray();
   }
}
