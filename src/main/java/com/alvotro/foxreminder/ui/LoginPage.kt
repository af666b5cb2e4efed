/*
 * Two login steps; AppUiState.loginPage holds the shown one and starts at LANDING.
 */
package com.alvotro.foxreminder.ui

enum class LoginPage {
    LANDING,
    EMAIL,
}
