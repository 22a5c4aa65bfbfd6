package norterex;

import lombok.SneakyThrows;

/**
 * The last stage: checks cancellation and shows each path of the drive through the monitor.
 */
public class ProgressTreeSink extends TreeSink {

    private final ProgressMonitor pm;
    private final CancelHandler canceller;
    private long revision;
    private int count;

    public ProgressTreeSink(TreeEditor treeEditor, RepoContext context, FetchSession session, EditorFlag flags,
                            ProgressMonitor pm, FetchCounter counter, boolean mergeTracking, boolean includeCopies,
                            boolean includeDeletions, boolean includeProperties) {
        this.pm = pm;
        this.canceller = new CancelHandler(pm);
    }

    @Override
    public void openRoot(long revision) {
        this.revision = revision;
        this.count = 0;
        super.openRoot(revision);
    }

    /**
     * A cancel comes as SVNKit's own, so that the fetcher rolls the chunk back.
     */
    @Override
    @SneakyThrows
    protected String mapPath(String path) {
        canceller.checkCancelled();
        count++;
        pm.showStatus(revision, path, false, new StatusMessage("r" + revision + ": " + count + " paths"), -1);
        return path;
    }
}
