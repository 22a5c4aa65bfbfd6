package norterex;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jgit.lib.ObjectId;

public class FetchCounter {

    private long count;
    private long lastRevision = -1;
    // "revision ref" to commit; a retried revision replaces what its failed attempt wrote.
    private final Map<String, ObjectId> entries = new LinkedHashMap<String, ObjectId>();

    /**
     * Revisions committed in this run.
     */
    public long getCount() {
        return count;
    }

    public long getLastRevision() {
        return lastRevision;
    }

    public void add(long revision, String refName, ObjectId commit) {
        // A revision is driven several times when branches are switched in; it counts once.
        if (revision != lastRevision) {
            count++;
            lastRevision = revision;
        }
        entries.put(revision + " " + refName, commit);
    }

    /**
     * Removes and returns the "revision ref commit" lines of the revisions in (from, to].
     */
    public String take(long from, long to) {
        StringBuilder lines = new StringBuilder();
        for (Iterator<Map.Entry<String, ObjectId>> it = entries.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ObjectId> entry = it.next();
            long revision = Long.parseLong(entry.getKey().substring(0, entry.getKey().indexOf(' ')));
            if (from < revision && revision <= to) {
                lines.append(entry.getKey()).append(' ').append(entry.getValue().name()).append('\n');
            }
        }
        entries.clear();
        return lines.toString();
    }
}
