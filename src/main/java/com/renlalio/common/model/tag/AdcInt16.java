/*
 * A signed 16-bit integer tag value.
 */
package com.renlalio.common.model.tag;

public class AdcInt16 extends AdcInteger {

    public AdcInt16(short value) {
        super(AdcTagDefine.TagDataType.S16.getTypeNumber(), value);
    }
}
