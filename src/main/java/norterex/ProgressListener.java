/*
 * Receives progress as a current value lying between a minimal and a target value.
 */
package norterex;

public interface ProgressListener {

    void onProgress(long minimal, long current, long target);
}
