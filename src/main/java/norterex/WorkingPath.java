/*
 * Holds a name and returns it unchanged from toString.
 */
package norterex;

public class WorkingPath {

    private final String name;

    public WorkingPath(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
