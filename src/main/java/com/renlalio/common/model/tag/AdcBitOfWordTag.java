/*
 * One bit of an integer tag, named by the word's name, the project's bit-of-word token and the
 * bit number, e.g. "Word:3" with the token ":". Its value is read from the word's current value.
 */
package com.renlalio.common.model.tag;

import com.renlalio.common.model.instruction.AdcDataOperand;

import unnamed.TagTypes;

public class AdcBitOfWordTag extends AdcAbstractTag {

    // shared by all bit tags; set from the project's setting
    private static String token = ":";

    private final AdcAbstractTag wordTag;
    private final int bitIndex;

    public AdcBitOfWordTag(AdcAbstractTag wordTag, int bitIndex) {
        this.wordTag = wordTag;
        this.bitIndex = bitIndex;
    }

    // the word as an operand, to bind the word itself
    public AdcDataOperand getBaseTagRef() {
        return new AdcDataOperand(wordTag);
    }

    // the bit number as a constant operand, to check it like any index
    public AdcDataOperand getIndexTagRef() {
        return new AdcDataOperand(new AdcConstTag(bitIndex));
    }

    public int getBitIndex() {
        return bitIndex;
    }

    public static void setToken(String bitOfWordToken) {
        token = bitOfWordToken;
    }

    @Override
    public String getTagName() {
        return wordTag.getTagName() + token + bitIndex;
    }

    @Override
    public int getDataType() {
        return AdcTagDefine.TagDataType.C.getTypeNumber();
    }

    // the type of a bit is fixed
    @Override
    public void setDataType(int dataType) {
        throw new UnsupportedOperationException("The type of bit " + getTagName() + " cannot be changed");
    }

    // a bit has no init value of its own
    @Override
    public AdcDataType getInitValue() {
        return null;
    }

    @Override
    public void setInitValue(AdcDataType value) {
        throw new UnsupportedOperationException("Bit " + getTagName() + " has no init value");
    }

    // the bit of the word's current value; null while the word has none
    @Override
    public AdcDataType getCurnValue() {
        AdcDataType word = wordTag.getCurnValue();
        return word == null ? null : TagTypes.createScalarValue(getDataType(), (word.intBits() >>> bitIndex) & 1);
    }

    @Override
    public boolean isCompound() {
        return true;
    }

    @Override
    public boolean isDeleted() {
        return wordTag.isDeleted();
    }
}
