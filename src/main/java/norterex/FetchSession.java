/*
 * Keeps one lazily created Subversion session for the location's URL and stores fetch progress in
 * the Git config. getRepository creates the session on first use, and prepare discards it and
 * tests a new one. The head revision, UUID and remote path are all read through that session.
 * openRepository hands out extra sessions below the URL, and the batch-mode flag decides when the
 * tracked ones are closed. storeRevision, storeSingleBranchRevision and recordUuid write keys that
 * getLatestFetchedRevision, getStoredMinimalRevision and getRecordedUuid read back, under a
 * subsection named after the location.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.StoredConfig;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * A connection to the location's URL, opened on first use, and the record of what was fetched
 * from it, kept in the git config section svn-remote.&lt;name&gt;.
 */
public class FetchSession {

    static {
        FSRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        DAVRepositoryFactory.setup();
    }

    /**
     * The config section name; the location's name is the subsection, so keys land in
     * svn-remote.<name>.<key>.
     */
    private static final String SECTION = "svn-remote";

    private final RepoContext context;
    private final RemoteBranch remoteBranch;
    /**
     * Set by getRepository and cleared by prepare. Until then, it is null.
     */
    private SVNRepository repository;
    /**
     * Cached by the first getRemotePath call. prepare does not clear it.
     */
    private String remotePath;
    /**
     * Starts true, so by default openRepository closes earlier temporary sessions before opening a
     * new one.
     */
    private boolean batchMode = true;
    /**
     * Temporary sessions waiting to be closed. Sessions opened with temporary false are not
     * tracked here, and the caller owns them.
     */
    private final List<SVNRepository> opened = new ArrayList<SVNRepository>();

    public FetchSession(RepoContext context, RemoteBranch remoteBranch) {
        this.context = context;
        this.remoteBranch = remoteBranch;
    }

    RepoContext getContext() {
        return context;
    }

    public RemoteBranch getRemoteBranch() {
        return remoteBranch;
    }

    public RepoLocation getLocation() {
        return remoteBranch.getLocation();
    }

    public SwitchTarget getUrl() {
        return new SwitchTarget(getLocation().getUrl());
    }

    /**
     * Creating the session does not contact the server. Connection failures surface on the first
     * real call, or in prepare.
     */
    public SVNRepository getRepository() throws FetchException {
        if (repository == null) {
            try {
                repository = SVNRepositoryFactory.create(getLocation().getUrl());
            } catch (SVNException e) {
                throw FetchException.wrap(e);
            }
        }
        return repository;
    }

    /**
     * Outside batch mode every sibling stays open until batch mode is turned on again; inside it
     * only the newest temporary one does.
     */
    public SVNRepository openRepository(String path, boolean temporary) throws SVNException {
        if (batchMode) {
            closeOpened();
        }
        // The path is appended to the location URL with uriEncoded false, meaning it is given
        // unencoded.
        SVNRepository sibling = SVNRepositoryFactory.create(getLocation().getUrl().appendPath(path, false));
        if (temporary) {
            opened.add(sibling);
        }
        return sibling;
    }

    public void setBatchMode(boolean batchMode) {
        this.batchMode = batchMode;
        // Switching batch mode back on closes every temporary session collected while it was off.
        if (batchMode) {
            closeOpened();
        }
    }

    private void closeOpened() {
        for (SVNRepository r : opened) {
            r.closeSession();
        }
        opened.clear();
    }

    /**
     * Reconnects and tests the connection.
     */
    public void prepare() throws FetchException {
        // Dropping the old session forces getRepository to create a fresh one, which
        // testConnection then checks. A failure comes out as FetchException.
        if (repository != null) {
            repository.closeSession();
            repository = null;
        }
        try {
            getRepository().testConnection();
        } catch (SVNException e) {
            throw FetchException.wrap(e);
        }
    }

    /**
     * The URL's path below the repository root, "" at the root.
     */
    @SneakyThrows
    public String getRemotePath() {
        if (remotePath == null) {
            try {
                // The root is read with forceConnection true. Example: a root path of /repos and a
                // URL path of /repos/project/trunk give "project/trunk".
                SVNURL root = getRepository().getRepositoryRoot(true);
                remotePath = SVNPathUtil.getRelativePath(root.getPath(), getLocation().getUrl().getPath());
            } catch (SVNException e) {
                throw FetchException.wrap(e);
            }
        }
        return remotePath;
    }

    @SneakyThrows
    public long getHeadRevision() {
        try {
            // The server is asked on every call; the result is not cached.
            return getRepository().getLatestRevision();
        } catch (SVNException e) {
            throw FetchException.wrap(e);
        }
    }

    @SneakyThrows
    public String getUuid() {
        try {
            return getRepository().getRepositoryUUID(true);
        } catch (SVNException e) {
            throw FetchException.wrap(e);
        }
    }

    /**
     * The bounds are not checked here. LogRequest.open clamps them.
     */
    public LogRequest requestLog(long start, long end, long minimal, long head, LayoutFilter layoutFilter, boolean first, int batchSize) {
        return new LogRequest(this, start, end, minimal, head, layoutFilter, first, batchSize);
    }

    public void storeRevision(long revision) {
        // minimalRevision is written only once, when no value is stored yet (read gives -1). For
        // example, storing 120 first sets both keys to 120, and a later 130 updates only revision.
        // Each store saves the config file, so the first call saves twice.
        if (getStoredMinimalRevision() < 0) {
            store("minimalRevision", Long.toString(revision));
        }
        store("revision", Long.toString(revision));
    }

    public void storeSingleBranchRevision(long revision) {
        store("singleBranchRevision", Long.toString(revision));
    }

    /**
     * The latest revision fetched in the current mode, -1 when none.
     */
    public long getLatestFetchedRevision() {
        // Which key is read depends on whether the context treats this location as single-branch.
        return read(context.isSingleBranch(getLocation()) ? "singleBranchRevision" : "revision");
    }

    public long getStoredMinimalRevision() {
        return read("minimalRevision");
    }

    String getRecordedUuid() {
        // JGit returns null when the key is absent.
        return context.getGitRepository().getConfig().getString(SECTION, getLocation().getName(), "uuid");
    }

    void recordUuid(String uuid) {
        store("uuid", uuid);
    }

    private long read(String key) {
        // Returns -1 when the key is absent.
        return context.getGitRepository().getConfig().getLong(SECTION, getLocation().getName(), key, -1);
    }

    @SneakyThrows
    private void store(String key, String value) {
        StoredConfig config = context.getGitRepository().getConfig();
        config.setString(SECTION, getLocation().getName(), key, value);
        config.save();
    }
}
