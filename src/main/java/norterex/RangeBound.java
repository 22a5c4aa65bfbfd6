/*
 * Says whether a range's given end revision is itself inside the range.
 */
package norterex;

public enum RangeBound {
    INCLUDING,
    EXCLUDING
}
