/*
 * A tag that keeps all of its own state: name, type (in KeyTag), system id, IO address, init,
 * edit, current and init force values, comments, retentive, remote access and forcing flags,
 * Modbus range, structure elements and display settings. The setters here only store; AdcTag
 * adds undo and events on top of them. The wiring label lives in the init value.
 */
package com.renlalio.common.model.tag;

import com.renlalio.common.model.structures.StructElementDef;
import com.renlalio.common.model.structures.Structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import unnamed.ErrorLogger;
import unnamed.StructureRegistry;
import unnamed.TagTypes;

public class BasicTag extends KeyTag {

    // longest main comment kept; element comments have their own limit
    protected static final int maxCommentLength = 1024;

    private String tagName = "";
    private AdcTagSystemId tagSystemId;
    private String ioAddress = "";
    private boolean ioPlaceholder;
    private AdcDataType initValue;
    private AdcDataType editValue;
    private AdcDataType curnValue;
    private AdcDataType initForceValue;
    private String comment = "";
    // comments of elements and languages, keyed by attribute
    private HashMap<String, String> commentElements = new HashMap<>();
    private Boolean retentiveMode = false;
    private Boolean remoteAccess = false;
    private Boolean forceable;
    private Boolean initForced;
    private boolean forced;
    private int modbusStartAddr;
    private int modbusLastAddr;
    private boolean deleted;
    private boolean includeInExport = true;
    private String structureTypeName = "";
    private Boolean structureElement = false;
    private List<AdcTag> structureElements = new ArrayList<>();
    private AdcDataType.DisplayFormat defaultFormat;
    private Boolean showBOWDetails = false;
    // per element: whether it is shown as bits of a word
    private Map<Integer, Boolean> showBOWMap = new HashMap<>();
    private boolean dirty;

    public BasicTag() {
    }

    // copies every field; values, comments and element lists are copied, not shared
    public BasicTag(BasicTag other) {
        super.setDataType(other.getDataType());
        tagName = other.tagName;
        tagSystemId = other.tagSystemId;
        ioAddress = other.ioAddress;
        ioPlaceholder = other.ioPlaceholder;
        initValue = copyOf(other.initValue);
        editValue = copyOf(other.editValue);
        curnValue = copyOf(other.curnValue);
        initForceValue = copyOf(other.initForceValue);
        comment = other.comment;
        commentElements = new HashMap<>(other.commentElements);
        retentiveMode = other.retentiveMode;
        remoteAccess = other.remoteAccess;
        forceable = other.forceable;
        initForced = other.initForced;
        forced = other.forced;
        modbusStartAddr = other.modbusStartAddr;
        modbusLastAddr = other.modbusLastAddr;
        deleted = other.deleted;
        includeInExport = other.includeInExport;
        structureTypeName = other.structureTypeName;
        structureElement = other.structureElement;
        structureElements = new ArrayList<>(other.structureElements);
        defaultFormat = other.defaultFormat;
        showBOWDetails = other.showBOWDetails;
        showBOWMap = new HashMap<>(other.showBOWMap);
        dirty = other.dirty;
        setUseCount(other.getTagUseCount());
        setHmiRefCount(other.getHmiRefCount());
    }

    private static AdcDataType copyOf(AdcDataType value) {
        return value == null ? null : (AdcDataType) value.clone();
    }

    // --- name ---

    @Override
    public String getTagName() {
        return tagName;
    }

    @Override
    public void setTagName(String name) {
        basicSetTagName(name);
    }

    // b: set by a structure renaming its elements
    public void setTagName(String name, boolean b) {
        basicSetTagName(name);
    }

    public void basicSetTagName(String name) {
        tagName = name;
    }

    // the element part of the name: "Tank.Level" gives "Level"
    public String getElementTagName() {
        return getStructureChildName();
    }

    // replaces the element part of the name
    @Override
    public void setStructElementName(String elementName) {
        basicSetTagName(getTagName().substring(0, getTagName().lastIndexOf('.') + 1) + elementName);
    }

    // --- type and id ---

    public void basicSetDataType(int dataType) {
        super.setDataType(dataType);
    }

    public boolean assertIsValidDataTypeNum(int dataType) {
        if (AdcTagDefine.TagDataType.isValidTypeNumber(dataType)) {
            return true;
        }
        ErrorLogger.log(ErrorLogger.WARNING, "Invalid data type " + dataType + " for tag " + getTagName());
        return false;
    }

    /**
     * True for null and for a value of the class the tag's type uses; a value of another class
     * is logged and refused.
     */
    public boolean assertIsMatchingDataType(AdcDataType value, String what) {
        if (value == null || TagTypes.getValueClass(getDataType()) == value.getClass()) {
            return true;
        }
        ErrorLogger.log(ErrorLogger.WARNING, what + " value of type " + value.getClass().getSimpleName() + " does not match tag " + getTagName()
            + " of type " + getDataTypeName());
        return false;
    }

    public AdcTagSystemId getTagSystemId() {
        return tagSystemId;
    }

    /**
     * The data type of the tag's system id: for an I/O tag, the type of the module data it is bound
     * to.
     */
    public int getSystemDataType() {
        return tagSystemId.getDataType();
    }

    public void setTagSystemId(AdcTagSystemId systemId) {
        basicSetTagSystemId(systemId);
    }

    public void basicSetTagSystemId(AdcTagSystemId systemId) {
        tagSystemId = systemId;
    }

    // "" when the tag has no id
    @Override
    public String getSystemId() {
        return tagSystemId == null || tagSystemId.getSysId() == null ? "" : tagSystemId.getSysId();
    }

    // a new id of the tag's current type
    public void resetTagSystemId() {
        basicSetTagSystemId(new AdcTagSystemId(getDataType()));
    }

    public boolean isMstTag() {
        return getDataType() == AdcTagDefine.TagDataType.MST.getTypeNumber();
    }

    // neither bound to a module point nor a system value
    public boolean isUserTag() {
        return !TagTypes.isIoType(getDataType()) && !TagTypes.isSystemType(getDataType());
    }

    // --- IO address ---

    public String getIOAddress() {
        return ioAddress;
    }

    public IOAddress getIOAddressObj() {
        return new IOAddress(ioAddress);
    }

    public void setIOAddress(String ioAddress) {
        basicSetIOAddress(ioAddress);
    }

    // null is kept as "", meaning no address
    public void basicSetIOAddress(String ioAddress) {
        this.ioAddress = ioAddress == null ? "" : ioAddress;
    }

    public boolean isIOPlaceholder() {
        return ioPlaceholder;
    }

    public void setIOPlaceholder(boolean ioPlaceholder) {
        this.ioPlaceholder = ioPlaceholder;
    }

    // --- values ---

    @Override
    public AdcDataType getInitValue() {
        return initValue;
    }

    @Override
    public void setInitValue(AdcDataType value) {
        basicSetInitValue(value);
    }

    public void basicSetInitValue(AdcDataType value) {
        initValue = value;
    }

    // IO and system values come from the module or CPU, never from an init value
    public boolean isInitValueSupported() {
        return !TagTypes.isNonRetentiveType(getDataType());
    }

    @Override
    public AdcDataType getEditValue() {
        return editValue;
    }

    @Override
    public void setEditValue(AdcDataType value) {
        editValue = value;
    }

    @Override
    public AdcDataType getCurnValue() {
        return curnValue;
    }

    @Override
    public void setCurnValue(AdcDataType value) {
        curnValue = value;
    }

    public AdcDataType getInitForceValue() {
        return initForceValue;
    }

    public void setInitForceValue(AdcDataType value) {
        basicSetInitForceValue(value);
    }

    public void basicSetInitForceValue(AdcDataType value) {
        initForceValue = value;
    }

    public void setDimensions(int[] dimensions) {
        AdcDataType value = getInitValue();
        for (int i = 0; value != null && i < Math.min(dimensions.length, value.getRank()); i++) {
            value.setDimension(i, dimensions[i]);
        }
    }

    public int getStrLength() {
        return initValue instanceof AdcString ? ((AdcString) initValue).getNumChars() : 0;
    }

    public void setStrLength(int strLength) {
        basicSetStrLength(strLength);
    }

    public void basicSetStrLength(int strLength) {
        if (initValue instanceof AdcString) {
            ((AdcString) initValue).setStrLength(strLength);
        }
    }

    public String getWiringLabel() {
        return initValue == null ? null : initValue.getWiringLabel();
    }

    public void setWiringLabel(String wiringLabel) {
        if (initValue != null) {
            initValue.setWiringLabel(wiringLabel);
        }
    }

    @Override
    public AdcDataType.DisplayFormat getDefaultFormat() {
        return defaultFormat;
    }

    public void setDefaultFormat(AdcDataType.DisplayFormat format) {
        defaultFormat = format;
    }

    // the formats a value of the tag's type can be shown in
    public AdcDataType.DisplayFormat[] getAvailableDisplayFormats() {
        int type = getDataType();
        if (TagTypes.isStringType(type)) {
            return new AdcDataType.DisplayFormat[] { AdcDataType.DisplayFormat.ASCII };
        }
        if (TagTypes.isFloatType(type)) {
            return new AdcDataType.DisplayFormat[] { AdcDataType.DisplayFormat.Decimal };
        }
        if (isIntegerTag()) {
            return new AdcDataType.DisplayFormat[] { AdcDataType.DisplayFormat.Decimal, AdcDataType.DisplayFormat.Hex,
                AdcDataType.DisplayFormat.Binary, AdcDataType.DisplayFormat.ASCII };
        }
        return new AdcDataType.DisplayFormat[0];
    }

    // --- comments ---

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public void setComment(String comment) {
        basicSetComment(comment);
    }

    public void basicSetComment(String comment) {
        this.comment = comment;
    }

    public HashMap<String, String> getCommentElements() {
        return commentElements;
    }

    public void setElementComments(HashMap<String, String> comments) {
        commentElements = comments == null ? new HashMap<>() : comments;
    }

    // the attribute under which an element comment is kept: language, then indexes
    private static String commentKey(int langId, int... indexes) {
        return langId + ":" + (indexes == null ? "" : Arrays.stream(indexes).mapToObj(String::valueOf).collect(Collectors.joining(",")));
    }

    // a null or empty attribute is the main comment
    void setElementComment(String comment, String attr) {
        if (attr == null || attr.isEmpty()) {
            setComment(comment);
        } else if (comment == null || comment.isEmpty()) {
            commentElements.remove(attr);
        } else {
            commentElements.put(attr, comment);
        }
    }

    @Override
    public String getImmediateElementComment(int langId, int... indexes) {
        if (langId == 0 && (indexes == null || indexes.length == 0)) {
            return getComment();
        }
        return commentElements.getOrDefault(commentKey(langId, indexes), "");
    }

    @Override
    public void setElementComment(String comment, int langId, int... indexes) {
        setElementComment(comment, langId == 0 && (indexes == null || indexes.length == 0) ? null : commentKey(langId, indexes));
    }

    // --- flags ---

    @Override
    public boolean isRetentiveMode() {
        return Boolean.TRUE.equals(retentiveMode);
    }

    public void setRetentiveMode(Boolean retentiveMode) {
        this.retentiveMode = retentiveMode;
    }

    public void basicSetRetentiveMode(boolean retentiveMode) {
        this.retentiveMode = retentiveMode;
    }

    @Override
    public boolean isRemoteAccess() {
        return Boolean.TRUE.equals(remoteAccess);
    }

    @Override
    public void setRemoteAccess(boolean remoteAccess) {
        this.remoteAccess = remoteAccess;
    }

    public Boolean isForceable() {
        return forceable;
    }

    public Boolean getForceable() {
        return forceable;
    }

    public void setForceable(Boolean forceable) {
        this.forceable = forceable;
    }

    public Boolean getInitForced() {
        return initForced;
    }

    public void setInitForced(Boolean initForced) {
        this.initForced = initForced;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isIncludeInExport() {
        return includeInExport;
    }

    public void setIncludeInExport(boolean includeInExport) {
        this.includeInExport = includeInExport;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    // --- Modbus ---

    @Override
    public int getModbusStartAddr() {
        return modbusStartAddr;
    }

    @Override
    public void setModbusStartAddr(int modbusStartAddr) {
        basicSetModbusStartAddr(modbusStartAddr);
    }

    public void basicSetModbusStartAddr(int modbusStartAddr) {
        this.modbusStartAddr = modbusStartAddr;
    }

    @Override
    public int getModbusLastAddr() {
        return modbusLastAddr;
    }

    public void setModbusLastAddr(int modbusLastAddr) {
        basicSetModbusLastAddr(modbusLastAddr);
    }

    public void basicSetModbusLastAddr(int modbusLastAddr) {
        this.modbusLastAddr = modbusLastAddr;
    }

    // --- structures ---

    @Override
    public String getStructureTypeName() {
        return structureTypeName;
    }

    @Override
    public void basicSetStructureTypeName(String structureTypeName) {
        this.structureTypeName = structureTypeName == null ? "" : structureTypeName;
    }

    @Override
    public Boolean isStructureElement() {
        return structureElement;
    }

    public void basicSetStructureElement(boolean structureElement) {
        this.structureElement = structureElement;
    }

    // the element tags in their order; the list itself, so adjusting it adjusts the structure
    public List<AdcTag> getStructureElements() {
        return structureElements;
    }

    @Override
    public List<AdcAbstractTag> getStructElementTags() {
        return new ArrayList<>(structureElements);
    }

    @Override
    public void addStructElementAt(AdcAbstractTag element, int index) {
        if (index < 0) {
            structureElements.add((AdcTag) element);
        } else {
            structureElements.add(index, (AdcTag) element);
        }
    }

    // the element layout of a structure type; an unknown name gives a layout without elements
    public static StructElementDef getStructElementDef(String structureTypeName) {
        Structure structure = StructureRegistry.findStructure(structureTypeName);
        return structure != null ? structure.getDefinition() : new StructElementDef("");
    }

    public static StructElementDef getStructElementDef(BasicTag tag) {
        return getStructElementDef(tag.getStructureTypeName());
    }

    // gives each element the structure type its member has in the structure
    public void copyStructureMemberTypes(Structure structure) {
        StructElementDef def = structure.getDefinition();
        for (AdcTag element : structureElements) {
            int i = def.getElementIndex(element.getElementTagName());
            if (i >= 0) {
                element.basicSetStructureTypeName(def.getStructureTypeName(i));
            }
        }
    }

    // this tag and the tags it refers to that are of the given kind
    public <T extends AdcAbstractTag> List<T> getReferencedTags(Class<T> type) {
        return getMemberTags(type);
    }

    // --- use counts: a structure is used when any of its elements is ---

    @Override
    public int getUseCount() {
        return getTagUseCount() + structureElements.stream().mapToInt(AdcTag::getUseCount).sum();
    }

    // --- bits of words ---

    public Boolean getShowBOWDetails() {
        return showBOWDetails;
    }

    public void setShowBOWDetails(Boolean showBOWDetails) {
        this.showBOWDetails = showBOWDetails;
    }

    // whether the bits of the word (of the element at the flat position idx) are listed
    public boolean showBOWDetails(int... idx) {
        return showsBitsOfWord(idx);
    }

    public void setShowBOWDetails(int idx, boolean value) {
        setShowsBitsOfWord(value, idx);
    }

    public Map<Integer, Boolean> getShowBOWMap() {
        return showBOWMap;
    }

    public void setShowBOWMap(Map<Integer, Boolean> showBOWMap) {
        this.showBOWMap = showBOWMap == null ? new HashMap<>() : new HashMap<>(showBOWMap);
    }

    // idx: the flat element position, 0 for a scalar; without an entry the tag's setting holds
    @Override
    public boolean showsBitsOfWord(int... idx) {
        Boolean shown = showBOWMap.get(idx.length > 0 ? idx[0] : 0);
        return shown != null ? shown : Boolean.TRUE.equals(showBOWDetails);
    }

    @Override
    public void setShowsBitsOfWord(boolean value, int... idx) {
        showBOWMap.put(idx.length > 0 ? idx[0] : 0, value);
    }

    // a copy whose values, comments and element list are its own
    @Override
    public Object clone() {
        BasicTag copy = (BasicTag) super.clone();
        copy.initValue = copyOf(initValue);
        copy.editValue = copyOf(editValue);
        copy.curnValue = copyOf(curnValue);
        copy.initForceValue = copyOf(initForceValue);
        copy.commentElements = new HashMap<>(commentElements);
        copy.structureElements = new ArrayList<>(structureElements);
        copy.showBOWMap = new HashMap<>(showBOWMap);
        return copy;
    }
}
