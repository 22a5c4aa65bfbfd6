/*
 * Builds the remote branch for a location, with a root layout when settings mark it single-branch
 * or give its layout as "root".
 */
package norterex;

public class RepoManager {

    private final RepoContext context;

    public RepoManager(RepoContext context) {
        this.context = context;
    }

    public RemoteBranch getRemoteBranch(RepoLocation location) {
        PropertyStore settings = context.getSettings();
        boolean root = settings.isSingleBranch(location) || "root".equals(settings.getLayout(location));
        return new RemoteBranch(location, new BranchLayout(location.getName(), root));
    }
}
