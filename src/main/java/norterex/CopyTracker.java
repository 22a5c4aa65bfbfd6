package norterex;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;

public interface CopyTracker {

    /**
     * The newest commit on the branch's ref whose svn-revision is at most revision.
     */
    CopyTracker DEFAULT = new CopyTracker() {
        @SneakyThrows
        public ObjectId findCommit(RepoContext context, BranchRef branch, long revision) {
            ObjectId head = context.resolveRef(branch.getRefName());
            return head == null ? null : RevisionUtils.findCommit(context.getGitRepository(), head, revision);
        }
    };

    /**
     * The commit holding the branch as it was at revision, or null.
     */
    ObjectId findCommit(RepoContext context, BranchRef branch, long revision);
}
