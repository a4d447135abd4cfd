/*
 * Contact card settings; every field has a default, so Kotlin adds a no-arg constructor and fields
 * missing from the JSON keep these defaults.
 */
package com.dordevex.android.model

import com.google.gson.annotations.SerializedName

data class ContactResponse(
    val enabled: Boolean = false,
    val title: String = "健康管理咨询",
    val subtitle: String = "",
    val phone: String = "",
    @SerializedName("phone_label")
    val phoneLabel: String = "咨询电话",
    @SerializedName("wechat_label")
    val wechatLabel: String = "微信扫码咨询",
    @SerializedName("qr_url")
    val qrUrl: String = "",
)
