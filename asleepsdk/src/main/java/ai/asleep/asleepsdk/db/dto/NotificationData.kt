package ai.asleep.asleepsdk.db.dto

/**
 * The foreground service's notification, saved so a restarted service can show it again.
 */
data class NotificationData(
    val className: String,
    val title: String,
    val text: String,
    val icon: Int
)
