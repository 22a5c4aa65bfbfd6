/*
 * Fetch failure that carries an error code along with its message and cause.
 */
package norterex;

public class RepositoryIssueException extends FetchException {

    private final ErrorCode code;

    public RepositoryIssueException(ErrorCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }
}
