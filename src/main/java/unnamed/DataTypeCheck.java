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
}
