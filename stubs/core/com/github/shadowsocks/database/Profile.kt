// Stand-in for the Shadowsocks core library's Profile: the node settings a service starts with.
package com.github.shadowsocks.database

class Profile {
    var id = 0L
    var name: String? = null
    var host = ""
    var remotePort = 0
    var password = ""
    var method = ""
}
