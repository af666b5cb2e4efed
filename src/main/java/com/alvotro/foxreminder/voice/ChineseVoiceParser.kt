/*
 * Turns a spoken Chinese phrase into a LocalItem. Keyword hits set the kind, recurrence and day,
 * and regex matches supply clock times and durations. parse normalizes the text, takes the first
 * TIME match as the start and the second as the end, and lets parseTime resolve the end's half of
 * day against the start. It then strips every recognized word to leave the title and converts
 * times to epoch milliseconds in the given zone.
 */
package com.alvotro.foxreminder.voice

import com.alvotro.foxreminder.data.EndAlert
import com.alvotro.foxreminder.data.ItemKind
import com.alvotro.foxreminder.data.LocalItem
import com.alvotro.foxreminder.data.Recurrence
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/** Conservative Chinese voice parser for common reminder and todo phrases. */
class ChineseVoiceParser {
    data class Result(val item: LocalItem, val confidence: Boolean)

    fun parse(rawText: String, now: LocalDateTime = LocalDateTime.now(), zone: ZoneId = ZoneId.systemDefault()): Result? {
        val text = normalize(rawText)
        if (text.isBlank()) return null
        val kind = if (text.contains("待办") || text.contains("记一下")) ItemKind.TODO else ItemKind.REMINDER
        val recurrence = when {
            text.contains("每天") -> Recurrence.DAILY
            text.contains("每周") -> Recurrence.WEEKLY
            else -> Recurrence.ONCE
        }
        val date: LocalDate = when {
            // The day-after-tomorrow word is tested before tomorrow's. With neither, the date
            // stays today, including for 今晚.
            text.contains("后天") -> now.toLocalDate().plusDays(2)
            text.contains("明天") || text.contains("明晚") -> now.toLocalDate().plusDays(1)
            else -> now.toLocalDate()
        }
        /**
         * Hours become minutes, so "2小时" gives 120. This is used only when no second clock time
         * supplies an end.
         */
        val durationMinutes = DURATION.find(text)?.let { match ->
            val amount = match.groupValues[1].toLongOrNull() ?: 0L
            if (match.groupValues[2] == "小时") amount * 60 else amount
        }
        val times = TIME.findAll(text).toList()
        val start = times.firstOrNull()?.let { parseTime(it, null) }
        val end = times.getOrNull(1)?.let { parseTime(it, start) }
        val startTime = when {
            start != null -> start
            kind == ItemKind.TODO -> LocalTime.NOON
            else -> return null
        }
        val startAt = LocalDateTime.of(date, startTime)
        var endAt = end?.let { LocalDateTime.of(date, it) }
        /**
         * An end at or before the start moves to the next day: 晚上11点到1点 yields 23:00 and 01:00, so
         * the end becomes 01:00 tomorrow.
         */
        if (endAt != null && !endAt.isAfter(startAt)) endAt = endAt.plusDays(1)
        if (endAt == null && durationMinutes != null) endAt = startAt.plusMinutes(durationMinutes)
        /**
         * Removes date words, durations, time ranges and command words, then trims punctuation and
         * 的, falling back to a default title per kind.
         */
        val title = text.replace(DATE_WORDS, "")
            .replace(DURATION, "")
            .replace(TIME_RANGE, "")
            .replace(Regex("(提醒我|提醒|创建|新建|待办事项|待办|记一下|每天|每周|准时|从现在开始)"), "")
            .trim(' ', '，', ',', '。', '的')
            .ifBlank { if (kind == ItemKind.REMINDER) "提醒事项" else "待办事项" }
        return Result(
            item = LocalItem(
                kind = kind,
                title = title,
                startAt = startAt.atZone(zone).toInstant().toEpochMilli(),
                endAt = endAt?.atZone(zone)?.toInstant()?.toEpochMilli(),
                timeZoneIdentifier = zone.id,
                startAlertLeadMinutes = 0,
                endAlert = if (endAt == null) EndAlert.NONE else EndAlert.STANDARD,
                recurrence = recurrence,
            ),
            confidence = start != null || kind == ItemKind.TODO,
        )
    }

    private fun parseTime(match: MatchResult, adjacentTo: LocalTime?): LocalTime? {
        val prefix = match.groupValues[1]
        var hour = match.groupValues[2].toIntOrNull() ?: return null
        val minuteToken = match.groupValues[3]
        val minute = when (minuteToken) {
            "半" -> 30
            "一刻" -> 15
            "三刻" -> 45
            else -> minuteToken.filter(Char::isDigit).toIntOrNull() ?: 0
        }.coerceIn(0, 59)
        // Rejects hours of 24 and above before the half-day shifts below can add 12.
        if (hour >= 24) return null
        hour = when {
            prefix.contains("下午") || prefix.contains("晚上") || prefix.contains("傍晚") ||
                prefix.contains("今晚") || prefix.contains("明晚") ->
                if (hour in 1..11) hour + 12 else hour
            // Only hours 1 to 10 shift here, so 中午12点 stays 12:00 and 中午1点 becomes 13:00.
            prefix.contains("中午") -> if (hour in 1..10) hour + 12 else hour
            prefix.contains("凌晨") -> if (hour == 12) 0 else hour
            // For an unprefixed end time, picks whichever of hour and hour+12 comes soonest after
            // the start, with a zero gap counting as a full day. For start 15:00 and "5点", 05:00
            // gives a gap of 840 and 17:00 gives 120, so 17:00 wins.
            prefix.isBlank() && adjacentTo != null && hour <= 12 -> {
                val candidates = listOf(LocalTime.of(hour % 24, minute), LocalTime.of((hour + 12) % 24, minute))
                return candidates.minBy { candidate ->
                    (candidate.toSecondOfDay() / 60 - adjacentTo.toSecondOfDay() / 60).let { if (it <= 0) it + 24 * 60 else it }
                }
            }
            else -> hour
        }
        return LocalTime.of(hour % 24, minute)
    }

    /**
     * 十一点 is replaced before 一点 so it becomes 11点 rather than 十1点.
     */
    private fun normalize(value: String): String = value
        .replace('：', ':')
        .replace("两点", "2点")
        .replace("十一点", "11点")
        .replace("一点", "1点")
        .replace("十二点", "12点")

    companion object {
        private val DATE_WORDS = Regex("(今天|明天|后天|今晚|明晚)")
        // A colon or 点 must follow the hour digits, so 30分钟 is not read as a time. An absent
        // minute part yields minute 0.
        private val TIME = Regex("(凌晨|早上|上午|中午|下午|傍晚|晚上|今晚|明晚)?\\s*(\\d{1,2})(?:(?::|点)(\\d{1,2}|半|一刻|三刻)?)")
        private val TIME_RANGE = Regex("(从)?(凌晨|早上|上午|中午|下午|傍晚|晚上)?\\s*\\d{1,2}(?:(?::|点)(?:\\d{1,2}|半|一刻|三刻)?)?\\s*(到|至|-|—)?\\s*(凌晨|早上|上午|中午|下午|傍晚|晚上)?\\s*\\d{0,2}(?:(?::|点)(?:\\d{1,2}|半|一刻|三刻)?)?")
        private val DURATION = Regex("(\\d+)\\s*(分钟|小时)")
    }
}
