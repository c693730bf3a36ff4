/*
 * Builds one lazily created Retrofit client for MessengerApi and offers a helper that turns a
 * user's key reply into a list of key entries. Each request passes the auth interceptor first,
 * which adds a bearer token and a key fingerprint when each is available, and then the logging
 * interceptor. baseUrl is read once, when the object initializes, so the system property must be
 * set before first use. fetchKeysForUser prefers the keys list and falls back to the single legacy
 * key.
 */
package at.norratix.messenger.api

import at.norratix.messenger.BuildConfig
import at.norratix.messenger.crypto.CryptoManager
import at.norratix.messenger.data.SessionStore
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ApiClient {

    /** BuildConfig.API_BASE_URL, unless the system property "messenger.api_base_url" points elsewhere. */
    val baseUrl: String = System.getProperty("messenger.api_base_url") ?: BuildConfig.API_BASE_URL

    val api: MessengerApi by lazy {
        val authInterceptor = Interceptor { chain ->
            val request = chain.request().newBuilder().apply {
                // The token is read on every request, so a new login takes effect without
                // rebuilding the client.
                SessionStore.getToken()?.let { token ->
                    addHeader("Authorization", "Bearer $token")
                }
                // Add X-Key-Fingerprint if one is available
                val fp = runCatching { CryptoManager.getPublicKeyFingerprint() }.getOrNull()
                // runCatching turns any fingerprint failure into null, so the request is sent
                // without the header instead of failing.
                if (fp != null) addHeader("X-Key-Fingerprint", fp)
            }.build()
            chain.proceed(request)
        }

        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY
                    else HttpLoggingInterceptor.Level.NONE
        }

        val client = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(loggingInterceptor)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(MessengerApi::class.java)
    }

    /**
     * Returns all public keys for a user as a list of KeyEntry.
     * Uses new format if available, falls back to legacy single public_key.
     */
    suspend fun fetchKeysForUser(userId: Int): List<KeyEntry> {
        val response = api.getPublicKey(userId)
        // A failed call or a missing body returns an empty list, the same result as a user with no
        // keys.
        if (!response.isSuccessful) return emptyList()
        val body = response.body() ?: return emptyList()

        // New format: keys array
        if (!body.keys.isNullOrEmpty()) return body.keys

        // Legacy format: single public_key string
        val pem = body.publicKey
        if (pem.isNullOrEmpty()) return emptyList()
        return listOf(KeyEntry(pem, CryptoManager.computeFingerprint(pem)))
    }
}
