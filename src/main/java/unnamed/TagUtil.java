/*
 * Tag helpers for the monitors: the type a monitor records for each tag it reads.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcAbstractTag;

public class TagUtil {

    // the tag's data type number (see AdcTagDefine.TagDataType)
    public static int getTagType(AdcAbstractTag tag) {
        return tag.getDataType();
    }
}
