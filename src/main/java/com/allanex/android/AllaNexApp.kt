package com.allanex.android

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.allanex.android.data.CloudFile
import com.allanex.android.ui.AppViewModel
import com.allanex.android.ui.AuthScreens
import com.allanex.android.ui.BackupScreen
import com.allanex.android.ui.FilesScreen
import com.allanex.android.ui.HomeScreen
import com.allanex.android.ui.SettingsScreen
import com.allanex.android.ui.UpdateBanner

/**
 * The root: sign-in when signed out, else the screen of vm.view, where any view other than
 * "home", "settings" and "backup" is a file list of that kind.
 */
@Composable
fun AllaNexApp(vm: AppViewModel) {
    // Download asks where to save the file, then vm.download writes it there.
    var saving by remember { mutableStateOf<CloudFile?>(null) }
    val destination = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val file = saving
        saving = null
        if (uri != null && file != null) vm.download(file, uri)
    }
    val download: (CloudFile) -> Unit = {
        saving = it
        destination.launch(it.name)
    }
    Column(Modifier.fillMaxSize()) {
        vm.update?.let { UpdateBanner(it) }
        if (!vm.signedIn) {
            AuthScreens(vm)
            return@Column
        }
        vm.notice?.let {
            Text(
                stringResource(if (it == "UPLOADED") R.string.android_uploaded else R.string.android_downloaded),
                Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.primary
            )
        }
        when (vm.view) {
            "home" -> HomeScreen(vm, download)
            "settings" -> SettingsScreen(vm)
            "backup" -> BackupScreen(vm)
            else -> FilesScreen(vm, download)
        }
    }
}
