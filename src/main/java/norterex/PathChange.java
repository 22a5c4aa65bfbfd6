/*
 * Immutable record of one changed path in one revision. The type letter follows Subversion's log
 * actions: A for added, D for deleted, M for modified and R for replaced. An optional copy source
 * is kept with it. getSourcePath and getCopyPath return the same field.
 */
package norterex;

public class PathChange {

    private final String path;
    private final long revision;
    private final String copyPath;
    private final long copyRevision;
    private final char type;
    private final boolean direct;

    public PathChange(String path, long revision, char type, boolean direct) {
        // With no copy source, the copy revision is -1 and isCopy is false.
        this(path, revision, null, -1, type, direct);
    }

    /**
     * direct is true for a copy read from the log, false for one the fetcher makes up.
     */
    public PathChange(String path, long revision, String copyPath, long copyRevision, char type, boolean direct) {
        this.path = path;
        this.revision = revision;
        this.copyPath = copyPath;
        this.copyRevision = copyRevision;
        this.type = type;
        this.direct = direct;
    }

    public String getPath() {
        return path;
    }

    public long getRevision() {
        return revision;
    }

    public String getCopyPath() {
        return copyPath;
    }

    public String getSourcePath() {
        return copyPath;
    }

    public long getCopyRevision() {
        return copyRevision;
    }

    public char getType() {
        return type;
    }

    public boolean isAdded() {
        return type == 'A';
    }

    public boolean isDeleted() {
        return type == 'D';
    }

    public boolean isModified() {
        return type == 'M';
    }

    public boolean isReplaced() {
        return type == 'R';
    }

    public boolean isCopy() {
        return copyPath != null;
    }

    public boolean isDirectCopy() {
        // Both conditions must hold: a source must exist, and the copy must have been read from
        // the log.
        return isCopy() && direct;
    }
}
