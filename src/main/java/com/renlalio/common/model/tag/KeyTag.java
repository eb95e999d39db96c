/*
 * A tag known by its key: its name, system id, data type and whether it is preserved
 * (retentive). A plain KeyTag stands for the tag set as its data, which is looked up by name
 * again when a program is copied into another dictionary; until then it knows only its type.
 * Stored tags (BasicTag) and operands build on it.
 */
package com.renlalio.common.model.tag;

public class KeyTag extends AdcAbstractTag {

    private int dataType;
    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    private AdcAbstractTag dataTag() {
        return data instanceof AdcAbstractTag ? (AdcAbstractTag) data : null;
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
    public String getTagName() {
        AdcAbstractTag tag = dataTag();
        return tag == null ? "" : tag.getTagName();
    }

    @Override
    public String getSystemId() {
        AdcAbstractTag tag = dataTag();
        return tag == null ? null : tag.getSystemId();
    }

    @Override
    public AdcDataType getInitValue() {
        AdcAbstractTag tag = dataTag();
        return tag == null ? null : tag.getInitValue();
    }

    @Override
    public void setInitValue(AdcDataType value) {
        AdcAbstractTag tag = dataTag();
        if (tag == null) {
            throw new IllegalStateException("No tag for " + getTagName());
        }
        tag.setInitValue(value);
    }

    @Override
    public boolean isRetentiveMode() {
        AdcAbstractTag tag = dataTag();
        return tag != null && tag.isRetentiveMode();
    }

    // preserved over a power loss
    public boolean isPreserving() {
        return isRetentiveMode();
    }
}
