/*
 * A constant used where a tag is expected, such as a fixed array index: its name is its value's
 * text and its type is S32.
 */
package com.renlalio.common.model.tag;

import unnamed.TagTypes;

public class AdcConstTag extends AdcAbstractTag {

    private int dataType = AdcTagDefine.TagDataType.S32.getTypeNumber();
    private AdcDataType value;
    // the text the constant was written as, when it was read from text
    private String constText;

    public AdcConstTag(int value) {
        this.value = TagTypes.createScalarValue(dataType, value);
    }

    // a constant of another type, such as a float or a text
    public AdcConstTag(int dataType, AdcDataType value) {
        this.dataType = dataType;
        this.value = value;
    }

    // a constant read from text, keeping the text as it was written
    public AdcConstTag(int dataType, AdcDataType value, String constText) {
        this(dataType, value);
        this.constText = constText;
    }

    // the text the constant was written as; its name when it was not read from text
    public String getConstText() {
        return constText != null ? constText : getTagName();
    }

    public AdcDataType getConstValue() {
        return value;
    }

    public int getIntValue() {
        return value.intValue();
    }

    // the value as a number, a Float for a float constant
    public Number getNumber() {
        return value.getValue() instanceof Number n ? n : getIntValue();
    }

    @Override
    public String getTagName() {
        // a text constant is named by its text, a number by its value
        return value instanceof AdcString ? value.toString() : String.valueOf(getNumber());
    }

    @Override
    public int getDataType() {
        return dataType;
    }

    @Override
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    @Override
    public AdcDataType getInitValue() {
        return value;
    }

    @Override
    public void setInitValue(AdcDataType value) {
        this.value = value;
    }

    // a constant is its own current value
    @Override
    public AdcDataType getCurnValue() {
        return value;
    }

    // a constant's value is not edited
    @Override
    public boolean isValueEditable() {
        return false;
    }
}
