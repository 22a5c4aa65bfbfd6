/*
 * Gathers the log entries of a chunk while the wrapped tree editor receives their combined
 * changes, then splits the commits in flush. addLogEntry records entries in order, and only the
 * first reaches the tree editor as its current entry. flush walks the entries oldest first, picks
 * each entry's branches, and calls the inherited commitEntry restricted to that entry's paths. The
 * refused map carries the paths of entries the revision filter turned down, across entries and
 * across flushes, until a later commit on the same branch includes them. The tree operations
 * forward to the tree editor unchanged.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;

/**
 * Applies the drives of a chunk of several revisions to its own trees, then commits them entry
 * by entry: each commit takes the changes that lie on that entry's changed paths, and the last
 * takes what is left.
 */
public class GluedEditor extends PlainEditorImpl implements TreeEditor {

    /**
     * In the order they were added; cleared at the end of flush.
     */
    private final List<LogEntry> entries = new ArrayList<LogEntry>();
    // Per branch path, the paths of refused entries not yet committed.
    private final Map<String, Set<String>> refused = new HashMap<String, Set<String>>();

    public GluedEditor(RepoContext context, FetchSession session, EditorFlag flags, FetchOptions options,
                       boolean mergeTracking, boolean includeCopies, boolean includeDeletions, boolean includeProperties,
                       boolean includeRenames, String remotePath, FetchCounter counter, boolean preferFullLog) {
        super(new TreeEditorWrapper(context, session, flags, mergeTracking, includeCopies, includeDeletions, includeProperties),
                context, session, options, remotePath, includeRenames, counter, preferFullLog);
    }

    public void addLogEntry(LogEntry entry) {
        if (entries.isEmpty()) {
            // The tree editor sees only the chunk's first entry as its log entry.
            treeEditor.setLogEntry(entry);
        }
        entries.add(entry);
    }

    /**
     * The revisions are returned in the order the entries were added.
     */
    public long[] getGluedRevisions() {
        long[] revisions = new long[entries.size()];
        for (int i = 0; i < revisions.length; i++) {
            revisions[i] = entries.get(i).getRevision();
        }
        return revisions;
    }

    public void flush() {
        // Read once: an earlier entry's commit may leave a branch unchanged that a later entry
        // still changes, by a property alone.
        List<BranchRef> changed = treeEditor.getChangedBranches();
        for (int i = 0; i < entries.size(); i++) {
            LogEntry entry = entries.get(i);
            boolean last = i == entries.size() - 1;
            // This list is queried again for each entry, so unlike changed it reflects the commits
            // already made for earlier entries.
            List<String> left = paths(treeEditor.getChangedBranches());
            // A copy, so that adding waiting paths leaves the entry's own change map untouched.
            Set<String> paths = new HashSet<String>(entry.getChanges().getPaths());
            List<BranchRef> branches = new ArrayList<BranchRef>();
            for (BranchRef branch : changed) {
                Set<String> waiting = refused.get(branch.getPath());
                // The last entry takes what is left, but not what waits for its branch's next change.
                if (touches(entry.getChanges().getPaths(), branch) ||
                    (last && waiting == null && left.contains(branch.getPath()))) {
                    branches.add(branch);
                    if (waiting != null) {
                        // The earlier refused changes under this branch ride along with this
                        // commit.
                        paths.addAll(waiting);
                    }
                }
            }
            // The last entry passes null, so its commits are not restricted to any paths; earlier
            // entries commit only their own paths plus the waiting ones.
            if (commitEntry(entry, branches, last ? null : paths)) {
                // The committed branches' waiting sets are dropped, because this commit carried
                // them.
                refused.keySet().removeAll(paths(branches));
                continue;
            }
            // A refused entry's paths go with its branches' next commits.
            for (BranchRef branch : branches) {
                if (!refused.containsKey(branch.getPath())) {
                    refused.put(branch.getPath(), new HashSet<String>());
                }
                for (String path : entry.getChanges().getPaths()) {
                    // Only paths at or below the branch are recorded. A change at a parent path
                    // touched the branch but is not kept as waiting.
                    if (PathUtils.isUnder(path, branch.getPath(), false)) {
                        refused.get(branch.getPath()).add(path);
                    }
                }
            }
        }
        // Only the entries are cleared. Waiting paths in refused survive into the next flush.
        entries.clear();
    }

    private static List<String> paths(List<BranchRef> branches) {
        List<String> paths = new ArrayList<String>();
        for (BranchRef branch : branches) {
            paths.add(branch.getPath());
        }
        return paths;
    }

    private static boolean touches(Set<String> paths, BranchRef branch) {
        for (String path : paths) {
            // The match works in both directions. A change at "branches/a/x" touches branch
            // "branches/a", and so does a change at "branches" itself, such as deleting the parent
            // directory.
            if (PathUtils.isUnder(path, branch.getPath(), false) || PathUtils.isUnder(branch.getPath(), path, false)) {
                return true;
            }
        }
        return false;
    }

    public void setPathFilter(PathFilter pathFilter) {
        treeEditor.setPathFilter(pathFilter);
    }

    public void addDirectory(String path, String copyFromPath, long copyFromRevision) {
        treeEditor.addDirectory(path, copyFromPath, copyFromRevision);
    }

    public void addFileEntry(String path, String copyFromPath, long copyFromRevision) {
        treeEditor.addFileEntry(path, copyFromPath, copyFromRevision);
    }

    public void removeEntry(String path) {
        treeEditor.removeEntry(path);
    }

    public void setProperty(String path, String name, String value) {
        treeEditor.setProperty(path, name, value);
    }

    public byte[] readContent(String path) {
        return treeEditor.readContent(path);
    }

    public void writeContent(String path, byte[] content) {
        treeEditor.writeContent(path, content);
    }

    public List<BranchRef> getChangedBranches() {
        return treeEditor.getChangedBranches();
    }

    public ObjectId commit(BranchRef branch, LogEntry entry, String message, Collection<String> paths,
                           boolean skipEmpty, boolean ignoreAncestry, boolean includeRenames) {
        return treeEditor.commit(branch, entry, message, paths, skipEmpty, ignoreAncestry, includeRenames);
    }
}
