/*
 * Reads a session's audio_segments.json manifest under recordingPath/audio/<sessionId>, maps its
 * entries to RecordingFile lists, and lists or deletes session folders. Every session call checks
 * the id first and then parses the manifest afresh with Gson, so nothing is cached and the root
 * path is the only state. The snoring and breath lists keep only flagged entries that have a file,
 * sorted by their score, highest first. A rejected id or a missing manifest gives an empty list or
 * false.
 */
package ai.asleep.asleepsdk.recorder

import android.util.Log
import androidx.annotation.Keep
import segments.SegmentEntry
import segments.SegmentsManifest
import com.google.gson.Gson
import java.io.File

/**
 * Retrieves saved recording files and manages storage
 */
@Keep
internal class RecordingFileManager(private val recordingPath: String) {
    
    /**
     * Rejects empty ids and any containing '..' or a path separator, so the id stays a single
     * folder name under audio/.
     */
    private fun isValidSessionId(sessionId: String): Boolean {
        return sessionId.isNotEmpty() && 
               !sessionId.contains("..") && 
               !sessionId.contains("/") && 
               !sessionId.contains("\\")
    }

    private fun loadSegments(sessionId: String): SegmentsManifest? {
        val manifestFile = File(recordingPath, "audio/$sessionId/audio_segments.json")
        if (!manifestFile.exists()) return null
        return try {
            // A read or parse failure is logged and reported as null, which makes the callers
            // return an empty list.
            Gson().fromJson(manifestFile.readText(), SegmentsManifest::class.java)
        } catch (e: Exception) {
            Log.w("RecordingFileManager", "Failed to load audio_segments.json for $sessionId", e)
            null
        }
    }

    /**
     * Resolves the manifest's relative file name to an absolute path inside the session folder;
     * entries without a file name get a null path.
     */
    private fun toRecordingFile(entry: SegmentEntry, sessionId: String) = RecordingFile(
        filePath = entry.file?.let { File(recordingPath, "audio/$sessionId/$it").absolutePath },
        segmentIndex = entry.seq,
        maxDb = entry.maxDb,
        isSnoringDetected = entry.snoring,
        isBreathDetected = entry.breath,
        timestamp = entry.timestamp,
        snoreIntensity = entry.snoreIntensity,
        breathSeverity = entry.breathSeverity
    )

    @Keep
    fun getSnoringFiles(sessionId: String): List<RecordingFile> {
        if (!isValidSessionId(sessionId)) return emptyList()
        val manifest = loadSegments(sessionId) ?: return emptyList()
        return manifest.segments
            .filter { it.snoring && it.file != null }
            .sortedWith(SnoreIntensityDescComparator())
            .map { toRecordingFile(it, sessionId) }
    }

    @Keep
    fun getBreathFiles(sessionId: String): List<RecordingFile> {
        if (!isValidSessionId(sessionId)) return emptyList()
        val manifest = loadSegments(sessionId) ?: return emptyList()
        return manifest.segments
            .filter { it.breath && it.file != null }
            .sortedWith(BreathSeverityDescComparator())
            .map { toRecordingFile(it, sessionId) }
    }

    @Keep
    fun getAllSegments(sessionId: String): List<RecordingFile> {
        if (!isValidSessionId(sessionId)) return emptyList()
        val manifest = loadSegments(sessionId) ?: return emptyList()
        // Unlike the snoring and breath lists, entries without a file are kept here, and they are
        // sorted by ascending seq.
        return manifest.segments
            .sortedWith(SequenceComparator())
            .map { toRecordingFile(it, sessionId) }
    }

    /**
     * Get list of all recording sessions
     */
    @Keep
    fun getSessions(): List<String> {
        val audioDir = File(recordingPath, "audio")
        if (!audioDir.exists()) return emptyList()

        // listFiles returns null when the folder can't be read, which gives an empty list;
        // sessions come oldest-modified first.
        return audioDir.listFiles { file -> file.isDirectory }
            ?.sortedWith(FileModifiedComparator())
            ?.map { it.name }
            ?: emptyList()
    }

    /**
     * Delete recording session and all files
     */
    @Keep
    fun deleteSession(sessionId: String): Boolean {
        if (!isValidSessionId(sessionId)) return false

        val sessionDir = File(recordingPath, "audio/$sessionId")
        if (!sessionDir.exists()) return false

        // deleteRecursively may remove part of the tree before it fails, and then it returns
        // false.
        return sessionDir.deleteRecursively()
    }

    /**
     * Delete all recording sessions
     */
    @Keep
    fun deleteAllSessions(): Boolean {
        val audioDir = File(recordingPath, "audio")
        // With no audio folder there is nothing to delete, and this counts as success.
        if (!audioDir.exists()) return true

        val sessions = audioDir.listFiles { file -> file.isDirectory } ?: return true
        
        // Every session is tried, even after one fails; the result is false if any failed.
        return sessions.map { session ->
            session.deleteRecursively()
        }.all { it }
    }
}
