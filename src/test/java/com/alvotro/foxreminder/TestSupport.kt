package com.alvotro.foxreminder

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.alvotro.foxreminder.data.AccountSession
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.internal.AndroidTestEnvironment
import org.robolectric.internal.AndroidSandbox.TestEnvironmentSpec
import org.robolectric.internal.ShadowProvider
import org.robolectric.pluginapi.Sdk
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowLooper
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

    /** A process has one application; these caches would keep an earlier test's. */
    override fun resetState() {
        super.resetState()
        listOf(
            ViewModelProvider.AndroidViewModelFactory::class.java to "_instance",
            WorkManagerImpl::class.java to "sDefaultInstance",
        ).forEach { (owner, field) -> owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
    }
}

/** A test class with a stand-in account server of its own, which the app's API setting points at. */
abstract class StandInTest {
    companion object {
        lateinit var server: StandInAccountServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = StandInAccountServer().start()
            System.setProperty("foxreminder.apiBaseURL", server.baseURL)
        }
    }
}

val app: FoxReminderApplication get() = ApplicationProvider.getApplicationContext()

/** Signs in through the app's own API and session store, as the email page does. */
fun signIn(server: StandInAccountServer, email: String): AccountSession {
    app.api.requestEmailCode(email)
    return app.api.verifyEmailCode(email, server.mailedCode(email)!!).also(app.sessionStore::save)
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(10_000) {
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}

fun ComposeTestRule.waitForToast(text: String) {
    // The main looper runs the view model's continuations, and with them the toasts.
    runCatching { waitUntil(10_000) { ShadowLooper.idleMainLooper().let { ShadowToast.getTextOfLatestToast() == text } } }
    assertEquals(text, ShadowToast.getTextOfLatestToast())
}
