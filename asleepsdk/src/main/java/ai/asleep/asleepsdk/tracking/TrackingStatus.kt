/*
 * Wraps a nullable session id, and @Keep stops code shrinkers from removing the class, the field
 * or its getter.
 */
package ai.asleep.asleepsdk.tracking

import androidx.annotation.Keep

@Keep
class TrackingStatus(@get:Keep @field:Keep val sessionId: String?) {
}
