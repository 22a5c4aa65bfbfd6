package norterex;

public interface LogFilter {

    /**
     * May change the entry's message before it is committed.
     */
    void apply(BranchLayout layout, LogEntry entry);
}
