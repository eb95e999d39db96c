/*
 * Stand-in for the USB link support. A USB id (the PAC_USB_IP value or the LAST_LINK_USB_ID
 * setting) is mapped to a device address by the driver stand-in, so a USB transfer reaches the
 * same device, over the same link, as a network one.
 */
package unnamed;

import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.core.comm.AdcUsbWinWrapper;

public class UsbSupport {

    /**
     * A link to the device with the USB id; null when no device address is set for it.
     */
    public static AdcProjectLink openLink(String usbId) {
        String address = AdcUsbWinWrapper.getDeviceAddress(usbId);
        return address == null ? null : new AdcProjectLink(address);
    }
}
