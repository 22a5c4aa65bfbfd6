/*
 * Wraps a JGit repository with the operations the fetch code needs: ref lookup, forced ref moves
 * and deletes, tracking config for local branches, and a PropertyStore read from the repository
 * directory. getSettings() creates and loads that store on its first call and returns the same
 * instance afterwards. Values saved through another PropertyStore therefore reach this one only
 * because that store's save() reloads it.
 */
package norterex;

import java.io.IOException;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;

public class RepoContext {

    private final Repository git;
    private final boolean readOnly;
    private PropertyStore settings;

    public RepoContext(Repository git, boolean readOnly) {
        this.git = git;
        this.readOnly = readOnly;
    }

    public Repository getGitRepository() {
        return git;
    }

    public Repository getStorage() {
        return git;
    }

    public PropertyStore getSettings() {
        if (settings == null) {
            settings = new PropertyStore(git.getDirectory(), this);
            // Loading right away means the first caller already sees the values stored on disk.
            settings.load();
        }
        return settings;
    }

    public RepoManager getRepoManager() {
        return new RepoManager(this);
    }

    public FetchSession openSession(RemoteBranch branch) {
        return new FetchSession(this, branch);
    }

    @SneakyThrows
    public Ref findRef(String name) {
        // exactRef matches the full ref name only, so a short name such as master returns null.
        return git.exactRef(name);
    }

    public ObjectId resolveRef(String name) {
        Ref ref = findRef(name);
        return ref == null ? null : ref.getObjectId();
    }

    /**
     * Moves the ref to id, or deletes it when id is null.
     */
    public void updateRef(String name, ObjectId id) throws IOException {
        RefUpdate update = git.updateRef(name);
        // Forcing lets the ref move to a commit that does not descend from its current value.
        update.setForceUpdate(true);
        RefUpdate.Result result;
        if (id == null) {
            result = update.delete();
        } else {
            update.setNewObjectId(id);
            result = update.update();
        }
        // Every other result, such as NEW, NO_CHANGE or FORCED, counts as success.
        if (result == RefUpdate.Result.LOCK_FAILURE || result == RefUpdate.Result.IO_FAILURE ||
            result == RefUpdate.Result.REJECTED) {
            throw new IOException("Cannot update " + name + ": " + result);
        }
    }

    public boolean isBare() {
        return git.isBare();
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isSingleBranch(RepoLocation location) {
        return getSettings().isSingleBranch(location);
    }

    @SneakyThrows
    public void setTracking(WorkingPath workingPath, RepoLocation location, BranchRef branch) {
        StoredConfig config = git.getConfig();
        // Writes branch.<workingPath>.svn-remote and branch.<workingPath>.merge, then saves the
        // config file.
        config.setString("branch", workingPath.toString(), "svn-remote", location.getName());
        config.setString("branch", workingPath.toString(), "merge", branch.getRefName());
        config.save();
    }
}
