/*
 * Counts failures against a fixed attempt limit. Retrying stays allowed while both the failure
 * count and the repeated-failure count are below the limit, until reset() clears both counts.
 */
package norterex;

public class RetryPolicy {

    public static final RetryPolicy DEFAULT = withAttempts(3);

    private final int attempts;
    private int failures;
    private int repeatedFailures;

    private RetryPolicy(int attempts) {
        this.attempts = attempts;
    }

    public static RetryPolicy withAttempts(int attempts) {
        return new RetryPolicy(attempts);
    }

    public void reset() {
        failures = 0;
        repeatedFailures = 0;
    }

    public boolean canRetry() {
        // With 3 attempts, the third recordFailure() or the third recordRepeatedFailure() makes
        // this false.
        return failures < attempts && repeatedFailures < attempts;
    }

    public void recordFailure() {
        failures++;
    }

    public void recordRepeatedFailure() {
        repeatedFailures++;
    }
}
