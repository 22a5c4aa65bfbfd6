/*
 * Sits in the tree-sink chain and replays its queued removals and copied directories into the
 * chain as soon as the next drive opens its root.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes the drive on, and sends the queued removals and copied directories right after the
 * root opens.
 */
public class TreeBuilder extends TreeSink {

    private final List<PathChange> queued = new ArrayList<PathChange>();

    public TreeBuilder(TreeSink sink) {
        setNext(sink);
    }

    public void addRemoval(PathChange change) {
        // Only the path and revision of the change are kept, stored as a plain deletion.
        queued.add(new PathChange(change.getPath(), change.getRevision(), 'D', false));
    }

    public void addCopiedDirectory(String path, boolean replace, boolean copyContents, String fromPath, long fromRevision) {
        // When copyContents is false the copy source path is dropped, so the directory is added
        // empty; replace turns it into an 'R' change.
        queued.add(new PathChange(path, fromRevision, copyContents ? fromPath : null, fromRevision, replace ? 'R' : 'A', false));
    }

    @Override
    public void openRoot(long revision) {
        super.openRoot(revision);
        for (PathChange change : queued) {
            // A replacement first deletes the old entry and then adds the new directory in the
            // same place.
            if (change.isDeleted() || change.isReplaced()) {
                delete(change.getPath());
            }
            if (!change.isDeleted()) {
                addDir(change.getPath(), change.getCopyPath(), change.getCopyRevision());
            }
        }
        // Clearing keeps the queue from being replayed into the next drive.
        queued.clear();
    }
}
