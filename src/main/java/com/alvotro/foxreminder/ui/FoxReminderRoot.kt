/*
 * Routes the app's top-level UI from the view model's state. With no session it shows only the
 * authentication screen, wiring each login step back to the view model. With a session it picks a
 * side rail or a bottom bar from the available width, shows the selected destination's screen, and
 * layers the item editor dialog on top while an item is being edited. Any pending message is shown
 * as a toast and then consumed. Voice input, WeChat login and permission requests are handed to
 * the caller through callbacks.
 */
package com.alvotro.foxreminder.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Enum entries in declaration order, shared by both navigation layouts so the rail and the bottom
 * bar list the same items in the same order.
 */
private val destinations = MainDestination.entries

@Composable
fun FoxReminderRoot(
    viewModel: AppViewModel,
    onVoiceInput: () -> Unit,
    onWeChatLogin: () -> Unit,
    onNotificationPermission: () -> Unit,
    onExactAlarmPermission: () -> Unit
) {
    val state = viewModel.state
    val context = LocalContext.current

    // Keyed on the message, so the toast fires once for each new message value rather than on
    // every recomposition; consumeMessage is called right after showing it.
    LaunchedEffect(state.message) {
        state.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeMessage()
        }
    }

    // The early return means neither the navigation shell nor the editor dialog is composed until
    // a session exists.
    if (state.session == null) {
        AuthenticationScreen(
            state = state,
            onAcceptTerms = viewModel::setTermsAccepted,
            onOpenEmail = { viewModel.setLoginPage(LoginPage.EMAIL) },
            onEmailChanged = viewModel::setEmail,
            onCodeChanged = viewModel::setCode,
            onSendCode = viewModel::sendEmailCode,
            onVerify = viewModel::verifyEmail,
            onBack = { viewModel.setLoginPage(LoginPage.LANDING) },
            onWeChatLogin = onWeChatLogin,
            guardTerms = viewModel::guardTerms
        )
        return
    }

    // The width threshold is inclusive, so 840dp or more (for example 900dp) uses the rail, while
    // 600dp uses the bottom bar.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Wide screens get a side navigation rail instead of a bottom bar
        val expanded = maxWidth >= 840.dp
        // Built once as a lambda so both layouts host the same screen; expanded is also passed
        // down so each screen can adapt to the wider width.
        val content: @Composable () -> Unit = {
            MainDestinationContent(
                state = state,
                expanded = expanded,
                viewModel = viewModel,
                onVoiceInput = onVoiceInput,
                onNotificationPermission = onNotificationPermission,
                onExactAlarmPermission = onExactAlarmPermission
            )
        }

        if (expanded) {
            Row(Modifier.fillMaxSize()) {
                NavigationRail {
                    destinations.forEach { destination ->
                        NavigationRailItem(
                            selected = state.destination == destination,
                            onClick = { viewModel.selectDestination(destination) },
                            icon = { Icon(destination.icon(), destination.label()) },
                            label = { Text(destination.label()) }
                        )
                    }
                }
                // weight(1f) gives the content all the width left over after the rail.
                Box(Modifier.weight(1f)) { content() }
            }
        } else {
            Scaffold(
                bottomBar = {
                    NavigationBar {
                        destinations.forEach { destination ->
                            NavigationBarItem(
                                selected = state.destination == destination,
                                onClick = { viewModel.selectDestination(destination) },
                                icon = { Icon(destination.icon(), destination.label()) },
                                label = { Text(destination.label()) }
                            )
                        }
                    }
                }
            ) { padding ->
                Box(Modifier.fillMaxSize().padding(padding)) {
                    // The Scaffold padding keeps the content out from under the bottom bar.
                    content()
                }
            }
        }
    }

    // Composed after the shell so the dialog draws over it; existing is true only when an item
    // with the same id is already in state.items.
    state.editingItem?.let { editingItem ->
        val existing = state.items.any { it.id == editingItem.id }
        ItemEditorDialog(
            item = editingItem,
            existing = existing,
            onDismiss = { viewModel.editItem(null) },
            onSave = viewModel::saveItem,
            onDelete = { viewModel.deleteItem(editingItem) }
        )
    }
}

@Composable
private fun MainDestinationContent(
    state: AppUiState,
    expanded: Boolean,
    viewModel: AppViewModel,
    onVoiceInput: () -> Unit,
    onNotificationPermission: () -> Unit,
    onExactAlarmPermission: () -> Unit
) {
    // This when is exhaustive over the enum, so a new destination needs a branch here and in label
    // and icon.
    when (state.destination) {
        MainDestination.TODAY -> TodayScreen(state, expanded, viewModel, onVoiceInput)
        MainDestination.CALENDAR -> CalendarScreen(state, expanded, viewModel)
        MainDestination.SETTINGS -> SettingsScreen(
            state,
            expanded,
            viewModel,
            onNotificationPermission,
            onExactAlarmPermission
        )
    }
}

/**
 * The same label serves as the navigation text and as the icon's content description.
 */
private fun MainDestination.label(): String = when (this) {
    MainDestination.TODAY -> "今天"
    MainDestination.CALENDAR -> "日历"
    MainDestination.SETTINGS -> "设置"
}

private fun MainDestination.icon(): ImageVector = when (this) {
    MainDestination.TODAY -> Icons.Default.Home
    MainDestination.CALENDAR -> Icons.Default.CalendarMonth
    MainDestination.SETTINGS -> Icons.Default.Settings
}
