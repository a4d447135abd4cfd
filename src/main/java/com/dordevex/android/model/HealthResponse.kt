/*
 * Status reply carrying a status string, the cases_loaded count and the default backend name.
 */
package com.dordevex.android.model

import com.google.gson.annotations.SerializedName

data class HealthResponse(
    val status: String,
    @SerializedName("cases_loaded")
    val casesLoaded: Int,
    @SerializedName("default_backend")
    val defaultBackend: String,
)
