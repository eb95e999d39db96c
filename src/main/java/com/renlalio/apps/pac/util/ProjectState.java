/*
 * What the views work on: the open project, and the model of the editor in front (null when no
 * editor is open).
 */
package com.renlalio.apps.pac.util;

import com.renlalio.common.model.project.AdcProject;

public class ProjectState {

    private static Object editorModel;

    public static AdcProject getProjectModel() {
        return PacUtils.getProject();
    }

    public static Object getEditorModel() {
        return editorModel;
    }
}
