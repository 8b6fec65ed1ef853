/*
 * Holds a status code, an optional detail text and an untyped result that callers must cast, each
 * in a final field set once by the constructor.
 */
package ai.asleep.asleepsdk.tracking;

import org.jetbrains.annotations.Nullable;

public final class TrackingResult {
    public final int statusCode;
    @Nullable
    public final String detail;
    @Nullable
    public final Object result;

    /**
     * Both detail and result may be null; nothing is checked.
     */
    public TrackingResult(int statusCode, @Nullable String detail, @Nullable Object result) {
        this.statusCode = statusCode;
        this.detail = detail;
        this.result = result;
    }

    public final int getStatusCode() {
        return this.statusCode;
    }

    @Nullable
    public final String getDetail() {
        return this.detail;
    }

    @Nullable
    public final Object getResult() {
        return this.result;
    }
}
