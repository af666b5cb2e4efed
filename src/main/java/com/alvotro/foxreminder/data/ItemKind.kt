package com.alvotro.foxreminder.data

enum class ItemKind(val wireValue: String) {
    REMINDER("reminder"),
    TODO("todo");

    companion object {
        fun fromWire(value: String): ItemKind {
            // Unknown kinds fall back to REMINDER, unlike EndAlert, which falls back to NONE.
            return entries.firstOrNull { it.wireValue == value } ?: REMINDER
        }
    }
}
