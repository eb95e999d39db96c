/*
 * Snapshot of one JGit commit holding its id, full message, author name, author email and author
 * time, with display formatting through one shared SimpleDateFormat. The style enums pair a sample
 * label with a pattern, and only the MDY_ABBR and HR12 patterns are combined here. Two instances
 * are equal when their commits have the same hex id.
 */
package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

public class CommitInfo {
    
    /**
     * label is sample text for display; only getPattern is read in this class.
     */
    public enum DateStyle {
        MDY("12/23/2024", "MM/dd/yyyy"),
        DMY("23/12/2024", "dd/MM/yyyy"),
        MDY_ABBR("Dec 23 2024", "MMM dd yyyy"),
        DMY_ABBR("23 Dec 2024", "dd MMM yyyy");

        private String label;
        private String format;

        private DateStyle(String label, String format) {
            this.label = label;
            this.format = format;
        }
        
        public String getPattern() {
            return this.format;
        }
    };
    
    public enum TimeStyle {
        HR12 ("12-Hour", "hh:mm:ss aa"),
        HR24 ("24-Hour", "HH:mm:ss");
        
        private String label;
        private String format;

        private TimeStyle(String label, String format) {
            this.label = label;
            this.format = format;
        }
    
        public String getPattern() {
            return this.format;
        }
    };

    /**
     * Combines into "MMM dd yyyy hh:mm:ss aa".
     */
    private final static String dateTimePattern = DateStyle.MDY_ABBR.getPattern() 
            + " " 
            + TimeStyle.HR12.getPattern();
    /**
     * Built with the JVM's default locale and time zone, so month names and clock times follow
     * them.
     */
    private final static DateFormat dateFormat = new SimpleDateFormat(dateTimePattern);

    private ObjectId id;
    private Date date;
    private String authorName;
    private String authorEmail;
    private String message;

    public CommitInfo(RevCommit commit) {
        this.id = commit.getId();
        
        this.message = commit.getFullMessage();
        PersonIdent ident = commit.getAuthorIdent();

        this.authorName = ident.getName();
        this.authorEmail = ident.getEmailAddress();
        // Author time is used, not committer time, so rebased commits keep their original time.
        this.date = ident.getWhen();
    }
    
    public ObjectId getObjectId() {
        return id;
    }
    
    public String formatDate() {
        return dateFormat.format(date);
    }
    
    public String getAuthorName() {
        return authorName;
    }
    
    public String getMessage() {
        return message;
    }
    
    @Override
    public String toString() {
        // Formats as "[date time] [author] message" with leading and trailing whitespace trimmed
        // from the message.
        return "[" + dateFormat.format(date) + "] [" + authorName + "] " + message.trim();
    }
    
    @Override
    public boolean equals(Object obj) {
        // Compares hex names, so separate wrappers of the same commit are equal; a null argument
        // fails instanceof and gives false.
        if (obj instanceof CommitInfo) {
            CommitInfo info = (CommitInfo)obj;
            return this.id.getName().equals(info.getObjectId().getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id.getName().hashCode();
    }
    
}
