/*
 * Gathers the paths and revisions of a working state and replays them to an SVNKit reporter when
 * an update asks. setPath and deletePath store one entry per path in a map kept in SVN path order,
 * so a later call for the same path overwrites the earlier one, and report walks parents before
 * their children and then calls finishReport. logTo prints the same entries at debug level, and
 * clear empties the map for another report.
 */
package norterex;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.ISVNReporter;
import org.tmatesoft.svn.core.io.ISVNReporterBaton;

/**
 * The working state reported to an update. A later call for a path replaces the earlier one;
 * paths are sent parents first.
 */
public class UpdateReporter implements ISVNReporterBaton {

    private static class Entry {
        final long revision;
        final boolean startEmpty;
        // null for a deleted path
        final SVNDepth depth;

        Entry(long revision, boolean startEmpty, SVNDepth depth) {
            this.revision = revision;
            this.startEmpty = startEmpty;
            this.depth = depth;
        }
    }

    /**
     * PATH_COMPARATOR orders "" before "trunk" before "trunk/a", which lets report send parents
     * first whatever order the calls came in.
     */
    private final Map<String, Entry> paths = new TreeMap<String, Entry>(SVNPathUtil.PATH_COMPARATOR);

    public void setPath(String path, long revision) {
        setPath(path, revision, false, SVNDepth.INFINITY);
    }

    public void setPath(String path, long revision, boolean startEmpty, SVNDepth depth) {
        paths.put(path, new Entry(revision, startEmpty, depth));
    }

    public void deletePath(String path) {
        // Revision -1 only fills the slot; the null depth is what marks the entry as deleted.
        paths.put(path, new Entry(-1, false, null));
    }

    public void clear() {
        paths.clear();
    }

    public void logTo(Logger logger) {
        for (Map.Entry<String, Entry> p : paths.entrySet()) {
            Entry e = p.getValue();
            logger.debug(e.depth == null ? "  delete \"" + p.getKey() + "\"" :
                         "  set \"" + p.getKey() + "\" r" + e.revision + (e.startEmpty ? " empty " : " ") + e.depth);
        }
    }

    public void report(ISVNReporter reporter) throws SVNException {
        for (Map.Entry<String, Entry> p : paths.entrySet()) {
            Entry e = p.getValue();
            if (e.depth == null) {
                reporter.deletePath(p.getKey());
            } else {
                reporter.setPath(p.getKey(), null, e.revision, e.depth, e.startEmpty);
            }
        }
        reporter.finishReport();
    }
}
