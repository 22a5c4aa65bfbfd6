package norterex;

/**
 * The last stage: checks cancellation and shows each path of the drive through the monitor.
 */
public class ProgressTreeSink extends TreeSink {

    private final ProgressMonitor pm;
    private long revision;
    private int count;

    public ProgressTreeSink(TreeEditor treeEditor, RepoContext context, FetchSession session, EditorFlag flags,
                            ProgressMonitor pm, FetchCounter counter, boolean mergeTracking, boolean includeCopies,
                            boolean includeDeletions, boolean includeProperties) {
        this.pm = pm;
    }

    @Override
    public void openRoot(long revision) {
        this.revision = revision;
        this.count = 0;
        super.openRoot(revision);
    }

    @Override
    protected String mapPath(String path) {
        pm.checkCanceled();
        count++;
        pm.showStatus(revision, path, false, new StatusMessage("r" + revision + ": " + count + " paths"), -1);
        return path;
    }
}
