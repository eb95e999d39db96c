/*
 * A signed 32-bit integer tag value.
 */
package com.renlalio.common.model.tag;

public class AdcInt32 extends AdcInteger {

    public AdcInt32(int value) {
        super(AdcTagDefine.TagDataType.S32.getTypeNumber(), value);
    }
}
