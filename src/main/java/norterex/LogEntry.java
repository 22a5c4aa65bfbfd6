/*
 * Turns an SVNKit log entry into this program's form. The revision, author, date and message are
 * copied, and each changed path is rewritten into a PathChange in a ChangedPathMap. Only the
 * message can change afterwards, through setMessage.
 */
package norterex;

import java.util.Date;
import java.util.Iterator;

import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;

public class LogEntry {

    private final long revision;
    private final String author;
    private final Date date;
    private String message;
    private final ChangedPathMap changes = new ChangedPathMap();
    private boolean unresolvableCopySource;

    /**
     * Keeps the changes below remotePath, as session-relative paths. A copy from outside the URL
     * or from below the minimal revision loses its source and counts as a plain addition.
     */
    public LogEntry(SVNLogEntry entry, String remotePath, long minimalRevision) {
        this.revision = entry.getRevision();
        this.author = entry.getAuthor();
        this.date = entry.getDate();
        this.message = entry.getMessage();
        for (Iterator it = entry.getChangedPaths().values().iterator(); it.hasNext(); ) {
            SVNLogEntryPath p = (SVNLogEntryPath) it.next();
            String path = toSessionPath(p.getPath(), remotePath);
            // Changes outside remotePath are dropped.
            if (path == null) {
                continue;
            }
            String copyPath = p.getCopyPath() == null ? null : toSessionPath(p.getCopyPath(), remotePath);
            // Example: with remotePath "project/trunk", a copy from "/project/branches/x" has no
            // session path. Likewise, a copy from revision 5 with a minimal revision of 10 is too
            // old. Either way the flag is set and the change is kept with its type but no source.
            if (p.getCopyPath() != null && (copyPath == null || p.getCopyRevision() < minimalRevision)) {
                unresolvableCopySource = true;
                copyPath = null;
            }
            // The copy revision is -1 whenever no source is kept.
            changes.put(new PathChange(path, revision, copyPath, copyPath == null ? -1 : p.getCopyRevision(), p.getType(), true));
        }
    }

    static String toSessionPath(String absolutePath, String remotePath) {
        String path = absolutePath.startsWith("/") ? absolutePath.substring(1) : absolutePath;
        // Example: with remotePath "project/trunk", "/project/trunk/a.txt" becomes "a.txt" and
        // "/project/trunk" becomes "". When remotePath is "", every path is kept, with only the
        // leading slash removed.
        return PathUtils.isUnder(path, remotePath, false) ? PathUtils.relativize(remotePath, path) : null;
    }

    public long getRevision() {
        return revision;
    }

    public String getAuthor() {
        return author;
    }

    public Date getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ChangedPathMap getChanges() {
        return changes;
    }

    public boolean hasUnresolvableCopySource() {
        return unresolvableCopySource;
    }
}
