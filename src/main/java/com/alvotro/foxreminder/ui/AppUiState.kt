/*
 * Holds in one immutable data class all the values the screens read: the session, the items, the
 * current page and login step, the login form input, the busy and sync flags, the item being
 * edited, the calendar position and a pending message.
 */
package com.alvotro.foxreminder.ui

import com.alvotro.foxreminder.data.AccountSession
import com.alvotro.foxreminder.data.LocalItem
import com.alvotro.foxreminder.data.SyncPhase
import java.time.LocalDate
import java.time.YearMonth

/**
 * Every property has a default, so AppUiState() has no session, no items, the TODAY and LANDING
 * pages, and today's date and month taken from the device clock when the instance is made.
 */
data class AppUiState(
    val session: AccountSession? = null,
    val items: List<LocalItem> = emptyList(),
    val destination: MainDestination = MainDestination.TODAY,
    val loginPage: LoginPage = LoginPage.LANDING,
    val termsAccepted: Boolean = false,
    val email: String = "",
    val code: String = "",
    val sendCodeRemaining: Int = 0,
    val isBusy: Boolean = false,
    val syncPhase: SyncPhase = SyncPhase.IDLE,
    val editingItem: LocalItem? = null,
    val selectedDate: LocalDate = LocalDate.now(),
    val visibleMonth: YearMonth = YearMonth.now(),
    val message: String? = null,
)
