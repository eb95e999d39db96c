/*
 * The state of the connection to the PAC and the link it runs over. The state is a number (2
 * while the PAC is in debug mode); each change is reported to the listeners as a "State" property
 * change carrying Integer values; going online (connected) or offline is reported as an "Online"
 * change carrying Booleans. The link is the open project's communication link, null without a
 * project.
 */
package com.renlalio.apps.pac.util;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class PacConnection {

    private static final PropertyChangeSupport listeners = new PropertyChangeSupport(PacConnection.class);
    private static int state = 0;
    private static boolean online = false;

    public static int getState() {
        return state;
    }

    public static void setState(int newState) {
        int oldState = state;
        state = newState;
        listeners.firePropertyChange("State", Integer.valueOf(oldState), Integer.valueOf(newState));
    }

    public static void setOnline(boolean newOnline) {
        boolean old = online;
        online = newOnline;
        listeners.firePropertyChange("Online", Boolean.valueOf(old), Boolean.valueOf(newOnline));
    }

    public static void addStateListener(PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(listener);
    }

    public static void removeStateListener(PropertyChangeListener listener) {
        listeners.removePropertyChangeListener(listener);
    }

    public static AdcProjectLink getLink() {
        AdcProject project = PacUtils.getProject();
        return project == null ? null : project.getCommLink();
    }
}
