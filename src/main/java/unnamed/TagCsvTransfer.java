/*
 * Reads and writes a project's tags as CSV, in a basic or extended column layout. Export runs
 * through writeTagsFile, which stores its PrintWriter in the writer field so that every write*
 * helper appends to the same stream; a header and user structure section comes first, then one row
 * per tag. Arrays are expanded to one row per element, and bit rows are added where enabled.
 * Import runs through readTagsFile: CsvRecordReader yields fixed-width field arrays, readRecords
 * turns them into CsvTagRow objects, and defineUdsStructures removes and registers the structure
 * rows. Two passes then build tags into a fresh dictionary and check them against the project's
 * dictionary. The maps systemIdByName and dataTypeByName, plus fileVersion and currentLine, are
 * shared state that these steps fill in and read in that order.
 */
package unnamed;

import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.apps.util.AppContext;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.structures.Structure;
import com.renlalio.common.model.structures.UDS;
import com.renlalio.common.model.structures.UDSDefinitions;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcArray;
import com.renlalio.common.model.tag.AdcDataType;
import com.renlalio.common.model.tag.AdcModbusAddress;
import com.renlalio.common.model.tag.AdcString;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagDefine;
import com.renlalio.common.model.tag.AdcTagList;
import com.renlalio.common.model.tag.AdcTagSystemId;
import unnamed.CsvFormats.CsvFormat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class TagCsvTransfer {

	/**
	 * Resource bundle that ResourceLoader reads the error dialog titles and messages from, for
	 * both import and export.
	 */
	private final String uiLabelsBundle = "apps/uilabels/AdcUserToolActions";
    private final String separator = ",";
    /**
     * Splitting the version line on runs of non-digits isolates its numbers: "## 8.0" splits into
     * "", "8" and "0", so the major version sits at index 1 and the revision at index 2.
     */
    private final String nonDigitPattern = "[^0-9]+";
    private final String commentPrefix = "#";
    /**
     * Also treats a line as a comment when its first field is quoted and starts with "#".
     */
    private final String quotedCommentPrefix = "\"#";
    /**
     * Column order of the basic layout, 14 columns; readers and writers address fields by these
     * positions.
     */
    private final String[] fileColumns = new String[] { "System ID", "Tag Name", "Retentive Mode", "Initial Value", "MODBUS Start Address", "MODBUS End Address", "Number of Characters", "Number of Rows", "Number of Columns", "Wiring Label", "Comment", "Forceable", "Init Forced", "Init Force Value" };
    private final String[] extendedColumns = new String[] { "Remote Access", "I/O Address", "Data Type", "Structure Type", "BOW Details", "Include In Export" };
    private final String[] udsColumns = new String[] { "UDS Name", "UDS Field Name", "UDS Field Type", "UDS Field Struct Type", "UDS Comment", "UDS Field Elements", "UDS Field Retentive", "UDS Field String Length" };
    /**
     * Every record array has 14 + 6 + 8 = 28 slots, whatever the file's version or the length of
     * its lines.
     */
    private final int totalColumnCount = fileColumns.length + extendedColumns.length + udsColumns.length;

    /**
     * Maps a tag name to the system id to reuse on import. Entries come from putSystemId and from
     * readRecords, and createTag and the structure branch consult it before falling back to a
     * cleared id.
     */
    private Map<String, AdcTagSystemId> systemIdByName = new HashMap<String, AdcTagSystemId>();
    /**
     * Maps a tag name to its data type code. isImportable, tagKey and findExistingTag unbox the
     * lookup to int, so every row name reaching them must have an entry.
     */
    private Map<String, Integer> dataTypeByName = new HashMap<String, Integer>();
    private CsvFormat format;
    /**
     * Major version read from the import file header; readRecords sets it and the import passes
     * pass it to isImportable.
     */
    private int fileVersion;
    private AdcProject project;
    /**
     * Non-null only while writeTagsFile is running; every write helper appends to it.
     */
    private PrintWriter writer;
    /**
     * File line used in import error messages; it stays -1 until reading starts, and a negative
     * value selects the generic error dialog.
     */
    private int currentLine = -1;
    protected class CsvRecordReader implements RecordSource {
        private BufferedReader reader;
        /**
         * A line read ahead by the constructor; readRecord consumes it before reading from the
         * stream.
         */
        private String pendingLine;
        private int lineNumber = 1;
        private int fileVersion = 0;
        private int fileRevision = 0;
        public CsvRecordReader(String filename) throws IOException {
            reader = new BufferedReader(new FileReader(filename, StandardCharsets.UTF_8));
            try {
                reader.readLine();  // discard column headers
                pendingLine = reader.readLine().trim();
            } catch (IOException | RuntimeException ex) {
                reader.close();
                throw ex;
            }
            if (pendingLine.startsWith(commentPrefix)) {
                lineNumber += 1; // Allow for version line at the head of the file
                // For example "## 7.0" gives version 7 and revision 0; the pending line is then
                // dropped so it is never parsed as a tag.
                String[] version = pendingLine.split(nonDigitPattern);
                pendingLine = null; // discard version record
                try {
                    // If the numbers can't be parsed, the stack trace is printed and the version
                    // and revision keep their defaults of 0.
                    fileVersion = Integer.parseInt(version[1]);
                    fileRevision = Integer.parseInt(version[2]);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                }
            }
        }
        public int getFileVersion() {
            return fileVersion;
        }
        @Override
		public void close() throws IOException {
            if (reader != null) {
                reader.close();
            }
            // Setting the reader to null makes a second close do nothing.
            reader = null;
        }
		/**
		 * Returns a new array of totalColumnCount fields for each data line, or null at end of
		 * file. Slots beyond the line's field count come back as "" after unquoting, and fields
		 * beyond the array are dropped.
		 */
		public String[] readRecord () throws IOException {
            String[] fields = new String[totalColumnCount];
            while (true) {
                if (pendingLine == null) {
                    pendingLine = reader.readLine();
                    if (pendingLine == null) return null;
                }
                // The count goes up before the skip checks, so skipped comment and blank lines
                // still advance the reported line.
                lineNumber += 1;  // trap number of line currently being read
                String line = pendingLine.trim();
                pendingLine = null; // discard record
                if ((line.startsWith(commentPrefix)) || (line.startsWith(quotedCommentPrefix))) continue;
                if (line.isEmpty()) continue;
                // Splits only on commas followed by an even number of quotes up to the end of the
                // line, so commas inside quoted fields are kept: a,"b,c",d gives a, "b,c" and d.
                // String.split also drops trailing empty fields.
                String[] temp = line.split(separator + "(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
                System.arraycopy(temp, 0, fields, 0, Math.min(temp.length, fields.length));
                // Fields left null by a short line become "", and quoted fields lose their quotes
                // and escapes.
                for (int i = 0 ; i < fields.length ; ++i) {
                    fields[i] = unquoteCsv(fields[i]);
                }
                return fields;
            }
        }
    }

    /**
     * format only changes the export layout; import reads its version from the file instead.
     */
    public TagCsvTransfer(AdcProject project, CsvFormat format) {
        this.format = format;
        this.project = project;
    }
    
    /**
     * Package-level lookups into the shared maps, keyed by tag name; they return null when the
     * name has no entry.
     */
    AdcTagSystemId findSystemId(String tagname) {
        return systemIdByName.get(tagname);
    }

    Integer findDataType(String tagname) {
        return dataTypeByName.get(tagname);
    }

    void putSystemId(String tagname, AdcTagSystemId systemId) {
        systemIdByName.put(tagname, systemId);
    }

    void putDataType(String tagname, int tagType) {
        dataTypeByName.put(tagname, tagType);
    }

    /**
     * Exports every project tag in tag-name order. Returns 0 on success and 1 when the file could
     * not be written.
     */
    public synchronized int exportTags(String tagfile, boolean addBowInfo, boolean exportRemoteTagsOnly,
            boolean onlyIncludeForExport) {
        AdcTag[] tags = project.getAllTagsSortByTagName();
        return writeTagsFile(tags, tagfile, addBowInfo, exportRemoteTagsOnly, onlyIncludeForExport);
    }

    /**
     * @param tagfile the file name to use for import. must be a valid file
     *                name.
     * @param skipIoTags - if true, then never create new I/O tags.
     * @return the tag list for import.
     */
    public synchronized AdcTagList importTags(String tagfile, boolean skipIoTags) {
        return readTagsFile(tagfile, skipIoTags);
    }

    /**
     * Writes the given tags to filename and returns 0, or 1 after logging and showing an error
     * dialog on an IOException.
     */
    public synchronized int writeTagsFile(AdcTag[] tags, String filename, boolean addBowInfo,
            boolean exportRemoteTagsOnly, boolean onlyIncludeForExport) {
        // The stream is also stored in the writer field so the helper methods reach it;
        // try-with-resources flushes and closes it, and the finally block clears the field.
        try (PrintWriter out = this.writer = new PrintWriter(new BufferedWriter(new FileWriter(filename, StandardCharsets.UTF_8)))) {
            writeUdsSection(project.getTagnameDictionary());
            for (AdcTag curTag : tags) {
                int tagType = ((curTag != null) ? curTag.getDataType() : 0);
                AdcTagSystemId systemId = ((curTag != null) ? curTag.getTagSystemId() : null);
                // Null tags, tags without a system id and I/O placeholders are never written.
                if ((curTag != null) && (systemId != null) && !curTag.isIOPlaceholder()) {
                    // The two filter flags drop tags not marked for export and, separately, tags
                    // without any remote access.
                    if (onlyIncludeForExport&&!curTag.isIncludeInExport()) continue;
                    if (exportRemoteTagsOnly&&!curTag.containsRemoteAccess()) continue;
                    // I/O and system type tags are only written when addBowInfo is true.
                    if (addBowInfo || (!TagTypes.isIoType(tagType) && !TagTypes.isSystemType(tagType))) {
                        // The basic layout leaves out the types TagTypes.isBasicExcluded marks;
                        // the extended layout keeps them.
                        if (format == CsvFormat.csvFileExtended || !TagTypes.isBasicExcluded(tagType)) {
                            if (TagTypes.isArrayType(tagType)) {
                                writeArrayTag(curTag, exportRemoteTagsOnly);
                            } else {
                                writeTagRow(curTag);
                            }
                        }
                    }
                }
            }
            if (out.checkError()) {
                throw new IOException("Error writing file " + filename);
            }
        } catch (IOException e) {
            ErrorLogger.logError(e);
            ErrorDialogs.showError(AppContext.getMainFrame(),
                    ResourceLoader.getString(uiLabelsBundle, "CANNOT_OPEN_FILE", filename),
                    ResourceLoader.getString(uiLabelsBundle, "EXPORT_FAILED"));
            // After the dialog, 1 tells the caller the export failed; the finally block still
            // clears writer.
            return 1;
        } finally {
            // Clearing here makes any later helper call outside an export fail instead of writing
            // to a closed stream.
            writer = null;
        }
        return 0;
    }

    /**
     * Reads a tags CSV file and establishes the relationships between tags
     * and structures.
     * 
     * @param filename the name of the CSV file
     * @param skipIoTags - if true, don't create new I/O tags.
     * @return tag list
     */
    protected AdcTagList readTagsFile(String filename, boolean skipIoTags) {

        Vector<AdcTag> importedTags;

        // Only an existing regular file is accepted; otherwise an error dialog is shown and null
        // returned.
        if (!(new File(filename)).isFile()) {
            ErrorDialogs.showError(AppContext.getMainFrame(),
                    ResourceLoader.getString(uiLabelsBundle, "CANNOT_OPEN_FILE", filename),
                    ResourceLoader.getString(uiLabelsBundle, "IMPORT_FAILED"));
            return null;
        }

        /* Establish the environment */
        TagNameDictionary dictionary = new TagNameDictionary(true);
        // The project's own dictionary is only searched here, to find existing tags; new tags go
        // into the separate dictionary built above it.
        TagNameDictionary sourceDictionary = project.getTagnameDictionary();
        // Address deallocations and adjustments during import work on the object returned by
        // clone(), not on the project's option object itself.
        AdcModbusAddress modbusAddressing = project.getModbusAddrOption().clone();
        // Collects arrays whose elements were set by single-element rows; they are rebuilt by
        // resetInitValue once both passes finish.
        Set<AdcTag> modifiedArrays = new HashSet<AdcTag>();

        /* First read the records, clean up data */
        try {
            // Reading also sets fileVersion and fills systemIdByName for names that match project
            // tags of the same type.
            List<CsvTagRow> importRows = readRecords(filename, sourceDictionary, skipIoTags);
            // Removes the user structure rows from importRows and registers their definitions
            // before any tag is built, so structure tags can find their types.
            defineUdsStructures(importRows);
            /*
             * Make two passes, first for structures, structure elements and
             * I/O tags, second for all other tags.
             */
            for (int pass = 1; pass <= 2; pass++) {
                // Pass 1 builds structures, structure members and rows with an I/O address; pass 2
                // builds everything else, so parents exist before the rows that refer to them.
                for (CsvTagRow curRow : importRows) {
                    // Error messages raised while handling this row report its slot.
                    currentLine = curRow.slot;
                    // isImportable applies the pass split and the version-specific rules for I/O
                    // and system tags.
                    if (!isImportable(sourceDictionary, curRow, fileVersion, pass, skipIoTags)) continue;
                    // Once we get here, we've got one tag imported from the CSV file
                    // that we need to make. First see if it requires special processing.
                    // Put it in the final dictionary.
                    AdcTag newTag;
                    {
                        AdcTag tagSysId, tagName;
						AdcTag existingTag = null;
                        // A member row looks for its element first in the structure built earlier
                        // in this import, then falls back to the project tag with the same name;
                        // it fails if neither is found.
                        if (curRow.isStructureMember()) {
                        	existingTag = (AdcTag) sourceDictionary.getTag(curRow.tagName);
                        	tagSysId = existingTag;
                        	AdcTag structure = (AdcTag) dictionary.getTag(curRow.getStructureName());
                        	tagName = (structure != null) ? structure.getElementByName(curRow.getMemberName()) : null; 
                            
                            if (tagName == null) {
                            	tagName = tagSysId;
                            }
                            if (tagName == null) {
                                StringBuilder msgError = new StringBuilder();
                                msgError.append("<html>A Structure Element with the name (" + curRow.tagName)
                                        .append(") was not found in the tag database.").append("<br>")
                                        .append("Note that if the structure does not already ").append("exist then the record ")
                                        .append("must appear before ").append("its elements in the import file.</html>");
                                throw new TagImportException(msgError.toString());
                            }
                            else if (!tagName.isStructureElement()) {
                                // The name resolved to a tag, but only structure elements may be
                                // updated through a member row.
                                throw new TagImportException(
                                        "A tag with the System ID ("+getSystemIdOf(curRow)+") was found in the tag database, but it is not a structure element");
                            }
                        } else {
                            /*
                             * We first consider the system id. Inconsistent system ids are rejected.
                             */
                        	tagName = (AdcTag) sourceDictionary.getTag(curRow.tagName);
                        	// Existing tag found by I/O address, then system id, then name. A
                        	// structure must keep its structure type, and a match by id and a
                        	// match by name must be the same tag.
                        	existingTag = findExistingTag(curRow, sourceDictionary);
                        	if (existingTag != null) {
                        		tagSysId = existingTag;
                        		if (tagSysId.isStructure() && !tagSysId.getStructureTypeName().equals(curRow.description)) {
                        			throw new TagImportException("System ID (" + tagKey(curRow) + ") matches a tag of a different structure type");
                        		}
                        		else if (tagName != null) {
                        			if (tagSysId != tagName) {
                        				StringBuilder msgError = new StringBuilder();
                        				msgError.append("System ID or I/O address (" + tagKey(curRow));
                        				msgError.append(") and Tag Name (" +curRow.tagName + ") ");
                        				msgError.append("match two different tags");
                        				throw new TagImportException(msgError.toString());
                        			}
                        		}
                        	}
                        }
                        // An existing tag may change type, or structure type, only when the new
                        // type is in the allowed conversions for its category; ordinal rows skip
                        // this check.
                        if (existingTag != null) {
                            // Check compatibility with tag type.
                            int tagType = existingTag.getDataType();
                            int[] allowedConversions = TagTypes.getAllowedConversions(AdcTagDefine.GetCategory(tagType));
                            if (((tagType != curRow.dataType) || !existingTag.getStructureTypeName().equals(curRow.description)) &&
                                    (Arrays.stream(allowedConversions).noneMatch(i -> i == curRow.dataType)) && !curRow.isOrdinalTag()) {
                                throw new TagImportException("Cannot convert tag type \"" + AdcTag.getDisplayDataType(existingTag.getDataType()) +
                                        "\" to \"" + AdcTag.getDisplayDataType(curRow.dataType) + "\"");
                            }
                            
                            // Remove from modbus addressing
                            curRow.pendingFlag = existingTag.getUseCount();
                            // Frees the old tag's Modbus range in the working copy so the new tag
                            // can claim it; for example start 100 and last 103 frees (103 - 100) +
                            // 1 = 4 addresses. A start of 0 means no address was held.
                            int modbusAddress = existingTag.getModbusStartAddr();
                            if (modbusAddress > 0) modbusAddressing.deallocateExplicitNum(existingTag.getDataType(),
                                    modbusAddress, (existingTag.getModbusLastAddr() - modbusAddress) + 1);
                        }
					    // Null when no system id is known for the row's name.
					    String systemId = getSystemIdOf(curRow);
					    // Same lookup as above but against the tags built so far in this import,
					    // to catch a file that defines a tag twice.
					    AdcTag existingTagInDict = findExistingTag(curRow, dictionary);
                        // A non-ordinal row fails when an earlier row used its system id under
                        // another name, or its name under another system id.
                        if (!curRow.isOrdinalTag()) {
                            if (existingTagInDict != null && !existingTagInDict.getTagName().equals(curRow.tagName)) {
                                StringBuilder msgError = new StringBuilder();
                                msgError.append("Already imported a tag with the same system id but named ");
                                msgError.append(existingTagInDict.getTagName());
                                throw new TagImportException(msgError.toString());
                            }

                            // also check tag names
                            AdcTag sameNameTag = (AdcTag) dictionary.getTag(curRow.tagName);
                            if ((sameNameTag != null) && (systemId != null) && !sameNameTag.getSystemId().equals(systemId)) {
                                StringBuilder msgError = new StringBuilder();
                                msgError.append("Already imported a tag with the same name but with system id ");
                                msgError.append(sameNameTag.getSystemId());
                                throw new TagImportException(msgError.toString());
                            }
                        }
						/*
						 * now deal with a single array element of a tag already
						 * imported in this scan.
						 */
						if (existingTagInDict != null && !curRow.isOrdinalTag() && !curRow.bareName) {
							// A row naming one element of an array built earlier in this import
							// only updates that element, and only when TagTypes.isNotImported
							// accepts the earlier tag; otherwise it is a duplicate.
							if (!TagTypes.isNotImported((AdcAbstractTag) existingTagInDict)) {
								StringBuilder errorMsg = new StringBuilder();
								errorMsg.append("Already imported this tag");
								throw new TagImportException(errorMsg.toString());
							}
							/*
							 * check if column number greater than size
							 */
							if (curRow.column > existingTagInDict.getNumCols()) {
								// File row and column numbers are 1-based and must lie within the
								// array's size.
								StringBuilder errorMsg = new StringBuilder();
								errorMsg.append("The Column Number (" + curRow.column + ") is greater than the number of columns in this array");
								throw new TagImportException(errorMsg.toString());
							}
							/*
							 * check if row number greater than 1 D size
							 */
							if (TagTypes.isTwoDimensional(curRow.dataType) && curRow.row > existingTagInDict.getNumRows()) {
								StringBuilder errorMsg = new StringBuilder();
								errorMsg.append("The Row Number (" + curRow.row + ") is greater than the number of rows in this array");
								throw new TagImportException(errorMsg.toString());
							}
							// Row 0 stands for a one-dimensional array and maps to row index 0.
							// The flat element index is row index times the column count plus the
							// column minus one: row 2, column 3 of a 4-column array gives 1 * 4 +
							// 2 = 6.
							int rowNumber = curRow.row > 0 ? curRow.row - 1 : 0;
							existingTagInDict.setShowBOWDetails((rowNumber * existingTagInDict.getNumCols()) + curRow.column - 1, curRow.hidden);
							((AdcArray) existingTagInDict.getInitValue()).setElement(rowNumber, curRow.column - 1, curRow.initialValue);
							// The array's initial value is rebuilt from its elements after both
							// passes.
							modifiedArrays.add(existingTagInDict);
							applyComment(existingTagInDict, curRow);
							// No new tag is made for an element row.
							continue;
						}
                        /* create the new tag */
                        AdcDataType initVal;
						{
                            /* handle the case of an array */
                            /*
                             * if the row and column size for array not given, we
                             * have an error.
                             */
                            initVal = curRow.initialValue;
                            // Array rows must give a column count, and two-dimensional arrays a
                            // row count too; the initial value text is then rebuilt into an array
                            // value of those sizes.
                            if (TagTypes.isArrayDataType(curRow.dataType)) {

                                if (curRow.columns == 0) {
                                    StringBuilder errorMsg = new StringBuilder();
                                    errorMsg.append(getSystemIdOf(curRow)).append(" is an array type. \"Number of Columns\" is required");
                                    throw new TagImportException(errorMsg.toString());
                                }
                                if (TagTypes.isTwoDimensional(curRow.dataType) && curRow.rows == 0) {
                                    StringBuilder errorMsg = new StringBuilder();
                                    errorMsg.append(getSystemIdOf(curRow)).append(" is a 2 dimensional array type. \"Number of Rows\" is required");
                                    throw new TagImportException(errorMsg.toString());
                                }

                                initVal = TagTypes.buildArrayDataType(curRow.dataType, curRow.rows, curRow.columns,
                                            (curRow.initialValue == null) ? null : curRow.initialValue.toString(), curRow.stringLength);
                            }
                        }

                        // The row's description holds the structure type name, which must not be
                        // empty.
                        if (curRow.isStructure()) {
                        	/* handle the case of a structure */

                        	/* begin by checking for correct name */
                            if (curRow.description.length() == 0) {
                                StringBuilder errorMsg = new StringBuilder();
                                errorMsg.append("Tag ").append(curRow.tagName);
                                errorMsg.append(" is a structure, but the \"Structure Type\" name is missing, so it cannot be created.");
                                throw new TagImportException(errorMsg.toString());
                            }
                            // Each dot-separated part of the name is limited to 32 characters: for
                            // "Motor.Speed" both "Motor" and "Speed" are checked.
                            if (Stream.of(curRow.tagName.split("[.]")).anyMatch(m -> m.length() > 32)) {
                                throw new TagImportException("Structure name '" + curRow.tagName + "' exceeds the maximum length of 32 characters.");
                            }
                            
                            // Create a new structure tag for the dictionary.
                            // The constructor for structure tags creates the sub-structure elements.
    						try {
    						   
    							// The system id known for this name is reused; otherwise a new id
    							// is created for the data type and cleared.
    							AdcTagSystemId aSystemId = this.systemIdByName.get(curRow.tagName);
    							if (aSystemId == null) {
									aSystemId = new AdcTagSystemId(curRow.dataType);
									aSystemId.clear();
								}
    							newTag = new AdcTag(curRow.tagName, curRow.dataType, curRow.description, aSystemId, curRow.readOnly, curRow.getDimensions());
    							boolean isStructElement = curRow.isStructureMember();
	                            newTag.setStructureElement( isStructElement );
	                            // A nested structure replaces the placeholder element in its
	                            // parent, which an earlier row in this pass must already have
	                            // added to dictionary.
	                            if( isStructElement ) {
									AdcTag aParent;
									/*
									 * get the parent and add the newTag as one of the structure
									 * elements
									 */
									aParent = structureOf(dictionary, newTag, curRow);
									aParent.replaceElementTag(newTag);
	                            }
	                            /*
	                             * Clear the system id of all elements that have been added to the structure
	                             * by the constructor
	                             */
	                            Collection<AdcTag> allElements = newTag.getStructureElements();
								// Every element made by the constructor has its system id cleared,
								// walking the elements from last to first.
								new ArrayDeque<AdcTag>(allElements)
		                            .descendingIterator()
		                            .forEachRemaining( aTag -> aTag.getTagSystemId().clear());		                            
								// The structure's own comment is applied before element ids are
								// restored.
								applyComment(newTag, curRow);
								// If the existing tag was a structure, keep the system ids of its elements
								if (existingTag != null) {
									// When the project already had this structure, each new
									// element takes the system id of the old element with the same
									// element name, so ids survive a re-import.
									for (AdcTag element : existingTag.getStructureElements()) {
										AdcTag import_element = newTag.getElementByName(element.getElementTagName());
										import_element.basicSetTagSystemId(element.getTagSystemId());
									}
								}
	                            dictionary.addTag( newTag );
							} catch (IllegalArgumentException e) {
								// Constructor argument errors become TagImportException so the
								// outer handler reports them with the file line.
								throw new TagImportException(  e.getMessage() );
							}
                            continue;
                        } else  {
                        	// A member row builds the element, marks it as a structure element,
                        	// fits its Modbus range into the working addressing, and swaps it into
                        	// the parent structure. It is also added to the dictionary in its own
                        	// right.
                        	if( curRow.isStructureMember() ) {
                        	    AdcTag newElem;
                        		newElem = createTag(curRow, initVal, existingTag);
                        		newElem.setStructureElement( true );
                        		newElem.basicSetStructureTypeName( curRow.description );
                                try {
									// AdjustModbusRange reserves the row's address in the cloned
									// addressing; a conflict throws IllegalArgumentException,
									// which is rethrown with the row context.
									newElem.AdjustModbusRange( Integer.valueOf(curRow.modbusAddress), modbusAddressing );
                                } catch (IllegalArgumentException e) {
        							throw new TagImportException(  e.getMessage() );
        						}
								structureOf(dictionary, newElem, curRow).replaceElementTag(newElem);
	                             dictionary.addTag(newElem);
	                             continue;
                            }
                            else if (!curRow.isOrdinalTag()) {
                                // A plain tag is built, its Modbus address fitted, and it is added
                                // to the dictionary.
                                newTag = createTag(curRow, initVal, existingTag);
                                try {
									newTag.AdjustModbusRange( Integer.valueOf(curRow.modbusAddress), modbusAddressing );
                                } catch (IllegalArgumentException e) {
        							throw new TagImportException(  e.getMessage() );
        						}
                                dictionary.addTag(newTag);
                            } 
                            else if (curRow.hidden) {
                            	AdcTag structTag = (AdcTag) dictionary.getTag(curRow.tagName);
                            	applyComment(structTag, curRow);
                            }
                        }
                    }
                }
            } /* end of for two passes */
            
        } catch (Exception e) {
            // Any failure aborts the whole import and returns null, so no partial tag list is
            // produced. The message includes the line number once reading has started.
            if (currentLine < 0) {
            	ErrorDialogs.showError(AppContext.getMainFrame(),
                        ResourceLoader.getString(uiLabelsBundle, "ERROR_READING_FILE", filename),
                        ResourceLoader.getString(uiLabelsBundle, "IMPORT_FAILED"));
            } else {
            	ErrorDialogs.showError(AppContext.getMainFrame(),
                        ResourceLoader.getString(uiLabelsBundle, "IO_TAG_IMPORT_FAILED",filename)+
                        "\nERROR in file "+filename+" line "+currentLine+"\n\n"+e.getMessage(),  
                        ResourceLoader.getString(uiLabelsBundle, "IMPORT_FAILED"));
            }
            return null;
        }

        /* Rebuild Array value */
		modifiedArrays.forEach((Consumer<AdcTag>) AdcTag::resetInitValue);

        // Save the result of all our work.
        importedTags = dictionary.values().stream().filter(AdcTag.class::isInstance).map(AdcTag.class::cast)
                .collect(Collectors.toCollection(Vector::new));

        // The list holds every AdcTag in the import dictionary, including structure elements that
        // were added separately.
        return new AdcTagList(importedTags);
    }

	/**
	 * Reads every record into CsvTagRow objects, keeping only those that report themselves valid,
	 * and records the file version.
	 */
	private List<CsvTagRow> readRecords(String filename, TagNameDictionary sourceDictionary, boolean skipIoTags)
			throws IOException, TagImportException {
		List<CsvTagRow> importRows = new ArrayList<>();
		/* Read in entire CSV file */
		try (CsvRecordReader reader = new CsvRecordReader(filename)) {
		    // Set before the version check so a version error points at the header lines.
		    currentLine = reader.lineNumber;
		    fileVersion = reader.getFileVersion();
		    // Versions above 8 are rejected; 8 is the highest version writeUdsSection writes (it
		    // writes 2, 6, 7 or 8).
		    if (fileVersion > 8) {
		        StringBuilder errorMsg = new StringBuilder();
		        errorMsg.append("Unrecognized file version ");
		        errorMsg.append(fileVersion);
		        errorMsg.append(". Please try again with a newer version of Software.");
		        throw new TagImportException(errorMsg.toString());
		    }
		    String[] fields;
		    // Each row is built with the current file line, so later error reports can point at
		    // it.
		    while ((fields = reader.readRecord()) != null) {
		    	currentLine = reader.lineNumber;
		        CsvTagRow row = new CsvTagRow(this, fields, fileVersion, currentLine, skipIoTags);
		        if (row.isValid()) {
		        	importRows.add(row);
		        }
		    }
		    
			// For names without a known system id, the id of the project tag with the same name is
			// borrowed, but only when the data types match; otherwise the name gets no id and a
			// fresh one is made later.
			importRows.stream()
				.filter(t -> !systemIdByName.containsKey(t.tagName))
				.forEach(t -> {
					AdcTag existingTag = (AdcTag) sourceDictionary.getTag(t.tagName);
					if ((existingTag != null) && (existingTag.getDataType() == t.dataType))  {
						t.systemId = existingTag.getTagSystemId();
						systemIdByName.put(t.tagName, t.systemId);
					}
				});
		}
		return importRows;
	}

	/**
	 * Moves the user structure rows out of importRows into definitions, checks them, then merges
	 * them into the project definitions.
	 */
	private void defineUdsStructures(List<CsvTagRow> importRows) throws TagImportException {
		// Insertion-ordered, and keyed by the integer that the loop below treats as a line number
		// for error reports.
		Map<Integer, UDS> udsMap = new LinkedHashMap<>();
		// An explicit iterator lets structure rows be removed during the walk, so the tag passes
		// never see them.
		for (final Iterator<CsvTagRow> iterator = importRows.iterator(); iterator.hasNext();) {
		    CsvTagRow row = iterator.next();
		    if (row.isUDS()) {
			    row.addToStructures(udsMap);
			    iterator.remove();
		    }
		}

		UDSDefinitions definitions = new UDSDefinitions();
		// Collectors.toMap throws IllegalStateException if two definitions share a name; the
		// caller's catch turns that into a failed import.
		definitions.setDefinitions(udsMap.values().stream().collect(Collectors.toMap(UDS::getName, a -> a)));
		// References between the file's own definitions are resolved and their names checked
		// before the project definitions are touched.
		definitions.resolveStructReferences();
		definitions.checkNames();
		UDSDefinitions projectUDSDefinitions = UDSDefinitions.getInstance();
		// A definition new to the project is added. One that already exists must equal the file's
		// version apart from comments, or the import fails and reports that definition's line.
		for (Integer line : udsMap.keySet()) {
			currentLine = line;
			UDS uds = udsMap.get(line);
			String name = uds.getName();
			Structure definitionByName = projectUDSDefinitions.getStructure(name);
			if (definitionByName == null)
				projectUDSDefinitions.addDefinition(uds);
			else if (!uds.equalsIgnoreComments(definitionByName)) {
			    throw new TagImportException("User structure '" + name
						+ "' exists in the project but is not identical.");
			}
		}
	}

	/**
	 * The structure that an element row belongs to, which an earlier row of the file must have
	 * added to dictionary.
	 */
	private static AdcTag structureOf(TagNameDictionary dictionary, AdcTag element, CsvTagRow row) throws TagImportException {
		AdcTag structure = (AdcTag) dictionary.getTag(element.getStructureName());
		if (structure == null) {
			throw new TagImportException("The structure (" + element.getStructureName()
					+ ") of element " + row.tagName + " must appear before its elements in the import file.");
		}
		return structure;
	}

	/**
	 * Builds a non-structure tag from the row. aTag is the matching existing project tag, or null.
	 */
	private AdcTag createTag(CsvTagRow curRow, AdcDataType initVal, AdcTag aTag) {
		AdcTag newTag;
		// A null id here leads to the new tag's own id being cleared below.
		AdcTagSystemId aSystemId = systemIdByName.get(curRow.tagName);
		// For structure types with an existing tag, the existing tag's name is kept rather than
		// the row's.
		String tagName = TagTypes.isStructureType(curRow.dataType) && aTag != null ? aTag.getTagName() : curRow.tagName;
		newTag = new AdcTag(false, tagName, aSystemId, curRow.dataType, curRow.rows, curRow.columns,
		        initVal, curRow.stringLength, curRow.readOnly, 0, 0, curRow.wiringLabel,
		        curRow.comment, curRow.forceEnabled, curRow.pendingFlag, curRow.forceEditable,
		        curRow.initialForceValue, curRow.remoteAccess,
		        curRow.ioAddress == null ? "" : curRow.ioAddress.getIOAddressString());
		if (aSystemId == null) {
			newTag.getTagSystemId().clear();
		}
        newTag.setShowBOWDetails(curRow.hidden);
        newTag.setIncludeInExport(curRow.historized);
		// When the existing tag has an array of the same class, its element values are copied into
		// the new array, except for the cell this row itself sets. Its element comments are copied
		// too.
		if(aTag != null) {
			AdcDataType valueToCopy = aTag.getInitValue();
			if (initVal instanceof AdcArray && initVal.getClass() == valueToCopy.getClass()) {
				AdcArray dest = (AdcArray) initVal;
				AdcArray source = (AdcArray) valueToCopy;
				int[] elementDimensions = curRow.getCellDimensions();
				int[] dimensions = null;
				// getNextIndex is called with null first and then with each previous index, until
				// it returns null.
				while ((dimensions = dest.getNextIndex(dimensions)) != null) {
					AdcDataType element = source.getElementValue(dimensions);
					if (element != null && !Arrays.equals(dimensions, elementDimensions)) dest.setElementValue(element, dimensions);
				}
			}
			newTag.getCommentElements().putAll(aTag.getCommentElements());
		}
		// The row's comment is applied last so it wins over the copied comments.
		applyComment(newTag, curRow);
		return newTag;
	}

	/**
	 * An empty comment leaves existing comments alone. A row with neither ordinal nor column at 1
	 * or more sets the tag comment; otherwise it sets the comment of the addressed element.
	 */
	private void applyComment(AdcTag tag, CsvTagRow row) {
		if (!row.comment.isEmpty()) {
			if (row.ordinal < 1 && row.column < 1)
				tag.basicSetComment(row.comment);
			else
				tag.setElementComment(row.comment, row.ordinal, row.getCellDimensions());
		}
	}

    /**
     * Empty and null values give an empty unquoted field.
     */
    private String quoteCsv(String value) {
        if ((value == null) || (value.length() == 0)) {
            return "";
        }
        // Doubles quotes, doubles "~" and turns newlines into "~n" so a record fits on one line:
        // a"b~c plus a newline and d becomes "a""b~~c~nd".
        return "\"" + value.replace("\"", "\"\"").replace("~", "~~").replace("\n", "~n") + "\"";
    }

    /**
     * Reverses quoteCsv. Surrounding spaces are trimmed, and one leading and one trailing quote
     * are dropped, each independently.
     */
    private String unquoteCsv(String value) {
        if ((value == null) || (value.length() == 0)) {
            return "";
        }
        value = value.trim();
        if (value.length() > 0) {
            if (value.startsWith("\"")) {
                value = value.substring(1);
            }
            if (value.endsWith("\"")) {
                value = value.substring(0, value.length() - 1);
            }
            // Splitting on "~~" before replacing "~n" keeps an escaped tilde intact: "~~n" splits
            // into "" and "n", which join back to "~n" rather than a newline.
            value = Stream.of(value.replace("\"\"", "\"").split("~~", -1)).map(s -> s.replace("~n", "\n")).collect(
                    Collectors.joining("~"));
        }
        return value;
    }

    /**
     * Writes one row per bit after a tag row: system id, the tag name with ":" and a 1-based bit
     * number, eight empty fields, the bit comment in the Comment column, seven empty fields, and
     * the BOW Details flag in column 19.
     */
    private void writeBowDetails(AdcTag tag) {
        String systemId = tag.getSystemId();
        String tagName = tag.getTagName();
        boolean showBOWDetails = tag.showBOWDetails();
        // Arrays use the bit count of one element; scalars use the whole tag's bit size.
        int bitCnt = tag.isArrayTag() ? tag.getElementNumBits() : tag.getBitSize();
        for (int i = 0; i < bitCnt; i++) {
            writeField(systemId, false, false);
            writeField(tagName + ":" + (i + 1), true, false);
            IntStream.range(0, 8).forEach(j -> writeSeparator(false));
            writeField(tag.getImmediateElementComment(i + 1), true, false);
            IntStream.range(0, 7).forEach(j -> writeSeparator(false));
            writeBoolean(showBOWDetails, false, true);
        }
    }
    /**
     * Same row layout as writeBowDetails for one array element. The indices are written
     * last-first, so index {2, 5} gives names like Tag(5)(2):1, and the flag column is always
     * TRUE.
     */
    private void writeElementBows(AdcTag tag, int[] index) {
    	final int bitCnt = tag.isArrayTag() ? tag.getElementNumBits() : tag.getBitSize();
    	for (int i = 0; i < bitCnt; i++) {
            String comment = tag.getImmediateElementComment(i + 1, index);
    		String systemId = tag.getSystemId();
    		String tagName = tag.getTagName() + IntStream.range(0, index.length).mapToObj(d -> "(" + index[index.length - d - 1] + ")" ).collect(Collectors.joining()) + ":" + (i + 1);
            writeField(systemId, false, false);
            writeField(tagName, true, false);
            IntStream.range(0, 8).forEach(j -> writeSeparator(false));
            writeField(comment, true, false);
            IntStream.range(0, 7).forEach(j -> writeSeparator(false));
            writeField("TRUE", false, true);
        }
    }
    /**
     * Writes an array tag as one row per element. In the extended layout a summary row for the
     * whole array comes first, naming it by its element template.
     */
    private void writeArrayTag(AdcTag tag, boolean exportRemoteTagsOnly) {
        String systemId = tag.getSystemId();
        String retentiveMode = tag.isRetentiveMode() ? "TRUE" : "FALSE";
        AdcModbusAddress modbusAddrOption = project.getModbusAddrOption();
        int elementSize = tag.getElementSize();
        boolean isString = TagTypes.isStringTag(tag);
        String stringLength = isString ? Integer.toString(elementSize) : "";
        // Number of Modbus addresses one element takes: strings size by character count, other
        // types by the addressing option for the data type.
        int modbusAddressRange = isString ? AdcString.ModbusSize(elementSize) : modbusAddrOption.getAddressSize(tag.getDataType());
        // Converted to the offset from first to last address, so a 2-address element gives 1.
        if (modbusAddressRange > 0) modbusAddressRange -= 1; // address range is inclusive
        int modbusStartAddress = tag.getModbusStartAddr();
        int modbusLastAddress = tag.getModbusLastAddr();
        AdcDataType tagValue = tag.getInitValue();
        String tagComment = tag.getComment();
        String structureType = tag.getStructureTypeName();
        String tagElementTemplate = tag.getArrayElementTemplate(false);
        int elementCount = ((AdcArray) tagValue).getRank();
        // A template with one "(" per dimension splits into rank + 1 parts; any other shape makes
        // the method write nothing for this tag.
        int elementDepth = tagElementTemplate.split("\\(").length;
		if (elementDepth != elementCount + 1)
			return;
        int[] dimensions = ((AdcArray) tagValue).getDimensions();
        // The summary row carries the template name, retentive mode, the whole address range, the
        // sizes and the type columns, but no initial value.
        if (format == CsvFormat.csvFileExtended) {
            writeField(systemId, false, false);
            writeField(tagElementTemplate, true, false);
            writeField(retentiveMode, false, false);
            writeSeparator(false);
            writeField(formatModbusAddress(modbusStartAddress), false, false);
            writeField(formatModbusAddress(modbusLastAddress), false, false);
            writeField(stringLength, false, false);
            // Dimension 0 is written as the column count and dimension 1 as the row count, the
            // latter only for arrays of rank above 1.
            writeInteger((elementCount > 1) ? dimensions[1]  : null, false, false);  // # Rows
            writeInteger(dimensions[0], false, false);                              // # Columns
            writeSeparator(false);
            writeField(tagComment, true, false);
            writeSeparator(false);
            writeSeparator(false);
            writeSeparator(false);
            writeBoolean(tag.isRemoteAccess(), false, false);
            writeSeparator(false);
            writeDataType(tag.getDataType());
            writeField(structureType, true, false);
            writeSeparator(false);
            writeBoolean(tag.isIncludeInExport(), false, true);
		}
        // The reduce walks the template once per dimension, adding each ")" position to
        // indexLocation and then searching past it. For "A()()" the positions are 2 and 4.
        List<Integer> indexLocation = new ArrayList<>(); // These will be the locations of the ")" closing each index value
        IntStream.range(0, elementCount).boxed().reduce(Integer.valueOf(tagElementTemplate.indexOf(")")),
				(i, j) -> i.intValue() >= 0 && indexLocation.add(i) ? tagElementTemplate.indexOf(")", i.intValue() + 1) : i); // Find all ")"
        // Reversed so indices are inserted from the rightmost ")" first, which keeps the earlier
        // positions valid. For "A()()" and index {3, 1}, "3" goes in at 4 and then "1" at 2,
        // giving A(1)(3).
        Collections.reverse(indexLocation);  // Get in right order to process
        int[] index = ((AdcArray) tagValue).getFirstIndex();
        // arrayCount also advances for elements skipped by the remote filter, so
        // showBOWDetails(arrayCount) stays matched to the element's position.
        for (int arrayCount = 0; index != null; index = ((AdcArray)tagValue).getNextIndex(index), arrayCount++) {
            AdcDataType valueToCopy = ((AdcArray)tagValue).getElementValue(index);
        	if (exportRemoteTagsOnly && !valueToCopy.isRemoteAccess()) continue;
            writeField(systemId + ((AdcArray)tagValue).getIndexStr(true, false, index), false, false);
            StringBuilder name = new StringBuilder(tagElementTemplate);
			// Effectively final copy of index for use in the lambda.
			final int[] anIndex = index;
			IntStream.range(0, elementCount) // Insert indices
					.forEach(i -> name.insert(indexLocation.get(i).intValue(), String.valueOf(anIndex[i])));
			writeField(name.toString(), true, false);
			writeField(retentiveMode, false, false);
			writeValue(valueToCopy, false);
			writeField(formatModbusAddress(modbusStartAddress), false, false);
			// Each element gets the next slice of the tag's address range. With start 100, offset
			// 1 and last 105, elements get 100-101, 102-103 and 104-105. An end that would pass
			// the last address is written as the start.
			modbusStartAddress += (modbusStartAddress + modbusAddressRange > modbusLastAddress ? 0 : modbusAddressRange);
			writeField(formatModbusAddress(modbusStartAddress), false, false);
			// Moves one past the element's end, but never beyond the last address.
			modbusStartAddress += modbusStartAddress < modbusLastAddress ? 1 : 0;
            writeField(stringLength, false, false);
            // Sizes appear only on the first element row, so the reader learns the array's shape
            // once.
            writeInteger(arrayCount == 0 && elementCount > 1 ? dimensions[1] : null, false, false); // # Rows
            writeInteger(arrayCount == 0 ? dimensions[0] : null, false, false);  // # Columns
            writeSeparator(false);
            // Extended rows carry each element's own comment; basic rows put the tag comment on
            // the first element only.
            if (format == CsvFormat.csvFileExtended) {
            	writeField(tag.getImmediateElementComment(0, index), true, false);
            } else {
            	writeField(arrayCount > 0 ? "" : tagComment, true, false);
            }
            writeSeparator(false);
            writeSeparator(false);
            // In the basic layout this third empty field fills column 14 and ends the row.
            writeSeparator(format == CsvFormat.csvFileBasic);
            if (format == CsvFormat.csvFileExtended) {
                Boolean remoteAccess = tag.isRemoteAccess();
                if (remoteAccess != null) writeBoolean(remoteAccess, false, false);
                writeSeparator(false);
                writeDataType(tag.getDataType());
                writeField(structureType, true, false);
                // Columns 19 and 20 hold the element's BOW flag and the tag's Include In Export
                // flag; bit rows follow only when the element's flag is set.
                writeBoolean(tag.showBOWDetails(arrayCount), false, false);
                writeBoolean(tag.isIncludeInExport(), false, true);
            }
			if (format == CsvFormat.csvFileExtended && tag.showBOWDetails(arrayCount))
				writeElementBows(tag, index);
        }
    }

    /**
     * Writes a non-array tag as one row in the column order of fileColumns, plus the extended
     * columns when that layout is chosen.
     */
    private void writeTagRow(AdcTag curTag) {
        writeField(curTag.getSystemId(), false, false);
        writeField(curTag.getTagName(), true, false);
        writeBoolean(curTag.isRetentiveMode(), false, false);
        writeValue(curTag.getInitValue(), false);
        writeField(formatModbusAddress(curTag.getModbusStartAddr()), false, false);
        writeField(formatModbusAddress(curTag.getModbusLastAddr()), false, false);
        int strLength = curTag.getStrLength();
        // A string length of 0 or less leaves the Number of Characters column empty.
        writeInteger(strLength > 0 ? strLength : null, false, false) ;
        writeSeparator(false);  // do not include # Rows for scalar tags
        writeSeparator(false);  // do not include # Columns for scalar tags
        writeField(curTag.getWiringLabel(), true, false);
        writeField(curTag.getComment(), true, false);
        writeBoolean(curTag.isForceable(), false, false);
        writeBoolean(curTag.getInitForced(), false, false);
        // The basic layout ends the row after Init Force Value; the extended layout continues to
        // column 20.
        writeValue(curTag.getInitForceValue(), format == CsvFormat.csvFileBasic);
        if (format == CsvFormat.csvFileExtended) {
            writeBoolean(curTag.isRemoteAccess(), false, false);
            writeField(curTag.getIOAddress(), true, false);
            writeDataType(curTag.getDataType());
            writeField(curTag.getStructureTypeName(), true, false);
            writeBoolean(curTag.showBOWDetails(), false, false);
            writeBoolean(curTag.isIncludeInExport(), false, true);
            // Bit rows go directly under their tag row.
            if (curTag.showBOWDetails()) writeBowDetails(curTag);
        }
    }

    /**
     * 0 means no address and gives an empty field; other values are zero-padded to six digits, so
     * 7 becomes "000007".
     */
    private String formatModbusAddress(int modbusAddress) {
        return modbusAddress == 0 ? "" : String.format("%06d", modbusAddress);
    }

    /**
     * Writes the enum constant's name, quoted, so the reader can map it back to a type.
     */
    private void writeDataType(int dataType) {
        writeField(AdcTagDefine.TagDataType.getEnum(dataType).name(), true, false);
    }

	/**
	 * Every field is followed by either a separator or, when last is true, a newline; callers end
	 * each row with last set once.
	 */
	private void writeField(String field, boolean quoted, boolean last) {
        writer.append(quoted ? quoteCsv(field) : field);
        writeSeparator(last);
    }

    /**
     * Null values write an empty quoted field, which quoteCsv turns into an empty string.
     */
    private void writeValue(AdcDataType value, boolean last) {
        writeField((value == null) ? "" : value.toString(), true, last);
    }

    private void writeInteger(Integer value, boolean quoted, boolean last) {
        writeField((value == null) ? "" : value.toString(), quoted, last);
    }

    private void writeBoolean(Boolean value, boolean quoted, boolean last) {
        writeField((value == null) ? "" : value.toString(), quoted, last);
    }

    /**
     * The newline takes the place of the separator, so rows never end with a trailing comma.
     */
    private void writeSeparator(boolean last) {
        if (last) {
        	writer.println();
        } else {
        	writer.append(separator);
        }
    }

    /**
     * Writes the column header line, the version line, and in the extended layout one row per user
     * structure type that the project's structure tags use, followed by one row per field of that
     * type.
     */
    private void writeUdsSection(TagNameDictionary dictionary) {
        boolean addExtended = format == CsvFormat.csvFileExtended;
		// Tags of the type codes held in udsS, structs and structArrays decide the version; only
		// the latter two supply structure type names.
		Collection<AdcTag> udsS = dictionary.getTagsByType(205, 205);
        Collection<AdcTag> structs = dictionary.getTagsByType(300, 300);
        Collection<AdcTag> structArrays = dictionary.getTagsByType(305, 305);
        UDSDefinitions udsDefinitions = UDSDefinitions.getInstance();
		Set<String> structTypeNames = Stream.of(structs, structArrays).flatMap(Collection::stream)
				.map(adcStructureTag -> adcStructureTag.getStructureTypeName()).collect(Collectors.toSet());
		// Only type names that have a definition in the project's user structure definitions
		// count.
		List<Structure> usdStructs = structTypeNames.stream()
				.map(udsDefinitions::getStructure).filter(structure -> structure != null).collect(Collectors.toList());
		// Basic files are version 2. Extended files are version 6 when there are no such tags or
		// definitions, 7 when none of the found definitions has a revision above 0, and 8
		// otherwise; for example one structure with revision 1 gives 8.
		int udsVersion = !addExtended ? 2
				: !structs.isEmpty() || !structArrays.isEmpty() || !udsS.isEmpty() || !usdStructs.isEmpty()
						? usdStructs.stream().noneMatch(us -> us.getRevision() > 0) ? 7 : 8
						: 6;
        // The first header carries a "## " prefix; the line ends after the basic columns unless
        // extended columns follow.
        for (int i = 0; i < fileColumns.length; ++i) {
            writeField((i == 0 ? "## " : "") + fileColumns[i], false, i == fileColumns.length - 1 && !addExtended);
        }
        if (addExtended) {
            for (int i = 0; i < extendedColumns.length; ++i) {
                writeField(extendedColumns[i], false, i == extendedColumns.length - 1 && udsVersion < 7);
            }
            // Version 7 adds the first five UDS columns, and version 8 adds the last three as
            // well; the header ends after whichever column comes last.
            if (udsVersion >= 7) {
				for (int i = 0; i <= 4; i++) {
					writeField(udsColumns[i], false, udsVersion == 7 && i == 4);
				}
				if (udsVersion >= 8) {
					for (int i = 5; i <= 7; i++) {
						writeField(udsColumns[i], false, udsVersion == 8 && i == 7);
					}
				}
            }
        }
        // The marker goes on its own second line, for example "## 8.0", which CsvRecordReader
        // reads as version 8, revision 0.
        writeField("## " + udsVersion + ".0", false, true);
        if (addExtended) {
			// User structure rows leave all 20 tag columns empty and start at the UDS Name column.
			int nameColumn = fileColumns.length + extendedColumns.length;
			UDSDefinitions udsDefs = UDSDefinitions.getInstance();
			for (String structTypeName : structTypeNames) {
				UDS definition = udsDefs.getDefinitionByName(structTypeName);
				if (definition == null) continue;
				IntStream.range(0, nameColumn).forEach(i -> writeSeparator(false));
				String name = definition.getName();
                writeField(name, true, false);
                writeSeparator(false);  // UDS Field Name (not used)
                writeSeparator(false);  // UDS Field Type (not used)
                writeSeparator(false);  // UDS Field Struct Type (not used)
                // The definition row holds only the name and the comment, and ends after the
                // comment in every version.
                writeField(definition.getComment(), true, true);
				for (com.renlalio.common.model.udi.StructureMember member : definition.getChildren()) {
					UDS.Member field = (UDS.Member) member;
					IntStream.range(0, nameColumn).forEach(i -> writeSeparator(false));
                    writeField(name, true, false);
                    writeField(field.getName(), true, false);
                    writeDataType(field.getDataType());
                    writeField(field.getStructName(), true, false);
                    // Version 7 field rows end at the comment; version 8 adds the first dimension
                    // (empty when there is none), the retentive flag and the string length.
                    writeField(field.getComment(), true, udsVersion == 7);
					if (udsVersion >= 8) {
						int[] counts = field.getDimensions();
						writeInteger(counts.length > 0 ? counts[0] : null, false, false);
						writeBoolean(field.isRetentive(), false, false);
						writeInteger(field.getStrLength(), false, udsVersion == 8);
					}
                }
			}
        }
    }

    /**
     * Decides whether a row is built in this pass. For file version 0 or 3, it also decides
     * whether I/O and system type rows are built; all other versions accept every row.
     */
    private boolean isImportable(TagNameDictionary dictionary, CsvTagRow curRow, int fileMajorVersion, int pass, boolean skipIoTags) throws TagImportException {
        // Rows that are neither structures, structure members nor I/O-addressed are built only in
        // pass 2; all others only in pass 1.
        if ((!curRow.isStructure() && !curRow.isStructureMember() && curRow.ioAddress == null) ? pass == 1 : pass == 2) return false;

        int tagType = dataTypeByName.get(curRow.tagName);
        // Version 0 files import I/O and system types only when skipIoTags is set and a matching
        // tag already exists.
        if (fileMajorVersion == 0) {
            return (!(TagTypes.isIoType(tagType)||TagTypes.isSystemType(tagType)) || (skipIoTags && (findExistingTag(curRow ,dictionary) != null)));
        } else if (fileMajorVersion == 2) {
        	if (skipIoTags) {
                // This should already be caught, early in the process
                throw new TagImportException("isImportable called with fileMajorVersion==2.  This should have already been caught.");
            }
        } else if (fileMajorVersion == 3) {
            // Version 3 files import I/O and system types only when skipIoTags is set and the row
            // has no I/O address, or the dictionary already holds a tag at that address.
            return ((!TagTypes.isIoType(tagType) && !TagTypes.isSystemType(tagType)) || (skipIoTags && ((curRow.ioAddress == null) ||
                            (dictionary.getTagByIoAddress(curRow.ioAddress.getIOAddressString()) != null))));
        }
        return true;
    }

    /**
     * Key shown in error messages: the I/O address for I/O types, which then requires ioAddress to
     * be set, otherwise the system id.
     */
    private String tagKey(CsvTagRow curRow) {
    	int tagType = dataTypeByName.get(curRow.tagName);
		return TagTypes.isIoType(tagType) ? curRow.ioAddress.getIOAddressString() : getSystemIdOf(curRow);
    }

	/**
	 * Looks up a tag first by I/O address (I/O types with an address only), then by system id,
	 * then by tag name. The first match wins, and null means none matched.
	 */
	private AdcTag findExistingTag(CsvTagRow curRow, TagNameDictionary dictionary) {
		AdcTag existingTag = null;
		int tagType = dataTypeByName.get(curRow.tagName);
		if (TagTypes.isIoType(tagType) && (curRow.ioAddress != null)) {
		    existingTag = dictionary.getTagByIoAddress(curRow.ioAddress.getIOAddressString());
		}
		String systemId;
		if ((existingTag == null) && (systemId = getSystemIdOf(curRow)) != null) {
		    existingTag = dictionary.getTagBySysId(systemId);
		}
		if (existingTag == null) {
		    existingTag = (AdcTag) dictionary.getTag(curRow.tagName);
		}
		return existingTag;
	}

	/**
	 * Null when no system id is recorded for the row's tag name.
	 */
	private String getSystemIdOf(CsvTagRow curRow) {
		AdcTagSystemId systemId = systemIdByName.get(curRow.tagName);
        return systemId == null ? null : systemId.getSysId();
	}
}
