/*
 * Builds one editable table row per tag entry, holding each tag's description, name, data type,
 * options, array sizes and initial value, and then turns the edited rows into tags in a tag
 * dictionary. The model listens to its own update events so that dependent cells stay consistent:
 * a scope change sets the required and visible flags, a required change refreshes the initial
 * value, and array sizes are copied across all element rows. getValueAt hides cells that do not
 * apply, and isCellEditable and commitTags both read those hidden cells as null. commitTags checks
 * every row, creates any missing struct or array parent tag, then creates new tags or updates
 * existing ones. Undo edits are recorded before and after the commit.
 */
package com.renlalio.apps.pac.util;

import com.renlalio.apps.pac.undoedits.UndoEdits;
import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.apps.util.AppContext;
import com.renlalio.apps.util.AppDefaults;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.structures.StructElementDef;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcDataType;
import com.renlalio.common.model.tag.AdcTagDefine;
import com.renlalio.common.model.tag.BasicTag;
import com.renlalio.common.model.tag.ParamTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Vector;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import unnamed.TagException;
import unnamed.TagEntry;
import unnamed.StructureRegistry;
import unnamed.TagTypes;
import unnamed.TagDictionary;
import unnamed.DataTypeSpec;
import unnamed.CompileContext;
import unnamed.ErrorLogger;
import unnamed.ResourceLoader;
import unnamed.EventHub;

@SuppressWarnings("serial")
class TagTableModel extends DefaultTableModel implements TableModelListener {
    
    /**
     * The ordinal order must match the header array passed to the constructor, because every
     * getValueAt and setValueAt call uses Column ordinals as column indices, and getColumnClass
     * depends on STRLEN, ARYROWS and ARYCOLS being adjacent.
     */
    enum Column { DESC, TAGNAME, DATATYPE, RETENTIVE, STRLEN, ARYROWS,
                  ARYCOLS, INITVAL, SCOPE, REQUIRED, VISIBLE, INCLUDE_IN_EXPORT, COMMENT }
    
    /**
     * namePrefix is the declared name with every parenthesised group and its surrounding spaces
     * removed, followed by a dot, so "Motor (3)" gives "Motor."; it is empty when there is no
     * declared name.
     */
    private String namePrefix, declaredName, structTypeName;
    private boolean isArray, global;
    /**
     * Row i is built from entries.get(i), and getTagDefinition and commitTags rely on row and
     * entry indices staying aligned.
     */
    private List<TagEntry> entries;
    
    // true if row is element of array or struct
    private IntPredicate isElementRow = i -> !namePrefix.isEmpty() &&
            ((String) getValueAt(i, Column.TAGNAME.ordinal())).startsWith(namePrefix);
    
    /**
     * dimensions runs parallel to entries, with dim[0] as columns and dim[1] as rows. The
     * constructor shows an error and throws IllegalArgumentException for the first invalid tag
     * name.
     */
    TagTableModel(List<TagEntry> entries, List<int[]> dimensions,
            String declaredName, String structTypeName, boolean global) {
        super(new String[] { "Description", "Tag Name", "Data Type",
                "Retentive", "<html>String<br>Length</html>",
                "Rows", "Columns", (global ? "Initial" : "<html>Default<br>Input")
                + " Value", "Scope", "<html>Assignment<br>Required",
                "Visible", "Include in Export", "Comment"}, 0);
        this.declaredName = declaredName;
        this.structTypeName = structTypeName;
        this.global = global;
        this.entries = entries;
        // Example: declaredName "Pump(2,3)" gives namePrefix "Pump." and isArray true; a null or
        // empty name gives "" and false.
        namePrefix = declaredName == null || declaredName.isEmpty() ? "" :
                     declaredName.replaceAll(" *\\(.*?\\) *", "") + ".";
        isArray = declaredName != null && !declaredName.isEmpty() &&
                  declaredName.contains("(");
        // With no struct type, structDef stays null, so data types keep their spec defaults and
        // string lengths fall back to 15.
        StructElementDef structDef = structTypeName == null || structTypeName.isEmpty() ?
                                     null : AdcAbstractTag.getStructElementDef(structTypeName);
        int defaultStrFeet, elemIdx;
        for (int row = 0, size = entries.size(); row < size; row++) {
            Vector<Object> rowData = new Vector<>();
            TagEntry entry = entries.get(row);
            String tagname = ((AdcDataOperand) entry.getValue()).getTagName();
            if (!TagTypes.isValidTagName(tagname, "")) {
                //    Invalid tag name.
                ErrorDialogs.showError(AppContext.getMainFrame(), ResourceLoader.getString(
                        "apps/uilabels/AdcTagnameDb", "TAGNAME_IS_SYSID", tagname),
                        ResourceLoader.getString("apps/uilabels/AdcTagnameDb", "ERROR"));
                throw new IllegalArgumentException("Invalid tag name '" + tagname + "'");
            }
            rowData.add(entry.getLabel());
            rowData.add(tagname);
            DataTypeSpec tagDefSpec = entry.getTypeSpec();
            // Types are resolved before getDefaultType is read, and the resolved spec is also what
            // isCellEditable later asks for its allowed types.
            tagDefSpec.resolveTypes();
            int defaultType = tagDefSpec.getDefaultType();
            // For a tag named as a struct element, the type becomes the element's declared type at
            // the same rank as the spec's default type, so the type family comes from the struct
            // and the rank from the entry.
            if (structDef != null && (elemIdx = structDef.getElementIndex(tagname)) >= 0) {
                AdcTagDefine.TagDataType elemType = AdcTagDefine.TagDataType.getEnum(
                       structDef.getElementDataType(elemIdx));
                defaultType = elemType.getTypeByRank(AdcTagDefine.TagDataType.getEnum(
                       defaultType).getRank()).getTypeNumber();
            }
            rowData.add(defaultType);
            rowData.add(AppDefaults.isRetentiveDefault());
            // The string length is the struct element's length when that length is positive,
            // otherwise 15.
            rowData.add(structDef != null && (defaultStrFeet = structDef.getElementStrLength(
                    entry.getElementName())) > 0 ? defaultStrFeet : 15);
            // Missing dimensions default to 1; for example {4, 2} gives 2 rows and 4 columns, and
            // {4} gives 1 row and 4 columns.
            int[] dim = dimensions.get(row);
            rowData.add(dim != null && dim.length > 1 ? dim[1] : 1); // rows
            rowData.add(dim != null && dim.length > 0 ? dim[0] : 1); // columns
            rowData.add(TagTypes.createDefaultValue(defaultType, null));
            rowData.add(ParamTag.Scope.LOCAL);
            rowData.add(false);
            rowData.add(false);
            rowData.add(AppDefaults.isIncludeInExportDefault());
            rowData.add("");
            addRow(rowData);
        }
        // The listener is registered only after all rows are added, so the constructor's own cell
        // values never trigger the cascades in tableChanged.
        addTableModelListener(this);
    }
    
    /**
     * The EnumSet.range check covers STRLEN, ARYROWS and ARYCOLS; every column not named here,
     * including DESC, TAGNAME and COMMENT, reports String.
     */
    @Override
    public Class<?> getColumnClass(int column) {
        Column col = Column.values()[column];
        return col == Column.RETENTIVE || col == Column.REQUIRED || col == Column.VISIBLE ||
               col == Column.INCLUDE_IN_EXPORT ? Boolean.class : col == Column.INITVAL ?
               AdcDataType.class : col == Column.SCOPE ? ParamTag.Scope.class : EnumSet.range(
               Column.STRLEN, Column.ARYCOLS).contains(col) ? Integer.class : String.class;
    }
    
    @Override
    public boolean isCellEditable(int row, int column) {
        Column col = Column.values()[column];
        String tagname = (String) getValueAt(row, Column.TAGNAME.ordinal());
        // This is the same test as isElementRow: the row belongs to the declared struct or array
        // when its name starts with the stripped declared name plus a dot.
        boolean isElemRow = !namePrefix.isEmpty() && tagname.startsWith(namePrefix);
        int dataType = getDataType(row);
        switch (col) {
        case DATATYPE: // datatype for root struct not editable
            // A data type is editable only when the row is not a struct and its resolved spec
            // allows more than one type.
            return !TagTypes.isStructType(dataType) &&
                getTagDefinition(row).getAllowedTypes().size() > 1;
        case STRLEN:
            return TagTypes.isStringType(dataType);
        case ARYROWS: // elements can set the number of rows only when declared as array
            return (!isElemRow || isArray) && TagTypes.is2DArrayType(dataType);
        case ARYCOLS: // elements can edit this value only when declared as array
            return !isElemRow && TagTypes.isArrayType(dataType) ||
                   isArray && TagTypes.is1DArrayType(dataType);
        case RETENTIVE: case COMMENT: // fixed for element tags of certain types
            // Names without a dot are always editable here; dotted names are locked only when
            // their type has a fixed retentive setting.
            return !tagname.contains(".") || !TagTypes.isRetentiveFixed(dataType);
        case SCOPE:
            return !TagTypes.isStructType(dataType);
        case REQUIRED: case VISIBLE: // local tags always not required or visible
            ParamTag.Scope scope = (ParamTag.Scope) getValueAt(row, Column.SCOPE.ordinal());
            // For struct rows the scope reads as null, which is not LOCAL, so the struct check is
            // what makes these cells read-only.
            return scope != ParamTag.Scope.LOCAL && !TagTypes.isStructType(dataType);
        case INITVAL: // editable for non-array, non-struct tags that are global,
            // or that are not output tags and not required
            ParamTag.Scope paramScope = (ParamTag.Scope) getValueAt(row,
                 Column.SCOPE.ordinal());
            // The struct check comes before the REQUIRED read; struct rows read REQUIRED as null,
            // and unboxing that null would throw.
            return !TagTypes.isArrayType(dataType) && !TagTypes.isStructType(dataType) &&
                  (global || paramScope != ParamTag.Scope.OUTPUT &&
                  !(Boolean) getValueAt(row, Column.REQUIRED.ordinal()));
        case INCLUDE_IN_EXPORT:
            return true;
        default:
            return false;
        }
    }
    
    /**
     * The INITVAL cell reads as null whenever it is not editable, and SCOPE, REQUIRED and VISIBLE
     * read as null for struct rows, while the stored values stay in place. INITVAL is the only
     * column that calls isCellEditable, and isCellEditable never reads INITVAL, so the two methods
     * do not recurse.
     */
    @Override
    public Object getValueAt(int row, int column) {
        Column col = Column.values()[column];
        return col == Column.INITVAL && !isCellEditable(row, column) ||
               (col == Column.SCOPE || col == Column.REQUIRED ||
               col == Column.VISIBLE) && TagTypes.isStructType(getDataType(row)) ? null :
               super.getValueAt(row, column);
    }
    
    boolean isGlobal() {
        return global;
    }
    
    /**
     * DATATYPE is never masked by getValueAt, so unboxing here does not meet a null.
     */
    int getDataType(int row) {
        return (Integer) getValueAt(row, Column.DATATYPE.ordinal());
    }
    
    DataTypeSpec getTagDefinition(int row) {
        return entries.get(row).getTypeSpec();
    }
    
    /**
     * Only UPDATE events are handled, and only their first row is used. Each setValueAt below
     * fires a further UPDATE event back into this method, so changes cascade; for example SCOPE
     * sets REQUIRED, which then refreshes INITVAL.
     */
    @Override
    public void tableChanged(TableModelEvent event) {
        if (event.getType() != TableModelEvent.UPDATE)
            return;
        
        Column column = Column.values()[event.getColumn()];
        int row = event.getFirstRow();
        int dataType = getDataType(row);
        ParamTag.Scope scope = (ParamTag.Scope) getValueAt(row, Column.SCOPE.ordinal());
        
        switch (column) {
        case DATATYPE: // when changing tag's type, reset initial value
            // The stored value is reset even when the initial value is hidden, such as for array
            // or required tags, so it never keeps the old type.
            setValueAt(TagTypes.createDefaultValue(dataType, null), row, Column.INITVAL.ordinal());
            break;
        // An ARYROWS edit falls through to the ARYCOLS case only on element rows. An ARYCOLS edit
        // propagates from any row.
        case ARYROWS: // array elements all have same number of rows or columns
            if (!isElementRow.test(row))
                break;
        case ARYCOLS:
            // The edited value is copied into whichever size column each element row may edit,
            // preferring ARYCOLS over ARYROWS. The != val test skips rows that already match,
            // which stops the events fired by setValueAt from looping. Example: setting columns to
            // 4 on a 1D element row also sets rows to 4 on a 2D element row.
            IntBinaryOperator intVal = (r, c) -> (Integer) getValueAt(r, c);
            int val = intVal.applyAsInt(row, column.ordinal());
            IntStream.range(0, getRowCount()).filter(isElementRow)
                .forEach(e -> Stream.of(isCellEditable(e, Column.ARYCOLS.ordinal()) ?
                Column.ARYCOLS.ordinal() : isCellEditable(e, Column.ARYROWS.ordinal()) ?
                Column.ARYROWS.ordinal() : -1).filter(c -> c >= 0 && intVal.applyAsInt(
                e, c) != val).forEach(c -> setValueAt(val, e, c)));
            break;
        case REQUIRED: // set initial value
            Boolean required = (Boolean) getValueAt(row, Column.REQUIRED.ordinal());
            Object value = getValueAt(row, Column.INITVAL.ordinal());
            // When the tag is required or an output, the initial value becomes hidden through
            // getValueAt, so only a repaint is fired; otherwise the stored value is kept, or a
            // default is stored when the cell still reads as null.
            if (required || scope == ParamTag.Scope.OUTPUT) {
                fireTableCellUpdated(row, Column.INITVAL.ordinal());
            } else {
                setValueAt(value != null ? value : TagTypes.createDefaultValue(
                    dataType, null), row, Column.INITVAL.ordinal());
            }
            break;
        case SCOPE: // scope change: set/reset required/visible options
            // Non-local scope turns both flags on and LOCAL turns both off; each setValueAt fires
            // its own event, so a REQUIRED change then adjusts INITVAL.
            boolean nonlocal = scope != ParamTag.Scope.LOCAL;
            setValueAt(nonlocal, row, Column.REQUIRED.ordinal());
            setValueAt(nonlocal, row, Column.VISIBLE.ordinal());
            break;
        }
    }
    
    /**
     * Returns true only when every row has been committed and both the option check and
     * emitEditLoader accept the result. On the first failure it shows an error dialog and returns
     * false. The dictionary comes from the first entry, so the model needs at least one row.
     * emitEditLoader receives only newly created tags.
     */
    boolean commitTags(Function<List<AdcAbstractTag>, Boolean> emitEditLoader,
            boolean remoteAccess) {
        TagDictionary tagDB = entries.get(0).getDictionary();
        
        // Create the overall tag from the declared name (without its row/col values)
        // if the declared name is a struct or array and the tag does not exist yet.
        List<AdcAbstractTag> updatedTags = new ArrayList<>();
        AdcAbstractTag overallTag = null;
        List<String> elementNames = null;
        // A parent tag is built only when both a declared name and a struct type name are present.
        if (declaredName != null && declaredName.length() > 0 &&
                structTypeName != null && structTypeName.length() > 0) {
            StringBuilder strbuf = new StringBuilder(declaredName);
            int[] dimensions = new int[0];
            int i = 0;
            // Each pass removes one "(...)" group, plus a comma directly after it, and puts a new
            // dimension at index 0. Example: "Motor(3)" becomes "Motor" with one dimension.
            // Searching again from i works because the removed text shifted the rest left.
            while ((i = strbuf.indexOf("(", i)) >= 0) {
                int j = strbuf.indexOf(")", i);
                if (j <= i)
                    break;
                dimensions = Arrays.copyOf(dimensions, dimensions.length + 1);
                // After growing the array by one, the existing values shift right so that slot 0
                // is free for the new group.
                System.arraycopy(dimensions, 0, dimensions, 1, dimensions.length-1);
                dimensions[0] = 1; // assign default value and set specified element values
                int elementIndex;
                if (isArray && (elementIndex = IntStream.range(0, getRowCount()).filter(
                    isElementRow).findFirst().orElse(-1)) >= 0) {
                    // Despite its name, dataType here holds a size: the first element row's row
                    // count when it is a 2D array, otherwise its column count. Every parenthesised
                    // group gets this same value.
                    int dataType = (Integer) getValueAt(elementIndex, TagTypes.is2DArrayType(
                          ((Integer) getValueAt(elementIndex, Column.DATATYPE.ordinal())).intValue()) ?
                          Column.ARYROWS.ordinal() : Column.ARYCOLS.ordinal());
                    dimensions[0] = dataType;
                }
                strbuf.delete(i, ((j=j+1) < strbuf.length() && strbuf.charAt(j) == ',') ? j + 1 : j);
            }
            String overallTagname = strbuf.toString();
            overallTag = tagDB.getTag(overallTagname);
            if (overallTag == null) {
                try {
                    // The struct's type is taken at rank 0 when the declared name had no
                    // parentheses, and at rank 1 when stripping changed it.
                    overallTag = tagDB.createStructureTag(overallTagname, StructureRegistry
                            .findStructure(structTypeName).getTagDataType().getTypeByRank(
                            overallTagname.equals(declaredName) ? 0 : 1).getTypeNumber(),
                            structTypeName, null, dimensions);
                    tagDB.addNewTags(Arrays.asList(overallTag), updatedTags);
                } catch (TagException e) {
                    // A failure here returns false before any row tag has been created or changed.
                    System.out.println(ErrorLogger.logPrefix() + e.getMessage());
                    JOptionPane.showMessageDialog(AppContext.getMainFrame(), e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            StructElementDef structDef = AdcAbstractTag.getStructElementDef(structTypeName);
            // elementNames is used later to decide which newly created row tags become elements of
            // the parent tag.
            elementNames = structDef.getElementNames();
        }
        
        //  Add all tags to tag dictionary, or changed values to existing tags.
        tagDB.resetOptions();
        UndoManager.addEdit(new UndoEdits.ChangeTagsEdit());
        // freeData is the target's data limit minus the data already in use, and dataAdded adds up
        // each new tag's size so verifyDatabaseSize sees the running total.
        int freeData = CompileContext.getMaxDataSize(
                PacUtils.getTarget()) - EventHub.getInstance().getUsedDataSize();
        int dataAdded = 0;
        List<AdcAbstractTag> addedTags = new ArrayList<>();
        for (int row = 0, rowCount = getRowCount(); row < rowCount; row++) {
            String tagname = (String) getValueAt(row, Column.TAGNAME.ordinal());
            int dataType = getDataType(row);
            boolean retentive = (Boolean) getValueAt(row, Column.RETENTIVE.ordinal());
            int strLength = (Integer) getValueAt(row, Column.STRLEN.ordinal());
            int numRows = (Integer) getValueAt(row, Column.ARYROWS.ordinal());
            int numCols = (Integer) getValueAt(row, Column.ARYCOLS.ordinal());
            ParamTag.Scope scope = (ParamTag.Scope) getValueAt(row, Column.SCOPE.ordinal());
            Boolean required = (Boolean) getValueAt(row, Column.REQUIRED.ordinal());
            Boolean visible = (Boolean) getValueAt(row, Column.VISIBLE.ordinal());
            boolean includeInExport = (Boolean) getValueAt(row, Column.INCLUDE_IN_EXPORT.ordinal());
            String comment = (String) getValueAt(row, Column.COMMENT.ordinal());
            String initValue = null;
            // An initial value is taken only for scalar cells (1 x 1) whose value is shown and
            // whose text is non-empty; array tags always pass null.
            if (numRows == 1 && numCols == 1) {
                AdcDataType initialVal = (AdcDataType) getValueAt(row, Column.INITVAL.ordinal());
                if (initialVal != null) {
                    String value = initialVal.toString();
                    if (!value.isEmpty())
                        initValue = value;
                }
            }
            
            try {
                // New or changed tag; validate data.
                if (dataType == 0)
                    throw new IllegalArgumentException("A valid datatype is required.");
                // Multiplying as long keeps a large product from wrapping around; for example, 300
                // x 300 = 90000 is rejected, and so is any size of 0.
                long tagBytesLength = (long) numRows * numCols;
                if (tagBytesLength <= 0 || tagBytesLength > 65535) {
                    ErrorDialogs.showError(AppContext.getMainFrame(), "<html>In array '" + tagname
                            + "', the total number of cells (rows times columns) must be between 1 and 65535</html>",
                            ResourceLoader.getString("apps/uilabels/AdcTagnameDb", "OUT_OF_RANGE"));
                    return false;
                } else if (TagTypes.isStringType(dataType) &&
                        (strLength < 1 || strLength > 128)) {
                    ErrorDialogs.showError(AppContext.getMainFrame(), "String length of '" +
                            tagname + "' must be between 1 and 128",
                            ResourceLoader.getString("apps/uilabels/AdcTagnameDb", "OUT_OF_RANGE"));
                    return false;
                } else if (!tagDB.verifyDatabaseSize(dataType, numRows * numCols,
                            strLength, freeData, dataAdded)) {
                    return false;
                }
                
                // If tag already exists then update options;
                // otherwise, create the new tag.
                List<Object> tagOptions = Arrays.asList(retentive, scope,
                        required != null && required, visible != null && visible);
                AdcAbstractTag currentTag = tagDB.getTag(tagname);
                if (currentTag == null) {
                    AdcAbstractTag newTag;
                    if (TagTypes.isStructType(dataType)) {
                        // Struct tags take their struct name from the entry's type spec, and the
                        // sizes are passed as columns first, then rows.
                        newTag = tagDB.createStructureTag(tagname, dataType,
                            entries.get(row).getTypeSpec().getStructureTypeName(), tagOptions, numCols, numRows);
                    } else {
                        newTag = tagDB.createTag(tagname, dataType, initValue, strLength,
                             tagOptions, new int[] { numCols, numRows });
                    }
                    newTag.basicSetComment(comment);
                    // A new tag joins the parent only when its name is the prefix plus one of the
                    // struct's element names; for example, "Motor.Speed" joins when the prefix is
                    // "Motor." and "Speed" is an element.
                    if (overallTag != null && tagname.startsWith(namePrefix) &&
                            elementNames.contains(tagname.substring(namePrefix.length()))) {
                        newTag.setStructureElement(true);
                        newTag.basicSetStructureTypeName(structTypeName);
                        overallTag.addStructElementAt(newTag, -1);
                    }
                    dataAdded += newTag.getDataSize();
                    addedTags.add(newTag);
                    newTag.setRemoteAccess(remoteAccess);
                    if (newTag instanceof BasicTag) {
                        ((BasicTag) newTag).setIncludeInExport(includeInExport);
                    }
                    tagDB.addNewTags(Arrays.asList(newTag), updatedTags);
                } else {
                    // Existing tag; check for changes.
                    if (currentTag.getDataType() != dataType) {
                        currentTag.basicSetDataType(dataType);
                        currentTag.resetTagSystemId();
                    }
                    // An existing tag always has its initial value, string length, dimensions,
                    // comment and options rewritten from the row, whether or not they changed.
                    currentTag.basicSetInitValue(TagTypes.createInitValue(dataType,
                        numRows, numCols, initValue, strLength));
                    currentTag.basicSetStrLength(strLength);
                    // A 1D array tag keeps only the column count; any other tag gets columns and
                    // rows.
                    currentTag.setDimensions(currentTag.is1DArrayTag() ?
                        new int[] { numCols } : new int[] { numCols, numRows });
                    currentTag.basicSetComment(comment);
                    if (currentTag instanceof BasicTag) {
                        ((BasicTag) currentTag).setIncludeInExport(includeInExport);
                    }
                    tagDB.setOptions(currentTag, tagOptions);
                }
            } catch (TagException e) {
                JOptionPane.showMessageDialog(AppContext.getMainFrame(), e.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            } catch (IllegalArgumentException e) {
                ErrorDialogs.showError(AppContext.getMainFrame(), "<html>Error creating tag '" +
                    tagname+"', "+e.getMessage()+"</html>", ResourceLoader.getString(
                    "apps/uilabels/AdcTagnameDb", "CANNOT_CREATE_TAG"));
                return false;
            }
        }
        
        // emitEditLoader is optional; when it is given, returning false aborts the commit after
        // all rows have been processed.
        if (!tagDB.verifyOptions() ||
                (emitEditLoader != null && !emitEditLoader.apply(addedTags))) {
            return false;
        }
        // The final addNewTags call passes the updatedTags collected from all the earlier
        // additions, and the commit undo edit is recorded only on this success path.
        tagDB.addNewTags(null, updatedTags);
        UndoManager.addEdit(new UndoEdits.CommitTagsEdit());
        return true;
    }
 
}
