/*
 * Builds the ref prefix from the remote name once. For a repository path it answers which
 * BranchRef it roots, which branch contains it, and whether the path belongs to the layout itself.
 */
package norterex;

/**
 * Maps branch roots to refs under refs/remotes/&lt;name&gt;/: the standard layout (trunk,
 * branches/X, tags/X) or the root layout, where the URL itself is the one branch.
 */
public class BranchLayout {

    private final String prefix;
    private final boolean root;

    public BranchLayout(String name, boolean root) {
        this.prefix = "refs/remotes/" + name + "/";
        this.root = root;
    }

    public BranchRef getBranch(String path) {
        if (root) {
            // In the root layout only the empty path is a branch, and its ref is still named trunk
            // under the prefix.
            return path.length() == 0 ? new BranchRef("", prefix + "trunk") : null;
        }
        if (path.equals("trunk")) {
            return new BranchRef(path, prefix + "trunk");
        }
        String parent = PathUtils.getParent(path);
        // With name origin, branches/foo gives refs/remotes/origin/foo and tags/v1 gives
        // refs/remotes/origin/tags/v1. A deeper path such as branches/a/b has parent branches/a
        // and gets null.
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (parent.equals("branches")) {
            return new BranchRef(path, prefix + name);
        }
        if (parent.equals("tags")) {
            return new BranchRef(path, prefix + "tags/" + name);
        }
        return null;
    }

    public BranchRef findBranchContaining(String path) {
        // The first candidate from PathUtils.ancestors that getBranch maps wins, so the order of
        // that list decides nested matches.
        for (String candidate : PathUtils.ancestors(path, 0, true)) {
            BranchRef ref = getBranch(candidate);
            if (ref != null) {
                return ref;
            }
        }
        return null;
    }

    public boolean isLayoutPath(String path, boolean containersOnly) {
        if (!containersOnly && getBranch(path) != null) {
            return true;
        }
        // Only the standard layout has containers: the root, branches and tags.
        return !root && (path.length() == 0 || path.equals("branches") || path.equals("tags"));
    }

    public boolean isNested() {
        return false;
    }

    public BranchRef getMainBranch() {
        return getBranch(root ? "" : "trunk");
    }

    @Override
    public String toString() {
        return root ? "root" : "standard";
    }
}
