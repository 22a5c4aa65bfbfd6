package norterex;

public interface ChangeChecker {

    /**
     * Whether the branch-relative path was recorded, or, recursive, lies below a recorded path.
     */
    boolean matches(BranchRef ref, String path, boolean recursive);

    /**
     * Whether a recorded path lies below the branch-relative path: at any depth when recursive,
     * else as a child.
     */
    boolean matchesWithin(BranchRef ref, String path, boolean recursive);
}
