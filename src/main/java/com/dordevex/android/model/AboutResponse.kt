/*
 * Describes the about page content that Gson maps from server JSON, renaming the website keys from
 * snake_case.
 */
package com.dordevex.android.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so missing keys still give usable values, and enabled reads as false
 * when absent.
 */
data class AboutResponse(
    val enabled: Boolean = false,
    val title: String = "关于示例公司",
    val company: String = "",
    val location: String = "",
    val tagline: String = "",
    val summary: String = "",
    val highlights: List<AboutHighlight> = emptyList(),
    val bullets: List<String> = emptyList(),
    val mission: String = "",
    val vision: String = "",
    @SerializedName("website_url")
    val websiteUrl: String = "https://www.company.example",
    @SerializedName("website_label")
    val websiteLabel: String = "访问官网了解更多",
    val disclaimer: String = "",
)
