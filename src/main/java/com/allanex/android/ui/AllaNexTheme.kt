/*
 * Provides the app's Material 3 theme. It picks one of two fixed color schemes from a theme
 * string, matches the status and navigation bar icon colors to that choice, and wraps the given
 * content in MaterialTheme with Manrope-based typography. The chosen scheme drives both the colors
 * and the bar setting.
 */
package com.allanex.android.ui

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.allanex.android.R

/**
 * Only the listed roles are set; every other color role keeps the default value that
 * lightColorScheme supplies.
 */
private val lightScheme = lightColorScheme(
    primary = Color(0xFF2558E8), primaryContainer = Color(0xFFE9EFFF),
    onPrimaryContainer = Color(0xFF2558E8),
    secondaryContainer = Color(0xFFE9EFFF), onSecondaryContainer = Color(0xFF2558E8),
    background = Color(0xFFF6F8FA), onBackground = Color(0xFF1B272B), surface = Color.White,
    onSurface = Color(0xFF1B272B), surfaceVariant = Color(0xFFEFF2F5), onSurfaceVariant = Color(0xFF56666F),
    error = Color(0xFFBC3442), outline = Color(0xFFC5CED5),
)
/**
 * Roles not listed here keep the default values that darkColorScheme supplies.
 */
private val darkScheme = darkColorScheme(
    primary = Color(0xFF8EB8FF), primaryContainer = Color(0xFF253953),
    onPrimaryContainer = Color(0xFFB4CFFF),
    secondaryContainer = Color(0xFF253953), onSecondaryContainer = Color(0xFFB4CFFF),
    background = Color(0xFF111817), onBackground = Color(0xFFEFF5F2), surface = Color(0xFF18211F),
    onSurface = Color(0xFFEFF5F2), surfaceVariant = Color(0xFF222E2B), onSurfaceVariant = Color(0xFFB0BEBA),
    error = Color(0xFFF29B9F), outline = Color(0xFF536660),
)
/**
 * Both entries use one font resource and set its weight axis to 400 or 700, so Normal and Bold
 * text render at those weights.
 */
private val manrope = FontFamily(
    Font(R.font.manrope, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.manrope, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
)

@Composable
fun AllaNexTheme(theme: String, content: @Composable () -> Unit) {
    // Only "dark", or "system" while the device is in dark mode, selects dark. Any other string
    // gives light, for example "light", an empty string or a misspelled value.
    val dark = theme == "dark" || (theme == "system" && isSystemInDarkTheme())
    val scheme = if (dark) darkScheme else lightScheme
    // The view's context is how the code reaches the window. If that context is not an Activity,
    // the safe-call chain skips the bar update without failing.
    val view = LocalView.current
    // Dark system bar icons only on the light scheme
    val updateSystemBars = remember<() -> Unit>(view, scheme) {
        { (view.context as? Activity)?.window?.let { window ->
            val controller = WindowCompat.getInsetsController(window, view)
            // Light-appearance bars use dark icons, which stay readable on the light background.
            controller.isAppearanceLightStatusBars = scheme == lightScheme
            controller.isAppearanceLightNavigationBars = scheme == lightScheme
        } }
    }
    // SideEffect runs after each successful composition, so the bar settings are reapplied. The
    // lambda is rebuilt only when the view or the scheme changes.
    SideEffect(updateSystemBars)
    // Text styles not listed here keep the Material 3 defaults and do not use Manrope.
    MaterialTheme(colorScheme = scheme, typography = Typography(
        headlineLarge = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = manrope, lineHeight = 38.sp),
        headlineMedium = TextStyle(fontSize = 25.sp, fontWeight = FontWeight.Bold, fontFamily = manrope, lineHeight = 34.sp),
        titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = manrope, lineHeight = 28.sp),
        titleMedium = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = manrope, lineHeight = 23.sp),
        bodyLarge = TextStyle(fontSize = 15.sp, fontFamily = manrope, lineHeight = 24.sp),
        bodyMedium = TextStyle(fontSize = 13.sp, fontFamily = manrope, lineHeight = 21.sp),
        bodySmall = TextStyle(fontSize = 11.sp, fontFamily = manrope, lineHeight = 17.sp),
        labelLarge = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = manrope, lineHeight = 20.sp),
    ), content = content)
}
