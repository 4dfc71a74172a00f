package com.allanex.android.ui

import android.Manifest
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.allanex.android.R
import com.allanex.android.backup.BackupDatabase
import com.allanex.android.backup.BackupScheduler

/** The media read permissions GalleryBackupWorker checks, by SDK. */
fun mediaPermissions(): Array<String> = when {
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
    )
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
}

@Composable
private fun Toggle(text: Int, checked: Boolean, change: (Boolean) -> Unit) {
    // The whole row toggles, its text included.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = change), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(text), Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** The gallery backup switches, kept in SessionStore, and this account's backup rows. */
@Composable
fun BackupScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val session = vm.session
    var enabled by remember { mutableStateOf(session.backupEnabled) }
    var wifiOnly by remember { mutableStateOf(session.wifiOnly) }
    var chargingOnly by remember { mutableStateOf(session.chargingOnly) }
    var videos by remember { mutableStateOf(session.backupVideos) }
    // Whatever the answer, the work is scheduled: without access the worker reports PERMISSION_REQUIRED.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        BackupScheduler.schedule(context)
    }
    val rows by remember(session.accountId) {
        BackupDatabase.get(context).media().observe(session.accountId.orEmpty())
    }.collectAsState(emptyList())
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ScreenHeader(R.string.android_backup) { vm.navigate("settings") }
        Text(stringResource(R.string.android_backupbody), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Toggle(R.string.android_backupon, enabled) {
            enabled = it
            session.backupEnabled = it
            if (it) permission.launch(mediaPermissions()) else BackupScheduler.schedule(context)
        }
        Toggle(R.string.android_wifi, wifiOnly) {
            wifiOnly = it
            session.wifiOnly = it
            BackupScheduler.schedule(context)
        }
        Toggle(R.string.android_charging, chargingOnly) {
            chargingOnly = it
            session.chargingOnly = it
            BackupScheduler.schedule(context)
        }
        Toggle(R.string.files_videos, videos) {
            videos = it
            session.backupVideos = it
            BackupScheduler.schedule(context)
        }
        Text(stringResource(if (enabled) R.string.android_backupscheduled else R.string.android_backuppaused), style = MaterialTheme.typography.titleMedium)
        rows.forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(Uri.parse(row.uri).lastPathSegment ?: row.uri, Modifier.weight(1f))
                Text(
                    stringResource(
                        when (row.status) {
                            "UPLOADED" -> R.string.android_backupcomplete
                            "UPLOADING" -> R.string.android_backupuploading
                            else -> R.string.android_backuppending
                        }
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
