/*
 * Lists the four states a download passes through, with Kotlin-style access to its constants.
 */
package ai.asleep.asleepsdk.db;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum DownloadState {
    IDLE,
    DOWNLOADING,
    COMPLETED,
    FAILED;

    @NotNull
    public static EnumEntries<DownloadState> getEntries() {
        return entries;
    }

    /**
     * Holds the constants in declaration order; getEntries returns this list.
     */
    public static final EnumEntries entries = EnumEntriesKt.enumEntries(DownloadState.values());
}
