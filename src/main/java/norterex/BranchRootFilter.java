package norterex;

import java.util.List;

/**
 * Keeps the events on or under a listed branch path and on its ancestors; an empty list keeps
 * all.
 */
public class BranchRootFilter extends TreeSink {

    private final List<String> roots;

    public BranchRootFilter(List<String> roots) {
        this.roots = roots;
    }

    @Override
    protected String mapPath(String path) {
        if (roots.isEmpty()) {
            return path;
        }
        for (String root : roots) {
            if (PathUtils.isUnder(path, root, false) || PathUtils.isUnder(root, path, false)) {
                return path;
            }
        }
        return null;
    }
}
