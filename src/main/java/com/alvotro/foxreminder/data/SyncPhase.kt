package com.alvotro.foxreminder.data

enum class SyncPhase {
    IDLE,
    SYNCING,
    SYNCED,
    WAITING_FOR_NETWORK,
    SESSION_EXPIRED,
}
