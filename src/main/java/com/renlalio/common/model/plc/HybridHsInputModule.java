/*
 * A high-speed counter module placed in a slot, whose inputs serve both as plain and as high-speed
 * inputs.
 */
package com.renlalio.common.model.plc;

import com.renlalio.common.model.plc.hsio.AdcHsModule;

import java.util.List;

public class HybridHsInputModule extends AdcHsModule {

    public HybridHsInputModule(String partNumber, List<String> statusBitLabels) {
        super(partNumber, statusBitLabels);
    }
}
