/*
 * Reads and writes the files of a project and of the task library. Task library groups are kept
 * by CsvFormats in their .adtkl store.
 */
package unnamed;

import com.renlalio.common.model.project.TaskLibrary.TaskGroup;

public class ProjectStore {

    // the group kept in the file, or null when it cannot be read
    public TaskGroup loadTaskGroup(String filePath) {
        return new CsvFormats().readTaskGroup(filePath);
    }

    // writes the group to its own store
    public boolean writeTaskGroup(TaskGroup taskGroup) {
        return new CsvFormats().write(taskGroup);
    }
}
