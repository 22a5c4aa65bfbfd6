/*
 * Lets callers pull log entries one at a time while fetching them from the server in batches.
 * hasNext refills the buffer with one log call only when it is empty and revisions remain, then
 * advances next past the last entry received. pushBack returns an entry to the front, so it is
 * served again without a server call.
 */
package norterex;

import java.util.LinkedList;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;

/**
 * Reads the log in ascending batches, with changed paths.
 */
public class LogStream {

    private final FetchSession session;
    private final String[] paths;
    private final long end;
    private final long minimal;
    private final int batchSize;
    /**
     * The lowest revision not yet requested. Once it exceeds end, no more calls are made.
     */
    private long next;
    private boolean first;
    private final LinkedList<LogEntry> buffer = new LinkedList<LogEntry>();

    public LogStream(FetchSession session, String[] paths, long start, long end, long minimal, boolean first, int batchSize) {
        this.session = session;
        this.paths = paths;
        this.next = start;
        this.end = end;
        this.minimal = minimal;
        this.first = first;
        this.batchSize = batchSize;
    }

    @SneakyThrows
    public boolean hasNext() {
        if (buffer.isEmpty() && next <= end) {
            // Read before the call, because the anonymous handler needs a final local.
            final String remotePath = session.getRemotePath();
            // The first batch of a fresh fetch holds one entry.
            int limit = first ? 1 : batchSize;
            first = false;
            try {
                // The log is read with changed paths included, strictNode false, and at most limit
                // entries, ascending from next to end.
                session.getRepository().log(paths, next, end, true, false, limit, new ISVNLogEntryHandler() {
                    public void handleLogEntry(SVNLogEntry entry) {
                        buffer.add(new LogEntry(entry, remotePath, minimal));
                    }
                });
            } catch (SVNException e) {
                throw FetchException.wrap(e);
            }
            // Example: next 100, end 300, limit 50, last entry 149 gives next 150. An empty answer
            // sets next to 301, which ends the stream.
            next = buffer.isEmpty() ? end + 1 : buffer.getLast().getRevision() + 1;
        }
        return !buffer.isEmpty();
    }

    public LogEntry next() {
        hasNext();
        // On an exhausted stream, removeFirst throws NoSuchElementException.
        return buffer.removeFirst();
    }

    public void pushBack(LogEntry entry) {
        buffer.addFirst(entry);
    }
}
