/*
 * Stores the tracking session in the "AsleepSDK" preferences: saving config and a session id turns
 * tracking on and stamps the start time, the loaders read those keys back with defaults, and
 * removeAll wipes them all.
 */
package ai.asleep.asleepsdk.util

import ai.asleep.asleepsdk.data.AsleepConfig

import android.content.Context
import android.content.SharedPreferences

internal object PrefsStore {
  fun isTracking(context: Context): Boolean {
    return context.getSharedPreferences("AsleepSDK", Context.MODE_PRIVATE).getBoolean("isTracking", false)
  }

  fun loadSessionId(context: Context): String? {
    return context.getSharedPreferences("AsleepSDK", Context.MODE_PRIVATE).getString("sessionId", null)
  }

  /**
   * The API key is not stored and comes from the caller; absent keys load as empty strings.
   */
  fun loadAsleepConfig(context: Context, apiKey: String): AsleepConfig {
    val sharedPreferences: SharedPreferences = context.getSharedPreferences("AsleepSDK", Context.MODE_PRIVATE)
    return AsleepConfig(apiKey,
      sharedPreferences.getString("userId", ""),
      sharedPreferences.getString("baseUrl", ""),
      sharedPreferences.getString("callbackUrl", ""),
      sharedPreferences.getString("service", ""))
  }

  fun loadSessionStartedTime(context: Context): Long? {
    val startedEpochMilli = context.getSharedPreferences("AsleepSDK", Context.MODE_PRIVATE).getLong("sessionStartedTime", 0L)
    // Zero is the absent default, so a missing start time maps to null.
    return if (startedEpochMilli == 0L) null else startedEpochMilli
  }

  fun saveAsleepConfigAndSessionId(context: Context, userId: String, baseUrl: String?, callbackUrl: String?, service: String?, sessionId: String) {
    val sharedPreferences = context.getSharedPreferences("AsleepSDK", Context.MODE_PRIVATE)
    with (sharedPreferences.edit()) {
      putString("userId", userId)
      // A null baseUrl, callbackUrl or service removes that key, so loading later returns an empty
      // string for it.
      putString("baseUrl", baseUrl)
      putString("callbackUrl", callbackUrl)
      putString("service", service)
      putString("sessionId", sessionId)
      putLong("sessionStartedTime", System.currentTimeMillis())
      putBoolean("isTracking", true)
      // apply() makes the values visible in this process at once while the disk write happens
      // later.
      apply()
    }
  }

  fun removeAll(context: Context) {
    val sharedPreferences = context.getSharedPreferences("AsleepSDK", Context.MODE_PRIVATE)
    with (sharedPreferences.edit()) {
      clear()
      apply()
    }
  }
}
