/*
 * Lets callers poll for cancellation and report progress counts and per-path status.
 */
package norterex;

public interface ProgressMonitor {

    void checkCanceled();

    void setProgress(long done, long total);

    void showStatus(long revision, String path, boolean error, StatusMessage message, int percent);
}
