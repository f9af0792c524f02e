package com.ll100.small_coin.model

import java.io.Serializable

/**
 * Release check result: the versions newer than the installed one, newest first, and whether
 * upgrading is required before the app may be used.
 */
class AppRelease: Serializable {
    var newReleases: List<AppVersion> = ArrayList()
    var mustUpgrade: Boolean = false
}
