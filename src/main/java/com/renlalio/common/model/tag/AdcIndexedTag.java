/*
 * A tag that addresses part of another tag through index tags, such as an array element.
 */
package com.renlalio.common.model.tag;

import java.util.stream.IntStream;

public interface AdcIndexedTag {

    AdcAbstractTag[] getIndexes();

    boolean hasConstIndex();

    // the 1-based indexes when all are constants, else null
    int[] getConstIndex();

    IntStream getIndexStream();

    // "(row),(col)" from the index operands of this level
    String getIndexStr();

    // "(row),(col)" from the display names of the index tags
    String getSuffix();

    boolean isIndexOutOfRange();
}
