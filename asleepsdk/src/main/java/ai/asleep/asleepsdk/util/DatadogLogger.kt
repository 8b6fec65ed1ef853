/*
 * Keeps an append-only device log in app-private storage and sends it as a JSON payload to a
 * remote log endpoint. addLog, addBatteryLog and the broadcast receiver each format one line and
 * append it to AsleepSDK.log, and addLog calls uploadLog first once that file passes 2 MiB.
 * uploadLog moves the active log onto AsleepSDK_send.log, then posts the send file's text when it
 * exceeds 300 bytes and deletes it only after a successful response. The object's monitor orders
 * writes against the move, and an atomic flag keeps uploads from overlapping.
 */
package ai.asleep.asleepsdk.util

import ai.asleep.asleepsdk.Asleep

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.telephony.TelephonyManager

import java.io.BufferedReader
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

object DatadogLogger {
  /**
   * Captured once when the object is first touched, so Asleep.context must already hold a context
   * by then and later changes to it are not seen.
   */
  private val appContext: Context = Asleep.context

  /**
   * Both values go into the tag string of every upload and stay empty until assigned.
   */
  var apiKey: String = ""
  var userId: String = ""

  /**
   * True while an upload runs, so a second caller skips uploadLog at once instead of waiting for
   * it.
   */
  private val uploading = AtomicBoolean(false)

  /**
   * Written by name into each line, for example "| E |" for an error.
   */
  enum class LogLevel {
    I, W, E, D, WTF
  }

  /**
   * A single instance, so unregisterReceiver removes the same object that registerReceiver added.
   */
  private val receiver = ActionLogReceiver()

  class ActionLogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      // A null intent or action becomes the text "null" rather than failing.
      val action = intent?.action.toString()
      addLog(LogLevel.I, "receiver", action)
    }
  }

  /**
   * available() is used as the file size; any failure, including a missing file, counts as zero.
   */
  private fun getCurrentLogSize() : Int {
    try {
      val fileInputStream: FileInputStream = appContext.openFileInput("AsleepSDK.log")
      return fileInputStream.use { it.available() }
    } catch (exception: Exception) {
      return 0
    }
  }

  /**
   * Uses the same monitor as addLog, so a delete never runs while a line is being written;
   * deleting an absent file does nothing.
   */
  @Synchronized
  private fun deleteLog(fileName : String) {
    appContext.deleteFile(fileName)
  }

  /**
   * Produces text such as "apikey:KEY, timezone:UTC, device:MODEL, os:Android14, version:…,
   * userId:ID", where the release number follows "Android" with no space.
   */
  private fun getDdtag(): String {
    return try {
      StringBuilder("apikey:")
        .append(apiKey)
        .append(", timezone:")
        .append(TimeZone.getDefault().id)
        .append(", device:")
        .append(Build.MODEL)
        .append(", os:Android")
        .append(Build.VERSION.RELEASE)
        .append(", version:")
        .append("3.2.0")
        .append(", userId:")
        .append(userId)
        .toString()
    } catch (ex: NullPointerException) {
      ""
    }
  }

  /**
   * uploadLog passes "AsleepSDK" as the source, "Android" as the host name, the whole send file as
   * the message and the package name as the service.
   */
  private fun getRequestBody(ddsource: String, ddtags: String, hostname: String, message: String, service: String): RequestBody {
    val MEDIA_TYPE_JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
    val bodyParam = JSONObject()
    bodyParam.put("ddsource", ddsource)
    bodyParam.put("ddtags", ddtags)
    bodyParam.put("hostname", hostname)
    bodyParam.put("message", message)
    bodyParam.put("service", service)

    return bodyParam.toString().toRequestBody(MEDIA_TYPE_JSON)
  }

  private fun sendPostRequest(body: RequestBody) {
    // A separate client with OkHttp's default timeouts and retry setting, not the shared holder.
    val client = OkHttpClient()
    val requestBuilder: Request.Builder =
      Request.Builder().url("https://sdk-log-proxy.example/datadog/api/v2/logs").post(body)
    val request: Request = requestBuilder.build()

    var response : Response? = null
    try {
      // Blocks the calling thread; an IOException is dropped, which leaves the send file in place
      // for the next upload.
      response = client.newCall(request).execute()
      // Any non-2xx answer also keeps the send file, so later moves append to it and its lines are
      // sent again.
      if (response.isSuccessful) {
        deleteLog("AsleepSDK_send.log")
      }
    } catch (exception: IOException) {
    } finally {
      // Closing the body releases the connection whether or not the call succeeded.
      response?.body?.close()
    }
  }

  /**
   * Reads line by line and re-adds '\n', so the result always ends in a newline unless empty; a
   * missing file yields an empty string.
   */
  private fun readFileAsString(fileName: String): String {
    val fileContents = StringBuilder()

    try {
      val isReader = InputStreamReader(appContext.openFileInput(fileName))
      val reader = BufferedReader(isReader)
      var line: String?

      try {
        while (reader.readLine().also { line = it } != null) {
          fileContents.append(line).append('\n')
        }
      } finally {
        reader.close()
      }
    } catch (e: FileNotFoundException) {
      e.printStackTrace()
    }

    return fileContents.toString()
  }

  /**
   * Appends rather than overwrites, so lines still unsent from an earlier failed upload stay ahead
   * of the new ones.
   */
  private fun appendSendFile() {
    try {
      val log = readFileAsString("AsleepSDK.log")
      val fileOutputStream: FileOutputStream =
        appContext.openFileOutput("AsleepSDK_send.log", Context.MODE_APPEND)
      try {
        fileOutputStream.write(log.toByteArray())
      } finally {
        fileOutputStream.close()
      }
    } catch (exception: IOException) {
      // Write or read failures are only printed, and the caller goes on to delete the active log.
      println("Failed to paste file. ${exception.localizedMessage}")
    }
  }

  /**
   * Same available() measure as getCurrentLogSize but as a Long; any failure prints a stack trace
   * and reads as zero.
   */
  private fun getFileSize(fileName: String): Long {
    return try {
      val fileInputStream: FileInputStream = appContext.openFileInput(fileName)
      val fileSize = fileInputStream.available().toLong()
      fileInputStream.close()
      fileSize
    } catch (exception: Exception) {
      exception.printStackTrace()
      0L
    }
  }

  fun addBatteryLog() {
    // Same monitor as the @Synchronized methods, so this line cannot interleave with a move of the
    // log file.
    synchronized(this) {
      var batteryPct: Float? = null
      val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
      val batteryStatus: Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // A null receiver registers nothing and returns the last sticky battery broadcast, or
          // null if there is none.
          appContext.registerReceiver(null, ifilter, Context.RECEIVER_EXPORTED)
        } else {
          appContext.registerReceiver(null, ifilter)
        }

      batteryStatus?.let { intent: Intent ->
        val level: Int = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale: Int = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Level 45 at scale 100 gives 4500 / 100.0 = 45.0; without a broadcast the value stays
        // null and prints as "null".
        batteryPct = level * 100 / scale.toFloat()
      }

      // Any positive value means some power source is attached; 0 on battery and -1 when unknown
      // both log false.
      val plugged = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
      val telephonyManager = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

      val message =
        "n.c: ${telephonyManager.networkCountryIso}, plugged_by_power: ${plugged > 0}, battery: $batteryPct"
      addLog(LogLevel.I, "device", message)
    }
  }

  @Synchronized
  fun addLog(level: LogLevel = LogLevel.I, tag: String, message: String) {
    try {
      // A new formatter each call, in the device's locale and time zone, so no formatter is shared
      // between threads.
      val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
      val currentTime: String = sdf.format(Date())
      val pid : Int = android.os.Process.myPid()
      val tid : Int = android.os.Process.myTid()
      val asleepStatus : String = Asleep.asleepStatus.name
      // Yields lines such as "TIME | 1234-1240 | STATUS | I | device | battery: 45.0" followed by
      // a newline.
      val log = "$currentTime | $pid-$tid | $asleepStatus | $level | $tag | $message\n"

      // Checked before writing, so after an upload this line starts the fresh file; the upload,
      // network call included, runs on this thread while the lock is held.
      if (getCurrentLogSize() > 1024 * 1024 * 2) {
        uploadLog()
      }

      // MODE_APPEND creates the file when absent; every failure in this method is dropped without
      // a trace.
      val fos: FileOutputStream =
        appContext.openFileOutput("AsleepSDK.log", Context.MODE_APPEND)
      try {
        fos.write(log.toByteArray())
      } finally {
        fos.close()
      }
    } catch (exception: Exception) {
    }
  }

  // Moves the current log into the send file and uploads it once it is large enough.
  fun uploadLog() {
    if (uploading.compareAndSet(false, true)) {
      try {
        // Copy and delete hold the lock that addLog writes under, so no line falls between them.
        synchronized(this) {
          if (appContext.fileList().contains("AsleepSDK.log")) {
            appendSendFile()
            deleteLog("AsleepSDK.log")
          }
        }

        // The size floor lets small send files wait until more lines arrive.
        if (appContext.fileList().contains("AsleepSDK_send.log") && getFileSize("AsleepSDK_send.log") > 300) {
          // The whole send file is loaded into memory as one message string.
          val body = getRequestBody("AsleepSDK", getDdtag(), "Android", readFileAsString("AsleepSDK_send.log"), appContext.packageName)
          sendPostRequest(body)
        }
      } finally {
        // Released even when a step above throws, so later uploads still run.
        uploading.set(false)
      }
    }
  }

  /**
   * Each matching broadcast becomes one line tagged "receiver" holding the action name.
   */
  fun registerReceiver() {
    val filter = IntentFilter()
    filter.addAction(Intent.ACTION_POWER_CONNECTED)
    filter.addAction(Intent.ACTION_POWER_DISCONNECTED)
    filter.addAction(Intent.ACTION_SHUTDOWN)
    filter.addAction(Intent.ACTION_REBOOT)
    filter.addAction(Intent.ACTION_BOOT_COMPLETED)
    filter.addAction(Intent.ACTION_LOCKED_BOOT_COMPLETED)
    filter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED)
    // The suspend and unsuspend actions are added only on Android P and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      filter.addAction(Intent.ACTION_MY_PACKAGE_SUSPENDED)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      filter.addAction(Intent.ACTION_MY_PACKAGE_UNSUSPENDED)
    }
    filter.addAction(Intent.ACTION_DREAMING_STARTED)
    filter.addAction(Intent.ACTION_DREAMING_STOPPED)
    filter.addAction(Intent.ACTION_SCREEN_OFF)
    filter.addAction(Intent.ACTION_SCREEN_ON)
    filter.addAction(Intent.ACTION_HEADSET_PLUG)
    filter.addAction(Intent.ACTION_BATTERY_LOW)
    filter.addAction(Intent.ACTION_MANAGE_PACKAGE_STORAGE)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    } else {
      appContext.registerReceiver(receiver, filter)
    }
  }

  fun unregisterReceiver() {
    // An unregister without a matching registration throws, and that is swallowed, so repeated
    // calls have no effect.
    try {
      appContext.unregisterReceiver(receiver)
    } catch (e: Exception) {}
  }
}
