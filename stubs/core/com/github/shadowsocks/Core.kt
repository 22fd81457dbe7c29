// Stand-in for the Shadowsocks core library's Core, which is not here: it runs no tunnel and no
// VPN service, only the service's states, in this process, for the app's code to drive and show.
package com.github.shadowsocks

import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService.State
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore

object Core {
    internal var state = State.Idle
    internal val callbacks = mutableSetOf<ShadowsocksConnection.Callback>()
    private var profileName: String? = null
    private var change = 0

    /** Starts the service with the profile named by DataStore.profileId: Connecting, then Connected. */
    fun startService() {
        profileName = ProfileManager.profiles[DataStore.profileId]?.name
        moveTo(State.Connecting, State.Connected)
    }

    /** Stops the service: Stopping, then Stopped. */
    fun stopService() = moveTo(State.Stopping, State.Stopped)

    private fun moveTo(now: State, next: State) {
        val current = ++change
        report(now)
        // The next state follows on the main thread, unless another start or stop came first.
        Handler(Looper.getMainLooper()).post { if (current == change) report(next) }
    }

    private fun report(newState: State) {
        state = newState
        callbacks.toList().forEach { it.stateChanged(newState, profileName, null) }
    }
}
