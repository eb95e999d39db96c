/*
 * The CPU module of a PLC, with the method by which it backs up retentive tag values. It heads the
 * local base group with its serial ports and carries the PLC's Ethernet ports: the external port
 * and, on models that have one, a remote port whose address the user may set. A CPU whose
 * configured firmware is older than LEGACY_LIMIT runs legacy firmware.
 */
package com.renlalio.common.model.plc;

import com.renlalio.common.model.CommData;
import com.renlalio.common.model.ftp.AdcVersionId;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

public class AdcCpuModule extends AdcConfigurableModule implements AdcHubModule {

    /**
     * Marks a CPU that can run remote base groups.
     */
    public interface RemoteInterface {
    }

    /**
     * The first firmware version that is not legacy; legacy versions are numbered 1.0.x.x.
     */
    private static final AdcVersionId LEGACY_LIMIT = new AdcVersionId(1, 1, 0, 0);

    private final int retentiveBackupMethod;
    private int scanMessageType;
    private AdcEthernetPort[] ethernetPorts = new AdcEthernetPort[0];
    private AdcSerialPort[] serialPorts = new AdcSerialPort[0];
    private int modVerifyOption;
    private int scanWatchdogTimer;

    public AdcCpuModule(String partNumber, List<String> statusBitLabels, int retentiveBackupMethod) {
        super(partNumber, statusBitLabels);
        this.retentiveBackupMethod = retentiveBackupMethod;
    }

    public int getRetentiveBackupMethod() {
        return retentiveBackupMethod;
    }

    @Override
    public int getScanMessageType() {
        return scanMessageType;
    }

    public void setScanMessageType(int scanMessageType) {
        this.scanMessageType = scanMessageType;
    }

    public AdcEthernetPort[] getEthernetPorts() {
        return ethernetPorts;
    }

    public void setEthernetPorts(AdcEthernetPort... ethernetPorts) {
        this.ethernetPorts = ethernetPorts;
    }

    @Override
    public AdcSerialPort[] getSerialPorts() {
        return serialPorts;
    }

    public void setSerialPorts(AdcSerialPort... serialPorts) {
        this.serialPorts = serialPorts;
    }

    public void setModVerifyOption(int modVerifyOption) {
        this.modVerifyOption = modVerifyOption;
    }

    /**
     * The scan watchdog times the CPU takes, in ms: the least, the most and the default.
     */
    public int[] getScanWatchdogRange() {
        return new int[] {10, 5000, 200};
    }

    public void setScanWatchdogTimer(int scanWatchdogTimer) {
        this.scanWatchdogTimer = scanWatchdogTimer;
    }

    /**
     * The CPU's settings as the PLC takes them: the module-verify option as a byte, the scan
     * watchdog time as an int, then the serial ports as a hub module lays them out.
     */
    @Override
    public CommData getCommData() {
        byte[] ports = AdcHubModule.super.getCommData().getBytes();
        return CommData.of(out -> {
            out.writeByte(modVerifyOption);
            out.writeInt(scanWatchdogTimer);
            out.write(ports);
        });
    }

    /**
     * The CPU's Ethernet port, its first one; null when it has none.
     */
    public AdcEthernetPort getEnetPort() {
        return isEthernetAvailable() ? ethernetPorts[0] : null;
    }

    /**
     * The id of the image the CPU runs and takes packages for: the id the PLC knows its model by.
     */
    public int getImageId() {
        return getEffectiveModuleId();
    }

    public boolean isEthernetAvailable() {
        return ethernetPorts.length > 0;
    }

    /**
     * A setting of the CPU's first Ethernet port, read by getter; def when the CPU has no Ethernet
     * port.
     */
    public <T> T getEthernetProperty(Function<AdcEthernetPort, T> getter, T def) {
        return isEthernetAvailable() ? getter.apply(ethernetPorts[0]) : def;
    }

    /**
     * True when the CPU has a remote port, an Ethernet port besides its external one, whose
     * address the user may set.
     */
    public boolean hasUserDefinedRemotePort() {
        return Stream.of(ethernetPorts).anyMatch(p -> !p.isExternal());
    }

    /**
     * True when the configured firmware is a legacy version; false while no version is configured.
     */
    public boolean isLegacy() {
        AdcVersionId version = getConfigVersion();
        return version != null && version.compareTo(LEGACY_LIMIT) < 0;
    }

    public boolean isP1_412() {
        return "P1-412".equals(getPartNumber());
    }

    /**
     * A revision of the CPU that a project can be built for in place of its own CPU's.
     */
    public enum Revision {
    }
}
