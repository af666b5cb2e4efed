/*
 * Runs the app against an API address where nothing listens, after storing a session directly. It
 * checks that settings are kept on the device with a retry message, and that both a sync and the
 * background worker wait for the network while the local change stays queued.
 */
package com.alvotro.foxreminder

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.alvotro.foxreminder.data.AccountIdentity
import com.alvotro.foxreminder.data.AccountSession
import com.alvotro.foxreminder.data.ItemKind
import com.alvotro.foxreminder.data.LocalItem
import com.alvotro.foxreminder.data.SyncPhase
import com.alvotro.foxreminder.sync.SyncEngine
import com.alvotro.foxreminder.sync.SyncWorker
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(AppTestRunner::class)
class OfflineTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun signedIn() {
        val identity = AccountIdentity("email", "fox@fox.example", "fox@fox.example", "fox", "fox", "w")
        // Saved directly with a far-future expiry; the identity's workspace key "w" is the one the
        // queued item uses below.
        app.sessionStore.save(AccountSession("token", "2099-01-01T00:00:00Z", false, identity))
    }

    @Test
    fun settingsAreKeptOnTheDeviceUntilTheServerCanBeReached() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("设置").performClick()
            // The saved regions are expected to hold the typed JP alongside CN.
            compose.onAllNodes(hasSetTextAction())[1].performScrollTo().performTextInput("JP ")
            compose.onNodeWithText("保存设置").performScrollTo().performClick()
            compose.waitForToast("设置已保存在本机，联网后会重试。")
            assertEquals(setOf("JP", "CN"), app.preferences.getHolidayRegions())
        }
    }

    @Test
    fun offlineSyncWaitsForTheNetworkAndKeepsEditsQueued() {
        val item = app.database.saveLocal(LocalItem(kind = ItemKind.TODO, title = "买牛奶", startAt = 0), "w", "d")
        // The refused connection is reported as WAITING_FOR_NETWORK, and the worker returns retry.
        assertEquals(SyncPhase.WAITING_FOR_NETWORK, SyncEngine(app).synchronize().phase)
        assertEquals(Result.retry(), TestListenableWorkerBuilder<SyncWorker>(app).build().doWork())
        // The item's change is still the only pending one.
        assertEquals(listOf(item.id), app.database.pendingChanges("w").map { it.entityKey })
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtAClosedPort() {
            // Binds a free loopback port and closes it at once, so the port number is known but
            // nothing accepts connections there.
            val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
            System.setProperty("foxreminder.apiBaseURL", "https://localhost:$port")
        }
    }
}
