/*
 * Declares no methods, so implementing it only marks a class's type.
 */
package ai.asleep.asleepsdk.recorder;

public interface RecorderMarker {
    // Marker
}
