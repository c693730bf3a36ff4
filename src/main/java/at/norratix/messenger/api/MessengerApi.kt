/*
 * Declares the backend's HTTP calls as Retrofit suspend functions, each with a relative path
 * resolved against the client's base URL. Every call returns a Response wrapper, so callers must
 * check the status code and body themselves rather than catch exceptions for non-2xx replies.
 */
package at.norratix.messenger.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface MessengerApi {
    /**
     * The map's keys become the JSON object's field names, so they must match what the endpoint
     * reads.
     */
    @POST("register.php")
    suspend fun register(@Body body: Map<String, String>): Response<AuthResponse>

    @POST("login.php")
    suspend fun login(@Body body: Map<String, String>): Response<AuthResponse>

    /**
     * Response<Unit> means only the status code matters to the caller.
     */
    @POST("update_key.php")
    suspend fun updatePublicKey(@Body body: Map<String, String>): Response<Unit>

    @GET("keys.php")
    suspend fun getPublicKey(@Query("user_id") userId: Int): Response<KeyResponse>

    @GET("conversations.php")
    suspend fun getConversations(): Response<ConversationsResponse>

    /**
     * When afterId and limit are omitted, the request sends after=0 and limit=50.
     */
    @GET("messages.php")
    suspend fun getMessages(
        @Query("with") withUserId: Int,
        @Query("after") afterId: Int = 0,
        @Query("limit") limit: Int = 50
    ): Response<MessagesResponse>

    @POST("send.php")
    suspend fun sendMessage(@Body body: SendRequest): Response<SendResponse>

    @GET("users.php")
    suspend fun searchUsers(@Query("q") query: String): Response<UsersResponse>

    @POST("signal.php")
    suspend fun sendSignal(@Body body: SignalRequest): Response<Unit>

    @GET("signals.php")
    suspend fun pollSignals(): Response<SignalsResponse>

    @GET("turn_credentials.php")
    suspend fun getTurnCredentials(): Response<TurnCredentialsResponse>

    @POST("delete_messages.php")
    suspend fun deleteMessages(@Body body: DeleteRequest): Response<DeleteResponse>

    @POST("cleanup.php")
    suspend fun cleanupOldMessages(): Response<DeleteResponse>

    @GET("version.php")
    suspend fun getVersion(): Response<VersionResponse>
}
