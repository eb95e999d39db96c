/*
 * A module through which the CPU communicates with other devices, such as a serial module: the
 * CPU reaches it locally in its own group and over the remote link in a remote group.
 */
package com.renlalio.common.model.plc;

public interface AdcCommInterfaceModule {
}
