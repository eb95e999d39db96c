/*
 * Base of every tag: plain tags (BasicTag, AdcTag), array elements (AdcArrayTag), constants,
 * bits of words and parameters. A subclass supplies the name, the data type and the init value;
 * everything else here is worked out from those, so a subclass overrides only what it keeps
 * differently. Array ranks come from the type number (see AdcTagDefine), dimensions and sizes
 * from the init value. The tag also keeps its use counts (program references and HMI gadgets),
 * its current and edit values, and its own property change listeners.
 */
package com.renlalio.common.model.tag;

import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.system.AdcSystem;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import unnamed.AddressRequest;
import unnamed.AddressSource;
import unnamed.ErrorLogger;
import unnamed.TagDictionary;
import unnamed.TagScope;
import unnamed.TagTypes;

public abstract class AdcAbstractTag implements AddressSource, Cloneable, Comparable<Object> {

    private transient AdcDataType curnValue;
    private transient AdcDataType editValue;
    private int useCount;
    private int hmiRefCount;
    // the offset from the start of the module's data, -1 until a layout places the tag
    private int addrIndex = -1;
    // the index lists (first entry the gadget) that HMI gadgets show
    private transient Set<List<Integer>> hmiUsage = new HashSet<>();
    private transient PropertyChangeSupport changeSupport;

    public abstract String getTagName();

    public abstract int getDataType();

    public abstract void setDataType(int dataType);

    public abstract AdcDataType getInitValue();

    public abstract void setInitValue(AdcDataType value);

    // --- names ---

    @Override
    public String getName() {
        return getTagName();
    }

    public String getDisplayTagName() {
        return getTagName();
    }

    // only tags that keep their own name can be renamed
    public void setTagName(String name) {
        throw new UnsupportedOperationException("The name of " + getDisplayTagName() + " cannot be set");
    }

    public String getBaseTagName() {
        return getDisplayTagName();
    }

    // the part of the name after the last dot: "Tank.Level" gives "Level"
    public String getStructureChildName() {
        String name = getTagName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    // the structure this tag is an element of: "Tank.Level" gives "Tank", a top-level tag ""
    public String getStructureName() {
        String name = getTagName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(0, dot);
    }

    /**
     * The name with one "()" per dimension, e.g. "Levels(),()" for a two-dimensional array with
     * commas and "Levels()()" without, for element names to be filled in.
     */
    public String getArrayElementTemplate(boolean commas) {
        String name = getDisplayTagName();
        return name + IntStream.range(0, getRank()).mapToObj(i -> "()").collect(Collectors.joining(commas ? "," : ""));
    }

    /**
     * The name that follows this one in a numbered series ("Tank9" gives "Tank10"), when the
     * scope holds a tag of that name that is not among skipTags; otherwise null.
     */
    public String getNextEnumeratedName(TagScope<AdcAbstractTag> tagScope, List<AdcAbstractTag> skipTags) {
        Matcher m = Pattern.compile("^(.*?)(\\d+)$").matcher(getTagName());
        if (!m.matches()) {
            return null;
        }
        String digits = m.group(2);
        String next = m.group(1) + String.format("%0" + digits.length() + "d", Long.parseLong(digits) + 1);
        AdcAbstractTag tag = tagScope.getNameDictionary().getTag(next);
        return tag == null || (skipTags != null && skipTags.contains(tag)) ? null : tag.getTagName();
    }

    public boolean containsBasicTagName(String tagName) {
        return containsBasicTagName(tagName, false);
    }

    public boolean containsBasicTagName(String tagName, boolean includeTagContainerReferences) {
        return includeTagContainerReferences ? matchesTagName(getTagName(), tagName, true) : getTagName().equalsIgnoreCase(tagName);
    }

    /**
     * Whether name names the tag tagName, ignoring case; with containers, also when name is the
     * structure or array that tagName is part of ("Tank" for "Tank.Level" or "Tank(2)").
     */
    protected static boolean matchesTagName(String tagName, String name, boolean containers) {
        if (tagName.equalsIgnoreCase(name)) {
            return true;
        }
        return containers && tagName.length() > name.length() && tagName.regionMatches(true, 0, name, 0, name.length())
            && (tagName.charAt(name.length()) == '.' || tagName.charAt(name.length()) == '(');
    }

    // null when otherTag may take the place of the tag named tagName, else the reason it may not
    public String verifyReplaceBasicTag(String tagName, AdcAbstractTag otherTag) {
        if (otherTag == null) {
            return "Missing replacement tag";
        }
        return otherTag.isDeleted() ? "Deleted tag " + otherTag.getDisplayTagName() + " as a replacement" : null;
    }

    // the replacement when this is the tag named tagName, else this tag
    public AdcAbstractTag replaceBasicTag(String tagName, AdcAbstractTag otherTag) {
        return getTagName().equalsIgnoreCase(tagName) ? otherTag : this;
    }

    // --- type ---

    public AdcTagDefine.TagDataType getTagType() {
        return AdcTagDefine.TagDataType.getEnum(getDataType());
    }

    public void setTagType(AdcTagDefine.TagDataType tagDataType) {
        setDataType(tagDataType.getTypeNumber());
    }

    public String getDataTypeName() {
        return getTagType().name();
    }

    // the name of a type number as shown to the user
    public static String getDisplayDataType(int dataType) {
        return AdcTagDefine.TagDataType.getEnum(dataType).name();
    }

    // the type as shown to the user: a structure's own type name, else the type's name
    public String getDisplayDataType() {
        return isStructure() ? getStructureTypeName() : getDataTypeName();
    }

    // the types of the same rank this tag could be changed to
    public List<Integer> getCompatibleDataTypes() {
        return Arrays.stream(AdcTagDefine.TagDataType.values()).filter(t -> t.getTypeNumber() != 0 && t.getRank() == getRank())
            .map(t -> t.getTypeNumber()).collect(Collectors.toList());
    }

    public int getRank() {
        return TagTypes.rank(getDataType());
    }

    /**
     * Whether a value of this tag can be copied to the other tag: both have the same rank and
     * the same kind of element (bits, integers, reals, text, or structures of one type). With
     * numbers true, bits, integers and reals all count as numbers, their values being converted.
     */
    public boolean isDataTypeCompatible(AdcAbstractTag other, boolean numbers) {
        if (other == null || getRank() != other.getRank()) {
            return false;
        }
        AdcTagDefine.TagDataType.Category mine = AdcTagDefine.GetCategory(getDataType() % 1000);
        AdcTagDefine.TagDataType.Category theirs = AdcTagDefine.GetCategory(other.getDataType() % 1000);
        if (mine == theirs) {
            return mine != AdcTagDefine.TagDataType.Category.STRUCTURE
                || Objects.equals(getStructureTypeName(), other.getStructureTypeName());
        }
        return numbers && TagTypes.isNumericType(getDataType() % 1000) && TagTypes.isNumericType(other.getDataType() % 1000);
    }

    public boolean isArrayTag() {
        return getRank() > 0;
    }

    public boolean is1DArrayTag() {
        return getRank() == 1;
    }

    public boolean is2DArrayTag() {
        return getRank() == 2;
    }

    public boolean isStringTag() {
        return TagTypes.isStringType(getDataType());
    }

    public boolean isStructure() {
        return TagTypes.isStructureType(getDataType());
    }

    public boolean isBooleanTag() {
        return TagTypes.isBitType(getDataType());
    }

    public boolean isFloatTag() {
        return TagTypes.isFloatType(getDataType());
    }

    // whole numbers that are not single bits
    public boolean isIntegerTag() {
        int type = getDataType();
        return TagTypes.isNumericType(type) && !TagTypes.isFloatType(type) && !TagTypes.isBitType(type);
    }

    public boolean isSysTag() {
        return TagTypes.isSystemType(getDataType());
    }

    public Boolean isStructureElement() {
        return Boolean.FALSE;
    }

    public boolean isRetentiveMode() {
        return false;
    }

    public boolean isRemoteAccess() {
        return false;
    }

    public void setRemoteAccess(boolean value) {
        throw new UnsupportedOperationException("Remote access cannot be set on " + getDisplayTagName());
    }

    public boolean isDerivedTag() {
        return false;
    }

    // built from other tags, like an element addressed through an index tag
    public boolean isCompound() {
        return false;
    }

    public boolean isValid() {
        return getTagName() != null && !getTagName().isEmpty();
    }

    // system values are read-only
    public boolean isValueEditable() {
        return !isDeleted() && !isSysTag();
    }

    // --- shape and size ---

    // the dimensions of the init value, columns first; empty for a scalar
    public int[] getDimensions() {
        AdcDataType value = getInitValue();
        return value == null ? new int[0] : IntStream.range(0, value.getRank()).map(value::getDimension).toArray();
    }

    public int getElementCount() {
        return IntStream.of(getDimensions()).reduce(1, (a, b) -> a * b);
    }

    // bytes of one element: fixed by the type, or taken from the value for strings and structures
    public int getElementSize() {
        int bytes = getTagType().getElementBytes();
        if (bytes > 0) {
            return bytes;
        }
        AdcDataType value = getInitValue();
        if (value instanceof AdcArray) {
            return ((AdcArray) value).elementSize();
        }
        return value == null ? 0 : value.dataSize();
    }

    @Override
    public int getDataSize() {
        return getElementSize() * getElementCount();
    }

    /**
     * The 1-based index vector of an element whose indexes are all constants; null for a tag that
     * is not such an element.
     */
    public int[] getConstIndex() {
        return null;
    }

    public int getBitSize() {
        return TagTypes.isBitType(getDataType()) ? 1 : 8 * getElementSize();
    }

    // --- ids ---

    // tags without an id of their own, such as constants, give null
    public String getSystemId() {
        return null;
    }

    public long getLongSystemId() {
        String id = getSystemId();
        return id == null || id.isEmpty() ? 0 : AdcTagDefine.TagDataType.getEnum(id).getSysId(id);
    }

    public long[] getAllLongSystemIds() {
        return new long[] { getLongSystemId() };
    }

    public long[] getTagLongSystemIds() {
        long id = getLongSystemId();
        return id == 0 ? new long[0] : new long[] { id };
    }

    public int getNumTagLongSystemIds() {
        return getTagLongSystemIds().length;
    }

    // --- relations ---

    public AdcAbstractTag getParentTag() {
        return null;
    }

    // the outermost tag this one belongs to: itself when it belongs to none
    public AdcAbstractTag getRootTag() {
        AdcAbstractTag root = this;
        while (root.getParentTag() != null) {
            root = root.getParentTag();
        }
        return root;
    }

    // the size of one dimension of the init value, columns first; 1 beyond its rank
    public int getDimension(int dim) {
        AdcDataType value = getInitValue();
        return value == null ? 1 : value.getDimension(dim);
    }

    public AdcAbstractTag getBaseTag() {
        return this;
    }

    // the dictionary in use, the project's or that of the UDI being edited
    public TagDictionary getDictionary() {
        return AdcSystem.getTagDictionary();
    }

    public List<AdcDataOperand> getMembers(Class<? extends AdcAbstractTag> type) {
        return new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    public <T extends AdcAbstractTag> List<T> getMemberTags(Class<T> tagType) {
        List<T> list = new ArrayList<>();
        if (tagType.isInstance(this)) {
            list.add((T) this);
        }
        return list;
    }

    /**
     * This tag and, when it is of the given kind, the structures that hold it, innermost first,
     * as the dictionary in use has them.
     */
    @SuppressWarnings("unchecked")
    public <T extends AdcAbstractTag> List<T> getContainingTags(Class<T> tagType) {
        List<T> list = new ArrayList<>();
        TagDictionary dictionary = getDictionary();
        for (AdcAbstractTag tag = this; tag != null; ) {
            if (tagType.isInstance(tag)) {
                list.add((T) tag);
            }
            String holder = tag.getStructureName();
            tag = holder.isEmpty() || dictionary == null ? null : dictionary.get(holder);
        }
        return list;
    }

    /**
     * A copy of this tag for the given dictionary; tags find their dictionary by name, so the
     * copy is a plain clone that the dictionary's owner adds and links.
     */
    public Object cloneWithDict(TagDictionary dictionary) {
        return clone();
    }

    public String getStructureTypeName() {
        return "";
    }

    public void setStructureTypeName(String structureTypeName) {
        basicSetStructureTypeName(structureTypeName);
    }

    public void basicSetStructureTypeName(String structureTypeName) {
        throw new UnsupportedOperationException("A structure type cannot be set on " + getDisplayTagName());
    }

    public List<AdcAbstractTag> getStructElementTags() {
        return new ArrayList<>();
    }

    // the structure definition of a structure type; an empty one for a type nobody defines
    public static com.renlalio.common.model.structures.StructElementDef getStructElementDef(String structureTypeName) {
        return BasicTag.getStructElementDef(structureTypeName);
    }

    // --- changes made to a stored tag; other tags can't take them ---

    public void basicSetDataType(int dataType) {
        throw new UnsupportedOperationException("The data type of " + getDisplayTagName() + " cannot be set");
    }

    public void resetTagSystemId() {
        throw new UnsupportedOperationException("The system id of " + getDisplayTagName() + " cannot be reset");
    }

    public void basicSetInitValue(AdcDataType value) {
        throw new UnsupportedOperationException("The initial value of " + getDisplayTagName() + " cannot be set");
    }

    public void basicSetStrLength(int strLength) {
        throw new UnsupportedOperationException("The string length of " + getDisplayTagName() + " cannot be set");
    }

    public void setDimensions(int[] dimensions) {
        throw new UnsupportedOperationException("The dimensions of " + getDisplayTagName() + " cannot be set");
    }

    public void basicSetComment(String comment) {
        throw new UnsupportedOperationException("The comment of " + getDisplayTagName() + " cannot be set");
    }

    public void setStructureElement(boolean structureElement) {
        throw new UnsupportedOperationException(getDisplayTagName() + " cannot be made a structure element");
    }

    // index -1 appends the element
    public void addStructElementAt(AdcAbstractTag element, int index) {
        throw new UnsupportedOperationException(getDisplayTagName() + " holds no structure elements");
    }

    public int getStructElementCount() {
        return getStructElementTags().size();
    }

    // the elements of a structure, with nested structures replaced by their own leaves
    @SuppressWarnings("unchecked")
    public <T extends AdcAbstractTag> List<T> getStructureLeafTags() {
        List<T> leaves = new ArrayList<>();
        for (AdcAbstractTag element : getStructElementTags()) {
            if (element.isStructure()) {
                leaves.addAll(element.<T>getStructureLeafTags());
            } else {
                leaves.add((T) element);
            }
        }
        return leaves;
    }

    // the name among its structure's elements: "Tank.Level" gives "Level"; any other tag its whole name
    public String getStructElementName() {
        String name = getTagName();
        return Boolean.TRUE.equals(isStructureElement()) ? name.substring(name.lastIndexOf('.') + 1) : name;
    }

    public void setStructElementName(String elementName) {
        throw new UnsupportedOperationException("The name of " + getDisplayTagName() + " cannot be set");
    }

    /**
     * Called when an operand that refers to this tag changes. With a constant index it checks the
     * index against the referred tag's dimensions and logs a reference that falls outside them.
     */
    protected void updateOperandReference(AdcDataOperand op, Supplier<Boolean> isConst, Supplier<Integer> offset, Supplier<int[]> index) {
        if (op == null || !(op.getData() instanceof AdcAbstractTag) || !isConst.get()) {
            return;
        }
        int[] idx = index.get();
        int[] dims = ((AdcAbstractTag) op.getData()).getBaseTag().getDimensions();
        for (int i = 0; i < Math.min(idx.length, dims.length); i++) {
            if (idx[i] + offset.get() < 1 || idx[i] + offset.get() > dims[i]) {
                ErrorLogger.log(ErrorLogger.WARNING, "Index " + idx[i] + " of " + getDisplayTagName() + " is outside 1.." + dims[i]);
            }
        }
    }

    // --- values ---

    public void setInitValue(AdcDataType value, int... indices) {
        if (indices.length == 0) {
            setInitValue(value);
        } else {
            ((AdcArray) getInitValue()).setElementValue(value, indices);
        }
    }

    // the element at indices of an array init value; without indices the whole init value
    public AdcDataType getInitValue(int... indices) {
        return indices.length == 0 ? getInitValue() : ((AdcArray) getInitValue()).getElementValue(indices);
    }

    // a reset copy of the init value, or a new value of the type when there is none
    public AdcDataType getDefaultValue() {
        AdcDataType value = getInitValue();
        if (value == null) {
            return TagTypes.createDefaultValue(getDataType());
        }
        AdcDataType copy = (AdcDataType) value.clone();
        copy.resetValue();
        return copy;
    }

    public AdcDataType.DisplayFormat getDefaultFormat() {
        AdcDataType value = getInitValue();
        return value == null ? null : value.getDefaultFormat();
    }

    public AdcDataType getCurnValue() {
        return curnValue;
    }

    public void setCurnValue(AdcDataType value) {
        curnValue = value;
    }

    public AdcDataType getEditValue() {
        return editValue;
    }

    public void setEditValue(AdcDataType value) {
        editValue = value;
    }

    public void clearCurnValue() {
        setCurnValue((AdcDataType) null);
    }

    /**
     * Stores a monitored bit pattern: into the element at indexes when the current value is an
     * array, otherwise into the current value, which is made from the default value first when
     * there is none.
     */
    public void setCurnValue(int bitPattern, int... indexes) {
        AdcDataType value = currentOrDefault();
        AdcDataType target = value instanceof AdcArray && indexes.length > 0 ? ((AdcArray) value).getElementValue(indexes) : value;
        if (target instanceof AdcNumber) {
            ((AdcNumber) target).setBitPattern(bitPattern);
        }
        setCurnValue(value);
    }

    // Stores monitored characters, up to the first zero byte, as in setCurnValue(int, int...).
    public void setCurnValue(byte[] chars, int... indexes) {
        AdcDataType value = currentOrDefault();
        AdcDataType target = value instanceof AdcArray && indexes.length > 0 ? ((AdcArray) value).getElementValue(indexes) : value;
        if (target instanceof AdcString) {
            ((AdcString) target).setValue(decodeChars(chars, 0, chars.length));
        }
        setCurnValue(value);
    }

    private AdcDataType currentOrDefault() {
        AdcDataType value = getCurnValue();
        return value != null ? value : getDefaultValue();
    }

    private static String decodeChars(byte[] data, int from, int to) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = from; i < to && data[i] != 0; i++) {
            bytes.write(data[i]);
        }
        return bytes.toString();
    }

    /**
     * Reads up to len values of monitored bytes from offset: a string element takes its character count, any other
     * element a big-endian 32-bit pattern. The stopped state reads the same way.
     */
    @Override
    public AdcDataType[] decode(byte[] data, int offset, int len, boolean isStoppedState) {
        int size = isStringTag() ? Math.max(1, getElementSize()) : 4;
        int count = Math.max(0, Math.min(len, (data.length - offset) / size));
        AdcDataType[] values = new AdcDataType[count];
        for (int i = 0; i < count; i++) {
            int at = offset + i * size;
            AdcDataType value = TagTypes.createDefaultValue(TagTypes.toElementType(getDataType()));
            if (value instanceof AdcString) {
                ((AdcString) value).setValue(decodeChars(data, at, at + size));
            } else if (value instanceof AdcNumber) {
                ((AdcNumber) value).setBitPattern(((data[at] & 0xff) << 24) | ((data[at + 1] & 0xff) << 16) | ((data[at + 2] & 0xff) << 8) | (data[at + 3] & 0xff));
            }
            values[i] = value;
        }
        return values;
    }

    @Override
    public AdcAbstractTag getMonitorBase() {
        return this;
    }

    @Override
    public void setMonitorValue(AdcDataType value) {
        setCurnValue(value);
    }

    public MonitorType getMonitorType() {
        return MonitorType.DIRECT;
    }

    // --- comments ---

    public String getComment() {
        return getImmediateElementComment(0);
    }

    public void setComment(String comment) {
        setElementComment(comment, 0);
    }

    // the comment kept for exactly these indexes in this language; "" when none is kept
    public String getImmediateElementComment(int langId, int... indexes) {
        return "";
    }

    // the element's own comment, or the tag's when the element has none
    public String getElementComment(int langId, int... indexes) {
        String comment = getImmediateElementComment(langId, indexes);
        return (comment == null || comment.isEmpty()) && indexes != null && indexes.length > 0 ? getImmediateElementComment(langId) : comment;
    }

    public void setElementComment(String comment, int langId, int... indexes) {
        throw new UnsupportedOperationException("Comments cannot be set on " + getDisplayTagName());
    }

    // --- bits of words ---

    public boolean showsBitsOfWord(int... idx) {
        return false;
    }

    public void setShowsBitsOfWord(boolean value, int... idx) {
        throw new UnsupportedOperationException("Bits of " + getDisplayTagName() + " cannot be shown");
    }

    // with no partner: an integer shown as bits of a word
    public boolean hasCompatibleElements(AdcAbstractTag tag) {
        return tag == null && isIntegerTag() && showsBitsOfWord();
    }

    // --- place in the module's data ---

    public int getAddrIndex() {
        return addrIndex;
    }

    public void setAddrIndex(int addrIndex) {
        this.addrIndex = addrIndex;
    }

    // the top nibble that marks an address by the kind of value held there
    public long getAddressMask() {
        return AddressRequest.getTypeMask(getDataType());
    }

    // --- Modbus (0 means no address) ---

    public int getModbusStartAddr() {
        return 0;
    }

    public int getModbusLastAddr() {
        return 0;
    }

    public int getDefaultModbusStartAddr() {
        return getModbusStartAddr();
    }

    public int getMinimumModbusStartAddr() {
        return 0;
    }

    public int getMaximumModbusStartAddr() {
        return 0;
    }

    public void setModbusStartAddr(int modbusStartAddr) {
        throw new UnsupportedOperationException(getDisplayTagName() + " has no Modbus address");
    }

    // --- use counts ---

    public int getUseCount() {
        return useCount;
    }

    // the count of this tag alone, without its elements
    public int getTagUseCount() {
        return useCount;
    }

    public void setUseCount(int useCount) {
        this.useCount = useCount;
    }

    public boolean isUsed(int... indexes) {
        return getUseCount() > 0;
    }

    public void incRefCount(Object... index) {
        setUseCount(getTagUseCount() + 1);
    }

    public void decRefCount(Object... index) {
        if (getTagUseCount() > 0) {
            setUseCount(getTagUseCount() - 1);
        }
    }

    public int getHmiRefCount() {
        return hmiRefCount;
    }

    public void setHmiRefCount(int hmiRefCount) {
        this.hmiRefCount = hmiRefCount;
    }

    public void incHmiRefCount() {
        setHmiRefCount(getHmiRefCount() + 1);
    }

    public void decHmiRefCount() {
        if (getHmiRefCount() > 0) {
            setHmiRefCount(getHmiRefCount() - 1);
        }
    }

    public boolean isUsedByGadgets() {
        return getHmiRefCount() > 0 || !hmiUsage.isEmpty();
    }

    // indexes: the gadget first, then the element indexes
    boolean isHmiUsed(int... indexes) {
        return hmiUsage.contains(IntStream.of(indexes).boxed().toList());
    }

    void markHMIUsage(boolean used, int... indexes) {
        List<Integer> key = IntStream.of(indexes).boxed().toList();
        if (used) {
            hmiUsage.add(key);
        } else {
            hmiUsage.remove(key);
        }
    }

    // --- property changes ---

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changes().addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changes().removePropertyChangeListener(listener);
    }

    public void firePropertyChange(String property, Object oldValue, Object newValue) {
        if (changeSupport != null) {
            changeSupport.firePropertyChange(property, oldValue, newValue);
        }
    }

    private PropertyChangeSupport changes() {
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        return changeSupport;
    }

    // --- ordering and copies ---

    // by name, ignoring case; anything that is not a tag is compared by its text
    public int compareTagName(Object o) {
        String other = o instanceof AdcAbstractTag ? ((AdcAbstractTag) o).getTagName() : Objects.toString(o, "");
        return String.CASE_INSENSITIVE_ORDER.compare(Objects.toString(getTagName(), ""), Objects.toString(other, ""));
    }

    @Override
    public int compareTo(Object o) {
        return compareTagName(o);
    }

    // a copy without listeners and gadget marks of its own
    @Override
    public Object clone() {
        try {
            AdcAbstractTag copy = (AdcAbstractTag) super.clone();
            copy.changeSupport = null;
            copy.hmiUsage = new HashSet<>(hmiUsage);
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public String toString() {
        return "name=" + getTagName() + ", dataType=" + getDataType() + ", systemId=" + getSystemId();
    }
}
