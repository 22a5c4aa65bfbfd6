/*
 * Names one remote Subversion location; the name also starts that location's keys in the settings
 * store.
 */
package norterex;

import org.tmatesoft.svn.core.SVNURL;

public class RepoLocation {

    private final String name;
    private final SVNURL url;

    public RepoLocation(String name, SVNURL url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public SVNURL getUrl() {
        return url;
    }
}
