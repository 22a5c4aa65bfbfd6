package norterex;

/**
 * Places the paths of a switch drive under the branch it creates.
 */
public class SwitchEditor extends PrefixSink {

    public SwitchEditor(TreeBuilder builder, String branchTo) {
        super(builder, branchTo);
    }
}
