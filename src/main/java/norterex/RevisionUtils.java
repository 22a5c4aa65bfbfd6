/*
 * Helpers that tie Subversion revisions to fetched Git history. One scans a remote repository's
 * file checksums for the first revision whose contents do not match. Others test a log entry
 * against a branch layout. The rest read and write the svn-revision line that ends commit
 * messages, so that a first-parent walk can find the commit for a revision.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.io.SVNRepository;

public class RevisionUtils {

    /**
     * getRevision() looks for the last occurrence of this text, so it must stay identical to what
     * revisionLine() writes.
     */
    private static final String REVISION_LINE = "svn-revision: ";

    /**
     * Reads every file that each revision up to revision added or changed and compares its MD5
     * with the stored checksum. Returns the first revision that does not match, or -1.
     */
    public static long findCorruptedRevision(FetchSession session, long revision, int batchSize, ProgressMonitor pm) throws FetchException {
        SVNRepository repository = session.getRepository();
        try {
            // Revisions are logged in batches of batchSize; for example, revision 250 with
            // batchSize 100 gives the batches 1-100, 101-200 and 201-250.
            for (long start = 1; start <= revision; start += batchSize) {
                final List<SVNLogEntry> entries = new ArrayList<SVNLogEntry>();
                // Changed paths are asked for (the first true) because filesMatch reads them;
                // entries are collected first, so getFile is never called from inside the log
                // handler.
                repository.log(new String[]{"/"}, start, Math.min(revision, start + batchSize - 1), true, false, 0,
                        new ISVNLogEntryHandler() {
                            public void handleLogEntry(SVNLogEntry entry) {
                                entries.add(entry);
                            }
                        });
                for (SVNLogEntry entry : entries) {
                    // Cancellation is checked once per revision, before that revision's files are
                    // read.
                    pm.checkCanceled();
                    if (!filesMatch(repository, entry)) {
                        return entry.getRevision();
                    }
                }
            }
        } catch (SVNException e) {
            throw FetchException.wrap(e);
        }
        return -1;
    }

    private static boolean filesMatch(SVNRepository repository, SVNLogEntry entry) throws SVNException {
        for (Iterator it = entry.getChangedPaths().values().iterator(); it.hasNext(); ) {
            SVNLogEntryPath p = (SVNLogEntryPath) it.next();
            // Deleted paths, and anything that is not a file at that revision such as a directory,
            // are skipped.
            if (p.getType() == 'D' || repository.checkPath(p.getPath(), entry.getRevision()) != SVNNodeKind.FILE) {
                continue;
            }
            SVNProperties properties = new SVNProperties();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try {
                repository.getFile(p.getPath(), entry.getRevision(), properties, content);
            } catch (SVNException e) {
                // SVNKit may report a checksum mismatch itself while reading; that counts as a
                // mismatch, and any other error propagates.
                if (FetchException.isChecksumMismatch(e)) {
                    return false;
                }
                throw e;
            }
            String checksum = properties.getStringValue(SVNProperty.CHECKSUM);
            // A file without a stored checksum is accepted.
            if (checksum != null && !checksum.equals(md5(content.toByteArray()))) {
                return false;
            }
        }
        return true;
    }

    @SneakyThrows
    static String md5(byte[] data) {
        // Lowercase hex of the MD5 digest, the form that is compared with the stored checksum.
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }

    /**
     * True when a changed path is a layout path or lies in a branch.
     */
    public static boolean touchesLayout(LogEntry entry, BranchLayout layout) {
        for (String path : entry.getChanges().getPaths()) {
            if (layout.isLayoutPath(path, false) || layout.findBranchContaining(path) != null) {
                return true;
            }
        }
        return false;
    }

    public static void applyLogFilter(BranchLayout layout, LogEntry entry, LogFilter filter) {
        if (filter != null) {
            filter.apply(layout, entry);
        }
    }

    /**
     * The svn-revision line that ends every commit message, or -1.
     */
    static long getRevision(RevCommit commit) {
        String message = commit.getFullMessage();
        int i = message.lastIndexOf(REVISION_LINE);
        // The number runs from just after the last marker to the end of the message, so a message
        // ending in "svn-revision: 42\n" gives 42.
        return i < 0 ? -1 : Long.parseLong(message.substring(i + REVISION_LINE.length()).trim());
    }

    static String revisionLine(long revision) {
        return REVISION_LINE + revision;
    }

    /**
     * The newest commit from head along first parents whose svn-revision is at most revision.
     */
    static ObjectId findCommit(Repository repository, ObjectId head, long revision) throws IOException {
        RevWalk walk = new RevWalk(repository);
        try {
            RevCommit commit = walk.parseCommit(head);
            while (commit != null) {
                // A commit without the line reads as -1, so it matches any revision of -1 or more.
                if (getRevision(commit) <= revision) {
                    // copy() detaches the result from the walk, so it stays usable after the walk
                    // is closed.
                    return commit.copy();
                }
                // Only first parents are followed, so commits merged in are never checked; a root
                // commit ends the walk with null.
                commit = commit.getParentCount() == 0 ? null : walk.parseCommit(commit.getParent(0));
            }
            return null;
        } finally {
            walk.close();
        }
    }
}
