package norterex;

public interface ExclusionFilter {

    ExclusionFilter NONE = new ExclusionFilter() {
        public boolean isExcluded(BranchRef branch) {
            return false;
        }
    };

    /**
     * An excluded branch gets no commits.
     */
    boolean isExcluded(BranchRef branch);
}
