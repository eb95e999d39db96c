/*
 * A list of tags in the order they were added, as handed to monitors and tag queries.
 */
package com.renlalio.common.model.tag;

import java.util.ArrayList;
import java.util.List;

public class AdcTagList extends ArrayList<AdcAbstractTag> {

    public AdcTagList() {
    }

    public AdcTagList(java.util.Collection<? extends AdcAbstractTag> tags) {
        super(tags);
    }

    // the list itself, so changes made through it change this list
    public List<AdcAbstractTag> getTags() {
        return this;
    }

    public int sizeOfTags() {
        return size();
    }

    public AdcAbstractTag getTag(int index) {
        return get(index);
    }

    public void addTag(AdcAbstractTag tag) {
        add(tag);
    }
}
