/*
 * Builds the home dashboard entirely from AppViewModel state, with no state of its own besides the
 * scroll position. It shows a greeting and subtitle, an error notice whose retry calls
 * vm.refresh(), a loading bar, and storage usage once the account is loaded. Below that it shows
 * shortcut buttons and up to six recent files. Navigation goes through vm.navigate with route
 * strings, downloads go to the caller's callback, and other file actions go to vm.fileAction.
 */
package com.allanex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.allanex.android.R
import com.allanex.android.data.CloudFile

/**
 * The download callback handles both a row's primary tap and its "download" action, so the caller
 * decides how a file is saved.
 */
@Composable
fun HomeScreen(vm: AppViewModel, download: (CloudFile) -> Unit) {
    // verticalScroll comes before padding, so the 24dp padding scrolls with the content instead of
    // staying fixed at the edges.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        // "{name}" is swapped in as literal text, falling back to "AllaNex" until the account
        // loads.
        Text(
            stringResource(R.string.dashboard_hello)
                .replace("{name}", vm.account?.name ?: "AllaNex"),
            style = MaterialTheme.typography.headlineMedium
        )
        Text(
            stringResource(R.string.dashboard_subtitle),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        ErrorNotice(vm.error) { vm.refresh() }
        // Shows only while the first load runs; once an account exists, later busy refreshes show
        // no bar.
        if (vm.busy && vm.account == null) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // Storage usage is omitted entirely until vm.account is non-null.
        vm.account?.let { StorageUsage(it, vm.locale) }

        HorizontalDivider()
        // weight(1f) on both buttons splits the row width equally after the 10dp gap.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only navigates to the "files" route; nothing is uploaded from here.
            OutlinedButton(
                onClick = { vm.navigate("files") },
                modifier = Modifier.weight(1f)
            ) {
                Icon(Icons.Outlined.Upload, null)
                Text(stringResource(R.string.common_upload))
            }
            OutlinedButton(
                onClick = { vm.navigate("photos") },
                modifier = Modifier.weight(1f)
            ) {
                Icon(Icons.Outlined.PhotoLibrary, null)
                Text(stringResource(R.string.page_photos))
            }
        }
        Text(stringResource(R.string.dashboard_recent), style = MaterialTheme.typography.titleMedium)
        // Caps the list at six entries in list order: 10 files show the first six, 3 files show
        // all three.
        vm.files.take(6).forEach { file ->
            FileRow(vm, file, { download(file) }) { selected, action ->
                if (action == "download") download(selected) else vm.fileAction(selected, action)
            }
        }
        // Requiring !busy keeps the empty message hidden during a load, so it appears only after
        // loading ends with no files.
        if (!vm.busy && vm.files.isEmpty()) {
            Text(
                stringResource(R.string.files_emptytitle),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        TextButton(onClick = { vm.navigate("settings") }) {
            Icon(Icons.Outlined.Settings, null)
            Text(stringResource(R.string.page_settings))
        }
    }
}
