/*
 * A drive that the PLC reaches over its network rather than through a slot.
 */
package com.renlalio.common.model.plc;

import java.util.List;

public class AdcGsDriveModule extends AdcModule {

    public AdcGsDriveModule(String partNumber, List<String> statusBitLabels) {
        super(partNumber, statusBitLabels);
    }
}
