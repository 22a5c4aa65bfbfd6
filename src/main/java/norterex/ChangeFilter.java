package norterex;

public interface ChangeFilter {

    /**
     * Whether the change is listed in the commit message.
     */
    boolean accept(PathChange change);
}
