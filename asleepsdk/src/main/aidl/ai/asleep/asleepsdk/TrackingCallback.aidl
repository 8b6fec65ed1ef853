package ai.asleep.asleepsdk;

import ai.asleep.asleepsdk.data.ErrorCode;

// Events of the tracking service, sent to each registered app-side listener.
interface TrackingCallback {
    void onUserIdReceived(String userId);
    void onStartTrackingReceived(String sessionId);
    void onSequenceReceived(int sequenceIndex);
    void onErrorCodeReceived(in ErrorCode errorCode);
    void onStopTrackingReceived(String sessionId);
}
