/*
 * Undoable move of a task's entry in the project's task tree from one folder to another, as when
 * its scan option changes. Redo takes the old entry out (when the task had one) and puts the new
 * one at newIndex under its folder; undo takes the new entry out and puts the old one back at the
 * position it had.
 */
package com.renlalio.apps.pac.undoedits;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.AdcTaskFileSystem.TaskPath;

public class RelocateTaskEdit extends UndoEditBase {

    private final AdcProject project = PacUtils.getProject();
    private final AdcTask task;
    private final TaskPath oldPath;
    private final TaskPath newPath;
    private final int oldIndex;
    private final int newIndex;

    public RelocateTaskEdit(AdcTask task, TaskPath oldPath, TaskPath newPath, int oldIndex, int newIndex) {
        this.task = task;
        this.oldPath = oldPath;
        this.newPath = newPath;
        this.oldIndex = oldIndex;
        this.newIndex = newIndex;
    }

    @Override
    public void redo() {
        if (oldPath != null) {
            project.removeProjectPath(oldPath);
        }
        project.addProjectPath(newPath, newIndex);
        super.redo();
    }

    @Override
    public void undo() {
        project.removeProjectPath(newPath);
        if (oldPath != null) {
            project.addProjectPath(oldPath, oldIndex);
        }
        super.undo();
    }

    @Override
    public String toString() {
        return "move " + task + " to " + newPath;
    }
}
