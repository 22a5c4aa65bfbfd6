/*
 * Sits in the tree-sink chain and mirrors each add, delete, property and content event into the
 * TreeEditor before forwarding it to the next sink. Along the way it records copies into the
 * layout's branches in the editor flags.
 */
package norterex;

/**
 * Hands every event to the tree editor and passes it on; base contents come from the tree
 * editor.
 */
public class TreeCollector extends TreeSink {

    private final TreeEditor treeEditor;
    private final BranchLayout layout;
    private final EditorFlag flags;

    public TreeCollector(TreeEditor treeEditor, RepoContext context, FetchSession session, EditorFlag flags,
                         boolean mergeTracking, boolean includeCopies, boolean includeDeletions, boolean includeProperties) {
        this.treeEditor = treeEditor;
        this.layout = session.getRemoteBranch().getLayout();
        this.flags = flags;
    }

    private void recordCopy(String path, String copyFromPath) {
        BranchRef ref = layout.findBranchContaining(path);
        // A copy counts only when the COPIES flag is set and the target lies inside a branch below
        // its root; a directory copied to <branch>/lib records lib for that branch.
        if (copyFromPath != null && flags.contains(EditorFlag.COPIES) && ref != null && !ref.getPath().equals(path)) {
            flags.recordCopy(ref, ref.relativize(path));
        }
    }

    @Override
    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        recordCopy(path, copyFromPath);
        // The editor sees each event before any later sink in the chain does.
        treeEditor.addDirectory(path, copyFromPath, copyFromRevision);
        super.addDir(path, copyFromPath, copyFromRevision);
    }

    @Override
    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        recordCopy(path, copyFromPath);
        treeEditor.addFileEntry(path, copyFromPath, copyFromRevision);
        super.addFile(path, copyFromPath, copyFromRevision);
    }

    @Override
    public void delete(String path) {
        treeEditor.removeEntry(path);
        super.delete(path);
    }

    @Override
    public void changeProperty(String path, String name, String value) {
        treeEditor.setProperty(path, name, value);
        super.changeProperty(path, name, value);
    }

    @Override
    public byte[] getBaseContent(String path) {
        // Base content comes from the editor alone; the next sink is not asked for it.
        return treeEditor.readContent(path);
    }

    @Override
    public void changeContent(String path, byte[] content) {
        treeEditor.writeContent(path, content);
        super.changeContent(path, content);
    }
}
