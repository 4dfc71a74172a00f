package com.allanex.android.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.allanex.android.R
import com.allanex.android.data.MobileVersion

/** One chip per choice; labels are string ids or plain text such as a language's own name. */
@Composable
private fun Choices(title: Int, choices: List<Pair<String, Any>>, selected: String, choose: (String) -> Unit) {
    Text(stringResource(title), style = MaterialTheme.typography.titleMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        choices.forEach { (value, label) ->
            FilterChip(
                selected = value == selected,
                onClick = { choose(value) },
                label = { Text(if (label is Int) stringResource(label) else label.toString()) }
            )
        }
    }
}

@Composable
fun SettingsScreen(vm: AppViewModel) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ScreenHeader(R.string.settings_title) { vm.navigate("home") }
        Choices(R.string.common_theme, listOf("system" to R.string.common_system, "light" to R.string.common_light, "dark" to R.string.common_dark), vm.theme) {
            vm.setPreferences(newTheme = it)
        }
        Choices(R.string.common_language, listOf("en" to "English", "es" to "Español"), vm.locale) { vm.setPreferences(newLocale = it) }
        Choices(R.string.common_currency, listOf("EUR" to "EUR", "USD" to "USD", "GBP" to "GBP"), vm.currency) {
            vm.setPreferences(newCurrency = it)
        }
        OutlinedButton(onClick = { vm.navigate("backup") }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.android_backup)) }
        Button(onClick = { vm.logout() }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.settings_logout)) }
    }
}

/** The offer of a newer release: required when it is mandatory or this build (3) is no longer supported. */
@Composable
fun UpdateBanner(update: MobileVersion) {
    val context = LocalContext.current
    Surface(color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(if (update.mandatory || update.minimumCode > 3) R.string.android_updaterequired else R.string.android_update),
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onPrimaryContainer
            )
            TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.downloadUrl))) }) {
                Text(stringResource(R.string.android_updateaction))
            }
        }
    }
}
