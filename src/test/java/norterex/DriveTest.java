/*
 * Runs fetches against SvnFixture repositories and checks the Git history, trees, refs and
 * progress they leave, then tests three pieces of the drive alone: UpdateReporter's order,
 * EditorAdapter's delta and checksum handling, and EditorFlag's copy matching. The fetch tests
 * build the standard SVN history, add commits of their own, run an SvnFetcher on a fresh Git
 * repository and compare with SVN through the fixture.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.ISVNReporter;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

class DriveTest {

    @TempDir
    File tmp;

    /**
     * With the root layout and a URL ending in /trunk, the whole URL is fetched as one branch
     * named trunk; a later fetch must leave master and a dirty work tree alone, and fast-forward
     * both once the work tree is clean again.
     */
    @Test
    void rootLayoutFetchesTheUrlAsOneBranchAndFastForwardsMaster() throws Exception {
        SvnFixture svn = new SvnFixture(tmp).standard();
        svn.url += "/trunk";
        RepoContext c = svn.git("g");
        SvnFixture.settings(c, "svn.layout", "root");
        svn.fetcher(c).run(SvnFixture.QUIET);
        assertEquals(Arrays.asList("r7 delete x", "r4 edit trunk", "r2 add files", "r1 layout"), SvnFixture.log(c, "trunk"));
        assertEquals(4, svn.assertMatchesSvn(c, "trunk", ""));

        // An uncommitted edit of a.txt puts a local change in the way of the SVN edit to the same
        // file.
        File a = new File(c.getGitRepository().getWorkTree(), "a.txt");
        Files.write(a.toPath(), "local\n".getBytes());
        ObjectId master = c.resolveRef("refs/heads/master");
        svn.write("trunk/a.txt", "a3\n");
        svn.commit("edit in the way of a local change");
        svn.fetcher(c).run(SvnFixture.QUIET);
        assertEquals(master, c.resolveRef("refs/heads/master"));
        assertEquals("local\n", new String(Files.readAllBytes(a.toPath())));

        // Writing back a1/a2, the content checked out from trunk (FrameTest checks it after a
        // clone), clears the local change, so this fetch moves master to the remote trunk and
        // a.txt becomes a4.
        Files.write(a.toPath(), "a1\na2\n".getBytes());
        svn.write("trunk/a.txt", "a4\n");
        svn.commit("edit again");
        svn.fetcher(c).run(SvnFixture.QUIET);
        assertEquals(c.resolveRef("refs/remotes/svn/trunk"), c.resolveRef("refs/heads/master"));
        assertEquals("a4\n", new String(Files.readAllBytes(a.toPath())));
    }

    /**
     * Per-branch fetching with end revision 10 must still give each branch, including b3 copied
     * from b1, the same tree as SVN.
     */
    @Test
    void perBranchFetchFromALaterRevisionGivesEveryBranchItsTree() throws Exception {
        SvnFixture svn = new SvnFixture(tmp).standard();
        svn.svn("cp", "-m", "branch b3", "^/branches/b1", "^/branches/b3");
        svn.write("branches/b3/c.txt", "c\n");
        svn.commit("edit b3");
        RepoContext c = svn.git("g");
        SvnFetcher fetcher = svn.fetcher(c);
        FetchParams params = new FetchParams();
        params.setPerBranchFetch(true);
        fetcher.setFetchState(new FetchState(params, LayoutFilter.DEFAULT));
        fetcher.setEndRevision(10);
        fetcher.run(SvnFixture.QUIET);
        assertEquals(1, svn.assertMatchesSvn(c, "trunk", "trunk"));
        assertEquals(1, svn.assertMatchesSvn(c, "b1", "branches/b1"));
        assertEquals(1, svn.assertMatchesSvn(c, "tags/v1", "tags/v1"));
        assertEquals(2, svn.assertMatchesSvn(c, "b3", "branches/b3"));
    }

    /**
     * Cancels the fetch partway through r10 and checks the progress heard, that nothing of r10 was
     * kept, and that a later fetch completes it.
     */
    @Test
    void progressIsHeardAndCancelLeavesOnlyWholeRevisions() throws Exception {
        SvnFixture svn = new SvnFixture(tmp).standard();
        svn.svn("cp", "-q", "trunk", "branches/x");
        svn.write("trunk/a.txt", "a3\n");
        svn.commit("branch x and edit trunk");
        RepoContext c = svn.git("g");
        SvnFetcher fetcher = svn.fetcher(c);
        fetcher.setEndRevision(7);
        final List<String> heard = new ArrayList<String>();
        fetcher.setProgress(new ProgressListener() {
            public void onProgress(long minimal, long current, long target) {
                heard.add(minimal + " " + current + " " + target);
            }
        });
        // A one-element array lets the anonymous monitor flip the flag, since a captured local
        // must be effectively final.
        final boolean[] switched = {false};
        ProgressMonitor cancelling = new ProgressMonitor() {
            public void checkCanceled() {
                if (switched[0]) {
                    throw new CancellationException();
                }
            }

            public void setProgress(long done, long total) {
            }

            public void showStatus(long revision, String path, boolean error, StatusMessage message, int percent) {
                // r10's second drive, x's switch from trunk@9, after the first committed trunk
                switched[0] |= message.getText().equals("Fetching r9 over r9");
            }
        };
        // The cancel may surface as a FetchException wrapping an SVNException with code CANCELLED
        // when it lands inside a drive, or as the bare CancellationException between revisions;
        // both are accepted.
        try {
            fetcher.run(cancelling);
        } catch (FetchException e) {
            assertEquals(SVNErrorCode.CANCELLED, ((SVNException) e.getCause()).getErrorMessage().getErrorCode());
        } catch (CancellationException e) {
            // canceled between revisions
        }
        // Each entry is minimal, current and target: minimal stays 7 as set by setEndRevision(7),
        // target is 10, and current never reaches 10.
        assertEquals(Arrays.asList("7 7 10", "7 7 10", "7 8 10", "7 9 10"), heard);
        // The stored svn-remote.svn.revision (default -1 when absent) stays 9, and every remote
        // ref points at r9 or earlier, so no part of r10 was kept.
        assertEquals(9, c.getGitRepository().getConfig().getLong("svn-remote", "svn", "revision", -1));
        for (Ref ref : c.getGitRepository().getRefDatabase().getRefsByPrefix("refs/remotes/")) {
            assertTrue(RevisionUtils.getRevision(SvnFixture.commit(c, ref.getName())) <= 9);
        }

        svn.fetcher(c).run(SvnFixture.QUIET);
        assertEquals(2, svn.assertMatchesSvn(c, "trunk", "trunk"));
        assertEquals(1, svn.assertMatchesSvn(c, "x", "branches/x"));
        assertEquals(c.resolveRef("refs/remotes/svn/trunk"), c.resolveRef("refs/heads/master"));
    }

    /**
     * branchRoots keeps only trunk and branches/b1; the mapping moves trunk/dir to moved inside
     * trunk and names branches/b1 as the branch feat.
     */
    @Test
    void branchRootsAndPathMappingShapeTheTrees() throws Exception {
        SvnFixture svn = new SvnFixture(tmp).standard();
        RepoContext c = svn.git("g");
        SvnFixture.settings(c, "svn.branchRoots", "trunk,branches/b1", "svn.mappingSources", "trunk/dir,branches/b1",
                "svn.mappingTargets", "trunk/moved,branches/feat");
        svn.fetcher(c).run(SvnFixture.QUIET);
        assertEquals(Arrays.asList("refs/remotes/svn/feat", "refs/remotes/svn/trunk"), refs(c));
        assertEquals("[a.txt, moved/x.txt]", SvnFixture.tree(c, SvnFixture.at(c, "trunk", 2)).keySet().toString());
        // feat's r3 commit has as parent trunk's r2 commit, the revision b1 was copied from.
        assertEquals(SvnFixture.at(c, "trunk", 2), SvnFixture.at(c, "feat", 3).getParent(0));

        // With only branches/b1 as a root there is no trunk commit to link the copy to, so b1's r3
        // commit has no parent.
        RepoContext withoutSource = svn.git("b1");
        SvnFixture.settings(withoutSource, "svn.branchRoots", "branches/b1");
        svn.fetcher(withoutSource).run(SvnFixture.QUIET);
        assertEquals(2, svn.assertMatchesSvn(withoutSource, "b1", "branches/b1"));
        assertEquals(0, SvnFixture.at(withoutSource, "b1", 3).getParentCount());
    }

    private static List<String> refs(RepoContext c) throws Exception {
        List<String> names = new ArrayList<String>();
        for (Ref ref : c.getGitRepository().getRefDatabase().getRefsByPrefix("refs/remotes/")) {
            names.add(ref.getName());
        }
        return names;
    }

    /**
     * Calls arrive children first and trunk is deleted before being set; the report must still
     * come out parents first, with only the later setPath for trunk.
     */
    @Test
    void reporterSendsParentsFirstAndTheLatestCallForAPath() throws Exception {
        UpdateReporter reporter = new UpdateReporter();
        reporter.setPath("trunk/a", 3);
        reporter.setPath("", 2, true, SVNDepth.INFINITY);
        reporter.deletePath("trunk");
        reporter.setPath("trunk", 4);
        final List<String> sent = new ArrayList<String>();
        reporter.report((ISVNReporter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ISVNReporter.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        sent.add(method.getName() + (args == null ? "" : Arrays.asList(args).toString()));
                        return null;
                    }
                }));
        // "" leads though set second, trunk's deletePath is gone, and the two-argument setPath
        // shows its defaults: no lock token, infinity depth, startEmpty false.
        assertEquals(Arrays.asList("setPath[, null, 2, infinity, true]", "setPath[trunk, null, 4, infinity, false]",
                "setPath[trunk/a, null, 3, infinity, false]", "finishReport"), sent);
    }

    /**
     * The sink gives old as every base and records each write; f and g both receive a delta from
     * old to new, then f is closed with the base's checksum, g with the result's, and a last
     * applyTextDelta on f names a base checksum other than md5 of old.
     */
    @Test
    void adapterAppliesDeltasOntoTheBaseAndChecksBothChecksums() throws Exception {
        final List<String> written = new ArrayList<String>();
        EditorAdapter adapter = new EditorAdapter(new TreeSink() {
            public byte[] getBaseContent(String path) {
                return "old\n".getBytes();
            }

            public void changeContent(String path, byte[] content) {
                written.add(path + ": " + new String(content));
            }
        });
        String base = RevisionUtils.md5("old\n".getBytes());
        String result = "";
        for (String path : new String[]{"f", "g"}) {
            adapter.openFile(path, 1);
            adapter.applyTextDelta(path, base);
            new SVNDeltaGenerator().sendDelta(path, new ByteArrayInputStream("old\n".getBytes()), 0,
                    new ByteArrayInputStream("new\n".getBytes()), adapter, true);
            result += mismatch(adapter, path, path.equals("f") ? base : RevisionUtils.md5("new\n".getBytes()));
        }
        // Both mismatches give code 200014 and g's correct close gives "", so the string is 200014
        // + "" + 200014.
        assertEquals("200014200014", result + mismatch(adapter, "f", null));
        // f's content still reached the sink although its close failed the checksum check.
        assertEquals(Arrays.asList("f: new\n", "g: new\n"), written);
    }

    /**
     * Closes the file with checksum, or with none applies a delta to a base of another checksum;
     * returns the error code, or "" when there is none.
     */
    private static String mismatch(EditorAdapter adapter, String path, String checksum) {
        try {
            if (checksum == null) {
                adapter.applyTextDelta(path, "0123");
            } else {
                adapter.closeFile(path, checksum);
            }
        } catch (SVNException e) {
            return Integer.toString(e.getErrorMessage().getErrorCode().getCode());
        }
        return "";
    }

    /**
     * After recordCopy of a/b on trunk, a path below a/b matches only with the flag true, the
     * ancestor a matches within even with false, and the root matches within only with true.
     */
    @Test
    void copiedPathsAreMatchedBelowAndWithin() {
        EditorFlag flags = new EditorFlag(0);
        BranchRef trunk = new BranchRef("trunk", "refs/remotes/svn/trunk");
        flags.recordCopy(trunk, "a/b");
        assertTrue(flags.matches(trunk, "a/b/c", true));
        assertFalse(flags.matches(trunk, "a/b/c", false));
        assertTrue(flags.matchesWithin(trunk, "a", false));
        assertTrue(flags.matchesWithin(trunk, "", true));
        assertFalse(flags.matchesWithin(trunk, "", false));
    }
}
