// Stand-in for the Shadowsocks core library's TrafficStats: the stand-in service carries no traffic.
package com.github.shadowsocks.aidl

class TrafficStats
