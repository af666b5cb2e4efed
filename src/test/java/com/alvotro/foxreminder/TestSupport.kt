package com.alvotro.foxreminder

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.alvotro.foxreminder.data.AccountSession
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.internal.AndroidTestEnvironment
import org.robolectric.internal.AndroidSandbox.TestEnvironmentSpec
import org.robolectric.internal.ShadowProvider
import org.robolectric.pluginapi.Sdk
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowToast
import stubs.StandInAccountServer
import javax.inject.Named

/**
 * Robolectric with the manifest's content providers installed before Application.onCreate, as on
 * a device: androidx.startup's provider initialises WorkManager before the app enqueues its work.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(
    testClass,
    defaultInjector().bind(TestEnvironmentSpec::class.java, TestEnvironmentSpec(ProviderEnvironment::class.java)).build(),
)

class ProviderEnvironment(
    @Named("runtimeSdk") runtimeSdk: Sdk,
    @Named("compileSdk") compileSdk: Sdk,
    shadowProviders: Array<ShadowProvider>,
    lifecyclePlugins: Array<TestEnvironmentLifecyclePlugin>,
) : AndroidTestEnvironment(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins) {
    init {
        setInstallContentProviders(true)
    }
}

/** Starts a stand-in account server for a test class and points the app's API setting at it. */
fun startStandIn(): StandInAccountServer =
    StandInAccountServer().start().also { System.setProperty("foxreminder.apiBaseURL", it.baseURL) }

val app: FoxReminderApplication get() = ApplicationProvider.getApplicationContext()

/** Signs in through the app's own API and session store, as the email page does. */
fun signIn(server: StandInAccountServer, email: String): AccountSession {
    app.api.requestEmailCode(email)
    return app.api.verifyEmailCode(email, server.mailedCode(email)!!).also(app.sessionStore::save)
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(10_000) {
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}

fun ComposeTestRule.waitForToast(text: String) = waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }
