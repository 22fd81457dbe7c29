// Stand-in for the Shadowsocks core library's DataStore: the settings are kept in memory.
package com.github.shadowsocks.preference

object DataStore {
    /** The profile the service starts with. */
    var profileId = 0L
}
