/*
 * An I/O address as text, "TYPE-group.base.slot.point" (e.g. "DI-0.1.2.5"): the I/O type, the
 * module's location and the point on the module. derive moves the address to another module
 * location and keeps the type and point.
 */
package com.renlalio.common.model.tag;

import com.renlalio.comm.data.ModuleLocation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IOAddress {

    private static final Pattern MODULE_ADDRESS = Pattern.compile("([^-]+)-(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)");

    private final String address;

    public IOAddress(String address) {
        this.address = address != null ? address : "";
    }

    public String getIOAddressString() {
        return address;
    }

    /** Where an address points: a module point (native) or anything else. */
    public enum AddressSpace { Native, Other }

    public AddressSpace getSpace() {
        return MODULE_ADDRESS.matcher(address).matches() ? AddressSpace.Native : AddressSpace.Other;
    }

    /** The type number of the type the address names before its dash, 0 when none. */
    public int getTypeNumber() {
        return AdcTagDefine.TagDataType.getEnum(address).getTypeNumber();
    }

    /** The type number of the system ids of tags at this address: an I/O tag's id is its address. */
    public int getSysIdTypeNumber() {
        return getTypeNumber();
    }

    @Override
    public String toString() {
        return address;
    }

    /**
     * The location of the module the address names, null for an address that names none.
     */
    public ModuleLocation getModuleLocation() {
        Matcher m = MODULE_ADDRESS.matcher(address);
        return m.matches() ? new ModuleLocation(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4))) : null;
    }

    /**
     * The point on the module, 5 for "DI-0.1.2.5"; -1 for an address that names no module point.
     */
    public int getPoint() {
        Matcher m = MODULE_ADDRESS.matcher(address);
        return m.matches() ? Integer.parseInt(m.group(5)) : -1;
    }

    /**
     * "DI-0.1.2.5" moved to group 0, base 1, slot 4 gives "DI-0.1.4.5". An address that names no
     * module location throws IllegalArgumentException.
     */
    public IOAddress derive(ModuleLocation location) {
        Matcher m = MODULE_ADDRESS.matcher(address);
        if (!m.matches()) {
            throw new IllegalArgumentException("\"" + address + "\" is not a module I/O address");
        }
        return new IOAddress(m.group(1) + "-" + location.getGroup() + "." + location.getBase() + "." + location.getSlot() + "." + m.group(5));
    }
}
