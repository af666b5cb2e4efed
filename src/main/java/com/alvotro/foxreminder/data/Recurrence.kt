/*
 * Pairs each repeat rule with its stored wire string and a display label, and any unknown wire
 * string decodes as ONCE.
 */
package com.alvotro.foxreminder.data

enum class Recurrence(
    val wireValue: String,
    val title: String,
) {
    ONCE("once", "不重复"),
    DAILY("daily", "每天"),
    WEEKLY("weekly", "每周"),
    CUSTOM_WEEKDAYS("customWeekdays", "自定义星期");

    companion object {
        fun fromWire(value: String): Recurrence = entries.firstOrNull { it.wireValue == value } ?: ONCE
    }
}
