/*
 * Receives events with repository paths. mapPath strips the session's remote path, and mapCopyPath
 * first drops the leading slash of copy sources. Each event then passes through the added stages
 * in order, and finally through the stage given to addLast. flags collects the EditorFlag bits the
 * stages share. close runs after the fetch and may fast-forward the local branch.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.CheckoutConflictException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * The sink the fetcher drives: it makes paths session-relative and hands each event through its
 * stages in order.
 */
public class EditorPipeline extends TreeSink {

    private final FetchSession session;
    private final BranchLayout layout;
    private final ProgressMonitor pm;
    /**
     * Starts with no bits; add(EditorFlag) ORs bits in.
     */
    private final EditorFlag flags = new EditorFlag(0);
    private final List<TreeSink> stages = new ArrayList<TreeSink>();
    private TreeSink last;
    private long baseRevision;
    private boolean trackMaster;

    public EditorPipeline(FetchSession session, BranchLayout layout, ProgressMonitor pm, FetchCounter counter) {
        this.session = session;
        this.layout = layout;
        this.pm = pm;
    }

    public void add(EditorFlag flag) {
        flags.add(flag);
    }

    public EditorFlag getFlags() {
        return flags;
    }

    public void add(TreeSink stage) {
        stages.add(stage);
        // The chain is rebuilt after every addition, so the addLast stage stays at the end
        // whatever the order of calls.
        link();
    }

    public void add(PlainEditor editor) {
        add((TreeSink) editor);
    }

    public void add(GluedEditor editor) {
        add((TreeSink) editor);
    }

    /**
     * Adds the stage that stays last whatever is added after it.
     */
    public void addLast(TreeSink stage) {
        last = stage;
        link();
    }

    private void link() {
        // The chain runs from this pipeline through the stages in insertion order to last. A
        // stage's next is replaced on every relink.
        TreeSink previous = this;
        for (TreeSink stage : stages) {
            previous.setNext(stage);
            previous = stage;
        }
        previous.setNext(last);
    }

    public void setBaseRevision(long baseRevision) {
        this.baseRevision = baseRevision;
    }

    public void setTrackMaster(boolean trackMaster) {
        this.trackMaster = trackMaster;
    }

    @Override
    public void openRoot(long revision) {
        // The status is reported under the base revision, and the message names both revisions.
        pm.showStatus(baseRevision, "", false, new StatusMessage("Fetching r" + revision + " over r" + baseRevision), -1);
        super.openRoot(revision);
    }

    @Override
    protected String mapPath(String path) {
        String remotePath = session.getRemotePath();
        // With remote path proj, proj/trunk/a becomes trunk/a. A path outside proj passes through
        // unchanged.
        return PathUtils.isUnder(path, remotePath, false) ? PathUtils.relativize(remotePath, path) : path;
    }

    /**
     * Copy sources from SVNKit are absolute repository paths.
     */
    @Override
    protected String mapCopyPath(String path) {
        // /proj/trunk becomes proj/trunk and then goes through mapPath. Paths without a leading
        // slash are returned as given.
        return path.startsWith("/") ? mapPath(path.substring(1)) : path;
    }

    /**
     * Fast-forwards the checked-out branch that tracks the root branch, work tree included; a
     * local change in the way leaves branch, index and work tree as they were.
     */
    @SneakyThrows
    public void close() {
        // Only the root layout has a branch at the empty path, so close does nothing in the
        // standard layout.
        BranchRef master = layout.getBranch("");
        RepoContext context = session.getContext();
        Repository repo = context.getGitRepository();
        if (!trackMaster || master == null || context.isBare()) {
            return;
        }
        String local = repo.getBranch();
        ObjectId current = context.resolveRef(Constants.R_HEADS + local);
        ObjectId target = context.resolveRef(master.getRefName());
        // It proceeds only if both refs exist, they differ, and the local branch's
        // branch.<name>.merge config names the root branch's ref.
        if (current == null || target == null || current.equals(target) ||
            !master.getRefName().equals(repo.getConfig().getString("branch", local, "merge"))) {
            return;
        }
        RevWalk walk = new RevWalk(repo);
        try {
            // This proceeds only if the local commit is an ancestor of the remote one, so the move
            // is a fast-forward and no local commit is lost.
            if (!walk.isMergedInto(walk.parseCommit(current), walk.parseCommit(target))) {
                return;
            }
        } finally {
            walk.close();
        }
        try {
            // With force false, the checkout fails on conflict instead of overwriting local
            // changes.
            CheckoutHelper.checkout(context, new WorkingPath(local), target, false);
        } catch (CheckoutConflictException e) {
            Log.get().warn(local + " was not fast-forwarded to " + master.getRefName() + ": " + e.getMessage());
        }
    }
}
