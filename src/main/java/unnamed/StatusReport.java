/*
 * Builds a sorted list of per-file rows from a JGit diff and an optional Status. The diff gives
 * each file's base classification. When a Status is given, it turns added files that are really
 * untracked into UNTRACKED, hides modified files that are conflicted, and appends added, ignored
 * and conflicting files. Untracked files are appended only when the diff is empty. A path can
 * appear twice, e.g. once from a diff ADD and again from status.getAdded().
 */
package unnamed;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.diff.DiffEntry;

public class StatusReport {
    
    private List<StatusEntry> entries;
    
    public StatusReport(List<DiffEntry> diffEntries, Status status) {
        entries = new ArrayList<>();
        
        // An empty set stands in when there is no status, so the MODIFY check works either way.
        Set<String> conflicting = status == null ? new TreeSet() : status.getConflicting();
        
        for (DiffEntry entry : diffEntries) {
            switch (entry.getChangeType()) {
                case ADD:
                    // A HEAD-versus-working-tree diff reports untracked files as ADD; those found
                    // in status.getUntracked() become UNTRACKED and not included. The lookup is a
                    // linear scan for each ADD entry.
                    boolean added = true;
                    if (status != null) {
                        for (String untrackedFile : status.getUntracked()) {
                            if (untrackedFile.equals(entry.getNewPath())) {
                                added = false;
                                break;
                            }
                        }
                    }
                    entries.add(new StatusEntry(added, false, entry.getNewPath(), added ? FileStatus.ADDED : FileStatus.UNTRACKED));
                    break;
                case COPY:
                    entries.add(new StatusEntry(true, false, entry.getNewPath(), FileStatus.COPIED));
                    break;
                case DELETE:
                    // Deleted files only have an old path, so that one is used.
                    entries.add(new StatusEntry(true, false, entry.getOldPath(), FileStatus.DELETED));
                    break;
                case MODIFY:
                    // Conflicted files are left out here and added once, as CONFLICTED, in the
                    // loop below.
                    if (!conflicting.contains(entry.getNewPath())) {
                        entries.add(new StatusEntry(true, false, entry.getNewPath(), FileStatus.MODIFIED));
                    }
                    break;
                case RENAME:
                    entries.add(new StatusEntry(true, false, entry.getNewPath(), FileStatus.RENAMED));
                    break;
            }
        }
        if (status != null) {
            for (String added : status.getAdded()) {
                entries.add(new StatusEntry(true, false, added, FileStatus.ADDED));
            }
            for (String ignored : status.getIgnoredNotInIndex()) {
                entries.add(new StatusEntry(false, true, ignored, FileStatus.IGNORED));
            }
            for (String conflict : conflicting) {
                entries.add(new StatusEntry(false, false, conflict, FileStatus.CONFLICTED));
            }
            // Untracked files are listed separately only when there is no diff, as when the diff
            // was empty; otherwise they appear only through ADD entries.
            if (diffEntries == null || diffEntries.size() == 0) {
                for (String untracked : status.getUntracked()) {
                    entries.add(new StatusEntry(false, false, untracked, FileStatus.UNTRACKED));
                }
            }
        }

        // Ordered by compareEntries through StatusEntry's raw Comparable.
        Collections.sort(entries);
    }
    
    public List<StatusEntry> getEntries() {
        return entries;
    }
    
    /**
     * Display label and colour per state; MISSING is never produced by this class, only sorted.
     */
    public static enum FileStatus {
        ADDED("Added", new Color(0, 150, 0)),
        MODIFIED("Modified", Color.BLUE),
        DELETED("Deleted", new Color(200, 0, 0)),
        RENAMED("Renamed", Color.PINK),
        COPIED("Copied", Color.CYAN),
        UNTRACKED("Untracked", Color.BLACK),
        MISSING("Missing", Color.GRAY),
        CONFLICTED("Conflicted", Color.RED),
        IGNORED("Ignored", Color.LIGHT_GRAY);
        
        public final String label;
        public final Color color;
        
        FileStatus(String label, Color color) {
            this.label = label;
            this.color = color;
        }
        
        public Color getColor() {
            return this.color;
        }
    };
    
    public static class StatusEntry implements Comparable {
        
        /**
         * included is true for changes that go into a commit by default and false for untracked,
         * ignored and conflicted rows.
         */
        private boolean included;
        private boolean ignored;
        private String fileName;
        private String extension;
        private FileStatus fileStatus;
        
        StatusEntry(boolean included, boolean ignored, String fileName, FileStatus fileStatus) {
            
            this.included = included;
            this.ignored = ignored;
            this.fileName = fileName;
            this.fileStatus = fileStatus;
            
            // Extension runs from the last dot and keeps the dot, e.g. "src/Main.java" gives
            // ".java"; no dot after the last slash gives "".
            int extIndex = fileName != null ? fileName.lastIndexOf(".") : -1;
            this.extension = extIndex >= 0 && extIndex > fileName.lastIndexOf("/") ? fileName.substring(extIndex) : "";
        }
        
        public boolean isIncluded() {
            return included;
        }
        
        public boolean isIgnored() {
            return ignored;
        }
        
        public String getFileName() {
            return fileName;
        }
        
        public String getDirectory() {
            // Splits at the last slash, e.g. "src/ui/Main.java" gives directory "src/ui/" and base
            // name "Main.java"; with no slash the directory is "".
            return fileName.indexOf("/") < 0 ? "" : fileName.substring(0, fileName.lastIndexOf("/") + 1);
        }
        
        public String getBaseName() {
            return fileName.indexOf("/") < 0 ? fileName : fileName.substring(fileName.lastIndexOf("/") + 1);
        }
        
        public String getExtension() {
            return extension;
        }
        
        public FileStatus getFileStatus() {
            return fileStatus;
        }
        
        @Override
        public String toString() {
            // Fixed-width flag columns: INC for included, X for ignored but not included, IGN for
            // ignored.
            return "[" 
                    + (included ? "INC" : ignored ? " X " : "   ")
                    + "]" 
                    + "[" 
                    + (ignored ? "IGN" : "   ")
                    + "] [" 
                    + fileStatus.label
                    + "] " 
                    + fileName 
                    + " (" 
                    + extension 
                    + ")";
        }
        
        /**
         * Ignored rows sort last, then MISSING rows after the others, then included before not
         * included, and ties fall back to path order. For example, an included MODIFIED "b.txt"
         * sorts before an untracked "a.txt".
         */
        public int compareEntries(StatusEntry other) {
            if (this.isIgnored() && !other.isIgnored()) {
                return 1;
            }
            if (!this.isIgnored() && other.isIgnored()) {
                return -1;
            }
            if (this.fileStatus.equals(FileStatus.MISSING) && !other.fileStatus.equals(FileStatus.MISSING)) {
                return 1;
            }
            if (!this.fileStatus.equals(FileStatus.MISSING) && other.fileStatus.equals(FileStatus.MISSING)) {
                return -1;
            }
            if (this.isIncluded() && !other.isIncluded()) {
                return -1;
            }
            if (!this.isIncluded() && other.isIncluded()) {
                return 1;
            }
            return this.fileName.compareTo(other.fileName);
        }
        
        @Override
        public int compareTo(Object o) {
            return compareEntries((StatusEntry) o);
        }
        
    }
    
}
