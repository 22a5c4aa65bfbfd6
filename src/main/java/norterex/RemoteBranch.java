/*
 * Pairs a repository location with the branch layout used for it; its name is the location's name.
 */
package norterex;

public class RemoteBranch {

    private final RepoLocation location;
    private final BranchLayout layout;

    public RemoteBranch(RepoLocation location, BranchLayout layout) {
        this.location = location;
        this.layout = layout;
    }

    public String getName() {
        return location.getName();
    }

    public BranchLayout getLayout() {
        return layout;
    }

    public RepoLocation getLocation() {
        return location;
    }
}
