package norterex;

public interface ExternalsPolicy {

    /**
     * Ignores svn:externals.
     */
    ExternalsPolicy DEFAULT = new ExternalsPolicy() {
        public void apply(BranchRef branch, String path, String value) {
        }
    };

    /**
     * Called for each svn:externals change; value is null when the property is removed.
     */
    void apply(BranchRef branch, String path, String value);
}
