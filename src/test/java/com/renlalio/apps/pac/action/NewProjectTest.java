package com.renlalio.apps.pac.action;

import static org.junit.jupiter.api.Assertions.*;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.util.AppDefaults;
import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

class NewProjectTest {

    /** Presses the button with that text in the CPU dialog once it shows. */
    private static Timer answer(String button) {
        Timer t = new Timer(100, e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && "Choose CPU".equals(((JDialog) w).getTitle())) {
                    AbstractButton b = find((Container) w, button);
                    if (b != null) {
                        b.doClick();
                    }
                }
            }
        });
        t.start();
        return t;
    }

    private static AbstractButton find(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) {
                return (AbstractButton) k;
            }
            if (k instanceof Container) {
                AbstractButton b = find((Container) k, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    void newProjectHoldsTheChosenCpuInSlot0OfBase1() throws Exception {
        String saved = AppDefaults.getDefaultCpu();
        AdcSystem.setProject(null);
        AppDefaults.setDefaultCpu("P1-540");
        Timer t = answer("Continue");
        try {
            SwingUtilities.invokeAndWait(() -> NewProjectAction.getInstance()
                .runNewProject(new ActionEvent(new Object(), ActionEvent.ACTION_PERFORMED, "new")));
        } finally {
            t.stop();
            AppDefaults.setDefaultCpu(saved);
        }
        AdcProject project = PacUtils.getCurrentProject();
        assertNotNull(project);
        assertEquals("No Name", project.getLastFileName());
        assertFalse(project.isSavable());
        AdcPlc plc = project.getPlcConfig();
        assertEquals("P1-540", plc.getCpuModule().getPartNumber());
        assertSame(plc.getCpuModule(), plc.getLocalBaseGroup().getAdminModule(1, 0));
        assertEquals(200, project.getWatchdogTimer());
    }
}
