/*
 * String helpers for slash-separated relative paths; none of them touches the file system.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

/**
 * Session-relative paths: no leading slash, "" is the URL itself.
 */
public class PathUtils {

    public static String join(String a, String b) {
        // An empty side adds no slash: join("", "a") is "a", and join("a", "b") is "a/b".
        if (a.length() == 0) {
            return b;
        }
        if (b.length() == 0) {
            return a;
        }
        return a + "/" + b;
    }

    /**
     * Counts segments: "" has depth 0, and "a/b/c" has depth 3.
     */
    public static int depth(String path) {
        if (path.length() == 0) {
            return 0;
        }
        int depth = 1;
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == '/') {
                depth++;
            }
        }
        return depth;
    }

    public static String getParent(String path) {
        int i = path.lastIndexOf('/');
        // getParent("a/b") is "a", and a single segment such as "a" has the parent "".
        return i < 0 ? "" : path.substring(0, i);
    }

    /**
     * With strict, a path is never under itself.
     */
    public static boolean isUnder(String path, String parent, boolean strict) {
        if (path.equals(parent)) {
            return !strict;
        }
        // "" is the parent of every path. Appending "/" keeps "trunk2" from counting as under
        // "trunk".
        return parent.length() == 0 || path.startsWith(parent + "/");
    }

    /**
     * Precondition: path is at or under parent. relativize("a", "a/b") is "b", and relativize("a",
     * "a") is "".
     */
    public static String relativize(String parent, String path) {
        if (parent.length() == 0) {
            return path;
        }
        return path.equals(parent) ? "" : path.substring(parent.length() + 1);
    }

    /**
     * The prefixes of path from depth fromDepth to depth(path) - 1, shortest first, then path
     * itself when includeSelf.
     */
    public static List<String> ancestors(String path, int fromDepth, boolean includeSelf) {
        List<String> result = new ArrayList<String>();
        String[] parts = path.length() == 0 ? new String[0] : path.split("/");
        // Example: ancestors("a/b/c", 1, true) gives ["a", "a/b", "a/b/c"]. A fromDepth of 0 puts
        // "" first.
        for (int d = fromDepth; d < parts.length; d++) {
            StringBuilder prefix = new StringBuilder();
            for (int i = 0; i < d; i++) {
                if (i > 0) {
                    prefix.append('/');
                }
                prefix.append(parts[i]);
            }
            result.add(prefix.toString());
        }
        if (includeSelf) {
            result.add(path);
        }
        return result;
    }
}
