// Stand-in for the Shadowsocks core library's ShadowsocksConnection: binds a callback to the
// stand-in service in Core, in this process, so there is no binder to die.
package com.github.shadowsocks.aidl

import android.content.Context
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService.State

class ShadowsocksConnection(listenForDeath: Boolean) {
    interface Callback {
        fun stateChanged(state: State, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats)
        fun trafficPersisted(profileId: Long)
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected()
        fun onBinderDied()
    }

    private var callback: Callback? = null

    /** Hands the callback the running service, then every state change until disconnect. */
    fun connect(context: Context, callback: Callback) {
        if (this.callback != null) return
        this.callback = callback
        Core.callbacks.add(callback)
        callback.onServiceConnected(object : IShadowsocksService {
            override val state get() = Core.state.ordinal
        })
    }

    fun disconnect(context: Context) {
        callback?.let { Core.callbacks.remove(it) }
        callback = null
    }
}
