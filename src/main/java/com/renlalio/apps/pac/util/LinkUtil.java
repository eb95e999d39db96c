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
}
