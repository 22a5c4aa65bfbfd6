package norterex;

import java.util.Collection;

/**
 * The pipeline stage that commits each revision's branches at the end of each drive.
 */
public interface PlainEditor {

    void setMaxCount(long maxCount);

    void setPaths(Collection paths);

    void setLogEntry(LogEntry entry);

    void setFirstFetch(boolean firstFetch);

    void setExclusionFilter(ExclusionFilter filter);

    void setCopyTracker(CopyTracker copyTracker);

    void setRevisionFilter(RevisionFilter filter);

    void setChangeFilter(ChangeFilter filter);

    void setExternalsPolicy(ExternalsPolicy policy);

    void setEntryOrder(EntryOrder order);
}
