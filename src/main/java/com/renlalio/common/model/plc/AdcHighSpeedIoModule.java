/*
 * A high-speed input or output module placed in a slot.
 */
package com.renlalio.common.model.plc;

import com.renlalio.common.model.plc.hsio.AdcHsModule;

import java.util.List;

public class AdcHighSpeedIoModule extends AdcHsModule {

    public AdcHighSpeedIoModule(String partNumber, List<String> statusBitLabels) {
        super(partNumber, statusBitLabels);
    }
}
