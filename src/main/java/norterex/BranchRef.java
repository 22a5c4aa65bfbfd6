/*
 * Pairs a branch's repository path with its ref name, both fixed. relativize makes a path relative
 * to that branch path.
 */
package norterex;

public class BranchRef {

    private final String path;
    private final String refName;

    public BranchRef(String path, String refName) {
        this.path = path;
        this.refName = refName;
    }

    public String getPath() {
        return path;
    }

    public String getRefName() {
        return refName;
    }

    public String relativize(String path) {
        return PathUtils.relativize(this.path, path);
    }
}
