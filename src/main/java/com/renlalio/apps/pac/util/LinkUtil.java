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
}
