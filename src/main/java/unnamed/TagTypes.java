/*
 * Facts about tag data type numbers (see AdcTagDefine.TagDataType) and the values that go with
 * them. Type numbers ending in 1 or 2 are module inputs and outputs; their internal counterpart
 * ends in 3 (14 for bits). Array types add 1000 per dimension to their element type, but for the
 * one-dimensional structure array, 305, whose elements are structures (300).
 */
package unnamed;

import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcArray;
import com.renlalio.common.model.tag.AdcBcd;
import com.renlalio.common.model.tag.AdcConstTag;
import com.renlalio.common.model.tag.AdcDataType;
import com.renlalio.common.model.tag.AdcFloat32;
import com.renlalio.common.model.tag.AdcInteger;
import com.renlalio.common.model.tag.AdcString;
import com.renlalio.common.model.tag.AdcStructure;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagDefine.TagDataType;
import com.renlalio.common.model.tag.IOAddress;
import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.common.model.plc.AdcModule;
import com.renlalio.common.model.plc.FunctionalModule.ModuleFunction;
import com.renlalio.common.model.project.AdcProject;

import java.util.Comparator;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;

public class TagTypes {

    private static final int STRUCT = 300, STRUCT_ARRAY = 305, SWR = 210;

    private static int element(int dataType) {
        return dataType == STRUCT_ARRAY ? STRUCT : dataType % 1000;
    }

    // the number of dimensions, 0 for a scalar
    public static int rank(int dataType) {
        return dataType == STRUCT_ARRAY ? 1 : dataType / 1000;
    }

    // the type of the arrays of that element type and rank (the element type itself for rank 0)
    public static int ofRank(int elementType, int rank) {
        return elementType == STRUCT && rank == 1 ? STRUCT_ARRAY : elementType + 1000 * rank;
    }

    public static boolean isArrayType(int dataType) {
        return rank(dataType) > 0;
    }

    // structures and the structures of UDIs (205)
    public static boolean isStructureType(int dataType) {
        int e = element(dataType);
        return e == STRUCT || e == 205;
    }

    public static boolean isStringType(int dataType) {
        return element(dataType) == 113;
    }

    public static boolean isBitType(int dataType) {
        int e = element(dataType);
        return e == 11 || e == 12 || e == 14 || e == 180 || e == 200;
    }

    public static boolean isByteType(int dataType) {
        int e = element(dataType);
        return e >= 21 && e <= 23;
    }

    // widths of the words whose bits can be addressed
    public static boolean is8Bit(int dataType) {
        return isByteType(dataType);
    }

    public static boolean is16Bit(int dataType) {
        return isNumericType(dataType) && !isBitType(dataType)
            && TagDataType.getEnum(element(dataType)).getElementBytes() == 2;
    }

    public static boolean is32Bit(int dataType) {
        return isNumericType(dataType) && !isBitType(dataType)
            && TagDataType.getEnum(element(dataType)).getElementBytes() == 4;
    }

    public static boolean isFloatType(int dataType) {
        int e = element(dataType);
        return e >= 61 && e <= 63;
    }

    public static boolean isBcdType(int dataType) {
        int e = element(dataType);
        return e == 73 || e == 83;
    }

    // An array value has a second address, where its element data is
    public static boolean needsSecondaryAddress(int dataType) {
        return isArrayType(dataType);
    }

    // A string value needs a buffer of its characters besides its own place
    public static boolean needsSecondaryBuffer(int dataType) {
        return isStringType(dataType);
    }

    // Values held in 4-byte words, unlike bits, bytes and characters
    public static boolean isWordSized(int dataType) {
        return !isBitType(dataType) && !isByteType(dataType) && !isStringType(dataType);
    }

    // Bits, integers, BCD and floats
    public static boolean isNumericType(int dataType) {
        return !isStringType(dataType) && !isStructureType(dataType) && element(dataType) != 0
            && TagDataType.isValidTypeNumber(dataType);
    }

    // BCD values and the packed and status words are shown in hex by default
    public static boolean isHexType(int dataType) {
        int e = element(dataType);
        return isBcdType(dataType) || e == 141 || e == 142 || e == 151 || e == 152 || e == 160;
    }

    // Types bound to a module point
    public static boolean isIoType(int dataType) {
        int e = element(dataType);
        return (e < 100 && (e % 10 == 1 || e % 10 == 2)) || (e > 140 && e < 200);
    }

    // Module values that report the module's own status
    public static boolean isStatusType(int dataType) {
        int e = element(dataType);
        return e > 140 && e < 200;
    }

    /**
     * The project's tags bound to the points of one function of a module, discrete tags for the
     * discrete I/O function and analog ones otherwise, in point order: those whose I/O address
     * names the function's location.
     */
    public static List<AdcTag> getIoTags(AdcProject project, AdcModule module, ModuleFunction function) {
        return getTagsAt(project, module, function,
                t -> isIoType(t) && !isStatusType(t) && isBitType(t) == (function == ModuleFunction.dio));
    }

    /**
     * The project's tags that read the status of one function of a module, in point order.
     */
    public static List<AdcTag> getStatusTags(AdcProject project, AdcModule module, ModuleFunction function) {
        return getTagsAt(project, module, function, TagTypes::isStatusType);
    }

    private static List<AdcTag> getTagsAt(AdcProject project, AdcModule module, ModuleFunction function, IntPredicate type) {
        ModuleLocation location = module.getFunctionLocations(module.getLocation()).get(function);
        return project.getTags().stream()
                .filter(t -> !t.isDeleted() && type.test(t.getDataType()))
                .filter(t -> location != null && location.equals(t.getIOAddressObj().getModuleLocation()))
                .sorted(Comparator.comparingInt((AdcTag t) -> t.getIOAddressObj().getPoint()))
                .collect(Collectors.toList());
    }

    public static boolean isSystemType(int dataType) {
        int e = element(dataType);
        return e == 200 || e == SWR;
    }

    // IO and system values live in the module or the CPU and are never kept over a power loss
    public static boolean isNonRetentiveType(int dataType) {
        return isIoType(dataType) || isSystemType(dataType);
    }

    // Structures take the format of their elements, so theirs is left as it is
    public static boolean keepsDisplayFormat(int dataType) {
        return isStructureType(dataType);
    }

    /**
     * The internal type that holds the same values as an IO or system type: DI, DO, MST and SBR
     * become C (14), AIS32 becomes S32 (43). Other types map to themselves.
     */
    public static int toSystemType(int dataType) {
        int rank = rank(dataType), e = element(dataType), t;
        if (isBitType(e)) {
            t = 14;
        } else if (e < 100 && (e % 10 == 1 || e % 10 == 2)) {
            t = e - e % 10 + 3;
        } else if (e == 141 || e == 142 || e == 160 || e == SWR) {
            t = 43;
        } else if (e == 151 || e == 152) {
            t = 33;
        } else {
            t = e;
        }
        return ofRank(t, rank);
    }

    // Types whose system ids the project hands out itself (internal types)
    public static boolean isSystemIdType(int dataType) {
        return TagDataType.isValidTypeNumber(dataType) && toSystemType(dataType) == dataType;
    }

    public static boolean isIntegerTag(AdcAbstractTag tag) {
        return tag != null && tag.isIntegerTag();
    }

    public static boolean isRealTag(AdcAbstractTag tag) {
        return tag != null && isFloatType(tag.getDataType());
    }

    // Inputs, status and system values are written by the modules and the CPU, never by the program
    public static boolean isReadOnly(AdcAbstractTag tag) {
        return isReadOnlyType(tag.getDataType());
    }

    public static boolean isReadOnlyType(int dataType) {
        int e = element(dataType);
        return (e < 100 && e % 10 == 1) || e == 141 || e == 151 || e == 160 || e == 180
            || e == 200 || e == SWR;
    }

    // A tag whose value the program can change, as opposed to a constant or a bare name
    public static boolean isNonConst(Object tag) {
        return tag instanceof AdcAbstractTag && !(tag instanceof AdcConstTag);
    }

    // Only memory of the CPU's own can be passed on by its address; IO and system values cannot
    public static boolean isReferenceable(AdcAbstractTag tag) {
        return !isNonRetentiveType(tag.getDataType());
    }

    public static boolean isDimensionedTag(AdcAbstractTag tag) {
        return isArrayType(tag.getDataType()) || isStringType(tag.getDataType());
    }

    public static Class<? extends AdcDataType> getValueClass(int dataType) {
        if (isArrayType(dataType))
            return AdcArray.class;
        if (isStructureType(dataType))
            return AdcStructure.class;
        if (isStringType(dataType))
            return AdcString.class;
        if (isFloatType(dataType))
            return AdcFloat32.class;
        if (isBcdType(dataType))
            return AdcBcd.class;
        return AdcInteger.class;
    }

    /**
     * A scalar of the element type of dataType holding value (strings hold its decimal text).
     */
    public static AdcDataType createScalarValue(int dataType, int value) {
        int e = element(dataType);
        if (isFloatType(e))
            return new AdcFloat32((double) value);
        if (isStringType(e))
            return new AdcString(String.valueOf(value));
        if (isStructureType(e))
            return new AdcStructure();
        if (isBcdType(e))
            return new AdcBcd(e, value);
        return new AdcInteger(e, value);
    }

    /**
     * A value of the type with rows by cols elements for an array type (a one-dimensional array
     * takes cols). Strings take strLength characters; a negative length keeps the default.
     */
    public static AdcDataType createValue(int dataType, int rows, int cols, String wiringLabel, int strLength) {
        AdcDataType value;
        if (isArrayType(dataType)) {
            int[] dims = rank(dataType) > 1 ? new int[] { cols, rows } : new int[] { cols };
            value = new AdcArray(dataType, dims);
            if (strLength >= 0 && isStringType(dataType)) {
                ((AdcArray) value).stream(AdcString.class).forEach(s -> s.setStrLength(strLength));
            }
        } else {
            value = createScalarValue(dataType, 0);
            if (value instanceof AdcString) {
                ((AdcString) value).setValue("");
                if (strLength >= 0)
                    ((AdcString) value).setStrLength(strLength);
            }
        }
        value.setWiringLabel(wiringLabel);
        return value;
    }

    public static AdcDataType createDefaultValue(int dataType) {
        return createValue(dataType, 1, 1, null, -1);
    }

    public static AdcDataType createDefaultValue(int dataType, String wiringLabel) {
        return createValue(dataType, 1, 1, wiringLabel, -1);
    }

    /**
     * Like createValue, but the value is then set from the text of an initial value when one is
     * given.
     */
    public static AdcDataType createInitValue(int dataType, int rows, int cols, String initValue, int strLength) {
        AdcDataType value = createValue(dataType, rows, cols, null, strLength);
        if (initValue != null && !initValue.isEmpty()) {
            value.setValue(initValue);
        }
        return value;
    }

    /**
     * A new tag of the type the spec wants, made by the dictionary; with add it is also put into
     * the dictionary.
     */
    public static AdcAbstractTag createTag(String name, TagDictionary dictionary, DataTypeSpec spec, boolean add) {
        AdcAbstractTag tag = dictionary.createTag(name, spec, 0);
        if (add) {
            dictionary.addTag(tag);
        }
        return tag;
    }

    public static boolean isArrayDataType(int dataType) {
        return isArrayType(dataType);
    }

    public static boolean isTwoDimensional(int dataType) {
        return rank(dataType) == 2;
    }

    public static boolean is2DArrayType(int dataType) {
        return isTwoDimensional(dataType);
    }

    public static boolean is1DArrayType(int dataType) {
        return rank(dataType) == 1;
    }

    public static boolean isStructType(int dataType) {
        return isStructureType(dataType);
    }

    // The retentive setting of IO and system values can't be chosen: they are never retentive
    public static boolean isRetentiveFixed(int dataType) {
        return isNonRetentiveType(dataType);
    }

    // The type of one element of an array type; other types are their own element type
    public static int toElementType(int dataType) {
        return element(dataType);
    }

    // Text that reads as a number, such as "12", "-3" or "1.5", and so can't name a tag
    public static boolean isNumeric(String text) {
        try {
            Double.parseDouble(text.trim());
            return true;
        } catch (NumberFormatException notNumber) {
            return false;
        }
    }

    /**
     * A valid name for a tag to be made; a structure element's name may hold the dots between
     * the structure and its element.
     */
    public static boolean isValidTagName(String name, boolean structureElement) {
        return DataTypeCheck.isValidTagName(name, structureElement, false);
    }

    /**
     * A valid name, dots allowed, that is not written like a system id other than sysId.
     */
    public static boolean isValidTagName(String name, String sysId) {
        return DataTypeCheck.isValidTagName(name, true, false) && DataTypeCheck.isNameCompatibleWithSysId(name, sysId);
    }

    // The open project's tag of that name; null without a project or such a tag
    public static AdcAbstractTag findTag(String name) {
        return EventHub.getInstance().findTag(name);
    }

    public static boolean isStringTag(AdcTag tag) {
        return isStringType(tag.getDataType());
    }

    // The basic CSV layout has no structure type column, so it leaves structures out
    public static boolean isBasicExcluded(int dataType) {
        return isStructureType(dataType);
    }

    // An array tag is imported whole; its element rows only set its elements
    public static boolean isNotImported(AdcAbstractTag tag) {
        return isArrayType(tag.getDataType());
    }

    // The type numbers whose values are of the given kind
    public static int[] getAllowedConversions(TagDataType.Category category) {
        return java.util.Arrays.stream(TagDataType.values()).filter(t -> t != TagDataType.UNKNOWN && t.getCategory() == category)
                .mapToInt(TagDataType::getTypeNumber).toArray();
    }

    /**
     * An array value of the sizes with every element set from the initial value text when one is
     * given.
     */
    public static AdcDataType buildArrayDataType(int dataType, int rows, int cols, String initValue, int strLength) {
        AdcArray value = (AdcArray) createValue(dataType, rows, cols, null, strLength);
        if (initValue != null && !initValue.isEmpty()) {
            value.apply((element, index) -> element.setValue(initValue));
        }
        return value;
    }

    /**
     * The operand a text names: the dictionary's tag of that name, else a number when the spec
     * allows literals, else a new tag of that name and the spec's type, which a check can find
     * undefined or badly named, and which create also puts into the dictionary; null for blank
     * text or without a dictionary.
     */
    public static com.renlalio.common.model.instruction.AdcDataOperand parseOperand(String text, TagDictionary dictionary, DataTypeSpec spec, boolean create) {
        String name = text == null ? "" : text.trim();
        if (name.isEmpty()) {
            return null;
        }
        AdcAbstractTag tag = dictionary == null ? null : dictionary.getTag(name);
        if (tag != null) {
            return new com.renlalio.common.model.instruction.AdcDataOperand(tag);
        }
        if (spec.isAllowLiterals()) {
            try {
                return new com.renlalio.common.model.instruction.AdcDataOperand(new AdcConstTag(TagDataType.S32.getTypeNumber(), TagTypes.createScalarValue(43, Integer.parseInt(name)), name));
            } catch (NumberFormatException notInteger) {
                try {
                    return new com.renlalio.common.model.instruction.AdcDataOperand(new AdcConstTag(TagDataType.F32.getTypeNumber(), new AdcFloat32(Double.parseDouble(name)), name));
                } catch (IllegalArgumentException notReal) {
                    // a name, or a real too large for a float
                }
            }
        }
        return dictionary == null ? null : new com.renlalio.common.model.instruction.AdcDataOperand(createTag(name, dictionary, spec, create));
    }

    /** The value a text gives for an operand of the spec, as parseOperand reads it. */
    public static Object convert(String text, TagDictionary dictionary, DataTypeSpec spec, boolean create) {
        return parseOperand(text, dictionary, spec, create);
    }

    /**
     * Hands the tags that the routine's operands hold to the dictionary, which takes each one
     * whose name it does not hold yet; so the dictionary gathers the tags a program uses.
     */
    public static void visitRoutine(com.renlalio.common.model.Routine routine, TagDictionary visitor) {
        routine.getDataOperands().stream()
                .filter(o -> o != null && o.getTag() != null)
                .forEach(o -> visitor.addTag(o.getTag()));
    }

    public static void visitInstruction(com.renlalio.common.model.instruction.AdcInstruction instruction, TagDictionary visitor) {
        visitRoutine(instruction, visitor);
    }

    /**
     * Clears the use counts of the tags the instruction's operands hold, before they are counted
     * again.
     */
    public static void clearTagFlags(com.renlalio.common.model.instruction.AdcInstruction instruction) {
        instruction.getDataOperands().stream()
                .filter(o -> o != null && o.getTag() != null)
                .forEach(o -> o.getTag().setUseCount(0));
    }

    /**
     * Gives each operand of the instruction the data type of the tag it holds.
     */
    public static void refreshTagType(com.renlalio.common.model.instruction.AdcInstruction instruction) {
        refreshTypes(instruction);
    }

    private static void refreshTypes(com.renlalio.common.model.Routine routine) {
        routine.getDataOperands().stream()
                .filter(o -> o != null && o.getTag() != null)
                .forEach(o -> o.setDataType(o.getTag().getDataType()));
    }

    /**
     * Links each operand of the routine to the dictionary's tag of the same name; an operand whose
     * name the dictionary does not hold stays as it is.
     */
    public static void updateRoutine(com.renlalio.common.model.Routine routine, java.util.Map<String, ? extends AdcAbstractTag> dictionary) {
        routine.getDataOperands().stream().filter(o -> o != null).forEach(o -> {
            String name = o.getTagNameData();
            AdcAbstractTag tag = (name == null) ? null : dictionary.get(name);
            if (tag != null) {
                o.setData(tag);
            }
        });
    }

    /**
     * Links the routine's operands to the dictionary's tags and gives them the tags' data types.
     */
    public static void refreshRoutine(com.renlalio.common.model.Routine routine, TagNameDictionary dictionary) {
        updateRoutine(routine, dictionary);
        refreshTypes(routine);
    }
}
