/*
 * The monitoring contract of an editor panel under the names a text editor's side panel gives its
 * parts: its monitor choice, timer, visible state and repaint. It maps them onto Destructible's, so
 * the same monitoring logic drives a text program as it drives the ladder views, and switching
 * monitoring also switches the shared background sampling.
 */
package com.renlalio.apps.pac.editor;

import com.renlalio.common.model.instruction.AdcInst_UDI;
import com.renlalio.common.model.project.ProgramSource;
import com.renlalio.common.model.tag.AdcAbstractTag;

import java.util.List;
import java.util.Set;

import javax.swing.Timer;

import unnamed.LadderScrollPane;

public interface MonitorSupport extends Destructible {

    /**
     * The tags named and the UDI calls made in the rows on screen.
     */
    public static class VisibleState extends OperandUsage {

        public VisibleState(Set<AdcAbstractTag> tags, List<AdcInst_UDI> udis) {
            super(tags, udis);
        }
    }

    LadderScrollPane getMonitorComponent();

    Timer getMonitorTimer();

    ProgramSource getProgramSource();

    void setSamplingActive(boolean activeState);

    boolean getMonitorEnabled();

    void setMonitorEnabled(boolean enabled);

    VisibleState getVisibleState();

    void repaintEditor();

    boolean getAutoScroll();

    void setAutoScroll(boolean scroll);

    @Override
    default LadderScrollPane getMonitorPanel() {
        return getMonitorComponent();
    }

    @Override
    default Timer getRefreshTimer() {
        return getMonitorTimer();
    }

    @Override
    default OperandUsage getVisibleOperands() {
        return getVisibleState();
    }

    @Override
    default void refreshDisplay() {
        repaintEditor();
    }

    @Override
    default boolean isScanning() {
        return getMonitorEnabled();
    }

    @Override
    default void setScanning(boolean s) {
        setMonitorEnabled(s);
    }

    /**
     * Monitoring runs with the panel's timer, and the shared sampling with it.
     */
    @Override
    default void setMonitoring(boolean enabled) {
        if (enabled) {
            getMonitorTimer().start();
        } else {
            getMonitorTimer().stop();
        }
        setSamplingActive(enabled);
    }
}
