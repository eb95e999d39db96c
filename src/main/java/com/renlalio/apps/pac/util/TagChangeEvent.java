/*
 * Tells tag change listeners which tag was added, removed or changed and at which position of the
 * project's tag list; the index is -1 when no position applies and the tag is null when the tag
 * set as a whole changed.
 */
package com.renlalio.apps.pac.util;

import com.renlalio.common.model.tag.AdcTag;

import java.util.EventObject;

public class TagChangeEvent extends EventObject {

    private final transient AdcTag tag;
    private final int index;

    public TagChangeEvent(Object source, AdcTag tag, int index) {
        super(source);
        this.tag = tag;
        this.index = index;
    }

    public AdcTag getTag() {
        return tag;
    }

    public int getIndex() {
        return index;
    }
}
