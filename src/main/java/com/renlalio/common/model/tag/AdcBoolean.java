/*
 * A bit tag value: 1 for true, 0 for false.
 */
package com.renlalio.common.model.tag;

public class AdcBoolean extends AdcInteger {

    public AdcBoolean(boolean value) {
        super(AdcTagDefine.TagDataType.C.getTypeNumber(), value ? 1 : 0);
    }
}
