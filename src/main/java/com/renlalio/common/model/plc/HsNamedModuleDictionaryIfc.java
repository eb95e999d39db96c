/*
 * A high-speed module that programs address by its name; the CPU sends the module's commands under
 * its command id.
 */
package com.renlalio.common.model.plc;

public interface HsNamedModuleDictionaryIfc {

    String getName();

    int getCmdId();
}
