/*
 * Checks on data type numbers that editors and array instructions use to filter type choices.
 */
package unnamed;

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
}
