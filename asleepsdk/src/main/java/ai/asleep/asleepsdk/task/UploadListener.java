package ai.asleep.asleepsdk.task;

import org.jetbrains.annotations.NotNull;

public interface UploadListener {
    /**
     * onUpload carries the sequence number of the upload; onFail carries the error code and the
     * HTTP status, 0 when there was none.
     */
    void onUpload(int sequence);

    void onFail(int errorCode, int statusCode, @NotNull String detail);
}
