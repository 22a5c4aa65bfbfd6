/*
 * Lets SVNKit poll the progress monitor for cancellation. The monitor's unchecked
 * CancellationException becomes the checked SVNCancelException that SVNKit's canceller contract
 * expects.
 */
package norterex;

import java.util.concurrent.CancellationException;

import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNCancelException;

public class CancelHandler implements ISVNCanceller {

    private final ProgressMonitor pm;

    public CancelHandler(ProgressMonitor pm) {
        this.pm = pm;
    }

    public void checkCancelled() throws SVNCancelException {
        try {
            pm.checkCanceled();
        } catch (CancellationException e) {
            throw new SVNCancelException();
        }
    }
}
