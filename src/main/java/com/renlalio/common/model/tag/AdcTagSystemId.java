/*
 * A tag's system id, the name the PLC knows the tag by: "S16-3" for a tag of type S16 taken from
 * the current project's SystemidAllocator, or an I/O address for I/O tags. setId takes an id from
 * the allocator when none is held and clear gives it back, so an undone change can return a tag's
 * id and a redone one take it again. getLongValue is the numeric form sent to the PLC.
 */
package com.renlalio.common.model.tag;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;
import unnamed.TagTypes;

public class AdcTagSystemId {

    private int dataType;

    private String sysId = "";

    // the id last given back by clear, taken again by setId when still free
    private String released = null;

    // takes an id for the type at once
    public AdcTagSystemId(int dataType) {
        this(dataType, true);
    }

    // an id given as text, such as "S32-5" or an I/O address; its type is the one the text names
    public AdcTagSystemId(String sysId) {
        this.dataType = AdcTagDefine.TagDataType.getEnum(sysId).getTypeNumber();
        setSysId(sysId);
    }

    /**
     * With assign false the id stays empty until setId is called.
     */
    public AdcTagSystemId(int dataType, boolean assign) {
        this.dataType = dataType;
        if (assign) {
            setId();
        }
    }

    /**
     * The current project's allocator, created over the project on first use; null without a
     * project.
     */
    private static SystemidAllocator allocator() {
        AdcProject project = AdcSystem.getCurrentProject();
        if (project == null) {
            return null;
        }
        if (project.getSysIdAllocator() == null) {
            project.setSysIdAllocator(new SystemidAllocator(project));
        }
        return project.getSysIdAllocator();
    }

    public int getDataType() {
        return dataType;
    }

    /**
     * True for the id of an I/O tag, which names the module point the tag is bound to rather than
     * coming from the project's allocator.
     */
    public boolean isExternalId() {
        return TagTypes.isIoType(dataType);
    }

    public String getSysId() {
        return sysId;
    }

    // an id given as text, such as an I/O address
    public void setSysId(String sysId) {
        this.sysId = sysId != null ? sysId : "";
    }

    // 0 when no id is held
    public long getLongValue() {
        return sysId.isEmpty() ? 0 : AdcTagDefine.TagDataType.getEnum(sysId).getSysId(sysId);
    }

    /**
     * Takes an id from the allocator unless one is held, preferring the one clear gave back;
     * without a current project the id stays empty.
     */
    public void setId() {
        SystemidAllocator allocator;
        if (sysId.isEmpty() && (allocator = allocator()) != null) {
            sysId = allocator.allocate(dataType, released);
        }
    }

    // an id of another type gives back the one held first
    public void setId(int dataType) {
        if (dataType != this.dataType) {
            clear();
            this.dataType = dataType;
        }
        setId();
    }

    public void clear() {
        SystemidAllocator allocator = allocator();
        if (allocator != null && !sysId.isEmpty()) {
            allocator.release(sysId);
            released = sysId;
        }
        sysId = "";
    }

    @Override
    public String toString() {
        return sysId;
    }
}
