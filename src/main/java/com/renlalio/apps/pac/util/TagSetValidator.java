/*
 * Checks a set of instruction operand entries against the tag dictionary before they are accepted,
 * showing a modal error dialog for the first problem it finds. Each check sorts the entries into
 * plain, array and bit-of-word tags, then resolves every name against its dictionary. If undefined
 * names remain and are allowed, a TagEditorDialog is opened inside an undo compound edit so the
 * user can create them. After that, definitions, array indices and bit indices are checked again.
 * The constructor builds the collections once. The public validate methods run the checks in a
 * fixed order and stop at the first one that fails.
 */
package com.renlalio.apps.pac.util;

import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcArrayTag;
import com.renlalio.common.model.tag.AdcBitOfWordTag;
import com.renlalio.common.model.tag.AdcConstTag;
import com.renlalio.common.model.tag.AdcDataType;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.BasicTag;

import java.awt.Window;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import unnamed.DataTypeSpec;
import unnamed.ErrorLogger;
import unnamed.OperandProperty;
import unnamed.DataType;
import unnamed.TagDictionary;
import unnamed.TagStructureException;
import unnamed.TagTypes;
import unnamed.ValueProperty;

/**
 * One instance holds the operands of one form; every public check walks the same collections built
 * in the constructor.
 */
public class TagSetValidator {

    /**
     * Used in two ways: more conflicting entries than this gives a count instead of names, and the
     * joined label text is appended only while its character length is at most this value.
     */
    private final int labelLimit = 10;
    
    private Window parentWindow;
    
    /**
     * May carry parenthesised suffixes such as "(1),(2)"; the checks strip them with a regex
     * before comparing names.
     */
    private String structureName = "";
    
    /**
     * When non-empty, an existing structure tag must report this type name; it is also the type
     * whose elements structureContainsElement is asked about.
     */
    private String structureTypeName = "";
    
    /**
     * Union of both constructor collections in a HashSet, so only entries that are equal to each
     * other collapse.
     */
    private Collection<? extends OperandProperty> allTags;
    
    /**
     * Ordered by tag name ignoring case, so two entries whose names differ only in case, or that
     * both have no name, keep just the first one added.
     */
    private Collection<? extends OperandProperty> sortedTags;
    
    /**
     * Holds the constructor's tags argument; checkEntriesPresent reads only this collection when
     * looking for missing values.
     */
    private Collection<? extends OperandProperty> entries;
    
    /**
     * Not called here; it is only passed on to TagEditorDialog.
     */
    private Function<List<AdcAbstractTag>, Boolean> validator;
    
    /**
     * When true, checkArrayTags rejects a row index on a tag defined as a one-dimensional array.
     */
    private boolean strictIndexing = true;
    
    /**
     * Upper bound used for the constant text-length check of type 113 in checkTagDefinitions.
     */
    private int maxStringLength;
    
    /**
     * Forwarded to the editor dialog through enablePreviewFirst before it is shown.
     */
    private boolean previewFirst = false;

    public TagSetValidator(Window parentWindow, Collection<? extends OperandProperty> entries, Collection<? extends OperandProperty> tags) {
        this(parentWindow, "", "", entries, tags);
    }
    
    /**
     * The flag is set after delegation because the delegated constructor leaves it false.
     */
    public TagSetValidator(Window parentWindow, Collection<? extends OperandProperty> entries, Collection<? extends OperandProperty> tags, boolean previewFirst) {
        this(parentWindow, "", "", entries, tags);
        this.previewFirst = previewFirst;
    }

    /**
     * Delegates with a default maximum string length of 128.
     */
    public TagSetValidator(Window parentWindow, String structureName, String structureTypeName, Collection<? extends OperandProperty> entries, Collection<? extends OperandProperty> tags) {
        this(parentWindow, structureName, structureTypeName, entries, tags, 128);
    }

    public TagSetValidator(Window parentWindow, String structureName, String structureTypeName, Collection<? extends OperandProperty> entries, Collection<? extends OperandProperty> tags, int maxStringLength) {
        this.structureName = structureName;
        this.structureTypeName = structureTypeName;
        this.maxStringLength = maxStringLength;
        this.parentWindow = parentWindow;

        // Locals shadow the fields so the sets can be filled before the fields are assigned.
        Set<OperandProperty> allTags = new HashSet<>();
        // Orders entries by operand tag name without case; a null operand or null name sorts
        // first, and two nulls compare equal.
        Set<OperandProperty> sortedTags = new TreeSet<>(new Comparator<OperandProperty> () {
            @Override
            public int compare(OperandProperty entry1, OperandProperty entry2) {
                AdcDataOperand op1 = (AdcDataOperand) entry1.getValue();
                AdcDataOperand op2 = (AdcDataOperand) entry2.getValue();
                String tagName1 = op1 != null ? op1.getTagNameData(): null;
                String tagName2 = op2 != null ? op2.getTagNameData(): null;
                // Example: "Tank1" and "TANK1" compare as 0, so the TreeSet keeps only the first
                // of them and the second is never checked through sortedTags.
                int result =  tagName1 == null && tagName2 == null ? 0 :
                       tagName1 == null ? -1: 
                       tagName2 == null ? 1 : tagName1.compareToIgnoreCase(tagName2);
                return result;
            }
        });
        // Entries are added before tags, so when names tie in sortedTags it is the entries element
        // that stays.
        if (entries != null) {
            allTags.addAll(entries);
            sortedTags.addAll(entries);
        }
        if (tags != null) {
            allTags.addAll(tags);
            sortedTags.addAll(tags);
        }

        this.allTags = allTags;
        this.sortedTags = sortedTags;
        // The entries field takes the tags argument on purpose of the required-value check; the
        // entries argument only feeds the two sets.
        this.entries = tags;
    }
    
    public void setValidator(Function<List<AdcAbstractTag>, Boolean> val) {
        this.validator = val;
    }
    
    public void setStrictIndexing(boolean val) {
        this.strictIndexing = val;
    }

    /**
     * The required-value check runs first and shows its own message. The sorted pass may open the
     * editor dialog for undefined names. The full pass then runs with undefined names forbidden,
     * so anything still missing is reported rather than offered again.
     */
    public boolean verify() {
        return validateRequired() && checkTagCollection(sortedTags, true) && checkTagCollection(allTags, false);
    }

    /**
     * reportEntries only controls whether missing values produce a dialog; a missing value fails
     * the check either way.
     */
    public boolean validateEntries(boolean allowUndefined, boolean reportEntries) {
        return checkEntriesPresent(reportEntries) && checkTagCollection(sortedTags, allowUndefined) && checkTagCollection(allTags, false);
    }

    /**
     * Same as validateEntries with the missing-value dialog always shown.
     */
    public boolean validateDefined(boolean allowUndefined) {
        return validateEntries(allowUndefined, true);
    }

    /**
     * Runs the sorted pass alone, so undefined names may be created but no required-value check is
     * done.
     */
    public boolean validateTags() {
        return checkTagCollection(sortedTags, true);
    }

    /**
     * Pipeline for one collection: categorise, check definitions, check the structure tag,
     * optionally create undefined tags in the dialog, then check again and finish with array and
     * bit checks. Each stage shows its own dialog and returns false on the first failure.
     */
    private boolean checkTagCollection(Collection<? extends OperandProperty> tags, boolean allowUndefined) {
        List<OperandProperty> definedTags = new ArrayList<>(),
                arrayTags = new ArrayList<>(),
                bitTags = new ArrayList<>();
        // Kept parallel to definedTags: index i holds the dimensions proposed for the i-th defined
        // entry, or null.
        List<int[]> definedIndices = new ArrayList<>();
        if (!categorizeTags(tags, definedTags, definedIndices, arrayTags, bitTags)) {
            return false;
        }
        
        List<OperandProperty> undefinedTags = new ArrayList<>();
        List<int[]> undefinedIndices = new ArrayList<>();
        // First pass: undefined but well-formed names are only collected here, not reported.
        if (!checkTagDefinitions(definedTags, definedIndices, undefinedTags, undefinedIndices)) {
            return false;
        }
        
        // Strips every parenthesised group with an optional leading comma, e.g. "Pump(2),(3)"
        // becomes "Pump". This local shadows the field of the same name.
        String structureTypeName = structureName.replaceAll("\\(.*?\\)(,?\\(.*?\\))*","");
        
        if (structureTypeName.length() > 0 && !definedTags.isEmpty()) {
            // The first defined entry's dictionary is the one searched for the structure tag.
            TagDictionary global = definedTags.get(0).getDictionary();
            AdcAbstractTag existingTypeTag = global != null ? global.getTag(structureTypeName) : null;
            
            if (existingTypeTag != null) {
                if (!existingTypeTag.isStructure()) {
                    JOptionPane.showMessageDialog(parentWindow,
                            "The chosen Structure tag (" + structureTypeName + ") already exists but it is not a structure.",
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                } else if (!this.structureTypeName.isEmpty() && !this.structureTypeName.equals(existingTypeTag.getStructureTypeName())) {
                    JOptionPane.showMessageDialog(parentWindow,
                            "The chosen Structure tag (" + structureTypeName + ") already exists but it is not a the right kind of structure.",
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }
        
        // An entry whose tag name equals the structure name, ignoring case, is rejected only when
        // that entry has a non-empty structure name field.
        for (OperandProperty entry : definedTags) {
            
            if (structureName.length() > 0 && structureName.equalsIgnoreCase(((AdcDataOperand)entry.getValue()).getTagNameData())) {
                String structNameField = entry.getStructureName();
                if (structNameField != null && !structNameField.isEmpty()) {
                String label = entry.getLabel();

                JOptionPane.showMessageDialog(parentWindow,
                        "The " + label + " and the Structure can not be the same tag.",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);

                return false;
                }
            }

            
        }
        

        
        // When undefined names are not allowed they are listed, e.g. "A, B", instead of offering
        // the dialog.
        if (!allowUndefined && undefinedTags.size() > 0) {
            StringBuilder msg = new StringBuilder();
            for (OperandProperty tag : undefinedTags) {
                msg.append(((AdcDataOperand)tag.getValue()).getTagNameData()).append(", ");
            }
            // Removes the trailing ", " left by the loop.
            msg.delete(msg.lastIndexOf(","), msg.length());
            JOptionPane.showMessageDialog(parentWindow,
                    "Undefined tag(s): " + msg.toString(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);

            return false;
        }
        
        // Example: with structureName "Pump(2)" the prefix is "Pump", so an undefined "Pump.speed"
        // passes here while "Valve.x" is reported as an invalid structure name.
        if (!structureName.isEmpty()) {
            String undefinedStruct = undefinedTags.stream()
                    .map(e -> ((AdcDataOperand)e.getValue()).getTagNameData())
                    .filter(name -> name.contains(".") && !name.startsWith(structureTypeName + "."))
                    .collect(Collectors.joining(", "));
            
            if (!undefinedStruct.isEmpty()) {
                JOptionPane.showMessageDialog(parentWindow,
                    "The structure name is invalid: " + undefinedStruct,
                    "Error",
                    JOptionPane.ERROR_MESSAGE);

                return false;
            }
        }
        
        // Everything the dialog creates belongs to one compound edit, so a cancel or a failed
        // recheck can be reverted together.
        UndoManager.beginCompoundEdit();
        
        if (undefinedTags.size() > 0) {
            try {
                TagEditorDialog dialog = new TagEditorDialog(parentWindow, undefinedTags, undefinedIndices, structureName, this.structureTypeName, validator);
                if (previewFirst) {
                    dialog.enablePreviewFirst();
                }
                
                dialog.setVisible(true);

                // A dismissed dialog rolls back the compound edit and fails the whole check.
                if (!dialog.isAccepted()) {
                    UndoManager.cancelCompoundEdit();
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }

        // The lists are reused for the recheck; the tags just created in the dialog should now
        // resolve in the dictionary.
        undefinedTags.clear();
        undefinedIndices.clear();
        
        // The array and bit checks run only after all names resolve, because they read definitions
        // from the dictionary. The result decides through endCompoundEdit what happens to the
        // compound edit.
        boolean valid = checkTagDefinitions(definedTags, definedIndices, undefinedTags, undefinedIndices)
                && checkArrayTags(arrayTags)
                && checkBitTags(bitTags);
        UndoManager.endCompoundEdit(valid);
        return valid;
    }

    /**
     * Sorts entries into the output lists and collects problems by category instead of stopping at
     * the first one. Every add to definedTags is paired with one add to nvidIndices, so the two
     * lists stay index-aligned. Reporting happens once, at the end.
     */
    private boolean categorizeTags(Collection<? extends OperandProperty> allEntries, List<OperandProperty> definedTags, List<int[]> nvidIndices, List<OperandProperty> arrayTags, List<OperandProperty> bitTags) {
        Map<String, Set<String>> invalidNames = new LinkedHashMap<>();
        Set<String> nonConstantIndices = new LinkedHashSet<>();
        Map<AdcAbstractTag, Map.Entry<String, String>> outOfBoundIndices = new LinkedHashMap<>();
        Map<AdcAbstractTag, String> invalidConstants = new LinkedHashMap<>();
        
        for (OperandProperty entry : allEntries) {
            DataTypeSpec spec = entry.getDataTypeSpec();
            // Entries without a type specification are not validated at all.
            if (spec == null) {
                continue;
            }
            
            String label = entry.isStructureEntry() ? "Structure" : entry.getLabel();
            AdcDataOperand dataOp = (AdcDataOperand) entry.getValue();
            AdcAbstractTag tag = dataOp == null ? null : dataOp.getTag();
            // For structure entries, messages name the root tag rather than the element tag.
            AdcAbstractTag associatedTag = entry.isStructureEntry() && tag != null ? tag.getRootTag() : null;
            if (associatedTag == null) {
                associatedTag = tag;
            }
            
            if (tag instanceof AdcArrayTag) {
                arrayTags.add(entry);
                AdcArrayTag arrayTag = (AdcArrayTag)tag;
                
                AdcDataOperand arrayRef = arrayTag.getArrayTagRef();
                AdcDataOperand colRef = arrayTag.getColTagRef();
                AdcDataOperand rowRef = arrayTag.getRowTagRef();
                
                AdcAbstractTag rootTag = arrayRef.getTag();
                // Non-constant array indices are themselves checked as operands that must accept
                // an integer.
                DataTypeSpec indexSpec = new DataTypeSpec(DataType.INTEGER_IN);
                
                // A base tag that has a nonzero type but is not an array cannot be indexed.
                if (rootTag.getDataType() != 0 && !rootTag.isArrayTag()) {
                    String category = "Invalid array type for";
                    invalidNames.putIfAbsent(category, new LinkedHashSet<>());
                    invalidNames.get(category).add("'" + associatedTag.getTagName() + "'");
                }
                else if (spec.allowsNonConstantIndex() || arrayTag.hasConstIndex()) {
                    // Copies the spec and adds one array dimension per index, so the base is
                    // looked up, or created in the dialog, as an array.
                    DataTypeSpec uiSearchSpec = new DataTypeSpec(spec);
                    uiSearchSpec.addArrayDimension();
                    if (rowRef != null) {
                        uiSearchSpec.addArrayDimension();
                    }
                    definedTags.add(new ValueProperty(entry, arrayRef, uiSearchSpec));

                    // Added to the list before it is filled, so the later writes to this same
                    // array object are what the dialog sees; {1, 1} stays for any index that is
                    // not a usable constant.
                    int[] dimArray = new int[] {1, 1};
                    nvidIndices.add(dimArray);

                    if (colRef.getData() instanceof AdcConstTag) {
                        AdcConstTag colIndex = (AdcConstTag) colRef.getTag();
                        int dim = colIndex.getIntValue();
                        // A constant of type 0 is reported with its raw text instead of a number.
                        if (colIndex.getDataType() == 0) {
                            outOfBoundIndices.put(associatedTag, new AbstractMap.SimpleEntry<>(colIndex.getConstText(), label));
                        } else {
                            // Zero or negative indices fail, and so does any column constant on a
                            // two-dimensional structure root whose parent is missing or is not a
                            // one-dimensional array.
                            if (dim <= 0 || (rootTag.isStructure() && rootTag.is2DArrayTag() && (rootTag.getParentTag() == null || !rootTag.getParentTag().is1DArrayTag()))) {
                                outOfBoundIndices.put(associatedTag, new AbstractMap.SimpleEntry<>(String.valueOf(dim), label));
                            } else if (rootTag.is1DArrayTag() || rowRef != null) {
                                dimArray[0] = dim;
                            } else {
                                dimArray[1] = dim;
                            }
                        }
                    } else {
                        // A variable column index is added as its own defined entry, with no
                        // dimensions.
                        definedTags.add(new ValueProperty(entry, arrayTag.getColTagRef(), indexSpec));
                        nvidIndices.add(null);
                    }
                    if (rowRef != null) {
                        // Two indices are only accepted for tags in a global dictionary.
                        if (!entry.getDictionary().isGlobal()) {
                            String category = "2D array is not allowed for";
                            invalidNames.putIfAbsent(category, new LinkedHashSet<>());
                            invalidNames.get(category).add("'" + rootTag.getTagName() + "'");
                        }
                        else if (rowRef.getTag() instanceof AdcConstTag) {
                            AdcConstTag rowIndex = (AdcConstTag) rowRef.getTag();
                            if (rowIndex.getDataType() == 0) {
                                outOfBoundIndices.put(associatedTag, new AbstractMap.SimpleEntry<>(rowIndex.getConstText(), label));
                            } else {
                                dimArray[1] = rowIndex.getIntValue();
                                // On a structure root any constant row index is reported, whatever
                                // its value.
                                if (dimArray[1] <= 0 || rootTag.isStructure()) {
                                    outOfBoundIndices.put(associatedTag, new AbstractMap.SimpleEntry<>(String.valueOf(dimArray[1]), label));
                                }
                            }
                        } else {
                            definedTags.add(new ValueProperty(entry, rowRef, indexSpec));
                            nvidIndices.add(null);
                        }
                    } else if (rootTag.is2DArrayTag()) {
                        dimArray[0] = rootTag.getDimension(0);
                    }
                } else {
                    // Reached when the spec forbids variable indices and the tag has no constant
                    // index.
                    nonConstantIndices.add(associatedTag.getTagName());
                }
            } else if (tag instanceof AdcConstTag) {
                // A constant where the entry forbids constants is reported under the entry's
                // label.
                if (!entry.isConstantAllowed()) {
                    invalidConstants.put(associatedTag, label);
                } else {
                    definedTags.add(entry);
                    nvidIndices.add(null);
                }
            }
            else if (tag instanceof AdcBitOfWordTag) {
                bitTags.add(entry);
                AdcBitOfWordTag bitTag = (AdcBitOfWordTag)tag;
                AdcDataOperand baseOp = bitTag.getBaseTagRef();
                
                // The base of a bit-of-word reference is checked as an operand that must accept
                // one of this fixed list of type codes, with 43 as its default.
                DataTypeSpec baseSpec = new DataTypeSpec(Arrays.asList(41, 42,
                    43, 23, 33, 173,
                    93, 103, 151, 152));
                baseSpec.setDefaultType(43);
                
                ValueProperty vp = new ValueProperty(baseOp, entry.getLabel() + " in " + bitTag.getTagName(), entry.getDictionary(), baseSpec);
                // The recursion writes into the same output lists; a failure inside it has already
                // shown its dialog, so this call returns at once.
                if (!categorizeTags(Arrays.asList(vp), definedTags, nvidIndices, arrayTags, bitTags)) {
                    return false;
                }
            } else if (tag != null) {
                definedTags.add(entry);
                // Plain tags that are defined as arrays carry their own dimensions.
                nvidIndices.add(tag.isArrayTag() ? tag.getDimensions() : null);
            }
        }
        
        // allMatch and the && chain stop at the first category that shows a dialog, so each call
        // reports at most one category.
        return invalidNames.entrySet().stream().allMatch(e -> showNameError(e.getValue(), e.getKey())) && 
                showNameError(nonConstantIndices, "Non-constant index is not allowed for") &&
                showEntryError(outOfBoundIndices.values(), "Invalid array index", "in") &&
                showNameError(invalidConstants.values(), "Constant is not allowed for");
        
    }

    /**
     * Resolves each defined entry, using the parallel dimension list. It gathers data-type, name
     * and constant-range conflicts plus blank indices, then reports only the first kind found.
     * Undefined but well-formed names go into the two output lists for the editor dialog.
     */
    private boolean checkTagDefinitions(List<OperandProperty> definedTags, List<int[]> nvidIndices, List<OperandProperty> invalidNameTags, List<int[]> invalidNameDimensions) {
        Collection<OperandProperty> dataTypeConflicts = new ArrayList<>();
        Collection<OperandProperty> nameConflicts = new HashSet<>();
        Collection<OperandProperty> constantConflicts = new ArrayList<>();

        boolean blankIndex = false;
        // Same suffix stripping as in checkTagCollection, e.g. "Pump(2)" becomes "Pump".
        String searchName = structureName.replaceAll("\\(.*?\\)(,?\\(.*?\\))*","");
        
        int size = definedTags.size();
        for (int i = 0; i < size; i++) {
            OperandProperty entry = definedTags.get(i);
            int[] dimensions = nvidIndices.get(i);
            AdcAbstractTag iTag = ((AdcDataOperand)entry.getValue()).getTag();
            String tagName = iTag.getTagName();
            // Constants are checked as they are; any other name is looked up in the entry's own
            // dictionary, so a null ref means the name is undefined there.
            AdcAbstractTag ref = iTag instanceof AdcConstTag ? iTag : entry.getDictionary().getTag(tagName);
            
            if (ref instanceof AdcTag && ((AdcTag)ref).isIOPlaceholder()) {
                JOptionPane.showMessageDialog(parentWindow, "Invalid tag name", "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // data type and cross tag name conflict check
            
            if (ref instanceof AdcConstTag || ref != null) {
                if (!entry.getDataTypeSpec().accepts(ref.getDataType())) { // data type
                    // One exception: a constant of type 43 is let through when the spec accepts
                    // type 63.
                    if (!(ref instanceof AdcConstTag) || ref.getDataType() != 43 || !entry.getDataTypeSpec().accepts(63)) {
                        // Conflicts are kept once per tag name, so the same name used by several
                        // entries appears once.
                        if (!hasSameTagName(dataTypeConflicts, entry)) {
                            dataTypeConflicts.add(entry);
                        }
                    }
                }
            } else {
                // A name counts as a structure element only when structures are enabled and the
                // dot is not the first character.
                boolean isStructTag = PacUtils.getInstance().isStructuresEnabled() && tagName.indexOf('.') > 0;
                if (isStructTag) {
                    String structName = tagName.substring(0, tagName.indexOf('.'));
                    String structParam = tagName.substring(tagName.indexOf('.') + 1);
                    // Each of these structure errors records a conflict and breaks out of the
                    // loop, so later entries are not examined in this pass.
                    if (TagTypes.isNumeric(structName)) {
                        System.out.println("Error: in tag " + tagName + ", a structure name cannot be a number");
                        nameConflicts.add(entry);
                        break;
                    }
                    if (!searchName.equals(structName)) {
                        System.out.println("Error: cannot instantiate proposed structure named \"" + structName + "\". The structure type is unknown");
                        nameConflicts.add(entry);
                        break;
                    }
                    // A TagStructureException is only logged, and the name then goes on to the
                    // validity check below.
                    try {
                        boolean structureExists = AdcTag.structureContainsElement(this.structureTypeName, structParam);
                        if (!structureExists) {
                            System.out.println("Error: structure \"" + this.structureTypeName + "\" does not contain the specified element.");
                            nameConflicts.add(entry);
                            break;
                        }
                    } catch (TagStructureException ex) {
                        System.out.println(ErrorLogger.logPrefix() + ex.getMessage());
                    }
                }
                if (TagTypes.isValidTagName(tagName, isStructTag)) {
                    int j = 0, tableSize = invalidNameTags.size();
                    while (j < tableSize) {
                        // Entries match on operand equality. Repeated uses merge their dimensions
                        // by taking the larger value per axis. Example: A[3] then A[7] on the same
                        // undefined array gives {7, 1}.
                        if (invalidNameTags.get(j).getValue().equals(entry.getValue())) {
                            int[] nvidIndex = invalidNameDimensions.get(j);
                            // If either side has no dimensions, the stored entry is left as it is.
                            if (dimensions == null || nvidIndex == null) {
                                break;
                            }
                            nvidIndex[0] = Math.max(dimensions[0], nvidIndex[0]);
                            nvidIndex[1] = Math.max(dimensions[1], nvidIndex[1]);
                            break;
                        }
                        ++j;
                    }
                    if (j >= tableSize) { // Tag is not defined and has not been collected before.
                        invalidNameTags.add(entry); // Prepare dialog display items.
                        invalidNameDimensions.add(dimensions);
                    }
                } else if (!hasSameTagName(nameConflicts, entry)) {
                    // An empty name comes from a blank index field and gets its own message
                    // instead of a name conflict.
                    if (tagName.isEmpty()) {
                        blankIndex = true;
                    } else {
                        nameConflicts.add(entry);
                    }
                }
            }
            
            // constant range checks
            
            if (ref instanceof AdcConstTag) {
                AdcConstTag constTag = (AdcConstTag)ref;
                
                if (constTag.getDataType() == 63) { // float point
                    
                    try {
                        String text = constTag.getConstText();
                        // Matches texts that really denote zero, such as "0", "-0.0" or "0e5". A
                        // zero parse from any other text means underflow. Example: "1e-50" parses
                        // to 0.0 and is a conflict, while "1e50" parses to infinity and is also
                        // one.
                        boolean containsZero = text.matches("^-?0*[.]?0*([eE]-?[0-9]+)?$");
                        Float fp = Float.parseFloat(text);
                        
                        if (!containsZero && fp == 0 || fp == Float.POSITIVE_INFINITY || fp == Float.NEGATIVE_INFINITY) {
                            constantConflicts.add(entry);
                        }
                    } catch (Exception e) {
                        // Unparsable text, such as an empty string, also counts as out of range.
                        constantConflicts.add(entry);
                    }
                } else if (constTag.getDataType() == 113) {
                    // With the default maxStringLength of 128, texts of up to 130 characters pass.
                    if (constTag.getConstText().length() > this.maxStringLength + 2) {
                        constantConflicts.add(entry);
                    }
                } else { // integer types
                    int radix = 10;
                    String text = constTag.getConstText();
                    
                    // A hex prefix switches to radix 16. Example: "-0x1F" becomes "-1F", which
                    // parses as -31.
                    if (text.matches("^-?0[xX][0-9a-fA-F]+")) {
                       text = text.replaceAll("0[xX]", "");
                       radix = 16;
                    }
                    
                    try {
                        // The text only has to parse as an int; the value itself is discarded.
                        Integer.parseInt(text, radix);
                    } catch (Exception e) {
                        constantConflicts.add(entry);
                    }
                }
            }
        }
        
        // Priority is data type, then name, then constant range, then blank index; only the
        // highest-ranked kind is shown.
        if (dataTypeConflicts.size() > 0) {
            StringBuilder labelStr = new StringBuilder();
            StringBuilder tagNameStr = new StringBuilder();
            
            for (OperandProperty entry : dataTypeConflicts) {
                String label = entry.getLabel();
                
                if (label != null) {
                    labelStr.append(labelStr.length() > 0 ? ", " : "").append(label);
                }
                
                tagNameStr.append(tagNameStr.length() > 0 ? ", " : "").append(((AdcDataOperand)entry.getValue()).getTagNameData());
            }
            
            StringBuilder msg = new StringBuilder();
            
            if (dataTypeConflicts.size() == 1) {
                msg.append("Tag data type of ").append(tagNameStr).append(" is incorrect");
            } else if (dataTypeConflicts.size() > labelLimit) {
                msg.append("Tag data type for ").append(dataTypeConflicts.size()).append(" tags is incorrect.");
            } else {
                msg.append("Tag data types for ").append(tagNameStr).append(" are incorrect");
            }

            if (labelStr.length() > 0 && labelStr.length() <= labelLimit) {
                msg.append(" for ").append(labelStr);
            }

            JOptionPane.showMessageDialog(parentWindow, msg, "Error", JOptionPane.ERROR_MESSAGE);
            
            return false;
        } else if (nameConflicts.size() > 0) {
            StringBuilder labelStr = new StringBuilder();
            StringBuilder tagNameStr = new StringBuilder();
            
            for (OperandProperty entry : nameConflicts) {
                labelStr.append(labelStr.length() > 0 ? ", " : "").append(entry.getLabel());
                
                // Names are wrapped in single quotes, e.g. 'A', 'B'.
                tagNameStr.append(tagNameStr.length() > 0 ? ", '" : "'").append(((AdcDataOperand)entry.getValue()).getTagNameData()).append("'");
            }
            
            StringBuilder msg = new StringBuilder();
            
            if (nameConflicts.size() == 1) {
                msg.append("Tag name ").append(tagNameStr).append(" is invalid for ").append(labelStr);
            } else {
                msg.append("Tag names ").append(tagNameStr).append(" are invalid for ").append(labelStr);
            }
            
            JOptionPane.showMessageDialog(parentWindow, msg, "Error", JOptionPane.ERROR_MESSAGE);
            
            return false;
        } else if (constantConflicts.size() > 0) {
            StringBuilder labelStr = new StringBuilder();
            StringBuilder tagNameStr = new StringBuilder();
            
            for (OperandProperty entry: constantConflicts) {
                labelStr.append(labelStr.length() > 0 ? ", " : "").append(entry.getLabel());
                tagNameStr.append(tagNameStr.length() > 0 ? ", " : "").append(((AdcDataOperand)entry.getValue()).getTagNameData());
            }
            
            StringBuilder msg = new StringBuilder();
            
            if (constantConflicts.size() == 1) {
                msg.append("Constant value of ").append(tagNameStr).append(" is out of range for ").append(labelStr);
            } else {
                msg.append("Constant values of ").append(tagNameStr).append(" are out of range for ").append(labelStr);
            }
            
            // Integer.toHexString of the limits gives 80000000 and 7fffffff, so the text reads
            // -0x80000000 to 0x7fffffff.
            msg.append("\nValid range is -2147483648(-0x" + Integer.toHexString(Integer.MIN_VALUE) + ")" + " to 2147483647(0x" + Integer.toHexString(Integer.MAX_VALUE) + ") for integers," + 
                    "\n1.4E-45 to 3.4028235E38 for unsigned floats, and maximum 128 characters for strings.");
            JOptionPane.showMessageDialog(parentWindow, msg, "Error", JOptionPane.ERROR_MESSAGE);
            
            return false;
        } else if (blankIndex) {
            JOptionPane.showMessageDialog(parentWindow, "Array index field can't be blank", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }
    
    /**
     * Linear scan comparing tag name text exactly, with case; it is used to keep one conflict per
     * name whatever the collection type.
     */
    private boolean hasSameTagName(Collection<OperandProperty> entries, OperandProperty newEntry) { // Checks whether an entry with the same tag name was already collected
        boolean hasSameTagName = false;
        for (OperandProperty entry : entries) {
            if (((AdcDataOperand)entry.getValue()).getTagNameData().equals(((AdcDataOperand)newEntry.getValue()).getTagNameData())) {
                hasSameTagName = true;
                break;
            }
        }
        return hasSameTagName;
    }
    
    /**
     * Runs after all names resolve. It checks each array reference against the dictionary
     * definition of its base. When no index problem is found, it copies the element type onto the
     * reference tag.
     */
    private boolean checkArrayTags(List<OperandProperty> arrayTags) {
        
        Set<String> mismatchingIndicesCategory = new LinkedHashSet<>();
        Set<String> invalidIndicesCategory = new LinkedHashSet<>();
        Set<String> invalidTypesCategory = new LinkedHashSet<>();
        
        for (OperandProperty entry : arrayTags) {
            AdcArrayTag tag = (AdcArrayTag)((AdcDataOperand)entry.getValue()).getTag();
            
            if (!entry.getDataTypeSpec().accepts(tag.getDataType())) {
                invalidTypesCategory.add(tag.getTagName());
            }
            
            AdcAbstractTag rootTag = tag.getArrayTagRef().getTag();
            
            // Only bases defined as BasicTag are checked against their definition; others are
            // skipped after the type check.
            AdcAbstractTag definedTag = entry.getDictionary().getTag(rootTag.getTagName());
            if (!(definedTag instanceof BasicTag)) {
                continue;
            }
            
            String uiTagName = entry.isStructureEntry() ? "Structure" : entry.getLabel();
            AdcDataType rootData = definedTag.getInitValue();
            // Bounds come from the definition's initial value, not from the reference.
            int dim1 = rootData.getDimension(0);
            AdcAbstractTag colRef = tag.getColTagRef().getData();
            AdcDataOperand rowOp = tag.getRowTagRef();
            AdcAbstractTag rowRef = rowOp == null ? null : rowOp.getData();
            int dim2 = rootData.getDimension(1);
            int dim = -1;
            
            // The column bound is the first dimension unless the base is two-dimensional and
            // indexed once. Example: a base defined as [4][6] accepts A[6] but rejects A[6,1],
            // because with a row index the column bound is 4. Indices below 1 always fail.
            if (colRef instanceof AdcConstTag && ((dim = ((AdcConstTag)colRef).getIntValue()) < 1 || dim > (!definedTag.is2DArrayTag() || rowRef != null ? dim1: dim2))) {
                mismatchingIndicesCategory.add(uiTagName);
            } else if (strictIndexing && definedTag.is1DArrayTag() && rowRef != null) {
                invalidIndicesCategory.add(uiTagName);
            } else if (rowRef instanceof AdcConstTag && ((dim = ((AdcConstTag)rowRef).getIntValue()) < 1 || dim > dim2)) {
                mismatchingIndicesCategory.add(uiTagName);
            } else { // Take the data type from the dictionary definition.
                // On success the reference takes the element type derived from the definition,
                // overwriting its previous type.
                tag.setDataType(TagTypes.toElementType(definedTag.getDataType()));
            }
        }
         
        // Only the first non-empty category is shown, in this order.
        return showNameError(invalidIndicesCategory, "Wrong number of indices for") &&
               showNameError(mismatchingIndicesCategory, "Index out of bound for") &&
               showNameError(invalidTypesCategory, "Data type not allowed for");
    }
    
    /**
     * Each entry lands in at most one category, the first check it fails, because every failing
     * check continues to the next entry.
     */
    private boolean checkBitTags(List<OperandProperty> bitTags) {
        List<OperandProperty> nonIntTags = new ArrayList<>(),
                mismatchingTypeTags = new ArrayList<>(),
                invalidBaseTags = new ArrayList<>(),
                invalidIndexTags = new ArrayList<>();
        
        for (OperandProperty entry : bitTags) {
            AdcBitOfWordTag tag = (AdcBitOfWordTag)((AdcDataOperand)entry.getValue()).getTag();
            
            if (!entry.getDataTypeSpec().allowsBitAddressing()) {
                nonIntTags.add(entry);
                continue;
            }
            if (!entry.getDataTypeSpec().accepts(tag.getDataType())) {
                mismatchingTypeTags.add(entry);
                continue;
            }
            AdcDataOperand baseOp = tag.getBaseTagRef();
            AdcAbstractTag baseTag = baseOp != null ? baseOp.getTag() : null;
            // The base must resolve to a non-constant integer tag.
            if (baseTag == null || baseTag instanceof AdcConstTag || !baseTag.isIntegerTag()) {
                invalidBaseTags.add(entry);
                continue;
            }
            // Example: a 16-bit base accepts constant bit indices 1 to 16; 0, 17, a variable index
            // or a type-0 constant are all rejected.
            int baseSize = baseTag.getDefaultValue().getNumBits();
            AdcDataOperand index = tag.getIndexTagRef();
            AdcAbstractTag indexTag = index != null ? index.getTag() : null;
            AdcConstTag constIndex = indexTag instanceof AdcConstTag ? (AdcConstTag)indexTag: null;
            if (constIndex == null || constIndex.getDataType() == 0 || !constIndex.isIntegerTag() ||
                constIndex.getIntValue() <= 0 || constIndex.getIntValue() > baseSize) {
                invalidIndexTags.add(entry);
                continue;
            }
        }
        
        // The first entry is removed so the rest can be joined after it with ", ", and plural
        // wording is chosen when any remain.
        if (!nonIntTags.isEmpty()) {
            OperandProperty firstEntry = nonIntTags.remove(0);
            String verb = " is not allowed";
            if (!nonIntTags.isEmpty()) {
                verb = " are not allowed";
            }
            String tagStr = ((AdcDataOperand)firstEntry.getValue()).getTagNameData();
            String labelStr = firstEntry.getLabel();
            for (OperandProperty entry : nonIntTags) {
                tagStr += ", " + ((AdcDataOperand)entry.getValue()).getTagNameData();
                labelStr += ", " + entry.getLabel();
            }
            JOptionPane.showMessageDialog(parentWindow, 
                    "Bit addressing in " + tagStr +" for " + labelStr + verb, 
                    "Error", 
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        else if (!mismatchingTypeTags.isEmpty()) {
            OperandProperty firstEntry = mismatchingTypeTags.remove(0);
            String headStr = "Tag data type of ";
            String tailStr = " is incorrect for ";
            if (!mismatchingTypeTags.isEmpty()) {
                headStr = "Tag data types of ";
                tailStr = " are incorrect for ";
            }
            String tagStr = ((AdcDataOperand)firstEntry.getValue()).getTagNameData();
            String labelStr = firstEntry.getLabel();
            for (OperandProperty entry : mismatchingTypeTags) {
                tagStr += ", " + ((AdcDataOperand)entry.getValue()).getTagNameData();
                labelStr += ", " + entry.getLabel();
            }
            JOptionPane.showMessageDialog(parentWindow, 
                    headStr + tagStr + tailStr + labelStr, 
                    "Error", 
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        else if (!invalidBaseTags.isEmpty()) {
            OperandProperty firstEntry = invalidBaseTags.remove(0);
            String headStr = "The base of ";
            String tailStr = " is not an integer tag for ";
            if (!invalidBaseTags.isEmpty()) {
                headStr = "The bases of ";
                tailStr = " are not integer tags for ";
            }
            String tagStr = ((AdcDataOperand)firstEntry.getValue()).getTagNameData();
            String labelStr = firstEntry.getLabel();
            for (OperandProperty entry : invalidBaseTags) {
                tagStr += ", " + ((AdcDataOperand)entry.getValue()).getTagNameData();
                labelStr += ", " + entry.getLabel();
            }
            JOptionPane.showMessageDialog(parentWindow, 
                    headStr + tagStr + tailStr + labelStr, 
                    "Error", 
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        else if (!invalidIndexTags.isEmpty()) {
            OperandProperty firstEntry = invalidIndexTags.remove(0);
            String headStr = "Bit index of ";
            String tailStr = " is out of range or not a constant integer for ";
            if (!invalidIndexTags.isEmpty()) {
                headStr = "Bit indices of ";
                tailStr = " are out of range or not constant integers for ";
            }
            String tagStr = ((AdcDataOperand)firstEntry.getValue()).getTagNameData();
            String labelStr = firstEntry.getLabel();
            for (OperandProperty entry : invalidIndexTags) {
                tagStr += ", " + ((AdcDataOperand)entry.getValue()).getTagNameData();
                labelStr += ", " + entry.getLabel();
            }
            JOptionPane.showMessageDialog(parentWindow, 
                    headStr + tagStr + tailStr + labelStr, 
                    "Error", 
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        return true;
    }

    private boolean validateRequired() {
        return checkEntriesPresent(true);
    }

    /**
     * Counts entries whose value is null and builds an HTML list of their labels. After more than
     * 75 accumulated characters it adds a line break and resets the count.
     */
    private boolean checkEntriesPresent(boolean showMessage) { // Checks that all required entries have values.
        // A null collection means there is nothing required.
        if (entries == null) {
            return true; // Validation passed because there are no entries to be provided.
        }

        StringBuilder errorMsg = new StringBuilder();
        int errorCount = 0;
        int missingLength = 0;
        String labelDelimiter = "";

        for (OperandProperty entry : entries) {
            if (entry.getValue() == null){
                String labelText = entry.getLabel() + ", ";
                errorMsg.append(labelText);
                missingLength = missingLength + labelText.length();
                if ( missingLength > 75 ) { // then we need a line break
                    errorMsg.append("<br>");
                    missingLength = 0;  // reset char count to zero for the new line
                }
                errorCount++;
            }
        }
        
        if (errorCount > 0 && showMessage) {
            // Turns the last ", " into spaces instead of cutting it, since a "<br>" may follow it.
            errorMsg.setCharAt(errorMsg.lastIndexOf(","), ' ');
            if (errorCount == 1) {
                errorMsg.insert(0, " requires an entry or has invalid syntax: ");
            } else {
                errorMsg.insert(0, "s require an entry or have invalid syntax: <br><br>");
            }
            errorMsg.insert(0, "<html>The following parameter");
            errorMsg.append("</html/>");
            
            ErrorDialogs.showError(parentWindow, errorMsg.toString(), "Error");
            return false;
        }
        else if (errorCount > 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when there is nothing to report; otherwise shows the warning, a space and at
     * most five names. Example: seven names show the first five followed by " ...".
     */
    private boolean showNameError(Collection<String> names, String warning) { // Reports invalid tags by category.
        boolean result = names.isEmpty();
        if (!result) {
            warning = warning == null || warning.isEmpty() ? "" : warning + " ";
            String ending = names.size() > 5 ? " ..." : "";
            JOptionPane.showMessageDialog(parentWindow, 
                    names.stream().limit(5).collect(Collectors.joining(", ", warning, ending)), 
                    "Error", 
                    JOptionPane.ERROR_MESSAGE);
        }
        return result;
    }
    
    /**
     * Joins every key, then the spacer, then every value. Example: keys "12" and "0" with labels
     * "Source" and "Dest" give "Invalid array index 12, 0 in Source, Dest". No limit is applied
     * here; " ..." is only added after the values when there are more than five.
     */
    private boolean showEntryError(Collection<Map.Entry<String, String>> entries, String warning, String spacer) { // Reports invalid entries by category.
        boolean result = entries.isEmpty();
        if (!result) {
            warning = warning == null || warning.isEmpty() ? "" : warning + " ";
            String ending = entries.size() > 5 ? " ..." : "";
            spacer = spacer == null || spacer.isEmpty() ? " " : " " + spacer + " ";
            JOptionPane.showMessageDialog(parentWindow, 
                    warning + entries.stream().map(Map.Entry::getKey).collect(Collectors.joining(", ")) + 
                            spacer + entries.stream().map(Map.Entry::getValue).collect(Collectors.joining(", ")) + ending, 
                    "Error", 
                    JOptionPane.ERROR_MESSAGE);
        }
        return result;
    }
}
