/*
 * A sorted map from tag name to tag, optionally ignoring case, that also knows the structure
 * definitions its tags may use. A name that is taken keeps its tag: put returns the tag already
 * held and leaves the map unchanged, and addTag then reports false. Subclasses decide how tags
 * are created for structures and how changes are announced.
 */
package unnamed;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.structures.StructElementDef;
import com.renlalio.common.model.structures.Structure;
import com.renlalio.common.model.structures.UDSDefinitions;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcTagDefine;
import com.renlalio.common.model.tag.AdcTagList;
import com.renlalio.common.model.tag.KeyTag;

import java.util.Comparator;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

public abstract class TagDictionary extends TreeMap<String, AdcAbstractTag> {

    protected final Comparator<String> comparator;

    /**
     * The last prefix getNameList was asked for and the entries it found, so that a longer prefix
     * can search those entries only.
     */
    protected String lastPrefix = "";
    protected TreeMap<String, AdcAbstractTag> cachedMap;

    private transient UDSDefinitions udsDefinitions = new UDSDefinitions();

    protected TagDictionary(boolean caseInsensitive) {
        super(caseInsensitive ? String.CASE_INSENSITIVE_ORDER : Comparator.<String>naturalOrder());
        comparator = caseInsensitive ? String.CASE_INSENSITIVE_ORDER : Comparator.<String>naturalOrder();
    }

    // no tag has a null name: looking one up finds none rather than failing
    @Override
    public AdcAbstractTag get(Object name) {
        return name == null ? null : super.get(name);
    }

    // the project's tags, which any program may use; a UDI's parameters are not global
    public boolean isGlobal() {
        return true;
    }

    public boolean ignoresCase() {
        return comparator == String.CASE_INSENSITIVE_ORDER;
    }

    // the project whose tags this is; null for a dictionary that belongs to no project
    public AdcProject getProject() {
        return null;
    }

    public UDSDefinitions getUDSDefinitions() {
        return udsDefinitions;
    }

    protected void initUDSDefinitions(UDSDefinitions uds) {
        udsDefinitions = uds;
    }

    public AdcAbstractTag getTag(String name) {
        return get(name);
    }

    // false when the name is already taken; the tag held under it stays
    public boolean addTag(AdcAbstractTag tag) {
        return put(tag.getDisplayTagName(), tag) == null;
    }

    // true when the tag's name was held by this very tag and is now free
    public boolean removeTag(AdcAbstractTag tag) {
        String key = tag.getDisplayTagName();
        if (get(key) != tag) {
            return false;
        }
        super.remove(key);
        return true;
    }

    /**
     * Keeps an existing entry: returns the tag already held under the name and changes nothing,
     * or stores the tag and returns null.
     */
    @Override
    public AdcAbstractTag put(String name, AdcAbstractTag tag) {
        AdcAbstractTag held = get(name);
        if (held != null) {
            return held;
        }
        super.put(name, tag);
        return null;
    }

    // every entry goes through put, so subclasses see each one
    @Override
    public void putAll(Map<? extends String, ? extends AdcAbstractTag> map) {
        map.forEach(this::put);
    }

    // the tag names that start with prefix, in dictionary order
    public List<String> getNameList(String prefix) {
        return keySet().stream().filter(k -> k.regionMatches(ignoresCase(), 0, prefix, 0, prefix.length())).toList();
    }

    /**
     * Takes the tag out under its current name, lets tagChanger change it and puts it back under
     * the name it has then.
     */
    public void rehashTag(AdcAbstractTag tag, Runnable tagChanger) {
        boolean held = removeTag(tag);
        try {
            tagChanger.run();
        } finally {
            if (held) {
                addTag(tag);
            }
        }
    }

    // the tags in dictionary order
    public AdcTagList getTagList() {
        AdcTagList list = new AdcTagList();
        values().forEach(list::add);
        return list;
    }

    public abstract void deleteTags(List<AdcAbstractTag> deletedTags);

    public abstract void updateTags(List<AdcAbstractTag> updatedTags, Function<AdcAbstractTag, Object> oldValuer,
            BiConsumer<AdcAbstractTag, Object> newValuer, List<? extends Object> fieldsChanged);

    public abstract void setTagName(Structure source, AdcAbstractTag tag, String newName);

    public abstract void setTagDataType(Structure source, AdcAbstractTag tag, AdcTagDefine.TagDataType dataTypeEnum);

    public abstract AdcAbstractTag createTag(String displayName, DataTypeSpec dataTypeSpec, int dim1, int... dims);

    public abstract AdcAbstractTag createTag(String displayName, int dataType, String initialValue, int dim1, List<Object> options, int... dims);

    public abstract AdcAbstractTag createStructureTag(String displayName, int dataType, String initialValue, List<Object> options, int... dims);

    // the tag this dictionary keeps for a tag of another kind, or null when it keeps none
    public abstract KeyTag convertTag(KeyTag original);

    public abstract void addNewTags(List<AdcAbstractTag> newTags, List<AdcAbstractTag> hardwareTags);

    public abstract boolean verifyDatabaseSize(int type, int data, int optional, Integer excludeId, Integer excludeIdUdt);

    public abstract int getMaxRank();

    public abstract List<Object> getOptions(StructElementDef elemDef, String tagName);

    public abstract void setOptions(AdcAbstractTag tag, List<Object> options);

    public abstract void resetOptions();

    public abstract boolean verifyOptions();

    // an empty dictionary of the same kind whose changes are announced nowhere
    public abstract TagDictionary bareClone();

    public abstract void addTagChangeListener(EventListener newListener);

    public abstract void removeTagChangeListener(EventListener oldListener);

    public abstract void fireTagChangeEvent();
}
