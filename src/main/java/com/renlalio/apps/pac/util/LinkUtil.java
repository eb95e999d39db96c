/*
 * Helpers for the open project's link to the PAC.
 */
package com.renlalio.apps.pac.util;

import com.renlalio.common.model.project.AdcProjectLink;

public class LinkUtil {

    /** The open project's communication link, null without a project. */
    public static AdcProjectLink getProjectLink() {
        return PacConnection.getLink();
    }

    /** The accounts the user is logged in with: those of the open project, null without one. */
    public static com.renlalio.data.UserAccountList getUserAccountList() {
        com.renlalio.common.model.project.AdcProject project = PacUtils.getProject();
        return project == null ? null : project.getUserAccountList();
    }

    /**
     * The accounts of the project on the CPU the open project is linked to, as the CPU answers;
     * null without a link, without a connection or when the CPU holds no project.
     */
    public static com.renlalio.data.UserAccountList getAccountList() {
        AdcProjectLink link = getProjectLink();
        return link == null ? null : new unnamed.ProjectService().readUserAccounts(link);
    }

    /** The address the user last connected to, empty when none. */
    public static String getLinkTarget() {
        return com.renlalio.apps.util.AppDefaults.getConnectTarget();
    }

    /** Gives a project without a link one to the target, when there is a target. */
    public static void applyLinkTarget(com.renlalio.common.model.project.AdcProject project, String target) {
        if (project.getCommLink() == null && target != null && !target.isEmpty()) {
            project.setCommLink(new AdcProjectLink(target));
        }
    }

    /** Makes the link the project's; the flag asks to keep an existing link. */
    public static void copyLink(com.renlalio.common.model.project.AdcProject project, AdcProjectLink link, boolean keepExisting) {
        if (project != null && link != null && !(keepExisting && project.getCommLink() != null)) {
            project.setCommLink(link);
        }
    }

    private static boolean linkEnabled = true;

    /** The link in use: the open project's, null without a project. */
    public static AdcProjectLink getActiveLink() {
        return getProjectLink();
    }

    /** Gives the project the link, replacing any it had; a null link leaves it as it is. */
    public static void setProjectLink(com.renlalio.common.model.project.AdcProject project, AdcProjectLink link) {
        copyLink(project, link, false);
    }

    public static void setLinkEnabled(boolean enabled) {
        linkEnabled = enabled;
    }

    /** Empties the PLC's configuration, its local bases and modules, to take a new CPU. */
    public static void preparePlc(com.renlalio.common.model.plc.AdcPlc plc) {
        plc.getLocalBaseGroup().getChassis().clear();
        plc.getPlcSystem().getModules().clear();
    }

    /** Tells the listener of each change of the connection's "State". */
    public static void addStateListener(java.beans.PropertyChangeListener listener) {
        PacConnection.addStateListener(listener);
    }

    public static void removeStateListener(java.beans.PropertyChangeListener listener) {
        PacConnection.removeStateListener(listener);
    }

    /** The state of the connection to the PAC: 2 while it is in debug mode. */
    public static int getRuntimeState() {
        return PacConnection.getState();
    }
}
