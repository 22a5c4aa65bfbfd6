/*
 * Keeps fetch settings in svn.properties inside the given directory, as java.util.Properties:
 * global switches sit under plain keys and per-location settings under keys of the form
 * name.setting. Getters read a value trimmed, or a built-in default when the key is absent. Asking
 * for any location's setting records that location, so that save() writes its full key set. load()
 * must run before the getters see stored values. save() fills every absent global key and
 * recorded-location key with its default, writes the file, and then reloads the context's own
 * store.
 */
package norterex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import lombok.SneakyThrows;

public class PropertyStore {

    /**
     * Global keys and their defaults; save() writes each one, so a saved file lists every switch.
     */
    private static final String[][] DEFAULTS = {
            {"mergeTracking", "false"},
            {"includeCopies", "true"},
            {"includeDeletions", "true"},
            {"includeRenames", "true"},
            {"includeProperties", "false"}};
    /**
     * Per-location suffixes and defaults, written by save() as name.suffix for each recorded
     * location.
     */
    private static final String[][] LOCATION_DEFAULTS = {
            {"minimalRevision", "-1"},
            {"singleBranch", "false"},
            {"layout", "standard"},
            {"branchRoots", ""},
            {"mappingSources", ""},
            {"mappingTargets", ""}};

    private final File file;
    private final RepoContext context;
    private final Properties properties = new Properties();
    // Location names asked for, so that save() writes their keys too.
    private final Set<String> locations = new TreeSet<String>();

    public PropertyStore(File dir, RepoContext context) {
        this.file = new File(dir, "svn.properties");
        this.context = context;
    }

    @SneakyThrows
    public void load() {
        // Clearing first drops keys that have left the file since the last load; a missing file
        // leaves the store empty, so every getter returns its default.
        properties.clear();
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        }
    }

    @SneakyThrows
    public void save() {
        for (String[] d : DEFAULTS) {
            // Going through get() keeps a stored value, trimmed, and puts in the default only when
            // the key is absent.
            properties.setProperty(d[0], get(d[0], d[1]));
        }
        for (String name : locations) {
            for (String[] d : LOCATION_DEFAULTS) {
                properties.setProperty(name + "." + d[0], get(name + "." + d[0], d[1]));
            }
        }
        // The whole file is rewritten from properties, which includes keys set on this instance
        // that neither defaults table lists.
        OutputStream out = new FileOutputStream(file);
        try {
            properties.store(out, null);
        } finally {
            out.close();
        }
        // The context's own store shows what was saved through another one.
        if (context != null) {
            context.getSettings().load();
        }
    }

    public boolean isMergeTracking() {
        return Boolean.parseBoolean(get("mergeTracking", "false"));
    }

    public boolean isIncludeCopies() {
        return Boolean.parseBoolean(get("includeCopies", "true"));
    }

    public boolean isIncludeDeletions() {
        return Boolean.parseBoolean(get("includeDeletions", "true"));
    }

    public boolean isIncludeRenames() {
        return Boolean.parseBoolean(get("includeRenames", "true"));
    }

    public boolean isIncludeProperties() {
        return Boolean.parseBoolean(get("includeProperties", "false"));
    }

    public long getMinimalRevision(RepoLocation location) {
        // A stored value that is not a whole number makes parseLong throw NumberFormatException.
        return Long.parseLong(get(key(location, "minimalRevision"), "-1"));
    }

    public void setMinimalRevision(RepoLocation location, long revision) {
        properties.setProperty(key(location, "minimalRevision"), Long.toString(revision));
    }

    public boolean isSingleBranch(RepoLocation location) {
        return Boolean.parseBoolean(get(key(location, "singleBranch"), "false"));
    }

    public String getLayout(RepoLocation location) {
        return get(key(location, "layout"), "standard");
    }

    public List<String> getBranchRoots(RepoLocation location) {
        return getList(key(location, "branchRoots"));
    }

    public List<String> getMappingSources(RepoLocation location) {
        return getList(key(location, "mappingSources"));
    }

    public List<String> getMappingTargets(RepoLocation location) {
        return getList(key(location, "mappingTargets"));
    }

    private String key(RepoLocation location, String suffix) {
        // Recording the name here is what makes save() later write all of this location's keys.
        locations.add(location.getName());
        return location.getName() + "." + suffix;
    }

    private String get(String key, String defaultValue) {
        // Trimming means a value made only of spaces reads as empty.
        return properties.getProperty(key, defaultValue).trim();
    }

    private List<String> getList(String key) {
        List<String> list = new ArrayList<String>();
        // Items are comma-separated and blank ones are dropped, so "a, ,b" gives [a, b] and an
        // absent or empty value gives an empty list.
        for (String item : get(key, "").split(",")) {
            if (item.trim().length() > 0) {
                list.add(item.trim());
            }
        }
        return list;
    }
}
