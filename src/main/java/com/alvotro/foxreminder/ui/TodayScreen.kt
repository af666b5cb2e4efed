/*
 * Builds the today view from the items whose scheduledDate equals the current date in each item's
 * own zone, listed under a dated heading, or an empty-state line when there are none. Tapping a
 * row passes the item to viewModel.editItem, and a to-do's checkbox calls toggleTodo. The large
 * floating button builds a new reminder from the stored preferences and also passes it to
 * editItem; the small one only calls onVoiceInput. ItemRow and itemTimeText are the shared row
 * helpers, formatting start and optional end in the item's zone.
 */
package com.alvotro.foxreminder.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvotro.foxreminder.FoxReminderApplication
import com.alvotro.foxreminder.data.ItemKind
import com.alvotro.foxreminder.data.LocalItem
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

@Composable
fun TodayScreen(state: AppUiState, expanded: Boolean, viewModel: AppViewModel, onVoiceInput: () -> Unit) {
    // The cast throws ClassCastException if the application object is not a
    // FoxReminderApplication; it is needed only for the preferences read when the add button is
    // pressed.
    val app = LocalContext.current.applicationContext as FoxReminderApplication
    // Uses the system default zone and feeds only the heading; the filter below compares against
    // each item's own zone instead.
    val today = LocalDate.now()
    // "Today" is judged in each item's own zone, the same zone its scheduledDate uses. An unknown
    // zone id makes the item drop out instead of crashing the screen.
    val todayItems = state.items.filter { item ->
        runCatching { item.scheduledDate == LocalDate.now(ZoneId.of(item.timeZoneIdentifier)) }.getOrDefault(false)
    }

    Box(Modifier.fillMaxSize()) {
        // On expanded layouts the column is capped at 720dp and centred by TopCenter; widthIn
        // comes before fillMaxSize so filling stops at that cap.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .then(if (expanded) Modifier.widthIn(max = 720.dp) else Modifier)
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 20.dp),
        ) {
            Text("今天", fontSize = 28.sp, fontWeight = FontWeight.Bold)
            // The pattern gives year, month and day without zero padding, then the full weekday
            // name in Chinese.
            Text(
                today.format(DateTimeFormatter.ofPattern("yyyy年M月d日 EEEE", Locale.CHINA)),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(12.dp))
            // MainScreensTest looks for this exact empty-state text when nothing falls on today.
            if (todayItems.isEmpty()) {
                Text(
                    "今天没有事项",
                    modifier = Modifier.padding(top = 24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // weight(1f) gives the list only the height left under the heading, so it scrolls
                // within that space.
                LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    // Keying by id keeps each row's state with its item when the list reorders, as
                    // after a to-do is toggled.
                    items(todayItems, key = { it.id }) { item ->
                        ItemRow(
                            item = item,
                            onClick = { viewModel.editItem(item) },
                            onToggle = { viewModel.toggleTodo(item) },
                        )
                        HorizontalDivider()
                    }
                }
            }
        }

        // Drawn after the content column in the Box, so the buttons sit above the list in the
        // bottom-end corner.
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SmallFloatingActionButton(onClick = onVoiceInput) {
                Icon(Icons.Filled.Mic, contentDescription = "语音输入")
            }
            // The zone falls back to the system default for an invalid stored identifier, while
            // the item keeps the stored string as is. startAt is the next whole hour: 14:37
            // truncates to 14:00 and becomes 15:00, and exactly 14:00 also becomes 15:00.
            FloatingActionButton(onClick = {
                val preferences = app.preferences
                val zoneId = preferences.getTimeZoneIdentifier()
                val zone = runCatching { ZoneId.of(zoneId) }.getOrDefault(ZoneId.systemDefault())
                viewModel.editItem(
                    LocalItem(
                        kind = ItemKind.REMINDER,
                        title = "",
                        startAt = ZonedDateTime.now(zone).truncatedTo(ChronoUnit.HOURS).plusHours(1).toInstant().toEpochMilli(),
                        timeZoneIdentifier = zoneId,
                        startAlertLeadMinutes = preferences.getDefaultStartAlertLeadMinutes(),
                        endAlert = preferences.getDefaultEndAlert(),
                    )
                )
            }) {
                Icon(Icons.Filled.Add, contentDescription = "新建")
            }
        }
    }
}

/**
 * Shared by the today and calendar lists. The checkbox appears only for a TODO and only when
 * onToggle is given.
 */
@Composable
internal fun ItemRow(item: LocalItem, onClick: () -> Unit, onToggle: (() -> Unit)? = null) {
    ListItem(
        headlineContent = { Text(item.title) },
        supportingContent = { Text(itemTimeText(item)) },
        leadingContent = if (item.kind == ItemKind.TODO && onToggle != null) {
            { Checkbox(checked = item.completedAt != null, onCheckedChange = { onToggle() }) }
        } else {
            // A null leadingContent leaves the row with no leading slot at all.
            null
        },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/**
 * An unknown zone identifier falls back to the system default. The result is the start alone, or
 * start, an en dash and the end when endAt is set, both formatted with timeOutput.
 */
private fun itemTimeText(item: LocalItem): String {
    val zone = runCatching { ZoneId.of(item.timeZoneIdentifier) }.getOrDefault(ZoneId.systemDefault())
    val start = Instant.ofEpochMilli(item.startAt).atZone(zone).format(timeOutput)
    val end = item.endAt?.let { "–" + Instant.ofEpochMilli(it).atZone(zone).format(timeOutput) }.orEmpty()
    return start + end
}
