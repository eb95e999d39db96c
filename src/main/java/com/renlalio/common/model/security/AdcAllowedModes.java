/*
 * Which PLC modes the current project allows: monitoring and run-time changes, each a level number
 * (2 for a new project). A change is told to the listeners as a "Monitor" or "RunTime" property.
 */
package com.renlalio.common.model.security;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class AdcAllowedModes {

    private static final PropertyChangeSupport listeners = new PropertyChangeSupport(AdcAllowedModes.class);
    private static int monitorAllowed;
    private static int runTimeAllowed;

    public static void SetMonitorAllowed(int level) {
        int old = monitorAllowed;
        monitorAllowed = level;
        listeners.firePropertyChange("Monitor", old, level);
    }

    public static void SetRunTimeAllowed(int level) {
        int old = runTimeAllowed;
        runTimeAllowed = level;
        listeners.firePropertyChange("RunTime", old, level);
    }

    public static void AddPropertyChangeListener(PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(listener);
    }

    public static void RemovePropertyChangeListener(PropertyChangeListener listener) {
        listeners.removePropertyChangeListener(listener);
    }
}
