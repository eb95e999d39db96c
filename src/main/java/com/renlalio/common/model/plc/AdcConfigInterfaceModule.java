/*
 * A module that the CPU configures over the base: it takes configuration data per function.
 */
package com.renlalio.common.model.plc;

import com.renlalio.common.model.CommData;

public interface AdcConfigInterfaceModule extends FunctionalModule {

    /**
     * The configuration data of one function, null when the function takes none.
     */
    CommData getConfigData(FunctionalModule.ModuleFunction function);
}
