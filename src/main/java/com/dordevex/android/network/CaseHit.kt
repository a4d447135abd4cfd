package com.dordevex.android.network

import com.google.gson.annotations.SerializedName

data class CaseHit(
    val score: Double,
    @SerializedName("") val complaint: String,
    @SerializedName("") val conclusion: String,
)
