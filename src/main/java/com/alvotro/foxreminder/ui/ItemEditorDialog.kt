package com.alvotro.foxreminder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvotro.foxreminder.data.EndAlert
import com.alvotro.foxreminder.data.ItemKind
import com.alvotro.foxreminder.data.LocalItem
import com.alvotro.foxreminder.data.Recurrence
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

internal val leadOptions = listOf(0, 5, 10, 15, 30, 60)

internal fun leadLabel(minutes: Int): String = if (minutes == 0) "准时" else "提前${minutes}分钟"

internal val weekdayLabels = listOf("一", "二", "三", "四", "五", "六", "日")

// Parsing accepts single-digit months, days and hours ("2025-3-7", "9:05"); display always pads.
private val dateInput = DateTimeFormatter.ofPattern("uuuu-M-d")
private val timeInput = DateTimeFormatter.ofPattern("H:mm")
private val dateOutput = DateTimeFormatter.ofPattern("yyyy-MM-dd")
internal val timeOutput = DateTimeFormatter.ofPattern("HH:mm")

@Composable
fun ItemEditorDialog(
    item: LocalItem,
    existing: Boolean,
    onDismiss: () -> Unit,
    onSave: (LocalItem) -> Unit,
    onDelete: () -> Unit,
) {
    val zone = remember(item) { runCatching { ZoneId.of(item.timeZoneIdentifier) }.getOrDefault(ZoneId.systemDefault()) }
    val start = remember(item) { Instant.ofEpochMilli(item.startAt).atZone(zone) }
    var kind by remember(item) { mutableStateOf(item.kind) }
    var title by remember(item) { mutableStateOf(item.title) }
    var dateText by remember(item) { mutableStateOf(start.format(dateOutput)) }
    var startText by remember(item) { mutableStateOf(start.format(timeOutput)) }
    var endText by remember(item) {
        mutableStateOf(item.endAt?.let { Instant.ofEpochMilli(it).atZone(zone).format(timeOutput) }.orEmpty())
    }
    var lead by remember(item) { mutableStateOf(item.startAlertLeadMinutes) }
    var endAlert by remember(item) { mutableStateOf(item.endAlert) }
    var recurrence by remember(item) { mutableStateOf(item.recurrence) }
    // Without a stored mask, custom weekdays start from the weekday of the item's date.
    var mask by remember(item) { mutableStateOf(item.recurrenceWeekdayMask ?: (1 shl (start.dayOfWeek.value - 1))) }
    var error by remember(item) { mutableStateOf<String?>(null) }

    fun save() {
        if (title.isBlank()) {
            error = "请填写标题"
            return
        }
        val date = runCatching { LocalDate.parse(dateText.trim(), dateInput) }.getOrNull()
        val startTime = runCatching { LocalTime.parse(startText.trim(), timeInput) }.getOrNull()
        val endTime = if (endText.isBlank()) null else runCatching { LocalTime.parse(endText.trim(), timeInput) }.getOrNull()
        if (date == null || startTime == null || (endText.isNotBlank() && endTime == null)) {
            error = "请输入正确的日期和时间"
            return
        }
        // An end time not after the start time belongs to the next day.
        val endAt = endTime?.let {
            val endDate = if (it <= startTime) date.plusDays(1) else date
            ZonedDateTime.of(endDate, it, zone).toInstant().toEpochMilli()
        }
        onSave(
            item.copy(
                kind = kind,
                title = title.trim(),
                startAt = ZonedDateTime.of(date, startTime, zone).toInstant().toEpochMilli(),
                endAt = endAt,
                startAlertLeadMinutes = lead,
                endAlert = endAlert,
                recurrence = recurrence,
                recurrenceWeekdayMask = if (recurrence == Recurrence.CUSTOM_WEEKDAYS) mask else null,
            )
        )
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (existing) "编辑事项" else "新建事项") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                OptionChips(
                    label = null,
                    options = ItemKind.entries,
                    selected = kind,
                    text = { if (it == ItemKind.TODO) "待办" else "提醒" },
                    onSelect = { kind = it },
                )
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("标题") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = dateText,
                    onValueChange = { dateText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("日期") },
                    singleLine = true,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(
                        value = startText,
                        onValueChange = { startText = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("开始时间") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = endText,
                        onValueChange = { endText = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("结束时间") },
                        placeholder = { Text("可不填") },
                        singleLine = true,
                    )
                }
                OptionChips("开始提醒", leadOptions, lead, ::leadLabel) { lead = it }
                OptionChips("结束提醒", EndAlert.entries, endAlert, { it.title }) { endAlert = it }
                OptionChips("重复", Recurrence.entries, recurrence, { it.title }) { recurrence = it }
                if (recurrence == Recurrence.CUSTOM_WEEKDAYS) {
                    // Bit i is DayOfWeek.of(i + 1): Monday is 1, Sunday is 64, as the alarm
                    // scheduler expects.
                    WrappingRow {
                        weekdayLabels.forEachIndexed { index, label ->
                            val bit = 1 shl index
                            FilterChip(
                                selected = (mask and bit) != 0,
                                onClick = { mask = mask xor bit },
                                label = { Text(label) },
                            )
                        }
                    }
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = { save() }) { Text("保存") }
        },
        dismissButton = {
            Row {
                if (existing) {
                    TextButton(onClick = onDelete) {
                        Text("删除", color = MaterialTheme.colorScheme.error)
                    }
                }
                TextButton(onClick = onDismiss) { Text("取消") }
            }
        },
    )
}

/**
 * A single-choice group of filter chips with an optional small label above it. Also used by the
 * settings screen for the reminder defaults.
 */
@Composable
internal fun <T> OptionChips(
    label: String?,
    options: List<T>,
    selected: T,
    text: (T) -> String,
    onSelect: (T) -> Unit,
) {
    Column {
        if (label != null) {
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        WrappingRow {
            options.forEach { option ->
                FilterChip(
                    selected = option == selected,
                    onClick = { onSelect(option) },
                    label = { Text(text(option)) },
                )
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WrappingRow(content: @Composable () -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { content() }
}
