package norterex;

public interface PathFilter {

    /**
     * Keeps every path.
     */
    PathFilter DEFAULT = new PathFilter() {
        public boolean accept(BranchRef branch, String path) {
            return true;
        }
    };

    /**
     * Whether the branch-relative path goes into the branch's tree.
     */
    boolean accept(BranchRef branch, String path);
}
