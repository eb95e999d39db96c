/*
 * The task tree as the project view shows it, read from the open project's task folders: a task's
 * position is its place among the entries of the folder it sits in.
 */
package unnamed;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.AdcTaskFileSystem;
import com.renlalio.common.model.project.AdcTaskFileSystem.TaskPath;

public class TaskTreeView {

    private static final TaskTreeView instance = new TaskTreeView();

    public static TaskTreeView getInstance() {
        return instance;
    }

    /**
     * Counts the folders and tasks before the task in its folder, so the first entry is 0. Returns
     * -1 when there is no open project or the task has no entry in the tree.
     */
    public int indexOf(AdcTask task) {
        AdcProject project = PacUtils.getProject();
        TaskPath path = project == null ? null : project.getPathForTaskName(task.getTaskName());
        if (path == null) {
            return -1;
        }
        AdcTaskFileSystem tree = project.getFileSystemForScanOption(AdcProject.getScanOptionFromProjectPath(path.getPath()));
        if (tree == null) {
            return -1;
        }
        String folder = path.getParentAsPath().getPath();
        int index = 0;
        for (TaskPath next : tree.getPaths()) {
            if (next.equals(path)) {
                return index;
            }
            if (next.getParentAsPath().getPath().equals(folder)) {
                index++;
            }
        }
        return -1;
    }
}
