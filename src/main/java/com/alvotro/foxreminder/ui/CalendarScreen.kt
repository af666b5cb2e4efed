package com.alvotro.foxreminder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvotro.foxreminder.FoxReminderApplication
import java.time.LocalDate

@Composable
fun CalendarScreen(state: AppUiState, expanded: Boolean, viewModel: AppViewModel) {
    val app = LocalContext.current.applicationContext as FoxReminderApplication
    // Keyed on items so the list re-reads the database after edits and syncs.
    val dayItems = remember(state.items, state.selectedDate) {
        state.session?.let {
            app.database.listItemsForDate(it.identity.workspaceKey, state.selectedDate, app.preferences.getTimeZoneIdentifier())
        }.orEmpty()
    }
    val markedDates = remember(state.items) {
        state.items.mapNotNull { runCatching { it.scheduledDate }.getOrNull() }.toSet()
    }

    val dayList: @Composable ColumnScope.() -> Unit = {
        val date = state.selectedDate
        Text(
            "${date.monthValue}月${date.dayOfMonth}日",
            modifier = Modifier.padding(vertical = 12.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        if (dayItems.isEmpty()) {
            Text("这一天没有事项", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            dayItems.forEach { item ->
                ItemRow(item = item, onClick = { viewModel.editItem(item) })
                HorizontalDivider()
            }
        }
    }

    if (expanded) {
        Row(Modifier.fillMaxSize().padding(16.dp)) {
            Column(Modifier.weight(1f)) {
                MonthGrid(state, markedDates, viewModel)
            }
            Spacer(Modifier.width(24.dp))
            Column(Modifier.weight(1f).fillMaxSize().verticalScroll(rememberScrollState()), content = dayList)
        }
    } else {
        // A day's list can run past a small screen, so the whole page scrolls.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            MonthGrid(state, markedDates, viewModel)
            dayList()
        }
    }
}

@Composable
private fun MonthGrid(state: AppUiState, markedDates: Set<LocalDate>, viewModel: AppViewModel) {
    val month = state.visibleMonth
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { viewModel.setVisibleMonth(month.minusMonths(1)) }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "上个月")
        }
        Text(
            "${month.year}年${month.monthValue}月",
            modifier = Modifier.weight(1f),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        IconButton(onClick = { viewModel.setVisibleMonth(month.plusMonths(1)) }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "下个月")
        }
    }
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        weekdayLabels.forEach {
            Text(
                it,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    // Weeks start on Monday, so day 1 is preceded by (dayOfWeek.value - 1) blank cells.
    val blanks = month.atDay(1).dayOfWeek.value - 1
    val cellCount = blanks + month.lengthOfMonth()
    for (week in 0 until (cellCount + 6) / 7) {
        Row(Modifier.fillMaxWidth()) {
            for (column in 0 until 7) {
                val day = week * 7 + column - blanks + 1
                if (day < 1 || day > month.lengthOfMonth()) {
                    Spacer(Modifier.weight(1f).height(48.dp))
                } else {
                    val date = month.atDay(day)
                    DayCell(
                        day = day,
                        selected = date == state.selectedDate,
                        marked = date in markedDates,
                        modifier = Modifier.weight(1f),
                        onClick = { viewModel.selectDate(date) },
                    )
                }
            }
        }
    }
}

@Composable
private fun DayCell(day: Int, selected: Boolean, marked: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val primary = MaterialTheme.colorScheme.primary
    Box(
        modifier = modifier
            .height(48.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(if (selected) primary else Color.Transparent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "$day",
                color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
            )
        }
        if (marked) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 2.dp)
                    .size(5.dp)
                    .background(primary, CircleShape),
            )
        }
    }
}
