/*
 * Command-line entry point. It opens or creates the Git repository, builds an SvnFetcher for the
 * given URL with a callback that prints the checked-out branch and HEAD, and sets the working path
 * to master. It applies an optional start revision, then runs the fetch with a monitor that never
 * cancels and ignores progress counts. A FetchException thrown during the run is printed and ends
 * the process with status 1.
 */
package norterex;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

/**
 * norterex.Main &lt;svn-url&gt; &lt;directory&gt; [revision]: fetches the Subversion history into
 * the Git repository at directory, creating it when absent.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        // A wrong argument count prints the usage and exits with status 2.
        if (args.length < 2 || args.length > 3) {
            System.err.println("usage: norterex <svn-url> <directory> [revision]");
            System.exit(2);
        }
        Repository git = open(new File(args[1]));
        // parseUrl runs outside the try below, so a malformed URL's FetchException leaves main
        // instead of taking the status-1 path.
        SvnFetcher fetcher = new SvnFetcher(new RepoContext(git, false), new RepoLocation("svn", parseUrl(args[0])),
                new FetchCallback() {
                    public void refresh(RepoContext context, CheckoutMode mode, boolean checkedOut) throws IOException {
                        Repository repo = context.getGitRepository();
                        // HEAD resolves to null in a repository with no commits, which is printed
                        // as "nothing".
                        ObjectId head = repo.resolve(Constants.HEAD);
                        System.out.println("Checked out " + repo.getBranch() + " at " + (head == null ? "nothing" : head.name()));
                    }
                });
        fetcher.setWorkingPath(new WorkingPath("master"));
        if (args.length == 3) {
            // A non-numeric revision throws NumberFormatException out of main.
            fetcher.setStartRevision(Long.parseLong(args[2]));
        }
        try {
            fetcher.run(new ProgressMonitor() {
                public void checkCanceled() {
                }

                public void setProgress(long done, long total) {
                }

                public void showStatus(long revision, String path, boolean error, StatusMessage message, int percent) {
                    // One line a drive or error, not one a path.
                    if (error || path.length() == 0) {
                        // Error lines get an "error: " prefix; status lines are printed bare.
                        System.err.println((error ? "error: " : "") + message.getText());
                    }
                }
            });
        } catch (FetchException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        } finally {
            git.close();
        }
    }

    private static SVNURL parseUrl(String url) throws FetchException {
        try {
            // The URL must already be percent-encoded.
            return SVNURL.parseURIEncoded(url);
        } catch (SVNException e) {
            throw FetchException.wrap(e);
        }
    }

    static Repository open(File dir) throws Exception {
        try {
            return Git.open(dir).getRepository();
        } catch (RepositoryNotFoundException e) {
            // When no repository is found at dir, a new one is initialised there.
            return Git.init().setDirectory(dir).call().getRepository();
        }
    }
}
