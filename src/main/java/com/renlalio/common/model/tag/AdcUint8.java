/*
 * An unsigned 8-bit integer tag value; a byte's bits give 0 to 255, so (byte) -1 is 255.
 */
package com.renlalio.common.model.tag;

public class AdcUint8 extends AdcInteger {

    public AdcUint8(byte value) {
        super(AdcTagDefine.TagDataType.US8.getTypeNumber(), value & 0xff);
    }
}
