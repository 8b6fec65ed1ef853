package ai.asleep.asleepsdk.task;

import org.jetbrains.annotations.NotNull;

public interface UploadListener {
    /**
     * Both callbacks carry the sequence number of the upload involved.
     */
    void onUpload(int sequence);

    void onFail(int sequence, int errorCode, @NotNull String detail);
}
