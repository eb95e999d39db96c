/*
 * The project tree's transfer handler. importTask makes a project task from a library task and
 * puts it into the task folder (scan option) of the target node, at the end; a name the project
 * already uses is refused with an IllegalArgumentException whose cause tells why.
 */
package com.renlalio.apps.pac.editor.sortview;

import com.renlalio.apps.pac.editor.ProjectNode;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.events.ItemEvent;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.AdcTaskFileSystem.TaskPath;
import com.renlalio.common.model.project.TaskLibrary.LibraryTask;

import javax.swing.JTree;
import javax.swing.TransferHandler;

import unnamed.TreePaths;

public class SortViewTransferHandler extends TransferHandler {

    public AdcTask importTask(JTree tree, ProjectNode libraryNode, ProjectNode targetNode) {
        AdcProject project = PacUtils.getProject();
        String folder = TreePaths.toLibraryPath(targetNode.getPath(), false) + "~";
        int scanOption = AdcProject.getScanOptionFromProjectPath(folder);
        if (project == null || scanOption < 0) {
            throw new IllegalArgumentException(new Exception("'" + targetNode + "' is not a task folder of an open project."));
        }
        LibraryTask libraryTask = (LibraryTask) libraryNode.getUserObject();
        if (!project.validateTaskName(libraryTask.getTaskName())) {
            throw new IllegalArgumentException(new Exception("The project already has a task named '" + libraryTask.getTaskName() + "'."));
        }
        AdcTask task = libraryTask.toTask(true);
        task.setScanOption(scanOption);
        project.addTask(task);
        project.addProjectPath(new TaskPath(folder, task.getTaskName(), false), -1);
        EventBus.post(new ItemEvent(new Object[] { task }, ItemEvent.Kind.ADDED));
        return task;
    }
}
