/*
 * Holds the status text shown to a progress monitor.
 */
package norterex;

public class StatusMessage {

    private final String text;

    public StatusMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
