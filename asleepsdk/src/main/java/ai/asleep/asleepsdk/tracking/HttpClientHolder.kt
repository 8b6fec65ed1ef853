/*
 * Holds one process-wide OkHttpClient, built on the first read of instance and then shared by
 * every caller.
 */
package ai.asleep.asleepsdk.tracking

import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

object HttpClientHolder {
    /** OkHttpClientのインスタンス */
    val instance: OkHttpClient by lazy {
        // ConnectionPool(10, 300, SECONDS) keeps at most 10 idle connections and evicts each one
        // after 300 idle seconds.
        OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .connectionPool(
                ConnectionPool(
                    10, 300, TimeUnit.SECONDS
                )
            )
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }
}
