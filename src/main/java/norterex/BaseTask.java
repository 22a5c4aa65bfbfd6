/*
 * A template for tasks. run calls validate and then execute with the monitor, so execute only
 * starts once validate has returned. Subclasses supply both steps and their defaults.
 */
package norterex;

public abstract class BaseTask {

    protected final RepoContext context;

    protected BaseTask(RepoContext r) {
        this.context = r;
        // This calls resetDefaults before the subclass's field initializers and constructor body
        // have run, so those can still overwrite what it sets.
        resetDefaults();
    }

    protected abstract void validate();

    protected abstract void execute(ProgressMonitor pm) throws FetchException;

    protected abstract void resetDefaults();

    public void run(ProgressMonitor pm) throws FetchException {
        validate();
        execute(pm);
    }
}
