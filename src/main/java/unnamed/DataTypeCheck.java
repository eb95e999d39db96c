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
}
