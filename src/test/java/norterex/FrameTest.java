/*
 * Checks the program from outside: a clone through Main, a second fetch into the same repository,
 * a fetch into a bare repository, and the defaults and saved file of PropertyStore. Fetch results
 * are read back through SvnFixture and JGit and compared with what svn and svnlook report for the
 * SVN repository.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FrameTest {

    @TempDir
    File tmp;

    /**
     * A clone through Main must give each branch its own history, leave out b2, and check out
     * master on trunk with its upstream set.
     */
    @Test
    void cloneThroughMainWritesEachRevisionOnItsBranchesAndChecksOutTrunk() throws Exception {
        SvnFixture svn = new SvnFixture(tmp).standard();
        File dir = new File(tmp, "clone");
        Main.main(new String[]{svn.url, dir.getPath()});
        Repository repo = Git.open(dir).getRepository();
        RepoContext c = new RepoContext(repo, false);

        assertEquals(Arrays.asList("r7 delete x", "r4 edit trunk", "r2 add files", "r1 layout"), SvnFixture.log(c, "trunk"));
        assertEquals(Arrays.asList("r5 edit b1", "r3 branch b1", "r2 add files", "r1 layout"), SvnFixture.log(c, "b1"));
        assertEquals(Arrays.asList("r6 tag v1", "r4 edit trunk", "r2 add files", "r1 layout"), SvnFixture.log(c, "tags/v1"));
        assertNull(c.findRef("refs/remotes/svn/b2"));
        assertEquals(4, svn.assertMatchesSvn(c, "trunk", "trunk"));
        assertEquals(2, svn.assertMatchesSvn(c, "b1", "branches/b1"));
        assertEquals(1, svn.assertMatchesSvn(c, "tags/v1", "tags/v1"));

        // trunk's tip is r7, so its first parent is the r4 commit; parseCommit on a RevWalk loads
        // that commit's message and author.
        RevCommit r4 = new RevWalk(repo).parseCommit(SvnFixture.commit(c, "trunk").getParent(0));
        // The message keeps SVN's log text and ends with an svn-revision trailer; the author email
        // is the SVN author at the repository UUID, and the time equals svn:date to the second.
        assertEquals("edit trunk\n\nsecond line\n\nsvn-revision: 4\n", r4.getFullMessage());
        String uuid = SvnFixture.run(tmp, "svnlook", "uuid", svn.repo.getPath()).trim();
        assertEquals("alice@" + uuid, r4.getAuthorIdent().getEmailAddress());
        Instant date = Instant.parse(SvnFixture.run(tmp, "svn", "propget", "--revprop", "-r", "4", "svn:date", svn.url).trim());
        assertEquals(date.getEpochSecond(), r4.getAuthorIdent().getWhenAsInstant().getEpochSecond());

        assertEquals("refs/heads/master", repo.getFullBranch());
        assertEquals(c.resolveRef("refs/remotes/svn/trunk"), repo.resolve("HEAD"));
        assertEquals("refs/remotes/svn/trunk", repo.getConfig().getString("branch", "master", "merge"));
        assertEquals("a1\na2\n", new String(Files.readAllBytes(new File(dir, "a.txt").toPath())));
        assertFalse(new File(dir, "dir/x.txt").exists());
    }

    /**
     * After a first fetch, r10 on trunk and r11 copying trunk to b3 must be brought in by a second
     * run of the same fetcher.
     */
    @Test
    void fetchAgainBringsOnlyTheNewRevisions() throws Exception {
        SvnFixture svn = new SvnFixture(tmp).standard();
        RepoContext c = svn.git("g");
        SvnFetcher fetcher = svn.fetcher(c);
        fetcher.run(SvnFixture.QUIET);
        svn.write("trunk/a.txt", "a3\n");
        svn.commit("edit again");
        svn.svn("cp", "-m", "branch b3", "^/trunk", "^/branches/b3");
        fetcher.run(SvnFixture.QUIET);

        assertEquals(Arrays.asList("r10 edit again", "r7 delete x", "r4 edit trunk", "r2 add files", "r1 layout"), SvnFixture.log(c, "trunk"));
        assertEquals(Arrays.asList("r11 branch b3", "r10 edit again"), SvnFixture.log(c, "b3").subList(0, 2));
        // The revision map in the Git directory's svn/revisions must not repeat a line, and its
        // last two lines start with r10 on trunk and r11 on b3.
        List<String> map = Files.readAllLines(new File(c.getGitRepository().getDirectory(), "svn/revisions").toPath());
        assertEquals(map.size(), new HashSet<String>(map).size());
        assertTrue(map.get(map.size() - 2).startsWith("10 refs/remotes/svn/trunk "));
        assertTrue(map.get(map.size() - 1).startsWith("11 refs/remotes/svn/b3 "));
    }

    /**
     * A bare repository gets trunk's four commits but no master branch.
     */
    @Test
    void bareRepositoryIsFetchedWithoutCheckout() throws Exception {
        SvnFixture svn = new SvnFixture(tmp).standard();
        RepoContext c = new RepoContext(Git.init().setBare(true).setDirectory(new File(tmp, "bare")).call().getRepository(), false);
        svn.fetcher(c).run(SvnFixture.QUIET);

        assertEquals(4, SvnFixture.log(c, "trunk").size());
        assertNull(c.findRef("refs/heads/master"));
    }

    /**
     * An empty directory gives the defaults; save writes every key, so the file holds
     * svn.layout=standard, never set here, beside the set svn.minimalRevision=5.
     */
    @Test
    void settingsHaveDefaultsAndSaveWritesEveryKey() throws Exception {
        PropertyStore settings = new PropertyStore(tmp, null);
        settings.load();
        RepoLocation location = new RepoLocation("svn", null);
        assertTrue(settings.isIncludeCopies() && settings.isIncludeDeletions() && settings.isIncludeRenames());
        assertFalse(settings.isMergeTracking() || settings.isIncludeProperties() || settings.isSingleBranch(location));
        settings.setMinimalRevision(location, 5);
        settings.save();
        List<String> lines = Files.readAllLines(new File(tmp, "svn.properties").toPath());
        assertEquals(12, lines.size());
        assertTrue(lines.contains("svn.minimalRevision=5"));
        assertTrue(lines.contains("svn.layout=standard"));
    }
}
