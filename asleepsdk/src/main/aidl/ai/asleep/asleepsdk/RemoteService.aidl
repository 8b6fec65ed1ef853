package ai.asleep.asleepsdk;

import ai.asleep.asleepsdk.TrackingCallback;
import ai.asleep.asleepsdk.SleepDataCallback;

// The tracking service's binder, as the app side and the service's view model use it.
interface RemoteService {
    void registerListener(TrackingCallback listener);
    void unregisterListener(TrackingCallback listener);
    void getSleepData(SleepDataCallback callback);
}
