/*
 * Persists one serialized TokenPair as a JSON string under a single key in encrypted
 * SharedPreferences. It also keeps an in-memory copy, so after the first successful load, read
 * answers from memory. read, save and clear share the cached fields under the instance lock, and
 * the cache changes only after a commit reports success. Storage failures are logged and show up
 * as null results or as skipped writes, and shared hands out one process-wide instance.
 */
package com.ralneria.android.promotion

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException
import java.security.GeneralSecurityException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class SecureAuthTokenStore(context: Context) : AuthTokenStore {
    private val applicationContext = context.applicationContext
    /**
     * Decoding ignores fields TokenPair does not declare, and null fields are left out of written
     * JSON instead of being written as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    /**
     * Must stay after applicationContext, which createPreferences reads during construction; it is
     * null when the encrypted store could not be created, and then read returns null while save
     * and clear change nothing.
     */
    private val preferences = createPreferences()
    private var cachedTokens: TokenPair? = null
    /**
     * Separates "loaded, nothing stored" from "not yet loaded", since cachedTokens is null in both
     * cases.
     */
    private var hasLoadedTokens = false

    @Synchronized
    override fun read(): TokenPair? {
        if (hasLoadedTokens) return cachedTokens
        // A missing key, a null store or a thrown security error all return null without setting
        // hasLoadedTokens, so the next call reads storage again.
        val encodedTokens = try {
            preferences?.getString(TOKENS_KEY, null)
        } catch (exception: GeneralSecurityException) {
            logStorageFailure("读取登录状态失败", exception)
            return null
        } catch (exception: SecurityException) {
            logStorageFailure("读取登录状态失败", exception)
            return null
        } ?: return null

        val storedTokens = try {
            json.decodeFromString(TokenPair.serializer(), encodedTokens)
        } catch (_: SerializationException) {
            // Unreadable stored tokens are discarded.
            preferences?.edit()?.remove(TOKENS_KEY)?.commit()
            null
        }
        // A null left by a discarded unreadable entry is cached too, so later reads do not decode
        // it again.
        cachedTokens = storedTokens
        hasLoadedTokens = true
        return storedTokens
    }

    @Synchronized
    override fun save(tokens: TokenPair) {
        try {
            // commit writes synchronously and reports success; a null store gives null, which the
            // == true comparison turns into false, leaving the cache untouched.
            val saved = preferences?.edit()?.putString(
                TOKENS_KEY,
                json.encodeToString(TokenPair.serializer(), tokens)
            )?.commit() == true
            if (saved) {
                cachedTokens = tokens
                hasLoadedTokens = true
            }
        } catch (exception: GeneralSecurityException) {
            logStorageFailure("保存登录状态失败", exception)
        } catch (exception: SecurityException) {
            logStorageFailure("保存登录状态失败", exception)
        }
    }

    @Synchronized
    override fun clear() {
        try {
            val cleared = preferences?.edit()?.remove(TOKENS_KEY)?.commit() == true
            if (cleared) {
                cachedTokens = null
                // hasLoadedTokens stays true so later reads return null from memory rather than
                // rereading the removed key.
                hasLoadedTokens = true
            }
        } catch (exception: GeneralSecurityException) {
            logStorageFailure("清除登录状态失败", exception)
        } catch (exception: SecurityException) {
            logStorageFailure("清除登录状态失败", exception)
        }
    }

    private fun createPreferences(): SharedPreferences? =
        try {
            // Builds or loads the AES256-GCM master key, then opens the named preferences file
            // with keys and values encrypted under it.
            val masterKey = MasterKey.Builder(applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                applicationContext,
                PREFERENCES_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (exception: GeneralSecurityException) {
            logStorageFailure("初始化加密登录存储失败", exception)
            null
        } catch (exception: IOException) {
            logStorageFailure("初始化加密登录存储失败", exception)
            null
        } catch (exception: SecurityException) {
            logStorageFailure("初始化加密登录存储失败", exception)
            null
        }

    private fun logStorageFailure(message: String, exception: Exception) {
        Log.e(TAG, message, exception)
    }

    companion object {
        private const val PREFERENCES_NAME = "ralneria-secure-state"
        private const val TOKENS_KEY = "promotion-auth-tokens"
        private const val TAG = "SecureAuthTokenStore"

        @Volatile
        private var sharedInstance: SecureAuthTokenStore? = null

        /**
         * The companion lock lets only one instance be created; the context from the first call is
         * the one kept, and later contexts are ignored.
         */
        @Synchronized
        fun shared(context: Context): SecureAuthTokenStore =
            sharedInstance ?: SecureAuthTokenStore(context).also { sharedInstance = it }
    }
}
