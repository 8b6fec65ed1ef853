package ai.asleep.asleepsdk.data;

parcelable Session;
