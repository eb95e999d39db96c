/*
 * Turns one row of a tag-import CSV, given as a String array of columns, into either a tag
 * definition or one line of a user structure (UDS) definition. The constructor picks the path. A
 * row whose UDS name column is filled only stores UDS fields, which addToStructures later merges
 * into a map. Any other row runs a fixed chain of parsers, and later steps read fields set by
 * earlier ones, so their order matters. A shared TagCsvTransfer remembers data types and system
 * IDs by tag name, so a later row with the same name can inherit them from an earlier one.
 */
package unnamed;

import com.renlalio.common.model.structures.Structure;
import com.renlalio.common.model.structures.UDS;
import com.renlalio.common.model.tag.AdcArray;
import com.renlalio.common.model.tag.AdcDataType;
import com.renlalio.common.model.tag.AdcModbusAddress;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagDefine;
import com.renlalio.common.model.tag.AdcTagSystemId;
import com.renlalio.common.model.tag.IOAddress;

import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Stream;

class CsvTagRow {
    AdcTagSystemId systemId;
    String tagName;
    boolean readOnly = false;
    AdcDataType initialValue;
    int modbusAddress = 0;
    /**
     * Overwritten in parseModbus, which uses 15 when the column is blank; it stays 0 only for
     * ordinal rows, which stop before parseModbus.
     */
    int stringLength = 0; // Default length
    int rows, columns;
    String wiringLabel, comment;
    boolean forceEnabled = false, forceEditable = false;
    AdcDataType initialForceValue;
    boolean remoteAccess;
    IOAddress ioAddress;
    String description;
    boolean hidden;
    boolean historized = true;
    /**
     * Cell indices taken from a "(n)" suffix, first from the system ID and otherwise from the tag
     * name; 0 means no index.
     */
    int row = 0, column = 0;
    int pendingFlag = 0;
    int dataType;
    /**
     * Set as a side effect by every TagNameParser whose input holds ':', so parsing the tag name
     * can replace a value taken from the system ID.
     */
    int ordinal = 0;
    boolean bareName = false;
    /**
     * Used as the map key when this row defines a new structure in addToStructures.
     */
    int slot;
    private TagCsvTransfer tagStore;
    /**
     * Read from column 18; together with ordinal it decides isOrdinalTag, and it lets
     * resolveDataType skip its checks.
     */
    private boolean exported = false;
    private boolean valid = true;
    // UDS member
    private String udsName;
    private String udsElementName;
    private int udsDataType;
    private String udsStructName;
    private String udsComment;
    private int udsDimension;
    private boolean udsRetentive;
    /**
     * Kept when the string-length column is missing or cannot be parsed.
     */
    private int udsStrLength = 15;

    public CsvTagRow(TagCsvTransfer $tagStore, String[] li, int version, int slot, boolean allowAll) throws TagImportException {
        tagStore = $tagStore;
        this.slot = slot;
        // From version 6 on, the UDS columns sit one place further right, so version 6 reads the
        // UDS name from li[20] instead of li[19].
        int offset = (version >= 6) ? 1 : 0;

        // UDS checks for this row
        if (li.length > 23 + offset && !li[19 + offset].isEmpty()) {
            // The enclosing test already requires this column to be non-empty, so udsName is never
            // null on this path and isUDS is true.
            this.udsName = li[19 + offset].isEmpty() ? null : li[19 + offset];
            checkLength(this.udsName, 32, "UDS name");
            // An empty element name leaves null, which addToStructures reads as a structure header
            // rather than a member.
            this.udsElementName = li[20 + offset].isEmpty() ? null : li[20 + offset];
            checkLength(this.udsElementName, 32, "UDS element name");
            String dType = li[21 + offset];
            AdcTagDefine.TagDataType udsDataType =
                    dType.isEmpty() ? AdcTagDefine.TagDataType.UNKNOWN : AdcTagDefine.TagDataType.getEnum(dType);
            // An empty type column becomes UNKNOWN rather than an error.
            this.udsDataType = udsDataType.getTypeNumber();
            this.udsStructName = li[22 + offset].isEmpty() ? null : li[22 + offset];
            this.udsComment = li[23 + offset];
            checkLength(this.udsComment, Structure.MAX_COMMENT_LENGTH, "UDS comment");
            // Dimension, retentive flag and string length exist only from version 5. Absent
            // columns and string-length parse failures are swallowed, leaving udsDimension at 0
            // and udsStrLength at 15; a non-numeric dimension is reported as an error.
            if (version >= 5) {
                // Only types with a rank above zero read a dimension; for others it stays 0, which
                // marks the field as scalar.
                if (udsDataType.getRank() > 0) {
                    try {
                        udsDimension = parseIntField(li[24 + offset], 0, "UDS dimension");
                    } catch (ArrayIndexOutOfBoundsException e) {}
                }
                try {
                    udsRetentive = Boolean.valueOf(li[25 + offset]);
                    udsStrLength = Integer.parseInt(li[26 + offset]);
                } catch (Exception e) {}
            }
            // UDS rows skip all tag parsing, so fields such as tagName stay null and valid stays
            // true.
            return;
        }

        // Read first because resolveDataType and isOrdinalTag both depend on it.
        exported = parseBool(li[18], false);
        // Must precede resolveDataType, because version 0 files take the data type from the system
        // ID.
        parseSystemId(li);
        // A false result comes only from a type that is not allowed when allowAll is false; the
        // row is then marked invalid without an exception.
        valid = resolveDataType(li, allowAll, version);
        if (!valid) {
            return;
        }
        // Runs before parseTagName, which compares the tag name with ioAddress and may derive a
        // system ID from it.
        parseLabelsAndIo(li);
        parseTagName(li);
        parseFlags(li);
        // Ordinal rows end here, so dimensions, Modbus address, string length and values keep
        // their defaults.
        if (isOrdinalTag()) {
            return;
        }
        parseArrayDims(li);
        // Must precede parseInitialValue and parseInitialForce, which pass stringLength to
        // createValue.
        parseModbus(li);
        parseInitialValue(li);
        parseInitialForce(li);
    }

    public boolean isUDS() {
        return udsName != null;
    }

    public void addToStructures(Map<Integer, UDS> udsMap) throws TagImportException {
        // The stream is used by exactly one terminal operation in either branch, since a stream
        // cannot be consumed twice.
        Stream<UDS> chain = udsMap.values().stream().filter(uds -> uds.getName().equals(this.udsName));

        // If element name is unspecified, then create the structure
        if (udsElementName == null) {
            // Check for name clash
            if (chain.count() > 0) {
                // Names are compared with equals, so a second header row with the same name is
                // rejected. Case still distinguishes names.
                throw new TagImportException("The name '" + udsName + "' is already used by another user structure.");
            }
            // Add structure definition
            udsMap.put(slot, new UDS(udsName, udsComment, new ArrayList<UDS.Member>(), false));
        } else {
            // Find parent structure
            UDS uds = chain.findFirst().orElse(null);
            // A member row must come after its header row in the map's contents, or its structure
            // is not found.
            if (uds == null) {
                throw new TagImportException("User structure '" + udsName + "' is not defined.");
            }
            // Add the field to the structure definition
            UDS.Member udsField = new UDS.Member();
            udsField.setName(this.udsElementName);
            udsField.setDataType(this.udsDataType);
            if (this.udsStructName != null) {
                udsField.setStructName(this.udsStructName);
            }
            udsField.setComment(this.udsComment);
            // A dimension of 0 leaves the field without dimensions, making it a scalar member.
            if (this.udsDimension > 0) {
                udsField.setDimensions(new int[]{this.udsDimension});
            }
            udsField.setRetentive(this.udsRetentive);
            udsField.setStrLength(this.udsStrLength);
            uds.getMembers().add(udsField);
        }
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isStructure() {
        return DataTypeCheck.isStructureType(dataType);
    }

    public boolean isStructureMember() {
        // True only when the name holds a dot and the description is non-empty; for example
        // "Pump.Speed" with description "rpm" is a member.
        return tagName.contains(".") && description.length() > 0;
    }

    public String getStructureName() {
        // Cuts at the last dot, so "A.B.C" gives "A.B" and a name without a dot gives "". Unlike
        // getMemberName, it does not check isStructureMember.
        int pos = tagName.lastIndexOf(".");
        if (pos >= 0) {
            return tagName.substring(0, pos);
        } else {
            return "";
        }
    }

    public String getMemberName() {
        if (isStructureMember()) {
            int pos = tagName.lastIndexOf(".");
            // Keeps the text after the last dot, so "A.B.C" gives "C".
            return tagName.substring(pos + 1);
        } else {
            return "";
        }
    }

    public boolean isOrdinalTag() {
        return ordinal > 0 && exported;
    }

    public int[] getDimensions() {
        // For a two-dimensional type the columns come first; for example, columns 4 and rows 3
        // give {4, 3}.
        boolean array = DataTypeCheck.isOneDimensional(dataType);
        boolean array2d = DataTypeCheck.isTwoDimensional(dataType);
        if (array2d) {
            return new int[]{columns, rows};
        } else if (array) {
            return new int[]{columns};
        } else {
            return new int[0];
        }
    }

    public int[] getCellDimensions() {
        // With column 2 and row 0 the result is {2}. A row index without a column index still
        // returns null.
        if (column < 1) {
            return null;
        } else if (row < 1) {
            return new int[]{column};
        } else {
            return new int[]{column, row};
        }
    }

    private void parseSystemId(String[] li) throws TagImportException {
        // The system ID is optional. When present, its "(n)" suffixes set row and column before
        // parseTagName looks at the tag name. A malformed index surfaces as NumberFormatException
        // and is reported as "not a number".
        String tmp = li[0];
        if (tmp != null && !tmp.isEmpty()) {
            String tagName;
            try {
                TagNameParser parser = new TagNameParser(tmp);
                tagName = parser.name;
                if (!parser.isInRange()) {
                    throw new TagImportException("Row number or column number in System ID is out of range");
                } else {
                    this.row = parser.row;
                    this.column = parser.column;
                }

            } catch (NumberFormatException e) {
                throw new TagImportException("Row number or column number in System ID is not a number");
            }

            this.systemId = new AdcTagSystemId(tagName);
        }
    }

    private void parseTagName(String[] li) throws TagImportException {
        String tmp = li[1];
        if (tmp == null || tmp.length() == 0) {
            throw new TagImportException("Tag name is required");
        }

        // An array tag whose name lists no index (or empty parentheses)
        // is taken to be a bare name
        if (DataTypeCheck.isArrayType(this.dataType) && (!tmp.contains("(") || tmp.contains("()"))) {
            // A bare name skips the character check below and keeps remoteAccess at false in
            // parseFlags.
            this.bareName = true;
        }

        // Parsing here also overwrites the row's ordinal when the name holds ':', which
        // isOrdinalTag then sees.
        TagNameParser parser;
        try {
            parser = new TagNameParser(li[1]);
        } catch (NumberFormatException e) {
            throw new TagImportException("Row number or column number in tag name is not a number");
        }
        tagName = parser.name;

        // The character check is skipped for bare names, ordinal rows, I/O tags whose name equals
        // their I/O address text, and rows whose column 18 reads true.
        if (!this.bareName && !isOrdinalTag() &&
                (!DataTypeCheck.isIOType(dataType) || this.ioAddress == null || !this.ioAddress.toString().equals(tagName)) &&
                !DataTypeCheck.isValidTagName(tagName, true, true) && !parseBool(li[18],
                false)) {
            throw new TagImportException("Tag name '" + tagName + "' contains disallowed characters from '" + com.renlalio.data.IpAddressParser.TagNameCharacters.listDisallowed(" ") + "'");
        }

        // The field is 0 here only when resolveDataType skipped its checks, that is, for an
        // exported row whose name holds ':'. Such a row takes the type an earlier row recorded for
        // the same name, into this local variable only.
        int dataType = this.dataType;
        if (dataType != 0) {
            tagStore.putDataType(tagName, dataType);
        } else {
            Integer datatype = tagStore.findDataType(tagName);
            if (datatype != null) {
                dataType = datatype;
            } else {
                throw new TagImportException("Data type is missing");
            }
        }

        // A system ID already recorded for this name overrides the row's own. Otherwise the row's
        // ID is recorded, or one is built from a native-space I/O address.
        AdcTagSystemId sysId = tagStore.findSystemId(tagName);
        if (sysId != null) {
            this.systemId = sysId;
        } else if (this.systemId != null) {
            tagStore.putSystemId(tagName, systemId);
        } else if (ioAddress != null) {
            if (DataTypeCheck.isIOType(dataType)) {
                if (ioAddress.getSpace() == IOAddress.AddressSpace.Native) {
                    this.systemId = new AdcTagSystemId(ioAddress.getIOAddressString());
                    tagStore.putSystemId(tagName, systemId);
                }
            } else {
                throw new TagImportException("Invalid data type for the I/O address");
            }
        } else if (DataTypeCheck.isIOType(dataType)) {
            throw new TagImportException("I/O address is required");
        }

        // Applies to whichever system ID was chosen above, including one inherited from an earlier
        // row.
        if (this.systemId != null && !DataTypeCheck.isNameCompatibleWithSysId(tagName, this.systemId.getSysId())) {
            throw new TagImportException("Tag name cannot look like the System Id of a different tag");
        }

        try {
            // Indices from the tag name are used only when the system ID supplied neither a row
            // nor a column.
            if (!parser.isInRange()) {
                throw new TagImportException("Row number or column number in tag name is out of range");
            } else if ((this.row == 0) && (this.column == 0)) {
                this.row = parser.row;
                this.column = parser.column;
            }
        } catch (NumberFormatException e) {
            throw new TagImportException("Row number or column number in tag name is not a number");
        }

    }

    private boolean resolveDataType(String[] li, boolean allowAll, int version) throws TagImportException {
        // Exported rows whose name holds ':' bypass every check and keep dataType at 0;
        // parseTagName later fills it from an earlier row.
        if (!li[1].contains(":") || !this.exported) {

            // Version 0 takes the type from the system ID, version 2 is refused, and version 3 or
            // later reads column 16. Version 1 sets nothing, so it fails the zero check below.
            if (version == 0) {
                if (this.systemId == null) {
                    throw new TagImportException("System ID is required for this version of file");
                }
                this.dataType = AdcTagDefine.TagDataType.getEnum(this.systemId.getSysId()).getTypeNumber();
            } else if (version == 2) {
                throw new TagImportException(
                        "A Basic CSV file does not contain the \"Data Type\" column, "
                                + "which is necessary for import. Please use an \"Extended\" CSV File.");
            } else if (version >= 3) {
                this.dataType = AdcTagDefine.TagDataType.getEnum(li[16]).getTypeNumber();
            }
            if (dataType == 0) {
                throw new TagImportException("Unknown or missing data type");
            }

            // Types that are I/O or restricted are turned away only when allowAll is false.
            if (!allowAll && (DataTypeCheck.isIOType(this.dataType) || DataTypeCheck.isRestrictedType(this.dataType))) {
                return false;
            }

            if (DataTypeCheck.requiresSystemId(this.dataType)) {
                if (systemId == null) {
                    throw new TagImportException("System ID is required");
                }
            }
        }
        return true;
    }

    private void parseArrayDims(String[] li) throws TagImportException {
        if (DataTypeCheck.isArrayType(dataType)) {
            // A blank column count defaults to 1; non-numeric text raises TagImportException.
            columns = parseIntField(li[8], 1, "Number of Columns");
            if (columns < 1 || columns > AdcArray.MAX_COLUMNS) {
                throw new TagImportException(
                        "Number of Columns must be at least 1 and at most " + AdcArray.MAX_COLUMNS);
            }

            int nCells = columns;

            // For two-dimensional types the cells are columns times rows; for example, 20 columns
            // and 5 rows give 100 cells, which is checked against MAX_CELLS.
            if (DataTypeCheck.isTwoDimensional(dataType)) {
                rows = parseIntField(li[7], 1, "Number of Rows");
                if (rows < 1 || rows > AdcArray.MAX_ROWS) {
                    throw new TagImportException(
                            "Number of Rows must be at least 1 and at most " + AdcArray.MAX_ROWS);
                }

                nCells *= rows;
            }

            if (nCells > AdcArray.MAX_CELLS) {
                throw new TagImportException(
                        "Number of Cells must be at most " + AdcArray.MAX_CELLS);
            }
        }
    }

    private void parseInitialValue(String[] li) throws TagImportException {
        String initialString = li[3];
        // Blank or whitespace-only text becomes null, leaving the value to createValue's handling
        // of null.
        if (initialString != null && initialString.trim().isEmpty()) {
            initialString = null;
        }
        // Initial value
        try {
            initialValue = DataTypeCheck.createValue(dataType, initialString, stringLength);
            if (initialValue != null) {
                // The value carries the remote-access flag parsed in parseFlags.
                initialValue.setRemoteAccess(remoteAccess);
            }
        } catch (IllegalArgumentException e) {
            throw new TagImportException(
                    "The Initial Value is out of range for this type.");
        }
    }

    private void parseInitialForce(String[] li) throws TagImportException {
        // Only scalar, non-string, non-structure types read a force value; for the others
        // initialForceValue stays null.
        if (!DataTypeCheck.isArrayType(this.dataType) && !DataTypeCheck.isStructureType(this.dataType) &&
                !DataTypeCheck.isString(this.dataType)) {
            String initialForceString = li[13];

            // Only an exactly empty string becomes null here. Unlike the initial value, whitespace
            // is not trimmed.
            if (initialForceString.length() == 0) {
                initialForceString = null;
            }
            // Initial Force value
            try {
                this.initialForceValue = DataTypeCheck.createValue(this.dataType, initialForceString, this.stringLength);
            } catch (IllegalArgumentException e) {
                throw new TagImportException(
                        "The Initial Force Value is out of range for this type.");
            }
        }
    }

    private void parseFlags(String[] li) {
        // Each flag is read only for types that support it; otherwise it keeps its field default.
        if (DataTypeCheck.supportsReadOnly(dataType)) {
            readOnly = parseBool(li[2], false);
        }
        if (!DataTypeCheck.isArrayType(dataType) && !DataTypeCheck.isStructureType(dataType) &&
                !DataTypeCheck.isString(dataType)) {
            forceEnabled = parseBool(li[11], false);
            forceEditable = parseBool(li[12], false);
        }
        if (!DataTypeCheck.isStructureType(dataType) && !bareName) {
            // Skipped for structures and bare names, which keep remoteAccess at false.
            remoteAccess = parseBool(li[14], true);
        }
        // Reads column 18, the same column that set exported.
        hidden = parseBool(li[18], true);
        // A blank column 19 keeps historized at its default of true.
        if (li[19] != null && !li[19].isEmpty()) {
            historized = parseBool(li[19], true);
        }
    }

    private void parseModbus(String[] li) throws TagImportException {
        // Structures keep Modbus address 0, which skips the range check below.
        if (!DataTypeCheck.isStructureType(dataType)) {
            modbusAddress = parseIntField(li[4], 0, "Starting Modbus address");
        }

        // A blank string length becomes 15.
        stringLength = parseIntField(li[6], 15, "String length");

        /* Error condition: a Modbus address outside the range allowed for the data type */
        if (modbusAddress != 0 && !AdcModbusAddress.IsAddressValid(this.dataType, this.modbusAddress)) {
            // The message shows base + 1 to base + 65536; for example, a base of 40000 prints min
            // 40001 and max 105536.
            int modbusBase = AdcModbusAddress.getBaseAddress(this.dataType);
            throw new TagImportException("Starting Modbus address (" + modbusAddress +
                    ") is out of range. (min: " + (modbusBase + 1) + ", max: "
                    + (modbusBase + 65536) + ")");
        } else if (DataTypeCheck.isString(dataType)
                && stringLength > 128) {
            throw new TagImportException("Declared string length (" +
                    stringLength + ") exceeds maximum (" +
                    128 + ")");
        } else if (DataTypeCheck.isString(this.dataType) && this.stringLength < 1) {
            throw new TagImportException("Declared string length (" +
                    this.stringLength + ") is less than 1");
        }
    }

    private void parseLabelsAndIo(String[] li) throws TagImportException {
        // Values are trimmed before their length limits are checked.
        wiringLabel = li[9].trim();
        checkLength(wiringLabel, 128, "Wiring Label");
        comment = li[10].trim();
        checkLength(comment, AdcTag.MAX_COMMENT_LENGTH, "Comment");

        String ioaddr = li[15].trim();
        checkLength(ioaddr, 30, "I/O Address");
        // 0 stands for no system ID. It is compared with type numbers below.
        int systemType = systemId == null ? 0 : systemId.getDataType();
        // Without an I/O address column, an I/O tag needs a system ID. If that ID has the tag's
        // own type, its text is parsed as the address; otherwise its type must equal
        // systemIdTypeFor(dataType).
        if (ioaddr.isEmpty()) {
            if (DataTypeCheck.isIOType(dataType)) {
                if (systemId == null) {
                    throw new TagImportException("I/O address is required");
                }
                if (systemType == dataType) {
                    String loc = systemId.getSysId();
                    try {
                        ioAddress = new IOAddress(loc);
                    } catch (Exception e) {
                        throw new TagImportException("Invalid I/O address: " + loc);
                    }
                } else if (DataTypeCheck.systemIdTypeFor(dataType) != systemType) {
                    throw new TagImportException("System ID is incompatible with tag type");
                }
            }
        } else {
            // An explicit address must have the tag's type and, when a system ID exists, that ID's
            // type.
            ioAddress = new IOAddress(ioaddr);
            if (ioAddress.getTypeNumber() != dataType) {
                throw new TagImportException("Invalid I/O address for data type");
            }
            if (systemId != null && ioAddress.getSysIdTypeNumber() != systemType) {
                throw new TagImportException("Invalid system ID for I/O address");
            }
        }

        description = li[17].trim();
    }

    private boolean parseBool(String input, boolean defaultVal) {
        boolean result;
        try {
            // Boolean.parseBoolean never throws and returns true only for "true" in any letter
            // case, so blank or other text gives false and defaultVal is not reached.
            result = Boolean.parseBoolean(input);
        } catch (NumberFormatException e) {
            result = defaultVal;
        }
        return result;
    }

    private int parseIntField(String input, Integer defaultVal, String fieldName) throws TagImportException {
        int result = 0;
        try {
            // A null defaultVal forces a parse even of blank input, so a blank index such as "( )"
            // is rejected. Non-blank text is not trimmed, so " 5 " fails as well.
            if ((input != null && !input.trim().isEmpty()) || defaultVal == null) {
                result = Integer.parseInt(input);
            } else {
                result = defaultVal;
            }
        }
        catch(NumberFormatException e) {
            throw new TagImportException(fieldName + " (" + input + ") is not a number");
        }
        return result;
    }

    private void checkLength(String value, int maxLen, String varName) throws TagImportException {
        // Null passes, which is how optional UDS fields avoid the check.
        if (value == null) return;
        int vl = value.length();
        if (vl > maxLen) {
            throw new TagImportException("Length of " + varName + " (" + vl + " characters) exceeds maximum (" +
                    maxLen + " characters)");
        }
    }

    /**
     * Strips suffixes from a name in a fixed order: the ordinal after the last ':', then the last
     * "(...)" as the column, then the next one as the row. For example, "Tag(2)(3)" gives name
     * "Tag", column 3 and row 2.
     */
    private class TagNameParser {
        public String name;
        public int column;
        public int row;

        public TagNameParser(String tagNameToParse) throws TagImportException {
            name = tagNameToParse;

            // Extract array ordinal
            if (name.lastIndexOf(':') >= 0) {
                int pos = name.lastIndexOf(':');
                // "Tag:5" sets the enclosing row's ordinal to 5 and leaves "Tag". Non-numeric text
                // after the colon throws NumberFormatException.
                ordinal = Integer.valueOf(name.substring(pos + 1, name.length()));
                name = name.substring(0, pos);
            }

            // The column is taken before the row because each call removes the last parenthesised
            // group.
            column = parseParenIndex("Column");
            row = parseParenIndex("Row");

            // format the tag name
            try {
                // A name that parses as a typed system ID with a nonzero address is rewritten in
                // that type's format. Any exception leaves the name unchanged.
                AdcTagDefine.TagDataType type = AdcTagDefine.TagDataType.getEnum(name);
                if (type != AdcTagDefine.TagDataType.UNKNOWN) {
                    long addr = type.getSysId(name);
                    if (addr != 0) {
                        name = type.format(Long.valueOf(addr));
                    }
                }
            } catch (Exception e) {}

        }

        private int parseParenIndex(String sub) throws TagImportException {
            int result = 0;

            // The first "()" is removed and 0 returned, so "Tag()" gives name "Tag" with column
            // and row 0.
            if (name.indexOf("()") >= 0) {
                // This is a bare name
                int pos = name.indexOf("()");
                name = name.substring(0, pos) + name.substring(pos + 2);
            } else if (name.lastIndexOf('(') >= 0) {
                int first = name.lastIndexOf('(');

                // Parse row / column
                int second = name.indexOf(')', first);
                // A '(' with no later ')' throws NumberFormatException rather than
                // TagImportException.
                if (second < 0) {
                    throw new NumberFormatException();
                }
                String tmp = name.substring(first + 1, second);
                result = parseIntField(tmp, null, sub);

                name = name.substring(0, first) + name.substring(second + 1);

            }
            return result;
        }

        public boolean isInRange() {
            // Both indices must lie in 0 to 65535, unless the name still contains "()" after
            // parsing.
            return name.indexOf("()") >= 0 ||
                    ((0 <= row && row <= 65535) && (0 <= column && column <= 65535));
        }
    }
}
