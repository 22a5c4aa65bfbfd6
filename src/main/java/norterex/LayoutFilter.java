package norterex;

/**
 * The paths the log is asked for.
 */
public class LayoutFilter {

    public static final LayoutFilter DEFAULT = new LayoutFilter(new String[]{""});

    private final String[] paths;

    public LayoutFilter(String[] paths) {
        this.paths = paths;
    }

    public String[] getPaths() {
        return paths;
    }
}
