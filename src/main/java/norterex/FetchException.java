/*
 * Converts SVNKit and IO failures into one checked type. wrap picks the subclass callers can react
 * to. A checksum or corruption error is checked first and becomes RepositoryIssueException with
 * MAYBE_ISSUE4129. Next, a network error code anywhere in the message chain becomes
 * TemporaryNetworkException. Anything else, and every IOException, becomes a plain FetchException.
 */
package norterex;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;

public class FetchException extends Exception {

    /**
     * These error codes anywhere in an SVNErrorMessage's chain of child messages make wrap return
     * TemporaryNetworkException.
     */
    private static final List<SVNErrorCode> NETWORK_ERRORS = Arrays.asList(
            SVNErrorCode.RA_SVN_IO_ERROR,
            SVNErrorCode.RA_SVN_CONNECTION_CLOSED,
            SVNErrorCode.RA_SVN_MALFORMED_DATA,
            SVNErrorCode.RA_DAV_REQUEST_FAILED,
            SVNErrorCode.RA_DAV_SOCK_INIT,
            SVNErrorCode.RA_DAV_CONN_TIMEOUT);

    public FetchException(String message) {
        super(message);
    }

    public FetchException(String message, Throwable cause) {
        super(message, cause);
    }

    public static FetchException wrap(SVNException e) {
        // This test runs first, so an error that is both a network error and a checksum error is
        // reported as a repository issue.
        if (isChecksumMismatch(e)) {
            return new RepositoryIssueException(ErrorCode.MAYBE_ISSUE4129, e.getMessage(), e);
        }
        for (SVNErrorMessage m = e.getErrorMessage(); m != null; m = m.getChildErrorMessage()) {
            if (NETWORK_ERRORS.contains(m.getErrorCode())) {
                return new TemporaryNetworkException(e.getMessage(), e);
            }
        }
        return new FetchException(e.getMessage(), e);
    }

    public static FetchException wrap(IOException e) {
        return new FetchException(e.getMessage(), e);
    }

    /**
     * Over file:// a corrupted representation comes as IO_ERROR with the mismatch only in its
     * text, so the text counts as well as the codes.
     */
    static boolean isChecksumMismatch(SVNException e) {
        // First pass: the error codes along the chain of child messages.
        for (SVNErrorMessage m = e.getErrorMessage(); m != null; m = m.getChildErrorMessage()) {
            if (m.getErrorCode() == SVNErrorCode.CHECKSUM_MISMATCH || m.getErrorCode() == SVNErrorCode.FS_CORRUPT) {
                return true;
            }
        }
        // Second pass: the message text of the exception itself and of each cause.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t.getMessage() != null && t.getMessage().contains("Checksum mismatch")) {
                return true;
            }
        }
        return false;
    }
}
