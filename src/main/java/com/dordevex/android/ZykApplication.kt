package com.dordevex.android

import android.app.Application

/**
 * Holds the process's one [AppContainer]: its DataStore may exist only once per file.
 */
class ZykApplication : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
