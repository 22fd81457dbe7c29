// Stand-in for the Shadowsocks core library's BaseService: only the service states are here.
package com.github.shadowsocks.bg

object BaseService {
    enum class State { Idle, Connecting, Connected, Stopping, Stopped }
}
