/*
 * An immutable pair of a branch string and its source string.
 */
package norterex;

public class BranchPair {

    public final String branch;
    public final String source;

    public BranchPair(String branch, String source) {
        this.branch = branch;
        this.source = source;
    }
}
