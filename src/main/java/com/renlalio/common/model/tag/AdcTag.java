/*
 * Models one tag (a named, typed value with optional array dimensions, structure elements, IO
 * address, Modbus range and forcing flags) and makes almost every change to it undoable. Public
 * setters capture the old value and pass a redo and an undo action to runUndoable or
 * runUndoableFull, which wrap them in a PropertyUndoEdit handed to UndoManager. The private apply
 * and basicSet helpers do the actual change and fire propertyChanged, which reaches both the
 * instance listeners and the class-wide listeners in PropertyChangeHub. Several pieces of state
 * are shared beyond the tag: the static retentive-size listeners, the project's AdcModbusAddress
 * pool, the TagNameDictionary and system ids that are assigned and cleared in it. Multi-step
 * changes (data type, dimensions, string length, IO address) open a compound edit first and close
 * it in a finally block with the result of the inner edit.
 */
package com.renlalio.common.model.tag;

import com.renlalio.apps.pac.undoedits.PropertyUndoEdit;
import com.renlalio.apps.pac.undoedits.TagNameUndoEdit;
import com.renlalio.apps.undo.UndoEdit;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.plc.AdcModule;
import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.structures.StructElementDef;
import com.renlalio.common.model.structures.Structure;
import com.renlalio.common.model.system.AdcSystem;

import java.beans.PropertyChangeListener;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.undo.CannotRedoException;

import unnamed.ErrorLogger;
import unnamed.EventHub;
import unnamed.PropertyChangeHub;
import unnamed.StructureRegistry;
import unnamed.TagNameDictionary;
import unnamed.TagReferenceChecker;
import unnamed.TagTypes;

public class AdcTag extends BasicTag {

    public static final int MAX_COMMENT_LENGTH = maxCommentLength;
    private boolean debugOutput = false;
    /**
     * Shared by every tag in the process. Any setter that can change retentive storage size
     * consults these listeners inside its redo action, so a listener registered here can veto such
     * a change for all tags.
     */
    private static final ArrayList<RetentiveSizeListener> retentiveListeners = new ArrayList<>();

    public static void addRetentiveSizeListener(RetentiveSizeListener listener) {
        retentiveListeners.add(listener);
    }

    public static void removeRetentiveSizeListener(RetentiveSizeListener listener) {
        retentiveListeners.remove(listener);
    }

    /**
     * Called at the start of a size-changing redo action, before the new value is applied, so that
     * each listener starts its check from a cleared status; ensureRetentiveSize then runs the
     * check after the change.
     */
    public static void resetRetentiveStatus() {
        for (RetentiveSizeListener listener : retentiveListeners) {
            listener.resetRetentiveStatus();
        }
    }

    /**
     * Stops at the first listener that reports failure. With no listeners registered the check
     * always passes.
     */
    public static boolean verifyRetentiveSize() {
        for (RetentiveSizeListener listener : retentiveListeners) {
            if (!listener.verifyRetentiveSizeIfNecessary()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns a failed retentive-size check into a CannotRedoException raised from inside the redo
     * action that called it. Used by setStrLength, setRetentiveMode, setNumRows and setNumCols,
     * and only on their redo side; their undo actions never check.
     */
    private static void ensureRetentiveSize() {
        if (!verifyRetentiveSize()) {
            throw new CannotRedoException();
        }
    }

    /**
     * Walks a dotted element path one level per call. For "a.b.c" it checks that "a" is an element
     * of structName, looks up the structure type of element "a", and recurses with "b.c" on that
     * type; a path without a dot is a single lookup. The && makes the recursion run only when the
     * first segment exists.
     */
    public static boolean structureContainsElement(String structName, String elementPath) {
        StructElementDef structElementDef = getStructElementDef(structName);
        int dotIndex = elementPath.indexOf(".");
        if (dotIndex < 0) {
            return structElementDef.containsElementName(elementPath);
        }
        String elementName = elementPath.substring(0, dotIndex);
        return structElementDef.containsElementName(elementName)
               && structureContainsElement(
                  structElementDef.getStructureTypeName(structElementDef.getElementIndex(elementName)), elementPath.substring(dotIndex + 1));
    }

    public AdcTag() {
        super();

    }

    // this constructor sets only the name
    public AdcTag(String tagName) {
        this();
        super.setTagName(tagName);
        initDisplayFormat();
        resetForceable();
        resetInitForced();
    }

    // this constructor sets name, type and id
    public AdcTag(String tagName, int dataType) {
        // The system id is always freshly built from the data type here, so two tags created this
        // way never share an id object.
        this(tagName, dataType, new AdcTagSystemId(dataType));
    }

    // this constructor sets name, type and id
    public AdcTag(String tagName, int dataType, AdcTagSystemId systemId) {
        this();
        super.setTagName(tagName);
        super.setDataType(dataType);
        super.setTagSystemId(systemId);
        // Structure types skip display-format and forcing setup here; the structure constructor
        // that delegates to this one fills in their values afterwards.
        if (!TagTypes.isStructureType(dataType)) {
            initDisplayFormat();
            resetForceable();
            resetInitForced();
            // The init force value is sized from getNumRows and getNumCols, which read the current
            // init value and fall back to 1 when there is none.
            setInitForceValueChecked(TagTypes.createValue(dataType, getNumRows(), getNumCols(), null, getStrLength()));
        }
    }

    public AdcTag(String tagName, int dataType, String StructureTypeName, boolean isRetentive, int... dims) {
        this(tagName, dataType, StructureTypeName, new AdcTagSystemId(dataType), isRetentive, dims);
    }

    public AdcTag(String tagName, int dataType, String StructureTypeName, AdcTagSystemId systemId, boolean isRetentive, int... dimensions) {
        this(tagName, dataType, StructureTypeName, getStructElementDef(StructureTypeName), systemId, isRetentive, dimensions);
    }

    public AdcTag(String tagName, int dataType, String StructureTypeName, StructElementDef structElementDef, boolean isRetentive, int... dims) {
        this(tagName, dataType, StructureTypeName, structElementDef, new AdcTagSystemId(dataType), isRetentive, dims);
    }

    /**
     * Delegates first, so name, type and id are in place before the value is built. dims[0] is the
     * column count and dims[1] the row count, each defaulting to 1; for dims {4, 2} the init value
     * gets 2 rows and 4 columns, and with no dims it is 1 by 1. The string length is passed as 0.
     */
    private AdcTag(String tagName, int dataType, String StructureTypeName, StructElementDef structElementDef, AdcTagSystemId systemId, boolean isRetentive, int... dims) {
        this(tagName, dataType, systemId);
        super.setRetentiveMode(isRetentive);
        super.basicSetStructureTypeName(StructureTypeName);
        super.setInitValue(TagTypes.createValue(dataType, dims.length > 1 ? dims[1] : 1, dims.length > 0 ? dims[0] : 1, null, 0));
        // Must run after the init value is set: it binds each structure value in the new init
        // value to this tag before adjustElementTags builds the element tags.
        resetInitValue();
        structElementDef.adjustElementTags(this);
        Structure structure = StructureRegistry.findStructure(StructureTypeName);
        // Member types are copied only when the structure type is found in StructureRegistry; an
        // unknown name leaves the elements as adjustElementTags made them.
        if (structure != null) {
            copyStructureMemberTypes(structure);
        }
    }

    public void resetInitValue() {
        // Visits the parts of the init value with their dimension index and tells each
        // AdcStructure part that it belongs to this tag at that index; any other value is left
        // unchanged.
        getInitValue().apply((dataType, dim) -> {
            if (dataType instanceof AdcStructure) {
                ((AdcStructure)dataType).setValue(this, dim);
            }
        });
    }

    public AdcTag(String tagName, int dataType, AdcTagSystemId systemId, AdcDataType value) {
        this();
        super.setTagName(tagName);
        super.setDataType(dataType);
        // A null system id is replaced by a new one built from the data type, so the tag always
        // has an id after construction.
        if (systemId != null) {
            super.setTagSystemId(systemId);
        } else {
            super.setTagSystemId(new AdcTagSystemId(dataType));
        }
        super.setInitValue(value);
        initDisplayFormat();
        resetForceable();
        resetInitForced();
        // The supplied value becomes the init value, but the init force value is always a fresh
        // value of the same shape, or null when the tag cannot be forced.
        setInitForceValueChecked(TagTypes.createValue(dataType, getNumRows(), getNumCols(), null, getStrLength()));
    }

    public AdcTag(String tagName, int dataType, AdcTagSystemId systemId, AdcDataType value, String commentValue) {
        this(tagName, dataType, systemId, value);
        applyComment(commentValue);
    }

    // this constructor fills in most fields
    public AdcTag(String tagName, int dataType, String wiringLabel, int strLength, Boolean isRetentive, int modbusStartAddress, int... dims) {
        this();
        int sysId;
        super.setTagName(tagName);
        super.setDataType(dataType);

        // some data types share the system id type of another
        switch (dataType) {
            case 11:
            case 12:
            case 180:
                sysId = 14;
                break;
            case 41:
            case 42:
                sysId = 43;
                break;
            case 61:
            case 62:
                sysId = 63;
                break;
            default:
                sysId = dataType;
        }

        super.setTagSystemId(new AdcTagSystemId(sysId));

        super.setRetentiveMode(isRetentive);

        // Here too dims[0] is columns and dims[1] rows, each defaulting to 1 when missing.
        int colDim, rowDim;
        
        colDim = dims.length > 0 ? dims[0] : 1;
        rowDim = dims.length > 1 ? dims[1] : 1;

        // Only the init value receives the wiring label; the init force value built at the end is
        // created with a null label.
        super.setInitValue(TagTypes.createValue(dataType, rowDim, colDim, wiringLabel, strLength));

        // Reads the pool through getDictionary().getProject() and must run after the init value
        // exists, because the number of addresses claimed depends on the element count and string
        // length.
        allocateModbusAddress(modbusStartAddress);
        initDisplayFormat();
        resetForceable();
        resetInitForced();
        setInitForceValueChecked(TagTypes.createValue(dataType, rowDim, colDim, null, strLength));
    }

    // this constructor fills in all fields
    public AdcTag(boolean isModbusAddrAllocated, String tagName, AdcTagSystemId systemId, int dataType, int rowDim, int colDim, AdcDataType initialValue, int strLength,
            boolean isRetentive, int modbusStartAddress, int modbusLastAddress, String wiringLabel, String comment, Boolean isForceable, int strSize, Boolean initForced,
            AdcDataType initForceValue, Boolean isRemote, String ioAddress) {

        super.setDataType(dataType);

        // The stored name is trimmed, so "  Pump1 " is kept as "Pump1".
        super.setTagName(tagName.trim());

        if (systemId != null) {
            super.setTagSystemId(systemId);
        } else {
            super.setTagSystemId(new AdcTagSystemId(dataType));
            // Dimensions and string length are pushed onto the current values only when no system
            // id is passed and the tag is dimensioned; with a supplied id the shape comes from
            // initialValue alone.
            if (TagTypes.isDimensionedTag((AdcAbstractTag) this)) {
                basicSetNumCols(colDim);
                basicSetNumRows(rowDim);
                basicSetStrLength(strLength);
            }
        }
        
        super.setInitValue(initialValue);
        initDisplayFormat();
        resetForceable();
        resetInitForced();

        setInitForceValueChecked(TagTypes.createValue(dataType, rowDim, colDim, null, strLength));

        // The reset above leaves forcing fields non-null only when the tag supports forcing, so a
        // passed initForced, isForceable or initForceValue is applied only to forceable tags, and
        // a null argument keeps the reset default.
        if (getInitForced() != null) {
            if (initForced != null) {
                super.setInitForced(initForced);
            }
        }

        super.setRetentiveMode(isRetentive);
        super.setWiringLabel(wiringLabel);
        super.setRemoteAccess(isRemote);
        super.setComment(comment);

        if (isForceable() != null) {
            if (isForceable != null) {
                super.setForceable(isForceable);
            }
        }

        if (getInitForceValue() != null) {
            if (initForceValue != null) {
                super.setInitForceValue(initForceValue);
            }
        }

        // With the flag set the range is claimed in the project pool and may throw; otherwise the
        // start is stored as given and the last address is computed from it without touching the
        // pool.
        if (isModbusAddrAllocated) {
            allocateModbusAddress(modbusStartAddress);

        } else {
            super.setModbusStartAddr(modbusStartAddress);
            super.setModbusLastAddr(CalculateModbusLastAddress());

        }
        super.setIOAddress(ioAddress);

    }

    //this is a copy constructor
    public AdcTag(AdcTag other) {
        super(other);
        
    }

    public AdcTag(BasicTag other) {
        super(other);
    }

    /**
     * Linear search over the element tags by their short element name. Returns null for a tag that
     * is not a structure and when no element matches; a duplicate name returns the first match.
     */
    public void setStructureElement(boolean structureElement) {
        basicSetStructureElement(structureElement);
    }

    // puts the element in the place of the element of the same element name
    public void replaceElementTag(AdcTag element) {
        List<AdcTag> elements = getStructureElements();
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).getElementTagName().equals(element.getElementTagName())) {
                elements.set(i, element);
                return;
            }
        }
    }

    // whether the tag, one of its array elements or one of its structure elements is remote
    public boolean containsRemoteAccess() {
        AdcDataType value = getInitValue();
        return isRemoteAccess()
                || (value instanceof AdcArray && ((AdcArray) value).stream(AdcDataType.class).anyMatch(AdcDataType::isRemoteAccess))
                || getStructureElements().stream().anyMatch(AdcTag::containsRemoteAccess);
    }

    // the bits of one element of an array, of the whole value otherwise
    public int getElementNumBits() {
        AdcDataType value = getInitValue();
        return value instanceof AdcArray ? ((AdcArray) value).getElementBits() : getBitSize();
    }

    public AdcTag getElementByName(String name) {
        AdcTag result = null;
        if (!isStructure())
            return result;
        for (AdcTag element : getStructureElements()) {
            String tagName = element.getElementTagName();
            if (tagName.equals(name)) {
                result = (AdcTag)element;
                break;
            }
        }
        return result;
    }

    @Override
    public void setCurnValue(AdcDataType newValue) {
        super.setCurnValue(newValue);
        if (newValue != null) {
            // Stamps the tag's display format onto the incoming value so that it displays like the
            // tag's other values.
            newValue.setDefaultFormat(getDefaultFormat());
        }
    }

    @Override
    public void setEditValue(AdcDataType newValue) {
        // A value that fails the data-type match is dropped without an error, and the previous
        // edit value stays in place.
        if (assertIsMatchingDataType(newValue, "Edit")) {
            super.setEditValue(newValue);
            if (newValue != null) {
                newValue.setDefaultFormat(getDefaultFormat());
            }
        }
    }

    /**
     * Reference counts per array position, kept as nested maps with one level per dimension and an
     * Integer count at the deepest level. A key of -1 stands for "any index" at that level and is
     * what padIndex fills in for missing leading indices; for a rank-2 tag, incRefCount with {5}
     * stores {-1: {5: 1}}.
     */
    private Map<Integer, Object> refCounts = new HashMap<>();

    @Override
    public void setUseCount(int newValue) {
        int oldValue = getUseCount();
        super.setUseCount(newValue);
        propertyChanged("usecount", oldValue, newValue);
    }

    /**
     * With no index the answer comes from BasicTag. Otherwise it walks one map level per given
     * index, trying the exact key first and then -1. An Integer reached on the way decides the
     * result (count > 0), a missing entry gives false, and running out of indices while still on a
     * map gives true. Example: with {-1: {5: 1}}, isUsed(3, 5) finds no key 3, follows -1, then
     * finds a count of 1 at key 5 and returns true. The index is not padded here.
     */
    @Override
    public boolean isUsed(int... index) {
        if (index.length == 0)
            return super.isUsed(index);
        Map<Integer, Object> m = refCounts;
        
        for (int i = 0; i < index.length; i++) {
            Object bm = m.get(index[i]);
            if (bm == null) //the exact index is tried first, then the wildcard -1
                bm = m.get(-1);
            if (bm instanceof Integer)
                return ((Integer)bm).intValue() > 0;
            if (bm instanceof Map)
                m = (Map<Integer, Object>)bm;
            else
                return false;
        }
        return true;
    }
    
    @Override
    public void incRefCount(Object... index) {
        
        // Every referenced tag's use count goes up by one on each call, whatever index is passed.
        getReferencedTags(AdcTag.class).forEach(o -> {
            o.setUseCount(o.getTagUseCount() + 1);
        });
        // Only an int[] in the first argument updates the per-index counts; any other argument
        // changes only the referenced tags' use counts.
        if (index.length > 0 && index[0] instanceof int[]) {
            int[] idx = (int[]) index[0];
            Map<Integer, Object> m = refCounts;
            idx = padIndex(idx);
            // left counts the levels still to go: at the last level the Integer is created or
            // incremented, and above it a missing child map is created on the way down.
            for (int i = 0, left = idx.length - 1; i < idx.length; i++, left--) {
                Object actual = m.get(idx[i]);
                if (left == 0) {
                    Integer x = (Integer) actual;
                    m.put(idx[i], x == null ? 1 : x + 1);
                } else {
                    if (actual == null) {
                        actual = new HashMap<Integer, Object>();
                        m.put(idx[i], actual);
                    }
                    m = (Map<Integer, Object>) actual;
                }
            }
            return;
        }
    }
    
    @Override
    public void decRefCount(Object... index) {
        
        // The filter keeps use counts from going below zero when decrements outnumber increments.
        getReferencedTags(AdcTag.class).stream().filter(o -> o.getTagUseCount() > 0)
            .forEach(o -> o.setUseCount(o.getTagUseCount() - 1));

        if (index.length > 0 && index[0] instanceof int[]) {
            // Remember all maps on the way
            Map<Integer, Object> m = refCounts;
            List<Map<Integer, Object>> ms = new ArrayList<>();
            int[] idx = (int[]) index[0];
            idx = padIndex(idx);
            // Every map visited is recorded, so that after the deepest count is removed the walk
            // can go back up. A missing entry at any level ends the call with nothing changed.
            for (int i = 0, left = idx.length - 1; i < idx.length; i++, left--) {
                ms.add(m); //index[i] has map m
                int x = idx[i];
                Object actual = m.get(x);
                if (actual == null) { //value not found
                    return;
                }
                if (left == 0) {
                    Integer xx = (Integer) actual;
                    xx --;
                    // A count that reaches zero is removed rather than stored as 0. Then, going
                    // up, a parent key is removed when the map it pointed to has become empty.
                    // Example: {-1: {5: 1}} decremented at {-1, 5} removes 5, leaving the inner
                    // map empty, so -1 is removed and refCounts becomes empty.
                    if (xx <= 0) { //DEC below or 0 => remove entry
                        m.remove(x);
                        //and remove the maps above that are now empty
                        for (int j = i - 1; j >= 0; j--) {
                            if (ms.get(j + 1).isEmpty()) {
                                ms.get(j).remove(idx[j]);
                            }                            
                        }
                    } else
                        m.put(x, xx);
                } else
                    m = (Map<Integer, Object>) actual;
            }
            return;
        }
    }

    /**
     * Makes the index exactly as long as the tag's rank. A shorter index is right-aligned and its
     * missing leading positions get -1, so {7} at rank 3 becomes {-1, -1, 7}; a longer one keeps
     * its first entries, so {2, 9} at rank 1 becomes {2}. At rank 0 the result is empty and the
     * callers' loops do nothing.
     */
    private int[] padIndex(int[] idx) {
        int rk = getRank();
        if (idx.length < rk) {
            int[] old = idx;
            idx = new int[rk];
            Arrays.fill(idx, -1);
            System.arraycopy(old, 0, idx, rk - old.length, old.length);
        } else if (idx.length > rk) {
            idx = Arrays.copyOf(idx, rk);
        }
        return idx;
    }
    
    @Override
    public void incHmiRefCount() {
        setHmiRefCount(getHmiRefCount() + 1);
    }

    @Override
    public void decHmiRefCount() {
        // The HMI reference count stops at zero and is never stored as negative.
        int x = getHmiRefCount();
        if (x > 0)
            setHmiRefCount(x - 1);
    }

    // override since systemId requires special handling
    @Override
    public void setTagSystemId(AdcTagSystemId systemId) {
    	AdcTagSystemId oldValue = getTagSystemId();
        // The old id is captured before the edit is built; redo goes through BasicTag's setter,
        // while undo restores with basicSetTagSystemId.
        runUndoable(systemId, () -> super.setTagSystemId(systemId), getTagSystemId(), () -> basicSetTagSystemId(oldValue));
    }

    /**
     * Replaces everything after the last dot of the full name: "Motor.Speed" with "Rpm" becomes
     * "Motor.Rpm". A name without a dot gives lastIndexOf -1, and the whole name is replaced. The
     * edit is always added to UndoManager, even when undo is disabled.
     */
    public void setElementTagName(String elementName) {
        String currentName = getTagName();
        int index = currentName.lastIndexOf(".");
        String newName = currentName.substring(0, index + 1) + elementName;
        UndoManager.addEdit(new TagNameUndoEdit(this, newName));
    }

    @Override
    public void setStructElementName(String elementName) {
        setElementTagName(elementName);
    }

    @Override
    public void setStructureTypeName(String StructureTypeName) {
        String oldValue = getStructureTypeName();
        runUndoable(StructureTypeName, () -> basicSetStructureTypeName(StructureTypeName), oldValue, () -> basicSetStructureTypeName(oldValue));
    }

    // override since tagName requires special handling
    @Override
    public void setTagName(String name) {
        // With undo disabled the name is stored directly, with none of the duplicate check,
        // element renaming or dictionary update that the undo edit path reaches.
        if (!UndoManager.isEnabled()) {
            basicSetTagName(name);
            return;
        }
        UndoManager.addEdit(new TagNameUndoEdit(this, name));
    }

    /**
     * Renames only when the tag is an IO placeholder, or when the name changes and the tag is
     * either top-level or b is true. A plain structure element is therefore renamed only by its
     * parent's cascade, which passes true. A placeholder passes even with an unchanged name, which
     * still clears its placeholder flag.
     */
    @Override
    public void setTagName(String name, boolean b) {
        String oldName = getTagName();
        boolean same = oldName.equals(name);
        
        // setting IO placeholder tag names is allowed.
        if (isIOPlaceholder() || (!same && (!isStructureElement() || b))) {
            AdcTag c = EventHub.getInstance().findTag(name);
            // The duplicate check runs against EventHub's tag lookup before anything is changed,
            // so a rejected name leaves the tag and its elements untouched.
            if (c != null && c != this)throw new IllegalArgumentException("Tag name \"" + name + "\" already exists.");
            // rename the structure elements to the new full name
            if (isStructure()) {
                // Elements are renamed first to "newName.elementName"; for parent "Tank" renamed
                // to "Tank2", element "Level" becomes "Tank2.Level".
                for (AdcTag e : super.getStructureElements()) {
                    String n = name + "." + e.getElementTagName();
                    e.setTagName(n, true);
                }
            }
            // Evaluated before the rename so the reference checker still sees the old name. When
            // it reports a reload, the whole dictionary is reloaded for its project; otherwise
            // only this tag's entry is re-keyed from oldName.
            boolean inProg = new TagReferenceChecker().requiresReload(this);
            super.setTagName(name);
            assert name != null && name.length() > 0;
             
            setIOPlaceholder(false);
            TagNameDictionary dictionary = (TagNameDictionary)getDictionary();
            if (inProg) {
                dictionary.load(dictionary.getProject());
                
            } else
                dictionary.updateTagFields(this, oldName, null, null);
            // No event is fired when the tag had no name before, as when a name is first given.
            if (oldName != null && oldName.length() > 0) {
                propertyChanged("tagname", oldName, name);
            }
        }
    }

    public boolean hasIOAddress() {
        // An empty IO address counts as none; the code calls length() on the result, so it relies
        // on getIOAddress returning a non-null string.
        String ioAddr = getIOAddress();
        int len = ioAddr.length();
        return len > 0;
    }

    // override since IOAddress requires special handling
    @Override
    public void setIOAddress(String ioAddress) {
        // Wraps the IO-address edit, and any placeholder tags it creates, in one named compound.
        // allowEdit stays false if building or adding the edit throws, and that value is what
        // endCompound receives.
        UndoManager.beginNamedCompound("setIOAddress");
        boolean allowEdit = false;
        try {
            allowEdit = UndoManager.addEdit(getSetIOAddressUndoEdit(ioAddress, true));
        } catch (Exception ex) {
            throw ex;
        } finally {
            UndoManager.endCompound(allowEdit);
        }
    }

    /**
     * Keeps the current name unless the tag is named after its own IO address. In that case it
     * proposes "Was_" plus the address, then "Was_001_", "Was_002_" and so on up to "Was_999_",
     * returning the first name EventHub does not know. For a tag named and addressed "IN1", that
     * is "Was_IN1" if free, otherwise "Was_001_IN1".
     */
    public String convertTagName() {
        String oldTagName = getIOAddress();
        String rawTagName = getTagName();

        if (!rawTagName.equals(oldTagName))
            return rawTagName;

        EventHub wT = EventHub.getInstance();
        for (int n = 0; n <= 999; n++) {
            String incr_S = n == 0 ? "" : String.format("%03d_", n);
            String test_S = "Was_" + incr_S + oldTagName;
            if (wT.findTag(test_S) == null)
                return test_S;
        }
        // all 1000 candidate names are already in use
        return null;
    }

    @Override
    public void basicSetIOAddress(String ioAddress) {
        super.basicSetIOAddress(ioAddress);
    }

    private String lookupStatusLabel(String address) {
        String[] rackSlotMod = address.split("-");
        String typeStr = rackSlotMod[0];
        String[] rackSlotModNum = rackSlotMod[1].split("\\.");
        int rack = Integer.valueOf(rackSlotModNum[0]), slot = Integer.valueOf(rackSlotModNum[1]), module = Integer.valueOf(rackSlotModNum[2]), nBit = Integer
                .valueOf(rackSlotModNum[3]);
        AdcPlc plcConfig = AdcSystem.getCurrentProject().getPlcConfig();
        AdcModule mod = (typeStr.startsWith("PX") ? plcConfig.getPxSystem() : plcConfig.getPlcSystem())
                .getAdminModule(rack, slot == 0 ? 1 : slot, module);
        return mod == null ? null : mod.getStatusBitLabel(nBit);
    }

    // override since dataType requires special handling
    @Override
    public void setDataType(int newType) {
        // With undo disabled only the type number is stored; values, ids, format and Modbus range
        // are not converted.
        if (!UndoManager.isEnabled()) {
            basicSetDataType(newType);
            return;
        }

        int currentType = getDataType();
        // An unchanged type or one that fails assertIsValidDataTypeNum is ignored. Valid changes
        // run inside a compound so that the retentive-size signals and the type edit undo as one
        // step.
        if (currentType != newType && assertIsValidDataTypeNum(newType)) {
            UndoManager.beginCompound();
            boolean allowEdit = false;
            try {
                int oldType = getDataType();
                AdcTagSystemId oldSysId = getTagSystemId();
                
                // The requested type is applied. When it is non-retentive, the new system id is
                // taken from toSystemType of that type; otherwise it is the requested type. The
                // retentive flag survives only when the requested type can be retentive.
                int sysType = (TagTypes.isNonRetentiveType(newType)) ? TagTypes.toSystemType(newType) : newType;
                // the new system id is transient; it is not tracked in the dictionary
                AdcTagSystemId newSysId = new AdcTagSystemId(sysType, false);
                boolean newRetval = isRetentiveMode();
                boolean retainStat = !TagTypes.isNonRetentiveType(newType) && newRetval;
                
                // Undo applies the old type with the ids swapped back and the retentive mode the
                // tag had before. The false flag is passed as againReDo.
                allowEdit = runUndoableRetentive(newType, () -> applyDataTypeChange(newType, oldSysId, newSysId, retainStat), oldType, 
                        () -> applyDataTypeChange(oldType, newSysId, oldSysId, newRetval), false);

            } catch (IllegalArgumentException fix) {
                throw fix;
            } finally {
                UndoManager.endCompound(allowEdit);
            }
        }
    }
    
    /**
     * The old id is cleared before the new one is assigned. The type number is stored before the
     * values are converted, since the conversions and the init value repair read the current type.
     * Then the new id is attached, format and forcing are set up for the new type, retentive mode
     * is reapplied with its size signal, and the Modbus range is resized under the new type.
     */
    private void applyDataTypeChange(int newType, AdcTagSystemId oldSysId, AdcTagSystemId newSysId, boolean retainedMode) {
        oldSysId.clear();  // release old from dictionary
        newSysId.setId(); // assign new to dictionary        
        
        int oldType = getDataType();
        super.basicSetDataType(newType);

        convertInitValue(newType);
        convertEditValue(newType);
        super.setTagSystemId(newSysId);

        setDisplayFormatForType();
        initForceable();
        initInitForced();                    
        applyRetentiveMode(retainedMode, true);
        AdjustModbusRange();

        propertyChanged("tagdatatype", oldType, newType);        
    }


    @Override
    public void setTagType(AdcTagDefine.TagDataType tagDataType) {
       // Routes through castDataType, so changing the type here uses the IO-aware cast path rather
       // than setDataType.
       castDataType(tagDataType.getTypeNumber());
    }

    public void castDataType(int newType) {
        int currentType = getDataType();
        if (currentType == newType) {
            return;
        }

        // Type 0 is accepted in addition to the valid type numbers, and an unchanged type returns
        // early. Everything both directions need is captured before the compound begins, so undo
        // can restore the exact previous name, id, IO address and retentive flag.
        if (newType == 0 || AdcTagDefine.TagDataType.isValidTypeNumber(newType)) {
            int oldType = getDataType();
            AdcTagSystemId oldSysId = getTagSystemId();
            AdcTagSystemId newSysId = new AdcTagSystemId(TagTypes.toSystemType(newType), false);
            String ioTagName = getIOAddress();
            // An IO-typed tag with a non-empty address gets an IoTagEdit that is redone when the
            // cast is applied and undone when it is reverted; for MST tags the current comment is
            // passed along with it.
            boolean hadIOTag = TagTypes.isIoType(oldType) && ioTagName != null && !ioTagName.isEmpty();
            EventHub.IoTagEdit ioEdit = hadIOTag ? EventHub.getInstance().createIoTagEdit(oldSysId, oldType, ioTagName,
                    isMstTag() ? getComment() : null) : null;
            String tn = getTagName();
            // A tag named after its own IO address is renamed "Was_" plus that address when the
            // cast is applied, because the cast clears the address; undo gives back the original
            // name and address.
            String oldIoName = hadIOTag && tn.equals(ioTagName) ? "Was_" + ioTagName : tn;
            boolean isRet = isRetentiveMode();
            boolean newRet = !TagTypes.isNonRetentiveType(newType) && isRet;
            boolean aRet = false;
            
            try {
                
                UndoManager.beginCompound();
                AdcProject pdb = getDictionary().getProject();
    
                aRet = runUndoableRetentive(newType, 
                    () -> applyCastDataType(pdb, oldIoName,  oldType, newType, oldSysId, newSysId, newRet, "", 
                                            ioEdit == null?null:() -> ioEdit.redo()), 
                    oldType,
                    () -> applyCastDataType(pdb, tn,  newType, oldType, newSysId, oldSysId, isRet, ioTagName, ioEdit == null?null:() -> ioEdit.undo()), isStringTag() || isArrayTag());
            } catch (IllegalArgumentException fix) {
                throw fix;
            } finally {
                UndoManager.endCompound(aRet);                
            }

            
        }
    }
    
    private void applyCastDataType(AdcProject pdb, String oldIoName, int oldType, int newType, 
        AdcTagSystemId oldSysId, AdcTagSystemId newSysId, boolean newRet, String ioTagName, Runnable ioEdit) {
        // The rename runs first, through the unconditional path (false), so the tag no longer
        // carries the IO-address name before its address is cleared below.
        setTagName(oldIoName, false);
        
    
        oldSysId.clear();
        // at this point there is no IOTag name and the newType is defined and new sysid defined.
        
        newSysId.setId();
        applyRetentiveMode(newRet, true);        
        
        basicSetIOAddress(ioTagName);
        
        basicSetDataType(newType);
        basicSetTagSystemId(newSysId);
        if (ioEdit != null)
            ioEdit.run();
        
	convertInitValue(newType);
	convertInitForceValue(newType);
	// The current value is dropped so that it is rebuilt for the new type the next time it is
	// needed, rather than converted.
	setCurnValue(null); // ensure the curnvalue is recreated!
	convertEditValue(newType);
	validateDisplayFormat();
	defaultForceable();

        // The old type is passed so that the range is released under the type it was allocated
        // with and then re-allocated under the new type; with no Modbus option in the project only
        // the start address is recorded.
        adjustModbusRange(oldType, getModbusStartAddr(), pdb.getModbusAddrOption());
        propertyChanged("tagdatatype", oldType, newType);      
    }
    
    public AdcTagSystemId getCompatibleSysId() {
        // Maps the id's own data type through toSystemType. A new id is created only when the
        // mapped type is a system-id type; otherwise the tag's current id object itself is
        // returned.
        AdcTagSystemId s = getTagSystemId();
        int t = s.getDataType();
        t = TagTypes.toSystemType(t);
        if (TagTypes.isSystemIdType(t)) {
            s = new AdcTagSystemId(t);
        }
        return s;
    }

    private void convertInitValue(int dataType) {
        try {
            AdcDataType value = getInitValue();
            // Array values are converted in place, one element at a time, after their element type
            // is switched; a scalar is replaced by a new value. An IllegalArgumentException from
            // any element is rethrown with a message naming the init value.
            if (TagTypes.isArrayType(dataType)) {
                AdcArray array = (AdcArray)value;
                array.setElementDataType(dataType);
                for (int[] indices = array.getFirstIndex(); indices != null; indices = array.getNextIndex(indices)) {
                    array.setElementValue(convertValue(dataType, array.getElementValue(indices)), indices);
                }                
            } else
                value = convertValue(dataType, value);
            applyInitValue(value);
        } catch (IllegalArgumentException fix) {
            throw new IllegalArgumentException("Cannot convert Init Value to new type", fix);  
        }
    }

    private void convertEditValue(int dataType) {
        try {
            AdcDataType value = getEditValue();
            if (TagTypes.isArrayType(dataType)) {
                AdcArray array = (AdcArray)value;
                array.setElementDataType(dataType);
                for (int[] indices = array.getFirstIndex(); indices != null; indices = array.getNextIndex(indices)) {
                    array.setElementValue(convertValue(dataType, array.getElementValue(indices)), indices);
                }               
            } else
                value = convertValue(dataType, value);
            setEditValue(value);
        } catch (IllegalArgumentException fix) {
            throw new IllegalArgumentException("Cannot convert Edit Value to new type", fix);
        }
    }

    private void convertInitForceValue(int dataType) {
        try {
            AdcDataType value = getInitForceValue();
            // A null init force value, which is how non-forceable tags store it, is passed on as
            // null instead of being converted.
            if (value != null) {
                if (TagTypes.isArrayType(dataType)) {
                    AdcArray array = (AdcArray)value;
                    array.setElementDataType(dataType);
                    for (int[] indices = array.getFirstIndex(); indices != null; indices = array.getNextIndex(indices)) {
                        array.setElementValue(convertValue(dataType, array.getElementValue(indices)), indices);
                    }               
                } else
                    value = convertValue(dataType, value);
            }
            applyInitForceValue(value);
        } catch (IllegalArgumentException fix) {
            throw new IllegalArgumentException("Cannot convert Initial Force Value to new type", fix);
        }
    }
    
    private AdcDataType convertValue(int newType, AdcDataType oldValue) {
        // Float targets take the old value's intBits() as a number, so intBits 5 becomes 5.0.
        // Other targets are created from intValue() and then set again from its decimal text, so
        // the new type's setValue judges whether the number fits; for 300 it parses "300". A
        // RuntimeException there becomes an IllegalArgumentException.
        if (TagTypes.isFloatType(newType)) {
            int x = oldValue.intBits();
            return new AdcFloat32((double) x);
        }
        AdcDataType newValue = TagTypes.createScalarValue(newType, oldValue.intValue());
        try {
            String text = String.valueOf(oldValue.intValue());
            newValue.setValue(text);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Cannot convert value to new type.", e);
        }
        return newValue;
    }

    //override since strLength requires special handling
    @Override
    public int getStrLength() {
        // Non-string tags always report a length of 0; string tags report their element size.
        return isStringTag() ? getElementSize() : 0;
    }

    public void setStrLength(AdcInteger newLength) {
        setStrLength(newLength.intValue());
    }
    
    @Override
    public void setStrLength(int newLength) {
        UndoManager.beginCompound();
        boolean allowEdit = false;
        try {
            int oldLength = getStrLength();

            // The redo side resets the retentive listeners, applies the length and then checks the
            // size, so an oversize result throws from inside redo. The undo side only reapplies
            // the old length. The flags are againReDo true and retentive false.
            allowEdit = runUndoableFull(newLength, () -> {
                resetRetentiveStatus();
                applyStrLength(newLength);
                ensureRetentiveSize();
            }, oldLength, () -> applyStrLength(oldLength), true, false);
            
        } catch (IllegalArgumentException fix) {
            throw fix;
        } finally {
            UndoManager.endCompound(allowEdit);
        }
    }
    
    private void applyStrLength(int newLength) {
        int oldLength = getStrLength();
        basicSetStrLength(newLength);
        AdjustModbusRange();
        // The retentive-size event uses false and true as old and new values, which always differ,
        // so it serves purely as a signal to refresh.
        propertyChanged("strlength", oldLength, newLength);
        propertyChanged("retentivesize", false, true);
    }
    
    @Override
    public void basicSetStrLength(int strLength) {
        // A scalar string resizes its init, edit and current values; the edit and current values
        // are read through BasicTag's getters so that none are created here. For a string array
        // only the elements of the init value are resized. Either way the Modbus range is
        // recomputed, since string tags take more addresses as they grow.
        AdcDataType value = getInitValue();
        if (value instanceof AdcString) {
            AdcString initValue = (AdcString) value;
            initValue.setStrLength(strLength);
            AdcDataType tailValue = super.getEditValue();
            if (tailValue != null && (tailValue instanceof AdcString)) {
                AdcString tail = (AdcString) tailValue;
                tail.setStrLength(strLength);
            }
            tailValue = super.getCurnValue();
            if (tailValue != null && (tailValue instanceof AdcString)) {
                AdcString tail = (AdcString) tailValue;
                tail.setStrLength(strLength);
            }
        } else if (value instanceof AdcArray && isStringTag()) {
            ((AdcArray)value).stream(AdcString.class).forEach(s -> s.setStrLength(strLength));
        }
        AdjustModbusRange();
    }

    @Override
    public void setDeleted(boolean isDeleted) {
        // Not undoable: the flag changes and the event fires at once.
        boolean oldValue = isDeleted();
        super.setDeleted(isDeleted);
        propertyChanged("deleted", oldValue, isDeleted);
    }

    public void setRetentiveMode(Boolean isRetentive, boolean updateList, boolean listOnUndo) {
        // Opens a compound so that this tag's edit and the cascaded edits of all its elements undo
        // together. updateList controls the retentive-size signal on redo and listOnUndo controls
        // it on undo; only the redo side runs the retentive-size check.
        UndoManager.beginCompound();
        Boolean oldValue = isRetentiveMode();
        runUndoable(isRetentive, () -> {
            resetRetentiveStatus();
            applyRetentiveMode(isRetentive, updateList);
            ensureRetentiveSize();
        }, oldValue, () -> applyRetentiveMode(oldValue, listOnUndo));
        // Each element repeats the whole call, including its own edit and check, so nested
        // structures are handled at every depth.
        if (isStructure()) {
            getStructureElements().stream().forEach(elem -> {
                elem.setRetentiveMode(isRetentive, updateList, listOnUndo);
            });
        }
        UndoManager.finishCompound();
    }

    private void applyRetentiveMode(Boolean isRetentive, boolean updateList) {
        Boolean oldValue = isRetentiveMode();
        super.setRetentiveMode(isRetentive);
        propertyChanged("retentivemode", oldValue, isRetentive);
        
        if (updateList) {
            propertyChanged("retentivesize", false, true);
        }
    }

    @Override
    public void setIncludeInExport(boolean includeInExport) {
        // Not undoable; structures pass the flag on to every element, which fire their own events.
        boolean oldValue = isIncludeInExport();
        super.setIncludeInExport(includeInExport);
        propertyChanged("includeinexport", oldValue, includeInExport);
        if (isStructure()) {
            getStructureElements().forEach(elem -> elem.setIncludeInExport(includeInExport));
        }
    }

    @Override
    public void setWiringLabel(String wiringLabel) {
        String oldValue = getWiringLabel();
        runUndoable(wiringLabel, () -> applyWiringLabel(wiringLabel), oldValue, () -> applyWiringLabel(oldValue));
    }

    private void applyWiringLabel(String wiringLabel) {
        String oldValue = getWiringLabel();
        super.setWiringLabel(wiringLabel);
        propertyChanged("wiringlabel", oldValue, wiringLabel);
    }

    @Override
    public int getDefaultModbusStartAddr() {
        // A stored start of 0 means no address is assigned, and then the lowest free start for
        // this tag's size is offered.
        int curModbusStartAddr = getModbusStartAddr();
        return curModbusStartAddr != 0 ? curModbusStartAddr : getMinimumModbusStartAddr();
    }

    public int getModbusAddressUnits() {
        // String tags take AdcString.ModbusSize(strLength) addresses per element and other tags
        // one per element; a three-element string array takes 3 × ModbusSize(length).
        return ((isStringTag() ? AdcString.ModbusSize(getStrLength()) : 1) * getElementCount());
    }

    /**
     * A structure claims no range of its own: the call recurses into the elements, and only leaf
     * tags reallocate at their current start.
     */
    public void AdjustModbusRange() {
        if (!isStructure()) {
            adjustModbusRangeAt(getModbusStartAddr());
        } else {
            getStructureElements().forEach(elem -> elem.AdjustModbusRange());
        }
    }

    private void adjustModbusRangeAt(Integer modbusAddr) {
        AdjustModbusRange(modbusAddr, AdcSystem.getCurrentProject().getModbusAddrOption());
    }

    public void AdjustModbusRange(Integer modbusMemStartAddr, AdcModbusAddress modbusAddrOption) {
        adjustModbusRange(getDataType(), modbusMemStartAddr, modbusAddrOption);
    }

    /**
     * type is the type the current range was allocated under and may differ from getDataType
     * during a cast. With no Modbus option only the start is recorded. Otherwise a non-zero start
     * at or below the base address for the current type is rejected, as is a range that overlaps
     * another tag's. Example: owning 100–103 and moving to 200 with 4 units frees 4 addresses at
     * 100 under the old type, claims 200–203 under the current type, and stores start 200 and last
     * 203.
     */
    private void adjustModbusRange(int type, Integer modbusMemStartAddr, AdcModbusAddress modbusAddrOption) {
        if (modbusAddrOption == null) {
            setModbusStartQuietly(modbusMemStartAddr);
        } else {
            int base = AdcModbusAddress.getBaseAddress(getDataType());
            if (modbusMemStartAddr != 0 && modbusMemStartAddr <= base) {
                throw new IllegalArgumentException("Modbus address " + modbusMemStartAddr + " must be greater than " + base + " for tag named \"" + getTagName() + "\", ID "
                        + getSystemId());
            }

            if (!isModbusRangeAvailable(modbusMemStartAddr, modbusAddrOption)) {
                int modbusMemLastAddr = CalculateModbusLastAddress(modbusMemStartAddr);
                // A range of one address gets the single-address message; a longer one reports the
                // first and last address.
                if (modbusMemStartAddr == modbusMemLastAddr) {
                    throw new IllegalArgumentException("Tag named \"" + getTagName() + "\", ID " + getSystemId() + " needs modbus address " + modbusMemStartAddr
                            + ", but it is already in use.");
                }
                throw new IllegalArgumentException("Tag named \"" + getTagName() + "\", ID " + getSystemId() + " needs modbus addresses " + modbusMemStartAddr + " through "
                        + modbusMemLastAddr + ", but some or all of these are already in use.");
            }

            int curModbusStartAddr = getModbusStartAddr();
            int curModbusLastAddr = getModbusLastAddr();
            
            int neededLast = CalculateModbusLastAddress(modbusMemStartAddr);
            int ov = curModbusLastAddr - curModbusStartAddr + 1;
            int nv = neededLast - modbusMemStartAddr + 1;
            modbusAddrOption.deallocateExplicitNum(type, curModbusStartAddr, ov);
            modbusAddrOption.allocateExplicitNum(getDataType(), modbusMemStartAddr, nv);
            setModbusStartQuietly(modbusMemStartAddr);
            setModbusLastQuietly(neededLast);           
        }
    }

    /**
     * Keeps the current start if the recomputed range still fits there; otherwise it moves the tag
     * to the lowest free start. Old and new counts are computed once when the edit is created, and
     * redo and undo swap the two ranges in the pool and set the addresses through the setters that
     * only fire events.
     */
    public UndoEdit getAdjustModbusRangeUndoEdit(AdcModbusAddress modbusAddrOption) {
        Integer oldModbusStartAddr = getModbusStartAddr();
        Integer oldModbusLastAddr = getModbusLastAddr();
        Integer newModbusStartAddr = isModbusRangeAvailable(oldModbusStartAddr, modbusAddrOption) ? oldModbusStartAddr : getMinimumModbusStartAddr();
        Integer newModbusLastAddr = CalculateModbusLastAddress(newModbusStartAddr);

        int ovModbus = oldModbusLastAddr - oldModbusStartAddr + 1;
        int nvModbus = newModbusLastAddr - newModbusStartAddr + 1;
        return new PropertyUndoEdit(this, new Integer[] { oldModbusStartAddr, oldModbusLastAddr }, new Integer[] { newModbusStartAddr, newModbusLastAddr }) {
            @Override
            public void redo() {
                super.redo();
                modbusAddrOption.deallocateExplicitNum(AdcTag.this.getDataType(), oldModbusStartAddr, ovModbus);
                modbusAddrOption.allocateExplicitNum(AdcTag.this.getDataType(), newModbusStartAddr, nvModbus);
                AdcTag.this.setModbusStartQuietly(newModbusStartAddr);
                AdcTag.this.setModbusLastQuietly(newModbusLastAddr);
            }

            @Override
            public void undo() {
                super.undo();
                modbusAddrOption.deallocateExplicitNum(AdcTag.this.getDataType(), newModbusStartAddr, nvModbus);
                modbusAddrOption.allocateExplicitNum(AdcTag.this.getDataType(), oldModbusStartAddr, ovModbus);
                AdcTag.this.setModbusStartQuietly(oldModbusStartAddr);
                AdcTag.this.setModbusLastQuietly(oldModbusLastAddr);
            }
        };
    }

    @Override
    public int getMinimumModbusStartAddr() {
        return computeAddressWithout(option -> option.nextAvailOffsetNoAlloc(getDataType(), getModbusAddressUnits()));
    }

    @Override
    public int getMaximumModbusStartAddr() {
        return computeAddressWithout(option -> option.lastAvailOffsetNoAlloc(this));
    }

    /**
     * Frees the current range, asks the pool for an offset, adds the type's base address and then
     * re-claims the range. If the pool returns offset 10, the result is base + 10. A start of 0
     * means nothing is held, so nothing is freed or re-claimed.
     */
    private int computeAddressWithout(Function<AdcModbusAddress, Integer> fun) {
        AdcModbusAddress option = AdcSystem.getCurrentProject().getModbusAddrOption();
        int start = getModbusStartAddr();
        int count = getModbusLastAddr() - start + 1;
        if (start > 0)
            option.deallocateExplicitNum(getDataType(), start, count);
        int addr = AdcModbusAddress.getBaseAddress(getDataType()) + fun.apply(option);
        if (start > 0)
            option.allocateExplicitNum(getDataType(), start, count);
        return addr;
    }

    /**
     * The instance initializer plans the whole change once, when the edit is created; redo and
     * undo only replay that plan. When the address changes, prevIoTag is any tag already holding
     * the new address, and the name comes from convertTagName, which renames a tag named after its
     * old address.
     */
    public UndoEdit getSetIOAddressUndoEdit(String newIOAddress, boolean allowDuplicates) {
        String oldIOAddress = getIOAddress();
        return new PropertyUndoEdit(this, oldIOAddress, newIOAddress, false, true) {
            String oldTagName = AdcTag.this.getTagName();
            String newTagName = oldTagName;
            AdcTagSystemId oldSysId = AdcTag.this.getTagSystemId();
            AdcTagSystemId newSysId = oldSysId;
            int newType;
            boolean wasPlaceholder = AdcTag.this.isIOPlaceholder();
            String oldComment = AdcTag.this.getComment();
            String newComment = oldComment;
            AdcTag prevIoTag, placeholderTag;
            TagNameDictionary dictionary = (TagNameDictionary)AdcTag.this.getDictionary();

            {
                if (newIOAddress != null && !newIOAddress.equals(oldIOAddress)) {
                    prevIoTag = dictionary.getTagByIoAddress(newIOAddress);
                    newTagName = AdcTag.this.convertTagName();
                    // Clearing the address switches the tag to a compatible system id and records
                    // its type in newType. Taking an address already held by prevIoTag adopts that
                    // tag's id instead.
                    if (newIOAddress.isEmpty()) {
                        newSysId = AdcTag.this.getCompatibleSysId();
                        newType = newSysId.getDataType();
                    } else if (prevIoTag != null) {
                        newSysId = prevIoTag.getTagSystemId();
                    }

                    // When duplicates are allowed and the tag is leaving a non-empty address, a
                    // placeholder tag keeps that address occupied and the tag's own comment is
                    // cleared. For MST tags the placeholder's comment is the status label looked
                    // up from the address. An MST tag taking over prevIoTag's address inherits
                    // that tag's comment.
                    if (allowDuplicates) {
                        if (!oldIOAddress.isEmpty()) {
                            AdcDataType v = TagTypes.createDefaultValue(AdcTag.this.getDataType());
                            placeholderTag = new AdcTag(oldIOAddress, AdcTag.this.getDataType(), oldSysId, v);
                            placeholderTag.basicSetIOAddress(oldIOAddress);
                            placeholderTag.basicSetComment(AdcTag.this.isMstTag() ? lookupStatusLabel(oldIOAddress) : null);
                            placeholderTag.setIOPlaceholder(true);
                            newComment = "";
                        } else if (prevIoTag != null && AdcTag.this.isMstTag()) {
                            newComment = prevIoTag.getComment();
                        }
                    }
                }
            }

            @Override
            public boolean isSignificant() {
                // A placeholder being replaced always makes the edit significant, even when the
                // compared values are equal.
                return wasPlaceholder || super.isSignificant();
            }

            @Override
            public void redo() {
                super.redo();
                // The tag that held the new address leaves the dictionary before this tag takes
                // over the address.
                if (prevIoTag != null) {
                    dictionary.removeTag(prevIoTag);                    
                }
                // Fields are set through AdcTag.super so that the undoable overrides in this class
                // are bypassed and no nested edits are recorded while the edit replays.
                AdcTag.super.setTagName(newTagName);
                // newType is non-zero only when the address was cleared, so only that case assigns
                // the compatible id in the dictionary.
                if (newType > 0)
                    newSysId.setId(newType);       
                AdcTag.super.setTagSystemId(newSysId);                    
                AdcTag.super.setIOAddress(newIOAddress);
                AdcTag.super.setIOPlaceholder(false);
                AdcTag.super.setComment(newComment);
                
                // The dictionary is given the old name, id and address so that it can find and
                // re-key this tag's entry; the placeholder is added only afterwards.
                dictionary.updateTagFields(AdcTag.this, oldTagName, oldSysId.getSysId(), oldIOAddress);
                if (placeholderTag != null) dictionary.addTag(placeholderTag);
                
                AdcTag.this.propertyChanged("tagname", oldTagName, newTagName);
                AdcTag.this.propertyChanged("systemid", oldSysId, newSysId);
                AdcTag.this.propertyChanged("ioaddress", oldIOAddress, newIOAddress);
                AdcTag.this.propertyChanged("comment", oldComment, newComment);
            }

            @Override
            public void undo() {
                super.undo();                
                // Reverses redo: the placeholder leaves first, the fields are restored, the
                // dictionary is re-keyed from the new values, the id assigned in redo is cleared
                // only when redo assigned it, and the displaced tag is put back.
                if (placeholderTag != null) dictionary.removeTag(placeholderTag);
                
                AdcTag.super.setTagName(oldTagName);
                AdcTag.super.setTagSystemId(oldSysId);
                AdcTag.super.setIOAddress(oldIOAddress);
                AdcTag.super.setIOPlaceholder(wasPlaceholder);
                AdcTag.super.setComment(oldComment);
                
                dictionary.updateTagFields(AdcTag.this, newTagName, newSysId.getSysId(), newIOAddress);
                
                if (newType > 0) {
                    newSysId.clear();
                }
                if (prevIoTag != null) dictionary.addTag(prevIoTag);
                
                AdcTag.this.propertyChanged("tagname", newTagName, oldTagName);
                AdcTag.this.propertyChanged("systemid", newSysId, oldSysId);
                AdcTag.this.propertyChanged("ioaddress", newIOAddress, oldIOAddress);
                AdcTag.this.propertyChanged("comment", newComment, oldComment);
            }
        };
    }

    // --- Modbus Start Address ---
    private boolean isModbusRangeAvailable(int modbusStartAddr, AdcModbusAddress modbusAddrOption) {
        boolean allocateOK = true;
        if (modbusStartAddr != 0) {
            int modbusLastAddr = CalculateModbusLastAddress(modbusStartAddr);
            int oStart = getModbusStartAddr();
            int oLast = getModbusLastAddr();
            int oCount = oLast - oStart + 1, nCount = modbusLastAddr - modbusStartAddr + 1;
            modbusAddrOption.deallocateExplicitNum(getDataType(), oStart, oCount);
            allocateOK = modbusAddrOption.isAvailable(getDataType(), modbusStartAddr, 0, nCount);
            modbusAddrOption.allocateExplicitNum(getDataType(), oStart, oCount);
        }
        return allocateOK;
    }

    /**
     * Allocate the Modbus Address range for this AdcTag.
     * 
     * @param modbusStartAddr
     *            This AdcTag's startModbusAddress will be set to this value.
     * @throws IllegalArgumentException
     *             if the Modbus Address cannot be allocated.
     */
    private void allocateModbusAddress(int modbusStartAddr) {
        AdcModbusAddress modbusAddrOption = getDictionary().getProject().getModbusAddrOption();
        if (!isModbusRangeAvailable(modbusStartAddr, modbusAddrOption)) {
            int modbusLastAddr = CalculateModbusLastAddress(modbusStartAddr);
            if (modbusStartAddr == modbusLastAddr) {
                throw new IllegalArgumentException("Tag named \"" + getTagName() + "\", ID " + getSystemId() + " needs modbus address " + modbusStartAddr
                        + ", but it is already in use.");
            }
            throw new IllegalArgumentException("Tag named \"" + getTagName() + "\", ID " + getSystemId() + " needs modbus addresses " + modbusStartAddr + " through "
                    + modbusLastAddr + ", but some or all of these are already in use.");
        }
        // Claims start through last inclusive; for start 100 and last 103 that is 4 addresses.
        int modbusLastAddr = CalculateModbusLastAddress(modbusStartAddr);
        int rng = modbusLastAddr - modbusStartAddr + 1;
        modbusAddrOption.allocateExplicitNum(getDataType(), modbusStartAddr, rng);
        super.setModbusStartAddr(modbusStartAddr);
        super.setModbusLastAddr(modbusLastAddr);
    }

    /**
     * Setting start 0 and last -1 makes the tag look as if it held nothing (a count of 0), so the
     * check inside allocateModbusAddress frees nothing and then claims the stored start again in
     * the pool.
     */
    public void allocateModbusAddresses() {
        int oInit = getModbusStartAddr();
        basicSetModbusStartAddr(0);
        basicSetModbusLastAddr(-1);
        allocateModbusAddress(oInit);
    }

    @Override
    public void setModbusStartAddr(int modbusStartAddr) {
        // Without a current project the start is only stored, with no range check or allocation.
        if (AdcSystem.getCurrentProject() == null) {
            setModbusStartQuietly(modbusStartAddr);
        } else {
            int oModbusStartAddr = getModbusStartAddr();
            // Passes a null old value to the edit when both the old and new start are 0.
            Integer oldValue = oModbusStartAddr == 0 && modbusStartAddr == 0 ? null : oModbusStartAddr;
            runUndoable(modbusStartAddr, () -> {
                // Redo and undo both go through the full range adjustment, so either direction can
                // throw IllegalArgumentException when the range is taken.
                adjustModbusRangeAt(modbusStartAddr);
            }, oldValue, () -> {
                adjustModbusRangeAt(oModbusStartAddr);
            });
        }
    }

    private void setModbusStartQuietly(Integer modbusStartAddr) {
        int oModbusStartAddr = getModbusStartAddr();
        // A null start is stored as 0, meaning no address.
        int nModbusStartAddr = (modbusStartAddr == null ? 0 : modbusStartAddr);
        super.setModbusStartAddr(nModbusStartAddr);
        propertyChanged("modbusstartaddr", oModbusStartAddr, nModbusStartAddr);
    }

    @Override
    @Deprecated
    public void setModbusLastAddr(int modbusLastAddr) {
        int oModbusLastAddr = getModbusLastAddr();
        // Undoable like the other setters, but changes only the stored last address, not the
        // allocation in the pool.
        runUndoable(modbusLastAddr, () -> setModbusLastQuietly(modbusLastAddr), oModbusLastAddr, () -> setModbusLastQuietly(oModbusLastAddr));
    }

    private void setModbusLastQuietly(int modbusLastAddr) {
        int oModbusLastAddr = getModbusLastAddr();
        super.setModbusLastAddr(modbusLastAddr);
        propertyChanged("modbuslastaddr", oModbusLastAddr, modbusLastAddr);
    }

    /**
     * Returns 0 for a start of 0 or when no project is open. Otherwise the last address is start +
     * count − 1 with the count from the project's Modbus option, so start 100 with 4 addresses
     * gives 103.
     */
    public Integer CalculateModbusLastAddress(int modbusStartAddr) {
        int modbusLastAddr = 0;
        if (modbusStartAddr != 0) {
            AdcProject project = AdcSystem.getCurrentProject();
            if (project != null) {
                modbusLastAddr = modbusStartAddr + project.getModbusAddrOption().getNumAddresses(this) - 1;
            }
        }
        return modbusLastAddr;
    }

    public Integer CalculateModbusLastAddress() {
        return CalculateModbusLastAddress(getModbusStartAddr());
    }

    int getBasicAddressCount() {
        AdcProject project = AdcSystem.getCurrentProject();
        return project != null ? project.getModbusAddrOption().getBasicNumAddresses(this) : 0;
    }

    // --- InitValue ---

    @Override
    public AdcDataType getInitValue() {
        // Every read of the init value through this getter first repairs a missing or wrong-class
        // value, so reading can replace the stored value with a 1×1 default.
        repairInitValues();
        return super.getInitValue();
    }

    // the data types below do not take a user initial value
    public boolean honorsInitValue() {
        int dataType = getDataType();
        return !(dataType == 11 || dataType == 12 || dataType == 21 || dataType == 22 || dataType == 31 || dataType == 32
                || dataType == 41 || dataType == 42 || dataType == 51 || dataType == 52 || dataType == 141 || dataType == 142
                || dataType == 151 || dataType == 152 || dataType == 61 || dataType == 62 || dataType == 160 || dataType == 180
                || dataType == 200 || dataType == 300);

    }

    @Override
    public AdcDataType getDefaultValue() {
        repairInitValues();
        return super.getDefaultValue();
    }

    @Override
    public AdcDataType getEditValue() {
        // Reads the init value through BasicTag to skip the repair. A missing edit value is
        // created lazily as a clone of the init value, or fresh when there is none, and then set
        // through setEditValue.
        AdcDataType value = super.getInitValue();
        AdcDataType edit = super.getEditValue();
        if (edit == null) {
            edit = value != null ? (AdcDataType)value.clone() : TagTypes.createValue(getDataType(), getNumRows(), getNumCols(), null, getStrLength());
            setEditValue(edit);
        }
        // Keeps the edit value's shape in step with the init value: a dimension that differs is
        // reset from getNumCols (dimension 0) or getNumRows (dimension 1).
        if (value != null) {
            int rk = edit.getRank();
            if (rk > 0)
                if (edit.getDimension(0) != value.getDimension(0)) {
                    edit.setDimension(0, getNumCols());
                }
            if (rk > 1)
                if (edit.getDimension(1) != value.getDimension(1)) {
                    edit.setDimension(1, getNumRows());
                }
        }
        return edit;
    }

    @Override
    public void setInitValue(AdcDataType newValue) {
        // Ignored when the tag does not support an init value or the value fails the data-type
        // check.
        if (isInitValueSupported() && assertIsMatchingDataType(newValue, "Init")) {
            AdcDataType initValue = getInitValue();
            runUndoable(newValue, () -> applyInitValue(newValue), initValue, () -> applyInitValue(initValue));
        }
    }

    private void applyInitValue(AdcDataType newValue) {
        AdcDataType initValue = getInitValue();
        super.setInitValue(newValue);
        if (newValue != null) {
            newValue.setDefaultFormat(getDefaultFormat());
        }
        propertyChanged("initvalue", initValue, newValue);
    }

    @Override
    public void setInitValue(AdcDataType newValue, int... indices) {
        // With indices only the addressed element changes, and both directions fire the event with
        // the element values. Without indices this falls through to the whole-value setter.
        if (indices.length > 0) {
            AdcDataType tailValue = getInitValue(indices);
            runUndoable(newValue, () -> {
                super.setInitValue(newValue, indices);
                propertyChanged("initvalue", tailValue, newValue);
            }, tailValue, () -> {
                super.setInitValue(tailValue, indices);
                propertyChanged("initvalue", newValue, tailValue);
            });
        } else {
            setInitValue(newValue);
        }
    }
    
    @Override
    public void setInitForceValue(AdcDataType newValue) {
        if (assertIsMatchingDataType(newValue, "Init Forced")) {
            AdcDataType initForceValue = getInitForceValue();
            runUndoable(newValue, () -> applyInitForceValue(newValue), initForceValue, () -> applyInitForceValue(initForceValue));
        }
    }

    private void applyInitForceValue(AdcDataType newValue) {
        AdcDataType oldValue = getInitForceValue();
        super.setInitForceValue(newValue);
        if (newValue != null) {
            newValue.setDefaultFormat(getDefaultFormat());
        }
        propertyChanged("initforcevalue", oldValue, newValue);
    }

    private void repairInitValues() {
        // Runs only for types that honor an init value and only once a system id exists. The
        // replacement default is 1×1 with string length -1. The diagnostic printouts depend on
        // debugOutput, which nothing in this class sets to true.
        if (honorsInitValue() && getTagSystemId() != null) {
            Class expectClass = TagTypes.getValueClass(getDataType());
            AdcDataType initValue = super.getInitValue();
            // test and repair initValue
            if (initValue == null) {
                AdcDataType defValue = TagTypes.createValue(getDataType(), 1, 1, null, -1);
                if (debugOutput)
                    System.out.println(ErrorLogger.logPrefix() + "init value is null for tag " + getTagName() + " sysid " + getTagSystemId() + ".  Recreating default." );
                basicSetInitValue(defValue);
            } else if (initValue.getClass() != expectClass) {
                AdcDataType defValue = TagTypes.createValue(getDataType(), 1, 1, null, -1);
                if (debugOutput)
                    System.out.println(ErrorLogger.logPrefix() + "init value is wrong type (" + initValue.getClass().getSimpleName() + ") for tag " + getTagName() + " sysid "
                            + getTagSystemId() + ".  Recreating default."); 
                basicSetInitValue(defValue);
            }
        }
        // test and repair init Force Value
        if (supportsForcing() && getTagSystemId() != null) {
            AdcDataType defValue = TagTypes.createValue(getDataType(), 1, 1, null, -1);
            AdcDataType initForceValue = super.getInitForceValue();
            if (initForceValue == null) {
                if (debugOutput)
                    System.out.println(ErrorLogger.logPrefix() + "init Force Value is null for tag " + getTagName() + " sysid " + getTagSystemId() + ".  Recreating default." ); 
                basicSetInitForceValue(defValue);    
            } else if (initForceValue.getClass() != defValue.getClass()) {
                if (debugOutput)
                    System.out.println(ErrorLogger.logPrefix() + "init Force Value is wrong type (" + initForceValue.getClass().getSimpleName() + ") for tag " + getTagName() + " sysid "
                        + getTagSystemId() + ".  Recreating default.");
                basicSetInitForceValue(defValue);    
            }
        }
    }

    // ---remote access---
    @Override
    public void setRemoteAccess(boolean isRemote) {
        boolean oldValue = isRemoteAccess();
        runUndoable(isRemote, () -> applyRemoteAccess(isRemote), oldValue, () -> applyRemoteAccess(oldValue));
    }

    private void applyRemoteAccess(Boolean isRemote) {
        Boolean oldValue = isRemoteAccess();
        EventHub project = EventHub.getInstance();
        if (isRemote != null && oldValue != null) {
            // The 10000-tag limit is checked only when access goes from false to true and both
            // flags are known; the exception is raised from inside the redo action.
            if (isRemote && !oldValue && project.getRemoteAccessCount() >= 10000) {
                throw new IllegalArgumentException("There cannot be more than 10000 Remote Access tags");
            }
        }
        super.setRemoteAccess(isRemote);
        propertyChanged("remoteaccess", oldValue, isRemote);
    }

    public void setElementRemoteAccess(boolean isRemote, int... indices) {
        
        // Does nothing unless the init value is an array; the element is looked up once, so both
        // directions act on the same element object.
        if (getInitValue() instanceof AdcArray) {
            AdcArray ar = (AdcArray)getInitValue();
            AdcDataType element = ar.getElementValue(indices);
            boolean oVal = element.isRemoteAccess();
            runUndoable(isRemote, () -> {
                element.setRemoteAccess(isRemote);
                propertyChanged("remoteaccess", oVal, isRemote);
            }, oVal, () -> {
                element.setRemoteAccess(oVal);
                propertyChanged("remoteaccess", isRemote, oVal);
            });
        }
    }
    
    
    /**
     * Not undoable and fires no event, which suits setting the comment while the tag is being
     * constructed.
     */
    private void applyComment(String newValue) {
        super.setComment(newValue);
    }
    

    @Override
    public void setComment(String newValue) {
        String oldValue = getComment();
        
        // Truncated to maxCommentLength before the edit is built; with a limit of 5, "abcdefg" is
        // stored as "abcde". truncateTo leaves the text whole when the limit is 0 or less.
        String newComment = truncateTo(newValue, maxCommentLength);
            
        runUndoable(newComment, () -> updateComment(newComment), oldValue, () -> updateComment(oldValue));
    }

    @Override
    void setElementComment(String newValue, String  attr) {
        try {
            // A null or empty attribute addresses the tag's main comment. Other attributes keep
            // their own comments, capped at 512 characters. Any exception is logged rather than
            // thrown, so callers never see a failure.
            if (attr == null || attr.isEmpty()) { //topmost comment
                setComment(newValue);
            } else {
                String oldValue = (String) getCommentElements().get(attr);
                String newComment = truncateTo(newValue, 512);
                runUndoable(newComment, () -> applyElementComment(newComment, attr), oldValue, () -> applyElementComment(oldValue, attr));
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        
    }

    /**
     * Public and not undoable: it sets the comment and fires the event, and is what setComment's
     * redo and undo actions call.
     */
    public void updateComment(String newValue) {
        
        String oldComment = getComment();
        super.setComment(newValue);
        propertyChanged("comment", oldComment, newValue);
    }
    
    private void applyElementComment(String newValue, String  attr) {
        String oldValue = (String) getCommentElements().get(attr);
        super.setElementComment(newValue, attr);
        propertyChanged("comment", oldValue, newValue);
    }
    
    private void applyCommentElements(HashMap<String, String> newValue) {
        super.setElementComments(newValue);
    }
    
    
    // ---forceable---
    @Override
    public void setForceable(Boolean isForceable) {
        // The edit also restores the tag's dirty flag. By default redo marks the tag dirty and
        // undo restores the flag it had when the edit was created.
        class ForceableUndoEdit extends PropertyUndoEdit {
            AdcTag owner = AdcTag.this;
            boolean dirtyBefore = owner.isDirty();
            boolean dirtyAfter = true;

            ForceableUndoEdit() {
                super(AdcTag.this, AdcTag.this.isForceable(), isForceable);
            }

            @Override
            public void redo() {
                AdcTag.this.applyForceable(isForceable);
                AdcTag.this.setDirty(dirtyAfter);
                super.redo();
            }

            @Override
            public void undo() {
                AdcTag.this.applyForceable((Boolean) getOldValue());
                AdcTag.this.setDirty(dirtyBefore);
                super.undo();
            }

            @Override
            protected void prepareRedo(Set<Object> statuses, Set<Object> forces) {
                dirtyBefore = true;
                dirtyAfter = statuses.stream().anyMatch(m -> m instanceof ForceableUndoEdit && ((ForceableUndoEdit) m).owner == owner);
                if (!dirtyAfter) {
                    owner.setDirty(false);
                    statuses.add(this);
                }
                super.prepareRedo(statuses, forces);
            }

            @Override
            protected void prepareUndo(Set<Object> statuses, Set<Object> forces) {
                dirtyAfter = true;
                dirtyBefore = statuses.stream().anyMatch(m -> m instanceof ForceableUndoEdit && ((ForceableUndoEdit) m).owner == owner);
                if (!dirtyBefore) {
                    owner.setDirty(false);
                    statuses.add(this);
                }
                super.prepareUndo(statuses, forces);
            }
        }
        UndoManager.addEdit(new ForceableUndoEdit());
    }

    @Override
    public void setForced(boolean isForced) {
        boolean oldValue = isForced();
        super.setForced(isForced);
        propertyChanged("forced", oldValue, isForced());
    }

    private void applyForceable(Boolean isForceable) {
        // Tags that cannot be forced always store null, with no event. The 64-tag limit is checked
        // only when the flag goes from false to true with both values known.
        if (!supportsForcing()) {
            super.setForceable(null);
        } else {
            Boolean oldValue = isForceable();
            EventHub project = EventHub.getInstance();
            if (isForceable != null && oldValue != null) {
                if (isForceable && !oldValue && project.getForceableCount() >= 64) {
                    throw new IllegalArgumentException("There cannot be more than 64 forceable tags");
                }
            }
            super.setForceable(isForceable);
            propertyChanged("forceable", oldValue, isForceable);
        }
    }

    /**
     * Keeps an existing forceable flag and only fills in false when none is set.
     */
    private void initForceable() {
        if (!supportsForcing()) {
            super.setForceable(null);
        } else if (isForceable() == null) {
            super.setForceable(false);
        }
    }

    /**
     * Unlike initForceable, always overwrites the flag with false for tags that can be forced.
     */
    private void resetForceable() {
        if (!supportsForcing()) {
            super.setForceable(null);
        } else {            
            super.setForceable(false);
        }
    }

    /**
     * Goes through applyForceable, so unlike the other two helpers it fires an event and enforces
     * the limit.
     */
    private void defaultForceable() {
        if (!supportsForcing()) {
            applyForceable(null);
        } else if (isForceable() == null) {
            applyForceable(false);
        }
    }

    // null when this tag cannot be forced
    @Override
    public Boolean getForceable() {
        // Callers see null for tags that cannot be forced, whatever BasicTag has stored.
        Boolean val = super.isForceable();
        return supportsForcing() ? val : null;
    }

    private boolean supportsForcing() {
        // Only scalar, non-system, non-string, non-structure tags can be forced.
        return !isSysTag() && !isArrayTag() && !isStructure() && !isStringTag();
    }

    // ---InitForced---
    @Override
    public void setInitForced(Boolean initForced) {
        Boolean oldValue = getInitForced();
        runUndoable(initForced, () -> applyInitForced(initForced), oldValue, () -> applyInitForced(oldValue));
    }

    private void initInitForced() {
        if (!supportsForcing()) {
            // Tags that cannot be forced keep a null init-forced flag. Otherwise the flag becomes
            // false, but only when isForceable() is null.
            super.setInitForced(null);
        } else if (isForceable() == null) {
            super.setInitForced(false);
        }
    }

    private void applyInitForced(Boolean initForced) {
        if (!supportsForcing()) {
            super.setInitForced(null);
        } else {
            Boolean oldValue = getInitForced();
            super.setInitForced(initForced);
            propertyChanged("initforced", oldValue, initForced);
        }
    }

    /**
     * Always overwrites the flag: null for tags that cannot be forced, false otherwise.
     */
    private void resetInitForced() {
        if (!supportsForcing()) {
            super.setInitForced(null);
        } else {
            super.setInitForced(false);
        }
    }

    // null when this tag cannot be forced
    @Override
    public Boolean getInitForced() {
        Boolean val = super.getInitForced();
        return supportsForcing() ? val : null;

    }

    // clears the init force value when this tag cannot be forced
    private void setInitForceValueChecked(AdcDataType value) {
        if (!supportsForcing()) {
            super.setInitForceValue(null);
        } else {
            super.setInitForceValue(value);
        }
    }

    public void initDefaultFormat(AdcDataType.DisplayFormat format) {
        // Not undoable and fires no event. It uses BasicTag's getters, so no value is repaired or
        // created while the format is applied.
        super.setDefaultFormat(format);
        if (super.getInitValue() != null)
            super.getInitValue().setDefaultFormat(format);
        if (super.getCurnValue() != null)
            super.getCurnValue().setDefaultFormat(format);
        if (super.getEditValue() != null)
            super.getEditValue().setDefaultFormat(format);
        if (super.getInitForceValue() != null)
            super.getInitForceValue().setDefaultFormat(format);
    }

    @Override
    public void setDefaultFormat(AdcDataType.DisplayFormat format) {
        AdcDataType.DisplayFormat oldValue = getDefaultFormat();
        runUndoable(format, () -> applyDefaultFormat(format), oldValue, () -> applyDefaultFormat(oldValue));
    }

    /**
     * Unlike initDefaultFormat it reads through this class's getters, so the getEditValue call
     * creates an edit value when there is none.
     */
    private void applyDefaultFormat(AdcDataType.DisplayFormat format) {
        AdcDataType.DisplayFormat oldFmt = getDefaultFormat();
        super.setDefaultFormat(format);
        AdcDataType value;
        if ((value = getInitValue()) != null) {
            value.setDefaultFormat(format);
        }
        if ((value = getCurnValue()) != null) {
            value.setDefaultFormat(format);
        }
        if ((value = getEditValue()) != null) {
            value.setDefaultFormat(format);
        }
        if ((value = getInitForceValue()) != null) {
            value.setDefaultFormat(format);
        }
        propertyChanged("defaultformat", oldFmt, format);
    }

    /**
     * The checks run in order, so a type that is both hex and numeric gets Hex. Types not matched
     * and flagged by keepsDisplayFormat keep their current format; all other types lose it.
     */
    private void initDisplayFormat() {
        int dataType = getDataType();
        if (TagTypes.isHexType(dataType)) {
            initDefaultFormat(AdcDataType.DisplayFormat.Hex);
        } else if (TagTypes.isBitType(dataType)) {
            initDefaultFormat(null);
        } else if (TagTypes.isNumericType(dataType)) {
            initDefaultFormat(AdcDataType.DisplayFormat.Decimal);
        } else if (TagTypes.isStringType(dataType)) {
            initDefaultFormat(AdcDataType.DisplayFormat.ASCII);
        } else if (!TagTypes.keepsDisplayFormat(dataType)) {
            initDefaultFormat(null);
        }
    }

    /**
     * Evented, and unlike initDisplayFormat it gives string and other types no format.
     */
    private void setDisplayFormatForType() {
        int dataType = getDataType();
        if (TagTypes.isHexType(dataType)) {
            applyDefaultFormat(AdcDataType.DisplayFormat.Hex);
        } else if (TagTypes.isBitType(dataType)) {
            applyDefaultFormat(null);
        } else if (TagTypes.isNumericType(dataType)) {
            applyDefaultFormat(AdcDataType.DisplayFormat.Decimal);
        } else {
            applyDefaultFormat(null);
        }
    }

    /**
     * The current format is kept when it appears in getAvailableDisplayFormats; otherwise it falls
     * back as in setDisplayFormatForType.
     */
    private void validateDisplayFormat() {
        int dataType = getDataType();
        boolean goodFormat = false;
        AdcDataType.DisplayFormat format = getDefaultFormat();
        AdcDataType.DisplayFormat[] dfs = getAvailableDisplayFormats();
        for (int i = 0; i < dfs.length; i++) {
            if (dfs[i] == format) {
                goodFormat = true;
                break;
            }
        }

        if (!goodFormat) {
            if (TagTypes.isHexType(dataType)) {
                applyDefaultFormat(AdcDataType.DisplayFormat.Hex);
            } else if (TagTypes.isBitType(dataType)) {
                applyDefaultFormat(null);
            } else if (TagTypes.isNumericType(dataType)) {
                applyDefaultFormat(AdcDataType.DisplayFormat.Decimal);
            } else {
                applyDefaultFormat(null);
            }
        }
    }

    // override to remove Decimal, Binary, Hex and ASCII display formats when those tags don't use them.
    @Override
    public AdcDataType.DisplayFormat getDefaultFormat() {
        AdcDataType.DisplayFormat format = super.getDefaultFormat();
        // Types for which the display formats do not apply always report null, even when BasicTag
        // has one stored.
        return usesDisplayFormat() ? format : null;
    }

    // whether the Decimal, Binary, Hex and ASCII display formats apply to this data type
    private boolean usesDisplayFormat() {
        int dataType = getDataType();
        // Numeric types that are neither bit nor structure types, plus all string types.
        return (TagTypes.isNumericType(dataType) & !TagTypes.isBitType(dataType) & !TagTypes.isStructureType(dataType)) || TagTypes.isStringType(dataType);
    }

    // --- dimensions ---
    public int getRows() {
        return getNumRows();
    }

    public int getCols() {
        return getNumCols();
    }

    public void setRows(int rows) {
        setNumRows(rows);
    }

    public void setCols(int cols) {
        setNumCols(cols);
    }

    /**
     * Rows are dimension 1 and columns dimension 0 of the init value; with no init value both read
     * as 1.
     */
    public int getNumRows() {
        AdcDataType t = getInitValue();
        return t != null ? t.getDimension(1) : 1;
    }

    public void setNumRows(AdcInteger newRows) {
        setNumRows(newRows.intValue());
    }

    public void setNumRows(int newRows) {
        UndoManager.beginCompound();
        boolean allowEdit = false;
        try {
            int oldRows = getNumRows();
            // Rows and columns are also handed to the edit, with the new row count. The redo side
            // runs the retentive check and the undo side only resizes and readjusts the Modbus
            // range. Either side can throw from the Modbus adjustment.
            allowEdit = runUndoableFull(newRows, () -> {
                resetRetentiveStatus();
                applyNumRows(newRows);
                AdjustModbusRange();
                ensureRetentiveSize();
            }, oldRows, () -> {
                applyNumRows(oldRows);
                AdjustModbusRange();
            }, true, true, getNumCols(), newRows);
            // Each element gets the same row count, with its own edit inside this compound.
            if (isStructure()) {
                getStructureElements().forEach(elem -> {
                    elem.setNumRows(newRows);
                });
            }
        } catch (IllegalArgumentException fix) {
            throw fix;
        } finally {
            UndoManager.endCompound(allowEdit);
        }
    }

    private void applyNumRows(int newRows) {
        int oldRows = getInitValue().getDimension(1);
        basicSetNumRows(newRows);
        propertyChanged("numrows", oldRows, newRows);
        propertyChanged("retentivesize", false, true);
    }

    /**
     * Only values of rank 2 or more have a row dimension to change. getEditValue may create the
     * edit value here.
     */
    public void basicSetNumRows(int rows) {
        AdcDataType initValue = getInitValue();
        AdcDataType initForceValue = getInitForceValue();
        AdcDataType editValue = getEditValue();

        if (initForceValue != null && initForceValue.getRank() > 1) {
            initForceValue.setDimension(1, rows);
        }
        if (initValue != null && initValue.getRank() > 1) {
            initValue.setDimension(1, rows);
        }
        if (editValue != null && editValue.getRank() > 1) {
            editValue.setDimension(1, rows);
        }
    }

    public int getNumCols() {
        AdcDataType t = getInitValue();
        return t != null ? t.getDimension(0) : 1;
    }

    public void setNumCols(AdcInteger newCols) {
        setNumCols(newCols.intValue());
    }

    public void setNumCols(int newCols) {
        UndoManager.beginCompound();
        boolean allowEdit = false;
        try {
            int oldCols = getNumCols();
            allowEdit = runUndoableFull(newCols, () -> {
                resetRetentiveStatus();
                applyNumCols(newCols);
                AdjustModbusRange();
                ensureRetentiveSize();
            }, oldCols, () -> {
                applyNumCols(oldCols);
                AdjustModbusRange();
            }, true, true, newCols, getNumRows());
            // Elements whose rank matches the structure's rank take the new column count; the
            // others have their row count set to it instead. For a structure of rank 1, an element
            // of rank 2 gets setNumRows(newCols).
            if (isStructure()) {
                int oRank = getRank();
                getStructureElements().forEach(elem -> {
                    Runnable action = elem.getRank() == oRank ? () -> elem.setNumCols(newCols) : () -> elem.setNumRows(newCols);
                    action.run();
                });
            }
        } catch (IllegalArgumentException fix) {
            throw fix;
        } finally {
            UndoManager.endCompound(allowEdit);
        }
    }

    private void applyNumCols(int newCols) {
        int oldCols = getInitValue().getDimension(0);
        basicSetNumCols(newCols);
        propertyChanged("numcols", oldCols, newCols);
        propertyChanged("retentivesize", false, true);
    }

    public void basicSetNumCols(int cols) {
        AdcDataType initValue = getInitValue();
        AdcDataType initForceValue = getInitForceValue();
        AdcDataType editValue = getEditValue();

        if (initForceValue != null && initForceValue.getRank() > 0) {
            initForceValue.setDimension(0, cols);
        }
        if (initValue != null && initValue.getRank() > 0) {
            initValue.setDimension(0, cols);
        }
        if (editValue != null && editValue.getRank() > 0) {
            editValue.setDimension(0, cols);
        }
    }

    @Override
    public void setDimensions(int[] dimensions) {
        // dimensions[0] is the column count and dimensions[1] the row count. Each dimension is set
        // in its own compound, so they undo as separate steps.
        setNumCols(dimensions[0]);
        if (dimensions.length > 1) {
            setNumRows(dimensions[1]);
        }

    }

    // --- misc ---
    public void setAll(AdcTag tag) {
        // Copies every property of the given tag onto this one as a single undoable edit.
        UndoManager.addEdit(new CopyTagUndoEdit(tag));
    }

    // copies all properties of another tag onto this one as one undoable edit
    private class CopyTagUndoEdit extends PropertyUndoEdit {
        AdcTag oldTag, newTag;
        UndoEdit dataTypeChangeEdit;
        boolean wasPlaceholder;
        String ioAddressToSet;
        AdcTagSystemId systemId;
        boolean ownsSystemId;
        List<CopyTagUndoEdit> elementEdits;
        TagNameDictionary dictionary = (TagNameDictionary)AdcTag.this.getDictionary();
        AdcProject project = dictionary.getProject();

        CopyTagUndoEdit(AdcTag t) {
            // The old value is a clone of this tag taken when the edit is created. Undo restores
            // that snapshot, not the state at undo time.
            super(AdcTag.this, AdcTag.this.clone(), t);
            oldTag = (AdcTag) getOldValue();
            newTag = t;
            // An IO-tag edit is needed only when the data types differ and the two tags are not
            // both user tags.
            dataTypeChangeEdit = t.getDataType() == AdcTag.this.getDataType() || (t.isUserTag() && AdcTag.this.isUserTag()) ? null : EventHub.getInstance().createIoTagEdit(AdcTag.this.getTagSystemId(),
                    AdcTag.this.getDataType(), AdcTag.this.getIOAddress(), AdcTag.this.isMstTag() ? AdcTag.this.getComment() : "");
                    
            wasPlaceholder = AdcTag.this.isIOPlaceholder() && !t.getTagName().equals(t.getIOAddress());
            
            // A type change clears this tag's IO address; otherwise the current address is kept.
            ioAddressToSet = dataTypeChangeEdit == null ?  AdcTag.this.getIOAddress() : "";
            
            // Without a type change the source's id is adopted. With one, the compatible id is
            // used when this tag's id still matches its own type; otherwise a new id for the
            // source's type is built.
            systemId = dataTypeChangeEdit == null ? t.getTagSystemId() : AdcTag.this.getTagSystemId().getDataType() == AdcTag.this.getDataType() ? AdcTag.this
                    .getCompatibleSysId() : new AdcTagSystemId(t.getDataType());

            // The edit owns the id when it belongs to neither tag, or when its sysId string is
            // empty, and then clears it on undo.
            ownsSystemId = (systemId != t.getTagSystemId() && systemId != AdcTag.this.getTagSystemId()) || systemId.getSysId().isEmpty();

            if (AdcTag.this.isStructure() && t.isStructure()) {
                // Pairs each element of this structure with the source element of the same name.
                // Pairs are kept only when the source element exists and compareTo differs, and
                // each kept pair becomes a nested edit run with this one.
                elementEdits = AdcTag.this.getStructureElements().stream().map(m -> new AbstractMap.SimpleEntry<AdcTag, AdcTag>(m, (AdcTag)t.getElementByName(m.getElementTagName())))
                        .filter(v -> v.getValue() != null && v.getKey().compareTo(v.getValue()) != 0).map(v -> v.getKey().new CopyTagUndoEdit(v.getValue()))
                        .collect(Collectors.toList());
            }
        }

        @Override
        public boolean isSignificant() {
            // The last Modbus address is left out because it follows from the start address and
            // the type.
            return dataTypeChangeEdit != null || wasPlaceholder || ownsSystemId || differs(AdcTag::getDataType) || differs(AdcTag::getTagName)
                    || !ioAddressToSet.equals(oldTag.getIOAddress())
                    // the last Modbus address is not compared
                    || differs(AdcTag::isRetentiveMode) || differs(AdcTag::getWiringLabel)
                    || differs(AdcTag::getModbusStartAddr) || differs(AdcTag::getInitValue)
                    || differs(AdcTag::getComment) || differs(AdcTag::isForceable)
                    || differs(AdcTag::getInitForced) || differs(AdcTag::getInitForceValue) || differs(AdcTag::isRemoteAccess)
                    || differs(AdcTag::getDefaultFormat) || differs(AdcTag::getCommentElements) || differs(AdcTag::getShowBOWDetails) || differs(AdcTag::getShowBOWMap);
        }
        
        /**
         * Null-safe equality: two nulls count as equal and one null as different.
         */
        private boolean differs(Function<AdcTag, Object> fun) {
            Object now = fun.apply(newTag);
            Object old = fun.apply(oldTag);
            return now != null ? !now.equals(old) : old != null;
        }
        

        /**
         * Frees the old tag's range under its type and claims the new tag's range under its type;
         * undo calls it with the tags swapped.
         */
        private void swapModbusRange(AdcTag oldTag, AdcTag newTag) {
            AdcModbusAddress modbusAddrOption = project.getModbusAddrOption();
            
            modbusAddrOption.deallocateExplicitRange(oldTag.getDataType(), oldTag.getModbusStartAddr(),oldTag.getModbusLastAddr());
            modbusAddrOption.allocateExplicitRange(newTag.getDataType(),  newTag.getModbusStartAddr(),newTag.getModbusLastAddr());
        }


        
        @Override
        public void redo() {
            super.redo();
            // The id is assigned before the copy so the tag takes an id that is already
            // registered. The dictionary is then re-keyed from the old snapshot's name, id and
            // address.
            systemId.setId();
            AdcTag.this.copyFromTag(project, newTag, systemId, ioAddressToSet,AdcTag.this.isStructureElement());
            
            swapModbusRange(oldTag, newTag);
            dictionary.updateTagFields(AdcTag.this, oldTag.getTagName(),  oldTag.getSystemId(), oldTag.getIOAddress());
            
            // Either the IO-tag edit runs or, when replacing a placeholder, the placeholder flag
            // is cleared, never both.
            if (dataTypeChangeEdit != null) {
                dataTypeChangeEdit.redo();
            } else if (wasPlaceholder) {
                AdcTag.this.setIOPlaceholder(false);
            }            
            if (elementEdits != null) {
                elementEdits.forEach(edit -> edit.redo());
            }
            AdcTag.this.propertyChanged("tagdatatype", oldTag.getDataType(), newTag.getDataType());
            AdcTag.this.propertyChanged("tagname", oldTag.getTagName(), newTag.getTagName());
            AdcTag.this.propertyChanged("systemid", oldTag.getTagSystemId(), systemId);
            AdcTag.this.propertyChanged("ioaddress", oldTag.getIOAddress(), ioAddressToSet);
            AdcTag.this.propertyChanged("comment", oldTag.getComment(), newTag.getComment());
        }

        @Override
        public void undo() {
            super.undo();
            // The IO-tag edit is undone before the snapshot is copied back, mirroring redo in
            // reverse.
            if (dataTypeChangeEdit != null) {
                dataTypeChangeEdit.undo();
            } else if (wasPlaceholder) {
                AdcTag.this.setIOPlaceholder(true);
            }
            
            AdcTagSystemId oSystem = oldTag.getTagSystemId();
            AdcTag.this.copyFromTag(project, oldTag, oSystem, oldTag.getIOAddress(),AdcTag.this.isStructureElement());
            
            swapModbusRange(newTag, oldTag);
            dictionary.updateTagFields(AdcTag.this, newTag.getTagName(),  systemId.getSysId(), ioAddressToSet);
            
            if (elementEdits != null) {
                elementEdits.forEach(edit -> edit.undo());
            }
            AdcTag.this.propertyChanged("tagdatatype", newTag.getDataType(), oldTag.getDataType());
            AdcTag.this.propertyChanged("tagname", newTag.getTagName(), oldTag.getTagName());
            AdcTag.this.propertyChanged("systemid", systemId, oSystem);
            AdcTag.this.propertyChanged("ioaddress", ioAddressToSet, oldTag.getIOAddress());
            AdcTag.this.propertyChanged("comment", newTag.getComment(), oldTag.getComment());
            
            // The owned id is cleared only after the events have fired, so listeners still receive
            // a registered id.
            if (ownsSystemId) {
                systemId.clear();
            }
        }

    }

    /**
     * Structure elements keep their own type and id and take only the other fields. Most fields
     * use basic setters and record no edits, but forceable, init forced, force value, remote
     * access and format go through the apply helpers. Those fire events and can throw at the 64
     * forceable or 10000 remote-access limits, leaving the copy part-done.
     */
    private void copyFromTag(AdcProject project, AdcTag src, AdcTagSystemId systemId, String IOAddress, boolean isElement) {
        assert isStructure() == src.isStructure();
        
        if (!isElement) {
            basicSetDataType(src.getDataType());
            basicSetTagSystemId(systemId);
        }
        
        basicSetIOAddress(IOAddress);

        basicSetTagName(src.getTagName());
        basicSetRetentiveMode(src.isRetentiveMode());
        super.setWiringLabel(src.getWiringLabel());
        basicSetModbusStartAddr(src.getModbusStartAddr());
        basicSetModbusLastAddr(src.getModbusLastAddr());

        basicSetInitValue(src.getInitValue());
        basicSetComment(src.getComment());
        applyForceable(src.getForceable());
        applyInitForced(src.getInitForced());
        applyInitForceValue(src.getInitForceValue());
        applyRemoteAccess(src.isRemoteAccess());
        applyDefaultFormat(src.getDefaultFormat());
        applyCommentElements(src.getCommentElements());
        super.setShowBOWDetails(src.getShowBOWDetails());
        super.setShowBOWMap(src.getShowBOWMap());
    }

    // Collects the members, including those of the structure elements.
    @Override
    public List<AdcDataOperand> getMembers(Class<? extends AdcAbstractTag> type) {
        // For structures the members of every non-null element, and recursively of their elements,
        // are added after the tag's own members.
        List<AdcDataOperand> list = new ArrayList<>(super.getMembers(type));
        if (isStructure()) {
            getStructureElements().stream().filter(e -> e != null).forEach(e -> list.addAll(e.getMembers(type)));
            return list;
        }
        return list;
    }

    @Override
    public int compareTo(Object o) {
        // Tags are ordered first by system id and then by name; anything that is not an AdcTag is
        // compared by name only.
        int result = -1;
        if (o instanceof AdcTag) {
            AdcTag t = (AdcTag) o;
            int i = getSystemId().compareTo(t.getSystemId());
            result = i != 0 ? i : compareTagName(t);
        } else {
            result = compareTagName(o);
        }
        return result;
    }

 

    /**
     * Returns the text unchanged when the limit is 0 or less, or when it already fits.
     */
    private String truncateTo(String val, int size) {
        if (size > 0 && val.length() > size)
            return val.substring(0,size);
        return val;
    }
    
    /**
     * Plain state: no undo and no events, and null until set.
     */
    private Boolean onCpu;

    public Boolean isOnCpu() {
        return onCpu;
    }

    public void setOnCpu(Boolean onCpu) {
        this.onCpu = onCpu;
    }
    
    @Override
    public boolean isValid() {
        return true;
    }

    // property change support
    private void propertyChanged(String property, Object oldValue, Object newValue) {
        // Fires on the tag's own listeners first, then on listeners registered for the whole class
        // through PropertyChangeHub.
        super.firePropertyChange(property, oldValue, newValue);
        PropertyChangeHub.fireClassPropertyChange(this, property, oldValue, newValue);
    }

    public static void classAddPropertyChangeListener(PropertyChangeListener p) {
        PropertyChangeHub.addClassListener(AdcTag.class, p);
    }

    public static void classAddPropertyChangeListener(String s, PropertyChangeListener p) {
        PropertyChangeHub.addClassPropertyListener(AdcTag.class, s, p);
    }

    public static void classRemovePropertyChangeListener(PropertyChangeListener p) {
        PropertyChangeHub.removeClassListener(AdcTag.class, p);
    }

    public static void classRemovePropertyChangeListener(String s, PropertyChangeListener p) {
        PropertyChangeHub.removeClassPropertyListener(AdcTag.class, s, p);
    }

    private <T> boolean runUndoableRetentive(T newValue, UndoEdit.RedoAction redoAction, T oldValue, UndoEdit.UndoAction undoAction, boolean againReDo) {
        // Places one action edit before and one after the property edit, each carrying the
        // retentive-size signal on one side only, so the signal is raised around the change on
        // both redo and undo. Both actions run inside rehashTag, so the dictionary re-indexes the
        // tag around the change of type and id.
        UndoManager.addActionEdit(null, () -> propertyChanged("retentivesize", false, true));
        boolean ret =  runUndoableFull(newValue, () -> getDictionary().rehashTag(this, () -> redoAction.redo()), oldValue, () -> getDictionary().rehashTag(this, () -> undoAction.undo()), againReDo, true) ;
        UndoManager.addActionEdit(() -> propertyChanged("retentivesize", false, true), null);
        return ret;
    }

    private <T> boolean runUndoable(T newValue, UndoEdit.RedoAction redoAction, T oldValue, UndoEdit.UndoAction undoAction) {
        return runUndoableFull(newValue, redoAction, oldValue, undoAction, false, false);
    }

    private <T> boolean runUndoableFull(T newValue, UndoEdit.RedoAction redoAction, T oldValue, UndoEdit.UndoAction undoAction, boolean againReDo, boolean retentive, int... dims) {
        // The boolean from UndoManager.addEdit is what the compound-opening setters pass to
        // endCompound.
        return UndoManager.addEdit(new PropertyUndoEdit(this, oldValue, newValue, againReDo, retentive, redoAction, undoAction, dims));
    }

    
}
