/*
 * Sets the companion's status, then returns a new builder seeded with the given text.
 */
package ai.asleep.asleepsdk;

public abstract class AsleepStatusUtil {
    public static StringBuilder setStatusAndCreateBuilder(Asleep.Companion companion, Asleep.AsleepStatus status, String text) {
        // Runs first, so the status changes even if null text makes the builder throw.
        companion.setAsleepStatus$AsleepSDK_30107_release(status);
        return new StringBuilder(text);
    }
}
