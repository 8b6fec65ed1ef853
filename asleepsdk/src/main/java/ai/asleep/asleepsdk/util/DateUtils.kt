/*
 * Formats the current instant as text: an ISO-style UTC stamp ending in Z, or a compact local
 * yyyyMMddHHmmss stamp.
 */
package ai.asleep.asleepsdk.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

fun getNowUTCTime(): String {
  val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
  f.timeZone = TimeZone.getTimeZone("UTC")
  return f.format(Date(System.currentTimeMillis()))
}

fun getCurrentTime(): String {
  val f = SimpleDateFormat("yyyyMMddHHmmss")
  f.timeZone = TimeZone.getDefault()
  return f.format(Date(System.currentTimeMillis()))
}
