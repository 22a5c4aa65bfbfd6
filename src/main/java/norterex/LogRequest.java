/*
 * Carries the arguments of FetchSession.requestLog until open turns them into a LogStream.
 */
package norterex;

public class LogRequest {

    private final FetchSession session;
    private final long start;
    private final long end;
    private final long minimal;
    private final long head;
    private final LayoutFilter layoutFilter;
    private final boolean first;
    private final int batchSize;

    public LogRequest(FetchSession session, long start, long end, long minimal, long head,
                      LayoutFilter layoutFilter, boolean first, int batchSize) {
        this.session = session;
        this.start = start;
        this.end = end;
        this.minimal = minimal;
        this.head = head;
        this.layoutFilter = layoutFilter;
        this.first = first;
        this.batchSize = batchSize;
    }

    public LogStream open() {
        // The start is raised to the minimal revision and the end lowered to head. For example,
        // start 0, end 500, minimal 100 and head 300 read revisions 100 through 300.
        return new LogStream(session, layoutFilter.getPaths(), Math.max(start, minimal), Math.min(end, head),
                minimal, first, batchSize);
    }
}
