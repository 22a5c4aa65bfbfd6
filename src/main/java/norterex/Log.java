/*
 * Supplies the shared logger named "norterex" and three checks that throw IllegalStateException on
 * failure. Unlike Java assert statements, these checks run whether or not assertions are enabled.
 */
package norterex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log {

    private static final Logger LOGGER = LoggerFactory.getLogger("norterex");

    public static Logger get() {
        return LOGGER;
    }

    public static void assertTrue(boolean b) {
        if (!b) {
            throw new IllegalStateException("Assertion failed");
        }
    }

    public static void assertNotNull(Object o) {
        if (o == null) {
            throw new IllegalStateException("Unexpected null");
        }
    }

    public static void assertEquals(long expected, long actual) {
        if (expected != actual) {
            throw new IllegalStateException("Expected " + expected + " but was " + actual);
        }
    }
}
