package ai.asleep.asleepsdk.data;

parcelable ErrorCode;
