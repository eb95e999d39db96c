/*
 * Access to the open project for the debugger and the views: the project itself, and the choice of
 * the task that the project tree shows as selected, which is posted on the EventBus for the views.
 */
package com.renlalio.apps.pac.util;

import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;

public class ProjectManager {

    public static AdcProject getProject() {
        return PacUtils.getProject();
    }

    /**
     * A null task clears the selection.
     */
    public static void selectTask(AdcTask task) {
        EventBus.post(new ViewEvents.TaskEvent(task, ViewEvents.TaskEvent.Kind.SELECTED));
    }
}
