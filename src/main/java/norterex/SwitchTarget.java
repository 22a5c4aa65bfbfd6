/*
 * Wraps an SVNURL as the target of a switch; appending a path returns a new target and leaves this
 * one unchanged.
 */
package norterex;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNURL;

public class SwitchTarget {

    private final SVNURL url;

    public SwitchTarget(SVNURL url) {
        this.url = url;
    }

    @SneakyThrows
    public SwitchTarget appendPath(String path, boolean encoded) {
        // SVNKit's checked exception from appendPath is rethrown unchecked through @SneakyThrows.
        return new SwitchTarget(url.appendPath(path, encoded));
    }

    public SVNURL getSvnUrl() {
        return url;
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
