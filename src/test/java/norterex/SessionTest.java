/*
 * Exercises the Subversion-to-Git fetch end to end against real repositories built by SvnFixture.
 * It covers revision limits, settings files, single-branch mode, repository-identity checks,
 * dropped connections through a cutting proxy, and on-disk corruption. It ends with small unit
 * checks of error wrapping, retry counting, log-entry filtering, overlap rules and path/layout
 * helpers. Each test builds its own fixture inside the JUnit temporary directory, so no state is
 * shared between tests.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;

class SessionTest {

    /**
     * Fresh per test; the svn repository, working copy and every Git repository live here, and
     * svnserve in the network test serves this directory as its root.
     */
    @TempDir
    File tmp;

    @Test
    void fetchUpToRevisionAndRefuseOneAboveHead() throws Exception {
        SvnFixture svn = new SvnFixture(tmp).standard();
        RepoContext c = svn.git("g");
        SvnFetcher fetcher = svn.fetcher(c);
        // The standard history reaches r9, so a start revision of 4 stops the fetch part-way:
        // trunk shows r4, r2 and r1 (r3 only touched branches/b1), and tag v1, made at r6, has no
        // ref yet.
        fetcher.setStartRevision(4);
        fetcher.run(SvnFixture.QUIET);
        assertEquals(Arrays.asList("r4 edit trunk", "r2 add files", "r1 layout"), SvnFixture.log(c, "trunk"));
        assertEquals("r3 branch b1", SvnFixture.log(c, "b1").get(0));
        assertNull(c.findRef("refs/remotes/svn/tags/v1"));

        RepoContext other = svn.git("other");
        SvnFetcher tooFar = svn.fetcher(other);
        tooFar.setStartRevision(40);
        // Head is r9, so r40 must be refused before anything is written, which the empty ref
        // database below confirms.
        FetchException e = SvnFixture.fails(tooFar);
        assertEquals("Revision r40 is not present at " + svn.url, e.getMessage());
        assertTrue(other.getGitRepository().getRefDatabase().getRefs().isEmpty());
    }

    @Test
    void urlOfAFileCannotBeFetched() throws Exception {
        SvnFixture svn = new SvnFixture(tmp).standard();
        svn.url += "/trunk/a.txt";
        FetchException e = SvnFixture.fails(svn.fetcher(svn.git("g")));
        assertEquals("Cannot fetch " + svn.url + " : it points to a file", e.getMessage());
    }

    @Test
    void historyStartsAtTheFirstRevisionWithWholeTrees() throws Exception {
        SvnFixture svn = new SvnFixture(tmp).standard();
        RepoContext fromSettings = svn.git("settings");
        // With the minimal revision at 4, the earliest kept commit carries the full tree at r4; b1
        // is also cut to r4 even though it was created at r3, so each branch has 2 commits to
        // compare.
        SvnFixture.settings(fromSettings, "svn.minimalRevision", "4");
        svn.fetcher(fromSettings).run(SvnFixture.QUIET);
        assertEquals(Arrays.asList("r7 delete x", "r4 edit trunk"), SvnFixture.log(fromSettings, "trunk"));
        assertEquals(Arrays.asList("r5 edit b1", "r4 edit trunk"), SvnFixture.log(fromSettings, "b1"));
        assertEquals(2, svn.assertMatchesSvn(fromSettings, "trunk", "trunk"));
        assertEquals(2, svn.assertMatchesSvn(fromSettings, "b1", "branches/b1"));

        RepoContext fromCall = svn.git("call");
        SvnFetcher fetcher = svn.fetcher(fromCall);
        // Trunk did not change at r5, yet its first commit is labelled r5 because history begins
        // there; reloading the settings shows the value was stored as the minimal revision.
        fetcher.setEndRevision(5);
        fetcher.run(SvnFixture.QUIET);
        assertEquals(Arrays.asList("r7 delete x", "r5 edit b1"), SvnFixture.log(fromCall, "trunk"));
        fromCall.getSettings().load();
        assertEquals(5, fromCall.getSettings().getMinimalRevision(new RepoLocation("svn", null)));
    }

    @Test
    void singleBranchFetchesTheTreeAtTheTarget() throws Exception {
        SvnFixture svn = new SvnFixture(tmp).standard();
        // The URL now ends at /trunk, so svnTree("", 9) below exports that same directory.
        svn.url += "/trunk";
        RepoContext c = svn.git("g");
        SvnFixture.settings(c, "svn.singleBranch", "true");
        SvnFetcher first = svn.fetcher(c);
        // At start revision 5 the newest trunk change is r4, so one commit; the second run at 9
        // adds r7 on top and records 9 as singleBranchRevision.
        first.setStartRevision(5);
        first.run(SvnFixture.QUIET);
        assertEquals(Arrays.asList("r4 edit trunk"), SvnFixture.log(c, "trunk"));
        SvnFetcher second = svn.fetcher(c);
        second.setStartRevision(9);
        second.run(SvnFixture.QUIET);
        assertEquals(Arrays.asList("r7 delete x", "r4 edit trunk"), SvnFixture.log(c, "trunk"));
        assertEquals(svn.svnTree("", 9), SvnFixture.tree(c, SvnFixture.commit(c, "trunk")));
        assertEquals(9, c.getGitRepository().getConfig().getLong("svn-remote", "svn", "singleBranchRevision", -1));
    }

    @Test
    void urlPointingAtAnotherRepositoryFailsAndWritesNothing() throws Exception {
        SvnFixture svn = new SvnFixture(tmp).standard();
        RepoContext c = svn.fetch("g");
        String trunk = c.resolveRef("refs/remotes/svn/trunk").name();
        // The new fixture is created at the same paths, so the URL stays the same but leads to a
        // different repository with one extra commit.
        SvnFixture.run(tmp, "rm", "-rf", svn.repo.getPath(), svn.wc.getPath());
        SvnFixture other = new SvnFixture(tmp).standard();
        other.write("trunk/a.txt", "other\n");
        other.commit("more");

        FetchException e = SvnFixture.fails(svn.fetcher(c));
        assertTrue(e.getMessage().contains("now points at another repository"), e.getMessage());
        // The failed fetch leaves the trunk ref and the recorded revision 9 from the first fetch
        // unchanged.
        assertEquals(trunk, c.resolveRef("refs/remotes/svn/trunk").name());
        assertEquals(9, c.getGitRepository().getConfig().getLong("svn-remote", "svn", "revision", -1));
    }

    @Test
    void droppedConnectionIsRetriedUntilTheAttemptsRunOut() throws Exception {
        SvnFixture svn = new SvnFixture(tmp).standard();
        // Binding port 0 and closing again yields a port that is free for svnserve to take.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        Process svnserve = new ProcessBuilder("svnserve", "-d", "--foreground", "--listen-host", "localhost",
                "--listen-port", Integer.toString(port), "-r", tmp.getPath()).start();
        try {
            // Polls at most 100 times at 50 ms, roughly five seconds, until svnserve accepts
            // connections.
            for (int i = 0; i < 100 && !listening(port); i++) {
                Thread.sleep(50);
            }
            CuttingProxy once = new CuttingProxy(port, 1, 6000);
            // svnserve serves tmp, so the fixture's repository is reached as /repo behind the
            // proxy.
            svn.url = "svn://localhost:" + once.server.getLocalPort() + "/repo";
            RepoContext c = svn.fetch("g");
            // The counter started at 1; reaching 0 means exactly one connection was cut, yet the
            // retried fetch still produced full, correct trees.
            assertEquals(0, once.cuts.get(), "one connection was cut");
            assertEquals(4, svn.assertMatchesSvn(c, "trunk", "trunk"));
            assertEquals(2, svn.assertMatchesSvn(c, "b1", "branches/b1"));
            assertEquals(c.resolveRef("refs/remotes/svn/trunk"), c.resolveRef("refs/heads/master"));

            // With 1000 cuts every fetch connection past 1500 bytes is dropped, so retries run out
            // and the failure must surface as a temporary network error.
            CuttingProxy always = new CuttingProxy(port, 1000, 1500);
            svn.url = "svn://localhost:" + always.server.getLocalPort() + "/repo";
            assertTrue(SvnFixture.fails(svn.fetcher(svn.git("h"))) instanceof TemporaryNetworkException);
        } finally {
            svnserve.destroy();
        }
    }

    private static boolean listening(int port) {
        try {
            new Socket("localhost", port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Forwards connections to svnserve; cuts the first ones, up to cuts, on which the server has
     * sent limit bytes: from 1500 on only the fetch's own, not the short one that reads HEAD first.
     */
    private static class CuttingProxy extends Thread {
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
        final int port;
        /**
         * Shared by every pump thread of this proxy, so cuts are counted across all connections.
         */
        final AtomicInteger cuts;
        final long limit;

        CuttingProxy(int port, int cuts, long limit) throws IOException {
            this.port = port;
            this.cuts = new AtomicInteger(cuts);
            this.limit = limit;
            setDaemon(true);
            start();
        }

        /**
         * Each accepted client gets its own upstream connection and two pump threads; only the
         * server-to-client direction gets the byte limit.
         */
        public void run() {
            try {
                while (true) {
                    // Once the test ends, the JVM's exit stops this daemon thread; an IOException
                    // here also ends the loop.
                    Socket client = server.accept();
                    Socket upstream = new Socket("localhost", port);
                    pump(client, upstream, Long.MAX_VALUE);
                    pump(upstream, client, limit);
                }
            } catch (IOException e) {
                // the test is over
            }
        }

        private void pump(final Socket from, final Socket to, final long limit) {
            Thread t = new Thread() {
                public void run() {
                    byte[] buffer = new byte[256];
                    long sent = 0;
                    try {
                        for (int n; (n = from.getInputStream().read(buffer)) > 0; sent += n) {
                            // A cut happens only when this chunk would push the running total past
                            // the limit and cuts remain; breaking out closes both sockets, so the
                            // client sees a dropped connection rather than a short reply.
                            if (sent + n > limit && cuts.get() > 0) {
                                cuts.decrementAndGet();
                                break;
                            }
                            to.getOutputStream().write(buffer, 0, n);
                        }
                        from.close();
                        to.close();
                    } catch (IOException e) {
                        // closed by the other side
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }

    @Test
    void corruptedRevisionIsNamedWithTheRecoverySteps() throws Exception {
        SvnFixture svn = new SvnFixture(tmp);
        File conf = new File(svn.repo, "db/fsfs.conf");
        // Without rep-sharing, deltification or compression, file contents appear literally in the
        // revision file, so the text can be located and changed byte by byte.
        Files.write(conf.toPath(), "[rep-sharing]\n[deltification]\ncompression = none\n".getBytes());
        svn.svn("mkdir", "-m", "layout", "^/trunk", "^/branches", "^/tags");
        svn.write("trunk/f.txt", "hello corrupt world\n");
        svn.commit("f");
        File rev = new File(svn.repo, "db/revs/0/2");
        byte[] bytes = Files.readAllBytes(rev.toPath());
        // ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        bytes[text.indexOf("corrupt")] = 'C';
        // FSFS revision files are written read-only.
        rev.setWritable(true);
        Files.write(rev.toPath(), bytes);

        FetchException e = SvnFixture.fails(svn.fetcher(svn.git("g")));
        // A corruption found while fetching gets the definite code, whereas a wrapped checksum
        // message alone gets only MAYBE_ISSUE4129 in the next test.
        assertEquals(ErrorCode.ISSUE4129, ((RepositoryIssueException) e).getCode());
        assertTrue(e.getMessage().startsWith("The Subversion repository is corrupted at revision r2 "), e.getMessage());
        assertTrue(e.getMessage().contains("To prevent this error in the future, update your Subversion server"));
        assertTrue(e.getMessage().contains("$ svnadmin load path/for/recovered/svn/repository < repo.dump\n"));
    }

    @Test
    void errorsAreToldApartForRetryAndCorruptionScan() {
        SVNException closed = new SVNException(SVNErrorMessage.create(SVNErrorCode.RA_SVN_CONNECTION_CLOSED, "closed"));
        SVNException corrupt = new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR,
                "E160004: Checksum mismatch while reading representation"));
        SVNException io = new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, "disk"));
        assertTrue(FetchException.wrap(closed) instanceof TemporaryNetworkException);
        assertEquals(ErrorCode.MAYBE_ISSUE4129, ((RepositoryIssueException) FetchException.wrap(corrupt)).getCode());
        // A plain I/O error must yield exactly FetchException, not one of its subclasses.
        assertEquals(FetchException.class, FetchException.wrap(io).getClass());
    }

    @Test
    void retryPolicyCountsFirstAndRepeatedFailuresApart() {
        // With two attempts, one first failure plus one repeated failure still allows a retry; a
        // second repeated failure uses up the attempts, and reset makes retries possible again.
        RetryPolicy policy = RetryPolicy.withAttempts(2);
        policy.recordFailure();
        policy.recordRepeatedFailure();
        assertTrue(policy.canRetry());
        policy.recordRepeatedFailure();
        assertFalse(policy.canRetry());
        policy.reset();
        assertTrue(policy.canRetry());
    }

    @Test
    void logEntryKeepsChangesBelowTheUrlAndDropsUnresolvableCopies() {
        SVNLogEntry raw = new SVNLogEntry(new java.util.HashMap(), 7, "alice", null, "m");
        raw.getChangedPaths().put("/p/trunk/a", new SVNLogEntryPath("/p/trunk/a", 'M', null, -1));
        raw.getChangedPaths().put("/other/x", new SVNLogEntryPath("/other/x", 'A', null, -1));
        raw.getChangedPaths().put("/p/branches/b", new SVNLogEntryPath("/p/branches/b", 'A', "/p/trunk", 2));
        // Paths are made relative to "p": /p/trunk/a becomes trunk/a and /other/x is dropped; the
        // copy from /p/trunk at r2 is not kept as a copy, so branches/b counts as a plain add and
        // the entry is flagged.
        LogEntry entry = new LogEntry(raw, "p", 3);
        assertEquals("[branches/b, trunk/a]", entry.getChanges().getPaths().toString());
        assertFalse(entry.getChanges().get("branches/b").isCopy());
        assertTrue(entry.hasUnresolvableCopySource());
    }

    @Test
    void gluedChangesMustNotOverlap() {
        ChangedPathMap map = new ChangedPathMap();
        // An added entry's paths must neither contain nor lie under paths already held: trunk and
        // trunk/a/b clash with trunk/a, while trunk/ab is only a string prefix and is accepted;
        // the map's revision follows the last accepted entry.
        assertTrue(map.tryAdd(entry(4, "trunk/a")));
        assertFalse(map.tryAdd(entry(5, "trunk")));
        assertFalse(map.tryAdd(entry(5, "trunk/a/b")));
        assertTrue(map.tryAdd(entry(6, "trunk/ab")));
        assertEquals(6, map.getRevision());
    }

    private static LogEntry entry(long revision, String path) {
        SVNLogEntry raw = new SVNLogEntry(new java.util.HashMap(), revision, "a", null, "m");
        raw.getChangedPaths().put("/" + path, new SVNLogEntryPath("/" + path, 'M', null, -1));
        // An empty base path keeps the changed path as given, minus its leading slash.
        return new LogEntry(raw, "", 0);
    }

    @Test
    void pathsAndLayoutRules() {
        // A path is not under itself, every path is under the root "", and matching goes by whole
        // components, so ab is not under a.
        assertFalse(PathUtils.isUnder("a", "a", true));
        assertTrue(PathUtils.isUnder("a", "", true));
        assertFalse(PathUtils.isUnder("ab", "a", false));
        // Ancestors run from the root down and exclude the path itself.
        assertEquals(Arrays.asList("", "a", "a/b"), PathUtils.ancestors("a/b/c", 0, false));
        BranchLayout layout = new BranchLayout("svn", false);
        // A path inside a tag resolves to that tag's branch, while getBranch only answers for a
        // branch's own path, so branches/b/c gives null.
        assertEquals("refs/remotes/svn/tags/v1", layout.findBranchContaining("tags/v1/x").getRefName());
        assertNull(layout.getBranch("branches/b/c"));
        assertTrue(layout.isLayoutPath("branches", true));
        assertFalse(layout.isLayoutPath("trunk", true));
    }
}
