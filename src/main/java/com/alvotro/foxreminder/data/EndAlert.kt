/*
 * Lists the end-alert levels, each pairing the string persisted by the preferences store with a
 * display title.
 */
package com.alvotro.foxreminder.data

enum class EndAlert(val wireValue: String, val title: String) {
    NONE("none.explicit.v1", "不提醒"),
    STANDARD("standard", "普通提醒"),
    STRONG("strong", "强提醒");

    companion object {
        // Unknown wire values fall back to NONE
        fun fromWire(value: String): EndAlert {
            return entries.firstOrNull { it.wireValue == value } ?: NONE
        }
    }
}
