/*
 * Buffers SDK log lines in an app-private file and ships them as one JSON log entry over HTTP.
 * addLog appends timestamped lines, and once the file passes 2MB it starts uploadLog on a new
 * thread. uploadLog moves the buffer into a send file and posts it with device and user tags, and
 * the send file is deleted only after a successful response, so unsent logs carry over to the next
 * attempt. An AtomicBoolean keeps uploads from overlapping, and the object's lock keeps writes
 * apart from the file move. A broadcast receiver and addBatteryLog feed device events into the
 * same buffer.
 */
package ai.asleep.asleepsdk.util

import ai.asleep.asleepsdk.Asleep

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Process
import android.telephony.TelephonyManager

import androidx.annotation.Keep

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

import kotlin.text.Charsets

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

@Keep
@SuppressLint("StaticFieldLeak")
internal object LogUploader {
    /**
     * logFileName collects new lines; logSendFileName holds content moved out for upload and stays
     * until a post succeeds.
     */
    private const val logFileName = "AsleepSDK.log"
    private const val logSendFileName = "AsleepSDK_send.log"
    private const val maxFileSize = 2 * 1024 * 1024 // 2MB
    /**
     * Set while an upload runs; other uploadLog calls return at once instead of waiting, so the
     * threads addLog keeps starting while the file is over 2MB do nothing.
     */
    private val isUploading = AtomicBoolean(false)

    // User Property
    private var apiKey: String = ""
    /**
     * Both start empty; getDdtag uses appId when it is non-empty and falls back to apiKey
     * otherwise.
     */
    private var appId: String = ""
    private var userId: String = ""

    // Receiver
    private val receiver = LogReceiver()

    // Context
    private fun getContext(): Context? = Asleep.contextOrNull

    // Utils
    private fun getCurrentLogSize(): Int {
        try {
            // available() is used as the file size. Any failure, such as a missing file, counts as
            // 0, and no context also gives 0, so neither case triggers an upload.
            return getContext()?.openFileInput(logFileName)?.use { it.available() } ?: 0
        } catch (exception: Exception) {
            return 0
        }
    }

    /**
     * Holds the object's lock, the same one addLog writes under, so a delete never lands in the
     * middle of a write.
     */
    @Synchronized
    private fun deleteLog(fileName: String) {
        getContext()?.deleteFile(fileName)
    }

    /**
     * Builds the comma-separated ddtags string, e.g. with appId "a1" and userId "u9": "appId:a1,
     * timezone:<zone id>, device:<model>, os:Android<release>, version:3.3.0, userId:u9".
     */
    private fun getDdtag(): String {
        // 유저 고유 값(Key)에 따른 값
        var userInfo = "apikey:"
        // This local shadows the field, which is why the field is read as this.appId below.
        var appId = "appId:"

        try {

            // appId 값이 없을 경우, apiKey 값으로 설정
            userInfo = if (this.appId.isNotEmpty()) { appId + this.appId } else { "$userInfo$apiKey" }

            // 디바이스 타임존
            val tz = TimeZone.getDefault()
            val timezone = ", timezone:${tz.id}"

            // 디바이스 모델명
            val device = ", device:${Build.MODEL}"

            // 디바이스 OS
            val os = ", os:Android${Build.VERSION.RELEASE}"

            // SDK 버전
            val version = ", version:3.3.0"

            return "$userInfo$timezone$device$os$version, userId:${userId}"
        } catch (exception: NullPointerException) {
            return ""
        }
    }

    /**
     * All five fields go into one JSON object, so the whole send file travels as a single message
     * string.
     */
    private fun getRequestBody(
        ddsource: String,
        ddtags: String,
        hostname: String,
        message: String,
        service: String,
    ): RequestBody {
        val mediaType = "application/json; charset=utf-8".toMediaType()

        val jsonObject = JSONObject()
        jsonObject.put("ddsource", ddsource)
        jsonObject.put("ddtags", ddtags)
        jsonObject.put("hostname", hostname)
        jsonObject.put("message", message)
        jsonObject.put("service", service)

        return jsonObject.toString().toRequestBody(mediaType)
    }

    /**
     * Only a 2xx response deletes the send file; an IOException or any other status leaves it in
     * place, and a later upload appends to it and retries.
     */
    private fun sendPostRequest(requestBody: RequestBody) {
        val client = OkHttpClient()

        val request = Request.Builder()
            .url("https://log-proxy.example/datadog/api/v2/logs")
            .post(requestBody)
            .build()

        var response: Response? = null
        try {
            response = client.newCall(request).execute()
            if (response.isSuccessful) deleteLog(logSendFileName)
        } catch (exception: IOException) { } finally {
            // response stays null when execute throws, so only a received body gets closed.
            response?.body?.close()
        }
    }

    /**
     * Reads line by line and adds '\n' after each line, so a file without a final newline gains
     * one. A missing file or no context gives an empty string, while other IOExceptions reach the
     * caller.
     */
    private fun readFileAsString(fileName: String): String {
        val returnString = StringBuilder()
        try {
            val fis: FileInputStream? = getContext()?.openFileInput(fileName)
            fis?.let {
                val isr = InputStreamReader(fis)
                val bufferedReader = BufferedReader(isr)
                var line: String? = ""

                try {
                    while (bufferedReader.readLine().also { line = it } != null) {
                        returnString.append(line).append('\n')
                    }
                } finally {
                    bufferedReader.close()
                }
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        return returnString.toString()
    }

    /**
     * Opens in append mode, so content left from an earlier failed upload stays ahead of the newly
     * moved lines.
     */
    private fun appendSendFile() {
        try {
            val fileData = readFileAsString(logFileName)
            val outputStream: FileOutputStream? = getContext()?.openFileOutput(logSendFileName, Context.MODE_APPEND)
            try {
                outputStream?.write(fileData.toByteArray())
            } finally {
                outputStream?.close()
            }
        } catch (exception: IOException) {
            println("Failed to paste file. ${exception.localizedMessage}")
        }
    }

    /**
     * Uses the same available()-based size as getCurrentLogSize and returns 0 on any error, which
     * keeps uploadLog's 300-byte check false.
     */
    private fun getFileSize(fileName: String): Long {
        return try {
            val fis: FileInputStream? = getContext()?.openFileInput(fileName)
            val result = fis?.available()?.toLong() ?: 0L
            fis?.close()
            result
        } catch (e: Exception) {
            e.printStackTrace()
            0L
        }
    }

    fun setApiKey(apiKey: String) {
        LogUploader.apiKey = apiKey
    }

    fun setAppId(appId: String) {
        LogUploader.appId = appId
    }

    fun setUserId(userId: String) {
        LogUploader.userId = userId
    }

    /**
     * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the last battery
     * intent without keeping a registration.
     */
    @Synchronized
    fun addBatteryLog() {
        val context = getContext() ?: return
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(null, intentFilter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(null, intentFilter)
        }

        // 현재 배터리 잔량 계산 (100-정규화)
        val batteryPct: Float? = intent?.let { batteryIntent ->
            val level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            // Level is scaled to a percentage: level 45 with scale 50 gives 90.0.
            val scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            (level * 100).toFloat() / scale.toFloat()
        }

        // plugged : true(전원 연결됨) / false(아닐 경우)
        val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val networkCountryIso = telephonyManager.networkCountryIso

        // The plugged extra is 0 on battery and positive for any power source, and -1 here when it
        // is absent, so plugged > 0 reads true only when connected.
        addLog(Level.I, "device", "n.c: $networkCountryIso, plugged_by_power: ${plugged > 0}, battery: $batteryPct")
    }

    /**
     * Each line reads "time | pid-tid | SDK status | level | tag | message". The size check runs
     * before the write, so the line that finds the file over 2MB still goes into it; the upload
     * thread's move waits for this same lock. With no context the line is dropped, and any
     * exception drops it silently.
     */
    @Synchronized
    fun addLog(level: Level = Level.I, tag: String, message: String) {
        try {
            // 로그 추가
            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
            val currentTime = df.format(Date())
            val processId = Process.myPid()
            val threadId = Process.myTid()
            val status = Asleep.asleepStatus.name
            val log = "$currentTime | $processId-$threadId | $status | $level | $tag | $message\n"

            // 파일 사이즈 확인
            if (getCurrentLogSize() > maxFileSize) Thread { uploadLog() }.start()

            // 파일쓰기
            val context = getContext() ?: return
            val outputStream: FileOutputStream = context.openFileOutput(logFileName, Context.MODE_APPEND)
            try {
                outputStream.write(log.toByteArray(Charsets.UTF_8))
            } finally {
                outputStream.close()
            }
        } catch (_: Exception) { /* 예외 무시 */ }
    }

    /**
     * The HTTP call blocks the calling thread, as it does on the thread addLog starts.
     */
    fun uploadLog() {
        // Only the caller that flips the flag from false to true goes on; the rest return at once.
        if (!isUploading.compareAndSet(false, true)) return
        
        try {
            getContext()?.let { context ->
                // 기존에 전송되지 않은 로그가 있으면 logSendFileName 로 이동
                // Both steps hold the lock that addLog writes under, so no line is written between
                // them and deleted unsent.
                synchronized(this) {
                    if (context.fileList().contains(logFileName)) {
                        appendSendFile()
                        deleteLog(logFileName)
                    }
                }

                // logSendFileName 파일이 존재하고 그 크기가 300바이트를 초과하는지 확인
                if (context.fileList().contains(logSendFileName) && getFileSize(logSendFileName) > 300) {
                    // Reached only when the send file holds more than 300 bytes; smaller content
                    // waits there and grows with later uploads.
                    val ddtags = getDdtag()
                    val fileString = readFileAsString(logSendFileName)
                    val hostname = "Android"
                    val service = context.packageName

                    val requestBody = getRequestBody("AsleepSDK", ddtags, hostname, fileString, service)
                    sendPostRequest(requestBody)
                }
            }
        } finally {
            // Reset even when a step above throws, so the next upload can run.
            isUploading.set(false)
        }
    }

    /**
     * Does nothing without a context; each matching broadcast becomes one log line through
     * LogReceiver.
     */
    fun registerReceiver() {
        val context = getContext() ?: return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)      // 전원(충전) 연결 직후 상태 변한 시점
            addAction(Intent.ACTION_POWER_DISCONNECTED)   // 전원(충전) 해제 직후 상태 변한 시점

            // 종료 / 재부팅
            addAction(Intent.ACTION_SHUTDOWN)
            addAction("android.intent.action.REBOOT")
            addAction(Intent.ACTION_BOOT_COMPLETED)
            addAction(Intent.ACTION_LOCKED_BOOT_COMPLETED)

            addAction(Intent.ACTION_MY_PACKAGE_REPLACED)    // 현재 앱이 업데이트

            // [note] Android 9(API 28)+ 전용
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) addAction(Intent.ACTION_MY_PACKAGE_SUSPENDED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) addAction(Intent.ACTION_MY_PACKAGE_UNSUSPENDED)

            // 화면 / 헤드셋 상태
            addAction(Intent.ACTION_DREAMING_STARTED)
            addAction(Intent.ACTION_DREAMING_STOPPED)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_HEADSET_PLUG)

            // 배터리 부족
            addAction(Intent.ACTION_BATTERY_LOW)

            // 저장 공간 부족
            addAction(Intent.ACTION_MANAGE_PACKAGE_STORAGE)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    /**
     * Exceptions are swallowed, so calling this when the receiver is not registered, which throws
     * IllegalArgumentException, has no effect.
     */
    fun unregisterReceiver() {
        try {
            val context = getContext()
            context?.unregisterReceiver(receiver)
        } catch (_: Exception) { /* 해당 코드 실행시 예외 무시 */ }
    }

    @Keep
    enum class Level { I, W, E, D, WTF }
}
