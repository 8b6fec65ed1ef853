/*
 * Builds one shared OkHttp client lazily on first access and returns that same instance on every
 * later read.
 */
package ai.asleep.asleepsdk.tracking

import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

object ApiHttpClientHolder {
  val instance: OkHttpClient by lazy {
    OkHttpClient.Builder()
      .retryOnConnectionFailure(false)
      .connectionPool(ConnectionPool(maxIdleConnections = 10, keepAliveDuration = 30, TimeUnit.SECONDS))
      .connectTimeout(10, TimeUnit.SECONDS)
      .readTimeout(10, TimeUnit.SECONDS)
      .writeTimeout(10, TimeUnit.SECONDS)
      .build()
  }
}
