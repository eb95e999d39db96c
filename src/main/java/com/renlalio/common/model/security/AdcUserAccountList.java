/*
 * The account list of a project: the identity values and accounts of UserAccountList plus the
 * runtime memory sizes, against which the project's tag memory is checked.
 */
package com.renlalio.common.model.security;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcRuntimeEditMemMap;
import com.renlalio.data.UserAccountList;

public class AdcUserAccountList extends UserAccountList {

    private AdcRuntimeEditMemMap rtMemSizes;

    /**
     * A list with no accounts, version 0 and an empty runtime memory map.
     */
    public static AdcUserAccountList newInstance() {
        AdcUserAccountList list = new AdcUserAccountList();
        list.setRtMemSizes(new AdcRuntimeEditMemMap());
        return list;
    }

    public AdcRuntimeEditMemMap getRtMemSizes() {
        return rtMemSizes;
    }

    public void setRtMemSizes(AdcRuntimeEditMemMap rtMemSizes) {
        this.rtMemSizes = rtMemSizes;
    }

    public AdcRuntimeEditMemMap getRuntimeEditMemMap() {
        return rtMemSizes;
    }

    /**
     * The tag memory left for the project's tags: the recorded tag memory size less deduction
     * and, unless retentiveIncluded is set, less the size of the project's retentive tags. Never
     * below 0.
     */
    public int computeMaxTagMemSize(int deduction, boolean retentiveIncluded, AdcProject project) {
        int size = (rtMemSizes == null ? 0 : rtMemSizes.getTagMemSize()) - deduction;
        if (!retentiveIncluded) {
            size -= project.getSizeOfRetentiveTags();
        }
        return Math.max(size, 0);
    }

    /**
     * True when a tag memory size is recorded and the project's retentive tags need more than
     * it; names then receives the area, the bytes needed and the bytes available, as far as it
     * has room.
     */
    public boolean tagMemOverflow(AdcProject project, String[] names) {
        if (rtMemSizes == null || rtMemSizes.getTagMemSize() == 0) {
            return false;
        }
        int needed = project.getSizeOfRetentiveTags();
        int available = computeMaxTagMemSize(0, true, project);
        if (needed <= available) {
            return false;
        }
        String[] values = {"Tag memory", String.valueOf(needed), String.valueOf(available)};
        System.arraycopy(values, 0, names, 0, Math.min(values.length, names.length));
        return true;
    }
}
