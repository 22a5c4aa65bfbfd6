/*
 * Builds a throwaway Subversion repository and working copy with the svnadmin and svn command-line
 * tools, plus helpers that make Git repositories and fetchers aimed at it. Tests first create the
 * fixture, optionally fill it with standard(), then fetch, and finally read results back through
 * history, log and tree. assertMatchesSvn compares each fetched commit against an svn export of
 * the same path and revision. The mutable url is shared by fetcher(), svn() and svnTree(), so
 * retargeting it changes all three.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.tmatesoft.svn.core.SVNURL;

/**
 * A Subversion repository made with Debian's svnadmin and svn, a working copy of it, and Git
 * repositories to fetch it into.
 */
class SvnFixture {

    final File dir;
    final File repo;
    final File wc;
    String url;

    SvnFixture(File dir) throws Exception {
        this.dir = dir;
        this.repo = new File(dir, "repo");
        this.wc = new File(dir, "wc");
        run(dir, "svnadmin", "create", repo.getPath());
        url = "file://" + repo.getPath();
        run(dir, "svn", "checkout", "-q", url, wc.getPath());
    }

    /**
     * Merges stderr into stdout and reads everything before waiting, so a full pipe cannot stall
     * the process and a non-zero exit fails with the command's full output.
     */
    static String run(File cwd, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(cwd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), String.join(" ", command) + ": " + out);
        return out;
    }

    void svn(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add("svn");
        for (String a : args) {
            // "^" is replaced textually by the current url, so "^/trunk" becomes url + "/trunk".
            command.add(a.replace("^", url));
        }
        command.add("--username");
        command.add("alice");
        run(wc, command.toArray(new String[0]));
        // Updating after every command keeps the working copy at head, so server-side copies and
        // deletes appear locally (branches/b1 exists before b.txt is written) and later commits
        // are not out of date.
        run(wc, "svn", "update", "-q");
    }

    void write(String path, String content) throws Exception {
        File f = new File(wc, path);
        f.getParentFile().mkdirs();
        // Only new files are scheduled with svn add, and --parents also adds any new directories
        // above them.
        boolean added = !f.exists();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        if (added) {
            run(wc, "svn", "add", "-q", "--parents", path);
        }
    }

    void commit(String message) throws Exception {
        svn("commit", "-q", "-m", message);
    }

    /**
     * r1 trunk, branches, tags; r2 two files; r3 branch b1; r4 trunk edit; r5 b1 edit; r6 tag
     * v1; r7 a file deleted; r8 branch b2; r9 b2 deleted.
     */
    SvnFixture standard() throws Exception {
        svn("mkdir", "-m", "layout", "^/trunk", "^/branches", "^/tags");
        write("trunk/a.txt", "a1\n");
        write("trunk/dir/x.txt", "x\n");
        commit("add files");
        svn("cp", "-m", "branch b1", "^/trunk", "^/branches/b1");
        write("trunk/a.txt", "a1\na2\n");
        // The blank line makes the short message just "edit trunk", which is what the log
        // assertions expect.
        commit("edit trunk\n\nsecond line");
        write("branches/b1/b.txt", "b\n");
        commit("edit b1");
        svn("cp", "-m", "tag v1", "^/trunk", "^/tags/v1");
        svn("rm", "-q", "trunk/dir/x.txt");
        commit("delete x");
        svn("cp", "-m", "branch b2", "^/trunk", "^/branches/b2");
        svn("rm", "-m", "delete b2", "^/branches/b2");
        return this;
    }

    RepoContext git(String name) throws Exception {
        return new RepoContext(Git.init().setDirectory(new File(dir, name)).call().getRepository(), false);
    }

    SvnFetcher fetcher(RepoContext context) throws Exception {
        // Remote name "svn" puts refs under refs/remotes/svn/; the callback ignores refreshes.
        SvnFetcher fetcher = new SvnFetcher(context, new RepoLocation("svn", SVNURL.parseURIEncoded(url)), new FetchCallback() {
            public void refresh(RepoContext context, CheckoutMode mode, boolean checkedOut) {
            }
        });
        fetcher.setWorkingPath(new WorkingPath("master"));
        return fetcher;
    }

    /**
     * Ignores all progress and status, and never cancels.
     */
    static final ProgressMonitor QUIET = new ProgressMonitor() {
        public void checkCanceled() {
        }

        public void setProgress(long done, long total) {
        }

        public void showStatus(long revision, String path, boolean error, StatusMessage message, int percent) {
        }
    };

    RepoContext fetch(String name) throws Exception {
        RepoContext context = git(name);
        fetcher(context).run(QUIET);
        return context;
    }

    /**
     * Returns the thrown FetchException so tests can inspect it; a successful run is turned into
     * an assertion failure.
     */
    static FetchException fails(SvnFetcher fetcher) {
        try {
            fetcher.run(QUIET);
        } catch (FetchException e) {
            return e;
        }
        throw new AssertionError("the fetch did not fail");
    }

    static void settings(RepoContext context, String... keyValues) throws Exception {
        StringBuilder s = new StringBuilder();
        // Expects key/value pairs, an even count, written as key=value lines; the file in the Git
        // directory is overwritten each time.
        for (int i = 0; i < keyValues.length; i += 2) {
            s.append(keyValues[i]).append('=').append(keyValues[i + 1]).append('\n');
        }
        Files.write(new File(context.getGitRepository().getDirectory(), "svn.properties").toPath(), s.toString().getBytes());
    }

    static RevCommit commit(RepoContext context, String ref) throws Exception {
        RevWalk walk = new RevWalk(context.getGitRepository());
        // Short names are taken relative to refs/remotes/svn/; a missing ref yields null.
        ObjectId id = context.resolveRef(ref.startsWith("refs/") ? ref : "refs/remotes/svn/" + ref);
        return id == null ? null : walk.parseCommit(id);
    }

    /**
     * The ref's first-parent history, newest first.
     */
    static List<RevCommit> history(RepoContext context, String ref) throws Exception {
        List<RevCommit> commits = new ArrayList<RevCommit>();
        RevWalk walk = new RevWalk(context.getGitRepository());
        // Follows parent 0 until a root commit, so merged side histories are skipped.
        for (RevCommit c = commit(context, ref); c != null; c = c.getParentCount() == 0 ? null : walk.parseCommit(c.getParent(0))) {
            commits.add(c);
        }
        return commits;
    }

    static RevCommit at(RepoContext context, String ref, long revision) throws Exception {
        for (RevCommit c : history(context, ref)) {
            if (RevisionUtils.getRevision(c) == revision) {
                return c;
            }
        }
        return null;
    }

    /**
     * "rN first line of the message" for each commit of the history.
     */
    static List<String> log(RepoContext context, String ref) throws Exception {
        List<String> log = new ArrayList<String>();
        for (RevCommit c : history(context, ref)) {
            log.add("r" + RevisionUtils.getRevision(c) + " " + c.getShortMessage());
        }
        return log;
    }

    /**
     * Recursive walk, so only files appear, keyed by path in sorted order with UTF-8 contents;
     * this matches svnTree, which also yields no entry for an empty directory.
     */
    static Map<String, String> tree(RepoContext context, RevCommit commit) throws Exception {
        Map<String, String> files = new TreeMap<String, String>();
        Repository repo = context.getGitRepository();
        TreeWalk walk = new TreeWalk(repo);
        walk.addTree(commit.getTree());
        walk.setRecursive(true);
        while (walk.next()) {
            files.put(walk.getPathString(), new String(repo.open(walk.getObjectId(0)).getBytes(), StandardCharsets.UTF_8));
        }
        return files;
    }

    Map<String, String> svnTree(String path, long revision) throws Exception {
        File export = Files.createTempDirectory(dir.toPath(), "export").toFile();
        // Exports into a fresh subdirectory "x" of a new temp directory; with path "" the peg URL
        // is url + "/@" + revision.
        run(dir, "svn", "export", "-q", "--force", url + "/" + path + "@" + revision, export.getPath() + "/x");
        Map<String, String> files = new TreeMap<String, String>();
        read(new File(export, "x"), "", files);
        return files;
    }

    private static void read(File f, String path, Map<String, String> files) throws Exception {
        if (f.isDirectory()) {
            for (String name : f.list()) {
                // The root is read with path "", so entries come out relative to the exported
                // directory.
                read(new File(f, name), PathUtils.join(path, name), files);
            }
        } else {
            files.put(path, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
    }

    /**
     * Every commit of the branch since its svn path exists has the tree of svn export at its
     * svn-revision; returns how many were compared.
     */
    int assertMatchesSvn(RepoContext context, String ref, String path) throws Exception {
        int compared = 0;
        for (RevCommit c : history(context, ref)) {
            long revision = RevisionUtils.getRevision(c);
            // Stops at the first revision where the svn path does not exist; for b1 after a full
            // fetch the history is r5, r3, r2, r1, and svn info fails at r2, so 2 commits are
            // compared.
            Process p = new ProcessBuilder("svn", "info", url + "/" + path + "@" + revision).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                break;
            }
            assertEquals(svnTree(path, revision), tree(context, c), ref + " at r" + revision);
            compared++;
        }
        return compared;
    }
}
