/*
 * Shortcuts to the application's current state for the editors and model code.
 */
package com.renlalio.apps.pac.util;

import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;

public class PacUtils {

    private static final PacUtils instance = new PacUtils();

    public static PacUtils getInstance() {
        return instance;
    }

    /**
     * Whether the open project lets tags be structures; false without a project.
     */
    public boolean isStructuresEnabled() {
        AdcProject project = getProject();
        return project != null && project.isStructuresEnabled();
    }

    /**
     * What the open project's tags are compiled for: the open project itself.
     */
    public static AdcProject getTarget() {
        return getProject();
    }

    /**
     * The PLC configuration of the open project.
     */
    public AdcPlc getPlcConfig() {
        return getProject().getPlcConfig();
    }

    /**
     * The project that is open, as AdcSystem holds it; null when none is.
     */
    public static AdcProject getProject() {
        return AdcSystem.getCurrentProject();
    }

    /**
     * The task of the editor selected last (see EditorSelection); null when that editor shows no
     * task, or none was selected.
     */
    public static com.renlalio.common.model.project.AdcTask getTask() {
        com.renlalio.apps.pac.editor.ladder.EditorSelection sel = com.renlalio.apps.pac.editor.ladder.EditorSelection.getCurrent();
        return (sel != null && sel.getProgramSource() instanceof com.renlalio.common.model.project.AdcTask task) ? task : null;
    }

    /**
     * Selects the task again, so the views that follow the selected task (the project tree) show
     * the one whose editor came to the front.
     */
    public static void refreshTask(com.renlalio.common.model.project.AdcTask task) {
        ProjectManager.selectTask(task);
    }

    /** The type under which the data view keeps its histogram series. */
    public static String getHistogramType() {
        return "histogram";
    }

    /** The open project's tag name dictionary; null without a project. */
    public static unnamed.TagNameDictionary getTagDictionary() {
        return AdcSystem.getTagNameDictionary();
    }

    public static AdcProject getCurrentProject() {
        return getProject();
    }

    /**
     * Whether the project may be changed: always without a project or with its security off,
     * otherwise only by a logged-in user with full rights.
     */
    public static boolean allowsProjectChange() {
        AdcProject project = getProject();
        if (project == null || project.getUserAccountList() == null || !project.getUserAccountList().isSecurityEnabled()) {
            return true;
        }
        com.renlalio.data.UserAccount user = project.getUserAccountList().getCurrentUser();
        return user != null && user.getRole() == com.renlalio.data.UserAccount.Role.FULL.ordinal();
    }

    /** Makes the project the one the model works on while it is set up. */
    public static void prepareProject(AdcProject project) {
        AdcSystem.setProject(project);
    }

    /** Makes a newly built project the current one. */
    public static void initializeProject(AdcProject project) {
        AdcSystem.setProject(project);
    }

    /** Makes the given project the current one and tells the views it is open. */
    public static void openProject(AdcProject project) {
        projectOpened(project);
        com.renlalio.apps.pac.view.EventBus.post(new com.renlalio.apps.pac.view.events.ProjectChangedEvent(
                project, com.renlalio.apps.pac.view.events.ProjectChangedEvent.Type.OPENED));
    }

    /** Makes the opened project the current one, as saved. */
    public static void projectOpened(AdcProject project) {
        AdcSystem.setProject(project);
        markProjectSaved();
    }

    /** The last step of the undo history when the project was last saved or opened. */
    private static Object savedStep;

    /**
     * Notes that the open project is saved as it is now: its tasks are no longer marked changed
     * (a file keeps the marks its tasks had when it was written).
     */
    public static void markProjectSaved() {
        savedStep = com.renlalio.apps.undo.UndoManager.lastStep();
        if (getProject() != null) {
            getProject().getTasks().forEach(t -> t.setDirty(false));
        }
    }

    /**
     * Whether the open project was changed since it was saved: a task is marked changed, or edits
     * were made or undone since then.
     */
    public static boolean hasUnsavedChanges() {
        AdcProject project = getProject();
        return project != null && (project.getTasks().stream().anyMatch(t -> t.isDirty())
                || com.renlalio.apps.undo.UndoManager.lastStep() != savedStep);
    }
}
