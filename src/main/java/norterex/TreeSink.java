package norterex;

/**
 * The events of one editor drive. Each method hands its event on to the next sink; a sink
 * overrides only the events it changes, and mapPath to rewrite or drop (null) paths.
 */
public abstract class TreeSink {

    private TreeSink next;

    void setNext(TreeSink next) {
        this.next = next;
    }

    protected String mapPath(String path) {
        return path;
    }

    protected String mapCopyPath(String path) {
        return path;
    }

    public void openRoot(long revision) {
        if (next != null) {
            next.openRoot(revision);
        }
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        String p = mapPath(path);
        if (p != null && next != null) {
            next.addDir(p, copyFromPath == null ? null : mapCopyPath(copyFromPath), copyFromRevision);
        }
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        String p = mapPath(path);
        if (p != null && next != null) {
            next.addFile(p, copyFromPath == null ? null : mapCopyPath(copyFromPath), copyFromRevision);
        }
    }

    public void delete(String path) {
        String p = mapPath(path);
        if (p != null && next != null) {
            next.delete(p);
        }
    }

    /**
     * A null value removes the property.
     */
    public void changeProperty(String path, String name, String value) {
        String p = mapPath(path);
        if (p != null && next != null) {
            next.changeProperty(p, name, value);
        }
    }

    /**
     * The content a delta for path applies to; null when the path was filtered out or is unknown.
     */
    public byte[] getBaseContent(String path) {
        String p = mapPath(path);
        return p == null || next == null ? null : next.getBaseContent(p);
    }

    public void changeContent(String path, byte[] content) {
        String p = mapPath(path);
        if (p != null && next != null) {
            next.changeContent(p, content);
        }
    }

    public void closeEdit() {
        if (next != null) {
            next.closeEdit();
        }
    }
}
