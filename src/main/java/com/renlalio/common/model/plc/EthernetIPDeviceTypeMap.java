/*
 * Names of the CIP device types (device profiles) that an EDS file's ProdType number stands for.
 */
package com.renlalio.common.model.plc;

import java.util.Map;

/**
 * Holds only a static lookup table and one static method, so callers reach it through the class
 * and need no instance of it.
 */
public class EthernetIPDeviceTypeMap {

    /**
     * Map.ofEntries builds an unmodifiable map and throws on a duplicate key while the class
     * loads, so adding an entry whose number is already listed makes class initialization fail.
     * The numbers are not contiguous: there is a gap between 0x07 and 0x09, for example.
     */
    private static final Map<Integer, String> TYPE_NAMES = Map.ofEntries(
            Map.entry(0x00, "Generic Device"),
            Map.entry(0x02, "AC Drive"),
            Map.entry(0x03, "Motor Overload"),
            Map.entry(0x04, "Limit Switch"),
            Map.entry(0x05, "Inductive Proximity Switch"),
            Map.entry(0x06, "Photoelectric Sensor"),
            Map.entry(0x07, "General Purpose Discrete I/O"),
            Map.entry(0x09, "Resolver"),
            Map.entry(0x0C, "Communications Adapter"),
            Map.entry(0x0E, "Programmable Logic Controller"),
            Map.entry(0x10, "Position Controller"),
            Map.entry(0x13, "DC Drive"),
            Map.entry(0x15, "Contactor"),
            Map.entry(0x16, "Motor Starter"),
            Map.entry(0x17, "Soft Start"),
            Map.entry(0x18, "Human-Machine Interface"),
            Map.entry(0x1A, "Mass Flow Controller"),
            Map.entry(0x1B, "Pneumatic Valve"),
            Map.entry(0x1C, "Vacuum Pressure Gauge"),
            Map.entry(0x1D, "Process Control Value"),
            Map.entry(0x1E, "Residual Gas Analyzer"),
            Map.entry(0x1F, "DC Power Generator"),
            Map.entry(0x20, "RF Power Generator"),
            Map.entry(0x21, "Turbomolecular Vacuum Pump"),
            Map.entry(0x22, "Encoder"),
            Map.entry(0x23, "Safety Discrete I/O Device"),
            Map.entry(0x24, "Fluid Flow Controller"),
            Map.entry(0x25, "CIP Motion Drive"),
            Map.entry(0x26, "CompoNet Repeater"),
            Map.entry(0x2C, "Managed Ethernet Switch"));

    /**
     * The name of the device type number, or null when the number names no known type.
     */
    public static String getTypeName(int productType) {
        // The int is boxed to an Integer for the lookup. For example, getTypeName(0x0E) returns
        // "Programmable Logic Controller", while 0x08, which falls in a gap, returns null, as does
        // any negative number.
        return TYPE_NAMES.get(productType);
    }
}
