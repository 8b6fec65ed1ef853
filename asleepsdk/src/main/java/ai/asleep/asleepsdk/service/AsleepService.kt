/*
 * Runs sleep tracking inside a foreground service that shows a microphone-type notification, and
 * is driven by the action of each start intent. onCreate publishes the application context and
 * status to the shared Asleep companion, creates the service-scoped SleepSessionViewModel and the
 * channel, and listens for a stop request from that view model. A null action means a restart,
 * which rebuilds the notification from the database and continues tracking. ACTION_START_TRACKING
 * persists the notification data and config before tracking starts, and the two stop actions end
 * the service. A persisted fgs-alive flag, read by isAsleepServiceRunning, is set true only after
 * going foreground succeeds and false whenever the service stops or is destroyed.
 */
package ai.asleep.asleepsdk.service

import ai.asleep.asleepsdk.Asleep
import ai.asleep.asleepsdk.Asleep.Companion.asleepLogger
import ai.asleep.asleepsdk.Asleep.Companion.asleepStatus
import ai.asleep.asleepsdk.Asleep.Companion.context
import ai.asleep.asleepsdk.Asleep.Companion.dbHelper
import ai.asleep.asleepsdk.Asleep.Companion.odaStatus
import ai.asleep.asleepsdk.AsleepSdk
import ai.asleep.asleepsdk.data.AsleepConfig
import ai.asleep.asleepsdk.db.AsleepDatabaseHelper
import ai.asleep.asleepsdk.db.dto.NotificationData
import ai.asleep.asleepsdk.util.DatadogLogger
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Implementing ViewModelStoreOwner lets ViewModelProvider(this) keep the view model in this
 * service's own store.
 */
class AsleepService : LifecycleService(), ViewModelStoreOwner {
    internal lateinit var asleepViewModel: SleepSessionViewModel
    override val viewModelStore = ViewModelStore()

    /**
     * Channels exist only on API 26 and later; passing a null sound keeps the high-importance
     * notification silent.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            )
            serviceChannel.setSound(null, null)

            val manager = NotificationManagerCompat.from(applicationContext)
            manager.createNotificationChannel(serviceChannel)
        }
    }


    /**
     * Returns true only when startForeground succeeded; on a SecurityException it clears the alive
     * flag, stops the service and returns false, so callers skip tracking.
     */
    private fun startForegroundWithNotification(startTracking: NotificationData): Boolean {
        val launcherIntent =
            if (!startTracking.className.isNullOrEmpty())
                Intent(this, Class.forName(startTracking.className))
            else Intent()
        val pendingIntent =
            PendingIntent.getActivity(
                this,
                0,
                launcherIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
            )

        val notification =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(this, channelId)
                    .setContentTitle(startTracking.title)
                    .setContentText(startTracking.text)
                    .setSmallIcon(startTracking.icon)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .build()
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(this)
                    .setContentTitle(startTracking.title)
                    .setContentText(startTracking.text)
                    .setSmallIcon(startTracking.icon)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .build()
            }

        try {
            // On API 30 and later the microphone service type is declared when going foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(
                    notificationId,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                )
            } else {
                startForeground(notificationId, notification)
            }
        } catch (e: SecurityException)
        {
            DatadogLogger.addLog(DatadogLogger.LogLevel.E, "fgs", "startForeground SecurityException: ${e.message}")
            DatadogLogger.uploadLog()
            asleepLogger?.e("AsleepService", "startForeground SecurityException: ${e.message}", e)
            dbHelper?.saveFgsAlive(false)
            stopForeground(Service.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return false
        }
        return true
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext

        asleepStatus = Asleep.AsleepStatus.Initialized
        asleepViewModel = ViewModelProvider(this)[SleepSessionViewModel::class.java]
        createNotificationChannel()

        // The observer follows the service lifecycle. A true value removes the notification and
        // stops the service, and onDestroy then clears the alive flag.
        asleepViewModel.fgsStopRequested.observe(this) {
                value ->
            if (value) {
                stopForeground(Service.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        DatadogLogger.addLog(level = DatadogLogger.LogLevel.I, tag = "fgs", message = "onStartCommand ${intent?.action}")
        // START_STICKY redelivers a null intent after the process is killed, so this branch
        // restores the state. An intent with no action also lands here.
        if (intent?.action == null) {
                context = applicationContext

                //re-started due to START_STICKY for process killed
                if (dbHelper == null)
                    dbHelper = AsleepDatabaseHelper(this)
                // If no notification data was saved, nothing is started and the service never goes
                // foreground.
                val notificationData = dbHelper?.getNotificationData()

                    if (notificationData != null && startForegroundWithNotification(notificationData)) {
                        asleepViewModel.continueTracking()
                        dbHelper?.saveFgsAlive(true)
                }
        } else if (intent.action == "ACTION_START_TRACKING") {
            context = applicationContext

            // Defaults: a missing class gives an empty launcher intent, a missing text becomes
            // "Good night!" and a missing icon a system drawable.
            val notificationData =
                    NotificationData(
                        className = intent.getStringExtra("ASLEEP_NOTIFICATION_CLASS") ?: "",
                        title = intent.getStringExtra("ASLEEP_NOTIFICATION_TITLE") ?: "",
                        text = intent.getStringExtra("ASLEEP_NOTIFICATION_TEXT") ?: "Good night!",
                        icon = intent.getIntExtra(
                            "ASLEEP_NOTIFICATION_ICON",
                            android.R.drawable.ic_menu_recent_history
                        )
                    )
            if (dbHelper == null)
                dbHelper = AsleepDatabaseHelper(this)
                // Saved before going foreground so that a later sticky restart can rebuild the
                // same notification.
                dbHelper?.saveNotificationData(notificationData)
            val inForeground = startForegroundWithNotification(notificationData)

            // The typed overload is used only above API 33; API 33 and below take the deprecated
            // cast form.
            val config = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("ASLEEP_CONFIG", AsleepConfig::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra("ASLEEP_CONFIG") as AsleepConfig?
            }

            // Without a config there is nothing to track, so the foreground notification just
            // shown is removed and the service stops; a service that could not go foreground has
            // stopped already.
            if (config != null && inForeground) {
                dbHelper?.saveAsleepConfig(config)
                dbHelper?.saveFgsAlive(true)
                // Restored from the database, falling back to IDLE when nothing is stored or
                // dbHelper is null.
                odaStatus = dbHelper?.getOdaStatus() ?: AsleepSdk.OdaStatus.IDLE

                asleepViewModel.startSleepTracking(config)
            } else {
                stopForeground(Service.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        } else if (intent.action == "ACTION_STOP_TRACKING") {
            // Tracking is stopped through the view model before the notification is dropped.
            asleepViewModel.stopSleepTracking()

            dbHelper?.saveFgsAlive(false)
            stopForeground(Service.STOP_FOREGROUND_REMOVE)
            stopSelf()
        } else if (intent.action == "ACTION_STOP_FGS") {
            dbHelper?.saveFgsAlive(false)
            stopForeground(Service.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }

        // Every action returns START_STICKY, so a killed process may come back through the
        // null-action branch.
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        // Bound clients receive the view model's binder rather than one owned by the service.
        return asleepViewModel.binder
    }

    companion object {
        private const val notificationId = 1231234
        const val channelId = "ASLEEP_CHANNEL_ID"
        const val channelName = "ASLEEP_CHANNER_NAME"

        /**
         * Reads the persisted flag, not the system; it reports false when dbHelper is null.
         */
        internal fun isAsleepServiceRunning(): Boolean =
            dbHelper?.getFgsAlive() ?: false

        /**
         * Asks ActivityManager for running services and matches this class name; on API 26 and
         * later that list covers only the caller's own services.
         */
        internal fun isProcessAlive(context: Context): Boolean =
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .getRunningServices(Integer.MAX_VALUE)
                .any { service -> AsleepService::class.java.name == service.service.className }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the alive flag on every way the service ends, including the observer-driven stop.
        dbHelper?.saveFgsAlive(false)
    }
}
