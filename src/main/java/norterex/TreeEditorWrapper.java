/*
 * Builds Git commits from Subversion tree events by keeping, for each branch that events reach, an
 * in-memory map from branch-relative path to blob id and file mode. A branch is loaded from its
 * ref's commit the first time an event reaches it, or starts empty on a first fetch. Add, remove,
 * property and content events edit that map, and blobs go through one ObjectInserter whose reader
 * sees them before any flush. commit() turns a branch's map, or a path-selected part of it, into a
 * tree, takes parents from the head, a copy or rename source and svn:mergeinfo, and moves the ref.
 * setLogEntry() must come before a revision's events, because the change stamps use its revision.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * One tree a branch (branch-relative path to blob and mode), loaded from the branch ref's commit
 * on first use and kept until committed.
 */
public class TreeEditorWrapper implements TreeEditor {

    /**
     * A file's blob id and mode: equality uses both, so a mode change alone makes two trees
     * differ, while the hash uses the id only.
     */
    private static class Node {
        final ObjectId id;
        final FileMode mode;

        Node(ObjectId id, FileMode mode) {
            this.id = id;
            this.mode = mode;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Node && ((Node) o).id.equals(id) && ((Node) o).mode.equals(mode);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    /**
     * Per-branch state: head is the ref's commit (null when there is none), committed is the tree
     * of that commit, files is the working tree that events edit, and changed says files may
     * differ from what was last committed.
     */
    private static class Branch {
        final BranchRef ref;
        ObjectId head;
        Map<String, Node> committed;
        Map<String, Node> files;
        boolean changed;
        // The revisions of the first change not yet committed and of the latest one.
        long changedAt;
        long touchedAt;
        /**
         * Set when the branch root itself is removed; commit() then deletes the ref instead of
         * writing a tree, and a later add of the root clears the flag.
         */
        boolean removed;
        /**
         * Latest svn:mergeinfo value set on the branch root, kept only with merge tracking and
         * cleared by each commit.
         */
        String mergeInfo;

        Branch(BranchRef ref) {
            this.ref = ref;
        }
    }

    private final RepoContext context;
    private final FetchSession session;
    private final BranchLayout layout;
    private final boolean mergeTracking;
    private final boolean includeCopies;
    private final boolean includeDeletions;
    private final boolean includeProperties;
    /**
     * Keyed by branch path; being a TreeMap, it makes getChangedBranches() list branches in path
     * order.
     */
    private final Map<String, Branch> branches = new TreeMap<String, Branch>();
    // Heads of the refs this editor deleted, for copies from a branch removed meanwhile.
    private final Map<String, ObjectId> removedHeads = new HashMap<String, ObjectId>();
    // Log entries hold the paths before the mapping that the tree events went through.
    private final PathMapping mapping;
    /**
     * Turns mapped paths back into the paths that log entries use, so that a branch path can be
     * looked up among an entry's changes.
     */
    private final PathMapping unmapping;
    private final ObjectInserter inserter;
    private final ObjectReader reader;
    private PathFilter pathFilter = PathFilter.DEFAULT;
    private CopyTracker copyTracker = CopyTracker.DEFAULT;
    private boolean firstFetch;
    /**
     * Revision of the current log entry, stamped onto branches as changedAt and touchedAt.
     */
    private long revision;

    public TreeEditorWrapper(RepoContext context, FetchSession session, EditorFlag flags, boolean mergeTracking,
                             boolean includeCopies, boolean includeDeletions, boolean includeProperties) {
        this.context = context;
        this.session = session;
        this.layout = session.getRemoteBranch().getLayout();
        this.mergeTracking = mergeTracking;
        this.includeCopies = includeCopies;
        this.includeDeletions = includeDeletions;
        this.includeProperties = includeProperties;
        List<String> sources = context.getSettings().getMappingSources(session.getLocation());
        List<String> targets = context.getSettings().getMappingTargets(session.getLocation());
        // Both directions are built from the same two lists: sources to targets, and targets back
        // to sources.
        this.mapping = PathMapping.create(sources, targets);
        this.unmapping = PathMapping.create(targets, sources);
        this.inserter = context.getGitRepository().newObjectInserter();
        // Reads what the inserter wrote before it was flushed.
        this.reader = inserter.newReader();
    }

    public void setPathFilter(PathFilter pathFilter) {
        this.pathFilter = pathFilter;
    }

    public void setCopyTracker(CopyTracker copyTracker) {
        this.copyTracker = copyTracker;
    }

    public void setFirstFetch(boolean firstFetch) {
        this.firstFetch = firstFetch;
    }

    public void setLogEntry(LogEntry entry) {
        this.revision = entry.getRevision();
    }

    /**
     * The branch holding path, loaded on first use; null outside every branch.
     */
    private Branch branch(String path) throws IOException {
        // Paths outside every branch give null here, and each editing method then returns without
        // doing anything.
        BranchRef ref = layout.findBranchContaining(path);
        if (ref == null) {
            return null;
        }
        Branch b = branches.get(ref.getPath());
        if (b == null) {
            b = new Branch(ref);
            b.head = context.resolveRef(ref.getRefName());
            b.committed = b.head == null ? new TreeMap<String, Node>() : load(b.head);
            // On a first fetch the working tree starts empty while committed still holds the ref's
            // tree for comparison; the copy keeps edits to files out of committed.
            b.files = new TreeMap<String, Node>(firstFetch ? new TreeMap<String, Node>() : b.committed);
            branches.put(ref.getPath(), b);
        }
        return b;
    }

    private Branch touch(String path) throws IOException {
        Branch b = branch(path);
        // changedAt is set only by the first change since the last commit, while touchedAt follows
        // every event; changes in r5 and r7 leave changedAt 5 and touchedAt 7.
        if (b != null && !b.changed) {
            b.changed = true;
            b.changedAt = revision;
        }
        if (b != null) {
            b.touchedAt = revision;
        }
        return b;
    }

    private Map<String, Node> load(ObjectId commit) throws IOException {
        Map<String, Node> files = new TreeMap<String, Node>();
        RevWalk walk = new RevWalk(reader);
        TreeWalk treeWalk = new TreeWalk(reader);
        try {
            // A recursive walk lists files only, never directories, so an empty directory gets no
            // entry.
            treeWalk.addTree(walk.parseCommit(commit).getTree());
            treeWalk.setRecursive(true);
            while (treeWalk.next()) {
                files.put(treeWalk.getPathString(), new Node(treeWalk.getObjectId(0), treeWalk.getFileMode(0)));
            }
        } finally {
            treeWalk.close();
            walk.close();
        }
        return files;
    }

    /**
     * The source branch as it was at revision: from memory while it holds changes of that
     * revision not yet committed, else from its commit at that revision.
     */
    private Map<String, Node> sourceTree(BranchRef source, long revision) throws IOException {
        Branch b = branches.get(source.getPath());
        // Uncommitted changes that began at or before the requested revision are read from memory,
        // so a copy from r7 of a branch changed since r6 sees them; a branch removed in memory is
        // read from its commits instead.
        if (b != null && b.changed && !b.removed && b.changedAt <= revision) {
            return b.files;
        }
        ObjectId commit = commitAt(source, revision);
        // The tree in memory is unfiltered: a branch's path filter decides its own tree only.
        if (b != null && commit != null && commit.equals(b.head)) {
            // Reusing committed avoids loading the head's tree again.
            return b.committed;
        }
        // When no commit exists at that revision the source is empty, so the copy adds nothing.
        return commit == null ? new TreeMap<String, Node>() : load(commit);
    }

    private ObjectId commitAt(BranchRef source, long revision) throws IOException {
        // The copy tracker is asked first; only when it finds nothing is the first-parent history
        // of a ref this editor deleted searched.
        ObjectId commit = copyTracker.findCommit(context, source, revision);
        ObjectId removedHead = removedHeads.get(source.getRefName());
        if (commit == null && removedHead != null) {
            commit = RevisionUtils.findCommit(context.getGitRepository(), removedHead, revision);
        }
        return commit;
    }

    private void copy(Branch target, String targetPath, String copyFromPath, long copyFromRevision) throws IOException {
        BranchRef source = layout.findBranchContaining(copyFromPath);
        // A copy from outside every branch adds nothing to the target.
        if (source == null) {
            return;
        }
        String sourcePath = source.relativize(copyFromPath);
        for (Map.Entry<String, Node> e : sourceTree(source, copyFromRevision).entrySet()) {
            // Each source file under the copied path is placed at the same relative place under
            // targetPath.
            if (PathUtils.isUnder(e.getKey(), sourcePath, false)) {
                target.files.put(PathUtils.join(targetPath, PathUtils.relativize(sourcePath, e.getKey())), e.getValue());
            }
        }
    }

    @SneakyThrows
    public void addDirectory(String path, String copyFromPath, long copyFromRevision) {
        Branch b = touch(path);
        if (b == null) {
            return;
        }
        String rel = b.ref.relativize(path);
        // An added branch root resets the working tree to empty and undoes an earlier uncommitted
        // removal, so a replaced branch starts afresh.
        if (rel.length() == 0) {
            b.removed = false;
            b.files = new TreeMap<String, Node>();
        }
        // A copy lays the source's files over whatever the tree already holds under rel.
        if (copyFromPath != null) {
            copy(b, rel, copyFromPath, copyFromRevision);
        }
    }

    @SneakyThrows
    public void addFileEntry(String path, String copyFromPath, long copyFromRevision) {
        Branch b = touch(path);
        // A file at the branch path itself has no relative path to be stored under, so it is
        // ignored.
        if (b == null || b.ref.getPath().equals(path)) {
            return;
        }
        String rel = b.ref.relativize(path);
        if (copyFromPath != null) {
            // A copied file takes the source's blob and mode as they were at the copy revision.
            copy(b, rel, copyFromPath, copyFromRevision);
        } else {
            // The content may never come for an empty file.
            b.files.put(rel, new Node(inserter.insert(Constants.OBJ_BLOB, new byte[0]), FileMode.REGULAR_FILE));
        }
    }

    @SneakyThrows
    public void removeEntry(String path) {
        Branch b = touch(path);
        if (b == null) {
            return;
        }
        String rel = b.ref.relativize(path);
        // Removing the branch root marks the whole branch for ref deletion at commit time.
        if (rel.length() == 0) {
            b.removed = true;
        }
        // Entries at or under rel are dropped, so removing a directory takes all of its files with
        // it.
        for (Iterator<String> it = b.files.keySet().iterator(); it.hasNext(); ) {
            if (PathUtils.isUnder(it.next(), rel, false)) {
                it.remove();
            }
        }
    }

    @SneakyThrows
    public void setProperty(String path, String name, String value) {
        Branch b = touch(path);
        if (b == null) {
            return;
        }
        String rel = b.ref.relativize(path);
        Node node = b.files.get(rel);
        // The executable bit changes only when properties are included and the file already has an
        // entry: any value makes the file executable, and a deleted property (null) makes it
        // regular.
        if (includeProperties && "svn:executable".equals(name) && node != null) {
            b.files.put(rel, new Node(node.id, value != null ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE));
        }
        // Mergeinfo counts only when it is set on the branch root.
        if (mergeTracking && "svn:mergeinfo".equals(name) && rel.length() == 0) {
            b.mergeInfo = value;
        }
    }

    @SneakyThrows
    public byte[] readContent(String path) {
        // branch() is used rather than touch(), so reading base content does not mark the branch
        // changed.
        Branch b = branch(path);
        Node node = b == null ? null : b.files.get(b.ref.relativize(path));
        // Reading goes through the inserter's reader, so blobs written earlier and not yet flushed
        // are visible.
        return node == null ? null : reader.open(node.id).getBytes();
    }

    @SneakyThrows
    public void writeContent(String path, byte[] content) {
        Branch b = touch(path);
        if (b == null || b.ref.getPath().equals(path)) {
            return;
        }
        String rel = b.ref.relativize(path);
        Node old = b.files.get(rel);
        // A new file gets a regular mode and an existing one keeps its mode, so an executable file
        // stays executable after a content change.
        b.files.put(rel, new Node(inserter.insert(Constants.OBJ_BLOB, content), old == null ? FileMode.REGULAR_FILE : old.mode));
    }

    /**
     * A branch whose changes were refused waits until a later entry changes it again.
     */
    public List<BranchRef> getChangedBranches() {
        List<BranchRef> changed = new ArrayList<BranchRef>();
        for (Branch b : branches.values()) {
            // A branch changed by an earlier entry but not touched by the current one stays
            // changed and is not listed.
            if (b.changed && b.touchedAt == revision) {
                changed.add(b.ref);
            }
        }
        return changed;
    }

    @SneakyThrows
    public ObjectId commit(BranchRef ref, LogEntry entry, String message, Collection<String> paths,
                           boolean skipEmpty, boolean ignoreAncestry, boolean includeRenames) {
        Branch b = branches.get(ref.getPath());
        // A branch renamed away earlier in this flush has gone with its ref.
        if (b == null) {
            return null;
        }
        // A removed branch writes no commit; with includeDeletions and an existing ref, the ref is
        // deleted and its last head kept, so that later copies from it can still find its history.
        if (b.removed) {
            b.changed = false;
            if (includeDeletions && b.head != null) {
                removedHeads.put(ref.getRefName(), b.head);
                context.updateRef(ref.getRefName(), null);
                b.head = null;
                b.committed = new TreeMap<String, Node>();
            }
            return null;
        }
        // Without paths, the whole working tree is committed.
        Map<String, Node> tree = paths == null ? b.files : select(b, paths);
        // An unchanged tree writes nothing; changed stays true only when uncommitted changes
        // outside the selected paths remain.
        if (skipEmpty && tree.equals(b.committed)) {
            b.changed = !tree.equals(b.files);
            return null;
        }
        List<ObjectId> parents = new ArrayList<ObjectId>();
        // An existing head is the only first parent; a branch with no ref may instead take a copy
        // or rename source as its parent, or get no parent.
        if (b.head != null) {
            parents.add(b.head);
        } else {
            addCopyParent(parents, entry, ref, ignoreAncestry, includeRenames);
        }
        if (mergeTracking && b.mergeInfo != null) {
            // Merge parents always come after the first parent.
            addMergeParents(parents, b);
        }
        DirCache index = DirCache.newInCore();
        DirCacheBuilder builder = index.builder();
        for (Map.Entry<String, Node> e : tree.entrySet()) {
            // The path filter applies only to the commit's tree; files, committed and sourceTree
            // keep unfiltered entries.
            if (pathFilter.accept(ref, e.getKey())) {
                DirCacheEntry d = new DirCacheEntry(e.getKey());
                d.setFileMode(e.getValue().mode);
                d.setObjectId(e.getValue().id);
                builder.add(d);
            }
        }
        builder.finish();
        // A missing author becomes "(no author)" with an email of author@UUID, a missing date
        // becomes the epoch, and the time zone is always UTC.
        String author = entry.getAuthor() == null ? "(no author)" : entry.getAuthor();
        PersonIdent ident = new PersonIdent(author, author + "@" + session.getUuid(),
                entry.getDate() == null ? new Date(0) : entry.getDate(), TimeZone.getTimeZone("UTC"));
        CommitBuilder commit = new CommitBuilder();
        // writeTree builds the nested trees from the flat, sorted index entries.
        commit.setTreeId(index.writeTree(inserter));
        commit.setParentIds(parents);
        commit.setAuthor(ident);
        commit.setCommitter(ident);
        commit.setMessage(message);
        ObjectId id = inserter.insert(commit);
        // Flushing before the ref update puts the objects in the repository before the ref points
        // at them.
        inserter.flush();
        context.updateRef(ref.getRefName(), id);
        b.head = id;
        // committed copies the unfiltered tree, so later skipEmpty comparisons run against
        // unfiltered entries.
        b.committed = new TreeMap<String, Node>(tree);
        // With a path selection, files may still differ from the committed tree, which leaves the
        // branch changed for a later commit.
        b.changed = !tree.equals(b.files);
        b.mergeInfo = null;
        return id;
    }

    /**
     * With paths, the committed tree plus the changes that lie on them.
     */
    private Map<String, Node> select(Branch b, Collection<String> paths) {
        // Starts from the committed tree; for each key in either map whose full path lies under a
        // selected path, it takes the working value, or drops the key when the working tree no
        // longer holds it.
        Map<String, Node> tree = new TreeMap<String, Node>(b.committed);
        Set<String> keys = new HashSet<String>(b.committed.keySet());
        keys.addAll(b.files.keySet());
        for (String key : keys) {
            // Selected paths are full repository paths, so the branch path is put in front of each
            // key before comparing.
            String full = PathUtils.join(b.ref.getPath(), key);
            for (String path : paths) {
                if (PathUtils.isUnder(full, path, false)) {
                    if (b.files.containsKey(key)) {
                        tree.put(key, b.files.get(key));
                    } else {
                        tree.remove(key);
                    }
                    break;
                }
            }
        }
        return tree;
    }

    /**
     * A new branch copied from another: with includeRenames, from a branch the same revision
     * deletes, it continues that branch and the old ref goes; else with includeCopies the source's
     * commit at the copy revision is its parent.
     */
    private void addCopyParent(List<ObjectId> parents, LogEntry entry, BranchRef ref, boolean ignoreAncestry,
                               boolean includeRenames) throws IOException {
        // Log entries hold unmapped paths, so the branch path is unmapped to find its own change,
        // and the copy source is mapped back into the layout's paths.
        PathChange root = entry.getChanges().get(unmapping.mapPath(ref.getPath()));
        // With ignoreAncestry, or when the branch root was not added as a copy, no parent is
        // added.
        BranchRef source = root == null || root.getCopyPath() == null || ignoreAncestry ? null : layout.findBranchContaining(mapping.mapPath(root.getCopyPath()));
        if (source == null) {
            return;
        }
        PathChange sourceChange = entry.getChanges().get(unmapping.mapPath(source.getPath()));
        ObjectId parent = null;
        // A copy whose source branch is deleted in the same revision counts as a rename: the
        // source's newest commit becomes the parent, its ref is deleted and its in-memory state
        // dropped, so a later commit() of that branch returns null.
        if (includeRenames && sourceChange != null && sourceChange.isDeleted()) {
            // Long.MAX_VALUE asks for the source's newest commit at any revision.
            parent = commitAt(source, Long.MAX_VALUE);
            if (context.resolveRef(source.getRefName()) != null) {
                context.updateRef(source.getRefName(), null);
            }
            branches.remove(source.getPath());
        } else if (includeCopies) {
            // Otherwise, and only with includeCopies, the source's commit at the copy revision
            // becomes the parent.
            parent = commitAt(source, root.getCopyRevision());
        }
        if (parent != null) {
            parents.add(parent);
        }
    }

    /**
     * svn:mergeinfo lines read "/path:3-5,7": each merged branch's commit at the highest revision
     * becomes a parent unless it is one already.
     */
    private void addMergeParents(List<ObjectId> parents, Branch b) throws IOException {
        RevWalk walk = new RevWalk(reader);
        try {
            for (String line : b.mergeInfo.split("\n")) {
                // The last colon splits the path from the ranges; a line without a colon is
                // skipped.
                int colon = line.lastIndexOf(':');
                String path = colon < 0 ? null : LogEntry.toSessionPath(line.substring(0, colon).trim(), session.getRemotePath());
                BranchRef source = path == null ? null : layout.getBranch(path);
                // Mergeinfo that names the branch itself, or a path that is not a branch, is
                // skipped.
                if (source == null || source.getPath().equals(b.ref.getPath())) {
                    continue;
                }
                long revision = -1;
                // "/x:3-5,7*" splits into 3, 5 and 7*, giving 7 once the * is stripped.
                for (String part : line.substring(colon + 1).split("[-,]")) {
                    revision = Math.max(revision, Long.parseLong(part.replace("*", "").trim()));
                }
                ObjectId merged = commitAt(source, revision);
                // A merged commit is added only when it is not already a parent and not already an
                // ancestor of the first parent, so repeated mergeinfo adds no redundant parents.
                if (merged != null && !parents.contains(merged) && (parents.isEmpty() ||
                        !walk.isMergedInto(walk.parseCommit(merged), walk.parseCommit(parents.get(0))))) {
                    parents.add(merged);
                }
            }
        } finally {
            walk.close();
        }
    }
}
