/*
 * The value of a structure tag, or of one element of a structure array. It holds no data of its
 * own: the values live in the structure's element tags, so the value only records the tag it
 * belongs to and its index in that tag, and takes its size from the element tags.
 */
package com.renlalio.common.model.tag;

import java.util.Arrays;
import java.util.Objects;

public class AdcStructure extends AdcDataType {

    private AdcAbstractTag tag;

    private int[] index = new int[0];

    // binds this value to the tag that owns it, at the given index of the tag's value
    public void setValue(AdcAbstractTag tag, int[] index) {
        this.tag = tag;
        this.index = index != null ? index.clone() : new int[0];
    }

    @Override
    public int intValue() {
        throw new UnsupportedOperationException("A structure has no single number");
    }

    @Override
    public void setValue(String text) {
        throw new IllegalArgumentException("A structure takes its values in its element tags");
    }

    // the values are kept by the element tags
    @Override
    public void resetValue() {
    }

    /**
     * One element of each element tag: an element tag of a structure array holds one entry per
     * structure element. Unbound values have size 0.
     */
    @Override
    public int dataSize() {
        return tag == null ? 0 : tag.getStructElementTags().stream().mapToInt(AdcAbstractTag::getElementSize).sum();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AdcStructure && ((AdcStructure) o).tag == tag && Arrays.equals(((AdcStructure) o).index, index);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tag) * 31 + Arrays.hashCode(index);
    }

    // a structure has no value text of its own; its elements hold the values
    @Override
    public String toString() {
        return "";
    }
}
