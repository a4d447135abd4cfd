/*
 * Builds the app's shared objects once from an application Context: a Gson instance, a DataStore
 * preferences store, three OkHttp clients with different timeouts, an update installer and the
 * repository. The repository gets two factories that take a base URL, one for a Retrofit RestApi
 * over the REST client and one for a ChatSseClient over the base client, so it supplies the URL
 * when it calls them. The other clients come from baseClient through newBuilder, so they share its
 * connection pool and dispatcher.
 */
package com.dordevex.android

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import com.google.gson.Gson
import com.dordevex.android.data.DataStorePrefsStore
import com.dordevex.android.data.DefaultZykRepository
import com.dordevex.android.data.PrefsStore
import com.dordevex.android.data.ZykRepository
import com.dordevex.android.model.normalizeBaseUrl
import com.dordevex.android.network.ChatSseClient
import com.dordevex.android.network.RestApi
import com.dordevex.android.update.AppUpdateInstaller
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AppContainer(applicationContext: Context) {
    /**
     * A read timeout of zero disables it, so a streaming chat response can stay open between
     * events; this client goes to ChatSseClient unchanged.
     */
    private val baseClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    val gson = Gson()

    val prefsStore: PrefsStore = DataStorePrefsStore(
        PreferenceDataStoreFactory.create(
            produceFile = { applicationContext.preferencesDataStoreFile("app_prefs") },
        ),
    )

    /**
     * Puts back a 30-second read limit for ordinary REST calls.
     */
    private val restClient = baseClient.newBuilder()
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Five-minute read and write limits allow for large update downloads.
     */
    val downloadClient: OkHttpClient = baseClient.newBuilder()
        .readTimeout(5, TimeUnit.MINUTES)
        .writeTimeout(5, TimeUnit.MINUTES)
        .build()

    val updateInstaller = AppUpdateInstaller(applicationContext, downloadClient)

    val repository: ZykRepository = DefaultZykRepository(
        { baseUrl ->
            Retrofit.Builder()
                .baseUrl(normalizeBaseUrl(baseUrl) + "/")
                .client(restClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(RestApi::class.java)
        },
        { baseUrl ->
            ChatSseClient(
                normalizeBaseUrl(baseUrl),
                baseClient,
                gson,
            )
        },
        gson,
    )
}
