/*
 * Edits one IPTV connection in a form whose fields reset whenever a different existing connection
 * is passed. Each edit clears the last test result, so Save runs the test coroutine first unless a
 * test has passed since the last edit, and only a successful test leads to onConnect. Validation
 * runs before any test and shows the first unmet rule instead. The ready-made sources skip the
 * form and close it.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * The form for a new connection or for [existing]. [onTestConnection] tests a connection
 * against its provider; [onConnect] saves and selects it. Saving an untested form tests it first.
 * [onAddDemoLibrary] and [onAddOpenIptvTest] save and select a ready-made source; the form closes after either.
 */
@Composable
internal fun AddConnectionScreen(
    existing: IptvConnection?,
    onClose: () -> Unit,
    onTestConnection: suspend (IptvConnection) -> Result<Unit>,
    onConnect: (IptvConnection) -> Unit,
    onAddDemoLibrary: () -> Unit,
    onAddOpenIptvTest: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on existing, so opening the form for another connection discards the typed values; a
    // new form starts as M3U.
    var type by remember(existing) { mutableStateOf(existing?.type ?: ConnectionType.M3U) }
    var name by remember(existing) { mutableStateOf(existing?.name.orEmpty()) }
    var url by remember(existing) { mutableStateOf(existing?.url.orEmpty()) }
    var username by remember(existing) { mutableStateOf(existing?.username.orEmpty()) }
    var password by remember(existing) { mutableStateOf(existing?.password.orEmpty()) }
    // These holders are keyed the same way, so a test result or validation message never carries
    // over to another connection.
    val testMessage = remember(existing) { AddConnectionTestMessageState() }
    val testSucceeded = remember(existing) { AddConnectionTestSucceededState() }
    val validationError = remember(existing) { AddConnectionValidationErrorState() }
    // Not keyed on existing: a test still running keeps Test and Save disabled even if existing
    // changes.
    var testing by remember { mutableStateOf(false) }
    // Called by every field and type change; dropping testSucceeded here is what forces Save to
    // test again after any edit.
    val edited = { testSucceeded.value = false; testMessage.value = null; validationError.value = null }

    // The form as a connection, or null with the reason shown when a required field is empty.
    fun formConnection(): IptvConnection? {
        // The first failing rule wins: an Xtream form with a blank name and a blank server shows
        // only the name message. DEMO needs only a name.
        validationError.value = when {
            name.isBlank() -> "Enter a name for the connection"
            type != ConnectionType.DEMO && url.isBlank() -> if (type == ConnectionType.XTREAM) "Enter the server address" else "Enter the playlist URL"
            type == ConnectionType.XTREAM && (username.isBlank() || password.isBlank()) -> "Enter the username and password"
            else -> null
        }
        if (validationError.value != null) return null
        val xtream = type == ConnectionType.XTREAM
        // Editing keeps the existing id and enabled flag. Username and password are kept only for
        // Xtream, and the password is not trimmed, unlike the other fields.
        return IptvConnection(
            id = existing?.id ?: UUID.randomUUID().toString(),
            name = name.trim(),
            type = type,
            url = url.trim(),
            username = username.trim().takeIf { xtream },
            password = password.takeIf { xtream },
            enabled = existing?.enabled ?: true,
        )
    }

    // Test and Save share this path: thenSave false only reports the result, thenSave true also
    // saves when the test succeeds.
    fun test(thenSave: Boolean) {
        val connection = formConnection() ?: return
        // A pass since the last edit lets Save skip the test and save straight away.
        if (thenSave && testSucceeded.value) return onConnect(connection)
        testing = true
        testMessage.value = "Testing the connection…"
        // The test runs in the composition's scope, so it is cancelled if the form leaves the
        // composition before the test ends.
        scope.launch {
            val result = onTestConnection(connection)
            testing = false
            testSucceeded.value = result.isSuccess
            // On failure it walks from the error with UserFacingMessageChain and shows the first
            // non-blank message found, falling back to a generic text; on success it reports that
            // the connection works.
            testMessage.value = result.exceptionOrNull()?.let { error ->
                generateSequence(error, UserFacingMessageChain).firstNotNullOfOrNull { it.message?.takeIf(String::isNotBlank) }
                    ?: "The connection test failed"
            } ?: "Connection works"
            // Save after a failed test leaves the form open with the failure message.
            if (thenSave && result.isSuccess) onConnect(connection)
        }
    }

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState())
            .padding(horizontal = 48.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(if (existing == null) "Add connection" else "Edit connection", style = MaterialTheme.typography.headlineMedium)
        // A DEMO connection hides the type choice and the address field, so its type can't be
        // changed here.
        if (type != ConnectionType.DEMO) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                listOf(ConnectionType.M3U to "M3U playlist", ConnectionType.XTREAM to "Xtream Codes").forEach { (option, label) ->
                    FocusButton(
                        text = if (type == option) "✓ $label" else label,
                        modifier = Modifier.testTag("connection-type-${option.name.lowercase()}"),
                    ) { type = option; edited() }
                }
            }
        }
        val fieldModifier = Modifier.width(560.dp)
        OutlinedTextField(name, { name = it; edited() }, fieldModifier.testTag("connection-name"), label = { Text("Name") }, singleLine = true)
        if (type != ConnectionType.DEMO) {
            OutlinedTextField(
                url, { url = it; edited() }, fieldModifier.testTag("connection-url"), singleLine = true,
                label = { Text(if (type == ConnectionType.XTREAM) "Server (http://host:port)" else "Playlist URL") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
        }
        if (type == ConnectionType.XTREAM) {
            OutlinedTextField(username, { username = it; edited() }, fieldModifier.testTag("connection-username"), label = { Text("Username") }, singleLine = true)
            OutlinedTextField(
                password, { password = it; edited() }, fieldModifier.testTag("connection-password"), label = { Text("Password") },
                singleLine = true, visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
        }
        validationError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleMedium) }
        testMessage.value?.let {
            // Primary colour while a test runs or after a pass, error colour after a failure.
            Text(
                it, Modifier.testTag("connection-test-message"), style = MaterialTheme.typography.titleMedium,
                color = if (testing || testSucceeded.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Test is hidden for DEMO, but Save still calls onTestConnection for it on the first
            // press; both are disabled while testing so a second test can't start.
            if (type != ConnectionType.DEMO) FocusButton("Test", Modifier.testTag("connection-test"), enabled = !testing) { test(thenSave = false) }
            FocusButton("Save", Modifier.testTag("connection-save"), enabled = !testing) { test(thenSave = true) }
            FocusButton("Close", Modifier.testTag("connection-close"), onClick = onClose)
        }
        // Ready-made sources are offered only when adding; each callback is followed by onClose.
        if (existing == null) {
            Text("Or add a ready-made source", style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                FocusButton("Demo Movies & Series", Modifier.testTag("connection-add-demo")) { onAddDemoLibrary(); onClose() }
                FocusButton("Open IPTV Test", Modifier.testTag("connection-add-open-iptv")) { onAddOpenIptvTest(); onClose() }
            }
        }
    }
}
