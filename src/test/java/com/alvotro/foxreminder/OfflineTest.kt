package com.alvotro.foxreminder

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
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(AppTestRunner::class)
class OfflineTest {
    @Test
    fun offlineSyncWaitsForTheNetworkAndKeepsEditsQueued() {
        val identity = AccountIdentity("email", "fox@fox.example", "fox@fox.example", "fox", "fox", "w")
        app.sessionStore.save(AccountSession("token", "2099-01-01T00:00:00Z", false, identity))
        val item = app.database.saveLocal(LocalItem(kind = ItemKind.TODO, title = "买牛奶", startAt = 0), "w", "d")
        assertEquals(SyncPhase.WAITING_FOR_NETWORK, SyncEngine(app).synchronize().phase)
        assertEquals(Result.retry(), TestListenableWorkerBuilder<SyncWorker>(app).build().doWork())
        assertEquals(listOf(item.id), app.database.pendingChanges("w").map { it.entityKey })
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtAClosedPort() {
            val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
            System.setProperty("foxreminder.apiBaseURL", "https://localhost:$port")
        }
    }
}
