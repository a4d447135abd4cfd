/*
 * One matched case with its score and its complaint and conclusion text, read from JSON.
 */
package com.dordevex.android.network

import com.google.gson.annotations.SerializedName

data class CaseHit(
    val score: Double,
    @SerializedName("complaint") val complaint: String,
    @SerializedName("conclusion") val conclusion: String,
)
