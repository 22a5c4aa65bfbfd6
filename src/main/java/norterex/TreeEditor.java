package norterex;

import java.util.Collection;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;

/**
 * Keeps a tree for each branch the drives change, and commits them.
 */
public interface TreeEditor {

    void setPathFilter(PathFilter pathFilter);

    void setCopyTracker(CopyTracker copyTracker);

    /**
     * The drive brings whole trees as additions: each branch it touches starts from an empty tree.
     */
    void setFirstFetch(boolean firstFetch);

    /**
     * The entry whose changes the next drives bring (the first one of a glued chunk).
     */
    void setLogEntry(LogEntry entry);

    void addDirectory(String path, String copyFromPath, long copyFromRevision);

    void addFileEntry(String path, String copyFromPath, long copyFromRevision);

    void removeEntry(String path);

    void setProperty(String path, String name, String value);

    byte[] readContent(String path);

    void writeContent(String path, byte[] content);

    /**
     * The branches that the current entry's drives changed, with changes not yet committed.
     */
    List<BranchRef> getChangedBranches();

    /**
     * Commits the branch with the entry's author and date: its whole tree, or with paths only the
     * changes that lie on them. Returns the commit, or null when none was written.
     */
    ObjectId commit(BranchRef branch, LogEntry entry, String message, Collection<String> paths,
                    boolean skipEmpty, boolean ignoreAncestry, boolean includeRenames);
}
