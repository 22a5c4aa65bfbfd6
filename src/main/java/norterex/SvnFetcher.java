/*
 * Fetches Subversion revisions into the local repository, one chunk of log entries at a time.
 * execute loads fetch flags from settings and opens a session. fetchFrom checks the requested
 * revision against a cached HEAD, and fetchToRevision derives the base revision and persists the
 * minimal revision. fetchWithRetries repeats fetchRevisions after temporary network failures,
 * resuming from the last stored revision. fetchRevisions builds an editor pipeline, groups log
 * entries into glued or plain chunks and applies each through an update report or per-branch
 * switches, storing the revision after each; it may finish with a checkout. The parameter setters
 * write into fetchState, so setFetchState or resetDefaults must run before them.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.Constants;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNCancellableEditor;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.util.SVNDebugLog;

/**
 * A BaseTask whose validate, execute and resetDefaults hooks are overridden here. headRevision,
 * minimalRevision and the settings flags are reloaded or reset at the start of each execute, so
 * values from a previous run do not carry over.
 */
public class SvnFetcher extends BaseTask {

    private final RepoLocation location;
    private final FetchCallback callback;
    /**
     * Final and set to null by the constructor, so execute resolves the branch from location
     * through the repository manager.
     */
    private final RemoteBranch remoteBranch;
    /**
     * This flag and the four after it are copied from the settings store by captureSettings at the
     * start of each execute; no setter touches them. They select editor flags in fetchRevisions
     * and are passed to every editor.
     */
    private boolean mergeTracking;
    private boolean includeCopies;
    private boolean includeDeletions;
    private boolean includeRenames;
    private boolean includeProperties;
    private RevisionFilter revisionFilter;
    /**
     * Holds the fetch params and the layout filter. Most setters write into its params, and
     * setLayoutFilter replaces the whole object, so it must be non-null before any of those
     * setters run.
     */
    private FetchState fetchState;
    /**
     * Lowest revision the fetch covers for this location, or INVALID_REVISION while unknown.
     * captureSettings loads it from settings, initMinimalRevision fills an unknown value, and
     * fetchRevisions may raise it after the first chunk and persist it.
     */
    private long minimalRevision;
    private RetryPolicy retryPolicy;
    private PathFilter pathFilter;
    private EntryOrder entryOrder;
    /**
     * Batch size handed to the log request and to the corruption scan in handleFetchError.
     */
    private int logBatchSize;
    /**
     * HEAD of the remote repository for the current run, cached by resolveHead and reset to
     * INVALID_REVISION at each execute.
     */
    private long headRevision;
    private ProgressListener progressListener;
    private ExclusionFilter exclusionFilter;
    private CopyTracker copyTracker;
    private ChangeFilter changeFilter;
    private ExternalsPolicy externalsPolicy;
    private LogFilter logFilter;
    private RevisionPersister revisionPersister;
    private boolean preferFullLog;
    /**
     * Shared with the editors and sinks built in fetchRevisions; the chunk loop there stops once
     * its count goes above revisionLimit.
     */
    private final FetchCounter fetchCounter;
    /**
     * Long.MAX_VALUE means the loop never stops on the count, because a long count cannot exceed
     * it.
     */
    private long revisionLimit = Long.MAX_VALUE;

    public SvnFetcher(RepoContext r, RepoLocation location, FetchCallback callback) {
        super(r);
        this.callback = callback;
        this.location = location;
        this.remoteBranch = null;
        this.fetchCounter = new FetchCounter();
        // headRevision starts unknown so the first resolveHead queries the server. fetchState is
        // left null here, so setFetchState or resetDefaults has to run before the parameter
        // setters, which all dereference it.
        this.headRevision = SVNRepository.INVALID_REVISION;
        this.retryPolicy = RetryPolicy.withAttempts(3);
        this.entryOrder = EntryOrder.DEFAULT;
        this.preferFullLog = true;
        // 100 log entries per batch; nothing else in the class assigns this field.
        this.logBatchSize = 100;
    }

    /**
     * Checks that the target revision is either INVALID_REVISION, meaning fetch up to HEAD, or a
     * positive revision not below the first revision, and that the collaborators used during a
     * fetch are set. Example: target 50 with first revision 60 fails the second assertion; target
     * 60 passes.
     */
    @Override
    protected void validate() {
        FetchParams params = fetchState.getParams();
        Log.assertTrue(params.getTargetRevision() == SVNRepository.INVALID_REVISION || params.getTargetRevision() > 0);
        Log.assertTrue(params.getTargetRevision() == SVNRepository.INVALID_REVISION || params.getTargetRevision() >= params.getFirstRevision());
        Log.assertNotNull(revisionFilter);
        Log.assertNotNull(callback);
        Log.assertNotNull(pathFilter);
        Log.assertNotNull(revisionPersister);
        Log.assertNotNull(entryOrder);
    }

    @Override
    public void execute(ProgressMonitor pm) {
        // Settings are loaded first because minimalRevision and the include flags feed
        // fetchToRevision and the editor setup. Clearing headRevision makes resolveHead ask the
        // server again instead of reusing a value from an earlier run.
        captureSettings();
        headRevision = SVNRepository.INVALID_REVISION;
        RepoManager rm = context.getRepoManager();
        // remoteBranch is always null from the constructor, so the else branch runs and the branch
        // comes from the repository manager for location.
        if (remoteBranch != null) {
            fetchFrom(context.openSession(remoteBranch), pm);
        } else {
            RemoteBranch branch = rm.getRemoteBranch(location);
            fetchFrom(context.openSession(branch), pm);
        }
    }


    @Override
    protected void resetDefaults() {
        // Order matters: setFetchState creates the default params first, and setLayoutFilter below
        // rebuilds fetchState around the current params, so swapping them would attach the layout
        // filter to stale params or dereference null. The change filter and log filter are reset
        // to null and passed to the editors as such.
        setFetchState(FetchState.createDefault());
        setRevisionFilter(RevisionFilter.ALL);
        setPathFilter(PathFilter.DEFAULT);
        setLayoutFilter(LayoutFilter.DEFAULT);
        setExclusions(ExclusionFilter.NONE);
        setCopyTracker(CopyTracker.DEFAULT);
        setChangeFilter(null);
        setExternals(ExternalsPolicy.DEFAULT);
        setRetryPolicy(RetryPolicy.DEFAULT);
        setLogFilter(null);
        setPersister(RevisionPersister.DEFAULT);
        setEntryOrder(EntryOrder.DEFAULT);
    }

    public void setFetchState(FetchState state) {
        this.fetchState = state;
    }

    public void setPathFilter(PathFilter pathFilter) {
        this.pathFilter = pathFilter;
    }

    public void setRevisionFilter(@NotNull RevisionFilter filter) {
        this.revisionFilter = filter;
    }

    public void setWorkingPath(WorkingPath workingPath) {
        fetchState.getParams().setWorkingPath(workingPath);
    }

    public void setStartRef(BranchRef ref) {
        fetchState.getParams().setStartRef(ref);
    }

    public void setIncludeChanges(boolean b) {
        fetchState.getParams().setIncludeChanges(b);
    }

    public void setStartRevision(long r) {
        fetchState.getParams().setStartRevision(r);
    }

    /**
     * Stored as the params' first revision; fetchToRevision then fetches from one revision below
     * it and records it as the location's minimal revision. Example: 200 gives a baseline of 199.
     */
    public void setEndRevision(long r) {
        fetchState.getParams().setFirstRevision(r);
    }

    public void setIgnoreAncestry(boolean b) {
        fetchState.getParams().setIgnoreAncestry(b);
    }

    public void setSkipEmpty(boolean b) {
        fetchState.getParams().setSkipEmpty(b);
    }

    public void setRecurse(boolean b) {
        fetchState.getParams().setRecurse(b);
    }

    public void setStrict(boolean b) {
        fetchState.getParams().setStrict(b);
    }



    /**
     * A non-null path list goes to the plain editor and also turns off per-chunk persisting in
     * fetchRevisions, which requires the paths to be null.
     */
    public void setPaths(Collection paths) {
        fetchState.getParams().setPaths(paths);
    }

    /**
     * Per-chunk persisting in fetchRevisions runs only while the max count equals
     * INVALID_REVISION; the value also reaches the plain editor.
     */
    public void setMaxCount(long l) {
        fetchState.getParams().setMaxCount(l);
    }

    public void setProgress(ProgressListener listener) {
        this.progressListener = listener;
    }

    public void setLayoutFilter(LayoutFilter filter) {
        // Builds a new FetchState around the existing params, so values set through the other
        // setters survive a layout filter change.
        fetchState = new FetchState(fetchState.getParams(), filter);
    }

    public void setExclusions(ExclusionFilter filter) {
        this.exclusionFilter = filter;
    }

    public void setCopyTracker(CopyTracker copyTracker) {
        this.copyTracker = copyTracker;
    }

    public void setChangeFilter(ChangeFilter changeFilter) {
        this.changeFilter = changeFilter;
    }

    public void setExternals(ExternalsPolicy policy) {
        this.externalsPolicy = policy;
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    public void setLogFilter(LogFilter logFilter) {
        this.logFilter = logFilter;
    }

    public void setPersister(RevisionPersister revisionPersister) {
        this.revisionPersister = revisionPersister;
    }

    public void setEntryOrder(EntryOrder entryOrder) {
        this.entryOrder = entryOrder;
    }

    /**
     * Checked after each chunk: the loop continues while fetchCounter's count is at most l.
     * Example: with l = 0 the loop ends after the first chunk that leaves a count of 1 or more.
     */
    public void setRevisionLimit(long l) {
        this.revisionLimit = l;
    }

    private void captureSettings() {
        PropertyStore ps = context.getSettings();
        // The store is loaded before reading so the flags reflect the stored settings.
        // minimalRevision may come back as INVALID_REVISION, which initMinimalRevision resolves
        // later.
        ps.load();
        mergeTracking = ps.isMergeTracking();
        includeCopies = ps.isIncludeCopies();
        includeDeletions = ps.isIncludeDeletions();
        includeRenames = ps.isIncludeRenames();
        includeProperties = ps.isIncludeProperties();
        minimalRevision = ps.getMinimalRevision(location);
    }

    @SneakyThrows
    private void fetchFrom(FetchSession fetchSession, ProgressMonitor pm) {
        FetchParams params = fetchState.getParams();
        Log.get().info("Fetching " + fetchSession.getRemoteBranch().getName() + " up to revision=" +
                  (params.getTargetRevision() == SVNRepository.INVALID_REVISION ? "HEAD" : Long.valueOf(params.getTargetRevision())));
        // Resolved here so the range check below and every later log request use the same HEAD.
        long avail = resolveHead(fetchSession);
        // INVALID_REVISION means fetch up to HEAD. Otherwise a target above HEAD is refused: with
        // HEAD 100, target 120 throws while target 100 fetches up to 100.
        if (params.getTargetRevision() == SVNRepository.INVALID_REVISION) {
            fetchToRevision(avail, pm, fetchSession);
        } else if (params.getTargetRevision() > avail) {
            throw new FetchException("Revision r" + params.getTargetRevision() +
                                     " is not present at " + fetchSession.getUrl());
        } else {
            fetchToRevision(params.getTargetRevision(), pm, fetchSession);
        }
    }

    /**
     * HEAD is resolved once a run and cached, so the range check and every log request see the
     * same head.
     */
    private long resolveHead(FetchSession fetchSession) {
        if (headRevision == SVNRepository.INVALID_REVISION) {
            headRevision = fetchSession.getHeadRevision();
        }
        return headRevision;
    }

    private void fetchToRevision(long targetRevision, ProgressMonitor pm, FetchSession fetchSession) {
        FetchParams params = fetchState.getParams();
        // A branch with nothing fetched yet counts as fetched up to 0, so the fetch starts from
        // revision 1 unless a baseline raises it.
        long localHead = fetchSession.getLatestFetchedRevision();
        if (localHead == SVNRepository.INVALID_REVISION) {
            localHead = 0;
        }

        // For a single-branch location the first revision is forced to the target, so only the
        // target revision itself is fetched. Example: target 50 sets first revision 50 and
        // baseline 49.
        if (isSingleBranch()) {
            params.setFirstRevision(targetRevision);
        } else {
            initMinimalRevision(fetchSession);
        }
        long baseline = 0;
        // A positive first revision is a lower bound: everything below it is skipped by starting
        // one revision earlier, and it is written as the stored minimal revision, saving only when
        // the stored value differs.
        if (params.getFirstRevision() > 0) {
            baseline = params.getFirstRevision() - 1;
            PropertyStore ps = new PropertyStore(context.getStorage().getDirectory(), context);
            ps.load();
            if (ps.getMinimalRevision(fetchSession.getLocation()) != params.getFirstRevision()) {
                ps.setMinimalRevision(fetchSession.getLocation(), params.getFirstRevision());
                ps.save();
            }
        }
        // Example: local head 30 and first revision 40 give base 39; local head 45 gives base 45.
        // When the base already reaches the target, only single-branch fetches continue.
        long baseRevision = Math.max(localHead, baseline);
        if ((baseRevision >= targetRevision) &&
            !isSingleBranch()) {
            return;
        }

        // The last argument is true when the baseline jumps past the local head, which makes
        // fetchRevisions treat its first chunk as a first chunk even though something was fetched
        // before.
        fetchWithRetries(baseRevision, targetRevision, pm, fetchSession, baseRevision > localHead);
    }

    private void initMinimalRevision(FetchSession fetchSession) {
        FetchParams params = fetchState.getParams();
        // A value loaded from settings wins. Otherwise the session's stored value is tried, then
        // the params' first revision, and the result is persisted.
        if (minimalRevision != SVNRepository.INVALID_REVISION) {
            return;
        }
        minimalRevision = fetchSession.getStoredMinimalRevision();
        if (minimalRevision == SVNRepository.INVALID_REVISION) {
            minimalRevision = params.getFirstRevision();
        }
        saveMinimalRevision(fetchSession);
    }

    private void saveMinimalRevision(FetchSession fetchSession) {
        // Uses its own PropertyStore on the storage directory, loaded fresh, and saves only when
        // the stored value differs, so repeated calls with an unchanged value write nothing.
        PropertyStore ps = new PropertyStore(context.getStorage().getDirectory(), context);
        ps.load();
        if (ps.getMinimalRevision(fetchSession.getLocation()) != minimalRevision) {
            ps.setMinimalRevision(fetchSession.getLocation(), minimalRevision);
            ps.save();
        }
    }

    /**
     * Runs fetchRevisions until it succeeds or the retry policy gives up. A
     * TemporaryNetworkException records a failure and the next attempt starts from the latest
     * stored revision; a FetchException goes to handleFetchError, which ends by throwing, so it
     * leaves the loop without a retry.
     */
    @SneakyThrows
    private void fetchWithRetries(
            long startRevision,
            long endRevision,
            ProgressMonitor pm,
            FetchSession fetchSession,
            boolean startsAfterLatest) {
        RetryPolicy retryPolicy = this.retryPolicy != null ? this.retryPolicy : RetryPolicy.DEFAULT;

        // One-element arrays let the ChunkListener update totals that survive between attempts:
        // completedTotal accumulates finished attempts and chunkCompleted counts the current one.
        long[] completedTotal = new long[]{0};
        long[] chunkCompleted = new long[]{0};
        boolean[] chunkError = new boolean[1];
        TemporaryNetworkException temporaryNetworkException = null;
        // Reset first so the attempt budget applies to this call only.
        retryPolicy.reset();
        while (retryPolicy.canRetry()) {
            try {
                temporaryNetworkException = null;
                // Cleared for each attempt; if it is set when the attempt fails, the failure is
                // recorded as repeated rather than as a plain failure.
                chunkError[0] = false;
                fetchRevisions(startRevision, endRevision, new ChunkListener(this, chunkError, pm, completedTotal, chunkCompleted), fetchSession, startsAfterLatest);
                break;
            } catch (TemporaryNetworkException e) {
                temporaryNetworkException = e;
                if (chunkError[0]) {
                    retryPolicy.recordRepeatedFailure();
                } else {
                    retryPolicy.recordFailure();
                }
                if (retryPolicy.canRetry()) {
                    Log.get().warn("Temporary network problems, retrying", e);
                }
                // Folds the failed attempt's progress into the total and starts the next attempt's
                // count at zero.
                completedTotal[0] += chunkCompleted[0];
                chunkCompleted[0] = 0L;
                // fetchRevisions stores the revision after each applied chunk, so resuming from
                // the latest stored revision skips chunks already applied; max keeps the start
                // from moving backward. Example: start 10 and latest 25 resume at 25, latest 5
                // keeps 10.
                startRevision = Math.max(fetchSession.getLatestFetchedRevision(), startRevision);
            } catch (FetchException e) {
                handleFetchError(endRevision, fetchSession, e, e, pm);
            }
        }
        // Cleared at the start of each attempt, so it is non-null only when the last attempt
        // failed and the policy allowed no more.
        if (temporaryNetworkException != null) {
            throw temporaryNetworkException;
        }
    }

    /**
     * Walks the cause chain of a failed fetch. A repository issue carrying the MAYBE_ISSUE4129
     * code triggers a scan for a corrupted revision, and a found revision is reported with
     * recovery steps. When no cause remains, the top-level FetchException is rethrown, so every
     * call ends in an exception.
     */
    @SneakyThrows
    private void handleFetchError(
            long endRevision,
            FetchSession fetchSession,
            Throwable throwable,
            FetchException originalException,
            @NotNull ProgressMonitor pm) {
        if (throwable instanceof RepositoryIssueException &&
            ((RepositoryIssueException)throwable).getCode() == ErrorCode.MAYBE_ISSUE4129) {
            long corruptedRevision;
            try {
                pm.showStatus(fetchSession.getLatestFetchedRevision(), "", false, new StatusMessage("Error: potential corruption detected. Verifying repository..."), -1);
                // Scans up to endRevision in batches of logBatchSize; a failure during the scan is
                // reported with the fetch's exception as its cause.
                corruptedRevision = RevisionUtils.findCorruptedRevision(fetchSession, endRevision, logBatchSize, pm);
            } catch (FetchException e) {
                throw new FetchException("An error occurred while checking, if Subversion repository is corrupted: " + e.getMessage(),
                                         originalException);
            }
            // An invalid number means the scan found nothing, and the walk goes on to the next
            // cause.
            if (SVNRevision.isValidRevisionNumber(corruptedRevision)) {
                throw new RepositoryIssueException(ErrorCode.ISSUE4129,
                                                   "The Subversion repository is corrupted at revision r" + corruptedRevision +
                                                   " because of Subversion issue http://subversion.apache.org/docs/issue4129 .\n" +
                                                   "To prevent this error in the future, update your Subversion server version to 1.7.5 or to 1.6.18.\n" +
                                                   "To recover your repository perform svnadmin dump/load procedure:\n" +
                                                   "$ svnadmin dump path/to/svn/repository > repo.dump\n" +
                                                   "$ svnadmin create path/for/recovered/svn/repository\n" +
                                                   "$ svnadmin load path/for/recovered/svn/repository < repo.dump\n" +
                                                   "After that please re-clone the repository.",
                        originalException);
            }
        }
        // Recursion lets the issue be detected at any depth of the chain while the exception
        // finally thrown stays the top-level one handed in.
        Throwable cause = throwable.getCause();
        if (cause != null) {
            handleFetchError(endRevision, fetchSession, cause, originalException, pm);
        } else {
            throw originalException;
        }
    }

    /**
     * Applies the log entries after baseRevision up to targetRevision. It builds the editor
     * pipeline, checks the root path, opens one log stream and repeatedly collects and applies a
     * chunk, storing the revision after each. Running out of entries leads to a possible checkout
     * and stores targetRevision.
     */
    @SneakyThrows
    private void fetchRevisions(
            long baseRevision,
            long targetRevision,
            ProgressMonitor pm,
            FetchSession fetchSession,
            boolean startsAfterLatest) throws TemporaryNetworkException, FetchException {

        Log.assertTrue(targetRevision >= 0);
        Log.assertTrue(baseRevision >= 0);

        long latestFetchedRevision = fetchSession.getLatestFetchedRevision();
        // A fetch counts as first while nothing at or above the minimal revision has been fetched.
        // Example: minimal 500 with latest 0 gives true and with latest 600 gives false; with
        // minimal INVALID_REVISION the threshold is 1.
        boolean firstFetch = latestFetchedRevision < Math.max(1, minimalRevision);

        Log.get().debug("Running fetch: baseRevision=" + baseRevision +
                  ", targetRevision=" + targetRevision +
                  ", latestFetchedRevision=" + latestFetchedRevision +
                  ", minimalRevision=" + minimalRevision +
                  ", firstFetch=" + firstFetch);

        FetchParams params = fetchState.getParams();
        // The session is prepared only when the params are not already marked prepared.
        if (!params.isPrepared()) {
            fetchSession.prepare();
        }

        SessionChecks.check(fetchSession);

        RemoteBranch remoteBranch = fetchSession.getRemoteBranch();
        BranchLayout layout = remoteBranch.getLayout();
        // The pipeline collects the editor flags and sinks added below and is closed in the
        // finally block, including on the early return for an empty repository.
        EditorPipeline pipeline = new EditorPipeline(fetchSession, remoteBranch.getLayout(), pm, fetchCounter);
        // running out of log entries leads to the checkout below; hitting the revision limit returns
        fetchLoop:
        {
            // Any SVNException thrown while fetching leaves as a FetchException; the pipeline is
            // closed on every exit from this try.
            try {
                PlainEditor plainEditor;
                GluedEditor gluedEditor;
                TreeEditor treeEditor;
                String remotePath = fetchSession.getRemotePath();
                // In glued mode one GluedEditor is both the chunk editor and the tree editor. In
                // plain mode a PlainEditorImpl drives a separate TreeEditorWrapper. Exactly one of
                // plainEditor and gluedEditor is non-null afterwards.
                if (params.isGlued()) {
                    plainEditor = null;
                    gluedEditor = new GluedEditor(context, fetchSession,
                            pipeline.getFlags(),
                            params.getOptions(),
                            mergeTracking,
                            includeCopies,
                            includeDeletions,
                            includeProperties,
                            includeRenames,
                            remotePath,
                            fetchCounter,
                            preferFullLog);
                    treeEditor = gluedEditor;
                } else {
                    treeEditor = new TreeEditorWrapper(context, fetchSession,
                            pipeline.getFlags(),
                            mergeTracking,
                            includeCopies,
                            includeDeletions,
                            includeProperties);
                    gluedEditor = null;
                    plainEditor = new PlainEditorImpl(treeEditor, context, fetchSession,
                            params.getOptions(),
                            remotePath,
                            includeRenames,
                            fetchCounter,
                            preferFullLog);
                }
                treeEditor.setPathFilter(pathFilter);
                // Max count and the path list apply only to the plain editor; the glued editor
                // receives neither.
                if (!params.isGlued()) {
                    plainEditor.setMaxCount(params.getMaxCount());
                    plainEditor.setPaths(params.getPaths());
                }


                if (mergeTracking) {
                    pipeline.add(EditorFlag.MERGE_INFO);
                }
                if (includeCopies) {
                    pipeline.add(EditorFlag.COPIES);
                }


                // Removal handling is switched on for deletions and also for property fetching.
                if (includeDeletions || includeProperties) {
                    pipeline.add(EditorFlag.REMOVALS);
                }

                pipeline.add(EditorFlag.STRUCTURE);
                pipeline.add(EditorFlag.BASE);
                pipeline.add(EditorFlag.CONTENT);
                if (includeProperties) {
                    pipeline.add(EditorFlag.PROPERTIES);
                }
                // Branch roots and path mappings come from this location's settings;
                // listBranchesUnder uses the same branch roots to decide which branches count.
                pipeline.add(new BranchRootFilter(
                        context.getSettings().getBranchRoots(location)));
                pipeline.add(PathMapping.create(
                        context.getSettings().getMappingSources(location),
                        context.getSettings().getMappingTargets(location)));

                TreeCollector collectTree = new TreeCollector(treeEditor, context, fetchSession,
                        pipeline.getFlags(),
                        mergeTracking,
                        includeCopies,
                        includeDeletions,
                        includeProperties);
                ProgressTreeSink progressTree = new ProgressTreeSink(treeEditor, context, fetchSession,
                        pipeline.getFlags(),
                        pm,
                        fetchCounter,
                        mergeTracking,
                        includeCopies,
                        includeDeletions,
                        includeProperties);

                pipeline.add(collectTree);
                pipeline.addLast(progressTree);

                if (params.isGlued()) {
                    pipeline.add(gluedEditor);
                } else {
                    pipeline.add(plainEditor);
                }

                // Single-branch fetches turn master tracking off. Multi-branch fetches turn it on
                // only when the layout's branch at the empty path already has a local ref;
                // otherwise the pipeline's own setting stays.
                if (isSingleBranch()) {
                    pipeline.setTrackMaster(false);
                } else {
                    BranchRef masterRef = layout.getBranch("");
                    if (masterRef != null && context.findRef(masterRef.getRefName()) != null) {
                        pipeline.setTrackMaster(true);
                    }
                }
                long curRevision = baseRevision;
                SVNRepository repository = fetchSession.getRepository();
                repository.setCanceller(new CancelHandler(pm));

                // probe the revision right after the base one, but not beyond the target
                long prefetchRevision = Math.min(baseRevision + 1, targetRevision);
                // A null entry means nothing exists at the remote path in that revision. Example:
                // base 0 and target 10 probe revision 1; base 10 and target 10 probe 10.
                SVNDirEntry rootEntry = repository.info("", prefetchRevision);
                if (rootEntry != null && rootEntry.getKind() == SVNNodeKind.FILE) {
                    throw new FetchException("Cannot fetch " + fetchSession.getUrl() + " : it points to a file");
                }

                boolean repositoryEmpty = rootEntry == null;
                // If the path is also absent at the target, there is nothing to fetch and the
                // method returns without storing a revision. If it appears later as a directory,
                // the fetch proceeds and glues the root revision.
                if (repositoryEmpty) {
                    SVNDirEntry targetEntry = repository.info("", targetRevision);
                    if (targetEntry == null) {
                        return;
                    } else if (targetEntry.getKind() == SVNNodeKind.FILE) {
                        throw new FetchException("Cannot fetch " + fetchSession.getUrl() + " : it points to a file");
                    }
                }

                // The first chunk gets special treatment on a first fetch, after a baseline jump
                // past the local head, and always for a single branch.
                boolean firstChunk = firstFetch || startsAfterLatest || isSingleBranch();
                boolean glueRootRevision = repositoryEmpty || firstChunk;
                // On a first chunk, when the params allow it, the log starts at the revision that
                // last changed the root directory, so the chunk picks up the existing tree;
                // otherwise it starts at the probed revision.
                long logStartRevision = rootEntry != null && params.useRootRevision() && firstChunk
                        ? rootEntry.getRevision() : prefetchRevision;

                LogRequest logRequest = fetchSession.requestLog(
                        logStartRevision,
                        targetRevision,
                        minimalRevision,
                        resolveHead(fetchSession),
                        fetchState.getLayoutFilter(),
                        firstChunk, logBatchSize);
                LogStream logStream = logRequest.open();
                RevisionRange invalidatedRange = null;
                do {
                    pm.checkCanceled();
                    FetchChunk fetchChunk;
                    if (params.isGlued()) {
                        fetchChunk = collectGlued(logStream, gluedEditor, layout, firstChunk, invalidatedRange, pipeline.getFlags(), pm);
                    } else {
                        fetchChunk = collectPlain(logStream, plainEditor, layout, firstChunk, invalidatedRange, pipeline.getFlags(), pm);
                    }
                    // A null chunk means the stream had no further entry touching the layout, so
                    // control leaves for the checkout code.
                    if (fetchChunk == null) {
                        break fetchLoop;
                    }
                    // In a multi-branch first chunk the minimal revision is raised to one past the
                    // chunk's previous revision. Example: previous revision 99 raises 0 to 100 and
                    // saves it; a previous revision of INVALID_REVISION (-1) raises -1 to 0, which
                    // is not saved.
                    if (minimalRevision < fetchChunk.previousRevision + 1 && firstChunk && !isSingleBranch()) {
                        minimalRevision = fetchChunk.previousRevision + 1;
                        if (minimalRevision > 0) {
                            saveMinimalRevision(fetchSession);
                        }
                    }
                    invalidatedRange = fetchChunk.invalidatedRange;
                    // Revision the chunk builds on. Example: with the root glued, a chunk ending
                    // at 42 uses 42; otherwise a previous revision of 41 is used, and
                    // INVALID_REVISION falls back to curRevision, the base revision or the last
                    // applied chunk.
                    long lastProcessedRevision = glueRootRevision ? fetchChunk.revision : (fetchChunk.previousRevision != SVNRepository.INVALID_REVISION ? fetchChunk.previousRevision :
                                                                                      curRevision);
                    // If an unresolvable copy source lies after the processed revision and up to
                    // the target, copy-from arguments are off for this chunk. They also need the
                    // params' consent and neither a glued root nor a first chunk.
                    if (invalidatedRange != null &&
                        new RevisionRange(lastProcessedRevision, RangeBound.EXCLUDING, targetRevision, RangeBound.INCLUDING, Long.MAX_VALUE).
                                overlaps(invalidatedRange)) {
                        fetchChunk.sendCopyFromArgs = false;
                    }
                    fetchChunk.sendCopyFromArgs = fetchChunk.sendCopyFromArgs && params.useCopyFromArgs() && !glueRootRevision && !firstChunk;

                    // Progress is reported from the stored minimal revision, using 0 when none is
                    // stored.
                    if (progressListener != null) {
                        long minimal = context.getSettings().getMinimalRevision(location);
                        if (minimal == SVNRepository.INVALID_REVISION) {
                            minimal = 0;
                        }
                        progressListener.onProgress(minimal, lastProcessedRevision, targetRevision);
                    }

                    long prevRevision = curRevision;

                    // The pipeline's base is the previous chunk's revision; applyChunk rolls the
                    // chunk back before rethrowing any failure.
                    pipeline.setBaseRevision(curRevision);
                    applyChunk(fetchChunk, fetchSession, layout, pipeline,
                            lastProcessedRevision, glueRootRevision, remotePath, pipeline.getFlags(), params.isStrict(), pm);
                    flushGlue(gluedEditor);

                    // After the first applied chunk neither special case holds again.
                    firstChunk = false;
                    glueRootRevision = false;

                    curRevision = fetchChunk.revision;

                    // Stored after each chunk, which is what lets fetchWithRetries resume from the
                    // latest stored revision.
                    updateRevision(fetchSession, fetchChunk.revision);

                    // The invalidated range is trimmed to revisions after this chunk. Example:
                    // range 10..20 with chunk revision 15 becomes 16..20; chunk revision 20 or
                    // later clears it.
                    if (invalidatedRange != null) {
                        if (invalidatedRange.getEnd() <= fetchChunk.revision) {
                            invalidatedRange = null;
                        } else {
                            invalidatedRange = new RevisionRange(Math.max(invalidatedRange.getStart(), fetchChunk.revision + 1), RangeBound.INCLUDING,
                                    invalidatedRange.getEnd(), RangeBound.INCLUDING, Long.MAX_VALUE);
                        }
                    }

                    // Progress counts revisions since the base. Example: base 100, target 200 and
                    // chunk 150 report 50 of 100.
                    pm.setProgress(Math.max(0, fetchChunk.revision - baseRevision), Math.max(0, targetRevision - baseRevision));

                    // Persisting runs only for writable contexts fetching everything: no path
                    // list, no max count, and the default externals policy or none.
                    if (!context.isReadOnly() && params.getPaths() == null &&
                        params.getMaxCount() == SVNRepository.INVALID_REVISION &&
                        (externalsPolicy == null || externalsPolicy == ExternalsPolicy.DEFAULT)) {
                        revisionPersister.persist(context.getGitRepository(), prevRevision, fetchChunk.revision, fetchCounter);
                    }

                } while (fetchCounter.getCount() <= revisionLimit);

            } catch (SVNException e) {
                // SVNKit failures reach the retry loop as FetchException, so they are not retried.
                throw FetchException.wrap(e);
            } finally {
                if (pipeline != null) {
                    pipeline.close();
                }
            }
            // Reached when the loop ends on the revision limit: the checkout and the final store
            // of targetRevision are skipped, so the stored revision stays at the last applied
            // chunk and a later fetch resumes from there.
            return;
        }

        // Checkout happens only after a fetch that ran out of log entries, when it is the first
        // one or nothing is checked out yet (a first fetch resumed after a failure, a cancel or a
        // limit), and only in a non-bare repository. It starts from the explicit start ref, or
        // else the layout's main branch.
        BranchRef firstBranch = params.getStartRef() == null ? layout.getMainBranch() : params.getStartRef();
        WorkingPath workingPath = params.getWorkingPath();
        if ((firstFetch || context.resolveRef(Constants.HEAD) == null) && firstBranch != null && workingPath != null) {
            if (!context.isBare()) {
                checkoutBranch(context, location, targetRevision, workingPath, firstBranch, callback);
            }
        }
        // Revisions after the last applied chunk produced no chunk because none touched the
        // layout, so the whole range up to the target counts as fetched.
        updateRevision(fetchSession, targetRevision);
    }

    protected void updateRevision(FetchSession fetchSession, long revision) {
        // Single-branch and multi-branch fetches store their progress separately, so switching
        // mode does not reuse the other's revision.
        if (isSingleBranch()) {
            fetchSession.storeSingleBranchRevision(revision);
        } else {
            fetchSession.storeRevision(revision);
        }
    }

    private boolean isSingleBranch() {
        return context.isSingleBranch(location);
    }

    private void flushGlue(GluedEditor gluedEditor) {
        FetchParams params = fetchState.getParams();
        // Only glued mode buffers changes in the editor; in plain mode gluedEditor is null and
        // nothing is flushed.
        if (params.isGlued()) {
            gluedEditor.flush();
        }
    }

    private void applyChunk(
            FetchChunk fetchChunk,
            FetchSession fetchSession,
            BranchLayout layout,
            TreeSink treeSink,
            long lastProcessedRevision,
            boolean fullInfo,
            String remotePath,
            ChangeChecker changeTracker, boolean defaultStrict, ProgressMonitor pm) throws FetchException, SVNException {
        try {
            FetchParams params = fetchState.getParams();
            // The per-branch path through fetchMerged is tried only when the params ask for it,
            // the minimal revision is above 1, full info is requested, the location has several
            // branches and the layout is not nested. Otherwise, or when fetchMerged finds no
            // branches and returns false, the chunk goes through a single updateTree. Example:
            // minimal revision 1 always uses updateTree.
            if (!params.isPerBranchFetch() ||
                minimalRevision <= 1 ||
                !fullInfo ||
                isSingleBranch() ||
                layout.isNested() ||
                !fetchMerged(fetchSession, layout, treeSink,
                        fetchChunk.sendCopyFromArgs, fetchChunk.changes, fetchChunk.revision, lastProcessedRevision, fullInfo, remotePath, changeTracker, pm)) {
                updateTree(fetchSession, layout, treeSink,
                        fetchChunk.sendCopyFromArgs, fetchChunk.changes, fetchChunk.revision, lastProcessedRevision, fullInfo, remotePath, changeTracker, defaultStrict, pm);
            }
        } catch (FetchException e) {
            // The chunk is rolled back on either failure type before the same exception is
            // rethrown.
            fetchChunk.rollback();
            throw e;
        } catch (SVNException e) {
            fetchChunk.rollback();
            throw e;
        }
    }

    private FetchChunk collectGlued(LogStream logStream,
                                    GluedEditor gluedEditor,
                                    BranchLayout layout,
                                    boolean firstChunk,
                                    RevisionRange invalidatedRange,
                                    EditorFlag fetchFlags,
                                    ProgressMonitor pm) {
        // Groups consecutive log entries into one chunk. noEntryInLayout stays true until an entry
        // touches the layout or any entry arrives on a first chunk; canRefetch turns false once an
        // accepted entry needs a refetch.
        boolean noEntryInLayout = true;
        boolean canRefetch = true;
        ChangedPathMap changesAggregate = new ChangedPathMap();
        List logEntries = new ArrayList();
        while (logStream.hasNext()) {
            pm.checkCanceled();
            LogEntry logEntry = logStream.next();
            Log.get().debug("Processing log entry for r" + logEntry.getRevision());
            // An unresolvable copy source widens the invalidated range to include this revision.
            // Example: range 5..5 and entry 9 give 5..9; an entry inside the range leaves it
            // unchanged.
            if (logEntry.hasUnresolvableCopySource()) {
                Log.get().debug("The log entry has unresolvable copy source");
                if (invalidatedRange == null) {
                    invalidatedRange = new RevisionRange(logEntry.getRevision(), RangeBound.INCLUDING,
                            logEntry.getRevision(), RangeBound.INCLUDING, Long.MAX_VALUE);
                } else {
                    if (!invalidatedRange.contains(logEntry.getRevision())) {
                        invalidatedRange = new RevisionRange(Math.min(invalidatedRange.getStart(), logEntry.getRevision()), RangeBound.INCLUDING,
                                Math.max(invalidatedRange.getEnd(), logEntry.getRevision()), RangeBound.INCLUDING, Long.MAX_VALUE);
                    }
                }
            }

            // On a first chunk every entry is considered, otherwise only entries touching the
            // layout.
            if (RevisionUtils.touchesLayout(logEntry, layout) || firstChunk) {
                Log.get().debug("The log entry has changes within layout \"" + layout + "\"");
                noEntryInLayout = false;

                boolean ok;
                if (firstChunk) {
                    Log.get().debug("\"First\" fetch");
                    // A first chunk takes an entry only while nothing is glued, so it holds at
                    // most one revision.
                    ok = gluedEditor.getGluedRevisions().length == 0;
                } else {
                    Log.get().debug("\"Normal\" fetch");
                    ok = true;
                }

                if (ok) {
                    Log.get().debug("Checking that the log entry doesn't change any branch");
                    // Once the aggregate is non-empty, an entry changing a path that is itself a
                    // branch ends the chunk.
                    ok = touchesNoBranch(changesAggregate, logEntry, layout);
                }

                if (ok) {
                    Log.get().debug("Checking that the log entry is not copied from another glued revision");
                    // An entry copying from a revision inside the current chunk also ends it,
                    // since that source is not yet applied.
                    ok = !hasCopyFromGlued(logEntries, logEntry);
                }

                if (ok) {
                    Log.get().debug("Checking that the log entry change is distinguishable");
                    // Last check: the aggregate must accept the entry's changes; on success they
                    // are merged into it.
                    ok = changesAggregate.tryAdd(logEntry);
                }

                if (ok) {
                    Log.get().debug("The log entry is good, take it");
                    gluedEditor.addLogEntry(logEntry);
                    logEntries.add(logEntry);
                    canRefetch = canRefetch && !needsRefetch(logEntry, layout, fetchFlags);
                } else {
                    Log.get().debug("The log entry is not good, postpone it");
                    // A rejected entry is pushed back so the next call starts its chunk with it;
                    // the log filter is not applied to it in this call.
                    logStream.pushBack(logEntry);
                    break;
                }
                // Editor settings are reapplied after each accepted entry, so the values current
                // at the last accepted entry are in effect.
                gluedEditor.setFirstFetch(firstChunk);
                gluedEditor.setChangeFilter(changeFilter);
                gluedEditor.setExclusionFilter(exclusionFilter);
                gluedEditor.setCopyTracker(copyTracker);
                gluedEditor.setExternalsPolicy(externalsPolicy);
                gluedEditor.setEntryOrder(entryOrder);

            } else {
                Log.get().debug("The log entry doesn't for have changes within layout \"" + layout + "\"");
            }
            // Every entry consumed by this loop, accepted or outside the layout, passes through
            // the log filter.
            RevisionUtils.applyLogFilter(layout, logEntry, logFilter);
        }
        // Null also when the stream was already empty, which fetchRevisions takes as the end.
        if (noEntryInLayout) {
            return null;
        }
        long[] revisions = gluedEditor.getGluedRevisions();
        StringBuilder msg = new StringBuilder("Glued " + revisions.length + " revisions: ");
        for (int i = 0; i < revisions.length; i++) {
            msg.append(revisions[i]);
            if (i != revisions.length - 1) {
                msg.append(',').append(' ');
            }
        }
        Log.get().warn(msg.toString());
        gluedEditor.setRevisionFilter(revisionFilter);
        boolean rootChanged = containsRoot(logEntries);
        // Example: glued revisions 40..44 without a root change give previous revision 39; a root
        // change, or a first glued revision of 0, gives INVALID_REVISION.
        long previousRevision = !rootChanged && revisions[0] > 0 ? revisions[0] - 1 : SVNRepository.INVALID_REVISION;
        return new FetchChunk(this, canRefetch, changesAggregate.getRevision(), changesAggregate, logEntries,
                previousRevision, invalidatedRange);
    }

    private boolean hasCopyFromGlued(List gluedEntries, LogEntry current) {
        // Returns true when any change in the current entry copies from a revision at or after the
        // first glued revision. Example: first glued 40 and a copy from r42 end the chunk; a copy
        // from r39 does not.
        if (gluedEntries.size() == 0) {
            return false;
        }
        LogEntry first = (LogEntry) gluedEntries.get(0);
        long firstRevision = first.getRevision();
        ChangedPathMap changes = current.getChanges();
        Set keys = changes.getPaths();
        for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
            String changedPath = (String)iterator.next();
            PathChange pathChange = changes.get(changedPath);
            if (pathChange.isCopy() && pathChange.getCopyPath() != null && pathChange.getCopyRevision() != SVNRepository.INVALID_REVISION) {
                if (pathChange.getCopyRevision() >= firstRevision) {
                    return true;
                }

            }
        }
        return false;
    }

    private FetchChunk collectPlain(LogStream logStream,
                                    PlainEditor plainEditor,
                                    BranchLayout layout,
                                    boolean firstChunk,
                                    RevisionRange invalidatedRange,
                                    EditorFlag fetchFlags,
                                    ProgressMonitor pm) {
        // Plain mode takes one entry per chunk: entries outside the layout are skipped unless this
        // is a first chunk, and the first kept entry is returned at once.
        boolean canRefetch = true;
        while (logStream.hasNext()) {
            pm.checkCanceled();
            LogEntry logEntry = logStream.next();
            Log.get().debug("Processing log entry for r" + logEntry.getRevision());
            boolean skip = !RevisionUtils.touchesLayout(logEntry, layout) && !firstChunk;
            // canRefetch also accounts for skipped entries read before the kept one.
            canRefetch = canRefetch && !needsRefetch(logEntry, layout, fetchFlags);
            if (skip) {
                Log.get().debug("The log entry doesn't for have changes within layout \"" + layout + "\"");
            } else {
                    plainEditor.setLogEntry(logEntry);
                    plainEditor.setFirstFetch(firstChunk);
                    plainEditor.setExclusionFilter(exclusionFilter);
                    plainEditor.setCopyTracker(copyTracker);
                    plainEditor.setRevisionFilter(revisionFilter);
                    plainEditor.setChangeFilter(changeFilter);
                    plainEditor.setExternalsPolicy(externalsPolicy);
                    plainEditor.setEntryOrder(entryOrder);
            }
            RevisionUtils.applyLogFilter(layout, logEntry, logFilter);

            if (!skip) {
                boolean rootChanged = hasRootChange(logEntry);
                // Example: r57 without a root change gives previous revision 56; with a root
                // change, or at r0, INVALID_REVISION.
                long previousRevision = !rootChanged && logEntry.getRevision() > 0 ? logEntry.getRevision() - 1 : SVNRepository.INVALID_REVISION;
                return new FetchChunk(this, canRefetch, logEntry.getRevision(), logEntry.getChanges(),
                        Collections.singletonList(logEntry), previousRevision, invalidatedRange);
            }
        }
        // Null when the stream ends before any entry is kept.
        return null;
    }

    private boolean touchesNoBranch(ChangedPathMap changesAggregate, LogEntry logEntry, BranchLayout layout) {
        // Anything is accepted into an empty aggregate; afterwards an entry changing any exact
        // branch path is refused, so such an entry starts its own chunk.
        if (changesAggregate.isEmpty()) {
            return true;
        }
        for (Iterator iterator = logEntry.getChanges().getPaths().iterator(); iterator.hasNext(); ) {
            String path = (String)iterator.next();
            BranchRef branch = layout.getBranch(path);
            if (branch != null) {
                return false;
            }
        }
        return true;
    }

    private boolean hasRootChange(@NotNull LogEntry logEntry) {
        Set keys = logEntry.getChanges().getPaths();
        for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
            String path = (String)iterator.next();
            // The empty path is the root of the fetched remote path.
            if (path.length() == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean containsRoot(@NotNull Collection logEntries) {
        for (Iterator iterator = logEntries.iterator(); iterator.hasNext(); ) {
            LogEntry logEntry = (LogEntry)iterator.next();
            if (hasRootChange(logEntry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks out the branch ref into workingPath, completes the checkout, records tracking for the
     * location, then asks the callback to refresh; an IOException from the refresh becomes a
     * FetchException.
     */
    @SneakyThrows
    static void checkoutBranch(@NotNull RepoContext r,
                               @NotNull RepoLocation location,
                               long revision,
                               @NotNull WorkingPath workingPath,
                               @NotNull BranchRef firstBranch,
                               @NotNull FetchCallback callback) {
        Log.get().info("Checking out " + firstBranch.getRefName() + " as " + workingPath + " to the working tree");
        CheckoutHelper.checkout(r, workingPath, r.resolveRef(firstBranch.getRefName()), true);
        CheckoutHelper.finishCheckout(r, workingPath);
        Log.get().info("Setting  " + workingPath + " to track " + firstBranch.getRefName());
        r.setTracking(workingPath, location, firstBranch);
        try {
            callback.refresh(r, CheckoutMode.DEFAULT, true);
        } catch (IOException e) {
            throw FetchException.wrap(e);
        }
    }

    private void updateTree(
            FetchSession fetchSession,
            BranchLayout layout,
            TreeSink treeSink,
            boolean sendCopyFromArgs,
            ChangedPathMap changesAggregate,
            long baseRevision,
            long lastProcessedRevision,
            boolean doFullVerification,
            @NotNull String remotePath,
            ChangeChecker changeTracker,
            boolean defaultStrict, ProgressMonitor pm) throws FetchException, SVNException {
        // With full verification the root is reported at the base revision and the branch
        // directories are added. Otherwise only the paths collected from the changes are reported,
        // at the last processed revision.
        UpdateReporter updateReporter = new UpdateReporter();
        updateReporter.setPath("", doFullVerification ? baseRevision : lastProcessedRevision, doFullVerification, SVNDepth.INFINITY);

        Set branchCreations = new HashSet();
        Set branchRemovals = new HashSet();
        if (doFullVerification) {
            // With full verification the branch directories are added to the report; otherwise
            // collectChanges fills the report plus the sets of branch creations and removals,
            // which stay empty in the first case.
            updateReporter = addDirectoryTree(fetchSession, layout, updateReporter, baseRevision);
        } else {
            updateReporter = collectChanges(
                    fetchSession, layout, updateReporter, branchCreations, branchRemovals,
                    baseRevision, lastProcessedRevision, changesAggregate, true, changeTracker, defaultStrict);
        }
        // The prefix sink is used only for a non-empty remote path. Branch removals go into the
        // update; branch creations are switched afterwards, each from its copy source at its copy
        // revision.
        runUpdate(fetchSession, (remotePath.length() == 0) ? treeSink :
                  new PrefixSink(treeSink, remotePath),
                sendCopyFromArgs, branchRemovals, baseRevision, updateReporter, pm);
        for (Iterator iterator = branchCreations.iterator(); iterator.hasNext(); ) {
            PathChange pathChange = (PathChange)iterator.next();
            switchBranch(fetchSession, treeSink, updateReporter, baseRevision,
                    pathChange.getPath(),
                    pathChange.getCopyPath(),
                    pathChange.getCopyRevision(), pm);
        }
    }

    private boolean fetchMerged(
            FetchSession fetchSession,
            BranchLayout layout,
            TreeSink treeSink,
            boolean sendCopyFromArgs,
            ChangedPathMap changesAggregate,
            long baseRevision,
            long lastProcessedRevision,
            boolean doFullVerification,
            @NotNull String remotePath,
            ChangeChecker changeTracker, ProgressMonitor pm) throws FetchException, SVNException {
        // Branches are listed at the chunk's revision; an empty or null list returns false, so
        // applyChunk falls back to updateTree.
        List all = listBranches(fetchSession, layout, baseRevision);
        if (all == null || all.size() == 0) {
            return false;
        }
        String first = (String)all.get(0);
        // The first listed branch is fetched in full by its own update; every other branch is then
        // switched from a branch already done.
        fetchSingleBranch(fetchSession, treeSink, sendCopyFromArgs, baseRevision, pm, first);
        Map copySources = new HashMap();
        Map copySourceRevisions = new HashMap();
        // Fills the two maps and may remove unreadable branches from all.
        resolveCopySources(fetchSession, all, baseRevision, copySources, copySourceRevisions);
        Set done = new HashSet();
        done.add(first);
        UpdateReporter updateReporter = new UpdateReporter();
        // Batch mode is off while the switches run and turned back on once they finish.
        fetchSession.setBatchMode(false);
        for (int i = 1; i < all.size(); i++) {
            // pickNextBranch returns null only when no branch in all is pending, so each iteration
            // switches one new branch.
            BranchPair pair = pickNextBranch(first, all, done, copySources, copySourceRevisions);
            if (pair == null) {
                break;
            }
            switchBranch(fetchSession, treeSink, updateReporter, baseRevision,
                    pair.branch,
                    pair.source,
                    baseRevision, pm);
            done.add(pair.branch);
        }
        fetchSession.setBatchMode(true);
        // Every listed branch must have been handled by the end.
        Log.assertEquals(done.size(), all.size());
        return true;
    }

    /**
     * Looks at pending branches with a known copy source and compares their copy revision with
     * those of branches already done. With sameSourceOnly, only done branches sharing the same
     * source are compared. With closestRevision, the pair with the smallest revision distance
     * wins. Without it, the last pair compared is kept, and a branch whose own source is done
     * returns at once. Returns null when no candidate exists.
     */
    private BranchPair pickBranch(List all, Set done, Map copySources, Map copySourceRevisions, boolean sameSourceOnly, boolean closestRevision) {
        String bestBranch = null;
        String bestSource = null;
        long smallestDelta = Long.MAX_VALUE;
        for (int i = 0; i < all.size(); i++) {
            String cur = (String)all.get(i);
            if (done.contains(cur)) {
                continue;
            }
            String source = (String)copySources.get(cur);
            Long sourceRevision = (Long)copySourceRevisions.get(cur);
            if (source == null || sourceRevision == null) {
                continue;
            }
            // Possible sources are the map's keys, limited to branches already done and, with
            // sameSourceOnly, to those sharing cur's source.
            Set entries = copySourceRevisions.entrySet();
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                String doneBranch = (String)entry.getKey();
                Long doneRevision = (Long)entry.getValue();
                if (sameSourceOnly) {
                    String doneSource = (String)copySources.get(doneBranch);
                    if (doneSource == null || !doneSource.equals(source)) {
                        continue;
                    }
                }
                if (!done.contains(doneBranch)) {
                    continue;
                }

                // Example: cur copied at r120 and a done branch at r100 give a distance of 20,
                // which replaces an earlier best of 35 when closestRevision is set.
                long delta = doneRevision == null ? Long.MAX_VALUE : Math.abs(sourceRevision.intValue() - doneRevision.intValue());
                if (!closestRevision || delta < smallestDelta) {
                    bestBranch = cur;
                    bestSource = doneBranch;
                    smallestDelta = delta;
                }
            }
            if (!closestRevision && done.contains(source)) {
                return new BranchPair(cur, source);
            }
        }
        if (bestBranch != null) {
            return new BranchPair(bestBranch, bestSource);
        }
        return null;
    }

    private BranchPair pickNextBranch(
            String branch,
            List all,
            Set done,
            Map copySources,
            Map copySourceRevisions) {

        // Preference order: the closest done branch with the same source, then any such branch,
        // then the closest done branch with a known copy revision. Each pickBranch call returns
        // null when no pending branch has a known source.
        BranchPair sameSourceClosest = pickBranch(all, done, copySources, copySourceRevisions, true, true);
        if (sameSourceClosest != null) {
            return sameSourceClosest;
        }

        BranchPair sameSource = pickBranch(all, done, copySources, copySourceRevisions, true, false);
        if (sameSource != null) {
            return sameSource;
        }

        BranchPair closest = pickBranch(all, done, copySources, copySourceRevisions, false, true);
        if (closest != null) {
            return closest;
        }

        // Last resort: the first pending branch is switched from the first branch, which
        // fetchMerged fetched in full.
        for (int i = 0; i < all.size(); i++) {
            String cur = (String)all.get(i);
            if (done.contains(cur)) {
                continue;
            }
            return new BranchPair(cur, branch);
        }
        return null;
    }

    private void resolveCopySources(
            FetchSession fetchSession,
            List all,
            long baseRevision,
            Map copySources,
            Map copySourceRevisions) throws FetchException, SVNException {

        // For each branch, finds the oldest revision in range that touched it and, if that
        // revision copied the branch from a path under the remote root, records the source
        // relative to the root and its copy revision.
        String remoteRoot = fetchSession.getRemotePath();
        Set skipped = new HashSet();
        SVNRepository repository = fetchSession.getRepository();

        for (int i = 0; i < all.size(); i++) {
            final String branchPath = (String)all.get(i);
            List entries = new ArrayList();
            try {
                // Changed paths are requested, history stops at copies, and with a limit of one
                // and a start below baseRevision only the oldest entry arrives.
                repository.log(new String[]{branchPath}, Math.max(1, minimalRevision),
                        baseRevision, true, true, 1, new ISVNLogEntryHandler() {
                            public void handleLogEntry(SVNLogEntry svnLogEntry) {
                                entries.add(svnLogEntry);
                            }
                        });
            } catch (SVNAuthenticationException e) {
                Log.get().info("Branch \"" + branchPath + "\" is not available, skip it");
                skipped.add(branchPath);
            }
            if (entries.size() == 0) {
                continue;
            }
            SVNLogEntry firstEntry = (SVNLogEntry)entries.get(0);
            // Changed paths are keyed by absolute path, so the root-relative branch path is joined
            // with the remote root and given a leading slash. Example: root "project" and branch
            // "branches/x" look up "/project/branches/x".
            SVNLogEntryPath changedPath = firstEntry.getChangedPaths().get('/' + PathUtils.join(remoteRoot, branchPath));
            if (changedPath == null) {
                continue;
            }
            String copyPath = changedPath.getCopyPath();
            if (copyPath == null) {
                continue;
            }
            copyPath = copyPath.substring("/".length());
            // Sources outside the remote root are not recorded, so those branches have no known
            // source.
            if (PathUtils.isUnder(copyPath, remoteRoot, true)) {
                String branchedFrom = PathUtils.relativize(remoteRoot, copyPath);
                copySourceRevisions.put(branchPath, changedPath.getCopyRevision());
                copySources.put(branchPath, branchedFrom);
            }
        }

        // Skipped branches leave all and both maps. Any branch whose source was skipped is pointed
        // at the layout's main branch if it is still listed, else at the first remaining branch.
        if (skipped.size() > 0) {
            for (Iterator iterator = skipped.iterator(); iterator.hasNext(); ) {
                String s = (String)iterator.next();
                all.remove(s);
                copySources.remove(s);
                copySourceRevisions.remove(s);

            }
            BranchRef masterRef = fetchSession.getRemoteBranch().getLayout().getMainBranch();
            String masterPath = masterRef == null ? null : masterRef.getPath();
            if (masterPath != null && !all.contains(masterPath)) {
                masterPath = null;
            }
            if (masterPath == null) {
                masterPath = (String)all.get(0);
            }
            for (Iterator iterator = copySources.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry entry = (Map.Entry)iterator.next();
                if (skipped.contains(entry.getValue())) {
                    entry.setValue(masterPath);
                }
            }
        }
    }

    private void fetchSingleBranch(
            FetchSession fetchSession,
            TreeSink treeSink,
            boolean sendCopyFromArgs,
            long baseRevision,
            ProgressMonitor pm,
            String first) throws FetchException, SVNException {
        // Reports every ancestor of the branch at baseRevision and then deletes the branch path
        // itself from the report, so the update delivers the whole branch as new.
        UpdateReporter updateReporter = new UpdateReporter();
        Iterator iterator = PathUtils.ancestors(first, 0, false).iterator();
        while (iterator.hasNext()) {
            String partial = (String)iterator.next();
            updateReporter.setPath(partial, baseRevision);
        }
        updateReporter.deletePath(first);
        runUpdate(fetchSession, treeSink, sendCopyFromArgs, Collections.emptySet(), baseRevision, updateReporter, pm);
    }

    private void runUpdate(
            FetchSession fetchSession,
            TreeSink treeSink,
            boolean sendCopyFromArgs,
            Set branchRemovals,
            long baseRevision,
            UpdateReporter updateReporter, ProgressMonitor pm) throws FetchException, SVNException {
        updateReporter.logTo(Log.get());
        TreeBuilder actualSink = new TreeBuilder(treeSink);
        for (Iterator it = branchRemovals.iterator(); it.hasNext(); ) {
            PathChange pc = (PathChange)it.next();
            actualSink.addRemoval(pc);
        }
        // The editor is wrapped so each call checks the progress monitor for cancellation; queued
        // removals reach the sink through the TreeBuilder.
        ISVNEditor editor = SVNCancellableEditor.newInstance(
                new EditorAdapter(actualSink), new CancelHandler(pm), SVNDebugLog.getDefaultLog());
        SVNRepository repository = fetchSession.getRepository();
        // Updates to baseRevision with no target and infinite depth; the report describes the
        // local side, and sendCopyFromArgs asks the server to include copy sources.
        repository.update(baseRevision, null, SVNDepth.INFINITY, sendCopyFromArgs, updateReporter, editor);
    }

    private UpdateReporter collectChanges(
            @NotNull FetchSession fetchSession,
            @NotNull BranchLayout layout,
            @NotNull UpdateReporter updateReporter, @NotNull Set branchCreations,
            @NotNull Set branchRemovals,
            long baseRevision,
            long lastProcessedRevision,
            @NotNull ChangedPathMap changesAggregate,
            boolean inlineLocalChanges,
            @Nullable ChangeChecker changeTracker,
            boolean defaultStrict) throws FetchException {
        // Listed at most once, at the last processed revision. Its last branch serves as the base
        // for branches created without a usable copy source.
        List lazyBranchList = null;
        // Records per branch path what happened: 'A' added, 'D' deleted, 'R' present on both sides
        // of a replace, 'M' modified. addRenamedPaths reads it.
        Map createdPaths = new HashMap();
        ChangedPathMap additionallyChangedPaths = new ChangedPathMap();
        // Changes are first reduced to layout paths, where a change inside a branch becomes an 'M'
        // on the branch, then changes under a structural change are dropped.
        Set<PathChange> collapsedChanges = collapseChanges(filterRelevantChanges(changesAggregate, layout, additionallyChangedPaths));
        // Pass one reports at baseRevision the ancestors of every structural change and of every
        // change to a branch path.
        for (PathChange pathChange : collapsedChanges) {
            if (!isStructural(pathChange) && layout.getBranch(pathChange.getPath()) == null) {
                continue;
            }
            for (String partialPath : PathUtils.ancestors(pathChange.getPath(), 0, false)) {
                updateReporter.setPath(partialPath, baseRevision);
            }
        }

        // Pass two handles deletions: a deleted branch is removed directly; for any other deleted
        // path, the branches under it are listed at lastProcessedRevision, where they still exist,
        // and removed.
        for (PathChange pathChange : collapsedChanges) {
            if (!pathChange.isDeleted()) {
                continue;
            }
            if (layout.getBranch(pathChange.getPath()) != null) {
                branchRemovals.add(pathChange);
                createdPaths.put(pathChange.getPath(), 'D');
            } else {
                try {
                    List descendantBranches = listBranchesUnder(fetchSession, layout, pathChange.getPath(), lastProcessedRevision);
                    if (descendantBranches != null) {
                        for (String branchPath : (List<String>) descendantBranches) {
                            branchRemovals.add(new PathChange(branchPath, lastProcessedRevision, 'D', false));
                            createdPaths.put(branchPath, 'D');
                        }
                    }
                } catch (SVNException e) {
                    throw FetchException.wrap(e);
                }
            }
        }

        // Pass three handles structural changes to paths above branches; changes to branch paths
        // are left to pass four.
        for (PathChange pathChange : collapsedChanges) {
            if (!isStructural(pathChange) || pathChange.isDeleted()) {
                continue;
            }
            if (layout.getBranch(pathChange.getPath()) != null) {
                continue;
            }
            // For an added or copied parent, each branch under it at baseRevision comes from the
            // same-named branch under the copy source, if that is a directory at the copy
            // revision. Example: "releases" copied from "old" at r10 makes "releases/a" come from
            // "old/a" at r10. Otherwise the last branch listed at lastProcessedRevision is used,
            // and failing that the branch is reported as new.
            if (pathChange.isAdded() || pathChange.isModified()) {
                Log.assertNotNull(Boolean.valueOf(pathChange.isCopy()));
                try {
                    List descendantBranches = listBranchesUnder(fetchSession, layout, pathChange.getPath(), baseRevision);
                    if (descendantBranches != null) {
                        for (String branchPath : (List<String>) descendantBranches) {
                            BranchRef intendedRef = null;
                            if (pathChange.isDirectCopy()) {
                                String relativeCopyPath = PathUtils.relativize(pathChange.getPath(), branchPath);
                                intendedRef = layout.getBranch(PathUtils.join(pathChange.getSourcePath(), relativeCopyPath));
                            }
                            long copyOrigin = pathChange.getCopyRevision();
                            if (intendedRef != null && !isDirPath(fetchSession, intendedRef.getPath(), copyOrigin)) {
                                intendedRef = null;
                            }
                            if (intendedRef == null && inlineLocalChanges) {
                                if (lazyBranchList == null) {
                                    lazyBranchList = listBranches(fetchSession, layout, lastProcessedRevision);
                                }
                                if (lazyBranchList.size() > 0) {
                                    intendedRef = layout.getBranch((String)lazyBranchList.get(lazyBranchList.size() - 1));
                                    copyOrigin = lastProcessedRevision;
                                }
                            }
                            if (intendedRef != null) {
                                branchCreations.add(new PathChange(branchPath, baseRevision, intendedRef.getPath(),
                                        copyOrigin, 'A', false));
                                createdPaths.put(branchPath, 'A');
                            } else {
                                Iterator iterator = PathUtils.ancestors(branchPath,
                                        PathUtils.depth(pathChange.getPath()), false).iterator();
                                while (iterator.hasNext()) {
                                    String partial = (String)iterator.next();
                                    updateReporter.setPath(partial, baseRevision);
                                }
                                // Strict mode reports the new branch at baseRevision with the flag
                                // set and infinite depth; otherwise it is deleted from the report.
                                if (defaultStrict) {
                                    updateReporter.setPath(branchPath, baseRevision, true, SVNDepth.INFINITY);
                                } else {
                                    updateReporter.deletePath(branchPath);
                                }
                                createdPaths.put(branchPath, 'A');
                            }
                        }
                    }
                } catch (SVNException e) {
                    throw FetchException.wrap(e);
                }
            } else if (pathChange.isReplaced()) {
                try {
                    // Both listings use the replaced path. Example: old {a, b} and new {b, c} give
                    // removed {a}, created {c} and kept {b}.
                    Set oldBranches = new HashSet(listBranchesUnder(fetchSession, layout, pathChange.getPath(), lastProcessedRevision));
                    Set newBranches = new HashSet(listBranchesUnder(fetchSession, layout, pathChange.getPath(), baseRevision));
                    Set removedBranches = new HashSet(oldBranches.size());
                    Set createdBranches = new HashSet(newBranches.size());
                    Set renamedBranches = new HashSet(oldBranches.size());
                    removedBranches.addAll(oldBranches);
                    removedBranches.removeAll(newBranches);
                    createdBranches.addAll(newBranches);
                    createdBranches.removeAll(oldBranches);
                    renamedBranches.addAll(oldBranches);
                    renamedBranches.removeAll(removedBranches);
                    Iterator iterator;
                    for (iterator = removedBranches.iterator(); iterator.hasNext(); ) {
                        String removedBranch = (String)iterator.next();
                        branchRemovals.add(new PathChange(removedBranch, lastProcessedRevision, 'D', false));
                        createdPaths.put(removedBranch, 'D');
                    }
                    String newBasePath = null;
                    // With inline changes, created branches take an old branch as base, or else
                    // the last branch listed at lastProcessedRevision.
                    if (inlineLocalChanges) {
                        if (oldBranches.size() > 0) {
                            newBasePath = (String)oldBranches.iterator().next();
                        }
                        if (newBasePath == null) {
                            if (lazyBranchList == null) {
                                lazyBranchList = listBranches(fetchSession, layout, lastProcessedRevision);
                            }
                            if (lazyBranchList.size() > 0) {
                                newBasePath = (String)lazyBranchList.get(lazyBranchList.size() - 1);
                            }
                        }
                    }
                    if (newBasePath == null) {
                        // no base branch: report these branches as new
                        for (iterator = createdBranches.iterator(); iterator.hasNext(); ) {
                            String createdBranch = (String)iterator.next();
                            Iterator iterator1 = PathUtils.ancestors(createdBranch,
                                    PathUtils.depth(pathChange.getPath()), false).iterator();
                            while (iterator1.hasNext()) {
                                String partial = (String)iterator1.next();
                                updateReporter.setPath(partial, baseRevision);
                            }
                            if (defaultStrict) {
                                updateReporter.setPath(createdBranch, baseRevision, true, SVNDepth.INFINITY);
                            } else {
                                updateReporter.deletePath(createdBranch);
                            }
                            createdPaths.put(createdBranch, 'A');
                        }
                    } else {
                        // create these branches from the base branch
                        BranchRef intendedRef = layout.getBranch(newBasePath);
                        Log.assertNotNull(intendedRef);
                        for (iterator = createdBranches.iterator(); iterator.hasNext(); ) {
                            String branchPath = (String)iterator.next();
                            branchCreations.add(new PathChange(branchPath,
                                    baseRevision,
                                    intendedRef.getPath(),
                                    lastProcessedRevision, 'A', false));
                            createdPaths.put(branchPath, 'A');
                        }
                    }
                    for (iterator = renamedBranches.iterator(); iterator.hasNext(); ) {
                        String branchPath = (String)iterator.next();
                        Iterator iterator1 = PathUtils.ancestors(branchPath,
                                PathUtils.depth(pathChange.getPath()), false).iterator();
                        while (iterator1.hasNext()) {
                            String partial = (String)iterator1.next();
                            updateReporter.setPath(partial, baseRevision);
                        }
                        // Branches present on both sides are reported at the last processed
                        // revision.
                        updateReporter.setPath(branchPath, lastProcessedRevision);
                        // 'R' lets addRenamedPaths handle paths inside these branches, since it
                        // skips only 'D' and unrecorded branches.
                        createdPaths.put(branchPath, 'R');
                    }
                } catch (SVNException e) {
                    throw FetchException.wrap(e);
                }
            }
        }

        // Pass four handles changes to branch paths themselves.
        for (PathChange pathChange : collapsedChanges) {
            BranchRef ref = layout.getBranch(pathChange.getPath());
            if (ref != null) {
                if (isStructural(pathChange)) {
                    if (pathChange.isDeleted()) {
                        branchRemovals.add(pathChange);
                        createdPaths.put(pathChange.getPath(), 'D');
                    } else if (pathChange.isAdded() || pathChange.isModified()) {
                        // a direct copy of another branch is switched from that branch
                        boolean immediateCopy = pathChange.isDirectCopy();
                        // a source that the branch roots leave out has no tree to switch from
                        if (immediateCopy) {
                            immediateCopy = layout.getBranch(pathChange.getCopyPath()) != null &&
                                            fetchedRoots(fetchSession).mapPath(pathChange.getCopyPath()) != null;
                        }
                        if (immediateCopy) {
                            branchCreations.add(pathChange);
                        } else {
                            try {
                                String newBasePath = null;
                                // The fallback base is used only when the new branch is a
                                // directory at baseRevision.
                                if (inlineLocalChanges && isDirPath(fetchSession, pathChange.getPath(), baseRevision)) {
                                    if (lazyBranchList == null) {
                                        lazyBranchList = listBranches(fetchSession, layout, lastProcessedRevision);
                                    }
                                    if (lazyBranchList.size() > 0) {
                                        newBasePath = (String)lazyBranchList.get(lazyBranchList.size() - 1);
                                    }
                                }
                                if (newBasePath != null) {
                                    BranchRef intendedRef = layout.getBranch(newBasePath);
                                    Log.assertNotNull(intendedRef);
                                    branchCreations.add(new PathChange(pathChange.getPath(),
                                            baseRevision,
                                            intendedRef.getPath(),
                                            lastProcessedRevision, 'A', false));
                                    createdPaths.put(pathChange.getPath(), 'A');
                                } else {
                                    if (defaultStrict) {
                                        updateReporter.setPath(pathChange.getPath(), baseRevision, true, SVNDepth.INFINITY);
                                    } else {
                                        updateReporter.deletePath(pathChange.getPath());
                                    }
                                    createdPaths.put(pathChange.getPath(), 'A');
                                }
                            } catch (SVNException e) {
                                throw FetchException.wrap(e);
                            }
                        }
                    } else if (pathChange.isReplaced()) {
                        // A replaced branch is reported at lastProcessedRevision and marked 'R'.
                        updateReporter.setPath(pathChange.getPath(), lastProcessedRevision);
                        createdPaths.put(pathChange.getPath(), 'R');
                    }
                } else if (pathChange.isAdded()) {
                    try {
                        // A non-structural add of a branch path follows the same rules: it is
                        // created from the last listed branch when inline changes are on and the
                        // path is a directory, else reported as new.
                        String newBasePath = null;
                        if (inlineLocalChanges && isDirPath(fetchSession, pathChange.getPath(), baseRevision)) {
                            if (lazyBranchList == null) {
                                lazyBranchList = listBranches(fetchSession, layout, lastProcessedRevision);
                            }
                            if (lazyBranchList.size() > 0) {
                                newBasePath = (String)lazyBranchList.get(lazyBranchList.size() - 1);
                            }
                        }
                        if (newBasePath != null) {
                            BranchRef intendedRef = layout.getBranch(newBasePath);
                            Log.assertNotNull(intendedRef);
                            branchCreations.add(new PathChange(pathChange.getPath(),
                                    baseRevision,
                                    intendedRef.getPath(),
                                    lastProcessedRevision, 'A', false));
                            createdPaths.put(pathChange.getPath(), 'A');
                        } else {
                            if (defaultStrict) {
                                updateReporter.setPath(pathChange.getPath(), baseRevision, true, SVNDepth.INFINITY);
                            } else {
                                updateReporter.deletePath(pathChange.getPath());
                            }
                            createdPaths.put(pathChange.getPath(), 'A');
                        }
                    } catch (SVNException e) {
                        throw FetchException.wrap(e);
                    }
                } else if (pathChange.isModified()) {
                    // An 'M' here includes the synthetic changes filterRelevantChanges made for
                    // edits inside the branch.
                    updateReporter.setPath(pathChange.getPath(), lastProcessedRevision);
                    createdPaths.put(pathChange.getPath(), 'M');
                }
            }
        }

        // Paths inside branches are added to the report only in strict mode.
        if (defaultStrict) {
            addRenamedPaths(layout, updateReporter, baseRevision, lastProcessedRevision, additionallyChangedPaths,
                    createdPaths, branchCreations, changeTracker);
        }
        return updateReporter;
    }

    private void addRenamedPaths(
            @NotNull BranchLayout layout,
            @NotNull UpdateReporter updateReporter,
            long baseRevision,
            long lastProcessedRevision,
            @NotNull ChangedPathMap additionallyChangedPaths,
            @NotNull Map createdPaths,
            @NotNull Set branchCreations,
            @NotNull ChangeChecker changeTracker) {
        Set loaded = new HashSet();

        // Sorting puts parents before their children, so once a path is loaded, later paths
        // beneath it are skipped by the ancestor check below.
        List changedList = new ArrayList(additionallyChangedPaths.getPaths());
        Collections.sort(changedList, SVNPathUtil.PATH_COMPARATOR);
        changedPaths:
        for (String path : (List<String>) changedList) {
            // Only paths strictly inside a branch are handled.
            BranchRef branchRef = layout.findBranchContaining(path);
            if (branchRef != null && !branchRef.getPath().equals(path)) {
                String branchPath = branchRef.getPath();
                // Branches being created are switched as a whole, so their inner paths need no
                // entry.
                for (PathChange branchCreation : (Set<PathChange>) branchCreations) {
                    if (branchCreation.getPath().equals(branchPath)) {
                        continue changedPaths;
                    }
                }
                Character creationType = (Character)createdPaths.get(branchPath);
                // The branch must have been recorded by collectChanges and not deleted, and the
                // path itself must not be deleted.
                if (creationType == null || creationType == 'D' || additionallyChangedPaths.get(path).isDeleted()) {
                    continue;
                }

                for (String partial : PathUtils.ancestors(path, PathUtils.depth(branchPath) + 1, false)) {
                    if (loaded.contains(partial)) {
                        continue changedPaths;
                    }
                }
                String renamePath = branchRef.relativize(path);
                // The path is widened to its highest ancestor inside the branch that the change
                // tracker still matches. Example: for "a/b/c", if "a/b" matches and "a" does not,
                // "a/b" is reported.
                if (!changeTracker.matches(branchRef, renamePath, true)) {
                    continue;
                }
                while (true) {
                    String parent = PathUtils.getParent(renamePath);
                    if (parent.length() == 0 ||
                            !changeTracker.matches(branchRef, parent, true)) {
                        break;
                    }
                    renamePath = parent;
                }

                String destinationPath = PathUtils.join(branchPath, renamePath);
                // Under an added branch every level is reported at baseRevision with the flag set;
                // otherwise levels go at lastProcessedRevision until one is added or copied, after
                // which the rest follow the added rule.
                boolean explicitlyCreated = creationType == 'A';
                for (String partial : PathUtils.ancestors(destinationPath,
                        PathUtils.depth(branchPath) + 1, false)) {
                    if (explicitlyCreated) {
                        updateReporter.setPath(partial, baseRevision, true, SVNDepth.INFINITY);
                    } else {
                        PathChange pc = additionallyChangedPaths.get(partial);
                        if (pc != null && (pc.isAdded() || (pc.isModified() && pc.getSourcePath() != null))) {
                            explicitlyCreated = true;
                            updateReporter.setPath(partial, baseRevision, true, SVNDepth.INFINITY);
                        } else {
                            updateReporter.setPath(partial, lastProcessedRevision);
                        }
                    }
                }
                // The destination itself is reported at baseRevision with depth exclude and
                // recorded as loaded.
                updateReporter.setPath(destinationPath, baseRevision, false, SVNDepth.EXCLUDE);
                loaded.add(destinationPath);
            }
        }
    }

    private UpdateReporter addDirectoryTree(
            FetchSession fetchSession,
            BranchLayout layout,
            UpdateReporter updateReporter,
            long baseRevision) throws FetchException, SVNException {

        // Reports the root at baseRevision and each branch under it with the flag set, but only
        // when 1 to 16 branches are found; otherwise the report is returned unchanged.
        List directories = listBranchesUnder(fetchSession, layout, "", baseRevision);
        if (directories == null || directories.size() == 0 || directories.size() > 16) {
            return updateReporter;
        }
        updateReporter.setPath("", baseRevision, false, SVNDepth.INFINITY);

        for (Iterator iterator = directories.iterator(); iterator.hasNext(); ) {
            String path = (String) iterator.next();
            updateReporter.setPath(path, baseRevision, true, SVNDepth.INFINITY);
        }
        return updateReporter;

    }

    /**
     * Keeps changes to layout paths as they are. A change inside a branch is recorded in
     * additionallyChangedPaths and represented by an 'M' on the branch path, unless the branch
     * path itself changed. Changes outside both are dropped. Example: a modified
     * "trunk/src/A.java" becomes an 'M' on "trunk".
     */
    @NotNull
    private static ChangedPathMap filterRelevantChanges(
            @NotNull ChangedPathMap changes, @NotNull BranchLayout layout, @NotNull ChangedPathMap additionallyChangedPaths) {
        ChangedPathMap filteredChanges = new ChangedPathMap();
        Set keys = changes.getPaths();
        for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
            String changedPath = (String)iterator.next();
            PathChange pathChange = changes.get(changedPath);
            if (layout.isLayoutPath(changedPath, false)) {
                filteredChanges.put(pathChange);
                continue;
            }
            BranchRef branch = layout.findBranchContaining(changedPath);
            if (branch != null) {
                if (changes.get(branch.getPath()) == null) {
                    filteredChanges.put(new PathChange(branch.getPath(),
                            pathChange.getRevision(), 'M', false));
                }
                additionallyChangedPaths.put(pathChange);
            }
        }
        return filteredChanges;
    }

    /**
     * Keeps only topmost structural changes: a change below a kept structural change is skipped,
     * and keeping a structural change removes entries recorded below it. Example: "branches"
     * replaced with "branches/x" added keeps only "branches"; under a plain modification both
     * would stay.
     */
    @NotNull
    private static Set collapseChanges(@NotNull ChangedPathMap changes) {
        Map collapsedChanges = new HashMap();
        Set keys = changes.getPaths();
        for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
            String currentPath = (String)iterator.next();
            PathChange currentChange = changes.get(currentPath);
            boolean alreadyCollapsed = false;
            Iterable components = PathUtils.ancestors(currentPath, 0, false);
            Iterator iterator1 = components.iterator();
            while (iterator1.hasNext()) {
                String component = (String)iterator1.next();
                PathChange prevChange = (PathChange)collapsedChanges.get(component);
                if (prevChange != null && isStructural(prevChange)) {
                    alreadyCollapsed = true;
                    break;
                }
            }
            if (alreadyCollapsed) {
                continue;
            }
            collapsedChanges.put(currentPath, currentChange);
            if (!isStructural(currentChange)) {
                continue;
            }
            Iterator<Map.Entry<String, PathChange>> entryIterator = collapsedChanges.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, PathChange> entry = entryIterator.next();
                String prevPath = entry.getKey();
                if (!PathUtils.isUnder(prevPath, currentPath, true)) {
                    continue;
                }
                entryIterator.remove();
            }
        }
        return new HashSet(collapsedChanges.values());
    }

    private static boolean isStructural(@NotNull PathChange currentChange) {
        // Replacements, deletions and copies count as structural; plain additions and
        // modifications do not.
        return currentChange.isReplaced() || currentChange.isDeleted() || currentChange.isCopy();
    }

    private boolean isDirectory(FetchSession fetchSession, String path, long revision) {
        // Unlike isDirPath, failures are logged and answered with false.
        try {
            SVNRepository repo = fetchSession.getRepository();
            SVNNodeKind kind = repo.checkPath(path, revision);
            return kind == SVNNodeKind.DIR;
        } catch (SVNException e) {
            Log.get().warn("Unable to check whether " + path + " is a file or directory: " + e.getMessage(), e);
            return false;
        } catch (FetchException e) {
            Log.get().warn("Unable to check whether " + path + " is a file or directory: " + e.getMessage(), e);
            return false;
        }
    }

    private void switchBranch(
            FetchSession fetchSession,
            TreeSink treeSink,
            UpdateReporter updateReporter,
            long baseRevision,
            String branchTo,
            String branchFrom,
            long revision, ProgressMonitor pm) throws FetchException, SVNException {
        // The shared reporter is cleared and reports only the root, a copied directory is recorded
        // in the sink, and the repository opened at branchFrom is updated against branchTo's URL.
        Log.assertNotNull(branchFrom);
        updateReporter.clear();
        updateReporter.setPath("", revision, false, SVNDepth.INFINITY);
        TreeBuilder actualSink = new TreeBuilder(treeSink);
        SwitchEditor switchEditor = new SwitchEditor(actualSink, branchTo);
        ISVNEditor editor = SVNCancellableEditor.newInstance(
                new EditorAdapter(switchEditor), new CancelHandler(pm), SVNDebugLog.getDefaultLog());
        actualSink.addCopiedDirectory(branchTo,
                false, true, branchFrom, revision);
        SwitchTarget target = fetchSession.getUrl().appendPath(branchTo, false);
        SVNRepository sibling = fetchSession.openRepository(branchFrom, true);
        sibling.setCanceller(new CancelHandler(pm));
        updateReporter.logTo(Log.get());
        Log.get().warn("Switch from " + sibling.getLocation() + " to " + target);
        try {
            sibling.update(target.getSvnUrl(), baseRevision, null, SVNDepth.INFINITY, updateReporter, editor);
        } catch (SVNException e) {
            // A path syntax error is ignored only when branchFrom is not a directory at revision;
            // any other error is rethrown.
            if (e.getErrorMessage().getErrorCode() != SVNErrorCode.FS_PATH_SYNTAX || isDirectory(fetchSession, branchFrom, revision)) {
                throw e;
            }
        }
    }

    private boolean needsRefetch(LogEntry logEntry, BranchLayout layout, EditorFlag fetchFlags) {
        // Returns true when a copy cannot be reproduced inside the fetched branches: an
        // unresolvable source, a source outside every branch, a whole branch copied to a
        // non-branch path, a destination outside every branch, or a source the editor flags match
        // broadly or through an ancestor. Example: copying "trunk" to a non-branch path returns
        // true.
        if (logEntry.hasUnresolvableCopySource()) {
            return true;
        }
        ChangedPathMap cpm = logEntry.getChanges();
        Set keys = cpm.getPaths();
        for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
            String currentPath = (String)iterator.next();
            PathChange pathChange = cpm.get(currentPath);
            if (pathChange.getCopyPath() == null) {
                continue;
            }
            BranchRef branchRef = layout.findBranchContaining(pathChange.getCopyPath());
            if (branchRef == null) {
                return true;
            }
            if (layout.getBranch(pathChange.getCopyPath()) != null) {
                if (layout.getBranch(currentPath) == null) {
                    return true;
                }
            }
            if (layout.findBranchContaining(currentPath) == null) {
                return true;
            }
            String branchRelPath = branchRef.relativize(pathChange.getCopyPath());
            boolean isBroad = fetchFlags.matchesWithin(branchRef, branchRelPath, true);
            if (isBroad) {
                return true;
            }
            Iterable components = PathUtils.ancestors(branchRelPath, 1, false);
            Iterator iterator1 = components.iterator();
            while (iterator1.hasNext()) {
                String component = (String)iterator1.next();
                if (fetchFlags.matches(branchRef, component, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lists every branch under the root at baseRevision; callers treat an empty list as none.
     */
    @Nullable
    private static List listBranches(@NotNull FetchSession fetchSession, @NotNull BranchLayout layout, long baseRevision) throws FetchException, SVNException {
        return listBranchesUnder(fetchSession, layout, "", baseRevision);
    }

    /**
     * Breadth-first walk from path at revision: each subdirectory that is a branch and passes the
     * branch roots is collected, and each subdirectory that is a layout path is searched further.
     * A path that is not a directory yields an empty list.
     */
    @NotNull
    private static List listBranchesUnder(
            @NotNull FetchSession fetchSession,
            @NotNull BranchLayout layout,
            String path,
            long revision) throws FetchException, SVNException {
        Queue toSearch = new LinkedList();
        List all = new ArrayList();
        // Branches made from a listed one start from its tree, so only fetched ones are listed.
        BranchRootFilter roots = fetchedRoots(fetchSession);

        if (isDirPath(fetchSession, path, revision)) {
            toSearch.add(path);
        }
        while (toSearch.size() > 0) {
            String currentPath = (String)toSearch.remove();
            List subdirs = listSubdirs(fetchSession, currentPath, revision);
            for (Iterator iterator = subdirs.iterator(); iterator.hasNext(); ) {
                String subdir = (String)iterator.next();
                if (layout.getBranch(subdir) != null && roots.mapPath(subdir) != null) {
                    all.add(subdir);
                }
                if (layout.isLayoutPath(subdir, true)) {
                    toSearch.add(subdir);
                }
            }
        }
        return all;
    }

    private static BranchRootFilter fetchedRoots(FetchSession fetchSession) {
        return new BranchRootFilter(fetchSession.getContext().getSettings().getBranchRoots(fetchSession.getLocation()));
    }

    /**
     * Exceptions from the check propagate to the caller.
     */
    private static boolean isDirPath(FetchSession fetchSession, String path, long revision) throws FetchException, SVNException {
        SVNRepository repository = fetchSession.getRepository();
        SVNNodeKind nodeKind = repository.checkPath(path, revision);
        return nodeKind == SVNNodeKind.DIR;
    }

    /**
     * Lists the direct subdirectories of remotePath at revision, joined to remotePath. A null
     * listing gives an empty list, a missing path an empty immutable list, and other errors are
     * wrapped.
     */
    @NotNull
    @SneakyThrows
    private static List listSubdirs(FetchSession fetchSession, String remotePath, long revision) {
        List subdirs = new ArrayList();
        SVNRepository repository = fetchSession.getRepository();
        SVNDirEntry entry;
        try {
            Log.get().info("Getting content of \"" + remotePath + "\" directory at revision " + revision);
            Collection entries = repository.getDir(remotePath, revision, null, (Collection)null);
            if (entries == null) {
                return subdirs;
            }
            for (Iterator it = entries.iterator(); it.hasNext(); ) {
                entry = (SVNDirEntry)it.next();
                if (entry.getKind() == SVNNodeKind.DIR) {
                    subdirs.add(PathUtils.join(remotePath,
                            entry.getRelativePath()));
                }
            }
        } catch (SVNException e) {
            if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
                return Collections.emptyList();
            } else {
                throw FetchException.wrap(e);
            }
        }
        return subdirs;
    }
}
