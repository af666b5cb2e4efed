/*
 * Three main screens; AppUiState.destination picks one and starts at TODAY.
 */
package com.alvotro.foxreminder.ui

enum class MainDestination {
    TODAY,
    CALENDAR,
    SETTINGS,
}
