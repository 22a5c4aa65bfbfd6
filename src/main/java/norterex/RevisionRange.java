/*
 * Inclusive revision interval built from two bounds, each marked as including or excluding, with
 * the end capped at a limit.
 */
package norterex;

public class RevisionRange {

    private final long start;
    private final long end;

    public RevisionRange(long start, RangeBound startBound, long end, RangeBound endBound, long limit) {
        this.start = startBound == RangeBound.INCLUDING ? start : start + 1;
        // For example, start 5 EXCLUDING, end 10 EXCLUDING and limit 8 give [6, 8]; an end below
        // the start makes contains() false for every revision.
        this.end = Math.min(endBound == RangeBound.INCLUDING ? end : end - 1, limit);
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public boolean contains(long revision) {
        return start <= revision && revision <= end;
    }

    public boolean overlaps(RevisionRange range) {
        return start <= range.getEnd() && range.getStart() <= end;
    }
}
