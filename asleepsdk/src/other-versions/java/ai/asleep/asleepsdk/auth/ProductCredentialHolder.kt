/*
 * Keeps the application context and a credential string loaded lazily from ProductStorage, which
 * holds the persisted values. getCredential and getProductId return null until attachContext has
 * run, and every method that takes a Context calls it first. The cached credential and the loaded
 * flag are written together under one lock, and save and clear also set loaded so later reads come
 * from memory.
 */
package ai.asleep.asleepsdk.auth

import ai.asleep.asleepsdk.util.AppLog
import ai.asleep.asleepsdk.util.ProductStorage
import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.Keep

/**
 * In-memory holder for the product credential data needed to
 * attach X-Product-Credential to every API request.
 */
@Keep
object ProductCredentialHolder {

    @SuppressLint("StaticFieldLeak")
    @Volatile private var appContext: Context? = null
    private val lock = Any()

    // Credential read from storage, cached after the first load.
    @Volatile private var cachedCredential: String? = null
    @Volatile private var loaded = false

    /**
     * Stores the application context once.
     */
    fun attachContext(context: Context) {
        // Double-checked locking: once a context is set, the volatile read skips the lock, and the
        // inner check keeps the first context if two threads race.
        if (appContext != null) return
        synchronized(lock) {
            if (appContext == null) {
                appContext = context.applicationContext
            }
        }
    }

    /**
     * Loaded on first access and cached afterward.
     */
    fun getCredential(): String? {
        val out = if (loaded) cachedCredential else synchronized(lock) {
            if (!loaded) {
                // With no context yet, null is returned and loaded stays false, so a call made
                // after attachContext still loads from storage.
                val ctx = appContext ?: return@synchronized null
                cachedCredential = ProductStorage.loadProductCredential(ctx)
                loaded = true
            }
            cachedCredential
        }
        return out
    }

    fun getProductId(): String? = appContext?.let { ProductStorage.loadProductId(it) }

    fun getOwnerKey(context: Context): String? {
        attachContext(context)
        return ProductStorage.loadProductOwner(context)
    }

    fun getProductInfoHash(context: Context): String? {
        attachContext(context)
        return ProductStorage.loadProductInfoHash(context)
    }

    fun save(
        context: Context,
        productCredential: String,
        productId: String,
        ownerKey: String,
        productInfoHash: String?,
    ) {
        attachContext(context)
        ProductStorage.saveProductCredential(
            context, productCredential, productId, ownerKey, productInfoHash
        )
        synchronized(lock) {
            cachedCredential = productCredential
            loaded = true
        }
    }

    fun clear(context: Context) {
        attachContext(context)
        ProductStorage.clearProductCredential(context)
        synchronized(lock) {
            cachedCredential = null
            // loaded is set to true, not false, so the cleared null is served from memory instead
            // of being read back from storage.
            loaded = true
        }
        AppLog.infoLog("Product credential cleared")
    }
}
