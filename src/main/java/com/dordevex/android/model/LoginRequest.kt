/*
 * Login credentials: an identifier together with its password.
 */
package com.dordevex.android.model

data class LoginRequest(
    val identifier: String,
    val password: String,
)
