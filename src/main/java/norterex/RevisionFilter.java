package norterex;

public interface RevisionFilter {

    RevisionFilter ALL = new RevisionFilter() {
        public boolean accept(LogEntry entry) {
            return true;
        }
    };

    /**
     * A refused revision gets no commit of its own: its changes go with the branch's next commit.
     */
    boolean accept(LogEntry entry);
}
