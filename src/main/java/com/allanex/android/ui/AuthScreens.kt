/*
 * Renders one screen for signing in, registering and requesting a password reset, switching
 * between them through a local mode string instead of separate screens. The typed fields and
 * toggles live in Compose state inside this function. The view model supplies the busy flag, the
 * error and the notice, and receives the submit call. The mode decides which fields show, which
 * texts appear, which checks enable the button and which view model method the button calls. The
 * mode buttons at the bottom also clear the view model's error and notice.
 */
package com.allanex.android.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.allanex.android.R

@Composable
fun AuthScreens(vm: AppViewModel) {
    // The mode is "login", "register" or "forgot", and any other value takes the login branches.
    // Because plain remember is used, this state is lost when the activity is recreated.
    var mode by remember { mutableStateOf("login") }
    var email by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // This flag unmasks only the main password field, while the confirmation field always stays
    // masked.
    var passwordVisible by remember { mutableStateOf(false) }
    var termsAccepted by remember { mutableStateOf(false) }
    val context = LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The spacers add to the 20dp spacedBy gap, so the brand sits about 40dp from the items
        // above and below it.
        Spacer(Modifier.height(20.dp))
        Brand()
        Spacer(Modifier.height(20.dp))
        Text(
            text = stringResource(
                when (mode) {
                    "register" -> R.string.auth_registertitle
                    "forgot" -> R.string.auth_recoverytitle
                    else -> R.string.auth_logintitle
                }
            ),
            style = MaterialTheme.typography.headlineLarge
        )
        Text(
            text = stringResource(
                when (mode) {
                    "register" -> R.string.auth_registerbody
                    "forgot" -> R.string.auth_recoverybody
                    else -> R.string.auth_loginbody
                }
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The name field shows only while registering, but its value stays in state after leaving
        // register mode.
        if (mode == "register") {
            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text(stringResource(R.string.auth_name)) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        }
        OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text(stringResource(R.string.auth_email)) }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
        // Reset requests need only an email, so every password field is left out in forgot mode.
        if (mode != "forgot") {
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text(stringResource(R.string.auth_password)) },
                modifier = Modifier.fillMaxWidth(),
                trailingIcon = {
                    IconButton(onClick = { passwordVisible = !passwordVisible }) {
                        // The icon and its accessibility label show the action a tap will take,
                        // not the current state.
                        Icon(
                            imageVector = if (passwordVisible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                            contentDescription = stringResource(if (passwordVisible) R.string.auth_hide else R.string.auth_show)
                        )
                    }
                },
                visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true
            )
            // The password-length hint, confirmation field, terms checkbox and legal links appear
            // only in register mode, and canSubmit checks all of them.
            if (mode == "register") {
                Text(stringResource(R.string.auth_requirement), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                OutlinedTextField(
                    value = confirmPassword,
                    onValueChange = { confirmPassword = it },
                    label = { Text(stringResource(R.string.auth_confirmpassword)) },
                    modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true
                )
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Checkbox(
                        checked = termsAccepted,
                        onCheckedChange = { termsAccepted = it }
                    )
                    // The 12dp top padding brings the text down beside the checkbox, since the row
                    // aligns to the top.
                    Text(
                        text = stringResource(R.string.android_legalacceptance),
                        modifier = Modifier.padding(top = 12.dp),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Each legal link fires an ACTION_VIEW intent with a fixed web address,
                    // leaving it to another app to open the page.
                    TextButton(onClick = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/terms")))
                    }) { Text(stringResource(R.string.android_legalterms)) }
                    TextButton(onClick = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/privacy")))
                    }) { Text(stringResource(R.string.android_legalprivacy)) }
                }
            }
        }
        ErrorNotice(vm.error)
        // The notice "RESET_SENT" picks the reset-sent text, and any other non-null notice shows
        // the email-pending text.
        vm.notice?.let {
            Text(
                text = stringResource(
                    if (it == "RESET_SENT") R.string.android_resetsent else R.string.android_emailpending
                ),
                color = MaterialTheme.colorScheme.primary
            )
        }
        // Each mode needs the view model to be idle and the email to contain "@". Login and
        // register also need a non-blank password, and register needs 12 to 128 characters, a
        // matching confirmation and accepted terms. For example, an 11-character password blocks
        // registration, while 12 matching characters pass. The email check runs on the untrimmed
        // text, but the email is trimmed when sent.
        val canSubmit = !vm.busy && email.contains("@") && (mode == "forgot" || password.isNotBlank()) &&
            (mode != "register" || (password.length in 12..128 && password == confirmPassword && termsAccepted))
        // The email is trimmed before dispatch, while the name and password are sent exactly as
        // typed.
        Button(
            onClick = {
                when (mode) {
                    "register" -> vm.register(name, email.trim(), password)
                    "forgot" -> vm.forgot(email.trim())
                    else -> vm.login(email.trim(), password)
                }
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = canSubmit,
            shape = RoundedCornerShape(6.dp)
        ) {
            // While busy, a spinner replaces the label, and canSubmit also disables the button.
            if (vm.busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else Text(stringResource(when (mode) { "register" -> R.string.nav_register; "forgot" -> R.string.auth_sendlink; else -> R.string.nav_login }))
        }
        if (mode == "login") {
            // Entering forgot mode clears the password and the view model messages, so old results
            // do not show against the new form. The confirmation field keeps its value.
            TextButton(onClick = { mode = "forgot"; password = ""; vm.error = null; vm.notice = null }) {
                Text(stringResource(R.string.auth_forgot))
            }
        }
        HorizontalDivider()
        // From login this goes to register, and from register or forgot it returns to login. Both
        // password fields and the view model messages are cleared, while the email and name carry
        // over.
        TextButton(onClick = { mode = if (mode == "login") "register" else "login"; password = ""; confirmPassword = ""; vm.error = null; vm.notice = null }) {
            // The label names the mode this button will switch to, not the current one.
            Text(stringResource(if (mode == "login") R.string.nav_register else R.string.nav_login))
        }
    }
}
