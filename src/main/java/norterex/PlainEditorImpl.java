/*
 * Passes tree changes through as a TreeSink stage and, when each drive ends, commits the changed
 * branches through the tree editor. The setters store filters and limits that are read only at
 * commit time. closeEdit commits only after setLogEntry has given an entry. commitEntry is also
 * called by GluedEditor with a path restriction. The commit message is built from the trimmed log
 * text, an optional list of changed paths, and a revision line.
 */
package norterex;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;

public class PlainEditorImpl extends TreeSink implements PlainEditor {

    protected final TreeEditor treeEditor;
    private final BranchLayout layout;
    private final FetchOptions options;
    private final String remotePath;
    private final boolean includeRenames;
    private final FetchCounter counter;
    private final boolean preferFullLog;
    /**
     * -1 means no limit.
     */
    private long maxCount = -1;
    /**
     * null means every branch counts as fetched.
     */
    private Collection paths;
    private LogEntry logEntry;
    private ExclusionFilter exclusionFilter = ExclusionFilter.NONE;
    private RevisionFilter revisionFilter = RevisionFilter.ALL;
    /**
     * null lists every change in the message.
     */
    private ChangeFilter changeFilter;
    private ExternalsPolicy externalsPolicy = ExternalsPolicy.DEFAULT;
    private EntryOrder entryOrder = EntryOrder.DEFAULT;

    public PlainEditorImpl(TreeEditor treeEditor, RepoContext context, FetchSession session, FetchOptions options,
                           String remotePath, boolean includeRenames, FetchCounter counter, boolean preferFullLog) {
        this.treeEditor = treeEditor;
        this.layout = session.getRemoteBranch().getLayout();
        this.options = options;
        this.remotePath = remotePath;
        this.includeRenames = includeRenames;
        this.counter = counter;
        this.preferFullLog = preferFullLog;
    }

    public void setMaxCount(long maxCount) {
        this.maxCount = maxCount;
    }

    public void setPaths(Collection paths) {
        this.paths = paths;
    }

    public void setLogEntry(LogEntry entry) {
        this.logEntry = entry;
        treeEditor.setLogEntry(entry);
    }

    public void setFirstFetch(boolean firstFetch) {
        treeEditor.setFirstFetch(firstFetch);
    }

    public void setExclusionFilter(ExclusionFilter filter) {
        this.exclusionFilter = filter;
    }

    public void setCopyTracker(CopyTracker copyTracker) {
        treeEditor.setCopyTracker(copyTracker);
    }

    public void setRevisionFilter(RevisionFilter filter) {
        this.revisionFilter = filter;
    }

    public void setChangeFilter(ChangeFilter filter) {
        this.changeFilter = filter;
    }

    public void setExternalsPolicy(ExternalsPolicy policy) {
        this.externalsPolicy = policy;
    }

    public void setEntryOrder(EntryOrder order) {
        this.entryOrder = order;
    }

    @Override
    public void changeProperty(String path, String name, String value) {
        BranchRef branch = layout.findBranchContaining(path);
        // An svn:externals change on a path inside a branch goes to the externals policy before
        // passing on. A null policy set through setExternalsPolicy skips this.
        if ("svn:externals".equals(name) && branch != null && externalsPolicy != null) {
            externalsPolicy.apply(branch, path, value);
        }
        super.changeProperty(path, name, value);
    }

    /**
     * A revision is driven once, and again for each branch switched in: each drive commits what
     * it changed.
     */
    @Override
    public void closeEdit() {
        if (logEntry != null) {
            // null means the commits are not restricted to particular paths.
            commitEntry(logEntry, treeEditor.getChangedBranches(), null);
        }
        super.closeEdit();
    }

    /**
     * Returns false when the revision filter refuses the entry: its changes stay for the
     * branches' next commits.
     */
    protected boolean commitEntry(LogEntry entry, List<BranchRef> branches, Collection<String> changedPaths) {
        if (!revisionFilter.accept(entry)) {
            return false;
        }
        // Once the limit is reached, entries are skipped but reported as handled, except the
        // revision counted last, so every branch of that revision still commits. Example: with
        // maxCount 3, a count of 3 and last revision 42, entry 42 commits while entry 43 is
        // skipped.
        if (maxCount >= 0 && counter.getCount() >= maxCount && counter.getLastRevision() != entry.getRevision()) {
            return true;
        }
        // This sorts the caller's list in place.
        Collections.sort(branches, entryOrder);
        for (BranchRef branch : branches) {
            if (exclusionFilter.isExcluded(branch) || !isFetched(branch)) {
                continue;
            }
            ObjectId commit = treeEditor.commit(branch, entry, message(entry, branch), changedPaths,
                    options.isSkipEmpty(), options.isIgnoreAncestry(), includeRenames);
            // Only non-null commits are counted.
            if (commit != null) {
                counter.add(entry.getRevision(), branch.getRefName(), commit);
            }
        }
        return true;
    }

    private boolean isFetched(BranchRef branch) {
        if (paths == null) {
            return true;
        }
        for (Object path : paths) {
            // With recurse, a branch below a requested path counts too. For example, requesting
            // "branches" fetches "branches/x"; without recurse, only an exact match is fetched.
            if (branch.getPath().equals(path) || (options.isRecurse() && PathUtils.isUnder(branch.getPath(), (String) path, false))) {
                return true;
            }
        }
        return false;
    }

    private String message(LogEntry entry, BranchRef branch) {
        // A null message becomes "".
        String text = entry.getMessage() == null ? "" : entry.getMessage().trim();
        if (!preferFullLog && text.indexOf('\n') >= 0) {
            // Without preferFullLog, only the first line is kept, so "Fix bug\n\ndetails" becomes
            // "Fix bug".
            text = text.substring(0, text.indexOf('\n')).trim();
        }
        StringBuilder message = new StringBuilder(text);
        if (options.isIncludeChanges()) {
            StringBuilder lines = new StringBuilder();
            for (String path : entry.getChanges().getPaths()) {
                PathChange change = entry.getChanges().get(path);
                if (PathUtils.isUnder(path, branch.getPath(), false) && (changeFilter == null || changeFilter.accept(change))) {
                    // Each line shows the type and the repository path. For example, with
                    // remotePath "project/trunk", a modified "a.txt" gives "  M
                    // /project/trunk/a.txt".
                    lines.append("\n  ").append(change.getType()).append(" /").append(PathUtils.join(remotePath, path));
                }
            }
            if (lines.length() > 0) {
                message.append(message.length() > 0 ? "\n\n" : "").append("Changed paths:").append(lines);
            }
        }
        // The revision line is always added, after a blank line when text precedes it, and the
        // message ends with a newline.
        message.append(message.length() > 0 ? "\n\n" : "").append(RevisionUtils.revisionLine(entry.getRevision())).append('\n');
        return message.toString();
    }
}
