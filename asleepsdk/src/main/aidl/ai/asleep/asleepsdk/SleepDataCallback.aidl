package ai.asleep.asleepsdk;

import ai.asleep.asleepsdk.data.Session;

// Answer of RemoteService.getSleepData.
interface SleepDataCallback {
    void onSuccess(in Session session);
    void onFail(int code, String message);
}
