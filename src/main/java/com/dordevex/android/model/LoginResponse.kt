/*
 * Login result with user id, identifier, token and the password_set flag; snake_case JSON keys map
 * through SerializedName.
 */
package com.dordevex.android.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("user_id")
    val userId: String,
    val identifier: String,
    val token: String,
    @SerializedName("password_set")
    val passwordSet: Boolean,
)
