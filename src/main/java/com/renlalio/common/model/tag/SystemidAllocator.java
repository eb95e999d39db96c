/*
 * Hands out the system ids of a project's tags. An id is the type's enum name, a dash and a
 * number ("S16-3"); each type counts from 1 and the lowest free number is handed out next. The
 * numbers the project's tags (and their structure elements) already hold are taken at creation.
 * Ids of another form, such as I/O addresses, are not counted.
 */
package com.renlalio.common.model.tag;

import com.renlalio.common.model.project.AdcProject;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemidAllocator {

    // numbers in use, by id prefix
    private final Map<String, BitSet> used = new HashMap<>();

    public SystemidAllocator(AdcProject project) {
        if (project.getTags() != null) {
            markUsed(project.getTags());
        }
    }

    private void markUsed(List<AdcTag> tags) {
        for (AdcTag tag : tags) {
            AdcTagSystemId id = tag.getTagSystemId();
            if (id != null) {
                setUsed(id.getSysId(), true);
            }
            if (tag.isStructure()) {
                markUsed(tag.getStructureElements());
            }
        }
    }

    private static String prefixOf(int dataType) {
        return AdcTagDefine.TagDataType.getEnum(dataType).name() + "-";
    }

    // records or frees the number of an id of the form "PREFIX-n"; false when it had that state
    private boolean setUsed(String sysId, boolean inUse) {
        int dash = sysId == null ? -1 : sysId.lastIndexOf('-');
        if (dash < 0) {
            return false;
        }
        int number;
        try {
            number = Integer.parseInt(sysId.substring(dash + 1));
        } catch (NumberFormatException ex) {
            return false;
        }
        BitSet numbers = used.computeIfAbsent(sysId.substring(0, dash + 1), k -> new BitSet());
        if (number <= 0 || numbers.get(number) == inUse) {
            return false;
        }
        numbers.set(number, inUse);
        return true;
    }

    /**
     * The given id of the type when it is still free, as when an undone change takes back the id
     * it gave up; otherwise the lowest free id of the type. The id is taken.
     */
    public String allocate(int dataType, String preferred) {
        String prefix = prefixOf(dataType);
        if (preferred != null && preferred.startsWith(prefix) && setUsed(preferred, true)) {
            return preferred;
        }
        BitSet numbers = used.computeIfAbsent(prefix, k -> new BitSet());
        int number = numbers.nextClearBit(1);
        numbers.set(number);
        return prefix + number;
    }

    public void release(String sysId) {
        setUsed(sysId, false);
    }
}
