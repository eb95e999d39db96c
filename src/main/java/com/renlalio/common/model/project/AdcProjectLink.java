/*
 * The PLC a project talks to, named by its network address. The address is kept with the project
 * when it is saved; what the PLC reports of itself when connected (firmware version, PLC id, scan
 * library, byte order of its memory) is not.
 */
package com.renlalio.common.model.project;

import com.renlalio.common.model.plc.ScanModule;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

public class AdcProjectLink {

    @XmlAttribute(name = "address")
    private String address;

    private int firmwareVersion = 0;
    private int plcId = 0;
    private ScanModule.ScanLib scanLib = ScanModule.ScanLib.SCAN;
    private boolean bigEndian = true;
    private int linkSource = 0;
    private boolean simulatorMode = false;
    private String partNumber;

    /**
     * For JAXB, which fills the address from the saved project.
     */
    private AdcProjectLink() {
    }

    public AdcProjectLink(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Takes what the PLC reported of itself: its firmware version (packed as bytes, 0x01030006 is
     * 1.3.0.6) and its id.
     */
    public void setIdentity(int firmwareVersion, int plcId) {
        this.firmwareVersion = firmwareVersion;
        this.plcId = plcId;
    }

    @XmlTransient
    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    @XmlTransient
    public int getPlcId() {
        return plcId;
    }

    @XmlTransient
    public ScanModule.ScanLib getScanLib() {
        return scanLib;
    }

    /** Whether the PLC's memory is big-endian. */
    @XmlTransient
    public boolean isBigEndian() {
        return bigEndian;
    }

    /**
     * Where the link came from: 1 when it was made from the link settings of the user profile
     * (simple mode), 0 otherwise.
     */
    @XmlTransient
    public int getLinkSource() {
        return linkSource;
    }

    public void setLinkSource(int linkSource) {
        this.linkSource = linkSource;
    }

    /** Whether the link goes to the PLC simulator rather than to a PLC. */
    @XmlTransient
    public boolean isSimulatorMode() {
        return simulatorMode;
    }

    public void setSimulatorMode(boolean simulatorMode) {
        this.simulatorMode = simulatorMode;
    }

    /** The CPU's part number as the PLC reported it, null before it did. */
    @XmlTransient
    public String getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(String partNumber) {
        this.partNumber = partNumber;
    }
}
