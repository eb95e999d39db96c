/*
 * The serial ports of the open project by the protocol they are set up for: port type 1 is ASCII,
 * 2 is MODBUS. Without an open project it has no lists.
 */
package com.renlalio.apps.pac.util;

import com.renlalio.common.model.plc.AdcPortKey;
import com.renlalio.common.model.plc.AdcSerialPort;
import com.renlalio.common.model.project.AdcProject;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import unnamed.CmPortRegistry;

public class PortManager {

    private static final PortManager instance = new PortManager();

    public static PortManager getInstance() {
        return instance;
    }

    private List<String> portNames(Predicate<AdcSerialPort> test) {
        AdcProject project = ProjectManager.getProject();
        if (project == null) {
            return null;
        }
        return CmPortRegistry.of(project).values().stream().map(AdcPortKey::getPort).filter(test)
            .map(AdcSerialPort::getName).collect(Collectors.toList());
    }

    public List<String> getSerialPortNames() {
        return portNames(p -> true);
    }

    public List<String> getAsciiPortNames() {
        return portNames(p -> p.getPortType() == 1);
    }

    public List<String> getModbusPortNames() {
        return portNames(p -> p.getPortType() == 2);
    }
}
