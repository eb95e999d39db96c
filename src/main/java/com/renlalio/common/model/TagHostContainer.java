/*
 * Something that owns tags and the routines (of type T) that use them, such as a task: its tag
 * list and dictionary, the structures its routines use with the tags of those structures, and
 * the routines themselves. createDictionary gives a new empty dictionary for the container, and
 * buildDictionary one filled with the tags its routines refer to.
 */
package com.renlalio.common.model;

import com.renlalio.common.model.structures.Structure;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagList;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import unnamed.TagDictionary;
import unnamed.TagNameDictionary;

public interface TagHostContainer<T extends Routine> {

    public AdcTagList getTagList();

    public TagNameDictionary getDictionary();

    public Collection<? extends Structure> getStructures();

    public Set<AdcTag> getStructureTags();

    public List<T> getTagHosts();

    /**
     * Whether the container can be taken into the current project; one that cannot tells the
     * user why.
     */
    public default boolean verify() {
        return true;
    }

    /**
     * A new, empty, case-insensitive dictionary; with initUds set it starts with the structure
     * definitions of the current project.
     */
    public default TagDictionary createDictionary(boolean initUds) {
        return new TagNameDictionary(true, initUds);
    }

    /**
     * A dictionary with the current project's structure definitions, filled with the tags that
     * the operands of the routines hold, each once.
     */
    public default TagDictionary buildDictionary() {
        TagNameDictionary dict = (TagNameDictionary) createDictionary(true);
        dict.load(getTagHosts().stream()
                .flatMap(r -> r.getDataOperands().stream())
                .filter(Objects::nonNull)
                .map(op -> op.getTag())
                .filter(Objects::nonNull)
                .distinct()
                .toList());
        return dict;
    }
}
