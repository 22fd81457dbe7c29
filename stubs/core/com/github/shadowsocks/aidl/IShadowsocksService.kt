// Stand-in for the Shadowsocks core library's service interface: the state as State's ordinal.
package com.github.shadowsocks.aidl

interface IShadowsocksService {
    val state: Int
}
