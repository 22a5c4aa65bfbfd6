/*
 * Compares fetch results under different options and caller-supplied strategies: glued against
 * plain fetching, settings for merges, properties, deletions and copies, limits on count and
 * paths, strict fetching, and custom filters, trackers and persisters. Each test builds SVN
 * history through SvnFixture, fetches into new Git repositories, and checks logs, trees, refs and
 * whether the svn/revisions map was written.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitSideTest {

    @TempDir
    File tmp;

    /**
     * Lists, per remote ref, its log lines prefixed by the ref name and then its tip commit id, so
     * two histories are equal only when the commits themselves are the same.
     */
    private static List<String> history(RepoContext c) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (Ref ref : c.getGitRepository().getRefDatabase().getRefsByPrefix("refs/remotes/")) {
            for (String entry : SvnFixture.log(c, ref.getName())) {
                lines.add(ref.getName() + " " + entry);
            }
            lines.add(SvnFixture.commit(c, ref.getName()).name());
        }
        return lines;
    }

    /**
     * Adds r10 to r14 on the standard history, skips r10 through the revision filter, and fetches
     * once plain and once glued; both must give identical logs and commit ids.
     */
    @Test
    void gluedFetchGivesTheSameHistoryAsThePlainOne() throws Exception {
        SvnFixture svn = new SvnFixture(tmp).standard();
        svn.write("branches/b1/b.txt", "b2\n");
        svn.commit("refused");
        svn.write("trunk/a.txt", "a3\n");
        svn.commit("edit");
        svn.svn("propset", "p", "v", "trunk/dir");
        svn.commit("property only");
        svn.write("branches/b1/b.txt", "b3\n");
        svn.commit("edit b1 again");
        // The move brings in a1, a branch name that orders before b1.
        svn.svn("mv", "-m", "rename to a name that sorts first", "^/branches/b1", "^/branches/a1");
        List<List<String>> histories = new ArrayList<List<String>>();
        for (boolean glued : new boolean[]{false, true}) {
            RepoContext c = svn.git("g" + glued);
            SvnFetcher fetcher = svn.fetcher(c);
            FetchParams params = new FetchParams();
            params.setGlued(glued);
            fetcher.setFetchState(new FetchState(params, LayoutFilter.DEFAULT));
            // r12 touches only a property yet must still appear on trunk in both modes.
            fetcher.setRevisionFilter(new RevisionFilter() {
                public boolean accept(LogEntry entry) {
                    return entry.getRevision() != 10;
                }
            });
            fetcher.run(SvnFixture.QUIET);
            histories.add(history(c));
        }
        assertEquals(histories.get(0), histories.get(1));
        assertTrue(histories.get(1).contains("refs/remotes/svn/trunk r12 property only"), histories.toString());
    }

    /**
     * Turns merge tracking and properties on and deletions and copies off, over r10
     * (svn:executable on a.txt), r11 (merge of b1 into trunk) and r12 (rename of b1).
     */
    @Test
    void settingsChangeTheHistory() throws Exception {
        SvnFixture svn = new SvnFixture(tmp).standard();
        svn.svn("propset", "svn:executable", "on", "trunk/a.txt");
        svn.commit("executable");
        SvnFixture.run(new File(svn.wc, "trunk"), "svn", "merge", svn.url + "/branches/b1");
        svn.commit("merge b1");
        svn.svn("mv", "-m", "rename b1", "^/branches/b1", "^/branches/b1renamed");
        RepoContext c = svn.git("g");
        SvnFixture.settings(c, "mergeTracking", "true", "includeProperties", "true", "includeDeletions", "false",
                "includeCopies", "false");
        svn.fetcher(c).run(SvnFixture.QUIET);

        // trunk's r11 commit gets b1's r5 commit, now on b1renamed, as second parent.
        RevCommit merge = SvnFixture.at(c, "trunk", 11);
        assertEquals(2, merge.getParentCount());
        assertEquals(SvnFixture.at(c, "b1renamed", 5), merge.getParent(1));
        TreeWalk walk = TreeWalk.forPath(c.getGitRepository(), "a.txt", SvnFixture.at(c, "trunk", 10).getTree());
        // svn:executable becomes Git's executable file mode.
        assertEquals(FileMode.EXECUTABLE_FILE, walk.getFileMode(0));
        // b2's ref is kept here although FrameTest's default clone has none; b1renamed's log stops
        // at r3 instead of running on into r2 and r1, and no b1 ref is left after the rename.
        assertNotNull(c.findRef("refs/remotes/svn/b2"));
        assertEquals(Arrays.asList("r12 rename b1", "r5 edit b1", "r3 branch b1"), SvnFixture.log(c, "b1renamed"));
        assertNull(c.findRef("refs/remotes/svn/b1"));
    }

    /**
     * A revision limit keeps the revision map; a max count, a path list and a read-only context
     * each leave it unwritten.
     */
    @Test
    void limitsOnCountAndPathsKeepTheRevisionMapOut() throws Exception {
        SvnFixture svn = new SvnFixture(tmp).standard();
        RepoContext limited = svn.git("limit");
        SvnFetcher byLimit = svn.fetcher(limited);
        // A revision limit of 2 gives b1 r3, r2 and r1 and creates no master.
        byLimit.setRevisionLimit(2);
        byLimit.run(SvnFixture.QUIET);
        assertEquals(Arrays.asList("r3 branch b1", "r2 add files", "r1 layout"), SvnFixture.log(limited, "b1"));
        assertNull(limited.findRef("refs/heads/master"));
        assertTrue(revisionMap(limited).exists());

        RepoContext counted = svn.git("count");
        SvnFetcher byCount = svn.fetcher(counted);
        // A max count of 2 keeps trunk to r2 and r1, and b1, branched at r3, gets no ref.
        byCount.setMaxCount(2);
        byCount.run(SvnFixture.QUIET);
        assertEquals(Arrays.asList("r2 add files", "r1 layout"), SvnFixture.log(counted, "trunk"));
        assertNull(counted.findRef("refs/remotes/svn/b1"));
        assertFalse(revisionMap(counted).exists());

        RepoContext paths = svn.git("paths");
        SvnFetcher byPaths = svn.fetcher(paths);
        // Only the listed paths become branches, so tags/v1 gets no ref.
        byPaths.setPaths(Arrays.asList("trunk", "branches/b1"));
        byPaths.run(SvnFixture.QUIET);
        assertNotNull(paths.findRef("refs/remotes/svn/b1"));
        assertNull(paths.findRef("refs/remotes/svn/tags/v1"));
        assertFalse(revisionMap(paths).exists());

        Repository repo = svn.git("readOnly").getGitRepository();
        RepoContext readOnly = new RepoContext(repo, true);
        svn.fetcher(readOnly).run(SvnFixture.QUIET);
        assertEquals(4, SvnFixture.log(readOnly, "trunk").size());
        assertFalse(revisionMap(readOnly).exists());
    }

    private static File revisionMap(RepoContext c) {
        return new File(c.getGitRepository().getDirectory(), "svn/revisions");
    }

    /**
     * Without the standard history: r1 makes branches and tags, r2 adds trunk, r3 copies a
     * directory inside trunk, then an empty b1 is made and trunk is copied to b2; strict fetching
     * must match SVN on all three branches.
     */
    @Test
    void strictFetchOfCopiesInsideAndOfNewBranches() throws Exception {
        SvnFixture svn = new SvnFixture(tmp);
        svn.svn("mkdir", "-m", "containers", "^/branches", "^/tags");
        svn.write("trunk/dir/x.txt", "x\n");
        svn.commit("add trunk");
        svn.svn("cp", "-m", "copy dir", "^/trunk/dir", "^/trunk/dir2");
        svn.svn("mkdir", "-m", "branch b1", "^/branches/b1");
        svn.svn("cp", "-m", "branch b2", "^/trunk", "^/branches/b2");
        RepoContext c = svn.git("g");
        SvnFetcher fetcher = svn.fetcher(c);
        fetcher.setStrict(true);
        fetcher.run(SvnFixture.QUIET);
        assertEquals(Arrays.asList("r3 copy dir", "r2 add trunk"), SvnFixture.log(c, "trunk"));
        assertEquals(2, svn.assertMatchesSvn(c, "trunk", "trunk"));
        assertEquals(1, svn.assertMatchesSvn(c, "b1", "branches/b1"));
        assertEquals(1, svn.assertMatchesSvn(c, "b2", "branches/b2"));
    }

    /**
     * Plugs a custom instance of each caller strategy into one fetch over r10, which sets
     * svn:externals on trunk and edits both trunk and b1, recording in seen what the callbacks
     * were asked.
     */
    @Test
    void callerStrategiesTakeEffect() throws Exception {
        SvnFixture svn = new SvnFixture(tmp).standard();
        svn.svn("propset", "svn:externals", "ext " + svn.url + "/tags", "trunk");
        svn.write("trunk/a.txt", "a3\n");
        svn.write("branches/b1/b.txt", "b2\n");
        svn.commit("both");
        final List<String> seen = new ArrayList<String>();
        RepoContext c = svn.git("g");
        SvnFetcher f = svn.fetcher(c);
        f.setIncludeChanges(true);
        // Drops dir/x.txt from trunk only, so trunk's r2 tree holds just a.txt.
        f.setPathFilter(new PathFilter() {
            public boolean accept(BranchRef branch, String path) {
                return !(branch.getPath().equals("trunk") && path.equals("dir/x.txt"));
            }
        });
        f.setRevisionFilter(new RevisionFilter() {
            public boolean accept(LogEntry entry) {
                return entry.getRevision() != 4;
            }
        });
        // Excluding tags removes tags/v1; the entry order compares b with a, so the reverse order
        // puts trunk ahead of branches/b1 in the last two exclusion calls.
        f.setExclusions(new ExclusionFilter() {
            public boolean isExcluded(BranchRef branch) {
                seen.add("branch " + branch.getPath());
                return branch.getPath().startsWith("tags/");
            }
        });
        // Dropping deleted changes leaves r7, delete x, without a Changed paths section, while r2
        // lists its added a.txt.
        f.setChangeFilter(new ChangeFilter() {
            public boolean accept(PathChange change) {
                return !change.isDeleted();
            }
        });
        f.setCopyTracker(new CopyTracker() {
            public ObjectId findCommit(RepoContext context, BranchRef branch, long revision) {
                seen.add("copy " + branch.getPath() + "@" + revision);
                return CopyTracker.DEFAULT.findCommit(context, branch, revision);
            }
        });
        f.setExternals(new ExternalsPolicy() {
            public void apply(BranchRef branch, String path, String value) {
                seen.add("externals " + branch.getPath() + " " + value.trim());
            }
        });
        f.setLogFilter(new LogFilter() {
            public void apply(BranchLayout layout, LogEntry entry) {
                entry.setMessage(entry.getMessage().toUpperCase());
            }
        });
        f.setEntryOrder(new EntryOrder() {
            public int compare(BranchRef a, BranchRef b) {
                return b.getPath().compareTo(a.getPath());
            }
        });
        f.run(SvnFixture.QUIET);

        // The log filter upper-cases every message and the revision filter takes r4 out of trunk's
        // log, yet a.txt at r7 still reads a1/a2.
        assertEquals(Arrays.asList("r10 BOTH", "r7 DELETE X", "r2 ADD FILES", "r1 LAYOUT"), SvnFixture.log(c, "trunk"));
        assertEquals("[a.txt]", SvnFixture.tree(c, SvnFixture.at(c, "trunk", 2)).keySet().toString());
        assertEquals("a1\na2\n", SvnFixture.tree(c, SvnFixture.at(c, "trunk", 7)).get("a.txt"));
        assertEquals(svn.svnTree("branches/b1", 3), SvnFixture.tree(c, SvnFixture.at(c, "b1", 3)));
        assertNull(c.findRef("refs/remotes/svn/tags/v1"));
        assertTrue(SvnFixture.at(c, "trunk", 2).getFullMessage().contains("Changed paths:\n  A /trunk/a.txt"));
        assertFalse(SvnFixture.at(c, "trunk", 7).getFullMessage().contains("Changed paths"));
        assertTrue(seen.contains("copy trunk@2"), seen.toString());
        assertTrue(seen.contains("externals trunk ext " + svn.url + "/tags"), seen.toString());
        assertEquals(Arrays.asList("branch trunk", "branch branches/b1"), seen.subList(seen.size() - 2, seen.size()));

        svn.write("trunk/a.txt", "a4\n");
        svn.commit("again");
        // The custom persister records the revision range and the counter's text with 40-digit
        // commit ids stripped; it writes no file, so the revision map stays absent.
        SvnFetcher next = svn.fetcher(c);
        next.setPersister(new RevisionPersister() {
            public void persist(Repository repository, long from, long to, FetchCounter counter) {
                seen.add("persist " + from + "-" + to + " " + counter.take(from, to).replaceAll(" [0-9a-f]{40}", ""));
            }
        });
        next.run(SvnFixture.QUIET);
        assertEquals("persist 10-11 11 refs/remotes/svn/trunk\n", seen.get(seen.size() - 1));
        assertFalse(revisionMap(c).exists());
    }
}
