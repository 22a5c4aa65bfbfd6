/*
 * Codes carried by RepositoryIssueException. FetchException.wrap uses MAYBE_ISSUE4129 for checksum
 * or corruption errors.
 */
package norterex;

public enum ErrorCode {
    MAYBE_ISSUE4129,
    ISSUE4129
}
