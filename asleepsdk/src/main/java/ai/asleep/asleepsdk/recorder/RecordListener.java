/*
 * Callback for recording results: a code and message, or an error.
 */
package ai.asleep.asleepsdk.recorder;

import org.jetbrains.annotations.NotNull;

public interface RecordListener {
    void onRecord(int code, @NotNull String message);

    void onFail(int errorCode, @NotNull String detail);
}
