/*
 * The entry point for live tag values. subscribe() registers a listener's tags with the PLC as
 * data groups, plain tags in a direct group and array elements in an indirect one, and tells the
 * listener after each poll reply; group ids come from a per-PLC pool, and when the pool is used up
 * the listener gets event 703 (maximum monitor capacity). unsubscribe() stops the listener's
 * groups and frees their ids. readTags() reads the given tags once and tells the listeners of
 * that PLC.
 */
package unnamed;

import com.renlalio.common.model.monitor.MonitorDataListener;
import com.renlalio.common.model.monitor.MonitorListener;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcArrayTag;
import com.renlalio.common.model.tag.AdcTagList;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TagMonitorService {

   /**
    * Data groups one PLC holds at a time.
    */
   public static final int MAX_GROUPS = 32;

   private static final Map<MonitorListener, Subscription> subscriptions = new HashMap<>();
   private static final Map<Object, BitSet> groupIds = new HashMap<>();

   private static class Subscription {
      private final Object plcId;
      private final AdcProjectLink link;
      private final AdcTagList tags;
      private final List<DataGroupMonitor> monitors = new ArrayList<>();
      private final List<Integer> groups = new ArrayList<>();

      private Subscription(AdcProjectLink link, AdcTagList tags) {
         this.plcId = link.getPlcId();
         this.link = link;
         this.tags = tags;
      }
   }

   public void subscribe(AdcProjectLink link, AdcTagList tags, MonitorListener listener) {
      Connection connection = AppContext.getConnection();
      if (link == null || connection == null || tags == null || tags.sizeOfTags() == 0) {
         return;
      }
      Subscription old;
      synchronized (subscriptions) {
         old = subscriptions.get(listener);
      }
      if (old != null) {
         unsubscribe(old.plcId, listener);
      }
      AdcTagList direct = new AdcTagList();
      AdcTagList indirect = new AdcTagList();
      for (AdcAbstractTag tag : tags.getTags()) {
         if (tag instanceof AdcArrayTag) {
            indirect.addTag(tag);
         } else {
            direct.addTag(tag);
         }
      }
      Subscription subscription = new Subscription(link, tags);
      synchronized (subscriptions) {
         subscriptions.put(listener, subscription);
      }
      for (int mode = 0; mode < 2; mode++) {
         AdcTagList groupTags = (mode == 0) ? direct : indirect;
         if (groupTags.sizeOfTags() == 0) {
            continue;
         }
         int groupId = allocateGroup(link.getPlcId());
         if (groupId < 0) {
            listener.monitorEvent(703, groupTags);
            continue;
         }
         // The poll replies go to the handler given at construction, which passes them on to the
         // monitor that decodes them and then tells the listener.
         DataGroupMonitor[] monitor = new DataGroupMonitor[1];
         monitor[0] = new DataGroupMonitor(connection, link, mode, groupId, groupTags, (target, reply) -> {
            monitor[0].handleReply(target, reply);
            listener.tagsUpdated(target, groupTags);
         });
         synchronized (subscriptions) {
            subscription.monitors.add(monitor[0]);
            subscription.groups.add(groupId);
         }
         monitor[0].start();
      }
   }

   public void unsubscribe(Object plcId, MonitorListener listener) {
      Subscription subscription;
      synchronized (subscriptions) {
         subscription = subscriptions.get(listener);
         if (subscription == null || !Objects.equals(subscription.plcId, plcId)) {
            return;
         }
         subscriptions.remove(listener);
         BitSet used = groupIds.get(plcId);
         subscription.groups.forEach(used::clear);
      }
      subscription.monitors.forEach(DataGroupMonitor::stop);
   }

   /**
    * Subscribes every listener again, over the application's connection as it is now (after a
    * reconnect).
    */
   public void resubscribe() {
      Map<MonitorListener, Subscription> all;
      synchronized (subscriptions) {
         all = new HashMap<>(subscriptions);
      }
      all.forEach((listener, s) -> subscribe(s.link, s.tags, listener));
   }

   public void readTags(AdcProjectLink link, List<? extends AdcAbstractTag> tags) {
      if (link == null || tags == null || AppContext.getConnection() == null) {
         return;
      }
      AdcTagList tagList = new AdcTagList();
      tags.forEach(tagList::addTag);
      TagReadMonitor monitor = new TagReadMonitor(new ReadResult(link.getPlcId()), tagList);
      // startMonitoring() waits for the reply, which only comes for a request that was sent.
      if (monitor.canRun()) {
         monitor.startMonitoring();
      }
   }

   private static int allocateGroup(Object plcId) {
      synchronized (subscriptions) {
         BitSet used = groupIds.computeIfAbsent(plcId, k -> new BitSet());
         int groupId = used.nextClearBit(1);
         if (groupId > MAX_GROUPS) {
            return -1;
         }
         used.set(groupId);
         return groupId;
      }
   }

   /**
    * Passes a one-shot read on to the listeners subscribed to the same PLC.
    */
   private static class ReadResult implements MonitorDataListener {
      private final Object plcId;
      private Object payload;
      private AdcTagList tags;

      private ReadResult(Object plcId) {
         this.plcId = plcId;
      }

      @Override
      public void setMonitoredTags(Object payload, AdcTagList tags) {
         this.payload = payload;
         this.tags = tags;
      }

      @Override
      public void setReply(int status, Object data) {
         if (status != 0) {
            return;
         }
         List<MonitorListener> listeners = new ArrayList<>();
         synchronized (subscriptions) {
            subscriptions.forEach((l, s) -> {
               if (Objects.equals(s.plcId, plcId)) {
                  listeners.add(l);
               }
            });
         }
         listeners.forEach(l -> l.tagsUpdated(payload, tags));
      }
   }
}
