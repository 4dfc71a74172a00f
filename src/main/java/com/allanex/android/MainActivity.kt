/*
 * Starts the Compose UI under a copy of the activity context whose configuration carries the view
 * model's locale, then wraps the app in the view model's theme and a full-size surface.
 */
package com.allanex.android

import android.content.res.Configuration
import android.os.Bundle
import android.view.ContextThemeWrapper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.allanex.android.ui.AppViewModel
import com.allanex.android.ui.AllaNexTheme
import java.util.Locale

class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Copying leaves the activity's own resources unchanged; only the copy receives the
            // locale.
            val configuration = Configuration(resources.configuration)
            // vm.locale is read as a BCP 47 language tag.
            configuration.setLocale(Locale.forLanguageTag(vm.locale))
            // Handing over the activity's theme keeps it; only the override configuration below
            // changes, and it must be applied before any resource lookup through this wrapper.
            val localized = ContextThemeWrapper(this, theme).apply {
                applyOverrideConfiguration(configuration)
            }
            // Composables that read LocalContext below this point get the localized wrapper, so
            // resource lookups through it resolve in that locale.
            CompositionLocalProvider(LocalContext provides localized) {
                AllaNexTheme(vm.theme) {
                    Surface(Modifier.fillMaxSize()) {
                        AllaNexApp(vm)
                    }
                }
            }
        }
    }
}
