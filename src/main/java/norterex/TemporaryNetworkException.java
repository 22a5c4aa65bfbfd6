/*
 * Fetch failure for a network problem, carrying a message and a cause.
 */
package norterex;

public class TemporaryNetworkException extends FetchException {

    public TemporaryNetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
