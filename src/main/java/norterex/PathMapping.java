/*
 * Rewrites path prefixes as a TreeSink stage, for copy sources as well as targets. The pairs are
 * tried in list order and the first match wins; when the lists differ in length, the extra items
 * are ignored.
 */
package norterex;

import java.util.List;

/**
 * Rewrites a path that starts with sources[i] to start with targets[i].
 */
public class PathMapping extends TreeSink {

    private final List<String> sources;
    private final List<String> targets;

    private PathMapping(List<String> sources, List<String> targets) {
        this.sources = sources;
        this.targets = targets;
    }

    public static PathMapping create(List<String> sources, List<String> targets) {
        return new PathMapping(sources, targets);
    }

    @Override
    protected String mapPath(String path) {
        for (int i = 0; i < sources.size() && i < targets.size(); i++) {
            if (PathUtils.isUnder(path, sources.get(i), false)) {
                // Example: sources ["trunk"] and targets ["main"] map "trunk/a/b" to "main/a/b"
                // and "trunk" to "main", but leave "trunks/x" alone. A source of "" matches every
                // path.
                return PathUtils.join(targets.get(i), PathUtils.relativize(sources.get(i), path));
            }
        }
        return path;
    }

    @Override
    protected String mapCopyPath(String path) {
        return mapPath(path);
    }
}
