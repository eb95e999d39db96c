/*
 * An EtherNet/IP I/O message the PLC holds with a device: the kind of connection it opens.
 */
package com.renlalio.common.model.plc;

public class AdcEthernetIPMessage {

    /**
     * An exclusive owner sends output data to the device and receives its input data; an input
     * only or listen only connection receives input data alone.
     */
    public enum ApplicationType {
        EXCLUSIVE_OWNER, INPUT_LISTEN_ONLY
    }
}
