package norterex;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ChangedPathMap {

    private final Map<String, PathChange> changes = new TreeMap<String, PathChange>();
    private long revision = -1;

    public void put(PathChange change) {
        changes.put(change.getPath(), change);
        revision = Math.max(revision, change.getRevision());
    }

    public PathChange get(String path) {
        return changes.get(path);
    }

    public Set<String> getPaths() {
        return changes.keySet();
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    /**
     * The highest revision put.
     */
    public long getRevision() {
        return revision;
    }

    /**
     * Adds the entry's changes only when none of its paths equals, contains or lies under a path
     * already here, so that each path of a glued chunk belongs to exactly one revision.
     */
    public boolean tryAdd(LogEntry entry) {
        ChangedPathMap added = entry.getChanges();
        for (String path : added.getPaths()) {
            for (String present : changes.keySet()) {
                if (PathUtils.isUnder(path, present, false) || PathUtils.isUnder(present, path, false)) {
                    return false;
                }
            }
        }
        for (String path : added.getPaths()) {
            put(added.get(path));
        }
        revision = Math.max(revision, entry.getRevision());
        return true;
    }
}
