/*
 * Keeps the SDK's settings as name and text-value rows in one SQLite table. Each typed save and
 * get pair turns its value into text (an enum name, "true" or "false", or Gson JSON) and goes
 * through the private save and load. A save replaces any earlier row with that name, so each
 * setting holds only its latest value. When a row is missing, the ODA status reads as IDLE, the
 * foreground-service flag reads as false, and every other getter returns null.
 */
package ai.asleep.asleepsdk.db

import ai.asleep.asleepsdk.AsleepSdk
import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.db.dto.NotificationData

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.google.gson.Gson

/**
 * State shared by the app's process and the tracking service's own process. Nothing is cached in
 * memory: every read goes to the database file, so each process sees what the other saved.
 */
class AsleepDatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, "AsleepSDK.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // name is the primary key, so at most one row exists per setting and save can replace it
        // by name.
        db.execSQL("CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    private fun save(name: String, value: String?) {
        val values = ContentValues()
        values.put("name", name)
        values.put("value", value)
        // CONFLICT_REPLACE drops the row that has the same name and inserts the new one, so saving
        // twice keeps only the second value. A null value is stored as SQL NULL.
        writableDatabase.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun load(name: String): String? {
        readableDatabase.rawQuery("SELECT value FROM settings WHERE name = ?", arrayOf(name)).use {
            // use closes the cursor when the block returns. The result is null both when the name
            // was never saved and when it was saved as null.
            return if (it.moveToFirst()) it.getString(0) else null
        }
    }

    fun saveOdaStatus(odaStatus: AsleepSdk.OdaStatus) = save("oda_status", odaStatus.name)

    // IDLE when nothing was saved.
    fun getOdaStatus(): AsleepSdk.OdaStatus =
        load("oda_status")?.let { AsleepSdk.OdaStatus.valueOf(it) } ?: AsleepSdk.OdaStatus.IDLE

    fun saveFgsAlive(alive: Boolean) = save("fgs_alive", alive.toString())

    /**
     * String?.toBoolean() is true only for "true", ignoring case, so a missing row reads as false.
     */
    fun getFgsAlive(): Boolean = load("fgs_alive").toBoolean()

    fun saveNotificationData(notificationData: NotificationData) =
        save("notification_data", Gson().toJson(notificationData))

    fun getNotificationData(): NotificationData? =
        load("notification_data")?.let { Gson().fromJson(it, NotificationData::class.java) }

    fun saveAsleepConfig(asleepConfig: AsleepConfig) = save("asleep_config", Gson().toJson(asleepConfig))

    fun getAsleepConfig(): AsleepConfig? =
        load("asleep_config")?.let { Gson().fromJson(it, AsleepConfig::class.java) }

    fun saveModelDownloadState(downloadState: DownloadState) = save("model_download_state", downloadState.name)

    /**
     * Null when no state was saved. valueOf throws for a stored name that DownloadState does not
     * have.
     */
    val modelDownloadState: DownloadState?
        get() = load("model_download_state")?.let { DownloadState.valueOf(it) }

    fun saveETags(etagFeatureExtractor: String, etagClassifier: String) {
        save("etag_feature_extractor", etagFeatureExtractor)
        save("etag_classifier", etagClassifier)
    }

    // Null when no model was downloaded yet.
    fun getETags(): Pair<String?, String?>? {
        val featureExtractor = load("etag_feature_extractor")
        val classifier = load("etag_classifier")
        // Null only when both tags are missing. If only one was saved, the pair carries null in
        // the other slot.
        return if (featureExtractor == null && classifier == null) null else Pair(featureExtractor, classifier)
    }
}
