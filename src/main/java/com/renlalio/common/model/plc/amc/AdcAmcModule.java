/*
 * A motion controller on the PLC's network. It is addressed by its node number: its location is
 * group = node number, base 1, slot 1. Its axes are set up by axis id.
 */
package com.renlalio.common.model.plc.amc;

import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.common.model.plc.hsio.AdcHsModule;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AdcAmcModule extends AdcHsModule {

    private int nodeNumber;
    private final Map<Integer, AdcAmcAxisSetup> axesSetup = new TreeMap<>();

    public AdcAmcModule(String partNumber, List<String> statusBitLabels) {
        super(partNumber, statusBitLabels);
    }

    public int getNodeNumber() {
        return nodeNumber;
    }

    public void setNodeNumber(int nodeNumber) {
        this.nodeNumber = nodeNumber;
    }

    @Override
    public ModuleLocation getLocation() {
        return new ModuleLocation(nodeNumber, 1, 1);
    }

    /**
     * The live map of axis setups by axis id.
     */
    public Map<Integer, AdcAmcAxisSetup> getAxesSetup() {
        return axesSetup;
    }

    /**
     * True when any axis uses backlash compensation.
     */
    public boolean moduleUsesBacklashComp() {
        return axesSetup.values().stream().anyMatch(AdcAmcAxisSetup::getBacklashCompOpt);
    }
}
