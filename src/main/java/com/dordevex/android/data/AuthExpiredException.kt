/*
 * IOException with a fixed Chinese message saying the login has expired and the user must log in
 * again.
 */
package com.dordevex.android.data

import java.io.IOException

class AuthExpiredException : IOException("登录已过期，请重新登录")
