/*
 * Keeps live monitor values for registered targets by reading device memory in merged blocks.
 * refreshMonitors() collects each monitoring target's map of sinks to addresses and merges the
 * ranges for each (sink, base address) pair. It then splits the blocks into memory-transfer
 * requests sized to the firmware limits and queues them in pendingRequests. A Swing timer resends
 * the whole queue whenever the last request has been answered or about 5.5 seconds have passed.
 * Each reply writes its bytes into the sinks, and the reply to the final batch refreshes every
 * target.
 */
package unnamed;

import com.renlalio.apps.pac.util.LinkUtil;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.common.model.AssignmentTarget;
import com.renlalio.common.model.monitor.MonitorSink;
import com.renlalio.common.model.plc.ScanModule;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcConstTag;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Timer;

public class MonitorManager implements ActionListener {

    /**
     * Single shared instance; the constructor is private.
     */
    private static MonitorManager instance = new MonitorManager();

    public static MonitorManager getInstance() {
        return instance;
    }
    private Set<MonitorTarget> targets = new HashSet<MonitorTarget>();
    /**
     * The sinks recorded for each target at the last refresh, so clearMonitors() and unregister()
     * can clear their values.
     */
    private Map<MonitorTarget, Set<MonitorSink>> monitorsByTarget
            = new HashMap<MonitorTarget, Set<MonitorSink>>();
    private List<Command2> pendingRequests = new ArrayList<Command2>();
    /**
     * The last request in the queue at its latest dispatch; a reply handler sets this back to null
     * when that request is answered, which lets the next tick resend.
     */
    private Command2 activeRequest = null;
    /**
     * Fires every 250 ms on the Swing event thread and calls actionPerformed().
     */
    private Timer refreshTimer = new Timer(250, this);
    private int tickCount = 0;

    private MonitorManager() {

    }

    public void actionPerformed(ActionEvent e) {
        // Resends when the previous round was answered, or after 21 unanswered ticks: tickCount
        // climbs from 1 to 21, and the 22nd tick, about 5.5 seconds after sending, resends. This
        // needs pendingRequests to be non-empty, which holds because the timer is only restarted
        // after requests have been queued.
        if (activeRequest == null || tickCount > 20) {
            tickCount = 0;
            activeRequest = pendingRequests.get(pendingRequests.size() - 1);
            pendingRequests.forEach(r -> RequestDispatcher.getInstance().send(r));
        } else {
            tickCount++;
        }
    }

    public boolean register(MonitorTarget target) {
        return targets.add(target);
    }

    /**
     * Returns true only when the last refresh recorded sinks for the target; those sinks have
     * their values cleared.
     */
    public synchronized boolean unregister(MonitorTarget target) {
        targets.remove(target);
        var oldMonitors = monitorsByTarget.remove(target);
        if (oldMonitors != null) {
            oldMonitors.forEach(MonitorSink::clearMonitorValues);
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the memory requests for all registered monitor targets.
     * Overlapping and adjacent address ranges are merged into blocks, and the
     * resulting requests are sent periodically by the refresh timer.
     *
     * Constant tags receive their constant value directly; derived and
     * structure tags are skipped.
     */
    public synchronized void refreshMonitors() {
        clearMonitors();
        AdcProject project = PacUtils.getCurrentProject();
        if (project == null || !ConnectionState.isConnected()) {
            return;
        }
        AdcProjectLink link = LinkUtil.getProjectLink();
        // The request limits depend on the link: any scan library other than SCAN, or a firmware
        // version above this threshold, counts as new firmware.
        boolean newFirmware = (link.getScanLib() != ScanModule.ScanLib.SCAN
                || link.getFirmwareVersion() > 16973830);
        // With both limits at 0, every block after the first forces a send, so old firmware gets
        // one block per request, which matches the single-block branch of sendBlocks().
        int maxBlocks = newFirmware ? 184 : 0;
        int maxBytes = newFirmware ? 1476 : 0;
        // Orders ranges by start ascending and, at equal starts, by width descending, so the
        // widest range at a start comes first. Ranges with the same start and width compare equal,
        // so the TreeMap keeps only the last address put for them.
        Comparator<Entry<Integer, Integer>> comparator = new Comparator<Entry<Integer, Integer>>() {

            public int compareEntries(Entry<Integer, Integer> e1, Entry<Integer, Integer> e2) {
                int c = e1.getKey().compareTo(e2.getKey());
                return c != 0 ? c : e2.getValue().compareTo(e1.getValue());
            }

            public int compare(Entry<Integer, Integer> e1, Entry<Integer, Integer> e2) {
                return compareEntries(e1, e2);
            }
        };
        /* (sink, base address) -> (target, sorted ranges -> address) */
        var derivedMonitors = new HashMap<Entry<MonitorSink, AddressSource>, Entry<MonitorTarget, TreeMap<Entry<Integer, Integer>, AddressSource>>>();
        for (MonitorTarget target : targets) {
            if (!target.isMonitored()) {
                continue;
            }
            var targetMap = target.getMonitorMap();
            var targetMonitors = targetMap.keySet();
            // Stores the target map's live key set; later clearing acts on these sinks.
            monitorsByTarget.put(target, targetMonitors);
            for (var monitor : targetMonitors) {
                var assignedAddrs = targetMap.get(monitor);
                // Groups the sink's addresses by the key of their base reference; each group holds
                // (address, range) pairs, where the range (start, width) comes from the base
                // reference's value.
                var mappedAddrs = assignedAddrs.stream()
                        .map(a -> Map.entry(a.getBaseReference(), a))
                        .collect(Collectors.groupingBy(e -> e.getKey().getKey(),
                                Collectors.mapping(
                                        e -> Map.entry(e.getValue(), e.getKey().getValue()),
                                        Collectors.toList())));
                for (var entry : mappedAddrs.entrySet()) {
                    // constant tags take their constant value
                    var base = entry.getKey();
                    if (base instanceof AdcConstTag tag) {
                        tag.setCurnValue(tag.getConstValue());
                        continue;
                    } // derived and structure tags are skipped
                    else if (base instanceof AdcAbstractTag tag && (tag.getMonitorBase().isDerivedTag() || tag.isStructure())) {
                        continue;
                    }
                    // One range map per (sink, base) pair collects every range for that pair and
                    // keeps the target under which the pair was first seen.
                    var derivedKey = Map.entry(monitor, base);
                    var monitorEntry = derivedMonitors.get(derivedKey);
                    if (monitorEntry == null) {
                        derivedMonitors.put(derivedKey,
                                monitorEntry = Map.entry(target,
                                        new TreeMap<>(comparator)));
                    }
                    var monitorRanges = monitorEntry.getValue();
                    entry.getValue().forEach(e -> monitorRanges.put(e.getValue(), e.getKey()));
                }
            }
        }
        // A set of (sink, base) -> (target, (start, width)) blocks; iteration follows hash order,
        // so batches are not in address order.
        var blocks = new HashSet<Entry<Entry<MonitorSink, AddressSource>, Entry<MonitorTarget, Entry<Integer, Integer>>>>();
        // For each base address, all derived addresses requested for it across sinks; passed to
        // setMonitorValues() with each reply.
        var groups = new HashMap<AddressSource, List<AddressSource>>();
        for (var entry : derivedMonitors.keySet()) {
            var monitorEntry = derivedMonitors.get(entry);
            var target = monitorEntry.getKey();
            // The range keys are copied into a sorted set to walk them in order, while the range
            // map keeps the addresses for groups.
            var ranges = new TreeSet<Entry<Integer, Integer>>(comparator);
            ranges.addAll(monitorEntry.getValue().keySet());
            var srcAddrs = entry.getValue();
            var derivedAddrs = groups.get(srcAddrs);
            if (derivedAddrs == null) {
                groups.put(srcAddrs, derivedAddrs = new ArrayList<>());
            }
            derivedAddrs.addAll(monitorEntry.getValue().values());
            // lower is the start of the block being built and index + width is its current end;
            // the first range's start is used with width 0.
            int lower = ranges.first().getKey();
            int width = 0;
            int index = lower;
            for (var r : ranges) {
                int rLower = r.getKey();
                int rWidth = r.getValue();
                int mLimit = index + width;
                int rLimit = rLower + rWidth;
                // Example with ranges (0,4), (2,4), (10,2): (0,4) extends the block to end 4,
                // (2,4) extends it to end 6, and (10,2) starts past 6. So block (0,6) is added,
                // and a new block starting at 10 is added after the loop as (10,2). A range wholly
                // inside the block is skipped, and one starting exactly at the end, such as (4,2)
                // after (0,4), is merged.
                if (rLimit <= mLimit) {
                    continue;
                } else if (rLower > mLimit) {
                    // a gap closes the current block and starts a new one
                    blocks.add(Map.entry(entry, Map.entry(target, Map.entry(lower, (index + width - lower)))));
                    index = lower = rLower;
                    width = rWidth;
                } else {
                    // Extends the block to the range's end: index moves to the old end and width
                    // becomes the overhang.
                    index = mLimit;
                    width = rLimit - mLimit;
                }
            }
            // add the last merged block
            blocks.add(Map.entry(entry, Map.entry(target, Map.entry(lower, (index + width - lower)))));
        }
        var moduleSet = ProjectServices.forProject(project).getModuleSet();
        // The base address is read after selecting module 0 and is added to sink-relative offsets
        // below.
        moduleSet.select(0L);
        long regOffset = moduleSet.getBaseAddress();
        int idx = 0;
        int byteCount = 0;
        List<Entry<Entry<MonitorSink, AddressSource>, Entry<Entry<Integer, Integer>, Entry<Integer, Integer>>>> batch = new ArrayList<>();
        for (var block : blocks) {
            var monitor = block.getKey();
            var blockTarget = block.getValue();
            var monitorTarget = blockTarget.getKey();
            var blockRange = blockTarget.getValue();
            int rangeIndex = blockRange.getKey();
            int rangeWidth = blockRange.getValue();
            var addr = monitor.getValue();
            // Bytes per element: a data size of 40 over 10 elements gives 4, so a block 6 elements
            // wide counts as 24 bytes.
            int addrSize = addr.getDataSize() / addr.getElementCount();
            // prospective byte count (if this reference is sent) for the current request set
            int rangeSize = rangeWidth * addrSize;
            int offset = monitor.getKey().getAddrOffset(addr);
            // Sends the current batch before this block would pass the block or byte limit; a
            // batch always holds at least one block, even one larger than the byte limit.
            if (!batch.isEmpty() && (idx + 1 > maxBlocks || byteCount + rangeSize > maxBytes)) {
                sendBlocks(link, idx, false, newFirmware, batch, groups);
                idx = 0;
                byteCount = 0;
                batch.clear();
            }
            ++idx;
            byteCount += rangeSize;
            // When the sink gives no offset, the device address comes from the module set. For
            // program-module targets it is the module start plus the element index, and otherwise
            // the base address plus the sink offset plus the block start in bytes. Only the low 28
            // bits are kept.
            try {
                batch.add(Map.entry(monitor,
                        Map.entry(Map.entry(((offset < 0 ? (int) moduleSet.getAddress(addr)
                                : (monitorTarget.usesProgramModule() ? ((int) monitorTarget.getProgramModule().getStartAddress() + addr.getAddrIndex())
                                : ((int) regOffset + offset + (rangeIndex * addrSize)))) & 0x0FFFFFFF), rangeSize),
                                Map.entry(rangeIndex, rangeWidth))));
            } catch (Exception e) {
                // An address that cannot be worked out drops the block and takes back its counts.
                --idx;
                byteCount -= rangeSize;
            }
        }
        if (!batch.isEmpty()) {
            // Only the last batch is sent with bulkSend, so targets are refreshed once per round,
            // when that batch's reply arrives.
            sendBlocks(link, idx, true, newFirmware, batch, groups);
        }
        // start the timer only if there are requests to send
        if (!pendingRequests.isEmpty()) {
            refreshTimer.restart();
        }
    }

    private void sendBlocks(AdcProjectLink link, int groupSize, boolean bulkSend, boolean newFirmware,
            List<Entry<Entry<MonitorSink, AddressSource>, Entry<Entry<Integer, Integer>, Entry<Integer, Integer>>>> batch,
            Map<AddressSource, List<AddressSource>> groups) {
        List<Entry<MonitorSink, AddressSource>> keys = batch.stream().map(Entry::getKey).toList();
        List<Entry<Integer, Integer>> regionAddrs = batch.stream().map(Entry::getValue).map(Entry::getKey).toList();
        List<Entry<Integer, Integer>> regionRanges = batch.stream().map(Entry::getValue).map(Entry::getValue).toList();
        // Earlier batches refresh no targets; the last one refreshes every registered target,
        // including ones that are not monitoring.
        Set<MonitorTarget> sendTargets = bulkSend ? targets : Collections.emptySet();
        Command2 request = new Command2();
        if (newFirmware) {
            request.setType(Command.CommandType.TRANSFER_MEMORY_BLOCKS);
            // The arguments are the block count and a list of (address, byte count) pairs, one per
            // block in batch order.
            request.setArgs(Stream.of(groupSize, regionAddrs).collect(Collectors.toCollection(Vector::new)));
            request.setReplyHandler((pl, r) -> {
                // Answering the request marked active lets the next tick resend the queue, even
                // when the reply status is an error.
                if (request == activeRequest) {
                    activeRequest = null;
                }
                if (r.getStatus() != 0) {
                    return;
                }
                // Element 1 of the reply holds one byte array per block in request order; count
                // guards against a shorter list.
                var blockValues = (List<byte[]>) ((Vector<?>) r.getData()).get(1);
                int count = Math.min(keys.size(), blockValues.size());
                for (int i = 0; i < count; i++) {
                    var monitorKey = keys.get(i);
                    var rangeValue = regionRanges.get(i);
                    var aBase = monitorKey.getValue();
                    var values = groups.get(aBase);
                    // Sinks whose base has no derived addresses receive no values.
                    if (values != null) {
                        monitorKey.getKey().setMonitorValues(values, aBase, blockValues.get(i),
                                rangeValue.getKey(), rangeValue.getValue(),
                                link.isBigEndian());
                    }
                }
                sendTargets.forEach(MonitorTarget::refreshValues);
            });
        } else {
            var monitorKey = keys.get(0);
            var monitor = monitorKey.getKey();
            var aBase = monitorKey.getValue();
            var regionAddr = regionAddrs.get(0);
            var regionRange = regionRanges.get(0);
            var blockOffset = regionRange.getKey();
            var blockExtent = regionRange.getValue();
            request.setType(Command.CommandType.TRANSFER_MEMORY_DATA);
            // One block only: the count 1, its address and its byte count; the reply carries the
            // bytes at element 3.
            request.setArgs(new Vector<>(Arrays.asList(1, regionAddr.getKey(), regionAddr.getValue())));
            request.setReplyHandler((l, r) -> {
                if (request == activeRequest) {
                    activeRequest = null;
                }
                if (r.getStatus() != 0) {
                    return;
                }
                Vector<?> replyArgs = (Vector<?>) r.getData();
                if (replyArgs == null) {
                    return;
                }
                monitor.setMonitorValues(groups.get(aBase), aBase, (byte[]) replyArgs.get(3),
                        blockOffset, blockExtent, link.isBigEndian());
                sendTargets.forEach(MonitorTarget::refreshValues);
            });
        }
        request.setTarget(link);
        // Queued rather than sent here; requests go out from actionPerformed() once the timer
        // runs.
        pendingRequests.add(request);
    }

    /**
     * Stops the update timer, clears the monitor values, refreshes all
     * registered targets and drops the pending requests.
     */
    public synchronized void clearMonitors() {
        // The timer is stopped first, so no tick resends requests while the state is being
        // cleared.
        refreshTimer.stop();
        monitorsByTarget.values().forEach(ms -> ms.forEach(MonitorSink::clearMonitorValues));
        monitorsByTarget.clear();
        // Targets are refreshed after their sinks are cleared, so they show the cleared values.
        targets.forEach(MonitorTarget::refreshValues);
        pendingRequests.clear();
    }

    /**
     * A target whose {@link MonitorSink} and {@link AddressSource} pairs are
     * monitored by the {@link MonitorManager}.
     */
    public interface MonitorTarget {

        /**
         * Returns the addresses to monitor for each sink of this
         * {@code MonitorTarget}.
         *
         * @return a {@link Map} of {@link MonitorSink} keys to their
         * {@link AddressSource} values
         */
        public Map<MonitorSink, Set<AddressSource>> getMonitorMap();

        /**
         * Returns whether this {@code MonitorTarget} takes part in
         * monitoring.
         *
         * @return {@code true} if this target is monitored
         */
        public boolean isMonitored();

        /**
         * Refreshes this {@code MonitorTarget} after its monitor values have
         * changed or been cleared.
         */
        public void refreshValues();

        /**
         * Returns a boolean value indicating whether the current
         * {@code MonitorTarget} uses a program module assignment.
         *
         * @return a boolean value indicating whether the current
         * {@code MonitorTarget} uses a program module assignment
         */
        public boolean usesProgramModule();

        /**
         * Returns the program {@link AssignmentTarget} associated with the
         * current {@link MonitorTarget}.
         *
         * @return the program {@link AssignmentTarget} of this target
         */
        public AssignmentTarget getProgramModule();
    }
}
