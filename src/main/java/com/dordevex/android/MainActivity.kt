package com.dordevex.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dordevex.android.ui.chat.ChatScreen
import com.dordevex.android.ui.chat.ChatViewModel
import com.dordevex.android.ui.theme.BrandGreen

class MainActivity : ComponentActivity() {
    /**
     * Made through a factory, so the view model survives recreation; the container is the
     * process's one.
     */
    private val viewModel: ChatViewModel by viewModels {
        val container = (application as ZykApplication).container
        viewModelFactory {
            initializer {
                ChatViewModel(
                    container.repository,
                    container.prefsStore,
                    installedVersionCode(),
                    container.updateInstaller,
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = BrandGreen)) {
                ChatScreen(viewModel, onLeave = ::finish)
            }
        }
    }

    private fun installedVersionCode(): Int =
        PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0)).toInt()
}
