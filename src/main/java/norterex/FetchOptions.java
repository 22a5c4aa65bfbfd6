package norterex;

/**
 * How the editors write commits.
 */
public class FetchOptions {

    private boolean includeChanges;
    private boolean skipEmpty;
    private boolean ignoreAncestry;
    private boolean recurse;

    /**
     * Lists the changed paths in each commit message.
     */
    public boolean isIncludeChanges() {
        return includeChanges;
    }

    public void setIncludeChanges(boolean includeChanges) {
        this.includeChanges = includeChanges;
    }

    /**
     * Writes no commit that leaves a branch's tree unchanged.
     */
    public boolean isSkipEmpty() {
        return skipEmpty;
    }

    public void setSkipEmpty(boolean skipEmpty) {
        this.skipEmpty = skipEmpty;
    }

    /**
     * A copied branch gets no parent from its source.
     */
    public boolean isIgnoreAncestry() {
        return ignoreAncestry;
    }

    public void setIgnoreAncestry(boolean ignoreAncestry) {
        this.ignoreAncestry = ignoreAncestry;
    }

    /**
     * The fetched paths name a branch or everything under it.
     */
    public boolean isRecurse() {
        return recurse;
    }

    public void setRecurse(boolean recurse) {
        this.recurse = recurse;
    }
}
