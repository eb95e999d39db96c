/*
 * An editor panel that shows live values of a program module while the application is connected:
 * the tags and UDI calls in its visible rows are monitored through the MonitorManager, under a
 * "Monitor" label and a choice of the module's instances to monitor in. The panel keeps the
 * monitoring flags and the refresh timer; the defaults here switch monitoring with the connection
 * and the choice, and take it back when the panel is destructed.
 */
package com.renlalio.apps.pac.editor;

import com.renlalio.common.model.AssignmentTarget;
import com.renlalio.common.model.instruction.AdcInst_UDI;
import com.renlalio.common.model.instruction.AdcJumpInstruction;
import com.renlalio.common.model.monitor.MonitorSink;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcAbstractTag;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import unnamed.AddressSource;
import unnamed.ConnectionState;
import unnamed.LadderScrollPane;
import unnamed.MonitorManager;

public interface Destructible extends unnamed.Destructible, PropertyChangeListener {

    /**
     * What the visible rows of an editor use: the tags of their operands and the UDI calls.
     */
    public static class OperandUsage {

        private final Set<AdcAbstractTag> tags;
        private final List<AdcInst_UDI> udis;

        public OperandUsage(Set<AdcAbstractTag> tags, List<AdcInst_UDI> udis) {
            this.tags = tags;
            this.udis = udis;
        }

        public Set<AdcAbstractTag> getTags() {
            return tags;
        }

        public List<AdcInst_UDI> getUdis() {
            return udis;
        }
    }

    JLabel getMonitorLabel();

    /**
     * The choice of the instance (a UDI call's parameter frame) that the module's own tags are
     * monitored in; null means not monitoring.
     */
    LadderScrollPane getMonitorPanel();

    /**
     * Asks the MonitorManager for new values while monitoring.
     */
    Timer getRefreshTimer();

    OperandUsage getVisibleOperands();

    /**
     * Redraws the values shown.
     */
    void refreshDisplay();

    AssignmentTarget getProgramModule();

    boolean isMonitoring();

    void setMonitoring(boolean b);

    /** Turns monitoring on or off, as the editor's own switch does. */
    default void setMonitorEnabled(boolean enabled) {
        setMonitoring(enabled);
    }

    boolean isScanning();

    void setScanning(boolean s);

    /**
     * The frames of the calls of this module in the current project, each one an instance its
     * tags can be monitored in.
     */
    default List<AdcJumpInstruction.ParamFrame> findInstances() {
        AssignmentTarget module = getProgramModule();
        AssignmentTarget project = AdcSystem.getProject();
        if (project == null || module == null) {
            return List.of();
        }
        return project.getInstructions(AdcInst_UDI.class, null).stream()
                .filter(udi -> udi.getUDIDefinition() == module)
                .map(AdcInst_UDI::getParamFrame)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Fills the instance choice and makes choosing an instance switch monitoring on, and choosing
     * none switch it off; the choice is enabled only while connected.
     */
    default void initMonitor() {
        LadderScrollPane choice = getMonitorPanel();
        choice.setAllowNull(true);
        choice.setItems(findInstances());
        choice.setSelectedItem(null);
        choice.addActionListener(e -> updateMonitoring());
        boolean connected = ConnectionState.isConnected();
        getMonitorLabel().setEnabled(connected);
        choice.setEnabled(connected);
    }

    /**
     * Starts or stops monitoring after the choice or the connection changed: monitoring runs while
     * connected and an instance is chosen.
     */
    default void updateMonitoring() {
        boolean monitor = ConnectionState.isConnected() && getMonitorPanel().getSelectedItem() != null;
        MonitorManager manager = MonitorManager.getInstance();
        MonitorEntry entry = new MonitorEntry(this);
        setMonitoring(monitor);
        setScanning(monitor);
        if (monitor) {
            manager.register(entry);
            manager.refreshMonitors();
            getRefreshTimer().start();
        } else {
            getRefreshTimer().stop();
            if (manager.unregister(entry)) {
                manager.refreshMonitors();
            }
            refreshDisplay();
        }
    }

    /**
     * Follows the connection ("State", "Online"): the instance choice is refilled and enabled
     * while connected, and monitoring stops when the connection goes.
     */
    @Override
    default void propertyChange(PropertyChangeEvent evt) {
        if (!"State".equals(evt.getPropertyName()) && !"Online".equals(evt.getPropertyName())) {
            return;
        }
        boolean connected = ConnectionState.isConnected();
        getMonitorLabel().setEnabled(connected);
        LadderScrollPane choice = getMonitorPanel();
        choice.setEnabled(connected);
        if (connected) {
            choice.setItems(findInstances());
        } else {
            choice.setSelectedItem(null);
        }
        updateMonitoring();
    }

    @Override
    default void destruct() {
        getRefreshTimer().stop();
        setMonitoring(false);
        setScanning(false);
        if (MonitorManager.getInstance().unregister(new MonitorEntry(this))) {
            MonitorManager.getInstance().refreshMonitors();
        }
        ConnectionState.RemovePropertyChangeListener(this);
    }

    /**
     * A panel's entry in the MonitorManager. Entries of the same panel are equal, so the one
     * registered can be taken back through a new one. The chosen instance's frame gets the visible
     * tags of the module, and the frame of every visible UDI call gets its definition's visible
     * parameters.
     */
    public record MonitorEntry(Destructible panel) implements MonitorManager.MonitorTarget {

        @Override
        public Map<MonitorSink, Set<AddressSource>> getMonitorMap() {
            Map<MonitorSink, Set<AddressSource>> map = new HashMap<>();
            OperandUsage usage = panel.getVisibleOperands();
            if (panel.getMonitorPanel().getSelectedItem() instanceof AdcJumpInstruction.ParamFrame frame && !usage.getTags().isEmpty()) {
                map.put(frame, new HashSet<>(usage.getTags()));
            }
            for (AdcInst_UDI udi : usage.getUdis()) {
                AdcJumpInstruction.ParamFrame frame = udi.getParamFrame();
                List<? extends AddressSource> params = udi.getUDIDefinition().getNominalVisibleParams();
                if (frame != null && !params.isEmpty()) {
                    map.computeIfAbsent(frame, f -> new HashSet<>()).addAll(params);
                }
            }
            return map;
        }

        @Override
        public boolean isMonitored() {
            return panel.isMonitoring();
        }

        @Override
        public void refreshValues() {
            SwingUtilities.invokeLater(panel::refreshDisplay);
        }

        /**
         * The values lie at the frames' own offsets, not at the module's addresses.
         */
        @Override
        public boolean usesProgramModule() {
            return false;
        }

        @Override
        public AssignmentTarget getProgramModule() {
            return panel.getProgramModule();
        }
    }
}
