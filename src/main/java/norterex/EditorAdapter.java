/*
 * SVNKit calls it in editor order: openRoot, nested add or open calls for directories and files,
 * deltas and properties, then closeEdit. A stack of open directories tells changeDirProperty which
 * path it applies to. File content is rebuilt in memory: the base comes from the sink, or is empty
 * for a file added without a copy source. Each delta is applied into a byte buffer that goes to
 * the sink at textDeltaEnd. The checksum computed there is compared at closeFile.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.LinkedList;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDeltaProcessor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Turns SVNKit's editor calls into the sink's events, applying text deltas onto the base
 * content and checking both checksums.
 */
public class EditorAdapter implements ISVNEditor {

    private final TreeSink sink;
    /**
     * A stack: openRoot pushes the empty path, addDir and openDir push their path, and closeDir
     * pops, so peek is the directory being edited.
     */
    private final LinkedList<String> directories = new LinkedList<String>();
    /**
     * The path of the last file added with no copy source. openFile clears it so an opened file
     * takes its base from the sink.
     */
    private String addedWithoutSource;
    /**
     * Null when no delta is being applied. textDeltaChunk and textDeltaEnd then discard the
     * windows.
     */
    private SVNDeltaProcessor processor;
    private ByteArrayOutputStream result;
    /**
     * The MD5 the processor reported at textDeltaEnd, or null when no content was rebuilt.
     */
    private String resultChecksum;

    public EditorAdapter(TreeSink sink) {
        this.sink = sink;
    }

    public void targetRevision(long revision) {
    }

    public void openRoot(long revision) {
        sink.openRoot(revision);
        directories.push("");
    }

    /**
     * The revision is not passed on; the sink only learns the deleted path.
     */
    public void deleteEntry(String path, long revision) {
        sink.delete(path);
    }

    public void absentDir(String path) {
    }

    public void absentFile(String path) {
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        sink.addDir(path, copyFromPath, copyFromRevision);
        directories.push(path);
    }

    public void openDir(String path, long revision) {
        directories.push(path);
    }

    public void changeDirProperty(String name, SVNPropertyValue value) {
        sink.changeProperty(directories.peek(), name, SVNPropertyValue.getPropertyAsString(value));
    }

    public void closeDir() {
        directories.pop();
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        sink.addFile(path, copyFromPath, copyFromRevision);
        addedWithoutSource = copyFromPath == null ? path : null;
    }

    public void openFile(String path, long revision) {
        addedWithoutSource = null;
    }

    public void applyTextDelta(String path, String baseChecksum) throws SVNException {
        // A new file with no copy source starts from zero bytes; any other file asks the sink for
        // its current content.
        byte[] base = path.equals(addedWithoutSource) ? new byte[0] : sink.getBaseContent(path);
        resultChecksum = null;
        if (base == null) {
            // Filtered out or unknown: the delta has nothing to apply to.
            processor = null;
            return;
        }
        // The check only runs when SVNKit sends a base checksum; a null one skips it.
        if (baseChecksum != null && !baseChecksum.equals(RevisionUtils.md5(base))) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.CHECKSUM_MISMATCH,
                    "Checksum mismatch for the base of ''{0}''", path));
        }
        result = new ByteArrayOutputStream();
        processor = new SVNDeltaProcessor();
        // The true flag makes the processor compute the result's checksum, which textDeltaEnd
        // returns.
        processor.applyTextDelta(new ByteArrayInputStream(base), result, true);
    }

    public OutputStream textDeltaChunk(String path, SVNDiffWindow window) throws SVNException {
        // Windows for a skipped file are written to a discarding stream, so the transfer continues
        // without storing them.
        return processor == null ? SVNFileUtil.DUMMY_OUT : processor.textDeltaChunk(window);
    }

    public void textDeltaEnd(String path) {
        if (processor != null) {
            resultChecksum = processor.textDeltaEnd();
            processor = null;
            // The sink gets the whole new content at once, only after the last window.
            sink.changeContent(path, result.toByteArray());
        }
    }

    public void changeFileProperty(String path, String name, SVNPropertyValue value) {
        sink.changeProperty(path, name, SVNPropertyValue.getPropertyAsString(value));
    }

    public void closeFile(String path, String textChecksum) throws SVNException {
        // The comparison needs both values. A file with only property changes, or one skipped for
        // lack of a base, is not checked.
        if (textChecksum != null && resultChecksum != null && !textChecksum.equals(resultChecksum)) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.CHECKSUM_MISMATCH,
                    "Checksum mismatch for ''{0}''", path));
        }
        // Cleared so that the next file cannot be compared with this file's checksum.
        resultChecksum = null;
    }

    /**
     * No commit info is produced, so this returns null.
     */
    public SVNCommitInfo closeEdit() {
        sink.closeEdit();
        return null;
    }

    public void abortEdit() {
    }
}
