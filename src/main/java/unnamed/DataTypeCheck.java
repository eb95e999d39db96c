/*
 * Checks on data type numbers that editors and array instructions use to filter type choices.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcDataType;
import com.renlalio.common.model.tag.AdcFloat32;
import com.renlalio.common.model.tag.AdcNumber;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagDefine;

public class DataTypeCheck {

    // A type that can be the type of one array element: any known type that is not an array.
    public static boolean isElementType(int dataType) {
        return AdcTagDefine.TagDataType.isValidTypeNumber(dataType) && !TagTypes.isArrayType(dataType);
    }

    // Integer arrays by element width, as the array pack and unpack instructions take them.
    public static boolean isDwordArrayType(int dataType) {
        return TagTypes.isArrayType(dataType) && TagTypes.is32Bit(dataType) && !TagTypes.isFloatType(dataType);
    }

    public static boolean isWordArrayType(int dataType) {
        return TagTypes.isArrayType(dataType) && TagTypes.is16Bit(dataType);
    }

    public static boolean isByteArrayType(int dataType) {
        return TagTypes.isArrayType(dataType) && TagTypes.is8Bit(dataType);
    }

    // A tag bound to a point of a module: an I/O type, whose system id is its I/O address.
    public static boolean isModuleTag(AdcTag tag) {
        return TagTypes.isIoType(tag.getDataType());
    }

    // The tag's initial value in the form normalizeValue gives.
    public static Object getTagValue(AdcTag tag) {
        return normalizeValue(tag.getInitValue());
    }

    /**
     * A value as the PLC stores it: an integer, BCD or bit value as its bit pattern, a Byte when
     * it takes one byte and an Integer when it takes a word. Floats, strings, arrays and
     * structures stay as they are; null stays null.
     */
    public static Object normalizeValue(AdcDataType value) {
        if (value instanceof AdcNumber && !(value instanceof AdcFloat32)) {
            return value.dataSize() == 1 ? (Object) Byte.valueOf((byte) value.intBits()) : Integer.valueOf(value.intBits());
        }
        return value;
    }

    public static boolean isStructureType(int dataType) {
        return TagTypes.isStructureType(dataType);
    }

    public static boolean isArrayType(int dataType) {
        return TagTypes.isArrayType(dataType);
    }

    public static boolean isOneDimensional(int dataType) {
        return TagTypes.rank(dataType) == 1;
    }

    public static boolean isTwoDimensional(int dataType) {
        return TagTypes.rank(dataType) == 2;
    }

    public static boolean isIOType(int dataType) {
        return TagTypes.isIoType(dataType);
    }

    public static boolean isString(int dataType) {
        return TagTypes.isStringType(dataType);
    }

    // System values belong to the CPU; a user may not make them
    public static boolean isRestrictedType(int dataType) {
        return TagTypes.isSystemType(dataType);
    }

    // Tags whose system id names what they are bound to: module points and CPU values
    public static boolean requiresSystemId(int dataType) {
        return TagTypes.isIoType(dataType) || TagTypes.isSystemType(dataType);
    }

    // Inputs and system values are never written by the program, so only other types may be read-only
    public static boolean supportsReadOnly(int dataType) {
        return !TagTypes.isNonRetentiveType(dataType) && !TagTypes.isStructureType(dataType);
    }

    // The type of the system id an I/O or system tag carries: the internal type holding its values
    public static int systemIdTypeFor(int dataType) {
        return TagTypes.toSystemType(dataType);
    }

    /**
     * A name of letters, digits and underscores, with dots between structure members and array
     * indexes in parentheses where allowed; it may not start with a digit.
     */
    public static boolean isValidTagName(String name, boolean allowDot, boolean allowIndex) {
        return name != null && !name.isEmpty() && !Character.isDigit(name.charAt(0))
                && name.chars().allMatch(c -> com.renlalio.data.IpAddressParser.TagNameCharacters.isAllowed((char) c, allowDot, allowIndex));
    }

    // A name written like a system id ("S32-5") must be the tag's own id
    public static boolean isNameCompatibleWithSysId(String tagName, String sysId) {
        return AdcTagDefine.TagDataType.getEnum(tagName) == AdcTagDefine.TagDataType.UNKNOWN || !tagName.contains("-")
                || tagName.equals(sysId);
    }

    /**
     * The value of a type read from text: an array type gives one element's value, a structure
     * none. No text gives the type's default value. Text the type can't hold throws
     * IllegalArgumentException.
     */
    public static AdcDataType createValue(int dataType, String text, int strLength) {
        if (TagTypes.isStructureType(dataType)) {
            return null;
        }
        AdcDataType value = TagTypes.createValue(dataType % 1000, 1, 1, null, strLength);
        if (text != null) {
            value.setValue(text);
        }
        return value;
    }
}
