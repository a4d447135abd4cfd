/*
 * Declares the Retrofit interface for the app's REST endpoints. Each suspend method maps to one
 * path relative to the Retrofit base URL and returns the decoded response model. History read and
 * delete calls pass the session token as the token query parameter. Login, logout and save send a
 * request body instead.
 */
package com.dordevex.android.network

import com.dordevex.android.model.AboutResponse
import com.dordevex.android.model.AppVersionResponse
import com.dordevex.android.model.ContactResponse
import com.dordevex.android.model.ConversationDetail
import com.dordevex.android.model.HealthResponse
import com.dordevex.android.model.HistoryResponse
import com.dordevex.android.model.LoginRequest
import com.dordevex.android.model.LoginResponse
import com.dordevex.android.model.LogoutRequest
import com.dordevex.android.model.ModelsResponse
import com.dordevex.android.model.SaveConversationRequest
import com.dordevex.android.model.SaveConversationResponse
import com.dordevex.android.model.UploadResponse

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface RestApi {
    @GET("api/health")
    suspend fun health(): HealthResponse

    @GET("api/contact")
    suspend fun contact(): ContactResponse

    @GET("api/about")
    suspend fun about(): AboutResponse

    @GET("api/models")
    suspend fun models(): ModelsResponse

    @POST("api/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @POST("api/logout")
    suspend fun logout(@Body request: LogoutRequest)

    @GET("api/app-version")
    suspend fun appVersion(): AppVersionResponse

    @GET("api/history")
    suspend fun history(@Query("token") token: String): HistoryResponse

    @GET("api/history/{id}")
    suspend fun conversation(
        @Path("id") id: String,
        @Query("token") token: String,
    ): ConversationDetail

    @POST("api/history")
    suspend fun save(@Body request: SaveConversationRequest): SaveConversationResponse

    /**
     * Both the conversation id in the path and the token in the query are needed to delete.
     */
    @DELETE("api/history/{id}")
    suspend fun delete(
        @Path("id") id: String,
        @Query("token") token: String,
    )

    /**
     * The request is sent as multipart/form-data. The unnamed Part must already carry its own form
     * name, while kind travels in the query string.
     */
    @Multipart
    @POST("api/upload")
    suspend fun upload(
        @Query("kind") kind: String,
        @Part file: MultipartBody.Part,
    ): UploadResponse
}
