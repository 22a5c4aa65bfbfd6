/*
 * The constructor keeps the revision, the changed paths and the range, and snapshots every ref
 * under refs/remotes/. rollback later compares the live refs against that snapshot. Only the
 * fetcher's context is kept; the log entries are not stored.
 */
package norterex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;

/**
 * The log entries applied in one step. The refs under refs/remotes/ are noted when it is made,
 * so that a chunk that failed halfway leaves no commit behind for its retry.
 */
public class FetchChunk {

    public final long revision;
    public final ChangedPathMap changes;
    public final long previousRevision;
    public final RevisionRange invalidatedRange;
    /**
     * Starts as the canRefetch argument. It is public and mutable, so callers may switch it after
     * construction.
     */
    public boolean sendCopyFromArgs;
    private final RepoContext context;
    /**
     * Ref name to commit id at construction time; rollback reads it but never changes it.
     */
    private final Map<String, ObjectId> refs;

    public FetchChunk(SvnFetcher fetcher, boolean canRefetch, long revision, ChangedPathMap changes, List logEntries,
                      long previousRevision, RevisionRange invalidatedRange) {
        this.context = fetcher.context;
        this.sendCopyFromArgs = canRefetch;
        this.revision = revision;
        this.changes = changes;
        this.previousRevision = previousRevision;
        this.invalidatedRange = invalidatedRange;
        this.refs = remoteRefs();
    }

    @SneakyThrows
    private Map<String, ObjectId> remoteRefs() {
        Map<String, ObjectId> result = new HashMap<String, ObjectId>();
        // Only refs under refs/remotes/ are noted, so local branches and HEAD are neither saved
        // nor restored.
        for (Ref ref : context.getGitRepository().getRefDatabase().getRefsByPrefix("refs/remotes/")) {
            result.put(ref.getName(), ref.getObjectId());
        }
        return result;
    }

    @SneakyThrows
    public void rollback() {
        Map<String, ObjectId> now = remoteRefs();
        for (String name : now.keySet()) {
            // A ref that changed is set back to its noted id. A ref created since then has no
            // noted id, so updateRef receives null for it.
            if (!now.get(name).equals(refs.get(name))) {
                context.updateRef(name, refs.get(name));
            }
        }
        // The second pass restores refs that were deleted after the snapshot.
        for (String name : refs.keySet()) {
            if (!now.containsKey(name)) {
                context.updateRef(name, refs.get(name));
            }
        }
    }
}
