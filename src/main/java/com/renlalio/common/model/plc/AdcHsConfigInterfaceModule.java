/*
 * A high-speed module that the CPU configures: besides its configuration data it takes, per
 * high-speed function, the configuration of the high-speed inputs and outputs, which also fixes
 * the room their data takes in the CPU's memory.
 */
package com.renlalio.common.model.plc;

import com.renlalio.common.model.CommData;

public interface AdcHsConfigInterfaceModule extends AdcConfigInterfaceModule {

    /**
     * The configuration of the function's high-speed inputs, null when it has none.
     */
    CommData getHsInputConfigData(FunctionalModule.ModuleFunction function);

    /**
     * The configuration of the function's high-speed outputs, null when it has none.
     */
    CommData getHsOutputConfigData(FunctionalModule.ModuleFunction function);
}
