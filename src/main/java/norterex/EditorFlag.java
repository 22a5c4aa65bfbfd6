/*
 * Each constant holds one bit. Combined sets are built with add, and contains asks for every bit
 * of the argument. Example: a set of MERGE_INFO and COPIES has bits 3, and contains(COPIES) tests
 * (3 & 2) == 2. The copy map groups recorded paths by ref name, and matches and matchesWithin
 * search only the given branch's group.
 */
package norterex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Bits of one flag set shared by the pipeline and the editors. With COPIES set, the set also
 * records the paths inside branches that arrive as copies.
 */
public class EditorFlag implements ChangeChecker {

    public static final EditorFlag MERGE_INFO = new EditorFlag(1);
    public static final EditorFlag COPIES = new EditorFlag(2);
    public static final EditorFlag REMOVALS = new EditorFlag(4);
    public static final EditorFlag STRUCTURE = new EditorFlag(8);
    public static final EditorFlag BASE = new EditorFlag(16);
    public static final EditorFlag CONTENT = new EditorFlag(32);
    public static final EditorFlag PROPERTIES = new EditorFlag(64);

    private int bits;
    private final Map<String, Set<String>> copies = new HashMap<String, Set<String>>();

    /**
     * Package-private, so only this package can make new sets, such as the empty one in
     * EditorPipeline.
     */
    EditorFlag(int bits) {
        this.bits = bits;
    }

    void add(EditorFlag flag) {
        // OR-ing makes adding the same flag twice harmless.
        bits |= flag.bits;
    }

    public boolean contains(EditorFlag flag) {
        return (bits & flag.bits) == flag.bits;
    }

    void recordCopy(BranchRef ref, String path) {
        Set<String> paths = copies.get(ref.getRefName());
        if (paths == null) {
            paths = new HashSet<String>();
            copies.put(ref.getRefName(), paths);
        }
        paths.add(path);
    }

    public boolean matches(BranchRef ref, String path, boolean recursive) {
        Set<String> paths = copies.get(ref.getRefName());
        if (paths == null) {
            return false;
        }
        for (String copied : paths) {
            // Without recursive, only an exactly recorded path matches. With it, a path under a
            // recorded copy matches too.
            if (copied.equals(path) || (recursive && PathUtils.isUnder(path, copied, true))) {
                return true;
            }
        }
        return false;
    }

    public boolean matchesWithin(BranchRef ref, String path, boolean recursive) {
        Set<String> paths = copies.get(ref.getRefName());
        if (paths == null) {
            return false;
        }
        for (String copied : paths) {
            // Non-recursive asks for a direct child: a recorded a/b whose parent is a matches path
            // a. A recorded path equal to path itself is excluded.
            if (recursive ? PathUtils.isUnder(copied, path, true) : PathUtils.getParent(copied).equals(path) && !copied.equals(path)) {
                return true;
            }
        }
        return false;
    }
}
