package norterex;

import java.util.Comparator;

/**
 * The order of the branches committed for one revision.
 */
public interface EntryOrder extends Comparator<BranchRef> {

    EntryOrder DEFAULT = new EntryOrder() {
        public int compare(BranchRef a, BranchRef b) {
            return a.getPath().compareTo(b.getPath());
        }
    };
}
