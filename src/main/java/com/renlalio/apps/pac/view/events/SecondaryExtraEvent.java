/*
 * Posted when the secondary extra settings of the user profile change, for the views of the
 * project.
 */
package com.renlalio.apps.pac.view.events;

import com.renlalio.common.model.project.AdcProject;

import java.util.Map;

public class SecondaryExtraEvent {

    private final AdcProject project;
    private final Map<String, String> settings;

    public SecondaryExtraEvent(AdcProject project, Map<String, String> settings) {
        this.project = project;
        this.settings = settings;
    }

    public AdcProject getProject() {
        return project;
    }

    public Map<String, String> getSettings() {
        return settings;
    }
}
