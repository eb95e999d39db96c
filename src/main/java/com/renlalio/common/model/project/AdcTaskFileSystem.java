/*
 * The folder tree in which a project shows the tasks of one scan option. Nodes are TaskPaths kept
 * in one list in tree order, each folder followed by everything below it. A path is its parent's
 * path followed by its node name, and "~" separates the levels: the task Pump1 in the folder Pumps
 * under the Run Every Second root is "~Project~Tasks~Run Every Second~Pumps~Pump1". A root folder
 * is written as its path with an empty node name and is not kept in the list.
 */
package com.renlalio.common.model.project;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

public class AdcTaskFileSystem implements Serializable {

    private Vector<TaskPath> paths = new Vector<>();

    /**
     * The live list of every node in tree order.
     */
    public Vector<TaskPath> getPaths() {
        return paths;
    }

    // the tree as read back from a file
    @XmlElement(name = "path")
    public void setPaths(Vector<TaskPath> paths) {
        this.paths = paths;
    }

    /**
     * Every task (file) node anywhere below the folder, in tree order.
     */
    public ArrayList<TaskPath> getFileChildren(TaskPath folder) {
        String prefix = folder.getChildPrefix();
        ArrayList<TaskPath> files = new ArrayList<>();
        for (TaskPath path : paths) {
            if (path.isFile() && path.getPath().startsWith(prefix)) {
                files.add(path);
            }
        }
        return files;
    }

    /**
     * The number of nodes directly inside the folder.
     */
    public int childCountOneDepth(TaskPath folder) {
        return getDirectChildren(folder.getChildPrefix()).size();
    }

    /**
     * Puts the path into the tree as the index-th node of its parent folder. An index below 0 or
     * beyond the parent's children places it after them, after the parent folder itself when it
     * has no children, or at the end when the parent is not in the tree.
     */
    public void addPathRelativeToParent(TaskPath path, int index) {
        String parentPrefix = path.getParentPath();
        List<TaskPath> siblings = getDirectChildren(parentPrefix);
        int position;
        if (index >= 0 && index < siblings.size()) {
            position = paths.indexOf(siblings.get(index));
        } else {
            position = -1;
            for (int i = 0; i < paths.size(); i++) {
                TaskPath next = paths.get(i);
                if (next.getPath().startsWith(parentPrefix) || next.getChildPrefix().equals(parentPrefix)) {
                    position = i + 1;
                }
            }
            if (position < 0) {
                position = paths.size();
            }
        }
        paths.add(position, path);
    }

    /**
     * Puts the path at the given place in the list of nodes, taking it from where it was when
     * it is already in the tree; a place beyond the end puts it last.
     */
    public void addOrMovePath(TaskPath path, int index) {
        paths.remove(path);
        paths.add(Math.max(0, Math.min(index, paths.size())), path);
    }

    /**
     * Whether any task (file) node in the tree has this name.
     */
    public boolean hasFileWithName(String name) {
        for (TaskPath path : paths) {
            if (path.isFile() && path.getNodeName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Brings nodes written by older versions, whose parent path lacks the closing "~", to the
     * current form; nodes already in it stay as they are.
     */
    public void convertOldPaths() {
        for (int i = 0; i < paths.size(); i++) {
            TaskPath path = paths.get(i);
            if (!path.parentPath.endsWith("~")) {
                paths.set(i, new TaskPath(path.parentPath + "~", path.nodeName, path.folder));
            }
        }
    }

    /**
     * Gives the node in the tree another name; a folder's nodes below it move along.
     */
    public void renamePath(TaskPath path, String newName) {
        int i = paths.indexOf(path);
        if (i < 0) {
            return;
        }
        String oldPrefix = path.getChildPrefix();
        TaskPath renamed = new TaskPath(path.parentPath, newName, path.folder);
        paths.set(i, renamed);
        if (!path.isFile()) {
            String newPrefix = renamed.getChildPrefix();
            for (int j = 0; j < paths.size(); j++) {
                TaskPath p = paths.get(j);
                if (p.parentPath.startsWith(oldPrefix)) {
                    paths.set(j, new TaskPath(newPrefix + p.parentPath.substring(oldPrefix.length()), p.nodeName, p.folder));
                }
            }
        }
    }

    /**
     * Takes the node out of the tree, and with a folder everything below it.
     */
    public void removePath(TaskPath path) {
        if (paths.remove(path) && !path.isFile()) {
            String prefix = path.getChildPrefix();
            paths.removeIf(p -> p.getPath().startsWith(prefix));
        }
    }

    /**
     * Prints every node on standard output, one a line, after the label.
     */
    public void printAllPaths(String label) {
        System.out.println(label);
        for (TaskPath path : paths) {
            System.out.println("  " + (path.isFile() ? "" : "[folder] ") + path.getPath());
        }
    }

    private List<TaskPath> getDirectChildren(String prefix) {
        List<TaskPath> children = new ArrayList<>();
        for (TaskPath path : paths) {
            if (path.getParentPath().equals(prefix)) {
                children.add(path);
            }
        }
        return children;
    }

    /**
     * One node of the tree: the path of its parent folder (ending in "~"), its own name and
     * whether it is a folder. Two paths are equal when path and kind match.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class TaskPath implements Serializable {

        @XmlAttribute
        String parentPath;
        @XmlAttribute
        String nodeName;
        @XmlAttribute
        boolean folder;

        // for reading from XML
        private TaskPath() {
        }

        public TaskPath(String parentPath, String nodeName, boolean folder) {
            this.parentPath = parentPath;
            this.nodeName = nodeName;
            this.folder = folder;
        }

        public String getPath() {
            return parentPath + nodeName;
        }

        public String getNodeName() {
            return nodeName;
        }

        public void setNodeName(String nodeName) {
            this.nodeName = nodeName;
        }

        public boolean isFile() {
            return !folder;
        }

        /**
         * The folder this node sits in, written as a root folder: its path with an empty name.
         */
        public TaskPath getParentAsPath() {
            return new TaskPath(parentPath, "", true);
        }

        String getParentPath() {
            return parentPath;
        }

        // The start shared by the paths of every node inside this folder.
        String getChildPrefix() {
            String path = getPath();
            return path.endsWith("~") ? path : path + "~";
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof TaskPath other && folder == other.folder && getPath().equals(other.getPath());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getPath(), folder);
        }
    }
}
