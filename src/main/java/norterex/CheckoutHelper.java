package norterex;

import java.io.IOException;

import org.eclipse.jgit.dircache.DirCacheCheckout;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

public class CheckoutHelper {

    /**
     * Brings the work tree from HEAD's tree to the commit's tree and points the local branch at
     * the commit; no commit (a history without the main branch) leaves both alone.
     */
    public static void checkout(RepoContext context, WorkingPath workingPath, ObjectId commitId, boolean force) throws IOException {
        if (commitId == null) {
            return;
        }
        Repository repo = context.getGitRepository();
        RevWalk walk = new RevWalk(repo);
        try {
            RevCommit commit = walk.parseCommit(commitId);
            // The ref moves only after the work tree did: a conflict leaves both as they were.
            if (!repo.isBare()) {
                DirCacheCheckout checkout = new DirCacheCheckout(repo, repo.resolve(Constants.HEAD + "^{tree}"),
                        repo.lockDirCache(), commit.getTree());
                checkout.setFailOnConflict(!force);
                checkout.checkout();
            }
            context.updateRef(Constants.R_HEADS + workingPath, commitId);
        } finally {
            walk.close();
        }
    }

    public static void finishCheckout(RepoContext context, WorkingPath workingPath) throws IOException {
        RefUpdate update = context.getGitRepository().updateRef(Constants.HEAD);
        update.link(Constants.R_HEADS + workingPath);
    }
}
