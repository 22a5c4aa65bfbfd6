/*
 * Forwards tree events to the given sink with each path placed under a fixed prefix by
 * PathUtils.join.
 */
package norterex;

public class PrefixSink extends TreeSink {

    private final String prefix;

    public PrefixSink(TreeSink sink, String prefix) {
        this.prefix = prefix;
        setNext(sink);
    }

    @Override
    protected String mapPath(String path) {
        return PathUtils.join(prefix, path);
    }
}
