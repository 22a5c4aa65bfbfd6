/*
 * Holds the settings of one fetch: revision bounds, the working path and start ref, the branch
 * paths, and assorted switches. The four options setters forward to the owned FetchOptions, which
 * getOptions returns as the same object.
 */
package norterex;

import java.util.Collection;

public class FetchParams {

    /**
     * -1 means HEAD, per getTargetRevision.
     */
    private long targetRevision = -1;
    /**
     * Defaults to 0.
     */
    private long firstRevision;
    private WorkingPath workingPath;
    private BranchRef startRef;
    /**
     * An untyped collection; null stands for all paths.
     */
    private Collection paths;
    /**
     * Defaults to -1.
     */
    private long maxCount = -1;
    private boolean glued;
    private boolean perBranchFetch;
    // Without it a single-branch fetch of a revision that did not change the URL finds no entry.
    private boolean useRootRevision = true;
    private boolean useCopyFromArgs;
    private boolean prepared;
    private boolean strict;
    /**
     * Created with the params and never replaced, so changes made through getOptions and through
     * the setters below reach the same object.
     */
    private final FetchOptions options = new FetchOptions();

    /**
     * The revision to fetch up to; -1 is HEAD.
     */
    public long getTargetRevision() {
        return targetRevision;
    }

    /**
     * Despite its name, this sets the revision fetched up to, the value getTargetRevision returns.
     */
    public void setStartRevision(long targetRevision) {
        this.targetRevision = targetRevision;
    }

    public long getFirstRevision() {
        return firstRevision;
    }

    public void setFirstRevision(long firstRevision) {
        this.firstRevision = firstRevision;
    }

    public WorkingPath getWorkingPath() {
        return workingPath;
    }

    public void setWorkingPath(WorkingPath workingPath) {
        this.workingPath = workingPath;
    }

    public BranchRef getStartRef() {
        return startRef;
    }

    public void setStartRef(BranchRef startRef) {
        this.startRef = startRef;
    }

    /**
     * The branch paths to commit; null is all.
     */
    public Collection getPaths() {
        return paths;
    }

    public void setPaths(Collection paths) {
        this.paths = paths;
    }

    public long getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(long maxCount) {
        this.maxCount = maxCount;
    }

    public boolean isGlued() {
        return glued;
    }

    public void setGlued(boolean glued) {
        this.glued = glued;
    }

    public boolean isPerBranchFetch() {
        return perBranchFetch;
    }

    public void setPerBranchFetch(boolean perBranchFetch) {
        this.perBranchFetch = perBranchFetch;
    }

    /**
     * Defaults to true.
     */
    public boolean useRootRevision() {
        return useRootRevision;
    }

    public void setUseRootRevision(boolean useRootRevision) {
        this.useRootRevision = useRootRevision;
    }

    public boolean useCopyFromArgs() {
        return useCopyFromArgs;
    }

    public void setUseCopyFromArgs(boolean useCopyFromArgs) {
        this.useCopyFromArgs = useCopyFromArgs;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public FetchOptions getOptions() {
        return options;
    }

    /**
     * Forwards to the owned FetchOptions; the same holds for the three setters below.
     */
    public void setIncludeChanges(boolean b) {
        options.setIncludeChanges(b);
    }

    public void setIgnoreAncestry(boolean b) {
        options.setIgnoreAncestry(b);
    }

    public void setSkipEmpty(boolean b) {
        options.setSkipEmpty(b);
    }

    public void setRecurse(boolean b) {
        options.setRecurse(b);
    }
}
