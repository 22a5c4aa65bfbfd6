/*
 * Wraps the run's progress monitor for one chunk. The one-element arrays are shared with the
 * caller. completedTotal[0] offsets the reported progress, chunkCompleted[0] receives the chunk's
 * own done count, and chunkError[0] turns true once any error status passes through.
 */
package norterex;

public class ChunkListener implements ProgressMonitor {

    private final boolean[] chunkError;
    private final ProgressMonitor pm;
    private final long[] completedTotal;
    private final long[] chunkCompleted;

    public ChunkListener(SvnFetcher fetcher, boolean[] chunkError, ProgressMonitor pm, long[] completedTotal, long[] chunkCompleted) {
        this.chunkError = chunkError;
        this.pm = pm;
        this.completedTotal = completedTotal;
        this.chunkCompleted = chunkCompleted;
    }

    public void checkCanceled() {
        pm.checkCanceled();
    }

    public void setProgress(long done, long total) {
        chunkCompleted[0] = done;
        // With completedTotal 100 and a chunk at 5 of 20, the monitor sees 105 of 120.
        pm.setProgress(completedTotal[0] + done, completedTotal[0] + total);
    }

    public void showStatus(long revision, String path, boolean error, StatusMessage message, int percent) {
        if (error) {
            chunkError[0] = true;
        }
        pm.showStatus(revision, path, error, message, percent);
    }
}
