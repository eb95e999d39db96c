/*
 * Stand-in for the Windows USB driver wrapper. No USB stack is reached here: a PLC on USB is
 * found at the network address that the setting "pac.usb.<id>" (or, for any id, "pac.usb.address")
 * gives, a system property pointing at the device stand-in. Loading the class needs no native
 * library.
 */
package com.renlalio.core.comm;

public class AdcUsbWinWrapper {

    /**
     * The address of the device with the USB id, or null when no setting names one.
     */
    public static String getDeviceAddress(String usbId) {
        String address = System.getProperty("pac.usb." + usbId);
        return address != null ? address : System.getProperty("pac.usb.address");
    }
}
