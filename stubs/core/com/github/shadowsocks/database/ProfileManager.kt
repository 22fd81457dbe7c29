// Stand-in for the Shadowsocks core library's ProfileManager: keeps profiles in memory, not in a database.
package com.github.shadowsocks.database

object ProfileManager {
    internal val profiles = mutableMapOf<Long, Profile>()

    /** Stores the profile under a new id and returns it. */
    fun createProfile(profile: Profile): Profile {
        profile.id = (profiles.keys.maxOrNull() ?: 0L) + 1
        profiles[profile.id] = profile
        return profile
    }
}
